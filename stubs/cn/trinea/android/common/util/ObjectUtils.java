package cn.trinea.android.common.util;

/**
 * Part of the stand-in for the trinea common library (see ImageCache).
 */
public class ObjectUtils {

	public static boolean isEquals(Object actual, Object expected) {
		return actual == null ? expected == null : actual.equals(expected);
	}
}
