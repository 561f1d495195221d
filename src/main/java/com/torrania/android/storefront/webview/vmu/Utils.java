/*
 * Treats null, blank, or text equal to "null" in any case as null after trimming.
 */
package com.torrania.android.storefront.webview.vmu;

public class Utils {

	private static final String LOG_TAG = "Utils";
	
	public static boolean isNull(Object obj) {
		if (obj == null) {
			return true;
		} else {
			final String test = obj.toString().trim();
			return ("".equals(test) || ("null".equalsIgnoreCase(test)));
		}
	}

}
