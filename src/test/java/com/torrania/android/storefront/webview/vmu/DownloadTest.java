/*
 * Drives the store activity's downloads end to end against a local HTTP server that serves an app
 * package, a tone, a valid and a broken PNG, a tone descriptor and two 404 paths. Each test starts
 * a download through the WebView's download listener or through the WebView client. It then waits
 * for the background task and the main looper with finishDownloads. Finally it checks the saved
 * file, the started intent, the latest toast and that the home page was loaded again. The
 * descriptorRequests counter is shared by every served path ending in .gcd.
 */
package com.torrania.android.storefront.webview.vmu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	private static final byte[] APK = "PK apk bytes".getBytes();
	private static final byte[] TONE = "ID3 tone bytes".getBytes();

	private HttpServer server;
	/**
	 * Counts requests for every .gcd path, the 404 one included, so a test can tell whether a
	 * descriptor was fetched a second time.
	 */
	private final AtomicInteger descriptorRequests = new AtomicInteger();
	private String base;
	private CM_WebView_StorefrontActivity activity;

	@Before
	public void startStoreAndApp() throws Exception {
		// Port 0 lets the system choose a free port, which is read back into base after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/files/app.apk", 200, APK);
		serve("/files/tone.mp3", 200, TONE);
		serve("/files/picture.png", 200, png());
		serve("/files/broken.png", 200, "no image here".getBytes());
		serve("/missing/vmudownloadpublic/item.gcd", 404, new byte[0]);
		serve("/missing/app.apk", 404, new byte[0]);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Registered last because its Content-URL needs base, which is only set after start;
		// Content-Size is the tone's byte count, 14.
		serve("/vmudownloadpublic/item.gcd", 200, ("Content-Name=Bell\nContent-URL=" + base
				+ "/files/tone.mp3\nContent-Type=audio/mpeg\nContent-Size=" + TONE.length + "\n").getBytes());

		activity = StorefrontHost.launch();
	}

	@After
	public void stopStore() {
		server.stop(0);
	}

	private void serve(String path, int status, byte[] body) {
		server.createContext(path, exchange -> {
			if (path.endsWith(".gcd")) {
				descriptorRequests.incrementAndGet();
			}
			// HttpServer takes -1 as the length of a response with no body, while 0 would announce
			// a chunked body, so the 404 replies send headers only.
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	/**
	 * A 4x4 opaque bitmap compressed to real PNG bytes, so the wallpaper test has a decodable
	 * image to set against broken.png.
	 */
	private static byte[] png() {
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff2060c0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Waits for the download task on AsyncTask's serial executor, then runs what it posted. */
	private static void finishDownloads() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		// Fails the test after 20 seconds instead of hanging if a download task never ends.
		assertTrue(done.await(20, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void download(String path, String mimetype) throws InterruptedException {
		// Calls the listener that the activity installed on its WebView, as the WebView would for
		// a download link, with no content disposition and a content length of 0.
		shadowOf(activity.getWebView()).getDownloadListener()
				.onDownloadStart(base + path, "agent", null, mimetype, 0);
		finishDownloads();
	}

	/** A file that an earlier run left is no proof of this one's download. */
	private static File fresh(String path) {
		File file = new File(path);
		file.delete();
		return file;
	}

	private Intent nextStartedActivity() {
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * After a completed or ended download the tests expect the activity to load its home URL
	 * followed by ?ver=1&ptn= and the encrypted number.
	 */
	private void assertBackHome() {
		assertTrue(StorefrontHost.lastLoadedUrl(activity)
				.startsWith(CM_WebView_StorefrontActivity.homeURL + "?ver=1&ptn="));
	}

	@Test
	public void anAppIsSavedAndHandedToTheInstaller() throws Exception {
		File saved = fresh("/sdcard/download/androidApp.apk");
		download("/files/app.apk", "application/vnd.android.package-archive");
		assertArrayEquals(APK, Files.readAllBytes(saved.toPath()));
		Intent install = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(saved), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("Application Download Completed androidApp.apk", ShadowToast.getTextOfLatestToast());
		assertBackHome();
	}

	@Test
	public void anAppAnsweredWithAnErrorEndsTheDownload() throws Exception {
		// A 404 answer still brings a toast and the home page, but no installer is started.
		download("/missing/app.apk", "application/vnd.android.package-archive");
		assertNull(nextStartedActivity());
		assertEquals("Application Download Ended androidApp.apk", ShadowToast.getTextOfLatestToast());
		assertBackHome();
	}

	@Test
	public void aRingtoneIsSavedEnteredInTheMediaStoreAndOffered() throws Exception {
		// Registers the media authority with Robolectric's resolver before the download inserts
		// the tone into the media store.
		ShadowContentResolver.registerProviderInternal("media", null);
		// The expected path adds a further .mp3 to the name ringTone.mp3, while the toast names
		// the file without that second extension.
		File saved = fresh("/sdcard/media/audio/ringTone.mp3.mp3");
		download("/files/tone.mp3", "audio/mpeg");
		assertArrayEquals(TONE, Files.readAllBytes(saved.toPath()));
		ContentResolver resolver = activity.getContentResolver();
		// The first recorded insert's _data column holds the saved file's absolute path.
		assertEquals(saved.getAbsolutePath(), shadowOf(resolver).getInsertStatements().get(0)
				.getContentValues().getAsString("_data"));
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, nextStartedActivity().getAction());
		assertEquals("Ringtones Download Completed ringTone.mp3", ShadowToast.getTextOfLatestToast());
		assertBackHome();
	}

	@Test
	public void aWallpaperIsAddedToTheImagesAndShown() throws Exception {
		download("/files/picture.png", "image/png");
		Intent view = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The wallpaper is not checked at a file path; the view intent instead points into the
		// external images collection of the media store.
		assertTrue(view.getDataString().startsWith("content://media/external/images/media/"));
		assertEquals("Wallpaper Download Completed wallpaper.png", ShadowToast.getTextOfLatestToast());
		assertBackHome();
	}

	@Test
	public void aWallpaperThatIsNoImageEndsTheDownload() throws Exception {
		// Only the body differs from picture.png's, since both are served with status 200, so
		// bytes that are not an image are what end this download.
		download("/files/broken.png", "image/png");
		assertEquals("Wallpaper Download Ended wallpaper.png", ShadowToast.getTextOfLatestToast());
		assertBackHome();
	}

	@Test
	public void aDescriptorLinkDownloadsItsContentOnce() throws Exception {
		ShadowContentResolver.registerProviderInternal("media", null);
		CM_WebViewClient client = StorefrontHost.client(activity);
		String link = base + "/vmudownloadpublic/item.gcd";
		// The descriptor's Content-Name, Bell, names the saved file, and the toast shows that name
		// alone.
		File saved = fresh("/sdcard/media/audio/Bell.mp3");
		// True means the client takes the descriptor link itself instead of letting the WebView
		// load it.
		assertTrue(client.shouldOverrideUrlLoading(activity.getWebView(), link));
		finishDownloads();
		assertArrayEquals(TONE, Files.readAllBytes(saved.toPath()));
		assertEquals("Ringtones Download Completed Bell", ShadowToast.getTextOfLatestToast());

		// A second click on the same link must not fetch the descriptor again, so the counter
		// stays at the first click's single request.
		client.shouldOverrideUrlLoading(activity.getWebView(), link);
		finishDownloads();
		assertEquals(1, descriptorRequests.get());
	}

	@Test
	public void aMissingDescriptorEndsTheDownload() throws Exception {
		CM_WebViewClient client = StorefrontHost.client(activity);
		client.shouldOverrideUrlLoading(activity.getWebView(), base + "/missing/vmudownloadpublic/item.gcd");
		finishDownloads();
		// With no descriptor read there is no content name, so the toast ends with an empty name
		// after the space.
		assertEquals("Description Download Ended ", ShadowToast.getTextOfLatestToast());
		assertBackHome();
	}
}
