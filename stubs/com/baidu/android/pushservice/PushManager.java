package com.baidu.android.pushservice;

import android.content.Context;

/**
 * Stand-in for the Baidu push service: it records whether push work is on and with which api key,
 * and pushes nothing.
 */
public class PushManager {
	public static boolean working;
	public static String apiKey;

	/**
	 * context and loginType are ignored here, whereas Baidu's startWork starts the real push
	 * service.
	 */
	public static void startWork(Context context, int loginType, String key) {
		working = true;
		apiKey = key;
	}

	public static void stopWork(Context context) {
		working = false;
	}
}
