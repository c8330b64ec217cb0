/*
 * Shows the photos of one album full screen in a swipeable pager, with a horizontal thumbnail
 * strip that highlights and scrolls to the photo on display. A single index, current, ties the
 * pager, the thumbnail highlight, the "n/total" toolbar title and the cast URL together, and every
 * page change sends that photo's URL to the connected device through PlayMediaFiles. The connected
 * device is shared through the GalleryCast application object, so a connection made on another
 * screen is reused here. The cast menu opens a device dialog whose list is filled by
 * DiscoveryManager callbacks. Connection callbacks on this activity then switch the menu icon and
 * start or stop casting. onCreate must resolve the album and photo indexes before it looks up the
 * photo list, and it binds the pager only once the views and adapters exist.
 */
package com.obvorix.dlnaupnp.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obvorix.dlnaupnp.GalleryCast;
import com.obvorix.dlnaupnp.R;
import com.obvorix.dlnaupnp.adapter.CastedListDeviceAdapter;
import com.obvorix.dlnaupnp.adapter.ImageDisplayRecyclerAdapter;
import com.obvorix.dlnaupnp.holder.PhotoPreview;
import com.obvorix.dlnaupnp.model.ImageModel;
import com.obvorix.dlnaupnp.ui.fragment.ImageAlbumFragment;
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
import com.pixplicity.easyprefs.library.Prefs;

import java.util.List;

/**
 * Activity with swipe full screen image display
 */

public class ImageDisplayActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, ImageDisplayRecyclerAdapter.ItemClickListener, RecyclerView.OnChildAttachStateChangeListener, DiscoveryManagerListener, ConnectableDeviceListener {
    private static final String LOG = "IMAGE_DISPLAY_ACTIVITY";
    private Toolbar toolbar;
    protected Context context;
    /**
     * Index into ImageAlbumFragment.albumsSorted that picks the album whose photos are shown.
     */
    protected int folderPosition;
    /**
     * Zero-based position of the photo on display within photos; page changes update it, and it
     * drives the title, the highlight and the cast URL.
     */
    protected int current;
    protected List<ImageModel.PhotoEntry> photos;
    private ViewPager mViewPager;
    private RecyclerView mRecyclerView;

    private ImageDisplayRecyclerAdapter mPhotoPreviewRecyclerAdapter;
    private LinearLayoutManager layoutManager;
    private RecyclerView.SmoothScroller smoothScroller;
    private CastedListDeviceAdapter mCastedListDeviceAdapter;
    private PlayMediaFiles mPlayMediaFiles;
    /**
     * Starts as the device held by GalleryCast, may be null when nothing is connected, and is
     * replaced when the user picks another device from the dialog.
     */
    private ConnectableDevice mConnectableDevice;
    /**
     * Holds this activity so the anonymous list click listener can register it on a newly chosen
     * device.
     */
    private ConnectableDeviceListener mConnectableDeviceListener;
    /**
     * The cast menu item whose icon shows the connection state; it is only set once
     * onCreateOptionsMenu has run, and the connection callbacks change its icon.
     */
    protected MenuItem connectedMenu;
    private FrameLayout adContainerView;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_display);
        adContainerView = findViewById(R.id.banner_container);
        adView = new AdView(this);
        adView.setAdUnitId(Constants.ADS_ADMOB_BANNER_ID);
        // The banner view is placed in its container before loading, so the adaptive size is
        // applied to a view that is already in the layout.
        adContainerView.addView(adView);
        loadBanner();

        context=getApplicationContext();
        mPlayMediaFiles=new PlayMediaFiles();
        mConnectableDeviceListener=this;
        mConnectableDevice = ((GalleryCast) getApplicationContext()).getDevice();

        // Intent extras are copied into Prefs so that a launch without extras reuses the last
        // album and photo, defaulting to 0 (first album, first photo).
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            folderPosition = extras.getInt("Key_FolderID");
            current = extras.getInt("Key_ID");
            Prefs.putInt("folder",folderPosition);
            Prefs.putInt("keyid",current);
        } else {
            folderPosition = Prefs.getInt("folder",0);
            current = Prefs.getInt("keyid",0);
        }

        // Requires albumsSorted to be populated and folderPosition to be a valid index, otherwise
        // this lookup throws.
        photos = ImageAlbumFragment.albumsSorted.get(folderPosition).photos;
        Log.d(LOG, photos.toString());
        mViewPager = findViewById(R.id.vp_base_app);
        toolbar=findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mViewPager.setOnPageChangeListener(this);

        // A horizontal, non-reversed list so thumbnails run left to right in photo order.
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(layoutManager);
        mPhotoPreviewRecyclerAdapter = new ImageDisplayRecyclerAdapter(context, photos);
        mPhotoPreviewRecyclerAdapter.setClickListener(this);
        mRecyclerView.setAdapter(mPhotoPreviewRecyclerAdapter);
        // Lets a thumbnail be highlighted when it scrolls into view, since changeItem only reaches
        // thumbnails that are attached at that moment.
        mRecyclerView.addOnChildAttachStateChangeListener(this);

        // Reused on every page selection to move the strip to the current thumbnail; only the
        // vertical snap preference is overridden, to SNAP_TO_START.
        smoothScroller = new LinearSmoothScroller(context) {
            @Override
            protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };
        overridePendingTransition(R.anim.activity_alpha_action_in, 0);
        // Runs last because it needs the pager, the toolbar and photos to be ready.
        bindData();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DiscoveryManager.getInstance().removeListener(this);
        if (mConnectableDevice != null) {
            mConnectableDevice.removeListener(mConnectableDeviceListener);
        }
    }

    private void loadBanner() {

        AdRequest adRequest =
                new AdRequest.Builder().build();

        AdSize adSize = getAdSize();
        // Set the adaptive ad size on the ad view.
        adView.setAdSize(adSize);
        // Start loading the ad.
        adView.loadAd(adRequest);
    }

    private AdSize getAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts the screen width from pixels to density-independent units for the adaptive
        // banner; for example, 1080 px at density 3.0 gives 360.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size for the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gallery_menu, menu);
        connectedMenu = menu.findItem(R.id.icon_cast);
        // If the shared device is already connected when the menu is built, the icon starts in the
        // connected state.
        if(mConnectableDevice!=null){
            if(mConnectableDevice.isConnected())connectedMenu.setIcon(R.drawable.connectedwhite);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id=item.getItemId();
        if(id== R.id.icon_cast){
           listCastDeviceDialog();
            return true;
        }else if(id==android.R.id.home){
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Attaches the pager adapter, jumps to the starting photo, sets the title and casts that
     * photo. For example, current 4 in a 12-photo album gives the title "5/12".
     */
    protected void bindData() {
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setCurrentItem(current);
        getSupportActionBar().setTitle((current+1) +"/"+(photos.size()));
            // The cast URL is this device's IP address, ":" and the server's port, and the photo's
            // file path, joined without separators.
            String URL = Utils.getIpAddress(getApplicationContext())+":"+Constants.PORT
                    + photos.get(current).path;
        Log.d(LOG,URL);
        // Empty title and description are passed here, unlike onDeviceReady, which supplies both.
        mPlayMediaFiles.start(mConnectableDevice,URL,
                Constants.IMAGE,"","",getApplicationContext());
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Called many times while a page is dragged; position is passed as both the new and the
        // old item, and every thumbnail is then rebound through notifyDataSetChanged.
        changeItem(position, position);
        mPhotoPreviewRecyclerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPageSelected(int position) {
        Log.d(LOG,""+position);
        // The previous index is kept so that thumbnail can lose its highlight while the new one
        // gains it.
        int oldCurrent = current;
        current = position;
        changeItem(current, oldCurrent);

        // Refreshes the title and re-casts before the strip is scrolled to the new thumbnail.
        updateTitleAndCast();
        smoothScroller.setTargetPosition(current);
        layoutManager.startSmoothScroll(smoothScroller);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Creates one PhotoPreview per page on demand and removes it when the pager drops that page.
     * Because instantiateItem returns the view itself, isViewFromObject can compare by identity.
     */
    private PagerAdapter mPagerAdapter = new PagerAdapter() {

        @Override
        public int getCount() {
            // A null list yields zero pages instead of throwing.
            return photos == null ? 0 : photos.size();
        }

        @Override
        public View instantiateItem(ViewGroup viewGroup, int i) {
            PhotoPreview preview = new PhotoPreview(context);
            viewGroup.addView(preview);
            preview.loadImage(photos.get(i));
            return preview;
        }

        @Override
        public void destroyItem(ViewGroup viewGroup, int i, Object o) {
            viewGroup.removeView((View) o);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

    };

    /**
     * Scrolls the strip horizontally.
     */
    private void portraitScroll(int position) {
        scroll(position, true);
    }

    /**
     * Scrolls the strip vertically.
     */
    private void landscapeScroll(int position) {
        scroll(position, false);
    }

    /**
     * Takes the first attached child's size as the size of every thumbnail and scrolls by pos ×
     * itemLength minus the current offset. For example, width 200, offset 300 and pos 4 give dx =
     * 800 − 300 = 500, which brings item 4 to the leading edge. With no attached child, nothing
     * happens.
     */
    private void scroll(int pos, boolean horizontal) {
        View child = mRecyclerView.getChildAt(0);
        if (child != null) {
            int itemLength = horizontal ? child.getWidth() : child.getHeight();
            int parentLength = horizontal ? mRecyclerView.computeHorizontalScrollOffset() : mRecyclerView.computeVerticalScrollOffset();
            float dx = ((float) parentLength - pos * itemLength) * -1;
            mRecyclerView.smoothScrollBy(horizontal ? (int) dx : 0, horizontal ? 0 : (int) dx);
        }
    }

    private void changeItem(int newPosition, int oldPosition) {
        // Looks thumbnails up by the adapter's item id; a thumbnail not currently on screen
        // returns no holder and is skipped, and onChildViewAttachedToWindow highlights it later.
        RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForItemId(mPhotoPreviewRecyclerAdapter.getItemId(newPosition));
        if (viewHolder instanceof ImageDisplayRecyclerAdapter.ViewHolder) {
            highlightItem(((ImageDisplayRecyclerAdapter.ViewHolder) viewHolder).getViewHolderContainer());
        }
        viewHolder = mRecyclerView.findViewHolderForItemId(mPhotoPreviewRecyclerAdapter.getItemId(oldPosition));
        if (viewHolder instanceof ImageDisplayRecyclerAdapter.ViewHolder) {
            unHighlightItem(((ImageDisplayRecyclerAdapter.ViewHolder) viewHolder).getViewHolderContainer());
        }
    }
    /**
     * Same title and cast steps as bindData, run after each page selection.
     */
    protected void updateTitleAndCast() {
        toolbar.setTitle((current+1) +"/"+(photos.size()));
        Log.d("URL",Utils.getIpAddress(getApplicationContext())+":"+Constants.PORT+
                photos.get(current).path);
            String URL = Utils.getIpAddress(getApplicationContext())+":"+Constants.PORT
                    + photos.get(current).path;
        mPlayMediaFiles.start(mConnectableDevice,URL,
                Constants.IMAGE,"","",getApplicationContext());
    }
    @Override
    public void onItemClick(View view, int position) {
        // Moving the pager here triggers onPageSelected, which does the highlighting, titling and
        // casting.
        mViewPager.setCurrentItem(position);
    }

    @Override
    public void onChildViewAttachedToWindow(View view) {
        int pos = mRecyclerView.getChildAdapterPosition(view);
        // Only the thumbnail for the current photo is highlighted on attach, and the strip is then
        // scrolled to it.
        if (pos == current) {
            highlightItem(view);
            portraitScroll(pos);
        }
    }

    @Override
    public void onChildViewDetachedFromWindow(View view) {
        // Every detached view loses its highlight, so a recycled view does not carry it over to
        // another photo.
        unHighlightItem(view);
    }

    private void highlightItem(View view) {
        // A gradient of primaryDark, accent, primaryDark with 10-pixel rounded corners marks the
        // current thumbnail.
        GradientDrawable shape = new GradientDrawable();
        int roundColor = getResources().getColor(R.color.colorPrimaryDark);
        int[] colors = {roundColor, getResources().getColor(R.color.colorAccent), roundColor};
        shape.setColors(colors);
        shape.setCornerRadius(10);
        view.setBackground(shape);
    }

    private void unHighlightItem(View view) {
        view.setBackground(null);
    }

    /**
     * Registers this activity for discovery callbacks until onDestroy, which fill
     * mCastedListDeviceAdapter; a new adapter is created each time the dialog opens.
     */
    public void listCastDeviceDialog() {

        DiscoveryManager.getInstance().addListener(this);

        final Dialog mConnectingDialog = new Dialog(this,R.style.DialogTheme);
        mConnectingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mConnectingDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mConnectingDialog.setCancelable(true);
        mConnectingDialog.setContentView(R.layout.custom_listdevices);

        ImageView infoIcon = mConnectingDialog.findViewById(R.id.infoIcon);
        infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                help();
            }
        });
        Button cancelText= mConnectingDialog.findViewById(R.id.cancelButton);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mConnectingDialog.dismiss();
            }
        });
        ListView devicesListView = mConnectingDialog
                .findViewById(R.id.devicesListView);
        mCastedListDeviceAdapter = new CastedListDeviceAdapter(ImageDisplayActivity.this,mConnectableDevice);
        devicesListView.setAdapter(mCastedListDeviceAdapter);
        // When the list starts empty, the "empty" text is shown and set as the list's empty view.
        if (mCastedListDeviceAdapter.getCount() == 0) {
            TextView empty = mConnectingDialog.findViewById(R.id.empty);
            empty.setVisibility((mCastedListDeviceAdapter.getCount() == 0) ? View.VISIBLE: View.GONE);
            devicesListView.setEmptyView(empty);
        }

        Button disconnect=mConnectingDialog.findViewById(R.id.disconnectButton);
        disconnect.setVisibility(View.VISIBLE);
        disconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Only acts on a connected device. It stops streaming through the shared media
                // control, then disconnects and clears the session, control and device stored in
                // GalleryCast so other screens see no device. The icon and toast are posted to the
                // UI thread.
                if(mConnectableDevice!=null){
                    if(mConnectableDevice.isConnected()){
                        mPlayMediaFiles.stopStreaming(((GalleryCast)getApplicationContext()).getMediaControl());
                        Log.d(LOG,"Disconnecting from same device");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    connectedMenu.setIcon(R.drawable.cast);
                                    Toast.makeText(getApplicationContext(),"Disconnected from "
                                            + mConnectableDevice.getFriendlyName(),Toast.LENGTH_LONG).show();
                                    invalidateOptionsMenu();
                                }
                            });

                            mConnectableDevice.disconnect();
                            mConnectableDevice.removeListener(mConnectableDeviceListener);
                            ((GalleryCast) getApplicationContext()).setMediaSession(null);
                            ((GalleryCast) getApplicationContext()).setMediaControl(null);
                            ((GalleryCast) getApplicationContext()).setDevice(null);
                            mCastedListDeviceAdapter.notifyDataSetChanged();
                            mConnectingDialog.dismiss();
                    }else {
                        Toast.makeText(getApplicationContext(),"Device not connected",Toast.LENGTH_SHORT).show();

                    }
                }else {

                    Toast.makeText(getApplicationContext(),"Device not connected",Toast.LENGTH_SHORT).show();
                }
            }
        });


        devicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView <?> parent, View view, int position, long id) {
                // Any existing connection is dropped first and the shared state cleared. The
                // picked device is then stored in GalleryCast, given this listener and connected,
                // and onDeviceReady later casts the current photo.
                if(mConnectableDevice!=null){
                    if(mConnectableDevice.isConnected()){
                        mConnectableDevice.disconnect();
                        ((GalleryCast)getApplicationContext()).setMediaSession(null);
                        ((GalleryCast)getApplicationContext()).setMediaControl(null);
                        ((GalleryCast)getApplicationContext()).setDevice(null);

                    }
                }
                Log.d(LOG,"Connecting from different device");
                mConnectableDevice=(ConnectableDevice) parent.getItemAtPosition(position);
                ((GalleryCast)getApplicationContext()).setDevice(mConnectableDevice);

                mConnectableDevice.addListener(mConnectableDeviceListener);
                mConnectableDevice.connect();

                mCastedListDeviceAdapter.notifyDataSetChanged();
                mConnectingDialog.dismiss();
            }
        });
        mConnectingDialog.show();

    }

    /**
     * Opens the help dialog; tapping the supported-devices row opens a second dialog on top of it.
     */
    public void help(){
        final Dialog dialog = new Dialog(this,R.style.DialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.alertdialog_help);

        LinearLayout supportedDevices=dialog.findViewById(R.id.supportedDevices);
        supportedDevices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog supportedDevicesDialog = new Dialog(ImageDisplayActivity.this,R.style.DialogTheme);
                supportedDevicesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                supportedDevicesDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                supportedDevicesDialog.setCancelable(true);
                supportedDevicesDialog.setContentView(R.layout.layout_supporteddevices);
                supportedDevicesDialog.show();
            }
        });

        LinearLayout helpLayout=dialog.findViewById(R.id.helpLayout);
        helpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ImageDisplayActivity.this, HelpActivity.class));
            }
        });

        TextView cancelButton=dialog.findViewById(R.id.cancelText);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    /**
     * Once connected, saves the device id in Prefs, shows the connected icon, casts the current
     * photo with a title and description, and refreshes the device list.
     */
    @Override
    public void onDeviceReady(ConnectableDevice device) {
        Log.d(LOG,"DEVICE_READY");
        Prefs.putString("deviceid",device.getId());
        connectedMenu.setIcon(R.drawable.connectedwhite);
        invalidateOptionsMenu();
        String URL = Utils.getIpAddress(getApplicationContext())+":"+Constants.PORT
                + photos.get(current).path;
        mPlayMediaFiles.start(mConnectableDevice,URL,
                Constants.IMAGE,  Constants.DEFAULT_TITLE,
                Constants.DEFAULT_DESCRIPTION,getApplicationContext());
        mCastedListDeviceAdapter.notifyDataSetChanged();

    }

    @Override
    public void onDeviceDisconnected(ConnectableDevice device) {
        Log.d(LOG,"DEVICE_DISCONNECTED");
        // Restores the plain cast icon and stops playback through PlayMediaFiles. A device
        // switched away from is no longer listened to.
        connectedMenu.setIcon(R.drawable.cast);
        invalidateOptionsMenu();
        Prefs.getString("deviceid","1234");
        mPlayMediaFiles.stop();
        mCastedListDeviceAdapter.notifyDataSetChanged();
        if (device != mConnectableDevice) {
            device.removeListener(mConnectableDeviceListener);
        }
    }

    @Override
    public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {
        Log.d(LOG,"DEVICE_PAIRING_REQUIRED");
    }

    @Override
    public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {
        Log.d(LOG,"DEVICE_CAPABILITY_UPDATED");
    }

    @Override
    public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
        Log.d(LOG,"DEVICE_CONNECTION_FAILED");
        // Stops listening to the failed device and drops only the activity's reference;
        // GalleryCast still holds whatever was set when the device was picked.
        if (mConnectableDevice != null) {
            mConnectableDevice.removeListener(mConnectableDeviceListener);
            mConnectableDevice = null;
        }
    }

    /**
     * Keeps the dialog list ordered by friendly name, falling back to model name, ignoring case.
     * An entry with the same IP address is replaced at its index. For example, with [Alpha,
     * Kitchen] and a new "Bedroom" at a different IP, the check passes Alpha and inserts before
     * Kitchen at index 1. A device that sorts after all others is appended, and nothing is done
     * before the dialog has created the adapter.
     */
    @Override
    public void onDeviceAdded(DiscoveryManager manager, final ConnectableDevice device) {
        Log.d(LOG,"Discovery Added");
        // Discovery callbacks are moved onto the UI thread because the adapter changes a visible
        // list.
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                boolean deviceAdded = false;

                if (mCastedListDeviceAdapter != null) {
                    for (int i = 0; i < mCastedListDeviceAdapter.getCount(); i++) {
                        ConnectableDevice currentConnectableDevice = mCastedListDeviceAdapter.getItem(i);
                        String newFriendlyName = device.getFriendlyName() != null ? device.getFriendlyName() : device.getModelName();
                        String currentFriendlyName = currentConnectableDevice.getFriendlyName() != null ? currentConnectableDevice.getFriendlyName() : currentConnectableDevice.getModelName();

                        if (currentConnectableDevice.getIpAddress().equals(device.getIpAddress())){
                            mCastedListDeviceAdapter.remove(currentConnectableDevice);
                            mCastedListDeviceAdapter.insert(device, i);

                            deviceAdded = true;
                            break;
                        } else {
                            if (newFriendlyName.compareToIgnoreCase(currentFriendlyName) < 0){
                                mCastedListDeviceAdapter.insert(device, i);
                                deviceAdded = true;

                                break;
                            }
                        }
                    }

                    if (!deviceAdded){
                        mCastedListDeviceAdapter.add(device);
                    }
                }
            }
        });
    }

    @Override
    public void onDeviceUpdated(DiscoveryManager manager, final ConnectableDevice device) {
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                  mCastedListDeviceAdapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public void onDeviceRemoved(DiscoveryManager manager,final ConnectableDevice device) {
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                // Removes the lost device from the dialog list on the UI thread.
                mCastedListDeviceAdapter.remove(device);
            }
        });
    }

    @Override
    public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                Log.d(LOG,"Discovery Failed");
                // A discovery failure empties the dialog list.
                mCastedListDeviceAdapter.clear();
            }
        });

    }


}
