/*
 * Stand-in for Google Analytics v3's EasyTracker (an analytics service, not served here): it
 * takes the screens' start and stop calls and sends nothing.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {

	private static EasyTracker sInstance;

	private EasyTracker() {
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new EasyTracker();
		}
		return sInstance;
	}

	/**
	 * Empty here, while Google Analytics' EasyTracker sends a screen view.
	 */
	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}
