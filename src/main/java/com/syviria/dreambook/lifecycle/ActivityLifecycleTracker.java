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
  private int activityCount = 0;
  private boolean pausedOnMain = false;
  private boolean resumedOnMain = false;

  @Override
  public void onActivityCreated(Activity paramActivity, Bundle paramBundle)
  {
    com.activeandroid.util.Log.e("Activity-Create", paramActivity.getClass().getSimpleName() +
        "-------------------------");
  }

  @Override
  public void onActivityDestroyed(Activity paramActivity)
  {
    com.activeandroid.util.Log.e("Activity-destroy", paramActivity.getClass().getSimpleName() +
        "-------------------------");
  }

  @Override
  public void onActivityPaused(Activity paramActivity)
  {
      pausedOnMain = (paramActivity instanceof MainManageActivity);
  }

  @Override
  public void onActivityResumed(Activity paramActivity)
  {
      resumedOnMain = (paramActivity instanceof MainManageActivity);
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
  public void onActivityStarted(Activity paramActivity)
  {
    if (activityCount <= 0)
    {
      if (PreferenceUtil.getBoolean(paramActivity, "click_home", false))
      {
        PreferenceUtil.putBoolean(paramActivity, "click_home", false);
        String name = paramActivity.toString();
        String simpleName = name.substring(name.lastIndexOf(".") + 1, name.indexOf("@"));
        if (!simpleName.contains("DurationReminderActivity"))
        {
            ApiClient.onAppForeground(paramActivity);
        }
      }
      PreferenceUtil.putBoolean(paramActivity, "is_voice", true);
    }
    activityCount++;
  }

  @Override
  public void onActivityStopped(Activity paramActivity)
  {
    activityCount--;
  }
}
