/*
 * Watches a storefront WebView's navigation and decides which URLs the app handles itself. It
 * keeps some URLs out of history, stops pages for download triggers, market links and other
 * non-web schemes, and submits purchase URLs with extra headers. Every other URL that lacks the
 * encrypted PTN parameter is rewritten and reloaded. Shared state includes two static flags, the
 * last intercepted URL (used to drop repeated downloads), one header map reused by every purchase
 * load, and a progress counter that moves from page start through each resource to page finish.
 */
package com.torrania.android.storefront.webview.vmu;

import android.graphics.Bitmap;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Hashtable;
import java.util.Map;

/**
 * This class will help listen to the browser to see if we should trigger any
 * events
 *
 */
public class CM_WebViewClient extends WebViewClient implements CMStoreConstants {
	/** logging token */
	private static final String LOG_TAG = "CM_WebViewClient";
	/**
	 * Read only by onPageStarted to choose the window title; nothing in this class sets it to
	 * true.
	 */
	public static boolean isDownLoading = false;
	/**
	 * Set true only when a purchase URL is intercepted; the download, market, intent, reset and
	 * purchase-failure paths all clear it.
	 */
	public static boolean isPurchaseDetected = false;

	/**
	 * Calls super, and so records the URL, only for plain "http:" URLs that contain none of the
	 * trigger or servlet tags and no ".gcd".
	 */
	public void doUpdateVisitedHistory(WebView view, String url,
			boolean isReload) {
		Log.i(LOG_TAG, "GVP doUpdateVisitedHistory url=[" + url + "]");
		// An "https:" URL fails the "http:" prefix test too, so secure pages are never passed on
		// to history here.
		if (!url.startsWith("http:")
				|| (-1 != url.indexOf(CM_PURCHASE_SERVLETE_TAG))
				|| (-1 != url.indexOf(CM_PURCHASE_TAG_FOR_VALIDATION_TRIGGER))
				|| (-1 != url.indexOf(CM_PIN_TAG_FOR_VALIDATION_TRIGGER))
				|| (-1 != url
						.indexOf(CM_RESETKEYFORSUBSCRIBERPURCHASE_TRIGGER))
				|| (-1 != url.indexOf(".gcd"))
				|| (-1 != url.indexOf(CM_WebView_StorefrontActivity.CM_PURCHASE_SERVLETE))
				|| (-1 != url.indexOf(CM_VMU_DOWNLOAD_TRIGGER))) {
			Log
					.w(
							LOG_TAG,
							"GVP doUpdateVisitedHistory NOT added because download URL url=["
									+ url + "]");
		} else {
			super.doUpdateVisitedHistory(view, url, isReload);
		}
	}

	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		Log.i(LOG_TAG, "onPageStarted  =" + url);
		Log.i(LOG_TAG, url);
		// A reset trigger is matched anywhere in the URL and clears the stored subscriber key
		// through the activity, so the purchase branch of shouldOverrideUrlLoading sees no key
		// afterwards.
		if (-1 != url.indexOf(CM_RESETKEYFORSUBSCRIBERPURCHASE_TRIGGER)) {
			isPurchaseDetected = false;
			CM_WebView_StorefrontActivity.reSetKeyForSubscriberPurchase();
		}
		// This branch does not return, so after the download is handed off the title and progress
		// code below still runs.
		if (-1 != url.indexOf(CM_VMU_DOWNLOAD_TRIGGER)) {
			try {
				Log.i(LOG_TAG, "onPageStarted " + CM_VMU_DOWNLOAD_TRIGGER
						+ " detected,downloading " + url);
				isPurchaseDetected = false;

				// Explicitly stop the loading of this
				view.stopLoading();
				handleDownloadTrigger(view, url);
			} catch (Exception e) {
				Log.e(LOG_TAG,
						"Error onPageStarted gcd download URL detected="
								+ view.getUrl(), e);
			}
		}
		// Market and intent branches replace the page with a short placeholder and return before
		// the title and progress reset; if the hand-off throws, control falls through to that
		// reset instead.
		if (url.startsWith(CM_MARKET_TRIGGER)) {
			try {
				Log.i(LOG_TAG, "Market  " + url);
				isPurchaseDetected = false;
				// Explicitly stop the loading of this
				view.stopLoading();
				view
						.loadData("Upgrading...", "text/html",
								"utf-8");

				CM_WebView_StorefrontActivity.getInstance().setTitle(
						"Upgrading through Market");
				CM_WebView_StorefrontActivity.goToMarketURL(url);
				return;
			} catch (Exception e) {
				Log.e(LOG_TAG,
						"Error onPageStarted gcd download URL detected="
								+ view.getUrl(), e);
			}
		} else if (!url.startsWith("http:") && !url.startsWith("https:")
				&& !url.startsWith("data:") && (-1 != url.indexOf(':'))) {
			// Any other scheme is handed over as an intent
			try {
				// Reached for any other scheme with a colon, for example "tel:5550100"; "http:",
				// "https:" and "data:" URLs, and strings with no colon, skip this branch.
				Log.i(LOG_TAG, "Intent  " + url);
				isPurchaseDetected = false;
				// Explicitly stop the loading of this
				view.stopLoading();
				view.loadData("Executing intent please wait...", "text/html",
						"utf-8");
				CM_WebView_StorefrontActivity.getInstance().setTitle(
						"Executing intent");
				CM_WebView_StorefrontActivity.goDefaultIntentURL(url);
				return;
			} catch (Exception e) {
				Log.e(LOG_TAG,
						"Error onPageStarted gcd download URL detected="
								+ view.getUrl(), e);
			}
		}
		if (isDownLoading)
			CM_WebView_StorefrontActivity.getInstance().setTitle(
					"Downloading...");
		else
			CM_WebView_StorefrontActivity.getInstance().setTitle(
					"VMU Downloads App "
							+ CM_WebView_StorefrontActivity.VERSION_STRING);
		// Each page starts at 10 on the window's progress scale.
		progress_bar_count=10;
		Log.i(LOG_TAG, "End onPageStarted url=[" + url
				+ "] progress_bar_count=" + progress_bar_count);
		CM_WebView_StorefrontActivity.getInstance().getWindow().setFeatureInt(
				Window.FEATURE_PROGRESS, progress_bar_count);
	}

	public void onLoadResource(WebView view, String url) {
		if (-1 != url.indexOf(CM_RESETKEYFORSUBSCRIBERPURCHASE_TRIGGER))
		{
			CM_WebView_StorefrontActivity.dismissProgressDialog();
			isPurchaseDetected = false;
			CM_WebView_StorefrontActivity.reSetKeyForSubscriberPurchase();
			CM_WebView_StorefrontActivity.getInstance().setTitle(
					"Error receive");
		}
		// Adds 1000 per resource but stays below PROGRESS_END (10000), so the bar shows full only
		// once onPageFinished sets it; for example, 3 resources give 3010 and 10 resources cap at
		// 9999.
		progress_bar_count = Math.min(progress_bar_count + 1000, Window.PROGRESS_END - 1);
		CM_WebView_StorefrontActivity.getInstance().getWindow().setFeatureInt(
				Window.FEATURE_PROGRESS, progress_bar_count);
	}

	public void onPageFinished(WebView view, String url) {
		Log.i(LOG_TAG, "GVP onPageFinished turn off progress bar url=[" + url
				+ "]");
		// Finishing any page dismisses the activity's progress dialog and fills the progress bar.
		CM_WebView_StorefrontActivity.dismissProgressDialog();
		CM_WebView_StorefrontActivity.getInstance().getWindow().setFeatureInt(
				Window.FEATURE_PROGRESS, Window.PROGRESS_END);
		if (CM_WebView_StorefrontActivity.getPendingExternalUrl() != null
				&& (-1 != url.indexOf(CM_WebView_StorefrontActivity.homeURL))) {
			String temporaryURL = CM_WebView_StorefrontActivity
					.getPendingExternalUrl();
			// Cleared before loading, so when that loaded page finishes the pending URL is not
			// loaded a second time.
			CM_WebView_StorefrontActivity.setPendingExternalUrl(null);
			view.loadUrl(temporaryURL);
		}
	}

	/** Hint that the contents of a frame will be loaded */
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// True means the app took over the URL and the WebView must not load it; early returns
		// below bypass this flag.
		boolean isReturnShouldOverrideUrlLoading = false;
		Log.i(LOG_TAG, " -----------------------------------");
		Log.i(LOG_TAG, "CM_WebViewClient.shouldOverrideUrlLoading [" + url
				+ "]");
		// VMU download, handled by the application
		if (-1 != url.indexOf(CM_VMU_DOWNLOAD_TRIGGER)) {
			// Returns true even when handleDownloadTrigger ignores the URL as a repeat.
			isReturnShouldOverrideUrlLoading = true;
			try {
				Log.i(LOG_TAG, CM_VMU_DOWNLOAD_TRIGGER
						+ " detected,downloading " + url);
				Log.i(LOG_TAG, "CM_VMU_DOWNLOAD_TRIGGER isReturnShouldOverrideUrlLoading="
						+ isReturnShouldOverrideUrlLoading + " for " + url);
				handleDownloadTrigger(view, url);
			} catch (Exception e) {
				Log.e(LOG_TAG,
						"Error onPageStarted gcd download URL detected="
								+ view.getUrl(), e);
			}
		}// Purchase, handled by the application
		else if (-1 != url.indexOf(CM_PURCHASE_TAG_FOR_VALIDATION_TRIGGER)) {
			isReturnShouldOverrideUrlLoading = true;
			try {
				Log.i(LOG_TAG, "purchase detected,downloading " + url);
				Log.i(LOG_TAG, "Purchase isReturnShouldOverrideUrlLoading="
						+ isReturnShouldOverrideUrlLoading + " for " + url);
				lastURLUsedToTestForRepeatedDownloadOrPurchase = url;
				isPurchaseDetected = true;
				Log.i(LOG_TAG, "shouldOverrideUrlLoading Calling Validation ="
						+ url);
				if (-1 != url.indexOf("purchase.do")) {
					if (CM_WebView_StorefrontActivity
							.getKeyForSubscriberPurchase() == null) {
						// No subscriber key yet: ask for it and resume with this URL afterwards
						urlToUseAfterCompletesPINEntryDialog = url;
						// With no subscriber key, the URL is kept in
						// urlToUseAfterCompletesPINEntryDialog, the activity shows dialog 7, and
						// nothing loads now.
						CM_WebView_StorefrontActivity.getInstance().showDialog(
								7);
						return true;
					}
					// Add phone number and PIN to the Header information
					url = getURLForServelet(url, view, extraHeaderMap);
					if (url != null) {
						CM_WebView_StorefrontActivity.setStatusProgressMessage(
								"Purchase request...",
								"Purchase process started. Please wait...");
						view.loadUrl(url, extraHeaderMap);
					} else {
						Toast.makeText(
								CM_WebView_StorefrontActivity.getInstance(),
								"Purchase not submitted. Error in purchase data.",
								Toast.LENGTH_LONG).show();
					}
				}
			} catch (Exception e) {
				// Any failure in the purchase path stops loading, shows an error page and claims
				// the URL so the WebView does not load it.
				Log.e(LOG_TAG,
						"ERROR : Calling Validation URL for =" + url);
				Log
						.e(LOG_TAG,
								"CM Error Can't load URL No Encrypted PTN, loadUrl"
										+ url, e);
				isPurchaseDetected = false;
				// Explicitly stop the loading of this
				view.stopLoading();
				CM_WebView_StorefrontActivity
						.displayMessageWebPageToUser("Can't purchase loadUrl"
								+ url
								+ " Could not complet purchase because of a Client applicatin issue for URL= "
								+ url);
				e.printStackTrace();

				return true;
			}
		} else if (-1 == url.indexOf(CM_WebView_StorefrontActivity.ENCRYPTED_PTN_PARAMETER_TAG)) {
			// Reached only by URLs that match neither trigger above and lack the encrypted PTN
			// tag: the original load is stopped and a rewritten URL with PTN and update version is
			// loaded instead.
			isReturnShouldOverrideUrlLoading = true;
			// Explicitly stop the loading of this
			view.stopLoading();
			try {
				// Add device's PTN
				url = CM_WebView.addEncrypedPTN(url);
				// Add version update
				url = CM_WebView.appendUpdateVer(url);
				Log.i(LOG_TAG,
						"shouldOverrideUrlLoading No ENCRYPTED_PTN_PARAMETER_TAG="
								+ isReturnShouldOverrideUrlLoading + " for "
								+ url);
				view.loadUrl(url);
				return true;
			} catch (Exception e) {
				Log.e(LOG_TAG,
						"CM Error Can't load URL No Encrypted PTN, loadUrl"
								+ url, e);
				e.printStackTrace();
				// Explicitly stop the loading of this
				view.stopLoading();
				CM_WebView_StorefrontActivity
						.displayMessageWebPageToUser("Can't load URL No Encrypted PTN, loadUrl"
								+ url);
				return true;
			}
		}
		// Reached by download and submitted purchase URLs and by URLs that already carry the PTN
		// tag; only the last group returns false, so the WebView loads them itself.
		if (-1 != url.indexOf(CM_RESETKEYFORSUBSCRIBERPURCHASE_TRIGGER)) {
			isPurchaseDetected = false;
			CM_WebView_StorefrontActivity.dismissProgressDialog();
			CM_WebView_StorefrontActivity.reSetKeyForSubscriberPurchase();
			CM_WebView_StorefrontActivity
					.getInstance()
					.setTitle("Error received.");
		}
		Log
				.i(
						LOG_TAG,
						"GVP ShouldOverrideUrlLoading returns "
								+ isReturnShouldOverrideUrlLoading
								+ ". So it is "
								+ (!isReturnShouldOverrideUrlLoading)
								+ " that the system will handle it! ");
		Log.i(LOG_TAG, isReturnShouldOverrideUrlLoading + "=[" + url + "]");
		// For download triggers this overwrites the PTN-extended URL that handleDownloadTrigger
		// stored with the raw URL, so an identical trigger that follows straight away equals it
		// and is ignored.
		lastURLUsedToTestForRepeatedDownloadOrPurchase = url;
		return isReturnShouldOverrideUrlLoading;
	}

	/**
	 * Holds the most recent intercepted URL for the repeat check; onPageStarted and
	 * shouldOverrideUrlLoading both reach it through handleDownloadTrigger.
	 */
	private String lastURLUsedToTestForRepeatedDownloadOrPurchase = null;

	/**
	 * Compares the raw URL with the last one stored, so only the very next identical request is
	 * dropped. A new URL gets the encrypted PTN and is passed to the activity's threaded download
	 * with the GCD type, name and MIME type. It returns true only when a download was started.
	 */
	private boolean handleDownloadTrigger(WebView view, String url)
			throws Exception {
		isPurchaseDetected = false;
		boolean isReturnShouldOverrideUrlLoading = false;
		// Let verify we haven't try to repeat the same event twice in a row
		if (!url.equals(lastURLUsedToTestForRepeatedDownloadOrPurchase)) {
			// Save URL to test for repeated
			url = lastURLUsedToTestForRepeatedDownloadOrPurchase = CM_WebView
					.addEncrypedPTN(url);
			CM_WebView_StorefrontActivity.getInstance().setContent_inThread(
					url, GCD_TYPE,
					GCDName, "", "text/x-pcs-gcd", -1L);
			isReturnShouldOverrideUrlLoading = true;
		} else {
			Log.e(LOG_TAG, "Already downloaded " + CM_VMU_DOWNLOAD_TRIGGER
					+ " request ignored. " + url);
		}
		return isReturnShouldOverrideUrlLoading;
	}

	/**
	 * Throws if no subscriber key is set, so callers must check for the key first. It appends
	 * "&ptn=" plus the encrypted PTN, which assumes the URL already has a query; for example,
	 * "c_purchase.do?iid=5" becomes "c_purchase.do?iid=5&ptn=…". It also puts the PTN and key into
	 * the given map as headers.
	 */
	public static String getURLForServelet(String url, WebView webview,
			Map<String, String> extraHeaderMap) throws Exception {
		Log.i(LOG_TAG, "Calling Validation URL WAS =" + url);
		Log.i(LOG_TAG, "=========================================================");
		String newUrl = url;
		if (CM_WebView_StorefrontActivity.getKeyForSubscriberPurchase() == null) {
			Log.e(LOG_TAG, "PIN == NULL Should be have a value PIN");
			throw new Exception("PIN == NULL Should be have a value PIN");
		}
		newUrl = url + "&ptn="
				+ CM_WebView_StorefrontActivity.getEncrypedPTN();

		// Hashtable rejects null values with NullPointerException; that is caught here and only
		// printed, leaving the header out.
		try {
			extraHeaderMap.put("ptn", CM_WebView_StorefrontActivity
					.getEncrypedPTN());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			extraHeaderMap.put("vkey", CM_WebView_StorefrontActivity
					.getKeyForSubscriberPurchase());
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.i(LOG_TAG, "Calling purchase URL IS =" + newUrl);
		return newUrl;
	}

	/**
	 * Per-client progress value, reset in onPageStarted and raised in onLoadResource.
	 */
	int progress_bar_count = 0;

	public void onFormResubmission(WebView view, Message dontResend,
			Message resend) {
		Log.i(LOG_TAG, "GVP onFormResubmission dontResend =" + dontResend
				+ " resend=[" + resend + "]");
		super.onFormResubmission(view, dontResend, resend);
	}

	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		Log.i(LOG_TAG, "GVP onReceivedError description =" + description
				+ " failingUrl=[" + failingUrl + "]");
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
			String host, String realm) {
		Log.i(LOG_TAG, "GVP onReceivedHttpAuthRequest host=[" + host + "]");
		super.onReceivedHttpAuthRequest(view, handler, host, realm);
	}

	/**
	 * Holds the purchase URL that was waiting when the key dialog was shown.
	 */
	String urlToUseAfterCompletesPINEntryDialog = null;

	/**
	 * Hashtable, so neither header names nor values may be null.
	 */
	Map<String, String> extraHeaderMap = new Hashtable<String, String>();
	/**
	 * Triggers are matched by substring anywhere in the URL; only the market trigger must be a
	 * prefix.
	 */
	public static final String CM_VMU_DOWNLOAD_TRIGGER = "vmudownloadpublic";
	public static final String CM_VMU_DOWNLOAD_BAD = "vmupublicdownload";
	public static final String CM_VMU_ITEMDETAIL_TRIGGER = "detail";
	private static final String CM_PURCHASE_TAG_FOR_VALIDATION_TRIGGER = "c_purchase.do?";
	private static final String CM_PIN_TAG_FOR_VALIDATION_TRIGGER = "andoid_validation.do?";
	private static final String CM_PURCHASE_SERVLETE_TAG = "android_purchase.do";
	private static final String CM_RESETKEYFORSUBSCRIBERPURCHASE_TRIGGER = "resetkeyforsubscriberpurchase";
	private static final String CM_MARKET_TRIGGER = "market:";
	private static final String ITEM_ID_TAG = "iid=";
	private static final String TEST_PIN = "123789";
}
