/*
 * Tests VideoDisplayActivity as a remote control for a TV reached through the test base: media
 * lists are loaded from VideoModel or AudioModel, handed to the screen in its start intent, and
 * each button press is checked against the TV's request log, play state and fetch status. The
 * screen's elapsed-time view, the TV's reported positions and the log lines are all read as text
 * and compared in m:ss or h:mm:ss form. Without a connected TV nothing may reach either TV, and a
 * launch the TV refuses is retried once.
 */
package com.obvorix.dlnaupnp.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.obvorix.dlnaupnp.CastTestBase;
import com.obvorix.dlnaupnp.GalleryCastStart;
import com.obvorix.dlnaupnp.R;
import com.obvorix.dlnaupnp.model.AudioModel;
import com.obvorix.dlnaupnp.model.VideoModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.Locale;

public class RemoteControlTest extends CastTestBase {
    private static final String URL = "http://127.0.0.1:12345";
    private VideoDisplayActivity screen;
    /**
     * Set by the model loaders' callbacks; tests poll it until it is no longer null.
     */
    private List<?> loaded;

    /** The video is cast and every control drives the TV; previous/next walk the list. */
    @Test
    public void remoteControlDrivesTheTv() throws Exception {
        File one = mediaFile("Movies/one.mp4"), two = mediaFile("Movies/two.mp4");
        // A minute older puts two after one in the loaded list, so next moves from one to two.
        two.setLastModified(one.lastModified() - 60000);
        connectLivingRoom();
        open(videos(), 0, "video/*", one);
        assertTrue(waitFor(() -> "PLAYING".equals(tvs.state(LIVING_ROOM)) && app.getMediaControl() != null
                && tvs.lastFetchStatus(LIVING_ROOM) == 200));
        assertEquals(URL + one, tvs.currentUri(LIVING_ROOM));
        assertEquals("one.mp4", text(R.id.tv_name));
        // At the first item, previous keeps the same video; a null action means no TV request is
        // awaited.
        click(R.id.btn_previous, null);
        assertEquals("one.mp4", text(R.id.tv_name));
        assertTrue(waitFor(() -> shown() > 0));
        click(R.id.btn_pause, "Pause");
        assertEquals("PAUSED", tvs.state(LIVING_ROOM));
        assertTrue(waitFor(() -> text(R.id.tv_time).equals(lastPosition())));
        // Play resumes from the shown position, e.g. 7 s shown gives "Seek 0:00:07".
        assertEquals("Seek " + hms(shown()), click(R.id.btn_play, "Seek"));
        assertTrue(waitFor(() -> "PLAYING".equals(tvs.state(LIVING_ROOM))));
        // The first rewind is expected to seek to 0:00:00, while the later one, after more than
        // ten seconds, goes back exactly ten.
        assertEquals("Seek 0:00:00", click(R.id.btn_rewind, "Seek"));
        assertEquals("Seek " + hms(shown() + 10), click(R.id.btn_forward, "Seek"));
        assertTrue(waitFor(() -> shown() > 10));
        assertEquals("Seek " + hms(shown() - 10), click(R.id.btn_rewind, "Seek"));
        click(R.id.btn_stop, "Stop");
        assertEquals("STOPPED", tvs.state(LIVING_ROOM));
        screen.findViewById(R.id.btn_next).performClick();
        assertEquals("two.mp4", text(R.id.tv_name));
        assertTrue(waitFor(() -> (URL + two).equals(tvs.currentUri(LIVING_ROOM))
                && "PLAYING".equals(tvs.state(LIVING_ROOM))));
    }

    /** The song is cast as "audio/*"; a space in its path is percent-encoded. */
    @Test
    public void songIsCast() throws Exception {
        File song = mediaFile("Music/Album/so what.mp3");
        connectLivingRoom();
        AudioModel.setLoadallaudiomediainterface(songs -> loaded = songs);
        AudioModel.loadAllAudioMedia(app);
        assertTrue(waitFor(() -> loaded != null));
        open(loaded, 0, "audio/*", song);
        assertEquals("so what", text(R.id.tv_name));
        assertTrue(waitFor(() -> (URL + song.getPath().replace(" ", "%20")).equals(tvs.currentUri(LIVING_ROOM))
                && "PLAYING".equals(tvs.state(LIVING_ROOM)) && tvs.lastFetchStatus(LIVING_ROOM) == 200));
    }

    /** Without a connected TV the screen opens and its controls send nothing. */
    @Test
    public void withoutTvControlsDoNothing() throws Exception {
        File one = mediaFile("Movies/one.mp4");
        open(videos(), 0, "video/*", one);
        assertEquals("one.mp4", text(R.id.tv_name));
        for (int id : new int[]{R.id.btn_play, R.id.btn_pause, R.id.btn_forward, R.id.btn_rewind,
                R.id.btn_stop, R.id.btn_previous, R.id.btn_next}) {
            screen.findViewById(id).performClick();
        }
        // A condition that is never true turns this into a 1.5 s pause that lets any background
        // work run.
        GalleryCastStart.waitFor(() -> false, 1500);
        assertEquals("0:00", text(R.id.tv_time));
        // Each log prints as "[]" when empty, so both TVs must have received nothing.
        assertEquals("[][]", tvs.log(LIVING_ROOM) + "" + tvs.log(BEDROOM));
    }

    /** PlayMediaFiles retries once a launch the TV answered with "Internal Server Error". */
    @Test
    public void failedLaunchIsRetriedOnce() throws Exception {
        File one = mediaFile("Movies/one.mp4");
        connectLivingRoom();
        tvs.failNext(LIVING_ROOM, 500, 1);
        open(videos(), 0, "video/*", one);
        assertTrue(waitFor(() -> (URL + one).equals(tvs.currentUri(LIVING_ROOM))
                && "PLAYING".equals(tvs.state(LIVING_ROOM))));
        assertEquals("Internal Server Error", ShadowToast.getTextOfLatestToast());
        assertEquals("[TV Living Room TV] SetAVTransportURI -> 500", tvs.log(LIVING_ROOM).get(0));

        // This time every attempt is refused, so the count shows how many tries one launch makes.
        tvs.failNext(LIVING_ROOM, 500, 1000);
        open(videos(), 0, "video/*", one);
        GalleryCastStart.waitFor(() -> false, 2000);
        int refused = 0;
        for (String line : tvs.log(LIVING_ROOM)) {
            refused += line.endsWith("SetAVTransportURI -> 500") ? 1 : 0;
        }
        // One refusal from the first launch plus two from the second, an attempt and its single
        // retry, makes 3.
        assertEquals(3, refused);
    }

    private List<?> videos() throws Exception {
        VideoModel.setLoadallvideomediainterface(videos -> loaded = videos);
        VideoModel.loadAllVideoMedia(app);
        assertTrue(waitFor(() -> loaded != null));
        return loaded;
    }

    private void open(List<?> items, int position, String mime, File file) {
        // The list travels as a Serializable extra, so a list class that is not Serializable fails
        // the cast with ClassCastException.
        Intent intent = new Intent(app, VideoDisplayActivity.class)
                .putExtra("array_list", (Serializable) items).putExtra("position", position)
                .putExtra("mimetype", mime).putExtra("video_path", file.getPath());
        screen = Robolectric.buildActivity(VideoDisplayActivity.class, intent).setup().get();
    }

    /** Clicks the button and returns the TV's next log line starting with the action, if given. */
    private String click(int id, String action) throws Exception {
        int before = tvs.log(LIVING_ROOM).size();
        screen.findViewById(id).performClick();
        String[] line = new String[1];
        // The search starts at the log size taken before the click, so only lines the click caused
        // count.
        assertTrue(action == null || waitFor(() -> {
            List<String> log = tvs.log(LIVING_ROOM);
            for (String l : log.subList(before, log.size())) {
                if (l.startsWith("[TV " + LIVING_ROOM + "] " + action)) {
                    // Strips "[TV ", the room name and "] " (six characters besides the name),
                    // leaving e.g. "Seek 0:00:10".
                    line[0] = l.substring(LIVING_ROOM.length() + 6);
                    return true;
                }
            }
            return false;
        }));
        return line[0];
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Seconds the elapsed time view shows (m:ss). */
    private int shown() {
        String[] t = text(R.id.tv_time).split(":");
        // E.g. "1:05" gives 65.
        return Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]);
    }

    /** The TV's last reported position as m:ss. */
    private String lastPosition() {
        String last = null;
        for (String l : tvs.log(LIVING_ROOM)) {
            if (l.contains("GetPositionInfo")) last = l;
        }
        // Takes the number before the trailing " s" of the last position line, e.g. 65 gives
        // "1:05"; with no such line it is "0:00".
        int s = last == null ? 0 : Integer.parseInt(last.replaceAll(".* (\\d+) s$", "$1"));
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    private static String hms(int s) {
        // E.g. 3725 s gives "1:02:05".
        return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }
}
