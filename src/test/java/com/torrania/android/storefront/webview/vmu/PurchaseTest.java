/*
 * Covers buying an item. A click on a c_purchase.do URL is held until a six-digit PIN is entered
 * in a dialog. The purchase then loads with the encrypted number appended and sent as the ptn
 * header, and with the PIN sent as vkey. The PIN is kept through the activity's static accessors.
 * It is dropped by a URL carrying resetkeyforsubscriberpurchase=1, and the last test shows it
 * outlives a new launch.
 */
package com.torrania.android.storefront.webview.vmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	private static final String PIN = "135790";
	private static final String PURCHASE = "http://mobicopublic.acme.example/wap/c_purchase.do?iid=386069&PID=2041";

	private ActivityController<CM_WebView_StorefrontActivity> controller;
	private CM_WebView_StorefrontActivity activity;
	private String homePage;

	@Before
	public void launch() {
		controller = StorefrontHost.start(StorefrontHost.NUMBER, StorefrontHost.launcherIntent());
		activity = controller.get();
		// The home page URL from launch, used to show that a held, refused or canceled purchase
		// loads nothing.
		homePage = StorefrontHost.lastLoadedUrl(activity);
	}

	private boolean clickPurchase() {
		return StorefrontHost.client(activity).shouldOverrideUrlLoading(activity.getWebView(), PURCHASE);
	}

	/** Types into the PIN dialog that the purchase opened and presses one of its buttons. */
	private void answerPinDialog(String pin, int button) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.subscriberPIN_EditText)).setText(pin);
		dialog.getButton(button).performClick();
		// Idling the main looper runs what the button click posted, such as the toast and the
		// purchase load.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The ptn is sent twice, appended to the URL and as a header, next to the PIN in vkey.
	 */
	private void assertPurchaseLoaded() throws Exception {
		String ptn = CM_WebView_StorefrontActivity.getEncrypedPTN();
		assertEquals(PURCHASE + "&ptn=" + ptn, StorefrontHost.lastLoadedUrl(activity));
		Map<String, String> headers = shadowOf(activity.getWebView()).getLastAdditionalHttpHeaders();
		assertEquals(ptn, headers.get("ptn"));
		assertEquals(PIN, headers.get("vkey"));
	}

	@Test
	public void aPurchaseAsksForThePinThenLoadsWithPtnAndVkey() throws Exception {
		assertTrue(clickPurchase());
		// The click is consumed, but nothing loads until the PIN is given.
		assertEquals(homePage, StorefrontHost.lastLoadedUrl(activity));
		answerPinDialog(PIN, DialogInterface.BUTTON_POSITIVE);
		assertEquals(PIN, CM_WebView_StorefrontActivity.getKeyForSubscriberPurchase());
		assertPurchaseLoaded();
	}

	@Test
	public void aKeptPinLoadsThePurchaseAtOnce() throws Exception {
		// With a PIN already kept no dialog is needed: the purchase loads at once, under a
		// progress dialog titled Purchase request...
		CM_WebView_StorefrontActivity.setKeyForSubscriberPurchase(PIN);
		assertTrue(clickPurchase());
		assertPurchaseLoaded();
		assertEquals("Purchase request...", shadowOf((ProgressDialog) CM_WebView_StorefrontActivity.progressDialog).getTitle());
	}

	@Test
	public void aWrongOrCanceledPinSubmitsNothing() {
		// Each wrong PIN breaks one rule: 13579 has five digits, 13a579 holds a letter, 901234
		// contains the ascending run 1234, and 722227 has four 2s in a row; the toast names that
		// rule.
		String[][] cases = {
				{"13579", "Must have 6 digits"},
				{"13a579", "Must contain numbers only"},
				{"901234", "Must not have four numbers in sequence"},
				{"722227", "Must not have 4 in a row"},
		};
		for (String[] wrong : cases) {
			// Each case clicks the purchase again to get a new PIN dialog.
			clickPurchase();
			answerPinDialog(wrong[0], DialogInterface.BUTTON_POSITIVE);
			assertTrue(wrong[0], ShadowToast.getTextOfLatestToast().startsWith("Purchase not submitted: "));
			assertTrue(wrong[0], ShadowToast.getTextOfLatestToast().contains(wrong[1]));
		}
		clickPurchase();
		answerPinDialog(PIN, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Purchase canceled"));
		// No refused or canceled PIN is kept, and the WebView stays on the home page.
		assertNull(CM_WebView_StorefrontActivity.getKeyForSubscriberPurchase());
		assertEquals(homePage, StorefrontHost.lastLoadedUrl(activity));
	}

	@Test
	public void aResetUrlForgetsThePin() {
		CM_WebViewClient client = StorefrontHost.client(activity);
		// The reset flag is appended to the home URL as a further query parameter, and each of the
		// three client callbacks must drop the kept PIN on seeing it.
		String reset = homePage + "&resetkeyforsubscriberpurchase=1";
		CM_WebView_StorefrontActivity.setKeyForSubscriberPurchase(PIN);
		client.onPageStarted(activity.getWebView(), reset, null);
		assertNull(CM_WebView_StorefrontActivity.getKeyForSubscriberPurchase());
		CM_WebView_StorefrontActivity.setKeyForSubscriberPurchase(PIN);
		client.onLoadResource(activity.getWebView(), reset);
		assertNull(CM_WebView_StorefrontActivity.getKeyForSubscriberPurchase());
		CM_WebView_StorefrontActivity.setKeyForSubscriberPurchase(PIN);
		client.shouldOverrideUrlLoading(activity.getWebView(), reset);
		assertNull(CM_WebView_StorefrontActivity.getKeyForSubscriberPurchase());
	}

	@Test
	public void thePinIsKeptAcrossSessions() {
		CM_WebView_StorefrontActivity.setKeyForSubscriberPurchase(PIN);
		controller.pause().stop();
		StorefrontHost.launch();
		// StorefrontHost.start clears the static key before launching, so this passes only if the
		// new activity restores the PIN from somewhere the first one wrote it while pausing and
		// stopping.
		assertEquals(PIN, CM_WebView_StorefrontActivity.getKeyForSubscriberPurchase());
	}
}
