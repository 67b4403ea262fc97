package com.tencent.tauth;

/**
 * Part of the stand-in for QQ sign-in (see Tencent).
 */
public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
