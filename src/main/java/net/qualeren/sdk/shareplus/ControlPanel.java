/*
 * Builds a floating popup with two rows of buttons: the SVQ, HVQ and UVQ quality choices on top,
 * and Start and Pause below. Each button gets a listener object that holds a reference back to
 * this panel. The start/stop and pause/resume listeners read and flip the package-visible
 * recording and paused flags and relabel startButton and pauseButton, so those fields are the
 * state the panel shares with its listeners. Construction also registers adapters with the
 * SharePlus singleton for start, stop, pause and resume events. show and hide only display and
 * dismiss the one window built in the constructor.
 */
package net.qualeren.sdk.shareplus;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class ControlPanel {
    final static String TAG = "net.qualeren.sdk.shareplus.e";
    private Context context;

    /**
     * Package-visible so the click listeners can change their labels.
     */
    Button startButton;
    Button pauseButton;

    private LinearLayout rootLayout;
    private LinearLayout topRow;
    private LinearLayout bottomRow;
    private PopupWindow popupWindow;
    private Button svqButton;
    private Button hvqButton;
    private Button uvqButton;
    private Button extraButton;
    /**
     * Field initializers run before the constructor body, so these listeners already exist when
     * buildLayout attaches them.
     */
    private View.OnClickListener startClickListener = new StartStopClickListener(this);
    private View.OnClickListener pauseClickListener = new PauseResumeClickListener(this);
    private View.OnClickListener unusedClickListener = new UnusedClickListener(this);
    private View.OnClickListener svqClickListener = new SvqClickListener(this);
    private View.OnClickListener hvqClickListener = new HvqClickListener(this);
    private View.OnClickListener uvqClickListener = new UvqClickListener(this);

    /**
     * Only the click listeners flip these flags. The pause listener checks recording before it
     * touches paused.
     */
    boolean recording = false;
    boolean paused = false;

    public ControlPanel(Context context) {
        this.context = context;

        buildLayout();
        registerSharePlusListeners();
    }

    private void registerSharePlusListeners() {
        SharePlus.getInstance().setOnStartListener(new StartListenerAdapter(this));
        SharePlus.getInstance().setOnStopListener(new StopListenerAdapter(this));
        SharePlus.getInstance().setOnPauseListener(new PauseListenerAdapter(this));
        SharePlus.getInstance().setOnResumeListener(new ResumeListenerAdapter(this));
    }

    private void buildLayout() {
        popupWindow = new PopupWindow(context);
        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER);
        
        topRow = new LinearLayout(context);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER);
        bottomRow = new LinearLayout(context);
        bottomRow.setOrientation(LinearLayout.HORIZONTAL);
        bottomRow.setGravity(Gravity.CENTER);

        // The three quality buttons share one wrap-content params object; the bottom row gets a
        // fresh one.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        svqButton = new Button(context);
        svqButton.setText("SVQ");
        svqButton.setGravity(Gravity.CENTER);
        svqButton.setOnClickListener(svqClickListener);
        topRow.addView(svqButton, lp);

        hvqButton = new Button(context);
        hvqButton.setText("HVQ");
        hvqButton.setGravity(Gravity.CENTER);
        hvqButton.setOnClickListener(hvqClickListener);
        topRow.addView(hvqButton, lp);

        uvqButton = new Button(context);
        uvqButton.setText("UVQ");
        uvqButton.setGravity(Gravity.CENTER);
        uvqButton.setOnClickListener(uvqClickListener);
        topRow.addView(uvqButton, lp);

        lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        startButton = new Button(context);
        startButton.setText("Start");
        startButton.setOnClickListener(startClickListener);
        startButton.setGravity(Gravity.CENTER);
        bottomRow.addView(startButton, lp);

        pauseButton = new Button(context);
        pauseButton.setText("Pause");
        pauseButton.setOnClickListener(pauseClickListener);
        pauseButton.setGravity(Gravity.CENTER);
        bottomRow.addView(pauseButton, lp);

        // Both rows fill the root's width, so their centered gravity places the buttons in the
        // middle.
        lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootLayout.addView(topRow, lp);
        rootLayout.addView(bottomRow, lp);

        // The popup gets its content here but no size; show sets the size through update after the
        // popup is shown.
        popupWindow.setContentView(rootLayout);
    }
    
    public void show() {
        // update immediately resets the popup to 300 by 160 px at 0, 0.
        // The popup needs an attached window's token. SharePlus builds the panel with the
        // Application, which has none, so the panel is then not shown.
        View anchor = context instanceof Activity ? ((Activity) context).getWindow().getDecorView() : null;
        if (anchor == null || anchor.getWindowToken() == null) {
            Log.w(TAG, "no window to show the panel in");
            return;
        }
        popupWindow.showAtLocation(anchor, Gravity.RIGHT, 10, 10);
        popupWindow.update(0, 0, 300, 160);
    }
    
    /**
     * Dismissing a popup that is not showing does nothing.
     */
    public void hide() {
        popupWindow.dismiss();
    }
}
