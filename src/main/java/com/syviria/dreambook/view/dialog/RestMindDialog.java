/*
 * Lets the user pick a rest-reminder interval from four choices on a SetTextSizeView, and closes
 * from a button. Moving the slider stores the chosen value under the preference key alarm_time.
 * That write is wrapped between ApiClient.beginAlarmUpdate and endAlarmUpdate. When the view is
 * created, restoreSelection moves the slider back to the stored value.
 */
package com.syviria.dreambook.view.dialog;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.syviria.dreambook.R;
import com.syviria.dreambook.util.ApiClient;
import com.syviria.dreambook.util.PreferenceUtil;
import com.syviria.dreambook.view.widget.SetTextSizeView;

public class RestMindDialog extends DialogFragment implements View.OnClickListener, SetTextSizeView.OnPositionChangedListener {

    // 时间常量
    private int[] timesTime = new int[]{600, 1200, 1800, 0};

    // view
    private Button closeButton;
    /**
     * This is bound in onCreateView, so restoreSelection and onPositionChanged depend on the view
     * having been created first.
     */
    private SetTextSizeView seekBar;

    @Override
    public void onPositionChanged(int position) {
        // The slider position indexes timesTime directly, so it must be 0 to 3. The preference
        // write sits between the begin and end calls, keeping that order.
        ApiClient.beginAlarmUpdate(getActivity());
        PreferenceUtil.putInt(getActivity(), "alarm_time", timesTime[position]);
        ApiClient.endAlarmUpdate(getActivity());
    }

    public static RestMindDialog newInstance(){
        return new RestMindDialog();
    }

    /**
     * An unset preference reads as 600, which maps to position 0. A stored value that matches no
     * entry also leaves position 0. There is no break in the loop, but the array has no
     * duplicates, so at most one index matches.
     */
    private void restoreSelection() {
        int oldTime = PreferenceUtil.getInt(getActivity(), "alarm_time", 600);
        int position = 0;

        for (int i = 0; i < timesTime.length; i++) {
            if (oldTime == timesTime[i]) {
                position = i;
            }
        }
        seekBar.setPosition(position);

    }

    @Override
    public void onClick(View v) {
        // Only the close button is handled, and any other id does nothing.
        switch (v.getId()) {
        case R.id.btn_close:
            dismiss();
            break;

        default:
            break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // 设置dialog无标题、背景透明
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // An ARGB value of 0x00000000 has zero alpha, so the window background is fully
        // transparent.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        // Tapping outside the dialog cancels it.
        getDialog().setCanceledOnTouchOutside(true);

        View v = inflater.inflate(R.layout.dialog_set_reminder_layout, container, false);

        // 关闭
        closeButton = (Button) v.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this);

        seekBar = (SetTextSizeView) v.findViewById(R.id.setCustomSeekBar);
        // The dialog itself receives position changes through onPositionChanged.
        seekBar.setOnPointResultListener(this);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has bound seekBar, so setPosition is safe to call here.
        restoreSelection();
    }
}
