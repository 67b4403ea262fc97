package com.tencent.connect.auth;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Part of the stand-in for QQ sign-in (see com.tencent.tauth.Tencent): every instance of one app id
 * shares that id's session.
 */
public class QQAuth {
	private static final Map<String, QQToken> TOKENS = new HashMap<String, QQToken>();
	private final QQToken token;

	private QQAuth(QQToken token) {
		this.token = token;
	}

	public static synchronized QQAuth createInstance(String appId, Context context) {
		if (!TOKENS.containsKey(appId)) {
			TOKENS.put(appId, new QQToken());
		}
		return new QQAuth(TOKENS.get(appId));
	}

	public boolean isSessionValid() {
		return token.isSessionValid();
	}

	public QQToken getQQToken() {
		return token;
	}
}
