package com.torrania.android.storefront.webview.vmu;

import android.util.Log;
import android.webkit.DownloadListener;

/**
 * Download hook for the WebView. Listener callbacks and direct calls both end in callDownload,
 * which picks a content type from the MIME type.
 */
public class CM_DownloadListener implements DownloadListener,
			CMStoreConstants
{
	private final String LOG_TAG = "DownloadListener";

	/** Notify the host application that a file should be downloaded
   * @param url The full url to the content that should be downloaded
   * @param userAgent the user agent to be used for the download.
   * @param contentDisposition Content-disposition http header, if
   *                           present.
   * @param mimetype The mimetype of the content reported by the server
   * @param contentLength The file size reported by the server
   */
  public void onDownloadStart(String url, String userAgent, 
          String contentDisposition, String mimetype, long contentLength) {
  	Log.i(LOG_TAG,"DownloadListener.onDownloadStart LISTENER TRIGGERED! "+url);  
  	Log.w(LOG_TAG,"@Override DownloadListener.onDownloadStart. Should not be called except for upgrade callDownload() url="+url);  

  	Log.i(LOG_TAG,"Not used= contentDisposition "+contentDisposition);
      Log.i(LOG_TAG,"mimetype= "+mimetype); 
      Log.i(LOG_TAG,"contentLength= "+contentLength);  
  	
      // Listener downloads carry no resource or file name, so both are passed as null.
      callDownload(url, mimetype,  contentLength, null, null);     
  }
  
  /**
   * Starts at most the handled types; a MIME type that maps to none of the three codes starts
   * nothing. resourceName is not used here. Any exception is logged and swallowed, so callers
   * never see a failure.
   */
  public void callDownload(final String url, final String mimetype, long contentLength,
  		String resourceName, String fileName) {  
  	try {
  	Log.i(LOG_TAG,"callDownload() OK, not triggered by listener. url="+url); 
      String defaultFileName = CM_WebView_StorefrontActivity.generateDefaultFileName(mimetype, fileName);
		 
      // Three independent checks, each calling findCM_ContentType again; at most one runs as long
      // as it returns one code per MIME type.
      if (APPS_AND_GAMES_TYPE==CM_WebView_StorefrontActivity.findCM_ContentType(mimetype))
      {
      	Log.i(LOG_TAG,"Download as app");
      	Log.w(LOG_TAG,"> setContent_inThread(url,APPS_AND_GAMES_TYPE,Android_j,mimetype,contentLength);");
      	CM_WebView_StorefrontActivity.getInstance().setContent_inThread(url,APPS_AND_GAMES_TYPE,ApplicationName, defaultFileName,mimetype,contentLength);
      }
      
      if (RINGTONES_TYPE==CM_WebView_StorefrontActivity.findCM_ContentType(mimetype))
      {
      	Log.i(LOG_TAG,"Download as RINGTONE:");
      	Log.w(LOG_TAG,"> setContent_inThread(url,RINGTONES_TYPE,Android_j,mimetype,contentLength);");
         CM_WebView_StorefrontActivity.getInstance().setContent_inThread(url,RINGTONES_TYPE,RingtonesName, defaultFileName,mimetype,contentLength);
      }
      
      if (WALL_TYPE==CM_WebView_StorefrontActivity.findCM_ContentType(mimetype))
      {
      	Log.i(LOG_TAG,"Download as WALLPAPER");
      	Log.w(LOG_TAG,"> setContent_inThread(url,WALL_TYPE,Android_j,mimetype,contentLength);");
         CM_WebView_StorefrontActivity.getInstance().setContent_inThread(url,WALL_TYPE,WallpaperName, defaultFileName,mimetype,contentLength);            
      }
  	} catch(Exception e) {Log.e("GVP","GVP: callDownload",e);}
  }
			
} //END CLASS
