package com.tencent.tauth;

/**
 * Part of the stand-in for QQ sign-in (see Tencent).
 */
public class UiError {
	public int errorCode;
	public String errorMessage;
}
