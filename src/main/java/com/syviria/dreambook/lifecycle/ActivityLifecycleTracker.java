/*
 * Tracks activity lifecycles for the whole app. It counts started minus stopped activities to
 * detect when the app returns to the foreground from no visible activity. On that move it consumes
 * the "click_home" flag written by MainApplication's receiver and reports through ApiClient.
 */
package com.syviria.dreambook.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.util.ApiClient;
import com.syviria.dreambook.util.PreferenceUtil;

public class ActivityLifecycleTracker
    implements Application.ActivityLifecycleCallbacks
{
  /**
   * Rises on each start and falls on each stop. Going from A to B gives 1, 2, 1, so moves inside
   * the app never reach 0.
   */
  private int activityCount = 0;
  private boolean pausedOnMain = false;
  private boolean resumedOnMain = false;

  @Override
  public void onActivityCreated(Activity activity, Bundle paramBundle)
  {
    com.activeandroid.util.Log.e("Activity-Create", activity.getClass().getSimpleName() +
        "-------------------------");
  }

  @Override
  public void onActivityDestroyed(Activity activity)
  {
    com.activeandroid.util.Log.e("Activity-destroy", activity.getClass().getSimpleName() +
        "-------------------------");
  }

  @Override
  public void onActivityPaused(Activity activity)
  {
      // Records whether the activity that paused last is MainManageActivity.
      pausedOnMain = (activity instanceof MainManageActivity);
  }

  @Override
  public void onActivityResumed(Activity activity)
  {
      resumedOnMain = (activity instanceof MainManageActivity);
      if (pausedOnMain && resumedOnMain)
      {
          return;
      }
  }

  @Override
  public void onActivitySaveInstanceState(Activity paramActivity, Bundle paramBundle)
  {

  }

  @Override
  public void onActivityStarted(Activity activity)
  {
    if (activityCount <= 0)
    {
      if (PreferenceUtil.getBoolean(activity, "click_home", false))
      {
        PreferenceUtil.putBoolean(activity, "click_home", false);
        String name = activity.toString();
        // Takes the simple class name from the default "package.Class@hash" text, for example
        // "com.x.DurationReminderActivity@1f" becomes "DurationReminderActivity".
        String simpleName = name.substring(name.lastIndexOf(".") + 1, name.indexOf("@"));
        if (!simpleName.contains("DurationReminderActivity"))
        {
            ApiClient.onAppForeground(activity);
        }
      }
      PreferenceUtil.putBoolean(activity, "is_voice", true);
    }
    activityCount++;
  }

  @Override
  public void onActivityStopped(Activity paramActivity)
  {
    activityCount--;
  }
}
