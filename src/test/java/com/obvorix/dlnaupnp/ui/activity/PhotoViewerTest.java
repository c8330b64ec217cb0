/*
 * Exercises ImageDisplayActivity end to end: a gallery is seeded with three photos, the viewer is
 * opened on one, and swipes, strip taps, pinches and flings are injected as synthetic touch events
 * on its ViewPager. Each shown photo is expected to be cast to the living-room TV as a URL on a
 * local server, and the cast icon must lead through device and help dialogs to HelpActivity.
 * open() must run before any other helper, since it sets viewer and pager, which swipe(), touch()
 * and assertShownAndCast() all use.
 */
package com.obvorix.dlnaupnp.ui.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obvorix.dlnaupnp.CastTestBase;
import com.obvorix.dlnaupnp.R;
import com.obvorix.dlnaupnp.holder.PhotoPreview;
import com.obvorix.dlnaupnp.ui.view.GestureImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class PhotoViewerTest extends CastTestBase {
    /**
     * Indexed as the gallery lists them: index 0 is the newest photo.
     */
    private final File[] files = new File[3];
    private ImageDisplayActivity viewer;
    private ViewPager pager;
    /**
     * Synthetic event clock for touch(): time advances 10 ms per event, down holds the start of
     * the current gesture.
     */
    private long time, down;

    /** The viewer opens on the tapped photo, casts each photo shown, swipes and strip taps. */
    @Test
    public void castsEachPhotoShownBySwipeAndStrip() throws Exception {
        connectLivingRoom();

        open(1);
        assertShownAndCast(1);
        swipe();
        assertShownAndCast(2);
        RecyclerView strip = viewer.findViewById(R.id.recycler_view);
        strip.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertShownAndCast(0);
    }

    /** A pinch zooms the photo without turning the page; a fling while zoomed moves it. */
    @Test
    public void pinchZoomsAndFlingMovesPhoto() throws Exception {
        open(0);
        GestureImageView image = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // Only the page scrolled into view starts at the pager's scroll position; off-screen
            // neighbours sit one page width away.
            if (page.getLeft() == pager.getScrollX()) {
                image = ((PhotoPreview) page).getImageView();
            }
        }
        touch(MotionEvent.ACTION_DOWN, 200);
        // The pointer index shifted into the action marks the second finger going down, giving two
        // pointers 100 px apart.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 300);
        touch(MotionEvent.ACTION_MOVE, 175, 325);
        // The fingers are now 200 px apart, twice the starting 100, so the zoom ends at 2x about
        // their midpoint x 250.
        touch(MotionEvent.ACTION_MOVE, 150, 350);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 350);
        touch(MotionEvent.ACTION_UP, 150);
        shadowOf(getMainLooper()).idle();
        assertEquals(2f, image.getScale(), 0.001f);
        // The pinch must be consumed by the image, so the page stays at 0.
        assertEquals(0, pager.getCurrentItem());

        touch(MotionEvent.ACTION_DOWN, 100);
        for (int x = 110; x <= 130; x += 10) {
            touch(MotionEvent.ACTION_MOVE, x);
        }
        // zoomed about x 250 the photo sits 90 px left; the drag moves it 30 px right
        assertEquals(-60f, image.getImageX(), 0.01f);
        touch(MotionEvent.ACTION_UP, 130);
        Bitmap bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        // The loop ends once the fling reaches x 160, or after 100 rounds of 20 ms of real time,
        // about 2 s; each round runs posted work and redraws the view.
        for (int i = 0; i < 100 && image.getImageX() < 160; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
            image.draw(new Canvas(bitmap));
        }
        // the fling carries it on to its right edge: (2 * 320 - 320) / 2
        assertEquals(160f, image.getImageX(), 0.01f);
        assertEquals(0, pager.getCurrentItem());
    }

    /** Cast icon -> device dialog, its info icon -> help dialog, help row -> HelpActivity. */
    @Test
    public void helpRowOfDeviceDialogOpensHelp() throws Exception {
        open(0);
        shadowOf(viewer).clickMenuItem(R.id.icon_cast);
        Dialog devices = ShadowDialog.getLatestDialog();
        ListView list = devices.findViewById(R.id.devicesListView);
        assertTrue(devices.isShowing());
        // Two entries are expected in the device list before the info icon is used.
        assertTrue(waitFor(() -> list.getCount() == 2));
        devices.findViewById(R.id.infoIcon).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertNotEquals(devices, help);
        assertTrue(help.isShowing());
        help.findViewById(R.id.helpLayout).performClick();
        next(viewer, HelpActivity.class);
    }

    /** Photos a, b, c (newest first) in Camera; Images tab -> Camera album -> the photo at index. */
    private void open(int index) throws Exception {
        String[] names = {"a", "b", "c"};
        for (int i = 0; i < 3; i++) {
            files[i] = mediaFile("Camera/" + names[i] + ".png");
            // Each photo is a second older than the one before, so a is newest and comes first in
            // the album.
            files[i].setLastModified(1600000000000L - i * 1000);
        }
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        GridView albums = gallery.findViewById(R.id.grid_view);
        assertTrue(waitFor(() -> albums.getCount() == 1));
        // The album grid and the photo grid share one view id, so after the click the same lookup
        // returns the photo grid.
        albums.performItemClick(albums.getAdapter().getView(0, null, albums), 0, 0);
        shadowOf(getMainLooper()).idle();
        GridView photos = gallery.findViewById(R.id.grid_view);
        assertEquals(3, photos.getCount());
        photos.performItemClick(photos.getAdapter().getView(index, null, photos), index, index);
        viewer = next(gallery, ImageDisplayActivity.class);
        shadowOf(getMainLooper()).idle();
        pager = viewer.findViewById(R.id.vp_base_app);
    }

    private void assertShownAndCast(int index) throws Exception {
        shadowOf(getMainLooper()).idle();
        assertEquals(index, pager.getCurrentItem());
        // The title counts from one, e.g. index 2 shows "3/3".
        assertEquals((index + 1) + "/3", ((Toolbar) viewer.findViewById(R.id.toolbar)).getTitle().toString());
        String url = "http://127.0.0.1:12345" + files[index].getAbsolutePath();
        // Waiting for a non-zero status separates a fetch that has not happened yet from a failed
        // one, which the next line then reports.
        assertTrue(waitFor(() -> url.equals(tvs.currentUri(LIVING_ROOM)) && tvs.lastFetchStatus(LIVING_ROOM) != 0));
        assertEquals(200, tvs.lastFetchStatus(LIVING_ROOM));
    }

    private void swipe() {
        // A 250 px leftward drag in 50 px steps over 70 ms, long and fast enough to turn to the
        // next page.
        touch(MotionEvent.ACTION_DOWN, 280);
        for (int x = 230; x >= 30; x -= 50) {
            touch(MotionEvent.ACTION_MOVE, x);
        }
        touch(MotionEvent.ACTION_UP, 30);
    }

    /** Sends an event with one pointer per x (all at y 200), 10 ms after the previous one. */
    private void touch(int action, float... xs) {
        // Pointer ids match their array index, so the second x is pointer 1 as the pointer-down
        // actions expect.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        time += 10;
        if (action == MotionEvent.ACTION_DOWN) {
            // Every event of one gesture must share its down time, so it is only reset on
            // ACTION_DOWN.
            down = time;
        }
        // The trailing arguments are meta state, button state, x and y precision 1, device id,
        // edge flags, source and flags.
        MotionEvent event = MotionEvent.obtain(down, time, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        pager.dispatchTouchEvent(event);
        event.recycle();
    }
}
