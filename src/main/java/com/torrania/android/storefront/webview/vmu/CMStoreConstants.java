/*
 * Constants shared by the storefront classes, which implement this interface to use the names
 * unqualified. CM_DownloadListener compares the content-type code found for a mimetype against
 * these codes and passes the matching display name on with the download.
 */
package com.torrania.android.storefront.webview.vmu;

public interface CMStoreConstants
{

   /**
    * The literal four-letter text "null", not a null reference.
    */
   public static final String null_value ="null";
   
   public static final String HomeName = "Store Home";
   
   public static final String EMPTY_STRING = "";
   public static final String ELIPSE = "...";
   
   //Bread Crumpbs Third level titles
   public static final String Applications_title = "Applications";
   public static final String Games_title = "Games";
   public static final String Ringtones_title = "Ringtones";
   public static final String Wallpapers_title = "Wallpapers";
      
   //info type
   public static final int NULL_CONTENT_TYPE = -1;
   /**
    * CM_DownloadListener starts downloads only for codes 1, 2 and 3; GCD_TYPE and
    * NULL_CONTENT_TYPE match none of its branches.
    */
   public static final int APPS_AND_GAMES_TYPE = 1;
   public static final int RINGTONES_TYPE = 2;
   public static final int WALL_TYPE = 3;
   public static final int GCD_TYPE = 4;
   
   public static final String ApplicationName = "Application";
   public static final String RingtonesName = "Ringtones";
   public static final String WallpaperName = "Wallpaper";
   public static final String GCDName = "Description";
   
   //Purchase Messages
   public static final String PURCHASE_SUCESSFUL_MESSAGE = " Purchase successful... ";
   
   public static final String WALLPAPER_FILE_NAME = "wallpaper";

}
