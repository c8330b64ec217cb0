/*
 * Runs the app's main gallery screen and its cast-device connection. A drawer and a bottom bar
 * both switch the content frame between image, video and audio album fragments; the drawer item
 * handlers select the matching bottom tab so only the bottom listener swaps fragments. The drawer
 * also opens other screens, sharing, rating and a device picker, and the cast screen is reached
 * through an interstitial ad when one is loaded. The current device, launch session and media
 * control live in the application object: they are read in onCreate and written back whenever a
 * device is connected or dropped. The activity listens to discovery events, which edit the list
 * adapter built by the device dialog, and to device events, which swap the toolbar cast icon and
 * start or stop the default image on the receiver.
 */
package com.obvorix.dlnaupnp.ui.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obvorix.dlnaupnp.GalleryCast;
import com.obvorix.dlnaupnp.R;
import com.obvorix.dlnaupnp.adapter.CastedListDeviceAdapter;
import com.obvorix.dlnaupnp.ui.fragment.AudioAlbumFragment;
import com.obvorix.dlnaupnp.ui.fragment.ImageAlbumFragment;
import com.obvorix.dlnaupnp.ui.fragment.VideoAlbumFragment;
import com.obvorix.dlnaupnp.utilities.Constants;
import com.obvorix.dlnaupnp.utilities.PlayMediaFiles;
import com.obvorix.dlnaupnp.utilities.Utils;
import com.codemybrainsout.ratingdialog.RatingDialog;
import com.connectsdk.core.Util;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.sessions.LaunchSession;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.List;

/**
 * Serves as its own drawer listener, discovery listener and device connection listener, so all
 * those callbacks share the fields below.
 */
public class GalleryActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, DiscoveryManagerListener, ConnectableDeviceListener {

    private DrawerLayout drawer;
    private ActionBarDrawerToggle toggle;
    private NavigationView navigationView;
    private Toolbar toolbar;
    /**
     * Album fragment last placed in the content frame; both navigation handlers test its type so
     * reselecting the album already shown does nothing.
     */
    public Fragment currentFragment;
    private BottomNavigationView mBottomNavigationView;
    private FragmentTransaction mFragmentTransaction;
    private static final String LOG = "GALLERY_ACTIVITY";
    /**
     * Toolbar cast item found in onCreateOptionsMenu; the dialog's disconnect button and the
     * device callbacks switch its icon between connected and plain cast.
     */
    protected MenuItem connectedMenu;
    /**
     * Always holds this activity; the same reference is passed to every addListener and
     * removeListener call so they pair up.
     */
    private ConnectableDeviceListener mConnectableDeviceListener;
    /**
     * Rebuilt each time the device dialog opens; discovery callbacks insert, remove and clear its
     * rows.
     */
    private CastedListDeviceAdapter mCastedListDeviceAdapter;
    /**
     * Device being used for casting, mirrored in the application object; null while none is
     * chosen.
     */
    public ConnectableDevice mConnectableDevice;
    private LaunchSession mLaunchSession;
    private MediaControl mMediaControl;
    /**
     * Created in initView; starts the default image when a device becomes ready and stops it on
     * disconnect.
     */
    private PlayMediaFiles mPlayMediaFiles;
    private FrameLayout adContainerView;
    private AdView adView;
    /**
     * Loaded in onCreate and reloaded after each close, so it is shown on a cast tap only when a
     * load has finished.
     */
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        // The banner view is built in code and placed in the layout's container before its size is
        // worked out and a load is requested.
        adContainerView = findViewById(R.id.banner_container);
        adView = new AdView(this);
        adView.setAdUnitId(Constants.ADS_ADMOB_BANNER_ID);
        adContainerView.addView(adView);
        loadBanner();
        // Loading at startup gives the interstitial time to be ready before the first cast tap.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(Constants.ADS_ADMOB_FULLSCREEN_ID);
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mConnectableDeviceListener = this;
        // Restores the shared connection state, so a device connected before this activity was
        // created still counts as current here and in the toolbar icon.
        mConnectableDevice = ((GalleryCast) getApplicationContext()).getDevice();
        mLaunchSession = ((GalleryCast) getApplicationContext()).getMediaSession();
        mMediaControl = ((GalleryCast) getApplicationContext()).getMediaControl();
        initView();
    }

    /**
     * Sets the adaptive size before calling loadAd, since the ad view needs a size before it can
     * load.
     */
    private void loadBanner() {
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
    }

    /**
     * Converts the screen width from pixels to density-independent units for the adaptive banner:
     * 1080 px at density 3.0 gives 360, and 1080 px at 2.625 gives 411.43, cut down to 411 by the
     * int cast.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void initView() {
        String title = getResources().getString(R.string.app_name);
        // Runs first because the drawer toggle below is built on the toolbar that this sets.
        setUpToolBar(title);
        drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        mBottomNavigationView = findViewById(R.id.bottom_navigation);
        // The listener is attached and navigationView is found before the image tab is selected,
        // so that selection runs the listener and loads the image album as the first content.
        mBottomNavigationView.setOnNavigationItemSelectedListener(navigationItemSelectedListener);
        mBottomNavigationView.setSelectedItemId(R.id.bottom_image);
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Aligns the toolbar's drawer indicator with the drawer's current open or closed state.
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);

        mPlayMediaFiles = new PlayMediaFiles();
    }

    public void setUpToolBar(String title) {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
    }

    /**
     * Returns true after a swap so the tapped tab shows as selected. It returns false when the
     * album of that type is already shown, and for any other item id.
     */
    BottomNavigationView.OnNavigationItemSelectedListener navigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.bottom_image:
                    if (!(currentFragment instanceof ImageAlbumFragment)) {
                        currentFragment = new ImageAlbumFragment();
                        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
                        // replace removes whatever fragment fills the content frame; the
                        // transaction is never added to a back stack, so pressing back does not
                        // return to the previous album.
                        mFragmentTransaction.replace(R.id.content, currentFragment);
                        mFragmentTransaction.commit();
                        // Keeps the drawer's checked item matching the bottom tab, including when
                        // the swap was started from the drawer.
                        navigationView.setCheckedItem(R.id.nav_image);
                        return true;
                    }
                    break;
                case R.id.bottom_videos:
                    if (!(currentFragment instanceof VideoAlbumFragment)) {
                        currentFragment = new VideoAlbumFragment();
                        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
                        mFragmentTransaction.replace(R.id.content, currentFragment);
                        mFragmentTransaction.commit();
                        navigationView.setCheckedItem(R.id.nav_video);
                        return true;
                    }
                    break;
                case R.id.bottom_audio:
                    if (!(currentFragment instanceof AudioAlbumFragment)) {
                        currentFragment = new AudioAlbumFragment();
                        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
                        mFragmentTransaction.replace(R.id.content, currentFragment);
                        mFragmentTransaction.commit();
                        navigationView.setCheckedItem(R.id.nav_audio);
                        return true;
                    }
            }
            return false;
        }
    };

    /**
     * Sends a plain-text share intent whose text ends with a store-listing address built from this
     * app's package name, so the address matches any build of the app.
     */
    public void share() {
        Intent mIntent = new Intent();
        mIntent.setAction(Intent.ACTION_SEND);
        String message = "https://play.google.com/store/apps/details?id=" + getPackageName();
        mIntent.putExtra(Intent.EXTRA_TEXT, "Hey! check out this beautiful app at: "+ message);
        mIntent.setType("text/plain");
        startActivity(mIntent);
    }

    /**
     * Whatever feedback text the rating form submits is passed to sendFeedBack.
     */
    public void rateUsDialog() {
        RatingDialog ratingDialog = new RatingDialog.Builder(this)
                .threshold(3)
                .session(1)
                .positiveButtonTextColor(R.color.colorPrimaryDark)
                .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
                    @Override
                    public void onFormSubmitted(String feedback) {
                        sendFeedBack(feedback);
                    }
                })
                .build();

        ratingDialog.show();
    }

    protected void sendFeedBack(String feedback) {
        String recipientEmail = "feedback@mail.example";
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipientEmail});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback to Gallery Cast App");
        emailIntent.putExtra(Intent.EXTRA_TEXT, feedback);
        try {
            // Wrapping the intent in a chooser lets the user pick a mail app; if no activity can
            // take it, the exception below shows a toast, and finish is skipped because
            // startActivity threw first.
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            finish();
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "There is no email client installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The album items never swap fragments here: they select the matching bottom tab, whose
     * listener does the swap and checks the drawer item. Each of the other items starts its own
     * screen, dialog or intent. The drawer is closed whichever item was tapped.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_image) {
            if (!(currentFragment instanceof ImageAlbumFragment)) {
                mBottomNavigationView.setSelectedItemId(R.id.bottom_image);
            }
        }
        if (id == R.id.nav_video) {
            if (!(currentFragment instanceof VideoAlbumFragment)) {
                mBottomNavigationView.setSelectedItemId(R.id.bottom_videos);
            }
        }
        if (id == R.id.nav_audio) {
            if (!(currentFragment instanceof AudioAlbumFragment)) {
                mBottomNavigationView.setSelectedItemId(R.id.bottom_audio);
            }
        }
        if (id == R.id.nav_web) {
            Intent intent = new Intent(GalleryActivity.this, WebViewActivity.class);
            startActivity(intent);
        }
        if (id == R.id.nav_cast) {
            // Captured before the ad is shown, so the listener below knows whether this tap is
            // waiting on an ad or has already opened the cast screen.
            final boolean adShown = mInterstitialAd.isLoaded();
            if (adShown) {
                mInterstitialAd.show();
            } else {
                Intent intent = new Intent(GalleryActivity.this, CastScreenActivity.class);
                startActivity(intent);
            }

            // The listener is set again on every cast tap. Closing the ad loads a new one, so a
            // later tap can show an ad again. A failed load opens the screen only while this tap
            // waits on its ad: not after it opened at once, nor for the reload after the close.
            mInterstitialAd.setAdListener(new AdListener() {
                // Set once this ad has closed, so a failure of the reload started in onAdClosed
                // does not open the cast screen a second time.
                private boolean closed;

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    if (!adShown || closed) return;
                    Intent intent = new Intent(GalleryActivity.this, CastScreenActivity.class);
                    startActivity(intent);
                }

                @Override
                public void onAdClosed() {
                    closed = true;
                    // Reloads before opening the cast screen, so the next cast tap may find an ad
                    // ready.
                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
                    Intent intent = new Intent(GalleryActivity.this, CastScreenActivity.class);
                    startActivity(intent);
                }
            });

        }
        if (id == R.id.nav_devices) {
            listCastDeviceDialog();
        }
        if (id == R.id.nav_help) {
            Intent intent = new Intent(GalleryActivity.this, HelpActivity.class);
            startActivity(intent);
        }
        if (id == R.id.nav_share) {
            share();
        }
        if (id == R.id.nav_rate) {
            rateUsDialog();
        }
        // Returning false leaves the drawer's checked state as set by the bottom listener, rather
        // than marking items such as share or rate as checked.
        drawer.closeDrawer(GravityCompat.START);
        return false;
    }

    @Override
    public void onBackPressed() {
        // Closing the drawer ends the handling of this press.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // The toolbar cast icon opens the same device dialog as the drawer's devices item.
        if (id == R.id.icon_cast) {
            listCastDeviceDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gallery_menu, menu);
        // Kept in a field so device callbacks and the disconnect button can change its icon later.
        connectedMenu = menu.findItem(R.id.icon_cast);
        // Checked each time the menu is rebuilt, and onResume calls invalidateOptionsMenu, so the
        // icon matches the current connection on returning to this screen.
        if ((mConnectableDevice != null) && mConnectableDevice.isConnected()) {
            connectedMenu.setIcon(R.drawable.connectedwhite);
        }
        return true;
    }

    public void listCastDeviceDialog() {
        // The activity is registered with the shared discovery manager each time the dialog opens,
        // until onDestroy, so add, update and remove events reach the adapter built below.
        DiscoveryManager.getInstance().addListener(this);
        final Dialog mConnectingDialog = new Dialog(this, R.style.DialogTheme);
        mConnectingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mConnectingDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        mConnectingDialog.setCancelable(true);
        mConnectingDialog.setContentView(R.layout.custom_listdevices);
        ImageView mInfoIcon = mConnectingDialog.findViewById(R.id.infoIcon);
        mInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                help();
            }
        });
        Button mCancelButton = mConnectingDialog.findViewById(R.id.cancelButton);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mConnectingDialog.dismiss();
            }
        });
        ListView mListDevices = mConnectingDialog.findViewById(R.id.devicesListView);
        // A new adapter is built for each dialog and given the current device; discovery callbacks
        // fill it from here on.
        mCastedListDeviceAdapter = new CastedListDeviceAdapter(this, mConnectableDevice);
        mListDevices.setAdapter(mCastedListDeviceAdapter);
        // When the list starts empty the placeholder text is made visible and set as the list's
        // empty view, so the ListView hides it once discovery adds a row.
        if (mCastedListDeviceAdapter.getCount() == 0) {
            TextView emptyText = mConnectingDialog.findViewById(R.id.empty);
            emptyText.setVisibility(View.VISIBLE);
            mListDevices.setEmptyView(emptyText);
        }
        Button mDisConnectButton = mConnectingDialog.findViewById(R.id.disconnectButton);
        // The disconnect button is shown on every opening; its handler checks whether there is a
        // connected device.
        mDisConnectButton.setVisibility(View.VISIBLE);
        mDisConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A toast is shown both when no device is chosen and when the chosen one is not
                // connected.
                if (mConnectableDevice != null) {
                    if (mConnectableDevice.isConnected()) {
                        Log.d(LOG, "Disconnecting from same device");
                        // The icon change, snackbar and menu rebuild are posted to the UI thread
                        // before the device is disconnected and the shared state is cleared.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                connectedMenu.setIcon(R.drawable.cast);
                                Snackbar.make(drawer, "Disconnected from " + mConnectableDevice.getFriendlyName(), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                invalidateOptionsMenu();
                            }
                        });
                        mConnectableDevice.disconnect();
                        // Removes this activity as the device's listener and clears the session,
                        // control and device in the application object, so no screen treats it as
                        // current any longer.
                        mConnectableDevice.removeListener(mConnectableDeviceListener);
                        ((GalleryCast) getApplicationContext()).setMediaSession(null);
                        ((GalleryCast) getApplicationContext()).setMediaControl(null);
                        ((GalleryCast) getApplicationContext()).setDevice(null);
                        mCastedListDeviceAdapter.notifyDataSetChanged();
                        mConnectingDialog.dismiss();
                    } else {
                        Toast.makeText(getApplicationContext(), "Device not connected", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Device not connected", Toast.LENGTH_SHORT).show();
                }
            }
        });

        mListDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Disconnects the old device and clears the shared state before switching; the old
                // device keeps this listener until onDeviceDisconnected sees it is no longer the
                // current device.
                if (mConnectableDevice != null) {
                    if (mConnectableDevice.isConnected()) {
                        mConnectableDevice.disconnect();
                        ((GalleryCast) getApplicationContext()).setMediaSession(null);
                        ((GalleryCast) getApplicationContext()).setMediaControl(null);
                        ((GalleryCast) getApplicationContext()).setDevice(null);
                    }
                }
                Log.d(LOG, "Connecting from different device");
                // The tapped row's device becomes current and is stored in the application object
                // before connecting.
                mConnectableDevice = (ConnectableDevice) parent.getItemAtPosition(pos);
                ((GalleryCast) getApplicationContext()).setDevice(mConnectableDevice);
                // The listener is added before connect so onDeviceReady, onDeviceDisconnected and
                // onConnectionFailed for this device reach this activity.
                mConnectableDevice.addListener(mConnectableDeviceListener);
                mConnectableDevice.connect();
                mCastedListDeviceAdapter.notifyDataSetChanged();
                mConnectingDialog.dismiss();
            }
        });
        mConnectingDialog.show();
    }

    @Override
    public void onDeviceAdded(DiscoveryManager manager, final ConnectableDevice device) {
        Log.d(LOG, "Discovery Added");
        // Discovery callbacks may arrive off the main thread, so each change to the adapter is
        // posted to the UI thread.
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                // Events that arrive before any dialog has built an adapter are dropped.
                if (mCastedListDeviceAdapter != null) {
                    // Keep the list sorted by name; a device with a known IP replaces its old entry
                    int insertPos = -1;
                    for (int i = 0; i < mCastedListDeviceAdapter.getCount(); i++) {
                        ConnectableDevice currentDevice = mCastedListDeviceAdapter.getItem(i);
                        String newName = device.getFriendlyName();
                        String currentName = currentDevice.getFriendlyName();
                        // A device with no friendly name is sorted by its model name instead, on
                        // both sides of the comparison.
                        if (newName == null) {
                            newName = device.getModelName();
                        }
                        if (currentName == null) {
                            currentName = currentDevice.getModelName();
                        }
                        if (currentDevice.getIpAddress().equals(device.getIpAddress())) {
                            mCastedListDeviceAdapter.remove(currentDevice);
                            // The replacement goes back at the same index, so the list keeps its
                            // order and does not grow.
                            mCastedListDeviceAdapter.insert(device, i);
                            return;
                        }
                        // Inserts before the first entry whose name sorts after the new one,
                        // ignoring case. With entries Bedroom, Kitchen and a new Den: Den sorts
                        // after Bedroom, then before Kitchen, so insertPos becomes 1 and Den lands
                        // between them. If no entry sorts after it, it is added at the end.
                        if (newName.compareToIgnoreCase(currentName) < 0) {
                            insertPos = i;
                            break;
                        }
                    }
                    if (insertPos != -1) {
                        mCastedListDeviceAdapter.insert(device, insertPos);
                    } else {
                        mCastedListDeviceAdapter.add(device);
                    }
                }
            }
        });
    }

    @Override
    public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
        Util.runOnUI(new Runnable() {
            public void run() {
                // Only redraws the rows, so a changed name or connection state is shown; the row
                // order is not sorted again.
                mCastedListDeviceAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onDeviceRemoved(DiscoveryManager manager, final ConnectableDevice device) {
        Util.runOnUI(new Runnable() {
            public void run() {
                // Drops that device's row from the open list.
                mCastedListDeviceAdapter.remove(device);
            }
        });
    }

    @Override
    public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
        Util.runOnUI(new Runnable() {
            public void run() {
                Log.d(LOG, "Discovery Failed");
                // A failed discovery empties the list shown in the dialog.
                mCastedListDeviceAdapter.clear();
            }
        });
    }

    /**
     * Shows a help dialog with two rows and a cancel text. The supported-devices row opens a
     * second dialog on top of this one, and the help row starts the help screen without dismissing
     * the dialog.
     */
    public void help() {
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.alertdialog_help);
        LinearLayout supportedDevices = dialog.findViewById(R.id.supportedDevices);
        supportedDevices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog supportedDevicesDialog = new Dialog(GalleryActivity.this, R.style.DialogTheme);
                supportedDevicesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                supportedDevicesDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                supportedDevicesDialog.setCancelable(true);
                supportedDevicesDialog.setContentView(R.layout.layout_supporteddevices);
                supportedDevicesDialog.show();
            }
        });
        LinearLayout helpLayout = dialog.findViewById(R.id.helpLayout);
        helpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GalleryActivity.this, HelpActivity.class);
                startActivity(intent);
            }
        });
        TextView textView = dialog.findViewById(R.id.cancelText);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(LOG, "ON_PAUSE");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(LOG, "ON_RESUME");
        // Rebuilds the options menu so onCreateOptionsMenu sets the cast icon for the current
        // connection state.
        invalidateOptionsMenu();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(LOG, "ON_RESTART");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(LOG, "ON_DESTROY");
        // The discovery manager is a shared instance that outlives this activity, so the activity
        // removes itself here, after being added each time the device dialog opened.
        DiscoveryManager.getInstance().removeListener(this);
        if (mConnectableDevice != null) {
            mConnectableDevice.removeListener(mConnectableDeviceListener);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(LOG, "ON_START");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(LOG, "ON_STOP");
    }

    @Override
    public void onDeviceReady(ConnectableDevice device) {
        Log.d(LOG, "DEVICE_READY");
        // Saves the ready device's id in shared preferences under the key deviceid.
        Prefs.putString("deviceid", device.getId());
        connectedMenu.setIcon(R.drawable.connectedwhite);
        invalidateOptionsMenu();
        // The address joins this phone's IP address, Constants.PORT and the default image path; it
        // is cast to mConnectableDevice, the current device, rather than to the device passed in.
        String iconUrl = Utils.getIpAddress(getApplicationContext()) + ":" + Constants.PORT + Constants.DEFAULT_IMAGE;
        mPlayMediaFiles.start(mConnectableDevice, iconUrl, Constants.IMAGE, Constants.DEFAULT_TITLE, Constants.DEFAULT_DESCRIPTION, getApplicationContext());
        // Redraws the device rows so the newly connected device shows as connected.
        mCastedListDeviceAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDeviceDisconnected(ConnectableDevice device) {
        Log.d(LOG, "DEVICE_DISCONNECTED");
        // Puts the plain cast icon back and rebuilds the menu.
        connectedMenu.setIcon(R.drawable.cast);
        invalidateOptionsMenu();
        Prefs.getString("deviceid", "1234");
        // Stops the media started in onDeviceReady, then refreshes the list so the entry no longer
        // shows as connected. A device switched away from is no longer listened to.
        mPlayMediaFiles.stop();
        mCastedListDeviceAdapter.notifyDataSetChanged();
        if (device != mConnectableDevice) {
            device.removeListener(mConnectableDeviceListener);
        }
    }

    @Override
    public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {
        // Pairing requests are only logged; nothing prompts the user here.
        Log.d(LOG, "DEVICE_PAIRING_REQUIRED");
    }

    @Override
    public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {
        // Capability changes are only logged.
        Log.d(LOG, "DEVICE_CAPABILITY_UPDATED");
    }

    @Override
    public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
        Log.d(LOG, "DEVICE_CONNECTION_FAILED");
        // Drops the listener and clears the current device in this activity, so the toolbar check
        // in onCreateOptionsMenu and the disconnect button both treat it as having no device.
        if (mConnectableDevice != null) {
            mConnectableDevice.removeListener(mConnectableDeviceListener);
            mConnectableDevice = null;
        }
    }
}
