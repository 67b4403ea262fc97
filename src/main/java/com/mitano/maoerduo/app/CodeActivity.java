/*
 * Draws the signed-in user's name as a 300 by 300 QR code, the text that CaptureActivity puts into
 * the "userName" extra when it reads one.
 */
package com.mitano.maoerduo.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mitano.maoerduo.ActivityStack;
import com.mitano.maoerduo.R;
import com.mitano.maoerduo.util.UserManager;

import java.util.Collections;

/**
 * My account as a QR code holding my name, as CaptureActivity reads it.
 */
public class CodeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(this);
		setContentView(R.layout.activity_code);
		try {
			// The UTF-8 hint keeps names outside Latin-1, such as Chinese ones, encodable.
			BitMatrix matrix = new QRCodeWriter().encode(UserManager.name, BarcodeFormat.QR_CODE, 300, 300,
					Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
			int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
			for (int y = 0; y < matrix.getHeight(); y++) {
				for (int x = 0; x < matrix.getWidth(); x++) {
					// Each set module becomes opaque black and each clear one opaque white. The
					// index y * width + x matches the row-major order that createBitmap expects.
					pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
			((ImageView) findViewById(R.id.iv_code)).setImageBitmap(bitmap);
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}
}
