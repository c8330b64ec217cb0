/*
 * Drives MainActivity's device list against the two loopback TVs set up by the base class. It
 * covers how found TVs are ordered and deduplicated, connecting and casting the default image, a
 * TV going away, screens that stop hearing discovery once destroyed, and the no-internet text
 * following Wi-Fi broadcasts. Discovery and casting finish off the main thread, so tests poll with
 * waitFor and then idle the main looper so that work posted to the UI runs before the views are
 * read.
 */
package com.obvorix.dlnaupnp.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.obvorix.dlnaupnp.CastTestBase;
import com.obvorix.dlnaupnp.GalleryCastStart;
import com.obvorix.dlnaupnp.R;
import com.obvorix.dlnaupnp.ui.fragment.ImageAlbumFragment;
import com.obvorix.dlnaupnp.utilities.Constants;
import com.pixplicity.easyprefs.library.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class DeviceListTest extends CastTestBase {
    private MainActivity main;
    private ListView list;

    /**
     * setup() takes the activity through create, start and resume; the device ListView is kept for
     * the other helpers.
     */
    private void startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = main.findViewById(R.id.devicesListView);
    }

    private String names() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            ConnectableDevice d = (ConnectableDevice) list.getItemAtPosition(i);
            s.append(d.getFriendlyName()).append('@').append(d.getIpAddress()).append(';');
        }
        return s.toString();
    }

    /**
     * The row view comes fresh from the adapter instead of getChildAt, so the tap does not depend
     * on the list having laid out its children; the position doubles as the id.
     */
    private void tap(int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Sends the same supplicant-connection broadcast the system sends when Wi-Fi links or drops;
     * the tests then check the no-internet text.
     */
    private void wifi(boolean connected) {
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, connected));
    }

    /** Both TVs listed by name, one entry per IP; the skip row opens the gallery. */
    @Test
    public void listsTvsSortedOncePerIpAndSkips() throws Exception {
        startMain();
        assertTrue(waitFor(() -> list.getCount() == 2));
        // Registering the activity as a listener a second time must not add rows: once the looper
        // idles, each IP is still listed once.
        DiscoveryManager.getInstance().removeListener(main);
        DiscoveryManager.getInstance().addListener(main);
        shadowOf(Looper.getMainLooper()).idle();
        // Sorted by name, so Bedroom comes first even though Living Room has the lower address.
        assertEquals("Bedroom TV@127.0.0.2;Living Room TV@127.0.0.1;", names());
        assertEquals(View.GONE, main.findViewById(R.id.noInternetDevice).getVisibility());
        // This button is the skip row. Pressing it must start the gallery next.
        main.findViewById(R.id.button).performClick();
        next(main, GalleryActivity.class);
    }

    /** Tapping a TV connects, saves its id, shows its name, casts the default image, then the gallery. */
    @Test
    public void tapConnectsCastsDefaultImageAndOpensGallery() throws Exception {
        // Saves the default image first, so the server has a file to answer the TV's fetch with a
        // 200.
        app.saveDefaultImage();
        startMain();
        assertTrue(waitFor(() -> list.getCount() == 2));
        // Row 1 is the Living Room TV because rows are sorted by name.
        ConnectableDevice tv = (ConnectableDevice) list.getItemAtPosition(1);
        tap(1);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(LIVING_ROOM, ((TextView) dialog.findViewById(R.id.connecting)).getText().toString());
        assertEquals(tv.getId(), Prefs.getString("deviceid", null));
        assertSame(tv, app.getDevice());
        // A status of 0 means the TV has not fetched anything yet. Polling on it waits until the
        // cast reached the TV and the TV asked the server for the URI.
        assertTrue(waitFor(() -> tvs.lastFetchStatus(LIVING_ROOM) != 0));
        String uri = tvs.currentUri(LIVING_ROOM);
        // The URI is passed as the failure message; it must point at the app's server on port
        // 12345 and end with the default image's path.
        assertTrue(uri, uri.startsWith("http://127.0.0.1:12345") && uri.endsWith(Constants.DEFAULT_IMAGE));
        assertEquals(200, tvs.lastFetchStatus(LIVING_ROOM));
        assertNull(tvs.currentUri(BEDROOM));
        // Runs the main-thread work due within the next three seconds; after that the dialog must
        // be closed and the gallery started.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertTrue(!dialog.isShowing());
        next(main, GalleryActivity.class);
    }

    /** A TV that goes away leaves the list; a tap on a gone TV fails without dialog or gallery. */
    @Test
    public void goneTvLeavesListAndFailedConnectStaysHere() throws Exception {
        startMain();
        assertTrue(waitFor(() -> list.getCount() == 2));
        tvs.removeTv(BEDROOM);
        // Discovery notices a vanished TV only after a delay, so this wait allows 15 seconds
        // instead of the usual 10.
        assertTrue(GalleryCastStart.waitFor(() -> list.getCount() == 1, 15000));
        assertEquals("Living Room TV@127.0.0.1;", names());
        // The Living Room TV is stopped but still listed, so the tap tries to connect to a TV that
        // no longer answers.
        tvs.removeTv(LIVING_ROOM);
        tap(0);
        // The activity's private mConnectableDevice field is read by reflection; it becoming null
        // marks the failed connect.
        assertTrue(waitFor(() -> ReflectionHelpers.getField(main, "mConnectableDevice") == null));
        // Three seconds on, a failed connect must have left no dialog, started no screen, saved no
        // device id, cast nothing, and kept the row.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(Prefs.getString("deviceid", null));
        assertNull(tvs.currentUri(LIVING_ROOM));
        assertEquals("Living Room TV@127.0.0.1;", names());
    }

    /** Once the device list, the gallery and the viewer are gone, a TV found later reaches none of their lists. */
    @Test
    public void goneScreensHearNoMoreDiscovery() throws Exception {
        // One photo gives the gallery an album, and gives the viewer, opened on folder 0 and item
        // 0, something to show.
        mediaFile("Camera/a.png");
        ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        list = mainScreen.get().findViewById(R.id.devicesListView);
        ActivityController<GalleryActivity> gallery = Robolectric.buildActivity(GalleryActivity.class).setup();
        shadowOf(gallery.get()).clickMenuItem(R.id.icon_cast);
        ListView galleryList = ShadowDialog.getLatestDialog().findViewById(R.id.devicesListView);
        // albumsSorted is static and cleared before each test; waiting for it to be filled means
        // the gallery has loaded its albums before the viewer starts.
        assertTrue(waitFor(() -> ImageAlbumFragment.albumsSorted != null));
        ActivityController<ImageDisplayActivity> viewer = Robolectric.buildActivity(ImageDisplayActivity.class,
                new Intent(app, ImageDisplayActivity.class).putExtra("Key_FolderID", 0).putExtra("Key_ID", 0)).setup();
        shadowOf(viewer.get()).clickMenuItem(R.id.icon_cast);
        ListView viewerList = ShadowDialog.getLatestDialog().findViewById(R.id.devicesListView);
        // All three lists must hold both TVs before the screens go, so the unchanged counts later
        // show that the screens stopped updating rather than never started.
        assertTrue(waitFor(() -> list.getCount() == 2 && galleryList.getCount() == 2 && viewerList.getCount() == 2));
        for (ActivityController<?> screen : Arrays.asList(mainScreen, gallery, viewer)) {
            screen.pause().stop().destroy();
        }
        // A third TV is added after every screen is destroyed. Once DiscoveryManager knows three
        // devices and the looper has idled, each list's adapter must still count 2.
        tvs.addTv("Kitchen TV", "127.0.0.3");
        assertTrue(waitFor(() -> DiscoveryManager.getInstance().getCompatibleDevices().size() == 3));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2 2 2", list.getAdapter().getCount() + " " + galleryList.getAdapter().getCount() + " "
                + viewerList.getAdapter().getCount());
    }

    /** Offline the list shows the no-internet text, still lists found TVs; Wi-Fi broadcasts toggle it. */
    @Test
    public void offlineTextListsFoundTvsAndFollowsWifiBroadcast() throws Exception {
        // Hosting again with false is what the test uses to put the app offline. DiscoveryManager
        // is set up again and only started after the activity has shown its offline text.
        GalleryCastStart.host(app, media.getRoot(), false);
        DiscoveryManager.init(app);
        startMain();
        TextView offline = main.findViewById(R.id.noInternetDevice);
        assertEquals(View.VISIBLE, offline.getVisibility());
        assertEquals(main.getString(R.string.no_internet_connection), offline.getText().toString());
        DiscoveryManager.getInstance().start();
        assertTrue(waitFor(() -> list.getCount() == 2));
        assertEquals("Bedroom TV@127.0.0.2;Living Room TV@127.0.0.1;", names());
        // Finding TVs hides the text even though the app is offline.
        assertEquals(View.GONE, offline.getVisibility());
        wifi(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, offline.getVisibility());
        // After a reconnect broadcast the text stays for two seconds: it is still visible at 1999
        // ms and gone at 2000 ms.
        wifi(true);
        shadowOf(Looper.getMainLooper()).idleFor(1999, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, offline.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, offline.getVisibility());
    }
}
