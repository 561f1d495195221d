/*
 * Checks what the activity loads at launch: the home page with ver=1 and the encrypted line
 * number, or a message page when the phone reports no number. It also checks that the host changes
 * to staging when the app's meta-data asks for it.
 */
package com.torrania.android.storefront.webview.vmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.torrania.android.storefront.webview.vmu.utils.TripleDESUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void loadsTheHomePageWithTheVersionAndTheEncryptedNumber() throws Exception {
		CM_WebView_StorefrontActivity activity = StorefrontHost.launch();
		String ptn = TripleDESUtil.getInstance("CHANGE_ME_24_BYTE_KEY___").encrypt(StorefrontHost.NUMBER);
		// NUMBER has 10 digits, so PKCS5 pads its 10 bytes to 16, and Base64 writes those as 24
		// characters.
		assertEquals(24, ptn.length());
		assertEquals("http://mobicopublic.acme.example/wap/f_downloads.do?ver=1&ptn=" + ptn,
				StorefrontHost.lastLoadedUrl(activity));
	}

	@Test
	public void showsAMessagePageWithoutANumber() {
		CM_WebView_StorefrontActivity activity = StorefrontHost.launch(null);
		assertEquals(null, StorefrontHost.lastLoadedUrl(activity));
		assertTrue(shadowOf(activity.getWebView()).getLastLoadData().data
				.startsWith("Can't load URL No Encrypted PTN"));
	}

	@Test
	public void startsOnTheStagingHostWhenTheManifestSaysSo() {
		Context app = RuntimeEnvironment.getApplication();
		// Sets cm.isUseStaging in the meta-data of the app's package info before the launch reads
		// it.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putBoolean("cm.isUseStaging", true);
		CM_WebView_StorefrontActivity activity = StorefrontHost.launch();
		assertTrue(StorefrontHost.lastLoadedUrl(activity)
				.startsWith("http://mobicopublic-staging.acme.example/wap/f_downloads.do?ver=1&ptn="));
	}
}
