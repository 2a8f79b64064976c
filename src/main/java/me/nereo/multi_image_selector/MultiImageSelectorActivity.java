/*
 * Hosts the selection grid fragment together with the send and back buttons. onCreate reads the
 * limit and mode from the starting intent and hands all its extras on to the fragment. When send
 * is pressed, the fragment's selection is read back and onSelectDone returns it as RESULT_OK.
 */
package me.nereo.multi_image_selector;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

/**
 * Picture (or video) picker. Started through MultiImageSelector; finishes with RESULT_OK and the
 * picked paths under EXTRA_RESULT, or RESULT_CANCELED when left with back or cancel.
 */
public class MultiImageSelectorActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Extra keys. MultiImageSelector writes every one except EXTRA_RESULT, which carries the
     * picked paths back to the caller.
     */
    public static final String EXTRA_RESULT = "select_result";
    public static final String EXTRA_SELECT_COUNT = "max_select_count";
    public static final String EXTRA_SELECT_MODE = "select_count_mode";
    public static final String EXTRA_SHOW_CAMERA = "show_camera";
    public static final String EXTRA_SHOW_CHECKMARK = "show_checkmark";
    public static final String EXTRA_SHOW_RETAKE = "show_retake";
    public static final String EXTRA_SHOW_BOTTOM_BAR = "show_bottom_bar";
    public static final String EXTRA_VIDEO = "video_mode";
    public static final String EXTRA_DIALOG_MODE = "dialog_mode";
    public static final String EXTRA_NUMBERED = "number_mode";
    public static final String EXTRA_DEFAULT_SELECTED_LIST = "default_list";

    public static final int MODE_SINGLE = 0;
    public static final int MODE_MULTI = 1;

    private MultiImageSelectorFragment selectorFragment;
    private Button commitButton;
    private int maxCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mis_activity_default);
        Intent intent = getIntent();
        // Falls back to nine, the builder's own default, when started without a count.
        maxCount = intent.getIntExtra(EXTRA_SELECT_COUNT, 9);

        commitButton = (Button) findViewById(R.id.mis_commit);
        commitButton.setOnClickListener(this);
        findViewById(R.id.mis_btn_back).setOnClickListener(this);
        if (intent.getIntExtra(EXTRA_SELECT_MODE, MODE_MULTI) == MODE_SINGLE) {
            // In single mode there is no send button, so the result can arrive only through
            // onSelectDone.
            commitButton.setVisibility(View.GONE);
        }

        // After recreation the fragment manager has already restored the fragment, so it is looked
        // up instead of being added a second time.
        if (savedInstanceState == null) {
            selectorFragment = MultiImageSelectorFragment.newInstance(intent.getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.mis_image_grid, selectorFragment)
                    .commit();
        } else {
            selectorFragment = (MultiImageSelectorFragment) getSupportFragmentManager().findFragmentById(R.id.mis_image_grid);
        }
    }

    public int getMaxCount() {
        return maxCount;
    }

    public MultiImageSelectorFragment getSelectorFragment() {
        return selectorFragment;
    }

    /** Shows how many are picked on the send button. */
    void updateDoneText(List<String> selected) {
        commitButton.setText(getString(R.string.mis_send_count, selected.size()));
        // Disabled at zero, so send cannot return an empty result.
        commitButton.setEnabled(!selected.isEmpty());
    }

    /** Ends the picker with these paths as its result. */
    public void onSelectDone(ArrayList<String> paths) {
        Intent data = new Intent();
        // Copied, so later changes to the passed list do not alter the result.
        data.putStringArrayListExtra(EXTRA_RESULT, new ArrayList<>(paths));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.mis_commit) {
            onSelectDone(selectorFragment.getSelectedPaths());
        } else if (v.getId() == R.id.mis_btn_back) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
