/*
 * Keeps one process-wide set of every screen that registers itself in onCreate; the weak keys let
 * a finished screen be collected without ever being removed here.
 */
package com.mitano.maoerduo;

import android.app.Activity;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Records the screens the app has opened. Finished screens drop out once they are collected.
 */
public class ActivityStack {
	private static ActivityStack instance = new ActivityStack();
	private Set<Activity> activities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

	public static ActivityStack getInstance() {
		return instance;
	}

	/**
	 * Synchronized because a WeakHashMap does no locking of its own.
	 */
	public synchronized void addActivity(Activity activity) {
		activities.add(activity);
	}
}
