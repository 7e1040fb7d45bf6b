/*
 * Application that creates one Tracker on first request and hands back that same instance
 * afterwards; the method is synchronized, so concurrent first calls still share it.
 */
package com.bravedex.instasaver;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

public class InstaSaver extends Application {
	private Tracker mTracker;

	synchronized public Tracker getDefaultTracker() {
		if (mTracker == null) {
			mTracker = new Tracker();
		}
		return mTracker;
	}
}
