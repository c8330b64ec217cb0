/*
 * Shared values for the rest of the app: the MIME patterns that decide how media is sent to a
 * device, seek steps, timing and ad settings, default cast metadata, and a network check that
 * returns true whenever any active network is reported, of any type.
 */
package com.obvorix.dlnaupnp.utilities;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Constants.
 */
public class Constants {

    /**
     * PlayMediaFiles compares the caller's MIME type to these exact wildcard strings, so a
     * specific type such as "video/mp4" matches none of them.
     */
    public final static String AUDIO = "audio/*";
    public final static String VIDEO = "video/*";
    public final static String IMAGE = "image/*";
    public final static String INTERNAL_SERVER_ERROR = "Internal Server Error";
    public final static int PORT = 12345;
    /**
     * FORWARD and REWIND are in seconds; PlayMediaFiles multiplies by 1000, so 10 becomes a 10000
     * ms jump.
     */
    public final static int  FORWARD= 10;
    public final static int REWIND = 10;

    /**
     * These statics are not final and can be reassigned at runtime.
     */
    public static int SPLASH_TIME = 1000;
    public final static String DISCONNECT = "com.obvorix.dlnaupnp_DISCONNECT";
    public static String ADS_ADMOB_BANNER_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    public static String ADS_ADMOB_FULLSCREEN_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY";
    public static int adsShowAfterClick = 3;

    public static final String DEFAULT_TITLE = "Gallery Cast";
    public static final String DEFAULT_DESCRIPTION = "Cast Images, Video and Audio to Smart TV";
    public static final String DEFAULT_IMAGE = "/sdcard/dlnaupnp/defaultconnected.png";

    public static boolean isNetworkConnected(Activity activity){
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

}
