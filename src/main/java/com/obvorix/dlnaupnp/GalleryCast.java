/*
 * Application object that, on creation, sets up preferences named after the package, records the
 * screen size and density, starts Connect SDK device discovery and starts the file server once. It
 * also holds the connected device, its launch session and its media control for all screens. Each
 * of these is null until its setter is called, and the remote control screen reads the device and
 * media control from here. The static dp helper and displaySize give real values only after
 * onCreate has run.
 */
package com.obvorix.dlnaupnp;

import android.app.Application;
import android.graphics.Point;
import android.util.Log;
import android.view.WindowManager;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.sessions.LaunchSession;
import com.obvorix.dlnaupnp.server.FileServer;
import com.obvorix.dlnaupnp.utilities.Constants;
import com.pixplicity.easyprefs.library.Prefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds the connected device, its launch session and media control for every screen, and starts
 * the preferences, device discovery and the file server the TV fetches the media from.
 */
public class GalleryCast extends Application {
    /**
     * Screen size in pixels; (0, 0) until onCreate fills it in.
     */
    public static Point displaySize = new Point();
    /**
     * Pixels per dp; 1 until onCreate reads the display metrics.
     */
    private static float density = 1;
    private ConnectableDevice mConnectableDevice;
    private LaunchSession mLaunchSession;
    private MediaControl mMediaControl;

    @Override
    public void onCreate() {
        super.onCreate();
        new Prefs.Builder().setContext(this).setPrefsName(getPackageName()).build();
        ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getSize(displaySize);
        density = getResources().getDisplayMetrics().density;
        // init comes before getInstance, which returns the manager that init set up.
        DiscoveryManager.init(this);
        DiscoveryManager.getInstance().start();
        FileServer.startOnce();
    }

    /**
     * dp to px on this screen.
     */
    public static int dp(float value) {
        // Rounds up, so a fraction of a pixel becomes a whole one: at density 2.625, dp(4) is 10.5
        // and gives 11.
        return (int) Math.ceil(density * value);
    }

    /**
     * Writes the image cast on connect to {@link Constants#DEFAULT_IMAGE}; needs storage permission.
     */
    public void saveDefaultImage() {
        File file = new File(Constants.DEFAULT_IMAGE);
        file.getParentFile().mkdirs();
        try (InputStream in = getResources().openRawResource(R.drawable.defaultconnected);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read signals the end of the resource.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.e("GALLERY_CAST", "Cannot write " + file, e);
        }
    }

    public ConnectableDevice getDevice() {
        return mConnectableDevice;
    }

    public void setDevice(ConnectableDevice device) {
        mConnectableDevice = device;
    }

    public LaunchSession getMediaSession() {
        return mLaunchSession;
    }

    public void setMediaSession(LaunchSession launchSession) {
        mLaunchSession = launchSession;
    }

    public MediaControl getMediaControl() {
        return mMediaControl;
    }

    public void setMediaControl(MediaControl mediaControl) {
        mMediaControl = mediaControl;
    }
}
