/*
 * Reads a QR code from the live camera preview and opens UserActivity with the decoded text as its
 * "userName" extra. The camera is opened in onResume and released in onPause. The preview starts
 * only once the surface exists, in surfaceCreated. Every preview frame reaches onPreviewFrame,
 * which tries to decode it and stops at the first success.
 */
package com.mitano.maoerduo.app;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.mitano.maoerduo.ActivityStack;
import com.mitano.maoerduo.R;
import com.mitano.maoerduo.myzxing.camera.open.OpenCameraInterfaceFactory;

import java.io.IOException;

/**
 * Scans a QR code from the camera preview and opens the user whose name it holds.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(this);
		setContentView(R.layout.activity_capture);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Opened here and released in onPause, so the camera is held only while the screen is
		// visible. open() may return null, and every later use checks for that.
		camera = OpenCameraInterfaceFactory.build().open();
		if (camera != null) {
			camera.setPreviewCallback(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			if (camera != null) {
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The whole frame is decoded as one full-size, unflipped luminance plane starting at 0,0.
		// This relies on the preview format putting luminance first, as the default NV21 does.
		Camera.Size size = camera.getParameters().getPreviewSize();
		try {
			String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))))
					.getText();
			Intent intent = new Intent(this, UserActivity.class);
			intent.putExtra("userName", text);
			startActivity(intent);
			// onPause, which runs as the screen finishes, clears the preview callback so no
			// further frames are decoded.
			finish();
		} catch (ReaderException e) {
			// no code in this frame yet
		}
	}
}
