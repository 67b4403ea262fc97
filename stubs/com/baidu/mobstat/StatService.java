package com.baidu.mobstat;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu statistics service: it records which screens were resumed and paused, and
 * sends nothing.
 */
public class StatService {
	public static final List<String> events = new ArrayList<String>();

	public static synchronized void onResume(Context context) {
		events.add("resume " + context.getClass().getSimpleName());
	}

	public static synchronized void onPause(Context context) {
		events.add("pause " + context.getClass().getSimpleName());
	}
}
