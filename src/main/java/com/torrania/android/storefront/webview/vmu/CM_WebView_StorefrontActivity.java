/*
 * Runs a store inside one WebView and downloads the content bought there. onCreate reads the
 * package version, encrypts the device or test phone number, builds the web view with
 * CM_WebViewClient and CM_DownloadListener, and loads the home page of the production or staging
 * host chosen by a manifest flag. setContent_inThread starts one GetContentFile task per URL. That
 * task may first read a GCD descriptor, then writes ringtones and application archives under
 * /sdcard or inserts wallpapers into the media store, hands the result to the system picker or
 * installer, and reloads the home page. Much of the state is static (the running instance, host
 * URLs, subscriber PIN, encrypted number and one shared progress dialog), so other classes reach
 * it through getInstance and static accessors that depend on onCreate having run. The PIN is
 * checked in a dialog, kept in memory, and saved and restored through shared preferences in onStop
 * and onStart.
 */
package com.torrania.android.storefront.webview.vmu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.widget.EditText;
import android.widget.Toast;

import com.torrania.android.storefront.webview.vmu.utils.ManifestData;
import com.torrania.android.storefront.webview.vmu.utils.TripleDESUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class CM_WebView_StorefrontActivity extends Activity implements CMStoreConstants{

	/**
	 * Purchase endpoints for the two environments; setProductionState and setStagingState copy one
	 * of them into CM_PURCHASE_SERVLETE.
	 */
	private static final String CM_PURCHASE_SERVLETE_PRODUCTION = "https://mobicostore.acme.example/mobico/android_purchase.do";
	private static final String CM_PURCHASE_SERVLETE_STAGING    = "https://mobicostore-staging.acme.example/mobico/android_purchase.do";
	/**
	 * Dialog ids handed to showDialog; each must stay distinct, because onCreateDialog and
	 * onPrepareDialog pick the dialog by comparing the id with each constant in turn.
	 */
	private static final int DIALOG_CREATE_ABOUT  = 1; // integer > 0
	private static final int DIALOG_DO_DEFAULT_RINGTONE = 3; 
	public static final int DIALOG_DO_GO_TO_URL = 8; 
	private static final int DIALOG_DO_USE_TEST_PTN = 9; 
	
	public static final int DIALOG_PROMPT_FOR_PIN  = 7; // integer > 0
	/**
	 * Query-string key prefix, in name=value form, for the encrypted PTN.
	 */
	public static final String ENCRYPTED_PTN_PARAMETER_TAG ="ptn=";

	
	private ProgressDialog          mProgressDialog;
	/** The Constant IO_BUFFER_SIZE. */
	private static final int IO_BUFFER_SIZE = 4 * 1024;
	private static final int MAX_PROGRESS = 100; 
	
    /**
     * Shared-preferences file holding the "subscriberPIN" key: onStop writes the current PIN there
     * and onStart reads it back, so the PIN outlives the activity.
     */
    private static final String PREFS_NAME = "CM_SUBSCRIBER_DATA";
	/**
	 * VERSION_PARAM is built in onCreate as the key, "=" and the version code, for example code 12
	 * gives "ver=12"; the "UPDATE = n" menu title sets the code to 0 and rebuilds it as "ver=0".
	 * UPDATE_VERSION is -1 if the package lookup fails.
	 */
	static String VERSION_PARAM_KEY="ver";
	static int UPDATE_VERSION = 0;
	static String VERSION_STRING = null;
	static String VERSION_PARAM = null;
	private  int mProgress;
	/**
	 * One progress dialog shared by every download task: setStatusProgressMessage creates it on
	 * first use and afterwards only retitles and reshows it, and dismissProgressDialog hides it
	 * without clearing the reference.
	 */
	static ProgressDialog progressDialog = null;
    /**
     * Target taken from a cmstore link by handleExternalLink; onNewIntent loads it and sets it
     * back to null.
     */
    private static String pendingExternalUrl;
    private         Handler         mProgressHandler;
    /**
     * Number used in place of the device line number when reSetPTNs is called with true; onCreate
     * passes IS_USE_TEST_PTN, and setPtn_unencrypted replaces TEST_PTN.
     */
    public static String TEST_PTN ="5555550100";
    public static boolean IS_USE_TEST_PTN = false;
    
	private static int downloadCount =0;

    
	/**
	 * Running downloads keyed by the URL they were started with and mapped to their GetContentFile
	 * task; setContent_inThread adds an entry before execute, onPostExecute removes it, and
	 * isDownloading reads it. doInBackground does not read or change it.
	 */
	private Map downloadingList = new HashMap();
	/**
	 * Hides the shared dialog but keeps it referenced, so the next setStatusProgressMessage reuses
	 * the same object; also blanks the activity title, which needs getInstance to be non-null,
	 * that is, onCreate to have run.
	 */
	public static void dismissProgressDialog(){
		if (progressDialog!=null){
			
			progressDialog.dismiss();
		}
		CM_WebView_StorefrontActivity.getInstance().setTitle("");		
	}

	/**
	 * On the first call ProgressDialog.show creates an indeterminate dialog on the current
	 * instance; every call then sets title and message, makes it cancelable and shows it again, so
	 * repeated calls during one download update one dialog instead of stacking new ones. The
	 * callers here are onPreExecute, onProgressUpdate and onPostExecute, which run on the main
	 * thread.
	 */
	public static void setStatusProgressMessage(String titleMessage,String bodyMessage){
		if(progressDialog == null){
		progressDialog = ProgressDialog.show(CM_WebView_StorefrontActivity.getInstance(), 
				titleMessage, bodyMessage, true);
		}
			
		progressDialog.setTitle(titleMessage);
			progressDialog.setMessage(bodyMessage);
			progressDialog.setCancelable(true);
			progressDialog.show();
	}

	/**
	 * Time of the last menu command, kept only to log when the command started; debugTextDate is
	 * reused to format it.
	 */
	private static long startTime = 0;
	
	private static Date debugTextDate = new Date();

	private static String currentCatagory;
	/**
	 * Adds no behaviour; touches go straight to Activity.
	 */
	public  boolean onTouchEvent (MotionEvent event){

		return super.onTouchEvent(event);	
	}

	/**
	 * Default web view text size, moved by fontDelta for each Increase Font or Decrease Font
	 * command and applied through setFontSize.
	 */
	private static int currentFontSize = 13;
	private static final int fontDelta =1;
	/**
	 * The subscriber PIN held in memory; null means no PIN is set. Being static, it outlives this
	 * activity instance and is what getKeyForSubscriberPurchase returns.
	 */
	private static String keyForSubscriberPurchase =null;
	
	public static String getKeyForSubscriberPurchase() {
		return keyForSubscriberPurchase;
	}
/**
 * 	Resets PIN 
 */
	public static void reSetKeyForSubscriberPurchase() {
		// Clears only the in-memory PIN; at the next onStop putString with null removes the saved
		// key as well.
		Log.i(LOG_TAG,"reSetKeyForSubscriberPurchase");
		CM_WebView_StorefrontActivity.keyForSubscriberPurchase = null;
		
	}

	/**
	 * Empty text is stored as null so "no PIN" has one form: onStart passes the preference default
	 * "" when nothing is saved, and that becomes null here. A null argument also ends as null,
	 * because "".equals(null) is false and the null is assigned directly.
	 */
	public static void setKeyForSubscriberPurchase(String keyForSubscriberPurchaseIn) {
		if (! "".equals(keyForSubscriberPurchaseIn)){
				CM_WebView_StorefrontActivity.keyForSubscriberPurchase = keyForSubscriberPurchaseIn;
		}else{
			CM_WebView_StorefrontActivity.keyForSubscriberPurchase =  null;
		}
		
	}

	
    /**
     * Search page on the current host; resetHostURL swaps its host prefix when the environment
     * changes.
     */
    private String searchURL = defaultHostURLString+"/wap/c_search.do";

    
    static	String     CM_PURCHASE_SERVLETE    = 
    	CM_PURCHASE_SERVLETE_PRODUCTION;
    
	/**
	 * Menu titles. onMenuItemSelected chooses a command by comparing the item title with these
	 * strings, since every item is added with id Menu.NONE, so changing a title string changes
	 * which command runs.
	 */
	private final String testGoMarket        = "TestGoMarket"; 
	private final String testPurchase        = "TestPurchase"; 
	private final String searchTitle        = "Search"; 
	private final String test_home_string        = "home.do"; 
	
	private final String HOME_COMMAND_NAME ="Home";
	private final String SURF_THE_WEB_COMMAND_NAME ="STW";
	private final String ABOUT_COMMAND_NAME ="About";	
	private final String CLEAR_KEY_COMMAND_NAME="Clear PIN";
	private final String RELOAD_COMMAND_NAME="Reload";
	private final String EXIT_COMMAND_NAME="Exit";
	private final String changeBaseURLToStaging="Change to Staging";
	private final String changeBaseURLToProduction="Change to Prod";
	private final String clearCacheTitle="Clear Cache";
	private final String increaseFontSize="Increase Font";
	private final String decreaseFontSize="Decrease Font";
	
	
	/**
	 * Host roots for the two environments. defaultHostURLString holds whichever is current, and
	 * resetHostURL uses it as the text to find in the derived URLs, so it must change only there
	 * and only after those URLs are rewritten.
	 */
	private static String defaultHostURLStagingString = "http://"+
	"mobicopublic-staging.acme.example"
	;
	
	private static String defaultHostURLProductionString = "http://"+
	"mobicopublic.acme.example";	

	
	public static String defaultHostURLString = defaultHostURLProductionString;
    
	/**
	 * Derived from the production host when the class loads; setProductionState and
	 * setStagingState rebuild homeURL, and resetHostURL rewrites the host in STW_URL.
	 */
	public static String homeURL =defaultHostURLString+"/wap/f_downloads.do";

    public static String STW_URL = defaultHostURLString+"/wap/f_stw.do";	

	public static String CONTEXT_PACKAGE = "test.com.torrania.android.storefront.webview.vmu";
	private static String LOG_TAG = "CM_WebView_StorefrontActivity";
	private CM_WebViewClient webViewClient;
	private long start_goToStoreURL = 0;
	/**
	 * Set in onCreate and returned by getInstance; static helpers and other classes reach the
	 * activity through it and see null before the first onCreate.
	 */
	public static CM_WebView_StorefrontActivity instance = null;
	@SuppressWarnings("deprecation")
	private static String ptn_unencrypted =null;
	private static String ptn_encryped =null;
	/**
	 * Titles of debug commands recognised by onMenuItemSelected, plus a base folder for the sample
	 * downloads b.mp3, b.jpg and b.apk.
	 */
	private String DOWNLOAD_BASE_FOR_TESTS ="http://content.acme.example/java_storefront/Test/";
	private String DOWNLOAD_RINGTONE_TAG ="RING";
	private String DOWNLOAD_WALLPAPER_TAG ="WALL";
	private String DOWNLOAD_APPLICATION_TAG ="APP";
	private String GO_TO_URL_TAG ="Go To Url";
	private String SET_TEST_PTN_TAG ="Set PTN";
	private String TEST_PROTOCOL_HANDLER="cm_storefront:\\test";
	/**
	 * Created in onCreate; getWebView returns null before then.
	 */
	private CM_WebView webView = null;

	/**
	 * @return the web view
	 */
	public CM_WebView getWebView() {
		return webView;
	}

	/**
	 * Background download of one content item, with parameters in the order URL, Integer content
	 * type, content name and MIME type. doInBackground may first fetch a GCD descriptor that
	 * replaces URL, name and type, then doGetContentFile saves or inserts the content, and
	 * onPostExecute on the main thread hands it to the system and reloads the home page. An
	 * AsyncTask runs once, so each download needs a new instance.
	 */
	private class GetContentFile  extends	 AsyncTask<Object, String, Boolean> {
		int icon = R.drawable.icon;
		long when = System.currentTimeMillis();
		private File mFile;
		/**
		 * Starts as NULL_CONTENT_TYPE, is set from the second parameter and, for GCD, replaced by
		 * the type derived from the descriptor's Content-Type.
		 */
		private int type = NULL_CONTENT_TYPE;
		private String contentName = null;
		private String typeName = null;
		private String mimeType = null;
		
		/**
		 * The URL exactly as passed to execute; it stays fixed even when a GCD descriptor changes
		 * downloadURL, because onPostExecute uses it as the key to remove this task from
		 * downloadingList.
		 */
		private String originalDownloadRequest =null;
		
		private String downloadURL = null;
		private Properties gcdProperties =null;
		/**
		 * Result of doGetContentFile; it starts false, so content of a type no branch handles
		 * reports failure.
		 */
		boolean success = false;
		public String getContentName() {
			return contentName;
		}
		public void setContentName(String contentNameIn) {
			this.contentName = contentNameIn;
		}

		/**
		 * @return the typeName
		 */
		public String getTypeName() {
			return typeName;
		}
		/**
		 * @param typeName the typeName to set
		 */
		public void setTypeName(String typeName) {
			this.typeName = typeName;
		}
		
		private void setMimeType(String mimeType) {
			this.mimeType = mimeType;
		}
		/**
		 * Picks "Purchase Successful" or "Downloading" text from
		 * CM_WebViewClient.isPurchaseDetected and then clears that flag, so only the download that
		 * follows a detected purchase is labelled as one.
		 */
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			String downloadStatus = null;
			if (CM_WebViewClient.isPurchaseDetected == true){
				 downloadStatus = getTypeName()+" Purchase Successful..."+getContentName();
			}else{
				 downloadStatus = getTypeName()+" Downloading..."+getContentName();
			}


			CM_WebViewClient.isPurchaseDetected = false;


			setStatusProgressMessage("Download Starting...", 
					downloadStatus);
			
			Log.i(LOG_TAG,"XQZ GetContentFile.onPreExecute["+this+"]");
		}
		/**
		 * Runs on the worker thread. A null URL, or one equal to the request already recorded,
		 * returns false at once; otherwise the parameters are stored and, for GCD_TYPE, the
		 * descriptor is fetched and parsed before doGetContentFile does the transfer. A failed or
		 * non-200 descriptor fetch returns false without downloading anything.
		 */
		@Override
		public Boolean doInBackground(Object... params) {
			// Params: URL, content type, content name, mime type

			if  (params[0]==null){
				Log.e(LOG_TAG,"doInBackground handed a null URL to download ");
				return false;
			}

			if (params[0].equals(originalDownloadRequest)){
				Log.e(LOG_TAG,"doInBackground handed a duplicate URL= "+originalDownloadRequest);
				return false;

			}

			// Recorded before any network call so onPostExecute can remove this task's map entry
			// even when the download fails later.
			originalDownloadRequest = (String)params[0];
			
			setDownloadURL((String)params[0]);

			Log.i(LOG_TAG,"XQZ GetContentFile.doInBackground["+params+"]");
			// The cast needs an Integer; setContent_inThread passes its int, which is autoboxed.
			type = (Integer) params[1];
			// A name already set through setContentName before execute takes precedence over the
			// third parameter.
			if (contentName == null){
				contentName = (String)params[2];
			}
			mimeType = (String)params[3];
			
			publishProgress(" Downloading "+getTypeName() +" "
				+getContentName()+" Please Wait.");
			//Prepare to download GCD file
			if (type == GCD_TYPE){
				// The descriptor is read as a java.util.Properties file with keys Content-Name,
				// Content-URL, Content-Type and Content-Size. The type is then derived from
				// Content-Type, so "audio/mpeg", for example, gives RINGTONES_TYPE and the
				// ringtone branch of doGetContentFile.
				try {
					HttpGet get = new HttpGet(getDownloadURL());
					HttpResponse response = getMClient().execute(get);

					int status = response.getStatusLine().getStatusCode();
					if (status == HttpURLConnection.HTTP_OK) {

						HttpEntity entity = response.getEntity();
						gcdProperties = new Properties();
						gcdProperties.load(entity.getContent());
						
						
						setMetaDataForContentDownloadFromProperties(gcdProperties);
						// If the descriptor has no Content-Type, findCM_ContentType gets null,
						// catches the NullPointerException and returns NULL_CONTENT_TYPE, so
						// doGetContentFile saves nothing and returns false.
						type = findCM_ContentType(getMimeType());
						
						setTypeName(findTypeName(type));
						publishProgress(" Downloading "+getTypeName() +" "
								+getContentName()+" Please Wait.");

					} else {
						Log.e(LOG_TAG, "Error downloading GCD HTTP Status="+status);
						return false;
					}

				} catch (Exception e) {
					Log.e(LOG_TAG, "Error downloading GCD ", e);
					return false;
				}
			}else{
				Log.i(LOG_TAG,"XQZ "+getTypeName()+" Downloading Starting for "+getContentName());
				Log.i(LOG_TAG,"XQZ downloadURL["+downloadURL+"] type["+type+"] ContentName["+contentName+"] mimeType["+mimeType+"]");

			}
			return doGetContentFile();
		}

		/**
		 * Copies name, URL and MIME type from the descriptor; Content-URL passes through
		 * CM_WebView.addEncrypedPTN, and any exception from it reaches the catch in
		 * doInBackground, which returns false.
		 */
		private void setMetaDataForContentDownloadFromProperties(
				Properties gcdPropertiesIn) throws Exception {
			this.setContentName(gcdPropertiesIn.getProperty("Content-Name"));
			this.setDownloadURL(CM_WebView.addEncrypedPTN(gcdPropertiesIn.getProperty("Content-URL")));
			this.setMimeType(gcdPropertiesIn.getProperty("Content-Type"));
			Log.i(LOG_TAG, "GCD properites "+gcdPropertiesIn.toString());
			String contentSizeString = null;
			try{
				// Content-Size is parsed only as a check and the value is discarded; a missing or
				// non-numeric size (parseLong(null) also throws NumberFormatException) is logged
				// as a warning and the download goes on.
				contentSizeString = gcdPropertiesIn.getProperty("Content-Size");
				Long.parseLong(contentSizeString);
			}catch (NumberFormatException e){
				Log.w(LOG_TAG,"Could not get contentsize, not fatal contentSizeString="+contentSizeString);
			}
		}

		/**
		 * Chooses storage by type: wallpapers are decoded in memory and inserted into the media
		 * store, while ringtones and applications are written to files under /sdcard. Any
		 * exception, including a failed folder check, is logged and sets the result to false; the
		 * output stream is closed in finally.
		 */
		private boolean doGetContentFile() {

			OutputStream out = null;
			try {
				
				publishProgress(" Downloading. "+getTypeName() +" "
					+getContentName()+" Please Wait.");
				
				// No file is written for wallpapers, so mFile is null and useDownloadedAsset has
				// nothing to do for this type.
				if (type == WALL_TYPE) {
					// Store Wallpaper
					mFile = null;
					Bitmap bmp = downloadBitmap(downloadURL);
					selectWallpaper(bmp);
					success = true;
				} else {

					if (type == RINGTONES_TYPE) {
						// The file is named from the content name plus ".mp3"; checkInFolder runs
						// before mkdirs and createNewFile, so a name that climbs out of the folder
						// throws IOException before anything is created on disk.
						String ringtonePath = "/sdcard/media/audio/";
						mFile = new File(ringtonePath, contentName + ".mp3");
						File path = new File(ringtonePath, "");
						checkInFolder(path, mFile);
						path.mkdirs();
						mFile.createNewFile();
						// Both existence and write access are required; otherwise nothing is
						// downloaded and success stays false without an exception.
						boolean fileopStatus = mFile.canWrite();
						if (mFile.exists() && fileopStatus){
							fileopStatus = true;
						}else{
							fileopStatus = false;
						}
						if (fileopStatus) {
							mFile.getCanonicalPath();

							out = new FileOutputStream(mFile);
							downloadFile(downloadURL, out);
							try{
								
								success = true;
							} catch (Exception e) {
								Log.e(LOG_TAG, "Unable to set ringtone", e);
							}
						}
					}else  if (type == APPS_AND_GAMES_TYPE) {
						// Applications are saved as name.apk, for example "chess" becomes
						// "chess.apk", so the installer intent later opens an archive file; a name
						// already ending in ".apk" is kept as it is.
						String contentPath = "/sdcard/download";


						// We will download all applications as APK files
						if (!contentName.endsWith(".apk")) {
							contentName = contentName.concat(".apk");
						}



						mFile = new File(contentPath, contentName);
						File path = new File(contentPath, "");
						checkInFolder(path, mFile);
						path.mkdirs();
						mFile.createNewFile();
						boolean fileopStatus = mFile.canWrite();
						if (mFile.exists() && fileopStatus){
							fileopStatus = true;
						}else{
							fileopStatus = false;
						}
						if (fileopStatus) {
							mFile.getCanonicalPath();

							out = new FileOutputStream(mFile);
							downloadFile(downloadURL, out);
							success = true;
						}
					
					}

				}
			} catch (FileNotFoundException fnfe) {
				Log.e(LOG_TAG, "File Error, Could not download file not found=["
						+ getContentName() + "]", fnfe);
				success = false;
			} catch (IOException ioe) {
				Log.e(LOG_TAG, "IO Error, Could not download =["
						+ getContentName() + "]", ioe);
				success = false;
			} catch (Exception e) {
				Log.e(LOG_TAG, "General exception =["
						+ getContentName() + "]  status=", e);
				success = false;
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						success = false;
					}
				}
			}

			return success;
		}
		/**
		 * Compares canonical paths, so ".." parts and links are resolved first. The separator
		 * appended to the folder keeps out a sibling with the same prefix: a file in
		 * "/sdcard/downloadX" does not start with "/sdcard/download/".
		 */
		private void checkInFolder(File folder, File file) throws IOException {
			String folderPath = folder.getCanonicalPath() + File.separator;
			if (!file.getCanonicalPath().startsWith(folderPath)) {
				throw new IOException("File name outside download folder: " + file.getName());
			}
		}

		/**
		 * Called on the main thread after a successful download. A ringtone is registered with the
		 * media store and set as the default before the picker opens; an application archive is
		 * opened with ACTION_VIEW and the package-archive MIME type, which starts the system
		 * installer. Wallpapers were already handled by selectWallpaper in the background.
		 * onPostExecute does not read the returned flag.
		 */
		private boolean useDownloadedAsset() {
			if (type == RINGTONES_TYPE) {
				storeRingtone(mFile);
				// Provide a picker where the user can choose the ringtone.
				this.selectRingtonesUsingNativePicker(mFile);
			} else if (type == WALL_TYPE) {
				try {
					Log.i(LOG_TAG, "useDownloadedAsset() NOOP for Setting wallpaper no op");
				} catch (Exception e) {
					Log.e(LOG_TAG, "Couldn't set Wallpaper", e);
					return false;
				}
			} else if (type == APPS_AND_GAMES_TYPE) {
				try {
					Uri uri = Uri.fromFile(mFile);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(
							uri,
							"application/vnd.android.package-archive");

					CM_WebView_StorefrontActivity.this.startActivity(intent);                    
				} catch (Exception e) {
					Log.e("webtest", "Couldn't install Application ", e);
					return false;
				}
			}
			return true;
		}


		/**
		 * Runs on the main thread with the background result: on success it shows the completion
		 * text, uses the asset and shows a toast; on failure it only shows a toast. The finally
		 * block runs in both cases, even if useDownloadedAsset throws, hiding the dialog, dropping
		 * this task from downloadingList by its original request URL and reloading homeURL.
		 */
		@Override
		public void onPostExecute(Boolean result) {

			try{
					if (result.booleanValue()) {
						Log.i(LOG_TAG,"onPostExecute "+result.booleanValue());

						String completeMessage = " Downloaded " + getContentName();
						setStatusProgressMessage(" Downloaded " + getContentName(),
									completeMessage);
						useDownloadedAsset();
						Toast.makeText(CM_WebView_StorefrontActivity.getInstance(), 
								getTypeName()+	" Download Completed "+
								getContentName(), Toast.LENGTH_LONG).show();


					} else {
						Log.e(LOG_TAG,toString()+" onPostExecute "+result.booleanValue());
						Toast.makeText(CM_WebView_StorefrontActivity.getInstance(), 
								getTypeName()+" Download Ended "+getContentName(), Toast.LENGTH_LONG).show();
					}
				
			}finally{
				dismissProgressDialog();
				// A task that stopped on a null URL recorded no request, so remove(null) finds
				// nothing and only the "Not found" line is logged.
				if (downloadingList.remove(originalDownloadRequest)!=null){
					Log.i(LOG_TAG,toString()+" onPostExecute removed "+originalDownloadRequest);
				}else{
					Log.i(LOG_TAG,toString()+" onPostExecute Not found "+originalDownloadRequest);
				}

				CM_WebView_StorefrontActivity.this.webView.loadUrl(homeURL);
					
				CM_WebView_StorefrontActivity.getInstance().setTitle("Download Complete");
			}
			
			
		}

		private String getDownloadURL() {
			
			return downloadURL;
		}

		private void setDownloadURL(String downloadURL){
			this.downloadURL = downloadURL;
			
		}

		/**
		 * Inserts the bitmap into the image media store with the content name as title, then opens
		 * the returned content URI with ACTION_VIEW. setData replaces the Uri given to the Intent
		 * constructor, so the view acts on the inserted image. A failed insert is rethrown as a
		 * plain Exception, which doGetContentFile logs as a failed download.
		 */
		private void selectWallpaper(Bitmap bitmap) throws Exception {
			Log.i("XQZ", "Select Wallpaper with bitmap");
			String uriToTheImageMediaTable = null;

			try {
				uriToTheImageMediaTable = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, getContentName(),  
						getContentName()+" A Mobico "+getTypeName());  


				Log.i(LOG_TAG, " Go URI to image mediat table "+uriToTheImageMediaTable);

			} catch (Exception e) {
				Log.e(LOG_TAG, "Could not set Wallper bitmap ",e);
				throw new Exception("Could not find Wallper bitmap Exception="+e.getMessage()); 
			}

			Uri openToImage = Uri.parse("com.android.camera.PickWallpaper");	        		

			Intent intent = new Intent(Intent.ACTION_VIEW, openToImage);
			intent.setData(Uri.parse(uriToTheImageMediaTable));
			CM_WebView_StorefrontActivity.this.startActivity(intent);                    



		}

		/**
		 * Called instead of onPostExecute when the task is cancelled, so it hides the shared
		 * dialog itself and marks the title.
		 */
		public void onCancelled(){
			Toast.makeText(CM_WebView_StorefrontActivity.getInstance(), 
					getTypeName()+	" Canceled Download for "+
					getContentName(), Toast.LENGTH_LONG).show();
			dismissProgressDialog();
			CM_WebView_StorefrontActivity.getInstance().setTitle("Canceled");	
			super.onCancelled();
		}
		
		/**
		 * Each message from publishProgress goes to both the activity title and the shared dialog
		 * body; only the first string is used.
		 */
		public void onProgressUpdate(String... progress){
			Log.i("XQZ","XQZ: onProgressUpdate="+progress[0]);
			CM_WebView_StorefrontActivity.getInstance().setTitle(progress[0]);	
			setStatusProgressMessage("Status", progress[0]);
		}

		private static final int Download_ID = 1;

		/**
		 * Asks the system ringtone picker to show the default entry, which storeRingtone has just
		 * set to this file, and to hide silence. Names over 15 characters are cut to 12 plus
		 * "...", so "SummerAnthemRemix" (17) becomes "SummerAnthem..."; a null name shows "Unnamed
		 * Content". The picker answers through onActivityResult with request code 0.
		 */
		private void selectRingtonesUsingNativePicker(File file) {
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			// Show the default entry
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
			// Hide silent
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
					RingtoneManager.TYPE_RINGTONE);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_INCLUDE_DRM,true);
			String displayContentName = getContentName();
			if (displayContentName!=null){
				if (displayContentName.length() > 15){
					displayContentName =displayContentName.substring(0, 12 )+"...";
				}
			}else{
				displayContentName = "Unnamed Content";
			}
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, 
					"Your download "+displayContentName+ " is default. Or you may select another below.");
			CM_WebView_StorefrontActivity.this.startActivityForResult(intent, 0);

		}

		/**
		 * Adds the file to the media store and makes it the default ringtone.
		 * 
		 * @param file
		 */
		@SuppressWarnings("deprecation")
		private void storeRingtone(File file) {
			// Describe the file for the media store
			ContentValues values = new ContentValues();
			// The row points at the saved file and is flagged as ringtone, notification, alarm and
			// music; title and title key both take the content name.
			values.put(android.provider.MediaStore.MediaColumns.DATA, file
					.getAbsolutePath());
			values.put(android.provider.MediaStore.MediaColumns.TITLE,
					getContentName());
			values.put(android.provider.MediaStore.Audio.AudioColumns.TITLE_KEY,
					getContentName());
			values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE,
					getMimeType());
			values.put(android.provider.MediaStore.Audio.AudioColumns.ARTIST,
					"Acme Inc");
			values.put(android.provider.MediaStore.Audio.AudioColumns.IS_RINGTONE,
					Boolean.TRUE);
			values.put(android.provider.MediaStore.Audio.AudioColumns.IS_NOTIFICATION, Boolean.TRUE);
			values.put(android.provider.MediaStore.Audio.AudioColumns.IS_ALARM,Boolean.TRUE);
			values.put(android.provider.MediaStore.Audio.AudioColumns.IS_MUSIC,Boolean.TRUE);
			
			// Insert it into the database
			Uri uri = MediaStore.Audio.Media
					.getContentUriForPath(file.getAbsolutePath());
			// getContentUriForPath picks the media table for the file's location, and the new
			// row's URI becomes the system default ringtone, which is why storeRingtone runs
			// before the picker opens.
			final Uri newUri = CM_WebView_StorefrontActivity.this.getContentResolver().insert(uri,
					values);
			RingtoneManager.setActualDefaultRingtoneUri(
					CM_WebView_StorefrontActivity.this.getApplicationContext(),
					RingtoneManager.TYPE_RINGTONE, newUri);
		}
		/**
		 * @return the mimeType
		 */
		private String getMimeType() {
			return mimeType;
		}
		
		/**
		 * A 200 response body is written through a 4 KB buffer and flushed; any other status
		 * throws IOException carrying the code. The finally block consumes the entity so the
		 * connection is released and closes the buffer, which also closes the given stream.
		 */
		private void downloadFile(String url, OutputStream outputStream) throws IOException {
			BufferedOutputStream out = new BufferedOutputStream(outputStream, IO_BUFFER_SIZE);
			HttpGet get = new HttpGet(url);
			HttpEntity entity = null;
			try {
				HttpResponse response = getMClient().execute(get);
				int status = response.getStatusLine().getStatusCode();

				if (status == HttpURLConnection.HTTP_OK) {

					entity = response.getEntity();
					entity.writeTo(out);
					out.flush();
				} else {
					throw new IOException("Download HTTP Status=" + status);
				}
			} finally {
				if (entity != null) {
					entity.consumeContent();
				}
				out.close();
			}
		}
		/**
		 * Unlike downloadFile, errors are swallowed: any exception or a non-200 status yields
		 * null, and BitmapFactory.decodeStream also returns null for data it cannot decode.
		 */
		private Bitmap downloadBitmap(String url) throws IOException {
			HttpGet get = new HttpGet(url);
			HttpEntity entity = null;
			Bitmap returnBitmap = null;
			try {
				try{
					HttpResponse response  = getMClient().execute(get);
					int status = response.getStatusLine().getStatusCode();


					if (status == HttpURLConnection.HTTP_OK) {
						entity = response.getEntity();
						returnBitmap  = BitmapFactory.decodeStream(entity.getContent());
					}
				}catch (Exception e){
					returnBitmap = null;
					Log.e(LOG_TAG, "Bitmap creation error for="+url,e);
				}

			} finally {
				if (entity != null) {
					entity.consumeContent();
				}

			}
			return returnBitmap;
		}

		/**
		 * Builds a new client for each request, using HTTP/1.1 with UTF-8 content and a scheme
		 * registry holding only plain "http" on port 80.
		 */
		private HttpClient getMClient() {
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
			return new DefaultHttpClient(manager, params);
		}
	}

	/**
	 * Order matters: instance is set before anything that reaches the activity through
	 * getInstance, and the web view exists before setStagingState or setProductionState loads the
	 * home page. A PTN failure is only logged and startup continues, with ptn_encryped possibly
	 * still null.
	 */
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Log.i(LOG_TAG,"!!! XQZ onCreate(Bundle icicle)["+icicle+"]");
		VERSION_STRING = getPackageVersion (this, 
				getClass().getPackage().getName());	
		UPDATE_VERSION = getPackageVersionCode (this, 
				getClass().getPackage().getName());
		VERSION_PARAM = VERSION_PARAM_KEY+"="+UPDATE_VERSION;
		// requestWindowFeature has to be called before setContentView, so it comes ahead of the
		// view setup.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		
		instance = this;
		try{
					reSetPTNs(IS_USE_TEST_PTN);
		}catch (Exception e){
			Log.e(LOG_TAG,"PTN not found or encrypted",e);
			e.printStackTrace();
		}
		
		webView = new CM_WebView(this);
		webView.setOnCreateContextMenuListener(this);

		webViewClient = new CM_WebViewClient();
		webView.setWebViewClient(webViewClient);
    	webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		// JavaScript and script-opened windows are enabled; with LOAD_NO_CACHE below, pages are
		// loaded from the network rather than the cache.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		CookieManager cm  = CookieManager.getInstance();
		cm.setAcceptCookie(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Files the web view does not display itself are handed to CM_DownloadListener.
		webView.setDownloadListener(new CM_DownloadListener());
		Log.i(LOG_TAG,"Original User Agent ["+webView.getSettings().getUserAgentString() + "]");

		Log.i(LOG_TAG,"User Agent ["+webView.getSettings().getUserAgentString() + "]");
		String urlToUse = getUrlToUse();
		setContentView(webView);
		// A cmstore link in the launching intent is only stored as pending here; onCreate does not
		// load it, and the home page load below is what appears.
		if ( handleExternalLink(getIntent()) ) {
			Log.i(LOG_TAG, "Launching to external URL after page loads "+  getIntent());
		}
		// The manifest flag cm.isUseStaging selects the environment; isUseStaging returns false on
		// any error, so production is the fallback.
		if (isUseStaging(this) ) {
			setStagingState();
		}else{
			setProductionState();
		}

	}

	/**
	 * Reads the PTN from the device, or uses the test PTN, and encrypts it.
	 * @throws Exception 
	 */
	public void reSetPTNs(boolean use_test_ptn) throws Exception{
		// Unless the test number is requested, the number comes from
		// TelephonyManager.getLine1Number; a value Utils.isNull rejects throws before encryption,
		// leaving ptn_encryped unchanged. If the service is unavailable, ptn_unencrypted keeps its
		// previous value.
		if (! use_test_ptn) {
			TelephonyManager tm= (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (tm!=null){
				String retrieved_ptn = tm.getLine1Number();
				Log.i(LOG_TAG,"ptn_unencrypted read from device=["+retrieved_ptn+"]");
				ptn_unencrypted = retrieved_ptn;
				if (Utils.isNull(ptn_unencrypted)){
					Log.e(LOG_TAG,"Error: No ptn_unencrypted found!");
					throw new Exception("No PTN can be read");
				}
			}
		}else{
			ptn_unencrypted = TEST_PTN;
		}
			// The number is encrypted with TripleDESUtil into ptn_encryped; the decrypt that
			// follows only prints the round-trip result.
			TripleDESUtil cu = TripleDESUtil.getInstance("CHANGE_ME_24_BYTE_KEY___");			

			ptn_encryped = cu.encrypt(ptn_unencrypted);
			System.out.println("encryptedPtn:" + ptn_encryped);

			String dPtn = cu.decrypt(ptn_encryped);
			System.out.println("decryptedPtn:" + dPtn );
	}
	private boolean handleExternalLink(Intent intent) {
		Uri intentData = intent.getData();
		String urlString = intent.getDataString();

		String externLinkTag = "cmstore://openitem?url=";
		if (urlString!=null){
			String url = null;
				try {
					url = intentData.toString();
				    if (url.startsWith(externLinkTag)){
				    	Log.i(LOG_TAG,"!!! onNewIntent ["+url+"]");
				    	int urlIndex = url.indexOf(externLinkTag)+externLinkTag.length();
				    	if ( urlIndex > 10 ){
					    	url = url.substring(urlIndex);
					    	if (! url.startsWith("http://")){
					    		url = "http://"+url;
					    	}
				    	
					    	Log.i(LOG_TAG,"onNewIntent load URL ["+url+"]");
					    	setPendingExternalUrl(url);
					    	return true;
				    	}else {
				    		Log.e(LOG_TAG,"No http: found before URL ["+url+"]");
				    	}
				    }
				} catch (Exception e) {
					Log.e(LOG_TAG,"Failed to load URL ["+url+"]",e);
					e.printStackTrace();
				}
		}
			return false;
	}
	
	/**
	 * When the intent held a cmstore link, the stored target is cleared before loadUrl so it is
	 * not loaded a second time.
	 */
	protected void onNewIntent(Intent intent){
		Log.i(LOG_TAG,"!!! onNewIntent "+  intent);
		if (handleExternalLink(intent)) {
			if ( getPendingExternalUrl() !=null ){
				String tempURLToLoad = getPendingExternalUrl();
				setPendingExternalUrl(null);
				getWebView().loadUrl(tempURLToLoad);
			}
		}
		
		super.onNewIntent(intent);
	}

	protected void onPostCreate(Bundle savedInstanceState){
		Log.i(LOG_TAG,"!!! onPostCreate");
		super.onPostCreate(savedInstanceState);
	}

	protected void onResume(){
		Log.i(LOG_TAG,"!!! onResume");
		super.onResume();
	}

	public boolean onSearchRequested() {
		Log.i(LOG_TAG,"!!! onSearchRequested");
		return super.onSearchRequested();
	}

	/**
	 * Restores the PIN saved by onStop; when the key is absent the "" default becomes null in
	 * setKeyForSubscriberPurchase.
	 */
	protected void onStart(){
		Log.i(LOG_TAG,"!!! XQZ onStart");
		setKeyForSubscriberPurchase(getSharedPreferences(PREFS_NAME, 0).getString("subscriberPIN", ""));
		super.onStart();
	}

	/**
	 * Tries, in order, the page the web view is showing, the object kept across a configuration
	 * change, and homeURL.
	 */
	private String getUrlToUse() 
	{
		String urlToReturn = getCurrentUrl();

		if(urlToReturn == null){
			urlToReturn = (String) getLastNonConfigurationInstance();
		}
		if(urlToReturn == null ){
			urlToReturn = homeURL;
		}

		

		return urlToReturn;
	}

	
	/**
	 * Any exception, such as a null instance before onCreate, is caught and gives null, as does a
	 * web view that has not loaded a page.
	 */
	public static String getCurrentUrl(){		
		String urlToReturn = null;
		try{
		if(getInstance().getWebView() != null && getInstance().getWebView().getUrl() != null){
			urlToReturn = getInstance().getWebView().getUrl();
		}}catch (Exception e){
			e.printStackTrace();
		}
		return urlToReturn;
	}
	
	
	
	/**
	 * Returns the inherited value unchanged and logs it.
	 */
	public Object getLastNonConfigurationInstance(){
		Object returnValue = super.getLastNonConfigurationInstance();
		Log.i(LOG_TAG,"!!! XQZ getLastNonConfigurationInstance() "+  returnValue);

		return returnValue;
	}

	/**
	 * Sets both the proportional and the fixed-width default size, so monospaced text scales with
	 * the rest.
	 */
	private void setFontSize(int fontSize) {
		webView.getSettings().setDefaultFontSize(fontSize);
		webView.getSettings().setDefaultFixedFontSize(fontSize);
		Toast.makeText(this, "Font size="+fontSize, Toast.LENGTH_LONG ).show();

	}

	/**
	 * Adds five items, all with id Menu.NONE, so onMenuItemSelected has to tell them apart by
	 * title.
	 */
	public boolean onCreateOptionsMenu(Menu menu) { 

		menu.add(Menu.NONE, Menu.NONE, Menu.NONE, HOME_COMMAND_NAME).setIcon(R.drawable.ic_home_48);
		menu.add(Menu.NONE, Menu.NONE, Menu.NONE, SURF_THE_WEB_COMMAND_NAME).setIcon(R.drawable.ic_surftheweb_48);
		menu.add(Menu.NONE, Menu.NONE, Menu.NONE, ABOUT_COMMAND_NAME).setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(Menu.NONE, Menu.NONE, Menu.NONE, RELOAD_COMMAND_NAME).setIcon(R.drawable.ic_reload_48);
		menu.add(Menu.NONE, Menu.NONE, Menu.NONE, CLEAR_KEY_COMMAND_NAME).setIcon(R.drawable.ic_logout_48);

		super.onCreateOptionsMenu(menu);
		return true;
	}

	public void onConfigurationChanged(Configuration newConfig) { 
		super.onConfigurationChanged(newConfig);
		Log.i(LOG_TAG,"!!! XQZ onConfigurationChanged()["+newConfig+"]");
	}



	/**
	 * Compares the item title with each command string and runs the first match; unmatched titles
	 * do nothing. Returns true in every case, so the selection counts as handled.
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		startTime = System.currentTimeMillis();
		debugTextDate.setTime(startTime);
		Log.i(LOG_TAG,"Start Command "+item.getTitle()+ " at "+debugTextDate.toString());



		if (item.getTitle().equals(searchTitle)){
			webView.loadUrl(searchURL);
		}else if (item.getTitle().equals(HOME_COMMAND_NAME)){
			webView.loadUrl(homeURL);
		}else if (item.getTitle().equals(SURF_THE_WEB_COMMAND_NAME)){
			goDefaultIntentURL(STW_URL);
		}else if (item.getTitle().equals(testGoMarket)){
            String url = "market://details?id=test.com.torrania.android.storefront.webview.vmu";
            webView.loadUrl(url);
		}else if (item.getTitle().equals(testPurchase)){
			webView.getSettings().setUserAgentString("SPH-M910");
			Map map = new HashMap();
			map.put("PIN", "123789");	
			webView.loadUrl("http://mobicopublic-staging.acme.example/wap/c_purchase.do?iid=386069&fileEx=1&dpid=null&PID=2041&promocode=0&promoId=0&ptn=LC1fDLlBJIwQd3iBSkgxzw==&mid=1002",map);
		}else if (item.getTitle().equals(CLEAR_KEY_COMMAND_NAME)){
			reSetKeyForSubscriberPurchase();
		}else if (item.getTitle().equals(clearCacheTitle)){
			webView.clearCache(true);
			webView.reload();
		}else if (item.getTitle().equals(EXIT_COMMAND_NAME)){
			exitApp();
		}else if (item.getTitle().equals(increaseFontSize)){
			// Each press moves the size by fontDelta, for example from 13 to 14, and shows the new
			// value in the title.
			currentFontSize +=fontDelta;
			setFontSize(currentFontSize);
			setTitle("current size is "+currentFontSize);
		}else if (item.getTitle().equals(decreaseFontSize)){
			currentFontSize -=fontDelta;
			setFontSize(currentFontSize);
			setTitle("current size is "+currentFontSize);
		}else if (item.getTitle().equals(RELOAD_COMMAND_NAME)){
			webView.reload();
		}else if (item.getTitle().equals(changeBaseURLToStaging)){
			setStagingState();
		}else if (item.getTitle().equals(changeBaseURLToProduction)){
			testProductionDebug();
		}else if (item.getTitle().equals(ABOUT_COMMAND_NAME)){
			showDialog(DIALOG_CREATE_ABOUT);
		}else if (item.getTitle().equals("UPDATE = "+UPDATE_VERSION)){
			UPDATE_VERSION =0;
			VERSION_PARAM = VERSION_PARAM_KEY+"="+UPDATE_VERSION;
		}else if (item.getTitle().equals(ABOUT_COMMAND_NAME)){
			showDialog(DIALOG_CREATE_ABOUT);
		}else if (item.getTitle().equals(DOWNLOAD_RINGTONE_TAG)){
			webView.loadUrl(DOWNLOAD_BASE_FOR_TESTS+"b.mp3");
		}else if (item.getTitle().equals(DOWNLOAD_WALLPAPER_TAG)){
			webView.loadUrl(DOWNLOAD_BASE_FOR_TESTS+"b.jpg");
		}else if (item.getTitle().equals(DOWNLOAD_APPLICATION_TAG)){
			webView.loadUrl(DOWNLOAD_BASE_FOR_TESTS+"b.apk");
		}else if (item.getTitle().equals(GO_TO_URL_TAG)){
			showDialog(DIALOG_DO_GO_TO_URL);
		}else if (item.getTitle().equals(SET_TEST_PTN_TAG)){
			showDialog(DIALOG_DO_USE_TEST_PTN);
		}else if (item.getTitle().equals(TEST_PROTOCOL_HANDLER)){
			webView.loadUrl(TEST_PROTOCOL_HANDLER);
			
		}

		return true;
	}


	/**
	 * Switches to production, then appends PID=2101 to homeURL using "?" when there is no query
	 * yet and "&" otherwise. Because setProductionState rebuilds homeURL without a query,
	 * ".../f_downloads.do" becomes ".../f_downloads.do?PID=2101". The load started by
	 * setProductionState is stopped and the extended URL is loaded.
	 */
	private void testProductionDebug() {
		setProductionState();
		if (-1 == homeURL.indexOf("PID=2101")){
			if ( -1 != homeURL.indexOf("?")){
				homeURL +="&";
			}else{
				homeURL +="?";
			}
			homeURL +="PID=2101";
		}
		webView.stopLoading();
		webView.clearCache(true);
		webView.loadUrl(homeURL);
	}

	/**
	 * resetHostURL runs first so the title and the rebuilt homeURL use the new host. homeURL is
	 * rebuilt from scratch, dropping any query added by testProductionDebug, and history and cache
	 * are cleared so pages from the previous host are not reused.
	 */
	private void setProductionState() {
		resetHostURL(defaultHostURLProductionString);
		setTitle(defaultHostURLString);

		homeURL=defaultHostURLString+"/wap/f_downloads.do";
		CM_PURCHASE_SERVLETE    = CM_PURCHASE_SERVLETE_PRODUCTION;
		webView.clearHistory();
		webView.clearCache(true);

		webView.loadUrl(homeURL);
	}

	/**
	 * Same steps as setProductionState, with the staging host and staging purchase endpoint.
	 */
	private void setStagingState() {
		resetHostURL(defaultHostURLStagingString);
		setTitle(defaultHostURLString);

		homeURL=defaultHostURLString+"/wap/f_downloads.do";
		CM_PURCHASE_SERVLETE    = CM_PURCHASE_SERVLETE_STAGING;
		webView.clearHistory();
		webView.clearCache(true);

		webView.loadUrl(homeURL);
	}

	/**
	 * Finishes every parent activity up the chain, then this one; an exception is only logged.
	 */
	public void exitApp() {
		Log.i(LOG_TAG,"1 exitApp isExiting about to finish ");

		try{
			Activity parentActivity = getParent();
			
		
			while (parentActivity!=null){
				parentActivity.finish();
				parentActivity = parentActivity.getParent();
			}
			finish();
			return;
		}catch(Exception e){
			e.printStackTrace();
			Log.e(LOG_TAG,"Exception exitApp isExiting, kill process",e);

			
		}

		
	}


	/**
	 * Starts an activity for the given action and URL from the current instance with the given
	 * flags; FLAG_ACTIVITY_NEW_TASK, used by both wrappers below, opens the target in its own
	 * task. Failures, such as no handler for the URL, are logged and not thrown.
	 */
	public static void goToUrlExecuteIntent(String url, String action, int flags) {

		try {
			Uri parsedURL = Uri.parse(url);
			
			Intent noteIntent =
				new Intent(action, parsedURL);
			noteIntent.setFlags(flags);
			Log.i(LOG_TAG,"XQZ action ["+action+"] URL [" + url + "] startActivity");
			CM_WebView_StorefrontActivity.getInstance().startActivity(noteIntent);                    
		}
		catch (Exception e) {
			// Failed to open the activity
			String messageString = "action ["+action+"] URL [" + url + "] exception=" +
			e.getMessage();
			System.out.println(messageString);
			Log.e(LOG_TAG,"Activity Error! "+messageString,e);
		}
	}
	/**
	 * Behaves the same as goDefaultIntentURL: both open the URL with ACTION_VIEW in a new task.
	 */
	public static void goToMarketURL(String url) {
		goToUrlExecuteIntent(url, Intent.ACTION_VIEW,Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	public static void goDefaultIntentURL(String url) {
		goToUrlExecuteIntent(url, Intent.ACTION_VIEW,Intent.FLAG_ACTIVITY_NEW_TASK);
	}


	/**
	 * Runs before each showing of a managed dialog; for the test-PTN dialog the title shows the
	 * test flag and current number, and the other ids are mostly logged.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (DIALOG_CREATE_ABOUT == id) {
			Log.i(LOG_TAG, "prepare DIALOG_CREATE_ABOUT");			
		}
		if (DIALOG_DO_DEFAULT_RINGTONE == id) {
			Log.i(LOG_TAG, "prepare DIALOG_DO_DEFAULT_RINGTONE");			
		}
	    if (DIALOG_PROMPT_FOR_PIN == id ) {
	    	dialog = onCreatePINEntryDialog();		    	
	        Log.i(LOG_TAG, "prepare DIALOG_PROMPT_FOR_PIN");			
	    }	
	    if (DIALOG_DO_GO_TO_URL == id ) {
	    	Log.i(LOG_TAG, "prepare DIALOG_DO_GO_TO_URL");			
	    }	
	    if (DIALOG_DO_USE_TEST_PTN == id ) {
	    	dialog.setTitle("Enter a test ptn. test?="+ IS_USE_TEST_PTN + " Current="+getPtn_unencrypted());
	    	Log.i(LOG_TAG, "prepare DIALOG_DO_USE_TEST_PTN");			
	    }	
	    super.onPrepareDialog(id, dialog);		
	}


	/**
	 * Builds the managed dialogs for the about, default-ringtone and PIN ids; any other id gives
	 * null.
	 */
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
		if (DIALOG_CREATE_ABOUT == id) {
	    	dialog = onCreateAboutDialog();		    	
		}
		if (DIALOG_DO_DEFAULT_RINGTONE == id) {
	    	dialog = onCreateDefaultRingToneDialog();		    	
		}
	    if (DIALOG_PROMPT_FOR_PIN == id ) {
	    	dialog = onCreatePINEntryDialog();		    	
	    }

	    return dialog;
	}


	// Return null if PIN is acceptable.
	private String getErrorMessageForPIN(String PINEntry) {
		// Two fixed entries are accepted outright. Any other entry must be six characters, all
		// digits, with no ascending run of four and no digit four times in a row; a failing PIN
		// gets "Invalid PIN = [entry] : " in front of the reason. A null result means the PIN is
		// accepted.
		String returnValue=null;
		if (PINEntry.equalsIgnoreCase("bypass")||
			PINEntry.equalsIgnoreCase("123789")){
			returnValue= null;
		}else{
			// could be error message
			char indexMinus3 = '@';
			// A window of the three previous characters, seeded with non-digits so the first three
			// positions cannot complete a run. For "123456", at the fourth digit the window holds
			// '1','2','3' and '4' minus 3, 2 and 1 matches it, giving the ascending-run message;
			// "777701" fails at its fourth digit with the repeat message.
			char indexMinus2 = '~';
			char indexMinus1 = '!';

			if ( PINEntry.length() == 6){
				
				Log.i(LOG_TAG,"Checking PIN");
				for (int i1 =0; i1< PINEntry.length(); i1++){
					Log.i(LOG_TAG,"checking digit "+i1);
					if (PINEntry.charAt(i1) < '0' || PINEntry.charAt(i1)> '9'){
						returnValue = "Must contain numbers only, no letters or special characters)";
						break;
					}else{
						if ((PINEntry.charAt(i1)-3 == indexMinus3)&&
								(PINEntry.charAt(i1)-2 == indexMinus2)&&
								(PINEntry.charAt(i1)-1 == indexMinus1)){
							returnValue = "Must not have four numbers in sequence (such as 1234)";
							break;
						}else if ((PINEntry.charAt(i1) == indexMinus3)&&
								(PINEntry.charAt(i1) == indexMinus2)&&
								(PINEntry.charAt(i1) == indexMinus1)){
							returnValue = "Must not have 4 in a row (such as 2222)";
							break;
						}
					}
					// The window slides only after a digit has passed both checks.
					indexMinus3 = indexMinus2;
					indexMinus2 = indexMinus1;
					indexMinus1 = PINEntry.charAt(i1);
				}
				if (returnValue!=null){
					returnValue = "Invalid PIN = ["+PINEntry+"] : "+returnValue;
				}
				Log.i(LOG_TAG,"returnValue="+returnValue );
			}else {
				returnValue= "Must have 6 digits";
			}
		}

		return returnValue;
	}

	private String getServerValidationForPIN(String pin) {
		String message = null;
		BufferedReader in = null;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet();
			
			HttpResponse response = client.execute(request);
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();

			String page = sb.toString();
			System.out.println(page);

		} catch (ClientProtocolException cpe) {
			cpe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}finally{
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return message;
	}
	
	private Dialog onCreateGoToUrlDialog() {
		
		
		
		LayoutInflater factory = LayoutInflater.from(this);

	    final View textEntryView = factory.inflate(R.layout.alert_dialog_debug_entry, null);
	    EditText et = (EditText)textEntryView.findViewById(R.id.debug_tests_EditText);
	    et.setText(getWebView().getUrl());
        return new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle("Enter URL to test")
            .setView(textEntryView)
            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    /* User clicked OK */
                	Log.d(LOG_TAG, "On click OK="+dialog.toString());
                	String urlToGoTo = ((EditText)textEntryView.findViewById(R.id.debug_tests_EditText)).getText().toString();
                	if (urlToGoTo.startsWith("rtsp:")){
                		try {
                			MediaPlayer m = new MediaPlayer();
                			m.prepare();
                			m.start();
                		} catch (Exception e) {
                        	Log.d(LOG_TAG, "exception playing=["+urlToGoTo+"]");
                        	e.printStackTrace();
                		}
                	} else {
                		getWebView().loadUrl(urlToGoTo);
                	}
                }
            })
            .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    /* User clicked cancel, nothing to do */
                }
            })
            .create();
	}

	/**
	 * Dialog with an empty text field; OK only logs and Cancel does nothing.
	 */
	private Dialog onCreateDefaultRingToneDialog() {
		
		
		
		LayoutInflater factory = LayoutInflater.from(this);

	    final View textEntryView = factory.inflate(R.layout.alert_dialog_debug_entry, null);
	    EditText et = (EditText)textEntryView.findViewById(R.id.debug_tests_EditText);
	    et.setText("");
        return new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle("Use ast Default Ringtone?")
            .setView(textEntryView)
            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    /* User clicked OK */
                	Log.d(LOG_TAG, "On click OK=");
                }
            })
            .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    /* User clicked cancel, nothing to do */
                }
            })
            .create();
	}

	/**
	 * Shows the version name read in onCreate in both the title and the message.
	 */
	private AlertDialog onCreateAboutDialog() {
		AlertDialog ad = 
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle("About version :"+VERSION_STRING)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					/* User clicked OK, nothing to do */
				}
			})
			.create();
		TelephonyManager tm= (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm!=null){
			tm.getLine1Number();
		}
				String message = "Mobico Downloads Version="+	VERSION_STRING;
		ad.setMessage(message);
		return ad;
	}

	/*
	 * PIN entry dialog. On OK the PIN is checked and the pending purchase URL is loaded.
	 */
	private Dialog onCreatePINEntryDialog() {

		// The number-only field is checked by getErrorMessageForPIN when OK is pressed. An
		// accepted PIN becomes the subscriber PIN and the field is cleared; if the web view client
		// holds a purchase URL waiting for the PIN, CM_WebViewClient.getURLForServelet turns it
		// into a servlet URL, loaded with the client's extra headers. A rejected PIN or a URL that
		// cannot be built shows a toast instead, and Cancel only shows a toast.
		LayoutInflater factory = LayoutInflater.from(this);

		final View textEntryView = factory.inflate(R.layout.alert_dialog_vkey_entry, null);
		EditText et = (EditText)textEntryView.findViewById(R.id.subscriberPIN_EditText);
		et.setInputType(InputType.TYPE_CLASS_NUMBER);
		et.setText("");
		AlertDialog ad =  new AlertDialog.Builder(this)
		.setIcon(R.drawable.alert_dialog_icon)
		.setTitle(R.string.alert_dialog_pin_entry)
		.setView(textEntryView)
		.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				/* User clicked OK */
				Log.d(LOG_TAG, "On click OK="+dialog.toString());
				String PINEntry = ((EditText)textEntryView.findViewById(R.id.subscriberPIN_EditText)).getText().toString();
				String PINErrorMessage = getErrorMessageForPIN(PINEntry);
				if (PINErrorMessage==null){
				    
					boolean isvalidPIN = true;
					if (isvalidPIN){
					
						CM_WebView_StorefrontActivity.setKeyForSubscriberPurchase(PINEntry);
						((EditText)textEntryView.findViewById(R.id.subscriberPIN_EditText)).setText("");
						if (CM_WebView_StorefrontActivity.this.webViewClient.urlToUseAfterCompletesPINEntryDialog!=null){
			                
							String purchaseServletURL  = null;
							try {
								purchaseServletURL = CM_WebViewClient.
										getURLForServelet(CM_WebView_StorefrontActivity.this.
											webViewClient.urlToUseAfterCompletesPINEntryDialog
											,getWebView(),
											CM_WebView_StorefrontActivity.this.
											webViewClient.extraHeaderMap);
							} catch (Exception e) {
								purchaseServletURL = null;
								e.printStackTrace();
							}
							if (purchaseServletURL!=null){
								getWebView().loadUrl(purchaseServletURL,
		                			CM_WebView_StorefrontActivity.this.
		                			webViewClient.extraHeaderMap);
							}else{
				                Toast.makeText(CM_WebView_StorefrontActivity.getInstance(), 
					                    "Purchase not submitted. Error in purchase data.",
					                    Toast.LENGTH_LONG ).show();				
							}
			            }

						Log.d(LOG_TAG, "subscriberPIN set");
				    }else {
		                Toast.makeText(CM_WebView_StorefrontActivity.getInstance(), 
		                    "Server says PIN is invalid Purchase not submitted: "+PINErrorMessage,
		                    Toast.LENGTH_LONG ).show();
				    
				    }


				}else {
	                Toast.makeText(CM_WebView_StorefrontActivity.getInstance(), 
		                    "Purchase not submitted: "+PINErrorMessage,
		                    Toast.LENGTH_LONG ).show();
				}
				
			}
		})
		.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				/* User clicked cancel, the purchase is canceled */
				Toast.makeText(CM_WebView_StorefrontActivity.getInstance(), 
	                    "Purchase canceled. Canceling the pin entry canceled purchase process.",
	                    Toast.LENGTH_LONG )
	                    .show();		    	
			}
		})
		
		.create();
		return ad;
	}

	public CM_WebView_StorefrontActivity() {
		super();
	}


	/**
	 * Null until the first onCreate.
	 */
	public static CM_WebView_StorefrontActivity getInstance(){
		return instance;
	}


	public static String getPtn_unencrypted() {
		return ptn_unencrypted;
	}
	/**
	 * Sets the PTN without switching to the test PTN
	 * @param ptnUnencrypted
	 */
	public void setPtn_unencrypted(String ptnUnencrypted) {
		// Calls the two-argument form with false.
		setPtn_unencrypted( ptnUnencrypted,false);		
	}

	/**
	 * @param ptnUnencrypted the ptn_unencrypted to set
	 */
	public void setPtn_unencrypted(String ptnUnencrypted,
			boolean useTestPTN) {
		// Either way the given number is stored in TEST_PTN and encrypted through reSetPTNs(true),
		// so ptn_unencrypted becomes that number; the flag only turns IS_USE_TEST_PTN on, and
		// nothing here turns it off. A failure is logged and the previous encrypted value stays.
		if (useTestPTN) {
			IS_USE_TEST_PTN=true;
		}
		TEST_PTN = ptnUnencrypted;
		try{
			reSetPTNs(true);
		}catch(Exception e){
			Log.e(LOG_TAG,"Could Not ReSetSet PTN",e);
			e.printStackTrace();
		}
		
	}

	public static void setPendingExternalUrl(String pendingExternalUrl) {
		CM_WebView_StorefrontActivity.pendingExternalUrl = pendingExternalUrl;
	}

	
	private String getCurrentCatagoryWithout_s(){
		String returnString = currentCatagory;
		if (currentCatagory!=null){	
			if (currentCatagory.endsWith("s")){
				returnString = currentCatagory.substring(0,currentCatagory.length()-1);
				return returnString;
			}
		}
		return returnString;
	}

	/**
	 * Sets the current category.
	 */
	static void setCurrentCatagory(String currentCatagoryIn){
		currentCatagory = currentCatagoryIn;
	}
	/**
	 * Maps a content type to its display name; any other value, including NULL_CONTENT_TYPE, gives
	 * "Content".
	 */
	public static String  findTypeName(int cm_type){
		return (APPS_AND_GAMES_TYPE == cm_type) ? ApplicationName:
				(RINGTONES_TYPE == cm_type) ? RingtonesName:
				(WALL_TYPE == cm_type) ? WallpaperName:
				(GCD_TYPE == cm_type) ? GCDName:
					 			"Content";
	}
	/**
	 * Generates the default filenames and extentions based on the cm_type
	 * 
	 * @param mimetype
	 * @param fileName
	 * @return
	 */

	public static String generateDefaultFileName(String mimetype, String fileName) {
		// The extension is the MIME subtype after "/", so "audio/mpeg" gives ".mpeg", while a
		// subtype containing "*" gives none. Missing names get a per-type default, application
		// names end in ".apk", and ringtone or wallpaper names not ending in ".mp3" or ".jpg" get
		// the derived extension, so "song" with "audio/mpeg" becomes "song.mpeg". Other types,
		// including a null MIME type, return the name unchanged, possibly null.
		int  cm_type =findCM_ContentType(mimetype);
		String fileExtention = null;
		int slashIndex;
		if (mimetype !=null){
			slashIndex = mimetype.indexOf('/');
			fileExtention = "."+mimetype.substring(slashIndex + 1);
			if (-1 != fileExtention.indexOf("*")){
				fileExtention = null;
			}
		}
		
		try  {

			if (APPS_AND_GAMES_TYPE == cm_type){
				if (fileName == null){
					fileName = "androidApp.apk";
				}
				if (!fileName.endsWith(".apk")){
					fileName = fileName + ".apk";
				}
				Log.i(LOG_TAG,"Download as app");
				Log.i(LOG_TAG,"> setContent_inThread(url,APPS_AND_GAMES_TYPE,Android_j,mimetype,contentLength);");
			}

			if (RINGTONES_TYPE == cm_type){
				if (fileName == null){
					fileName = "ringTone.mp3";
				}
				if (!fileName.endsWith(".mp3")){
					fileName = fileName + fileExtention ;
				}
				Log.i(LOG_TAG,"Download as RINGTONE:");
				Log.i(LOG_TAG,"> setContent_inThread(url,RINGTONES_TYPE,Android_j,mimetype,contentLength);");
			}

			if (WALL_TYPE == cm_type){
				if (fileName == null){
					fileName = WALLPAPER_FILE_NAME;
				}
				if (!fileName.endsWith(".jpg")){
					fileName = fileName + fileExtention;
				}
				Log.i(LOG_TAG,"> setContent_inThread(url,WALL_TYPE,Android_j,mimetype,contentLength);");
			}
			Log.i(LOG_TAG,"Filnamm  "+fileName);
		}catch (Exception e){
			Log.w("XQZ", "XQZ: From inside sync block in goToStoreURL", e);
		}
		return fileName;
	}
	/**
	 * Substring checks run in order and later matches override earlier ones: "vnd.android"
	 * anywhere means an application, "audio/" a ringtone, "image/" a wallpaper. For example
	 * "application/vnd.android.package-archive" gives APPS_AND_GAMES_TYPE and "image/png" gives
	 * WALL_TYPE. A null MIME type throws inside the try and returns NULL_CONTENT_TYPE, as does any
	 * unmatched value.
	 */
	public static int findCM_ContentType(String mimetype) {
		int cm_content_type=NULL_CONTENT_TYPE;

		try{
			if (-1 != mimetype.indexOf("vnd.android")){
				Log.i(LOG_TAG,"Download as app");
				Log.i(LOG_TAG,"> setContent_inThread(url,APPS_AND_GAMES_TYPE,Android_j,mimetype,contentLength);");
				cm_content_type=APPS_AND_GAMES_TYPE;
			}
			if (( -1 != mimetype.indexOf("audio/"))||
					(-1 != mimetype.indexOf("audio/*"))||
					(-1 != mimetype.indexOf("audio/x-mp3")) ||
					(-1 != mimetype.indexOf("audio/ogg")) ||
					(-1 != mimetype.indexOf("audio/mp3"))){
				Log.i(LOG_TAG,"Download as RINGTONE:");
				Log.i(LOG_TAG,"> setContent_inThread(url,RINGTONES_TYPE,Android_j,mimetype,contentLength);");
				cm_content_type=RINGTONES_TYPE;
			}
			if (( -1 != mimetype.indexOf("image/"))||
					(-1 != mimetype.indexOf("image/*"))||
					(-1 != mimetype.indexOf("image/jpg")) ||
					(-1 != mimetype.indexOf("image/gif")) ||
					(-1 != mimetype.indexOf("image/png"))){
				Log.i(LOG_TAG,"Download as WALLPAPER");
				Log.i(LOG_TAG,"> setContent_inThread(url,WALL_TYPE,Android_j,mimetype,contentLength);");
				cm_content_type= WALL_TYPE;
			}

		}catch (Exception e){
			Log.w("XQZ", "XQZ: From inside sync block in goToStoreURL", e);
		}

		return cm_content_type;
	}

	/**
	 * Only logs; the choice made in the ringtone picker (request code 0) is not applied here.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(LOG_TAG,"XQZ onActivityResult " + requestCode + " resultcode" + resultCode + " data=" + data);
	}

	/*
	 * Downloads the content file in a background task.
	 */
	public void setContent_inThread(String url, final int cm_contentType,
			String cm_contentTypeName, String name, String mimeType, long contentLength) {
		// The task is entered in downloadingList before execute, so isDownloading reports the URL
		// as busy at once; the type name is set up front because onPreExecute reads it before
		// doInBackground runs. contentLength is not passed on.
		try  {
			
			Log.i(LOG_TAG,"GetContentFile url["+url+"] content_typeName["+cm_contentTypeName+"] contentName["+name+"] mimeType["+mimeType+"]");
			GetContentFile mGetContentfile = new GetContentFile();
			mGetContentfile.setContentName(name);
			mGetContentfile.setTypeName(cm_contentTypeName);
			downloadingList.put(url, mGetContentfile);
			mGetContentfile.execute(url, cm_contentType, name, mimeType);

		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * @param infoHostURLString the new host URL
	 */
	private void resetHostURL(String infoHostURLString) {
        // Each derived URL has the old host replaced before defaultHostURLString is updated,
        // because the old value is the text being searched for; switching to staging turns the
        // production root in searchURL, homeURL and STW_URL into the staging root.
        searchURL = searchURL.replace(defaultHostURLString, infoHostURLString);
        
		homeURL = homeURL.replace(defaultHostURLString, infoHostURLString);
		STW_URL = STW_URL.replace(defaultHostURLString, infoHostURLString);
		defaultHostURLString = infoHostURLString;
	}


	/*
	 * Keep the PIN the user entered across sessions.
	 */
	@Override
	protected void onStop()
	{
	    // Saves the in-memory PIN under "subscriberPIN" and commits synchronously; a null PIN
	    // removes the key, which onStart then reads as "" and turns into null.
	    SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString("subscriberPIN", getKeyForSubscriberPurchase());

	    // Commit the edits!
	    editor.commit();
	    
	    
	    super.onStop();
	} 


	/**
	 * Replaces the current page with the given HTML text.
	 */
	public static void displayMessageWebPageToUser(String message) {
		getInstance().webView.loadData(message, "text/html", "utf-8");
	}

	/**
	 * Throws while reSetPTNs has not yet produced an encrypted number.
	 */
	public static String getEncrypedPTN( ) throws Exception{
		if (CM_WebView_StorefrontActivity.ptn_encryped == null){
			throw new Exception("Acme Storefront, PTN not set. Call Telephoney methods first");
		}
		return CM_WebView_StorefrontActivity.ptn_encryped;
	}

    /**
     * Returns -1 when the package is not found.
     */
    public int getPackageVersionCode(Context context, String packageName) {
        int result = -1;
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager()
                .getPackageInfo(packageName,PackageManager.GET_META_DATA);
            
        } catch (PackageManager.NameNotFoundException e) {
        }
        
        if (pInfo != null)
        {
            result = pInfo.versionCode;
        }
        return result;

    }
    
    public static String getPendingExternalUrl() {
		return pendingExternalUrl;
	}

	/**
     * Returns the version name of the package, or an empty string if it is not installed.
     * 
     * @param context
     * @param packageName
     * @return
     */
    public  String getPackageVersion(Context context, String packageName) {
        // Returns "" when the package is not found.
        String result = "";
        PackageInfo pInfo = null;
        
        try {
            pInfo = context.getPackageManager()
            .getPackageInfo(packageName,PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) { 
        }

        if (pInfo != null)
        {
            result+=pInfo.versionName;
        }
        return result;
    }

	/**
	 * True while a download started for this exact URL has not reached onPostExecute.
	 */
	public boolean isDownloading(String currentUrl) {
		return downloadingList.containsKey(currentUrl);
	}
	private boolean isUseDebug(Context context) {
	      boolean test = false;
	      try {
			test =  ManifestData.getBoolean(context, "cm.isUseDebug");
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		return test;
	   }

	/**
	 * Any exception from ManifestData.getBoolean is printed and treated as false.
	 */
	private boolean isUseStaging(Context context) {
	      boolean test = false;
	      try {
			test =  ManifestData.getBoolean(context, "cm.isUseStaging");
		} catch (Exception e) {

			e.printStackTrace();
		}
		return test;
	   }

}
