/*
 * Forwards only the pause and resume callbacks of every activity in the app to SharePlus; the
 * other callbacks do nothing.
 */
package qualeren.sharep.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import net.qualeren.sdk.shareplus.SharePlus;

/**
 * Tells SharePlus when the app's activities pause and resume.
 */
public class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

	public ActivityLifecycleListener(Bundle config) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
		// Called for each activity, so moving from one screen to another gives onPause for the old
		// one followed by onResume for the new one.
		SharePlus.onResume();
	}

	@Override
	public void onActivityPaused(Activity activity) {
		SharePlus.onPause();
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
