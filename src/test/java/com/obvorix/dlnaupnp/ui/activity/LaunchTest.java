/*
 * Drives SplashScreenActivity through its storage-permission paths under Robolectric: a first
 * launch that gets the grant, a launch with the grant already held (online and offline), and
 * denials answered by a rationale or a settings dialog. Each test builds a fresh splash, feeds it
 * permission results or main-looper time, and checks which activity it starts, whether it
 * finishes, and which dialog or ad unit it leaves. Dialog clicks and time jumps only take effect
 * once the main looper is idled, so the helpers idle it themselves.
 */
package com.obvorix.dlnaupnp.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obvorix.dlnaupnp.CastTestBase;
import com.obvorix.dlnaupnp.GalleryCastStart;
import com.obvorix.dlnaupnp.utilities.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class LaunchTest extends CastTestBase {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /** First launch asks for storage; granted -> MainActivity at once, default image written. */
    @Test
    public void grantOpensMainAndWritesDefaultImage() {
        File image = new File(Constants.DEFAULT_IMAGE);
        // Resetting the timestamp makes the final check prove the file was written during this
        // launch, not left over from an earlier one.
        image.setLastModified(0);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The first request must name exactly one permission, storage; an extra permission in the
        // request fails the array comparison.
        assertArrayEquals(new String[]{STORAGE}, shadowOf(splash).getLastRequestedPermission().requestedPermissions);
        Intent next = GalleryCastStart.grantStorage(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertTrue(image.exists() && image.lastModified() > 0);
    }

    /** Already granted: online the ad is tried and fails, offline no ad; MainActivity after SPLASH_TIME. */
    @Test
    public void grantedGoesOnAfterSplashTimeOnlineAndOffline() {
        shadowOf(app).grantPermissions(STORAGE);
        // Online, the splash is expected to set up its full-screen ad with the configured unit id
        // before moving on.
        assertEquals(Constants.ADS_ADMOB_FULLSCREEN_ID, adUnitAfterSplash());
        // A null active network reads as offline to the splash.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(adUnitAfterSplash());
    }

    private String adUnitAfterSplash() {
        // Uptime is read both before and after setup so the delay can be bracketed without knowing
        // when during setup the timer was posted.
        long created = SystemClock.uptimeMillis();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        long shown = SystemClock.uptimeMillis();
        // With storage already granted, no permission request is made at all.
        assertNull(shadowOf(splash).getLastRequestedPermission());
        // One millisecond before the earliest possible deadline nothing may have started yet; the
        // later bound from the end of setup then must start MainActivity.
        idleTo(created + Constants.SPLASH_TIME - 1);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        idleTo(shown + Constants.SPLASH_TIME);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // Reads the ad's unit id by reflection; it comes back null in the offline case.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(splash, "mInterstitialAd"), "adUnitId");
    }

    private static void idleTo(long uptime) {
        // Converts an absolute uptime into a relative advance of the main looper's clock, running
        // every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(uptime - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
    }

    /** Denied -> rationale dialog that asks again, or (never ask) settings dialog to app details. */
    @Test
    public void denialShowsRationaleOrSettingsDialog() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ShadowActivity.PermissionsRequest first = shadowOf(splash).getLastRequestedPermission();
        // The rationale flag picks the dialog: true gives the ask-again dialog, false, set further
        // down, gives the settings dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        AlertDialog dialog = deny(splash, first, "Yes, Grant permissions");
        assertEquals("This app needs Location and Storage permissions to work without any problems",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        click(dialog);
        assertFalse(dialog.isShowing());
        ShadowActivity.PermissionsRequest again = shadowOf(splash).getLastRequestedPermission();
        // A new request object proves the click asked again rather than reusing the first result.
        assertNotSame(first, again);
        assertArrayEquals(new String[]{STORAGE}, again.requestedPermissions);

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        dialog = deny(splash, again, "Go to Settings");
        assertEquals("You have deined some permission.Allow all permissions at [Setting] > [Permissions]",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Earlier started intents are dropped so the next read returns the settings intent the
        // click produces.
        shadowOf(splash).clearNextStartedActivities();
        click(dialog);
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertTrue(splash.isFinishing());
    }

    private static void click(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posts, such as the new request or the settings launch.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog deny(SplashScreenActivity splash, ShadowActivity.PermissionsRequest request, String yes) {
        // Hands back a denial for the same request code and permissions the splash asked with, as
        // the system would.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(yes, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        return dialog;
    }
}
