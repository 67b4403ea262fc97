/*
 * Gets a photo from the camera or the gallery, crops its centre square, scales it to at most the
 * screen width and hands it to BeautifyActivity through the static GlobalUtils.editingBitmap. The
 * camera writes to a fixed file, so a TAKE_PHOTO result is read from that file, while a gallery
 * result's data URI is opened through the content resolver. When BeautifyActivity returns "finish"
 * as true, the home tab is marked as uploading and selected, and this screen finishes.
 */
package com.mitano.maoerduo.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.mitano.maoerduo.ActivityStack;
import com.mitano.maoerduo.R;
import com.mitano.maoerduo.util.GlobalUtils;
import com.mitano.maoerduo.util.MaoerduoConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * The 拍摄 tab: a photo from the camera or the gallery goes, as a square, to BeautifyActivity. When
 * the chain posts it, the home tab shows its upload.
 */
public class Tab3Activity extends Activity implements View.OnClickListener {
	private static final int TAKE_PHOTO = 1;
	private static final int PICK_PHOTO = 2;
	/**
	 * Request code for the BeautifyActivity step. Its result is handled before the RESULT_OK
	 * check, because only its "finish" extra matters.
	 */
	private static final int BEAUTIFY = 10;
	/**
	 * Every camera shot overwrites this one file; its directory is created just before each
	 * capture.
	 */
	private File photoFile = new File(MaoerduoConstants.NativePhotoDir, "camera.jpg");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(this);
		setContentView(R.layout.activity_camera);
		findViewById(R.id.bt_take_photo).setOnClickListener(this);
		findViewById(R.id.bt_image_lib).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.bt_take_photo) {
			photoFile.getParentFile().mkdirs();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
			startActivityForResult(intent, TAKE_PHOTO);
		} else {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(intent, PICK_PHOTO);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == BEAUTIFY) {
			if (data != null && data.getBooleanExtra("finish", false)) {
				Tab1Activity.isUploading = true;
				TabHostActivity.setCurrentTab(0);
				finish();
			}
			return;
		}
		// A cancelled shot or pick, or any other non-OK result, does nothing.
		if (resultCode != RESULT_OK) {
			return;
		}
		Bitmap bitmap = null;
		try {
			InputStream is = requestCode == TAKE_PHOTO ? new FileInputStream(photoFile)
					: getContentResolver().openInputStream(data.getData());
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (bitmap == null) {
			return;
		}
		// The middle square, no wider than the screen.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		// Example: for a 4000x3000 photo, size is 3000 and the crop starts at (500, 0). With a
		// screen width of 1080 the square is scaled to 1080x1080, while a 720x720 gallery image
		// stays 720.
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2,
				size, size);
		int width = Math.min(size, GlobalUtils.screenWidth);
		GlobalUtils.editingBitmap = Bitmap.createScaledBitmap(square, width, width, true);
		startActivityForResult(new Intent(this, BeautifyActivity.class), BEAUTIFY);
	}
}
