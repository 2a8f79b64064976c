/*
 * Shows a full-screen dialog where a scan icon and an AR icon spin, grow and glide out from a
 * shared centre point, then open a scan or AR screen when tapped. One 0–100 ValueAnimator drives
 * both directions. The shared reversed flag makes the first run from onCreateView an intro and the
 * next an outro, and it flips at each animation end. Taps on the icons, the cancel icon or the
 * background all go through hideAndDismiss, which plays the outro and dismisses 500 ms later. A
 * one-time finger hint may follow the intro, and whether it has been shown is kept in
 * SharedPreferences.
 */
package com.syviria.dreambook.view.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.activity.ScanActivity;
import com.syviria.dreambook.activity.ShenDengActivity;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.ViewSnapshotCache;
import com.syviria.dreambook.util.DisplayUtil;
import com.syviria.dreambook.util.PointInterpolator;

public class ScanAndArDialog extends ToolbarDialogFragment implements View.OnClickListener {

/**
 * The host activity, set in onCreate; every method reads this static field.
 */
private static MainManageActivity activity;
    
    /**
     * Inflated layout; it also serves as the handler for every postDelayed timer, so all delayed
     * steps run on the main thread.
     */
    private View rootView;
    
    private ImageView cancelIcon;
    
    private ImageView scanIcon;
    private ImageView arIcon;
    
    /**
     * 图标放大到1.0的时候，位置距离初始中点的偏移量。
     */
    private PointF[] iconOffsets;
    
    /**
     * False means the next playIconAnimation runs the intro and true means the outro; it changes
     * only in onAnimationEnd, so it tracks finished runs, not started ones.
     */
    private boolean reversed = false;
    
    private ImageView pointMeIcon;
    /**
     * Static, so it is shared by every instance; while it is false the finger hint never appears.
     */
    private static boolean showPointMe = false;
    
    @Override
    public void onClick(View v) {
        // Starts the outro and schedules dismiss before the switch picks a destination; the
        // launches below use the same 500 ms delay so the screen change follows the exit
        // animation.
        hideAndDismiss();
        // Only iv_scan and iv_ar are wired to this listener; any other id just closes the dialog.
        switch (v.getId()) {
            case R.id.iv_scan:
                
                AnalyticsTracker.getInstance(activity).trackPressQRcodeScanButton();
                
                // If voice is not enabled when this runs, nothing is launched and the dialog
                // simply closes.
                rootView.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        // 延时后跳转到扫描页
                        if (((MainApplication) activity.getApplication()).isVoiceEnabled()) {
                            AnalyticsTracker.getInstance(activity).trackGoToScan();
                            
                            final Intent intent = new Intent(activity, ScanActivity.class);
                            // ScanActivity receives "fromwhere" set to "bookStore".
                            intent.putExtra("fromwhere", "bookStore");
                            // Hands the intent and the activity's content view to
                            // ViewSnapshotCache before the activity starts.
                            ViewSnapshotCache.getInstance().attachSnapshot(intent, activity.findViewById(android.R.id.content));
                            activity.startActivity(intent);
                        } 
                    }
                }, 500);
                break;
                
            case R.id.iv_ar:
                AnalyticsTracker.getInstance(activity).trackPressARScanButton();
                
                rootView.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        // The AR branch has no condition and no extras.
                        final android.content.Intent intent = new android.content.Intent(activity,
                                ShenDengActivity.class);
                        activity.startActivity(intent);
                    }
                }, 500);
                break;
        }
    }
    
    private void bindClickListeners() {
        
        cancelIcon.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                hideAndDismiss();
            }
        });
        
        scanIcon.setOnClickListener(this);
        arIcon.setOnClickListener(this);
        
        // Taps that no icon consumes reach rootView and close the dialog without launching
        // anything.
        rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideAndDismiss();
            }
        });
    }
    
    /**
     * 图标放大到1.0的时候，位置距离初始中点的偏移量。
     */
    private void initIconOffsets() {
        iconOffsets = new PointF[2];
        
        // Vertical lift for both icons, from a dimension resource passed through
        // DisplayUtil.convertDimension.
        float offsetLow = DisplayUtil.convertDimension(activity, activity.getResources().getDimension(R.dimen.login_register_50));
        int w = DisplayUtil.getScreenWidth(activity);
        
        int 挪动右边 = 5;
        
        // Integer division: for w = 1080 the scan icon ends 216 px left and offsetLow up (negative
        // y is up), and the AR icon mirrors it at +216; w = 1083 also gives 216.
        iconOffsets[0] = new PointF(-w / 挪动右边, -offsetLow);
        iconOffsets[1] = new PointF(w / 挪动右边, -offsetLow);
    }

    private void findViews() {
        scanIcon = (ImageView) rootView.findViewById(R.id.iv_scan);
        arIcon = (ImageView) rootView.findViewById(R.id.iv_ar);
        cancelIcon = (ImageView) rootView.findViewById(R.id.iv_cancel);
        
        pointMeIcon = (ImageView) rootView.findViewById(R.id.iv_point_me);
    }
    
    /**
     * 播放退出动画，随后销毁这个 dialog
     */
    private void hideAndDismiss() {
        // Hides the hint so it does not stay on top of the exit animation.
        if (pointMeIcon.getVisibility() == View.VISIBLE) {
            pointMeIcon.setVisibility(View.GONE);
        }
        playIconAnimation();
        // 500 ms outlasts the 400 ms animator.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 500);
    }
    
    /**
     * 针对 一个 ICON 实现 进入动画<br>
     * @param iconV ICON 视图 
     * @param progress [0,100]
     */
     public void applyIntroTransform(final View iconV, float progress, PointF offset, float rotationMax, float alphaMax) {
        //以100为范围，设置图标的旋转效果，乘以进度从0-100的progress，实现了旋转角度的动画
        iconV.setRotation(-rotationMax + rotationMax / 100 * progress);
        
        // With rotationMax -270, rotation runs 270° at progress 0, 135° at 50 and 0° at 100. Scale
        // here is 2.5 × progress / 100, so progress 40 gives 1.0 and 80 gives 2.0.
        float p = (alphaMax / 100 * progress);
        
        // Scale is written only while progress is in [0, 100); overshoot above 100 and the final
        // 100 leave the last written value, just under 2.5.
        if (p < alphaMax && p >= 0) {
            iconV.setScaleX(p);
            iconV.setScaleY(p);
        }
        
        // Runs for any non-negative progress, overshoot included; progress / 100 is the fraction
        // passed to PointInterpolator.interpolate between the origin and offset.
        if (progress >= 0) {
            
            // 按进度从中点移向偏移位置
            PointF dp = PointInterpolator.interpolate(new PointF(0, 0), offset, progress / 100);
            iconV.setTranslationX(dp.x);
            iconV.setTranslationY(dp.y);
        }
    }

     /**
      * 手指图标提示是否已经显示过
      */
     public boolean isPointMeHintDismissed() {
         final String MAGIC_LAMP_DATA = "magic_lamp_data";
         final String NOT_SHOW_POINT_ME = "notShowPointMe";
         // The file "magic_lamp_data" holds the flag; it reads false until
         // savePointMeHintDismissed stores true.
         SharedPreferences preferences = activity.getSharedPreferences(MAGIC_LAMP_DATA, Context.MODE_PRIVATE);
         return preferences.getBoolean(NOT_SHOW_POINT_ME, false);
     }
     
     public void savePointMeHintDismissed() {
         final String MAGIC_LAMP_DATA = "magic_lamp_data";
         final String NOT_SHOW_POINT_ME = "notShowPointMe";
         SharedPreferences preferences = activity.getSharedPreferences(MAGIC_LAMP_DATA, Context.MODE_PRIVATE);
         SharedPreferences.Editor editor = preferences.edit();
         editor.putBoolean(NOT_SHOW_POINT_ME, true);
         // commit writes synchronously; here it runs on the main thread through rootView's post.
         editor.commit();
     }
    
    public void applyOutroTransform(final View cV, float progress, PointF glideOffsets, float rotationMax, float alphaMax) {
        // Flips progress so the intro formulas run backwards: animated 0 becomes 100, 100 becomes
        // 0, and an overshoot of 110 becomes -10. With rotationMax 270, rotation goes 0°, then
        // -135° at 50, then -270°.
        progress = 100 - progress;
        // Reverse the Rotation degrees, 旋转 动画 
        cV.setRotation(-rotationMax + rotationMax / 100 * (progress));
        // Reverse the scale, 缩放 动画 
        float f = (alphaMax / 100 * progress);
        // Skips the first frame (progress 100). Below progress 40, f drops under 1 and the scale
        // is clamped at 1, so icons shrink from about 2.5 to 1 and never vanish.
        if (f < alphaMax) {
            // 缩放不小于1
            if (f >= 1) {
                cV.setScaleX(f);
                cV.setScaleY(f);
            }
            else {
                cV.setScaleX(1);
                cV.setScaleY(1);
            }
        }
        // Revers the translation, 平移效果
        if (progress < 100 && progress > 0) {
            
            // Moves only strictly between 0 and 100; at exactly 0 or 100 the translation is left
            // as it was.
            PointF dp = PointInterpolator.interpolate(new PointF(0, 0), glideOffsets, progress / 100);
            // Set the current translation
            cV.setTranslationX(dp.x);
            cV.setTranslationY(dp.y);
        }
        else if (progress < 0) {
            // Negative progress from overshoot pins the icon at the origin (fraction 0).
            PointF dp = PointInterpolator.interpolate(new PointF(0, 0), glideOffsets, 0);
            // Set the current translation
            cV.setTranslationX(dp.x);
            cV.setTranslationY(dp.y);
        }
    }
    
    public void playIconAnimation() {
        
        int animDuration = 400;
        
        // 总进度变化是从 0 到 100 
        final ValueAnimator progressAnimator = ValueAnimator.ofFloat(0, 100);
        progressAnimator.setDuration(animDuration);
        // Overshoot pushes the animated value past 100 before it settles; the range checks in both
        // transforms handle this.
        progressAnimator.setInterpolator(new OvershootInterpolator());
        
        progressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Checked before the toggle below, so !reversed means an intro just finished; the
                // hint also needs the static flag and an unset preference.
                if (!reversed && showPointMe) {
                    if (!isPointMeHintDismissed()) {
                        
                        rootView.postDelayed(new Runnable() {
                            
                            @Override
                            public void run() {
                                pointMeIcon.setVisibility(View.VISIBLE);
                                // Saved when shown, so the hint appears at most once per
                                // preference file.
                                savePointMeHintDismissed();
                            }
                        }, 150);
                    }
                }
                // Every completed run flips direction, so the next playIconAnimation plays the
                // opposite one.
                reversed = !reversed;
            }
            
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }
        });
        
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // Final so each delayed runnable replays this frame's value.
                final float progress = (Float) animator.getAnimatedValue();
                if (!reversed) {
                    // intro
                    applyIntroTransform(scanIcon, progress, iconOffsets[0], -270, 2.5f);
                    
                    //其他的图标延时150ms加入动画
                    rootView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Each frame posts one runnable, replaying the same progress sequence
                            // 150 ms later; +270 turns this icon the opposite way from the scan
                            // icon's -270.
                            applyIntroTransform(arIcon, progress, iconOffsets[1], 270, 2.5f);
                        }
                    }, 150);
                }
                else {
                    // outro
                    applyOutroTransform(arIcon, progress, iconOffsets[1], 270, 2.5f);
                    
                    //其他的图标延时150ms加入出场动画 
                    rootView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The order is swapped here: the AR icon leads and the scan icon
                            // follows 150 ms behind, both with 270.
                            applyOutroTransform(scanIcon, progress, iconOffsets[0], 270, 2.5f);
                        }
                    }, 150);
                    
                }
            }
        });
        
        progressAnimator.start();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static, so this assignment is seen by every instance; onCreate runs before onCreateView,
        // which is the first place that reads it.
        activity = (MainManageActivity) getActivity();
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.scan_ar_select_popup, container, false);
        
        // Views must be found first, because the offsets, listeners and animation below all
        // dereference them.
        findViews();
        
        // Must come before playIconAnimation, whose update listener reads iconOffsets.
        initIconOffsets();
        
        bindClickListeners();
        
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.scan_ar_bg);
        
        // reversed is still false here, so this plays the intro.
        playIconAnimation();
        
        return rootView;
    }

}
