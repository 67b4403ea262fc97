package com.mitano.maoerduo.myzxing.camera.open;

import android.hardware.Camera;

/**
 * Default implementation. Uses the implementation in the Android SDK, with no additional setup.
 */
final class DefaultOpenCameraInterface implements OpenCameraInterface {

  @Override
  public Camera open() {
    // The SDK opens the first back-facing camera and returns null when there is none.
    return Camera.open();
  }
}
