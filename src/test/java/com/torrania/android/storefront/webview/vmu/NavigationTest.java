package com.torrania.android.storefront.webview.vmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	private static final String HOME = "http://mobicopublic.acme.example/wap/f_downloads.do";
	private static final String ITEM = "mobicopublic.acme.example/wap/c_detail.do?iid=386069";

	private static Intent itemLink() {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("cmstore://openitem?url=" + ITEM));
	}

	@Test
	public void anItemLinkAtLaunchLoadsOnceTheHomePageHasFinished() {
		// Started with the item link as its intent, the activity still loads the home page first.
		CM_WebView_StorefrontActivity activity = StorefrontHost.start(StorefrontHost.NUMBER, itemLink()).get();
		String homePage = StorefrontHost.lastLoadedUrl(activity);
		assertTrue(homePage.startsWith(HOME));
		// Finishing the home page releases the held item link, and the pending URL is then
		// cleared.
		StorefrontHost.client(activity).onPageFinished(activity.getWebView(), homePage);
		assertEquals("http://" + ITEM, StorefrontHost.lastLoadedUrl(activity));
		assertNull(CM_WebView_StorefrontActivity.getPendingExternalUrl());
	}

	@Test
	public void anItemLinkWhileRunningLoadsAtOnce() {
		ActivityController<CM_WebView_StorefrontActivity> controller =
				StorefrontHost.start(StorefrontHost.NUMBER, StorefrontHost.launcherIntent());
		// Delivered through onNewIntent to an activity already resumed, the link loads without
		// waiting for a page to finish.
		controller.newIntent(itemLink());
		assertEquals("http://" + ITEM, StorefrontHost.lastLoadedUrl(controller.get()));
	}

	@Test
	public void aStoreLinkWithoutPtnIsLoadedAgainWithItAndAForeignLinkAsItIs() throws Exception {
		CM_WebView_StorefrontActivity activity = StorefrontHost.launch();
		CM_WebViewClient client = StorefrontHost.client(activity);
		// A store URL with a query but no ptn is consumed and loaded again with &ptn=<encrypted
		// number>&ver=1 appended.
		assertTrue(client.shouldOverrideUrlLoading(activity.getWebView(), HOME + "?cat=2"));
		assertEquals(HOME + "?cat=2&ptn=" + CM_WebView_StorefrontActivity.getEncrypedPTN() + "&ver=1",
				StorefrontHost.lastLoadedUrl(activity));

		// Here the home URL appears only inside the query, and such a link is loaded unchanged.
		String foreign = "http://elsewhere.example/share?link=" + HOME;
		client.shouldOverrideUrlLoading(activity.getWebView(), foreign);
		assertEquals(foreign, StorefrontHost.lastLoadedUrl(activity));
	}

	@Test
	public void marketAndOtherSchemesOpenViewIntents() {
		CM_WebView_StorefrontActivity activity = StorefrontHost.launch();
		CM_WebViewClient client = StorefrontHost.client(activity);
		// A market: URL seen in onPageStarted starts an ACTION_VIEW intent with the URL as its
		// data and changes the title.
		client.onPageStarted(activity.getWebView(), "market://details?id=com.example.app", null);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.example.app", market.getDataString());
		assertEquals("Upgrading through Market", activity.getTitle());

		// A tel: URL takes the same path, handing the number to whatever activity handles the view
		// intent.
		client.onPageStarted(activity.getWebView(), "tel:5555550100", null);
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, dial.getAction());
		assertEquals("tel:5555550100", dial.getDataString());
	}

	@Test
	public void pageStartAndFinishSetTheTitleAndTheProgress() {
		CM_WebView_StorefrontActivity activity = StorefrontHost.launch();
		CM_WebViewClient client = StorefrontHost.client(activity);
		// The window's horizontal progress bar is found by the framework's own id in the decor
		// view.
		ProgressBar progress = activity.getWindow().getDecorView().findViewById(
				Resources.getSystem().getIdentifier("progress_horizontal", "id", "android"));
		// Gives the status dialog its title and message before the page start; the check after the
		// finish reads progressDialog, so it must not be null by then.
		CM_WebView_StorefrontActivity.setStatusProgressMessage("Purchase request...", "Please wait");

		client.onPageStarted(activity.getWebView(), HOME, null);
		assertEquals("VMU Downloads App 1.0", activity.getTitle());
		// A page start sets the progress to 10 and the title to the app name and version.
		assertEquals(10, progress.getProgress());
		assertEquals(View.VISIBLE, progress.getVisibility());

		client.onPageFinished(activity.getWebView(), HOME);
		// 10000 is the top of the window's progress range, reached on finish together with the
		// dialog being dismissed.
		assertEquals(10000, progress.getProgress());
		assertFalse(CM_WebView_StorefrontActivity.progressDialog.isShowing());
	}

	@Test
	public void theMenuCommandsDoTheirWork() {
		CM_WebView_StorefrontActivity activity = StorefrontHost.launch();
		String homePage = StorefrontHost.lastLoadedUrl(activity);
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// Five commands, each reached by its title through select.
		assertEquals(5, menu.size());

		// Moves the WebView off the home page so that Home loading it again shows in
		// lastLoadedUrl.
		activity.getWebView().loadUrl("http://example.org/elsewhere");
		select(activity, menu, "Home");
		assertEquals(homePage, StorefrontHost.lastLoadedUrl(activity));

		// STW does not load in the store's WebView; it starts a view intent for the f_stw.do page.
		select(activity, menu, "STW");
		Intent surf = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, surf.getAction());
		assertEquals("http://mobicopublic.acme.example/wap/f_stw.do", surf.getDataString());

		select(activity, menu, "About");
		AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals("About version :1.0", shadowOf(about).getTitle());

		select(activity, menu, "Reload");
		// Reload asks the WebView to reload instead of loading a URL, so the shadow's reload count
		// is what changes.
		assertEquals(1, shadowOf(activity.getWebView()).getReloadInvocations());

		// Clear PIN must drop the key kept for subscriber purchases.
		CM_WebView_StorefrontActivity.setKeyForSubscriberPurchase("135790");
		select(activity, menu, "Clear PIN");
		assertNull(CM_WebView_StorefrontActivity.getKeyForSubscriberPurchase());
	}

	/**
	 * Dispatches the item whose title matches through onMenuItemSelected with the options panel
	 * feature, as a menu tap would, and fails the test if no title matches.
	 */
	private static void select(CM_WebView_StorefrontActivity activity, Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(item.getTitle())) {
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
				return;
			}
		}
		throw new AssertionError("No menu item " + title);
	}

	@Test
	public void theBackKeyGoesBackInTheHistoryWhenItCan() {
		CM_WebView_StorefrontActivity activity = StorefrontHost.launch();
		CM_WebView webView = activity.getWebView();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With only the home page in the history, the key is not consumed and goBack is not
		// called, so the event goes on to the activity.
		assertFalse(webView.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(0, shadowOf(webView).getGoBackInvocations());

		// Two pushed entries give the WebView a page to return to, so the key is consumed and
		// goBack runs once.
		shadowOf(webView).pushEntryToHistory("http://mobicopublic.acme.example/wap/c_detail.do");
		shadowOf(webView).pushEntryToHistory("http://mobicopublic.acme.example/wap/c_list.do");
		assertTrue(webView.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
	}
}
