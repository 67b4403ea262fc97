package com.mitano.maoerduo.myzxing.camera.open;

import android.hardware.Camera;

/**
 * An indirection to {@link Camera#open()} in some devices.
 * 在一些设备中返回系统Camera
 */
public interface OpenCameraInterface {

  /**
   * For some devices, a custom back-end can return a different camera. This method is a way
   * for overridable classes to open it.
   *
   * @return an open {@link Camera}
   */
  Camera open();

}
