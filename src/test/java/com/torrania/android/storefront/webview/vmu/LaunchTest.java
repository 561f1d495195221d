package com.torrania.android.storefront.webview.vmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.torrania.android.storefront.webview.vmu.utils.TripleDESUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	private static final String NUMBER = "5555550123";

	@Before
	public void forgetLastRun() {
		ReflectionHelpers.setStaticField(CM_WebView_StorefrontActivity.class, "ptn_encryped", null);
	}

	private CM_WebView_StorefrontActivity launch(String number) {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(number);
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(CM_WebView_StorefrontActivity.class, intent).setup().get();
	}

	@Test
	public void loadsTheHomePageWithTheVersionAndTheEncryptedNumber() throws Exception {
		CM_WebView_StorefrontActivity activity = launch(NUMBER);
		String ptn = TripleDESUtil.getInstance("CHANGE_ME_24_BYTE_KEY___").encrypt(NUMBER);
		assertEquals(24, ptn.length());
		assertEquals("http://mobicopublic.acme.example/wap/f_downloads.do?ver=1&ptn=" + ptn,
				shadowOf(activity.getWebView()).getLastLoadedUrl());
	}

	@Test
	public void showsAMessagePageWithoutANumber() {
		CM_WebView_StorefrontActivity activity = launch(null);
		assertEquals(null, shadowOf(activity.getWebView()).getLastLoadedUrl());
		assertTrue(shadowOf(activity.getWebView()).getLastLoadData().data
				.startsWith("Can't load URL No Encrypted PTN"));
	}

	@Test
	public void startsOnTheStagingHostWhenTheManifestSaysSo() {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putBoolean("cm.isUseStaging", true);
		CM_WebView_StorefrontActivity activity = launch(NUMBER);
		assertTrue(shadowOf(activity.getWebView()).getLastLoadedUrl()
				.startsWith("http://mobicopublic-staging.acme.example/wap/f_downloads.do?ver=1&ptn="));
	}
}
