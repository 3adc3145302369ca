/*
 * Keeps one lifecycle listener that remembers the most recently resumed activity, so other code
 * can reach the activity in front without being handed one. getInstance creates the listener and
 * registers it with the application once. onActivityResumed sets the current activity and
 * onActivityDestroyed clears it, so between the two getCurrentActivity falls back to
 * CaldeDor.mInstance.
 */
package com.main;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tracks the activity in front. No activity reports itself, so the first getInstance registers
 * lifecycle callbacks through CaldeDor.mInstance and keeps the last resumed activity.
 */
public class MyActivityManager implements Application.ActivityLifecycleCallbacks {
	/**
	 * Created once and never reset, so the callbacks are registered only on the first call.
	 */
	private static MyActivityManager mInstance = null;
	private Activity mCurrent = null;

	/**
	 * Must first be called while CaldeDor.mInstance is set (UIHelper does it from CaldeDor's
	 * onCreate).
	 */
	public static MyActivityManager getInstance() {
		if (mInstance == null) {
			mInstance = new MyActivityManager();
			CaldeDor.mInstance.getApplication().registerActivityLifecycleCallbacks(mInstance);
		}
		return mInstance;
	}

	/**
	 * The last resumed activity that is not destroyed, otherwise CaldeDor.mInstance.
	 */
	public Activity getCurrentActivity() {
		if (mCurrent != null)
			return mCurrent;
		return CaldeDor.mInstance;
	}

	public void onActivityResumed(Activity activity) {
		mCurrent = activity;
	}

	public void onActivityDestroyed(Activity activity) {
		// Clears only when the destroyed activity is still current; if another activity resumed
		// first, it has already replaced this one.
		if (mCurrent == activity)
			mCurrent = null;
	}

	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
	public void onActivityStarted(Activity activity) {}
	public void onActivityPaused(Activity activity) {}
	public void onActivityStopped(Activity activity) {}
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
}
