/*
 * Shows the photos of one album in a two-column grid of square thumbnails and opens
 * ImageDisplayActivity for a tapped photo, sometimes after an interstitial ad. onCreateView starts
 * loading the ad first. initializeActionBar then uses the index in the fragment arguments to pick
 * an album from ImageAlbumFragment.albumsSorted and puts its photos in the static photos list. The
 * inner adapter reads that list for its count and its cells, so initializeView must run after the
 * album is chosen. A tap either shows the loaded ad and leaves opening the photo to the ad
 * listener, or opens the photo at once.
 */
package com.obvorix.dlnaupnp.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.obvorix.dlnaupnp.GalleryCast;
import com.obvorix.dlnaupnp.R;
import com.obvorix.dlnaupnp.adapter.BaseFragmentAdapter;
import com.obvorix.dlnaupnp.model.ImageModel;
import com.obvorix.dlnaupnp.ui.activity.GalleryActivity;
import com.obvorix.dlnaupnp.ui.activity.ImageDisplayActivity;
import com.obvorix.dlnaupnp.utilities.Constants;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

public class ImageFolderFragment extends Fragment {

    private ListAdapter listAdapter;
    private GridView mView;
    private Context mContext;

    private int itemWidth = 100;
    private View contentView;
    /**
     * Static list of the open album's photos. initializeActionBar replaces it with the selected
     * album's list, and the adapter indexes it by grid position.
     */
    public static ArrayList<ImageModel.PhotoEntry> photos = new ArrayList<>();
    /**
     * Index of the open album in albumsSorted. It is sent as Key_FolderID with every photo this
     * screen opens.
     */
    private int folderPosition = 0;
    /**
     * Interstitial requested once per onCreateView. Its loaded state at each tap decides whether
     * the ad or the photo comes first.
     */
    private InterstitialAd mInterstitialAd;

    public static ArrayList<ImageModel.AlbumEntry> albumsSorted;
    public GalleryActivity mGalleryActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_folder, container, false);
        mContext = getActivity();
        mGalleryActivity = (GalleryActivity) getActivity();
        mGalleryActivity.currentFragment = new ImageFolderFragment();

        // The ad loads asynchronously, so a tap made before loading finishes opens the photo
        // directly.
        mInterstitialAd = new InterstitialAd(getActivity());
        mInterstitialAd.setAdUnitId(Constants.ADS_ADMOB_FULLSCREEN_ID);
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);

        initializeActionBar();
        initializeView(contentView);
        return contentView;
    }

    private void initializeActionBar() {
        Bundle bundle = getArguments();
        String folderName = "";
        if (bundle != null) {
            folderName = bundle.getString("Key_Name");
            // Key_ID arrives as a string. Integer.parseInt throws NumberFormatException if it is
            // missing or not numeric.
            folderPosition = Integer.parseInt(bundle.getString("Key_ID"));
            albumsSorted = ImageAlbumFragment.albumsSorted;
            // When no albums are loaded, photos keeps its previous content and the title is left
            // as it was.
            if (albumsSorted != null && albumsSorted.size() > 0) {
                photos = albumsSorted.get(folderPosition).photos;
                // The title shows the folder name and its photo count, for example "Camera (42)"
                // for an album of 42 photos.
                setUpToolBar(folderName + " (" + photos.size() + ")");
            }
        }
    }

    public void setUpToolBar(String title) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);

    }

    private void initializeView(View view) {
        mView = view.findViewById(R.id.grid_view);
        listAdapter = new ListAdapter(getActivity());
        mView.setAdapter(listAdapter);
        int firstVisiblePosition = mView.getFirstVisiblePosition();
        mView.setNumColumns(2);

        // Splits the screen width into two columns after taking away three dp(4) gaps. For a
        // 1080-pixel-wide screen where dp(4) returns 12, (1080 - 12 * 3) / 2 = 522 pixels per
        // column.
        itemWidth = (GalleryCast.displaySize.x - GalleryCast.dp(4) * (2 + 1)) / 2;

        mView.setColumnWidth(itemWidth);

        listAdapter.notifyDataSetChanged();
        // Restores the first visible position that was read before the column count and width were
        // changed.
        mView.setSelection(firstVisiblePosition);

        mView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Captured before AlbumClick runs, so the listener knows whether this tap showed
                // an ad.
                final boolean adShown = mInterstitialAd.isLoaded();
                AlbumClick(position);
                // Open the image once the shown interstitial is dismissed or could not load; with
                // no ad shown, AlbumClick has already opened it.
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int i) {
                        if (!adShown) return;
                        Bundle bundle = new Bundle();
                        bundle.putInt("Key_FolderID",folderPosition);
                        // Here Key_ID is the tapped grid position as an int, while this fragment
                        // reads its own Key_ID argument as a string.
                        bundle.putInt("Key_ID",position);
                        Intent intent = new Intent(getActivity(), ImageDisplayActivity.class);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    }

                    @Override
                    public void onAdClosed() {
                        Bundle bundle = new Bundle();
                        bundle.putInt("Key_FolderID",folderPosition);
                        bundle.putInt("Key_ID",position);
                        Intent intent = new Intent(getActivity(), ImageDisplayActivity.class);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    }
                });

            }
        });
        LoadAllAlbum();
    }


    /**
     * Shows the interstitial if it is ready and leaves navigation to the listener that the click
     * handler sets. Otherwise it opens ImageDisplayActivity straight away with the album index and
     * photo position i.
     */
    private void AlbumClick(int i) {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }else {
            Bundle bundle = new Bundle();
            bundle.putInt("Key_FolderID",folderPosition);
            bundle.putInt("Key_ID",i);
            Intent intent = new Intent(getActivity(), ImageDisplayActivity.class);
            intent.putExtras(bundle);
            getActivity().startActivity(intent);
        }
    }

    /**
     * Refreshes the grid so it shows the photos list chosen in initializeActionBar.
     */
    private void LoadAllAlbum() {
        if (mView != null && mView.getEmptyView() == null) {

            mView.setEmptyView(null);

        }
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Grid adapter over the static photos list. Each cell is an itemWidth square that shows the
     * photo file through Universal Image Loader.
     */
    private class ListAdapter extends BaseFragmentAdapter {

        private Context mContext;
        private ImageLoader imageLoader = ImageLoader.getInstance();
        private LayoutInflater layoutInflater;
        private DisplayImageOptions options;

        public ListAdapter(Context context) {
            this.mContext = context;
            this.layoutInflater = LayoutInflater.from(getContext());
            // The nophotos drawable covers the loading, empty-URI and failed cases. Images are
            // cached in memory and on disk and rotated according to their EXIF data.
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.nophotos)
                    .showImageForEmptyUri(R.drawable.nophotos)
                    .showImageOnFail(R.drawable.nophotos)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .considerExifParams(true)
                    .build();
            // Initializes the shared ImageLoader singleton with a default configuration before any
            // cell calls displayImage.
            imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public boolean isEmpty() {
            return albumsSorted == null || albumsSorted.isEmpty();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int i) {
            return true;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            viewHolder holder;
            // Only newly inflated cells get a holder and the square itemWidth size. Recycled cells
            // keep both from their first use.
            if (view == null) {

                holder = new viewHolder();
                view = layoutInflater.inflate(R.layout.layout_folder, viewGroup, false);
                holder.imageView = view.findViewById(R.id.album_image);

                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.width = itemWidth;
                params.height = itemWidth;
                view.setLayoutParams(params);
                holder.imageView.setTag(i);

                view.setTag(holder);
            } else {
                holder = (viewHolder) view.getTag();
            }

            ImageModel.PhotoEntry mPhotoEntry = photos.get(i);
            String path = mPhotoEntry.path;
            // Null or blank paths show the placeholder, so a recycled cell drops its previous image.
            if (path != null && !path.equals("")) {
                ImageLoader.getInstance().displayImage("file://" + path, holder.imageView, options);
            } else {
                holder.imageView.setImageResource(R.drawable.nophotos);
            }

            return view;
        }

        @Override
        public int getCount() {
            return photos != null ? photos.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        class viewHolder {
            public ImageView imageView;
        }
    }

}
