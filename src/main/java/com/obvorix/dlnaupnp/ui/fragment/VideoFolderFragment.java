/*
 * Shows the videos of one folder as a two-column grid of square thumbnails and opens a tapped
 * video in VideoDisplayActivity. onCreateView starts loading an interstitial ad, takes the
 * connected device from the hosting GalleryActivity, and calls initializeView. initializeView
 * copies the entries from the argument list whose bucketName equals the folder name into
 * videoDetailsList. The inner ListAdapter reads that shared list for its count, cell content and
 * taps. A tap either shows a loaded ad and opens the player from the ad listener, or opens the
 * player at once.
 */
package com.obvorix.dlnaupnp.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.obvorix.dlnaupnp.GalleryCast;
import com.obvorix.dlnaupnp.R;
import com.obvorix.dlnaupnp.adapter.BaseFragmentAdapter;
import com.obvorix.dlnaupnp.holder.VideoThumbleLoader;
import com.obvorix.dlnaupnp.model.VideoModel;
import com.obvorix.dlnaupnp.ui.activity.GalleryActivity;
import com.obvorix.dlnaupnp.ui.activity.VideoDisplayActivity;
import com.obvorix.dlnaupnp.utilities.Constants;
import com.obvorix.dlnaupnp.utilities.PlayMediaFiles;
import com.connectsdk.device.ConnectableDevice;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

/**
 * Must be hosted by a GalleryActivity with a support action bar, since onCreateView and
 * setUpToolBar cast getActivity() to those types.
 */
public class VideoFolderFragment extends Fragment {
    private GridView mView;
    private ListAdapter listAdapter;
    private View contentView;
    public GalleryActivity mGalleryActivity;
    Context context;
    String folderName;
    private PlayMediaFiles mPlayMediaFiles;
    private ConnectableDevice mConnectableDevice;
    private TextView emptyView;
    protected Dialog mConnectingProgressDialog;
    /**
     * Holds only the entries of the chosen folder and is the adapter's data source; it starts
     * empty and is filled once in initializeView.
     */
    private ArrayList<VideoModel.VideoDetails> videoDetailsList = new ArrayList<>();
    ArrayList<VideoModel.VideoDetails> videoDetailsArrayList;
    private InterstitialAd mInterstitialAd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_folder, container, false);
        context = getActivity();
        // A new ad starts loading each time the view is created, so it may be ready by the time a
        // thumbnail is tapped.
        mInterstitialAd = new InterstitialAd(getActivity());
        mInterstitialAd.setAdUnitId(Constants.ADS_ADMOB_FULLSCREEN_ID);
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        mGalleryActivity = (GalleryActivity)getActivity();
        mGalleryActivity.currentFragment = new VideoFolderFragment();
        // The device is read once here, so a later change in the activity's device is not seen by
        // this fragment.
        mConnectableDevice = mGalleryActivity.mConnectableDevice;
        initializeView(contentView);
        mPlayMediaFiles = new PlayMediaFiles();
        return contentView;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clearing after super discards everything written to the bundle, including what super
        // just saved, so no state is restored from it.
        outState.clear();
    }

    /**
     * Replaced with the computed column width in initializeView before any cell is drawn, so the
     * 100 is only an initial value.
     */
    private int itemWidth = 100;

    private void initializeView(View view) {

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // The caller must supply the list under "ArrayList" and the folder name under
            // "BucketName"; the loop below dereferences both.
            videoDetailsArrayList = (ArrayList<VideoModel.VideoDetails>)bundle.getSerializable("ArrayList");
            folderName = bundle.getString("BucketName");
        }
        for (int i=0; i<videoDetailsArrayList.size(); i++){
            VideoModel.VideoDetails details = videoDetailsArrayList.get(i);
            int imageId = details.imageId;
            int bucketId = details.bucketId ;
            String bucketName = details.bucketName;
            String path = details.path;
            long dateTaken = details.dateTaken;
            String resolution = details.resolution;
            String size = details.size;
            String displayname = details.displayname;
            String duration = details.duration;
            // A fresh VideoDetails is built from the same fields, with null as the final argument,
            // so the grid holds its own objects rather than the caller's.
            VideoModel.VideoDetails videoDetails = new VideoModel.VideoDetails(imageId, bucketId, bucketName, path, dateTaken, resolution, size, displayname, duration, null);
            if (folderName.equals(bucketName)){
                videoDetailsList.add(videoDetails);
            }
            // The title is reset on every pass, so the last pass leaves the folder name with the
            // final match count; for example, 3 matches out of 5 entries in folder "Camera" gives
            // "Camera (3)". If the argument list is empty, the title is never set.
            setUpToolBar(folderName+" ("+videoDetailsList.size()+")");
        }

        mView = view.findViewById(R.id.grid_view);
        listAdapter = new ListAdapter(context);
        mView.setAdapter(listAdapter);

        // The position is read right after the adapter is attached and restored after the column
        // change, keeping the grid at the same item.
        int firstVisiblePosition = mView.getFirstVisiblePosition();
        final int columnWidth;

        mView.setNumColumns(2);
        // Three 4dp gaps are taken from the screen width and the rest is split between two
        // columns, with integer division rounding down. For example, if displaySize.x is 1080 and
        // dp(4) returns 12, the width is (1080 - 36) / 2 = 522.
        columnWidth = (GalleryCast.displaySize.x - GalleryCast.dp(4) * 3) / 2;

        itemWidth = columnWidth;
        mView.setColumnWidth(columnWidth);
        listAdapter.notifyDataSetChanged();
        mView.setSelection(firstVisiblePosition);

        mView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        loadAllVideo(videoDetailsList);

    }

    public void setUpToolBar(String title) {
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        ab.setTitle(title);
    }

    /**
     * Only asks the adapter to redraw; the adapter reads the fragment's videoDetailsList directly,
     * and nothing happens before listAdapter exists.
     */
    private void loadAllVideo(ArrayList<VideoModel.VideoDetails> videoDetailsArrayList) {

        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    private class ListAdapter extends BaseFragmentAdapter {

        private DisplayImageOptions options;
        private ImageLoader imageLoader;
        private Context mContext;
        private VideoThumbleLoader thumbleLoader;

        public ListAdapter(Context context) {

            mContext = context;
            // The thumbnail loader takes the fragment's context field, which onCreateView sets
            // before initializeView builds this adapter.
            thumbleLoader = new VideoThumbleLoader(VideoFolderFragment.this.context);

            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.nophotos)
                    .showImageForEmptyUri(R.drawable.nophotos)
                    .showImageOnFail(R.drawable.nophotos)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .considerExifParams(true)
                    .build();

            imageLoader = ImageLoader.getInstance();

            // Configures the shared ImageLoader singleton with the default configuration.
            // Universal Image Loader ignores a second init, so later adapters keep the first
            // configuration.
            imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        }

        @Override
        public int getCount() {
            return videoDetailsList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }



        @Override
        public long getItemId(int i) {
            // The id is the position, which hasStableIds reports as stable.
            return i;
        }

        @Override
        public boolean isEmpty() {
            return videoDetailsList == null;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getItemViewType(int i) {
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean isEnabled(int i) {

            return true;
        }

        @Override
        public boolean areAllItemsEnabled() {

            return true;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {

            if (view == null)
            {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                view = inflater.inflate(R.layout.layout_album, viewGroup, false);
            }
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            // Width and height are both set to itemWidth, so every cell is square and matches the
            // grid's column width.
            layoutParams.width = itemWidth;
            layoutParams.height = itemWidth;
            view.setLayoutParams(layoutParams);
            // Indexing is valid because getCount returns the size of this same list.
            final VideoModel.VideoDetails videoDetails = videoDetailsList.get(i);
            //add data to ui
            ImageView photoImage = view.findViewById(R.id.media_photo_image);
            if (videoDetails.path != null) {

                // The thumbnail is requested by the image id turned into a string, not by the file
                // path; the path is only checked for null.
                thumbleLoader.DisplayImage(videoDetails.imageId+"", VideoFolderFragment.this.context, photoImage, null);
            } else {
                photoImage.setImageResource(R.drawable.nophotos);
            }

            TextView textView = view.findViewById(R.id.album_name);
            textView.setText(videoDetails.displayname);

            photoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{

                        // An entry without a path keeps the placeholder image and ignores taps.
                        if (videoDetails.path == null)
                            return;
                            // When an ad is ready, the player opens only from onAdClosed. When no
                            // ad is ready, it opens at once, and a later failed load opens nothing.
                            final boolean adShown = mInterstitialAd.isLoaded();
                            if (adShown) {
                                mInterstitialAd.show();
                            } else {
                                Bundle bundle = new Bundle();
                                // The player receives the whole filtered folder list plus the
                                // tapped index i, along with the video mime type and the selected
                                // video's path as a URI string.
                                bundle.putSerializable("array_list", videoDetailsList);
                                bundle.putInt("position", i)   ;
                                bundle.putString("mimetype", Constants.VIDEO);
                                bundle.putString("video_path", Uri.parse(videoDetails.path).toString());
                                // open the selected video in the player
                                Intent intent = new Intent(getActivity(), VideoDisplayActivity.class);
                                intent.putExtras(bundle);
                                getActivity().startActivity(intent);
                            }

                        // The listener is set on every tap after the show-or-open choice, so each
                        // tap replaces the previous one. Its callbacks open the position, path and
                        // adShown value captured by the most recent tap.
                        mInterstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                if (!adShown) return;
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("array_list", videoDetailsList);
                                bundle.putInt("position", i)   ;
                                bundle.putString("mimetype", Constants.VIDEO);
                                bundle.putString("video_path", Uri.parse(videoDetails.path).toString());
                                // open the selected video in the player
                                Intent intent = new Intent(getActivity(), VideoDisplayActivity.class);
                                intent.putExtras(bundle);
                                getActivity().startActivity(intent);
                            }

                            @Override
                            public void onAdClosed() {
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("array_list", videoDetailsList);
                                bundle.putInt("position", i)   ;
                                bundle.putString("mimetype", Constants.VIDEO);
                                bundle.putString("video_path", Uri.parse(videoDetails.path).toString());
                                // open the selected video in the player
                                Intent intent = new Intent(getActivity(), VideoDisplayActivity.class);
                                intent.putExtras(bundle);
                                getActivity().startActivity(intent);
                            }
                        });

                    }
                    catch (Exception e){
                        // A failure anywhere in the tap handling is only logged, and the tap then
                        // has no visible effect.
                        e.printStackTrace();
                    }

                }
            });

            return view;
        }
    }
}
