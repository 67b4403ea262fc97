package com.sina.weibo.sdk.api.share;

/**
 * Part of the stand-in for Weibo sign-in (see com.sina.weibo.sdk.auth.WeiboAuth).
 */
public interface IWeiboShareAPI {
	boolean isWeiboAppInstalled();
}
