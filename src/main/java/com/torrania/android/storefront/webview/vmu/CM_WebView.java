package com.torrania.android.storefront.webview.vmu;

import android.content.Context;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

/**
 * Try to catch any WebView call
 *
 */
public class CM_WebView extends WebView implements CMStoreConstants
{
	private static String LOG_TAG = "CM_WebView";
	
	public CM_WebView(Context context)
	{
		super(context);
	}
	
	String lastItemDetail = null;
	
	/**
	 * Load a new URL into this WebView.
	 * But append the PTN Info. first
	 * And then internally do the loadUrl(urlWithEncryptedPtn) (with flags)
	 * @param url
	 */
	@Override public void loadUrl(String url)
	{
		Log.i(LOG_TAG, "GVP loadUrl" + url);
		
		// A null url fails at startsWith and lands in the catch, as does any exception from the
		// two helpers. The page is then stopped and a message shown instead of loading an
		// undecorated URL.
		try {
			// data: URLs are loaded unchanged
			if (!url.startsWith("data:"))
			{
				// The version parameter goes on first and the PTN second. For example, home + "/x"
				// becomes home + "/x?" + VERSION_PARAM + "&" + tag + PTN. Both helpers skip URLs
				// outside homeURL and skip what is already present, so reloading a decorated URL
				// does not add it twice.
				url = appendUpdateVer(url);
				url = addEncrypedPTN(url);
			}
			// For non-data URLs this is reached only after both decorations succeeded.
			super.loadUrl(url);
			
		} catch(Exception e) {
			Log.e(LOG_TAG, "CM Error Can't load URL No Encrypted PTN, loadUrl"+url, e);
			e.printStackTrace();
			stopLoading();
			CM_WebView_StorefrontActivity.displayMessageWebPageToUser("Can't load URL No Encrypted PTN, loadUrl"+url);
		}
	}
	
	/**
	 * Load a new URL into this WebView, using an additional set of HTTP headers to be used for the associated HTTP request.
	 * The extra headers explicitly not include an encrypted PTN
	 * @param url
	 * @param additionalHttpHeaders
	 */
	@Override public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        Log.i(LOG_TAG, "GVP  with headers... loadUrl" + url+ " Headers" + additionalHttpHeaders);
		// Passed straight through: no version parameter or PTN is appended, so URLs loaded this
		// way reach the server without them.
		super.loadUrl(url, additionalHttpHeaders);
	}
	
	
	/**
	 * Returns null for a null url and leaves URLs outside homeURL unchanged. Otherwise it appends
	 * the tag plus the current PTN unless that exact pair is already in the URL. It uses '?' when
	 * the URL has no '?' yet and '&' otherwise. A URL already holding the tag with a different PTN
	 * gets a second pair appended.
	 */
	public static String addEncrypedPTN(String url) throws Exception {
		if (url == null) {
			Log.e(LOG_TAG, "addEncrypedPTN handed a null URL ");
			return null;
		}
		// only for CM urls
		if (!url.startsWith(CM_WebView_StorefrontActivity.homeURL)) {
			// never append for foreign site
			return url;
		}
		// Exceptions here propagate to the caller; loadUrl catches them and stops loading.
		final String tagAndEncrypedPTN = CM_WebView_StorefrontActivity.ENCRYPTED_PTN_PARAMETER_TAG+CM_WebView_StorefrontActivity.getEncrypedPTN();
		if (-1 == url.indexOf(tagAndEncrypedPTN)) {
			if (-1 == url.indexOf("?"))
				url = url + "?";
			else
				url = url + "&";
			url = url + tagAndEncrypedPTN;
		}
		return url;
	}

	/**
	 * There is no null check here, unlike addEncrypedPTN, so a null url throws
	 * NullPointerException. For home URLs it appends VERSION_PARAM once. For example, home +
	 * "/a?b=1" becomes home + "/a?b=1&" + VERSION_PARAM.
	 */
	public static String appendUpdateVer(String url) {
		// only for CM urls
		if (!url.startsWith(CM_WebView_StorefrontActivity.homeURL)) {
			//fine, never append for foreign site
			return url; }

		// The presence check is a plain substring search, so VERSION_PARAM appearing anywhere in
		// the URL counts as present.
		if (-1 == url.indexOf(CM_WebView_StorefrontActivity.VERSION_PARAM)) {
			if (-1 != url.indexOf("?"))
				url = url + "&";
			else
				url = url + "?";
			url = url + CM_WebView_StorefrontActivity.VERSION_PARAM;
		}
		return url;
	}
	

	@Override public void loadData(String data, String mimeType, String encoding)
	{
		// This and the overrides below only log and then delegate to WebView, so behavior is
		// unchanged from the base class.
		Log.i(LOG_TAG, "GVP loadData");
		super.loadData(data, mimeType, encoding);
	}
	
	/**
	* Loads the given data into this WebView, using baseUrl as the base URL for
	 * the content. The base URL is used both to resolve relative URLs and when
	 * applying JavaScript's same origin policy. The historyUrl is used for the
	 * history entry.
	 * <p>
	 * Note that content specified in this way can access local device files
	 * (via file:// URLs) only if baseUrl is specified as a file:// URL.
	*/
	@Override public void loadDataWithBaseURL(String baseUrl, String data, String mimeType,
		      String encoding, String historyUrl)
	{
		Log.i(LOG_TAG, "GVP loadDataWithBaseURL");
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}
	
	/**
	 * Causes the Runnable action to be added to the action queue. The runnable will be run on the user interface thread.
	 * @param action
	 */
	@Override public boolean post(Runnable action)
	{
		Log.i(LOG_TAG, "GVP post");
		return super.post(action);
	}
	
	/**
	 * Causes the Runnable action to be added to the action queue, to be run after the specified amount of time elapses.
	 * @param action
	 * @param delayMillis
	 */
	@Override public boolean postDelayed(Runnable action, long delayMillis)
	{
		Log.i(LOG_TAG, "GVP postDelayed");
		return super.postDelayed(action, delayMillis);
	}
	
	/**
	 * Cause an invalidate of the whole view to happen on a subsequent cycle through the event loop.
	 * Use this to invalidate the view from a non-UI thread.
	 */
	@Override public void postInvalidate()
	{
		Log.i(LOG_TAG, "GVP postInvalidate");
		super.postInvalidate();
	}
	
	/**
	 * Cause an invalidate of the specified area to happen on a subsequent cycle through the event loop. Use this to invalidate
	 * the view from a non-UI thread.
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 */
	@Override public void postInvalidate(int left, int top, int right, int bottom)
	{
		Log.i(LOG_TAG, "GVP postInvalidate(left="+left+", top="+top+", right="+right+", bottom="+bottom);
		super.postInvalidate(left, top, right, bottom);
	}
	
	/**
	 * Cause an invalidate of the specified area to happen on a subsequent cycle through the event loop. Waits for the specified
	 * amount of time.
	 * @param delayMilliseconds
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 */
	@Override public void postInvalidateDelayed(long delayMilliseconds, int left, int top, int right, int bottom)
	{
		Log.i(LOG_TAG, "GVP postInvalidateDelayed");
		super.postInvalidateDelayed(delayMilliseconds, left, top, right, bottom);
	}
	
	/**
	 * Handles the back key by going back in this WebView's history when possible.
	 * All other keys are left unhandled.
	 * @param keyCode
	 * @param event
	 * @returns     true if the back key went back in history, false otherwise.
	*/
	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// super.onKeyDown is never called, so WebView's own key handling is bypassed for every
		// key. Returning false lets the key go on to the activity.
		boolean handled = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Log.i(LOG_TAG, "GVP Got KeyEvent=" + keyCode + " KeyEvent=" + event);
			
			// With no back history the key stays unhandled and passes up to the activity.
			if (canGoBack())
			{
				goBack();
				handled = true;
			}
		}
		
		return handled;
	}
	
	/**
	 * Gets the progress of the current page load.
	 * @returns      the current load progress for the page, between 0 and 100.
	 */
	@Override public int getProgress()
	{
		int progress = super.getProgress();
		
		Log.i(LOG_TAG, "GVP Got progress=" + progress);
		
		return progress;
	}
	
	/**
	 * Tells this WebView to clear its internal back/forward list. A subsequent call to canGoBack(), canGoForward(), or copyBackForwardList()
	 * will act on the cleared list.
	 */
	@Override public void clearHistory()
	{
		Log.w(LOG_TAG, "GVP Clearing History");
		super.clearHistory();
	}
	
	/**
	 * Gets whether this WebView has a back history item.
	 */
	@Override public boolean canGoBack()
	{
		Log.w(LOG_TAG, "GVP canGoBack");
		return super.canGoBack();
	}
	
	/**
	 * Gets whether the page can go back or forward the given number of steps.
	 * @param steps
	 * @returns     true if the page can go back or forward the given number of steps,false otherwise.
	 */
	@Override public boolean canGoBackOrForward(int steps)
	{
		Log.w(LOG_TAG, "GVP canGoBackOrForward" + steps);
		return super.canGoBackOrForward(steps);
	}
	
	/**
	 * Clears the resource cache, optionally including the files on disk.
	 * @param includeDiskFiles
	 */
	@Override public void clearCache(boolean includeDiskFiles)
	{
		Log.w(LOG_TAG, "GVP clearCache" + includeDiskFiles);
		super.clearCache(includeDiskFiles);
	}
	
	@Override public void clearView()
	{
		Log.w(LOG_TAG, "GVP clearView");
		super.clearView();
	}

	
	/**
	 * 
	 * Gets the WebBackForwardList for this WebView. This contains the back/forward list for use in querying each item in the history stack.
	 * This is a copy of the private WebBackForwardList so it contains only a snapshot of the current state. Multiple calls to this method
	 * may return different objects. The object returned from this method will not be updated to reflect any new state.
	 * Returns the WebBackForwardList for this WebView
	 */
	@Override public WebBackForwardList copyBackForwardList()
	{
		Log.i(LOG_TAG, "GVP copyBackForwardList");
		return super.copyBackForwardList();
	}
	
	/**
	 * Goes back in the history of this WebView. See WebBackForwardList for more information. 
	 * This will be the equivalent to goBackOrForward(-1). See goBackOrForward(int) for more information.
	 */
	@Override public void goBack()
	{
		Log.i(LOG_TAG, "GVP goBack");
		super.goBack();
	}

	/**
	 * Set the WebView's SSL certificate. The SSL certificate is associated with the WebView on the its last request and is used to show
	 * the certificate dialog in showSslCertificate(). This method is used to restore the dialog state when the WebView is recreated such
	 * as when the host activity is restarted due to orientation change.
	 * @param certificate
	 */
	@Override public void setCertificate(SslCertificate certificate)
	{
		Log.i(LOG_TAG, "GVP SetCert");
		super.setCertificate(certificate);
	}
	
	/**
	* Stores HTTP authentication credentials for a given host and realm to WebViewDatabase.
	* @param host  the host to which the credentials apply
	* @param realm the realm to which the credentials apply
	* @param username the username
	* @param password the password
	*/
	@Override public void setHttpAuthUsernamePassword(String host, String realm, String username, String password)
	{
		Log.i(LOG_TAG, "GVP setHttpAuthUsernamePassword");
		super.setHttpAuthUsernamePassword(host, realm, username, password);
	}
	
	/**
	 * Set the chrome handler. This is an implementation of WebChromeClient for use in handling JavaScript dialogs, favicons, titles, and the progress.
	 * This will replace the current handler.
	 * @param client
	 */
	@Override  public void setWebChromeClient(WebChromeClient client)
	{
		Log.i(LOG_TAG, "GVP setWebChromeClient");
		super.setWebChromeClient(client);
	}
	
	/**
	 * Set the WebViewClient that will receive various notifications and requests. This will replace the current handler.
	 * @param client
	 */
	@Override  public void setWebViewClient(WebViewClient client)
	{
		Log.i(LOG_TAG, "GVP setWebViewClient");
		super.setWebViewClient(client);
	}
	
	
	/**
	 * Gets whether this WebView has a forward history item.
	 * @returns    true if this WebView has a forward history item, false otherwise.
	 */
	@Override public boolean canGoForward()
	{
		Log.i(LOG_TAG, "GVP canGoForward");
		return super.canGoForward();
	}

	/**
	 * Goes to the history item that is the number of steps away from the current item. Steps is negative if backward and positive if forward.
	 * This method will do nothing if canGoBackOrForward(int) for the given steps would return false.
	 * @param steps  the number of steps to take back or forward in the back forward list
	 */
	@Override public void goBackOrForward(int steps)
	{
		Log.i(LOG_TAG, "GVP goBackOrForward");
		super.goBackOrForward(steps);
	}
	
	
	/**
	 * Goes forward in the history of this WebView. See WebBackForwardList for more information. Equivalent to goBackOrForward(int) with steps equal to 1.
	 */
	@Override public void goForward()
	{
		Log.i(LOG_TAG, "GVP goForward");
		super.goForward();
	}
	
	/**
	* Reload the current URL. 
	*/
	@Override public void reload()
	{
		Log.i(LOG_TAG, "GVP reload");
		super.reload();
	}
	
	/**
	 * Restores the back/forward list from a saved state. Useful when the WebView is being destroyed due to
	 * a configuration change such as a change in orientation.
	 * @param inState  the incoming Bundle of state
	 */
	@Override public WebBackForwardList restoreState(Bundle inState)
	{
		Log.i(LOG_TAG, "GVP restoreState");
		return super.restoreState(inState);
	}

	/**
	 * Saves the current back/forward list in Bundle. Useful when the WebView is being destroyed due
	 * to a configuration change such as a change in orientation.
	 * @param outState  the outgoing Bundle of state
	 */
	@Override public WebBackForwardList saveState(Bundle outState)
	{
		Log.i(LOG_TAG, "GVP saveState");
		return super.saveState(outState);
	}

	/**
	 * Stops the current load.
	 */
	@Override public void stopLoading()
	{
		Log.i(LOG_TAG, "GVP stopLoading");
		super.stopLoading();
	}

} //END CLASS
