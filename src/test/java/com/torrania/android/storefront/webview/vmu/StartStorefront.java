package com.torrania.android.storefront.webview.vmu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, the host that stands in for the phone, as the launcher does,
 * and prints what the store's WebView was asked to load. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartStorefront {

	@Test
	public void start() {
		// Launches with the fixed test number, so the loaded URL carries its encrypted ptn.
		CM_WebView_StorefrontActivity activity = StorefrontHost.launch();
		System.out.println("Title: " + activity.getTitle());
		System.out.println("Loaded URL: " + StorefrontHost.lastLoadedUrl(activity));
	}
}
