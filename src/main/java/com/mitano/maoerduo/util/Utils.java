/*
 * Reads one string entry from the application's manifest meta-data through the package manager,
 * and gives null when the package or its meta-data bundle is missing.
 */
package com.mitano.maoerduo.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class Utils {

	/**
	 * The value of an application meta-data entry of the manifest, or null when there is none.
	 */
	public static String getMetaValue(Context context, String metaKey) {
		try {
			// GET_META_DATA is what makes the package manager fill the metaData bundle; without
			// the flag it stays null and every lookup would give null.
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			return metaData == null ? null : metaData.getString(metaKey);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
