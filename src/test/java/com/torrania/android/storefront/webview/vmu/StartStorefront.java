package com.torrania.android.storefront.webview.vmu;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric, the host that stands in for the phone, as the launcher does,
 * and prints what the store's WebView was asked to load. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartStorefront {

	@Test
	public void start() {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("5555550123");
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		CM_WebView_StorefrontActivity activity =
				Robolectric.buildActivity(CM_WebView_StorefrontActivity.class, launcher).setup().get();
		System.out.println("Title: " + activity.getTitle());
		System.out.println("Loaded URL: " + shadowOf(activity.getWebView()).getLastLoadedUrl());
	}
}
