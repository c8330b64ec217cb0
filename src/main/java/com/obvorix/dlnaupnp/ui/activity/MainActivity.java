/*
 * Lists the network media devices that the Connect SDK discovery manager finds, keeps them in a
 * list adapter roughly in name order, and connects to the one the user taps. Discovery callbacks
 * add, replace, refresh, remove or clear adapter entries on the UI thread, and a Wi-Fi supplicant
 * broadcast receiver shows or hides a no-connection message. A tap stores the device in the
 * application object, registers this activity as its listener and calls connect. When the device
 * reports ready, its id goes into preferences, a non-cancelable connecting dialog appears and a
 * default image URL is sent through PlayMediaFiles. Three seconds later the gallery screen
 * replaces this one, while an adaptive banner ad is loaded at creation.
 */
package com.obvorix.dlnaupnp.ui.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obvorix.dlnaupnp.GalleryCast;
import com.obvorix.dlnaupnp.R;
import com.obvorix.dlnaupnp.adapter.DevicesListAdapter;
import com.obvorix.dlnaupnp.utilities.Constants;
import com.obvorix.dlnaupnp.utilities.PlayMediaFiles;
import com.obvorix.dlnaupnp.utilities.Utils;
import com.connectsdk.core.Util;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.command.ServiceCommandError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.List;

public class MainActivity extends AppCompatActivity implements DiscoveryManagerListener, ConnectableDeviceListener {

    private final static String LOG = "MAIN_ACTIVITY";
    private TextView mNoInternetTextView;
    private DevicesListAdapter mDeviceListViewAdapter;
    private LinearLayout mLinearLayout;
    /**
     * The device last tapped. It is set by the list click listener and cleared on connection
     * failure, and onDeviceReady plays media on this field rather than on its own callback
     * argument.
     */
    private ConnectableDevice mConnectableDevice;
    private Dialog mConnectingDialog;
    /**
     * Holds this activity as a device listener so the lambda and the anonymous Runnables can
     * attach or detach it, and removeListener receives the same reference that addListener did.
     */
    private ConnectableDeviceListener mConnectableDeviceListener;
    /**
     * Created in initView and used by onDeviceReady and onDeviceDisconnected, so initView must run
     * before any device can connect.
     */
    private PlayMediaFiles mPlayMediaFiles;
    private ListView mDeviceListView;
    private FirebaseAnalytics mFirebaseAnalytics;
    private FrameLayout adContainerView;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registers with the DiscoveryManager singleton until onDestroy. Device callbacks can then
        // arrive off the main thread, which is why each one is wrapped in Util.runOnUI.
        DiscoveryManager.getInstance().addListener(this);
        mConnectableDeviceListener = this;
        IntentFilter networkIntent = new IntentFilter();
        networkIntent.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        // Paired with unregisterReceiver in onDestroy; the receiver listens only for supplicant
        // connection changes.
        registerReceiver(networkStateChangeReceiver, networkIntent);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        overridePendingTransition(R.anim.activity_alpha_action_in, 0);
        initView();
        // Gets a reference to the banner container in the layout.
        adContainerView = findViewById(R.id.banner_container);
        // Create an AdView and set the ad unit ID on it.
        adView = new AdView(this);
        // The ad unit id is set and the view is placed in its container before loadBanner, which
        // sizes the view and requests the ad.
        adView.setAdUnitId(Constants.ADS_ADMOB_BANNER_ID);
        adContainerView.addView(adView);
        loadBanner();
    }


    /** Displays an adaptive anchored banner ad, the full width of the device and as low as possible. */
    private void loadBanner() {
        // Create an banner ad request.
        AdRequest adRequest = new AdRequest.Builder().build();
        // Get the adaptive ad size.
        AdSize adSize = getAdSize();
        // Set the adaptive ad size on the ad view.
        adView.setAdSize(adSize);
        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    /**
     * Converts the screen width from pixels to density-independent units for the adaptive banner,
     * e.g. 1080 px at density 2.625 gives 411.43, which the int cast truncates to 411.
     */
    private AdSize getAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        float adWidthPixels = outMetrics.widthPixels;
        int adWidth = (int) (adWidthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void initView() {
        mDeviceListView = findViewById(R.id.devicesListView);
        mNoInternetTextView = findViewById(R.id.noInternetDevice);
        mLinearLayout = findViewById(R.id.button);
        // The adapter is created online and offline alike, so the devices that discovery finds
        // after Wi-Fi returns are listed; offline, the message shows until then.
        mDeviceListViewAdapter = new DevicesListAdapter(this);
        mDeviceListView.setAdapter(mDeviceListViewAdapter);
        // Network state is checked only once here; later changes reach the message through
        // networkStateChangeReceiver.
        if (!Utils.isNetworkConnected(this)) {
            mNoInternetTextView.setVisibility(View.VISIBLE);
            mNoInternetTextView.setText(R.string.no_internet_connection);
        }
        mDeviceListView.setOnItemClickListener((parent, view, position, id) -> {
            // The tapped adapter entry is kept in the field and handed to the application object
            // so that later screens can reach the chosen device.
            mConnectableDevice = (ConnectableDevice) parent.getItemAtPosition(position);
            ((GalleryCast) getApplicationContext()).setDevice(mConnectableDevice);
            // The listener is registered before connect() so that this activity is already
            // listening when the connection result is reported.
            mConnectableDevice.addListener(mConnectableDeviceListener);
            mConnectableDevice.connect();
        });
        mPlayMediaFiles = new PlayMediaFiles();

        // This button opens the gallery without connecting a device and finishes this activity, so
        // back does not return here.
        mLinearLayout.setOnClickListener(v -> {
            Intent intent = new Intent(MainActivity.this, GalleryActivity.class);
            startActivity(intent);
            finish();
        });
    }


    BroadcastReceiver networkStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
                // The extra defaults to false, so a broadcast without it is handled as a
                // disconnect and shows the message.
                if (intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false)) {
                    // Waits 2000 ms after the supplicant connects before hiding the message and
                    // redrawing the list; the no-argument Handler posts to the thread running
                    // onReceive.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mNoInternetTextView.setVisibility(View.GONE);
                            if (mDeviceListViewAdapter != null) {
                                mDeviceListViewAdapter.notifyDataSetChanged();
                            }
                        }
                    }, 2000);
                } else {
                    mNoInternetTextView.setVisibility(View.VISIBLE);
                    mNoInternetTextView.setText(R.string.no_internet_connection);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both listener and receiver registrations from onCreate are undone here, so no callback
        // reaches this activity after it is destroyed.
        DiscoveryManager.getInstance().removeListener(this);
        if (networkStateChangeReceiver != null) {
            unregisterReceiver(networkStateChangeReceiver);
        }
    }

    /**
     * Keeps the list ordered by name with replacement by IP. Example: with [Bedroom TV at .5,
     * Kitchen at .7], a new Den at .9 fails both checks at i=0 and index resets to -1, then sorts
     * before Kitchen at i=1 and is inserted there. A device at .7 would instead replace Kitchen at
     * index 1 whatever its name.
     */
    @Override
    public void onDeviceAdded(DiscoveryManager manager, final ConnectableDevice device) {
        Log.d(LOG, "DEVICE_ADDED");
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                mNoInternetTextView.setVisibility(View.GONE);
                if (mDeviceListViewAdapter != null) {
                    int index = -1;
                    for (int i = 0; i < mDeviceListViewAdapter.getCount(); i++) {
                        ConnectableDevice currentItem = mDeviceListViewAdapter.getItem(i);
                        // Names fall back to the model name when there is no friendly name; the
                        // comparison below sorts case-insensitively.
                        String deviceName = device.getFriendlyName() != null ? device.getFriendlyName() : device.getModelName();
                        String itemName = currentItem.getFriendlyName() != null ? currentItem.getFriendlyName() : currentItem.getModelName();

                        // A matching IP address is taken as the same device, so the new object
                        // replaces the old one at the same position instead of being sorted again.
                        if (currentItem.getIpAddress().equals(device.getIpAddress())) {
                            index = i;
                            mDeviceListViewAdapter.remove(currentItem);
                            mDeviceListViewAdapter.insert(device, index);
                            break;
                        }
                        index = i;
                        if (deviceName.compareToIgnoreCase(itemName) < 0) {
                            mDeviceListViewAdapter.insert(device, index);
                            break;
                        }
                        // Reset after each position so that, if the loop ends with no match and no
                        // earlier name, the device is appended at the end.
                        index = -1;
                    }

                    if (index == -1) {
                        mDeviceListViewAdapter.add(device);
                    }
                }
            }
        });
    }

    /**
     * Only redraws the rows; no entry is added or removed here.
     */
    @Override
    public void onDeviceUpdated(DiscoveryManager manager, final ConnectableDevice device) {
        Log.d(LOG, "DEVICE_UPDATED");
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                mNoInternetTextView.setVisibility(View.GONE);
                if (mDeviceListViewAdapter != null) {
                    mDeviceListViewAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Removes by object, so the entry goes only if the adapter finds one matching the device
     * passed in.
     */
    @Override
    public void onDeviceRemoved(DiscoveryManager manager, final ConnectableDevice device) {
        Log.d(LOG, "DEVICE_REMOVED");
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                if (mDeviceListViewAdapter != null) {
                    mDeviceListViewAdapter.remove(device);
                }
            }
        });
    }

    /**
     * On discovery failure every listed device is dropped, not just one.
     */
    @Override
    public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
        Log.d(LOG, "DISCOVERY_FAILED");
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                Log.d(LOG, "Discovery Failed");
                if (mDeviceListViewAdapter != null) {
                    mDeviceListViewAdapter.clear();
                }
            }
        });
    }

    /*Device Listener*/
    @Override
    public void onDeviceReady(ConnectableDevice device) {
        // Saves the ready device's id under the "deviceid" key, shows the connecting dialog, then
        // plays the default image on the tapped device.
        Log.d(LOG, "DEVICE_READY");
        Prefs.putString("deviceid", device.getId());
        connectingDialog();
        // The URL is the local IP address, a colon, the port constant and the default image path
        // concatenated; no scheme is added here.
        String url = Utils.getIpAddress(getApplicationContext()) + ":" + Constants.PORT + Constants.DEFAULT_IMAGE;
        mPlayMediaFiles.start(mConnectableDevice, url, Constants.IMAGE, Constants.DEFAULT_TITLE, Constants.DEFAULT_DESCRIPTION, getApplicationContext());
    }

    @Override
    public void onDeviceDisconnected(ConnectableDevice device) {
        Log.d(LOG, "DEVICE_DISCONNECTED");
        mPlayMediaFiles.stop();
    }

    @Override
    public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {
        // Pairing is only logged; nothing here prompts the user or answers the pairing request.
        Log.d(LOG, "DEVICE_PAIRING_REQUIRED");
    }

    @Override
    public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {
        Log.d(LOG, "DEVICE_CAPABILITY_UPDATED");
    }

    @Override
    public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
        Log.d(LOG, "DEVICE_CONNECTION_FAILED");
        // Detaches this activity from the failed device and forgets it, so the next tap starts
        // with a fresh listener registration.
        if (mConnectableDevice != null) {
            mConnectableDevice.removeListener(mConnectableDeviceListener);
            mConnectableDevice = null;
        }
        // The dialog exists only if onDeviceReady ran earlier, hence the null check.
        if (mConnectingDialog != null) {
            mConnectingDialog.dismiss();
        }
    }


    /**
     * Builds a full-width dialog and, when the tapped device is connected, schedules the switch to
     * the gallery.
     */
    public void connectingDialog() {
        mConnectingDialog = new Dialog(MainActivity.this, R.style.DialogTheme);
        mConnectingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The height is in raw pixels, not density-independent units, so it looks different across
        // screen densities.
        int height = 500;

        mConnectingDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
        // Not cancelable, so only the delayed Runnable below or onConnectionFailed closes it.
        mConnectingDialog.setCancelable(false);
        mConnectingDialog.setContentView(R.layout.custom_progressdialog);

        TextView mConnectingTextView = mConnectingDialog.findViewById(R.id.connecting);
        // When the device is not connected, the dialog still shows with the layout's default text
        // and nothing schedules its closing.
        if (mConnectableDevice != null && mConnectableDevice.isConnected()) {
            mConnectingTextView.setText(mConnectableDevice.getFriendlyName());
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The listener is removed before finishing, so later events from the device no
                    // longer reach this finished activity; the dialog is dismissed before the
                    // activity finishes.
                    mConnectableDevice.removeListener(mConnectableDeviceListener);
                    mConnectingDialog.dismiss();
                    Intent intent = new Intent(MainActivity.this, GalleryActivity.class);
                    startActivity(intent);
                    finish();
                }
            }, 3000);

        }
        mConnectingDialog.show();
    }

}
