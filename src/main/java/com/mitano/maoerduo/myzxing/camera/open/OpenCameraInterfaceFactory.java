/*
 * Returns a new DefaultOpenCameraInterface on every call and caches nothing.
 */
package com.mitano.maoerduo.myzxing.camera.open;

/**
 * Hands out the camera opener of this package to the screens that scan.
 */
public final class OpenCameraInterfaceFactory {

	public static OpenCameraInterface build() {
		return new DefaultOpenCameraInterface();
	}
}
