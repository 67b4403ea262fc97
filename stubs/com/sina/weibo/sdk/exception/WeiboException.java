package com.sina.weibo.sdk.exception;

/**
 * Part of the stand-in for Weibo sign-in (see com.sina.weibo.sdk.auth.WeiboAuth).
 */
public class WeiboException extends RuntimeException {
	public WeiboException(String message) {
		super(message);
	}
}
