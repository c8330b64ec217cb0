/*
 * Walks GalleryActivity's screens over real files in the temporary media folder. It covers the
 * image, video and music album grids and their folders, the intents sent to the viewer and player,
 * the bottom bar and drawer kept in step, the drawer's actions, the device dialog, taps made
 * before the interstitial answers, recreation, and screens letting go of TVs. Files get set
 * last-modified times through file(). Helpers wait for grids and dialogs to fill, idle the main
 * looper, read the title and cast icon, and count SetAVTransportURI lines in a TV's log to see how
 * many casts reached it.
 */
package com.obvorix.dlnaupnp.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.connectsdk.device.ConnectableDevice;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.obvorix.dlnaupnp.CastTestBase;
import com.obvorix.dlnaupnp.GalleryCastStart;
import com.obvorix.dlnaupnp.R;
import com.obvorix.dlnaupnp.model.AudioModel;
import com.obvorix.dlnaupnp.model.VideoModel;
import com.obvorix.dlnaupnp.ui.fragment.AudioAlbumFragment;
import com.obvorix.dlnaupnp.ui.fragment.ImageAlbumFragment;
import com.obvorix.dlnaupnp.ui.fragment.ImageFolderFragment;
import com.obvorix.dlnaupnp.ui.fragment.VideoAlbumFragment;
import com.obvorix.dlnaupnp.utilities.Constants;
import com.obvorix.dlnaupnp.utilities.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GalleryTest extends CastTestBase {

    /** Album grid -> photos of the album -> viewer "n/total"; Back returns to the grid. */
    @Test
    public void photosOpenAlbumThenViewerAndBack() throws Exception {
        // Camera holds two photos and Holiday one; the grid must list Camera first, with counts 2
        // and 1.
        file("Holiday/b.png", 1);
        file("Camera/a.png", 3);
        file("Camera/c.png", 2);
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        assertEquals(Arrays.asList("Camera", "Holiday"), cells(activity, 2, R.id.album_name));
        assertEquals(Arrays.asList("2", "1"), cells(activity, 2, R.id.album_count));
        assertEquals("Images", title(activity));

        GridView grid = activity.findViewById(R.id.grid_view);
        // Cell 0 is Camera. Opening it swaps in the album's photos and adds the count to the
        // title.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        idle();
        assertEquals("Camera (2)", title(activity));
        // The album grid has been replaced by the folder's grid, so the view is looked up again.
        grid = activity.findViewById(R.id.grid_view);
        // Only waits for both photo cells to be laid out; the true/false list it returns is
        // ignored.
        cells(activity, 2, R.id.album_image);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        // The viewer is told folder 0 and item 1, and its title shows the 1-based position over
        // the total, here 2/2.
        ImageDisplayActivity viewer = next(activity, ImageDisplayActivity.class);
        assertEquals(0, viewer.getIntent().getIntExtra("Key_FolderID", -1));
        assertEquals(1, viewer.getIntent().getIntExtra("Key_ID", -1));
        assertEquals("2/2", ((Toolbar) viewer.findViewById(R.id.toolbar)).getTitle().toString());

        // With the drawer open, Back must only close the drawer: the folder stays and the activity
        // does not finish.
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        idle();
        assertEquals("Camera (2)", title(activity));
        assertFalse(activity.isFinishing());
        drawer.closeDrawer(GravityCompat.START, false);
        // With the drawer closed, Back leaves the folder for the album grid, titled with the
        // nav_image string.
        activity.onBackPressed();
        idle();
        assertEquals(activity.getString(R.string.nav_image), title(activity));
        assertEquals(Arrays.asList("Camera", "Holiday"), cells(activity, 2, R.id.album_name));
    }

    /** One cell per bucket -> that bucket's videos only -> VideoDisplayActivity. */
    @Test
    public void videosOpenBucketThenPlayer() throws Exception {
        // Two videos share the Movies bucket and one sits in Trips, so the grid should show two
        // bucket cells.
        File clip = file("Movies/clip.mp4", 3);
        File film = file("Movies/film.mp4", 2);
        file("Trips/trip.mp4", 1);
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        activity.findViewById(R.id.bottom_videos).performClick();
        assertEquals(Arrays.asList("Movies", "Trips"), cells(activity, 2, R.id.album_name));
        assertEquals("Videos", title(activity));

        ((GridView) activity.findViewById(R.id.grid_view)).getChildAt(0).performClick();
        idle();
        assertEquals("Movies (2)", title(activity));
        // Only the Movies bucket's files are shown, named with their extension.
        assertEquals(Arrays.asList("clip.mp4", "film.mp4"), cells(activity, 2, R.id.album_name));
        GridView grid = activity.findViewById(R.id.grid_view);
        // The thumbnail inside a cell opens the player. Position 1 is film.mp4, and the whole
        // bucket's list goes with it.
        grid.getChildAt(1).findViewById(R.id.media_photo_image).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoDisplayActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("video/*", player.getStringExtra("mimetype"));
        assertEquals(1, player.getIntExtra("position", -1));
        assertEquals(film.getAbsolutePath(), player.getStringExtra("video_path"));
        List<String> paths = new ArrayList<>();
        // array_list holds serializable VideoDetails; their paths must be the bucket's files in
        // grid order.
        for (Object v : (List<?>) player.getSerializableExtra("array_list")) {
            paths.add(((VideoModel.VideoDetails) v).path);
        }
        assertEquals(Arrays.asList(clip.getAbsolutePath(), film.getAbsolutePath()), paths);
    }

    /** One cell per album -> its songs -> player with audio/*; a grid tap offers the phone's player. */
    @Test
    public void musicOpenAlbumThenPlayerOrPhonePlayer() throws Exception {
        // Albums are named after the folder that holds the songs, here Album One with two songs
        // and Album Two with one.
        File song = file("Music/Album One/song.mp3", 3);
        File tune = file("Music/Album One/tune.mp3", 2);
        file("Music/Album Two/other.mp3", 1);
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        activity.findViewById(R.id.bottom_audio).performClick();
        assertEquals(Arrays.asList("Album One", "Album Two"), cells(activity, 2, R.id.album_name));
        assertEquals("Music", title(activity));

        ((GridView) activity.findViewById(R.id.grid_view)).getChildAt(0).performClick();
        idle();
        assertEquals("Album One (2)", title(activity));
        // Song cells show names without the .mp3 extension.
        assertEquals(Arrays.asList("song", "tune"), cells(activity, 2, R.id.album_name));
        GridView grid = activity.findViewById(R.id.grid_view);
        grid.getChildAt(1).findViewById(R.id.media_photo_image).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoDisplayActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("audio/*", player.getStringExtra("mimetype"));
        assertEquals(1, player.getIntExtra("position", -1));
        assertEquals(tune.getAbsolutePath(), player.getStringExtra("video_path"));
        // The song list holds AudioDetails, whose thisdata field is the file path.
        List<?> songs = (List<?>) player.getSerializableExtra("array_list");
        assertEquals(2, songs.size());
        assertEquals(song.getAbsolutePath(), ((AudioModel.AudioDetails) songs.get(0)).thisdata);

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("audio/*", view.getType());
        assertEquals(song.getAbsolutePath(), view.getData().toString());
    }

    /** Bottom bar and drawer stay in step; re-tapping a tab keeps its albums. */
    @Test
    public void tabsAndDrawerStayInStepAndRetapKeepsAlbums() throws Exception {
        // One file per media type gives each tab exactly one album.
        file("Camera/a.png", 1);
        file("Movies/clip.mp4", 1);
        file("Music/Album One/song.mp3", 1);
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        BottomNavigationView bottom = activity.findViewById(R.id.bottom_navigation);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Each row pairs a bottom-bar id with the drawer item that must be checked along with it.
        int[][] tabs = {{R.id.bottom_image, R.id.nav_image}, {R.id.bottom_videos, R.id.nav_video},
                {R.id.bottom_audio, R.id.nav_audio}};
        Class<?>[] albums = {ImageAlbumFragment.class, VideoAlbumFragment.class, AudioAlbumFragment.class};
        String[] names = {"Camera", "Movies", "Album One"};
        for (int i = 0; i < 3; i++) {
            bottom.findViewById(tabs[i][0]).performClick();
            idle();
            Fragment shown = content(activity);
            assertEquals(albums[i], shown.getClass());
            assertEquals(tabs[i][1], nav.getCheckedItem().getItemId());
            assertEquals(Arrays.asList(names[i]), cells(activity, 1, R.id.album_name));

            // Selecting the current tab again, by code or by click, must keep the same fragment
            // instance, its album and the selected tab.
            bottom.setSelectedItemId(tabs[i][0]);
            idle();
            assertSame(shown, content(activity));
            assertEquals(Arrays.asList(names[i]), cells(activity, 1, R.id.album_name));
            bottom.findViewById(tabs[i][0]).performClick();
            idle();
            assertSame(shown, content(activity));
            assertEquals(tabs[i][0], bottom.getSelectedItemId());
        }

        // Choosing Videos from the drawer must move the bottom bar, the content fragment and the
        // drawer's check together.
        nav.getMenu().performIdentifierAction(R.id.nav_video, 0);
        idle();
        assertEquals(R.id.bottom_videos, bottom.getSelectedItemId());
        assertEquals(VideoAlbumFragment.class, content(activity).getClass());
        assertEquals(R.id.nav_video, nav.getCheckedItem().getItemId());
        assertEquals(Arrays.asList("Movies"), cells(activity, 1, R.id.album_name));
    }

    /** Share, web, cast screen, help, then rate with a low rating's feedback by e-mail. */
    @Test
    public void drawerActions() throws Exception {
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // Share sends plain text with a store link built from the package name.
        drawer(activity, R.id.nav_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Hey! check out this beautiful app at: https://play.google.com/store/apps/details?id="
                + activity.getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));

        drawer(activity, R.id.nav_web);
        next(activity, WebViewActivity.class);
        // Once the cast screen has started, idling the looper must not start anything more.
        drawer(activity, R.id.nav_cast);
        next(activity, CastScreenActivity.class);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        drawer(activity, R.id.nav_help);
        next(activity, HelpActivity.class);

        // A one-star rating with typed feedback turns the submit into a chooser. The chooser wraps
        // a send intent carrying the feedback address and the typed text, and the gallery
        // finishes.
        drawer(activity, R.id.nav_rate);
        Dialog rating = ShadowDialog.getLatestDialog();
        assertTrue(rating instanceof RatingDialog && rating.isShowing());
        ((RatingBar) rating.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_rating_bar)).setRating(1);
        ((EditText) rating.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_feedback)).setText("Too slow");
        rating.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_button_feedback_submit).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Arrays.asList("feedback@mail.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("Too slow", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(activity.isFinishing());
    }

    /** Device dialog lists both TVs, connects (default image, icon), marks, disconnects; help. */
    @Test
    public void deviceDialogConnectsMarksDisconnectsAndHelps() throws Exception {
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // Before any connection the cast menu item shows the plain cast icon.
        assertEquals(R.drawable.cast, icon(activity));
        drawer(activity, R.id.nav_devices);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = devices(dialog);
        // Row 1 is Living Room, since devices() has already checked the order Bedroom, Living
        // Room.
        list.performItemClick(list.getChildAt(1), 1, 1);
        ConnectableDevice tv = app.getDevice();
        assertEquals(LIVING_ROOM, tv.getFriendlyName());
        assertFalse(dialog.isShowing());
        assertTrue(waitFor(() -> tvs.currentUri(LIVING_ROOM) != null));
        // The cast URI is the phone's address from Utils.getIpAddress, then port 12345, then the
        // default image's path.
        assertEquals(Utils.getIpAddress(app) + ":12345" + Constants.DEFAULT_IMAGE, tvs.currentUri(LIVING_ROOM));
        // The icon changes asynchronously once the connection is reported.
        assertTrue(waitFor(() -> icon(activity) == R.drawable.connectedwhite));

        // Opening the connected menu item again shows the dialog with the connected marker on row
        // 1 only.
        activity.onOptionsItemSelected(activity.connectedMenu);
        dialog = ShadowDialog.getLatestDialog();
        list = devices(dialog);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.connected).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.connected).getVisibility());
        // Disconnecting clears the app's device, disconnects the TV and restores the cast icon.
        dialog.findViewById(R.id.disconnectButton).performClick();
        idle();
        assertNull(app.getDevice());
        assertFalse(tv.isConnected());
        assertEquals(R.drawable.cast, icon(activity));

        drawer(activity, R.id.nav_devices);
        // The info icon opens a help dialog. Its supported-devices entry opens a second dialog
        // holding the supported_devices_list text, and its help layout starts HelpActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.infoIcon).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        help.findViewById(R.id.supportedDevices).performClick();
        Dialog supported = ShadowDialog.getLatestDialog();
        assertNotSame(help, supported);
        assertTrue(supported.isShowing() && hasText(supported.getWindow().getDecorView(),
                activity.getString(R.string.supported_devices_list)));
        help.findViewById(R.id.helpLayout).performClick();
        next(activity, HelpActivity.class);
    }

    /** A tap made before the interstitial has answered opens its screen once. */
    @Test
    public void tapBeforeAdAnswersOpensOnce() throws Exception {
        file("Camera/a.png", 1);
        file("Movies/clip.mp4", 1);
        file("Music/Album One/song.mp3", 1);
        // The activity is resumed but visible() is not yet called; the cast screen is chosen at
        // this point and must still open exactly once.
        ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class).create().start().resume();
        GalleryActivity activity = controller.get();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_cast, 0);
        assertOpenedOnce(activity, CastScreenActivity.class);
        // The window is made visible before the folder taps.
        controller.visible();
        for (int tab : new int[]{R.id.bottom_image, R.id.bottom_videos, R.id.bottom_audio}) {
            GridView grid = openFolder(activity, tab);
            // The cell comes fresh from the adapter. The image folder takes an item click, and the
            // video and music folders take a click on the thumbnail.
            View cell = grid.getAdapter().getView(0, null, grid);
            if (tab == R.id.bottom_image) {
                grid.performItemClick(cell, 0, 0);
            } else {
                cell.findViewById(R.id.media_photo_image).performClick();
            }
            assertOpenedOnce(activity, tab == R.id.bottom_image ? ImageDisplayActivity.class : VideoDisplayActivity.class);
        }
    }

    /** A folder on screen when the gallery is recreated, also in a new process, comes back. */
    @Test
    public void folderSurvivesRecreation() throws Exception {
        file("Camera/a.png", 1);
        file("Movies/clip.mp4", 1);
        file("Music/Album One/song.mp3", 1);
        // Each tab gets a fresh gallery with that tab's folder open.
        for (int tab : new int[]{R.id.bottom_image, R.id.bottom_videos, R.id.bottom_audio}) {
            ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class).setup();
            openFolder(controller.get(), tab);
            idle();
            // a new process has no album loaded yet
            ImageAlbumFragment.albumsSorted = null;
            ImageFolderFragment.photos = new ArrayList<>();
            controller.recreate();
            assertEquals(ImageAlbumFragment.class, content(controller.get()).getClass());
        }
    }

    /** A TV switched away from, or left by a closed viewer, hears nothing more from that screen. */
    @Test
    public void screensLetGoOfTvsTheyLeft() throws Exception {
        mediaFile("Camera/a.png");
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        drawer(activity, R.id.nav_devices);
        ListView list = devices(ShadowDialog.getLatestDialog());
        // Connects Living Room, then switches the gallery to Bedroom; each switch waits for one
        // cast to reach the TV.
        list.performItemClick(list.getChildAt(1), 1, 1);
        ConnectableDevice livingRoom = app.getDevice();
        assertTrue(waitFor(() -> casts(LIVING_ROOM) == 1));
        drawer(activity, R.id.nav_devices);
        list = devices(ShadowDialog.getLatestDialog());
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(waitFor(() -> casts(BEDROOM) == 1));
        // Living Room connecting again must not cause another cast; Bedroom's count must stay at
        // one.
        reconnect(livingRoom);
        assertEquals(1, casts(BEDROOM));

        // The viewer casts to Living Room, making two casts there. After the viewer is destroyed,
        // a reconnect must leave that count at 2.
        ActivityController<ImageDisplayActivity> viewer = Robolectric.buildActivity(ImageDisplayActivity.class,
                new Intent(app, ImageDisplayActivity.class).putExtra("Key_FolderID", 0).putExtra("Key_ID", 0)).setup();
        shadowOf(viewer.get()).clickMenuItem(R.id.icon_cast);
        list = devices(ShadowDialog.getLatestDialog());
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(waitFor(() -> casts(LIVING_ROOM) == 2));
        viewer.pause().stop().destroy();
        reconnect(livingRoom);
        assertEquals(2, casts(LIVING_ROOM));
    }

    /** The TV is connected again, as another screen would; then time for any cast to reach it. */
    private static void reconnect(ConnectableDevice tv) throws Exception {
        tv.disconnect();
        tv.connect();
        assertTrue(waitFor(tv::isConnected));
        // The condition is never true, so the call serves as a 1.5-second pause; its result is
        // ignored.
        GalleryCastStart.waitFor(() -> false, 1500);
    }

    /** The files the TV was sent and fetched. */
    private int casts(String tv) {
        int n = 0;
        for (String line : tvs.log(tv)) {
            // Counts each log line containing "] SetAVTransportURI http", so two casts give 2.
            n += line.contains("] SetAVTransportURI http") ? 1 : 0;
        }
        return n;
    }

    /** The tab's only album opened: its folder's grid, whose interstitial has not answered yet. */
    private static GridView openFolder(GalleryActivity activity, int tab) throws Exception {
        // Opens the tab, then waits until its single album cell is laid out before tapping it.
        activity.findViewById(tab).performClick();
        cells(activity, 1, R.id.album_name);
        GridView grid = activity.findViewById(R.id.grid_view);
        // Image albums open on a grid item click, and video and music albums on a click on the
        // cell itself.
        if (tab == R.id.bottom_image) {
            grid.performItemClick(grid.getChildAt(0), 0, 0);
        } else {
            grid.getChildAt(0).performClick();
        }
        // Runs the pending fragment transaction, so the grid looked up next is the folder's and
        // not the album grid.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.findViewById(R.id.grid_view);
    }

    private static void assertOpenedOnce(GalleryActivity activity, Class<?> screen) {
        idle();
        // Exactly one start: the first queued intent is for the screen, and the queue is then
        // empty.
        assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private File file(String path, long seconds) throws Exception {
        File f = mediaFile(path);
        // setLastModified takes milliseconds, so seconds are multiplied by 1000; for example, 3
        // gives 3000.
        f.setLastModified(seconds * 1000);
        return f;
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(GalleryActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    private static Fragment content(GalleryActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static void drawer(GalleryActivity activity, int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static int icon(GalleryActivity activity) {
        // Robolectric records which drawable resource the icon came from, so it can be compared
        // with R.drawable ids.
        return shadowOf(activity.connectedMenu.getIcon()).getCreatedFromResId();
    }

    /** The dialog's device list once both TVs are in it, checked by name. */
    private static ListView devices(Dialog dialog) throws Exception {
        final ListView list = dialog.findViewById(R.id.devicesListView);
        // The wait's result is not asserted; the name check that follows reads the rows through
        // the adapter.
        waitFor(() -> list.getChildCount() == 2);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((ConnectableDevice) list.getItemAtPosition(i)).getFriendlyName());
        }
        assertEquals(Arrays.asList(BEDROOM, LIVING_ROOM), names);
        return list;
    }

    /** The given view's text of each cell of the grid on screen, once it shows n cells. */
    private static List<String> cells(GalleryActivity activity, int n, int id) throws Exception {
        // The grid is looked up on every poll because a new fragment may have replaced it. The
        // wait needs n items and n laid-out children, so getChildAt works for each index below.
        waitFor(() -> {
            GridView g = activity.findViewById(R.id.grid_view);
            return g != null && g.getCount() == n && g.getChildCount() == n;
        });
        GridView grid = activity.findViewById(R.id.grid_view);
        assertEquals(n, grid.getChildCount());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            View v = grid.getChildAt(i).findViewById(id);
            // A view that is not text reports whether the id was found in the cell; for example,
            // album_image gives "true".
            texts.add(v instanceof TextView ? ((TextView) v).getText().toString() : String.valueOf(v != null));
        }
        return texts;
    }

    /**
     * Depth-first search of the view tree for a TextView holding exactly this text.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
