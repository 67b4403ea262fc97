/*
 * Small file helpers: decode a picture file into a drawable, write a bitmap as a JPEG into
 * NativePhotoDir, and empty a folder recursively.
 */
package com.mitano.maoerduo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

	/**
	 * The picture in the file at path, or null when it holds none.
	 */
	public static BitmapDrawable getBtimapDrawable(String path) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		return bitmap == null ? null : new BitmapDrawable(bitmap);
	}

	/**
	 * Writes the bitmap as a JPEG into the photo folder, as name.jpg.
	 */
	public static File saveBitmap(String name, Bitmap bitmap) throws IOException {
		// Adds .jpg only when it is missing, so "a" and "a.jpg" name the same file. An existing
		// file is overwritten.
		File file = new File(MaoerduoConstants.NativePhotoDir, name.endsWith(".jpg") ? name : name + ".jpg");
		file.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
		} finally {
			fos.close();
		}
		return file;
	}

	/**
	 * Deletes everything inside the folder and keeps the folder itself.
	 */
	public static void delAllFile(String path) {
		File[] files = new File(path).listFiles();
		// listFiles returns null for a missing path or a plain file, and then the call does
		// nothing.
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					// Subfolders are emptied first because File.delete removes only empty folders.
					delAllFile(file.getPath());
				}
				file.delete();
			}
		}
	}
}
