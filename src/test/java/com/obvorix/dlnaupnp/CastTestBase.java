package com.obvorix.dlnaupnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.obvorix.dlnaupnp.ui.fragment.ImageAlbumFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.StandInTv;

/**
 * What each job's test needs around the app: the phone's Wi-Fi and media store over a folder of
 * media files, and two stand-in TVs on loopback ("Living Room TV" on 127.0.0.1, "Bedroom TV" on
 * 127.0.0.2).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CastTestBase {
    public static final String LIVING_ROOM = "Living Room TV";
    public static final String BEDROOM = "Bedroom TV";

    @Rule
    public TemporaryFolder media = new TemporaryFolder();
    protected GalleryCast app;
    protected StandInTv tvs;

    @Before
    public void startHost() throws Exception {
        ImageAlbumFragment.albumsSorted = null;
        app = (GalleryCast) RuntimeEnvironment.getApplication();
        GalleryCastStart.host(app, media.getRoot(), true);
        tvs = GalleryCastStart.startTvs(LIVING_ROOM, BEDROOM);
    }

    @After
    public void stopTvs() {
        tvs.stop();
    }

    /** A media file under the media folder; photos are a real PNG. */
    protected File mediaFile(String path) throws Exception {
        File file = new File(media.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.copy(Paths.get("src/main/res/drawable/nophotos.png"), file.toPath());
        return file;
    }

    protected static boolean waitFor(GalleryCastStart.Condition condition) throws InterruptedException {
        return GalleryCastStart.waitFor(condition, 10000);
    }

    /** Connects the Living Room TV found by discovery and hands it to the app, as MainActivity does. */
    protected ConnectableDevice connectLivingRoom() throws Exception {
        assertTrue(waitFor(() -> DiscoveryManager.getInstance().getCompatibleDevices().containsKey("127.0.0.1")));
        ConnectableDevice tv = DiscoveryManager.getInstance().getCompatibleDevices().get("127.0.0.1");
        app.setDevice(tv);
        tv.connect();
        assertTrue(waitFor(tv::isConnected));
        return tv;
    }

    /** Asserts that the activity started the given screen next and brings that screen up. */
    protected static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started after " + from.getClass().getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
