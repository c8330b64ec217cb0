/*
 * Runs three activities under Robolectric and checks each by clicking its views and reading
 * shadows. Each activity is built through its whole start-up lifecycle by setup(). The checks
 * cover the web screen's address bar and Back handling, the cast screen's settings intent and its
 * fallback toast, and the help screen's toolbar, PDF view and up arrow.
 */
package com.obvorix.dlnaupnp.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.github.barteksc.pdfviewer.PDFView;
import com.obvorix.dlnaupnp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** Go loads the typed address (http:// added), an empty one only toasts; Back walks history first. */
    @Test
    public void webViewLoadsTypedAddress() {
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        WebView view = web.findViewById(R.id.web_view);
        EditText address = web.findViewById(R.id.et_address);
        // A blank-only address must load nothing and show the toast, so whitespace counts as
        // empty.
        address.setText("  ");
        web.findViewById(R.id.btn_go).performClick();
        assertNull(shadowOf(view).getLastLoadedUrl());
        assertEquals("Enter an address", ShadowToast.getTextOfLatestToast());
        address.setText("example.com");
        web.findViewById(R.id.btn_go).performClick();
        assertEquals("http://example.com", shadowOf(view).getLastLoadedUrl());
        // This address already has a scheme and must be loaded as typed, with no second prefix.
        address.setText("https://example.org/a");
        web.findViewById(R.id.btn_go).performClick();
        assertEquals("https://example.org/a", shadowOf(view).getLastLoadedUrl());
        // setCanGoBack only sets what the shadow answers. With history, Back must go back in the
        // web view once and leave the activity open.
        shadowOf(view).setCanGoBack(true);
        web.onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(web.isFinishing());
        // With no history, Back falls through to the default behaviour and finishes the activity.
        shadowOf(view).setCanGoBack(false);
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }

    /** The button opens the system cast settings, or toasts where there are none. */
    @Test
    public void castScreenOpensCastSettings() {
        CastScreenActivity cast = Robolectric.buildActivity(CastScreenActivity.class).setup().get();
        View button = cast.findViewById(R.id.btn_cast_screen);
        button.performClick();
        // Robolectric does not check by default that an intent resolves, so this first start is
        // simply recorded.
        assertEquals("android.settings.CAST_SETTINGS", shadowOf(cast).getNextStartedActivity().getAction());
        // From here an intent that no activity resolves fails to start, as on a device without
        // cast settings. The test then expects nothing recorded and the toast shown instead.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        button.performClick();
        assertNull(shadowOf(cast).getNextStartedActivity());
        assertEquals("Screen mirroring is not available on this device", ShadowToast.getTextOfLatestToast());
    }

    /** Help shows the PDF under a "Help" toolbar with an up arrow that closes it. */
    @Test
    public void helpShowsPdfAndUpCloses() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals("Help", ((Toolbar) help.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(View.VISIBLE, ((PDFView) help.findViewById(R.id.pdfv)).getVisibility());
        ActionBar bar = help.getSupportActionBar();
        // The mask keeps only the up flag, so other display options on the bar cannot break the
        // check.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // The up arrow arrives as a click on the home item. True means the activity handled it.
        assertTrue(shadowOf(help).clickMenuItem(android.R.id.home));
        assertTrue(help.isFinishing());
    }
}
