/*
 * Lets the user choose one of four reminder settings on a SetTextSizeView and stores the choice
 * under the "alarm_time" preference; onResume moves the view to the stored value, and each
 * position change writes the matching entry of alarmOptions.
 */
package com.syviria.dreambook.activity;

import android.os.Bundle;

import com.syviria.dreambook.R;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.ApiClient;
import com.syviria.dreambook.util.PreferenceUtil;
import com.syviria.dreambook.view.widget.SetTextSizeView;

public class SetReminderActivity extends ToolbarActivity implements SetTextSizeView.OnPositionChangedListener {

    private SetTextSizeView seekBar;
    /**
     * Position i on the view maps to alarmOptions[i].
     */
    private int[] alarmOptions = {600,1200,1800,0};

    private void initViews() {
        seekBar = (SetTextSizeView) findViewById(R.id.setCustomSeekBar);
        seekBar.setOnPointResultListener(this);
    }

    private void selectCurrentOption() {
        // Defaults to 600 when nothing is stored; a stored value not found in alarmOptions falls
        // back to position 0.
        int currentOption = PreferenceUtil.getInt(this, "alarm_time", 600);
        int seekIndex = 0;
        for(int index=0;index<alarmOptions.length;index++) {
            if (currentOption == alarmOptions[index]) {
                seekIndex = index;
            }
        }
        seekBar.setPosition(seekIndex);
    }

    @Override
    public void onPositionChanged(int index) {
        // The preference write is placed between the beginAlarmUpdate and endAlarmUpdate calls on
        // ApiClient.
        ApiClient.beginAlarmUpdate(this);
        PreferenceUtil.putInt(this, "alarm_time", alarmOptions[index]);
        ApiClient.endAlarmUpdate(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_reminder_layout);
        AnalyticsTracker.getInstance(this).trackTimeSetting();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on every resume, so the view shows the currently stored value.
        selectCurrentOption();
    }
}
