/*
 * Launches CM_WebView_StorefrontActivity under Robolectric with a chosen line number and intent.
 * It also reads back the activity's WebView client and the last URL the WebView was asked to load.
 */
package com.torrania.android.storefront.webview.vmu;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app in Robolectric as a new process on the phone would. */
final class StorefrontHost {

	static final String NUMBER = "5555550123";

	/** The app keeps its state in static fields, which a new process starts without. */
	static ActivityController<CM_WebView_StorefrontActivity> start(String number, Intent intent) {
		// The field is set by reflection through its exact name, so renaming it in the activity
		// breaks every launch here.
		ReflectionHelpers.setStaticField(CM_WebView_StorefrontActivity.class, "ptn_encryped", null);
		CM_WebView_StorefrontActivity.progressDialog = null;
		CM_WebView_StorefrontActivity.reSetKeyForSubscriberPurchase();
		CM_WebView_StorefrontActivity.setPendingExternalUrl(null);
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(number);
		// setup() takes the activity through create, start, resume and visible, so the launch load
		// has been requested by the time this returns.
		return Robolectric.buildActivity(CM_WebView_StorefrontActivity.class, intent).setup();
	}

	static Intent launcherIntent() {
		Context app = RuntimeEnvironment.getApplication();
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	static CM_WebView_StorefrontActivity launch() {
		return launch(NUMBER);
	}

	static CM_WebView_StorefrontActivity launch(String number) {
		return start(number, launcherIntent()).get();
	}

	static CM_WebViewClient client(CM_WebView_StorefrontActivity activity) {
		// Throws ClassCastException if the WebView's client is not a CM_WebViewClient.
		return (CM_WebViewClient) shadowOf(activity.getWebView()).getWebViewClient();
	}

	static String lastLoadedUrl(CM_WebView_StorefrontActivity activity) {
		return shadowOf(activity.getWebView()).getLastLoadedUrl();
	}
}
