/*
 * Looks up a boolean in the app's manifest meta-data through the package manager: it returns false
 * when there is no meta-data bundle or the key is absent, and throws NameNotFoundException if the
 * package isn't found.
 */
package com.torrania.android.storefront.webview.vmu.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Reads values from the application's meta-data in the manifest.
 */
public class ManifestData {

	public static boolean getBoolean(Context context, String name) throws PackageManager.NameNotFoundException {
		ApplicationInfo info = context.getPackageManager().getApplicationInfo(
				context.getPackageName(), PackageManager.GET_META_DATA);
		return info.metaData != null && info.metaData.getBoolean(name);
	}
}
