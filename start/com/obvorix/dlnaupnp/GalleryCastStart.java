package com.obvorix.dlnaupnp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;

import com.connectsdk.device.ConnectableDevice;
import com.obvorix.dlnaupnp.ui.activity.MainActivity;
import com.obvorix.dlnaupnp.ui.activity.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import standin.MediaStoreStandIn;
import standin.StandInTv;

/**
 * Starts the app in its host, Robolectric, from the launcher activity, with two stand-in TVs on
 * loopback and the media store stand-in over the folder of -Dmedia, as README.md shows. It grants
 * the storage permission as the user would and prints each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryCastStart {

    @Test
    public void start() throws Exception {
        StandInTv tvs = startTvs("Living Room TV", "Bedroom TV");
        Application app = RuntimeEnvironment.getApplication();
        host(app, new File(System.getProperty("media", "media")), true);

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        print(splash, "asks for " + Arrays.toString(shadowOf(splash).getLastRequestedPermission().requestedPermissions));
        Activity main = Robolectric.buildActivity(MainActivity.class, grantStorage(splash)).setup().get();
        ListView list = main.findViewById(R.id.devicesListView);
        waitFor(() -> list.getCount() >= 2, 10000);
        StringBuilder devices = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            ConnectableDevice device = (ConnectableDevice) list.getItemAtPosition(i);
            devices.append("\n  ").append(device.getFriendlyName()).append(" (").append(device.getIpAddress()).append(')');
        }
        print(main, "devices:" + devices);
        tvs.stop();
    }

    /** The user's answer to the storage request: granted. Returns the activity the app starts next. */
    public static Intent grantStorage(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Stand-in TVs named so, on 127.0.0.1, 127.0.0.2, ..., answering the discovery setting's port. */
    public static StandInTv startTvs(String... names) throws Exception {
        String target = System.getProperty("connectsdk.ssdp.target");
        StandInTv tvs = new StandInTv(Integer.parseInt(target.substring(target.indexOf(':') + 1)));
        for (int i = 0; i < names.length; i++) {
            tvs.addTv(names[i], "127.0.0." + (i + 1));
        }
        tvs.start();
        return tvs;
    }

    /**
     * The phone's part: Wi-Fi up (or not) with this machine's loopback address, and a media store
     * over the given folder.
     */
    public static void host(Application app, File media, boolean wifi) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) app.getSystemService(Application.WIFI_SERVICE)).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (wifi) {
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        MediaStoreStandIn.root = media;
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    }

    public interface Condition {
        boolean met();
    }

    /**
     * Runs the main looper (where every device and media callback arrives), its clock in step with
     * real time, until the condition holds or the time is up.
     */
    public static boolean waitFor(Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            if (condition.met()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
    }

    private static void print(Activity activity, String what) {
        System.out.println("[screen] " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\": " + what);
    }
}
