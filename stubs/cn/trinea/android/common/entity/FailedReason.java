package cn.trinea.android.common.entity;

/**
 * Part of the stand-in for the trinea common library (see ImageCache): why a picture could not be
 * had.
 */
public class FailedReason {
	private final Throwable cause;

	public FailedReason(Throwable cause) {
		this.cause = cause;
	}

	public Throwable getCause() {
		return cause;
	}
}
