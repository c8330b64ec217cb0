/*
 * Shows the audio tracks of one album, named by the "BucketName" argument, in a two-column grid of
 * square cells with album art and track title. initializeView copies the matching entries from the
 * "ArrayList" argument into audioDetailsList, and that list backs the adapter and is passed to the
 * player. A tap on the grid cell hands the track path to any app that views audio. A tap on the
 * artwork opens VideoDisplayActivity, either straight away or after the interstitial ad closes.
 * The ad is created and starts loading in onCreateView, and later clicks check whether it has
 * loaded.
 */
package com.obvorix.dlnaupnp.ui.fragment;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.obvorix.dlnaupnp.GalleryCast;
import com.obvorix.dlnaupnp.R;
import com.obvorix.dlnaupnp.adapter.BaseFragmentAdapter;
import com.obvorix.dlnaupnp.model.AudioModel;
import com.obvorix.dlnaupnp.ui.activity.GalleryActivity;
import com.obvorix.dlnaupnp.ui.activity.VideoDisplayActivity;
import com.obvorix.dlnaupnp.utilities.Constants;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.FileDescriptor;
import java.util.ArrayList;

/**
 * AudioFolderFragment
 */
public class AudioFolderFragment extends Fragment {

    public GalleryActivity mGalleryActivity;

    private View contentView;
    private Context context;
    private ListAdapter listAdapter;
    private GridView mView;
    private InterstitialAd mInterstitialAd;
    private String bucketName;
    /**
     * Holds only the entries whose album equals bucketName. getCount and getView read it, and
     * every player launch passes it as "array_list".
     */
    private ArrayList<AudioModel.AudioDetails> audioDetailsList = new ArrayList<>();
    private ArrayList<AudioModel.AudioDetails> audioDetailsArrayList;
    /**
     * Side of each square cell in pixels. 100 is only a starting value, because initializeView
     * replaces it from the display width before any cell is laid out.
     */
    private int itemWidth = 100;

    public AudioFolderFragment() {}
    /**
     * onCreateView
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_folder, container, false);
        context = getActivity();

        // Loading is asynchronous. If a click comes before the ad has loaded, the artwork click
        // skips the ad and opens the player directly.
        mInterstitialAd = new InterstitialAd(getActivity());
        mInterstitialAd.setAdUnitId(Constants.ADS_ADMOB_FULLSCREEN_ID);
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        mGalleryActivity = (GalleryActivity) getActivity();
        // Stores a newly constructed instance, which has no arguments, as the activity's current
        // fragment, not this one.
        mGalleryActivity.currentFragment = new AudioFolderFragment();
        initializeView(contentView);
        return contentView;
    }

    /**
     * Initialize View
     */
    private void initializeView(View view) {
        Bundle extras = getArguments();
        if (extras != null) {
            // An unchecked cast of whatever Serializable was stored under "ArrayList". Both values
            // are read only when arguments exist.
            audioDetailsArrayList = (ArrayList<AudioModel.AudioDetails>) extras.getSerializable("ArrayList");
            bucketName = extras.getString("BucketName");
        }
        ArrayList<String> albumNames = new ArrayList<>();
        // Every entry is copied field by field into a new AudioDetails and kept only if its album
        // matches. For example, with bucketName "Rock" and entries from albums Rock, Jazz and
        // Rock, two entries are kept.
        for (int i = 0; i < audioDetailsArrayList.size(); i++) {

            AudioModel.AudioDetails audioDetails = audioDetailsArrayList.get(i);
            long thisId = audioDetails.thisId;
            String thisTitle = audioDetails.thisTitle;
            String thisArtist = audioDetails.thisArtist;
            long thisalbumId = audioDetails.thisalbumId;
            String thisdata = audioDetails.thisdata;
            String albumKey = audioDetails.albumKey;
            String album = audioDetails.album;

            AudioModel.AudioDetails audioDetailsnew = new AudioModel.AudioDetails(thisId,
                    thisTitle, thisArtist, thisalbumId, thisdata, albumKey, album);

            // The match is exact and case-sensitive. An entry whose album is null never matches,
            // because equals(null) returns false.
            if (bucketName.equals(album)) {
                albumNames.add(album);
                audioDetailsList.add(audioDetailsnew);
            }
            // The title is rewritten on every pass with the running count, so it ends as the final
            // number of matches, for example "Rock (2)". An empty source list sets no title at
            // all.
            setUpToolBar(bucketName + " (" + audioDetailsList.size() + ")");
        }

        mView = view.findViewById(R.id.grid_view);
        mView.setAdapter(listAdapter = new ListAdapter(context));
        // The first visible position is read before the column count changes and restored by
        // setSelection afterwards.
        int columnIndex = mView.getFirstVisiblePosition();
        mView.setNumColumns(2);
        // two columns with three 4dp gaps
        itemWidth = (GalleryCast.displaySize.x - GalleryCast.dp(4) * 3) / 2;
        // With a 1080-pixel display width and dp(4) returning 12, itemWidth becomes (1080 - 36) /
        // 2 = 522. getView uses it for both width and height, so the cells are square.
        mView.setColumnWidth(itemWidth);
        listAdapter.notifyDataSetChanged();
        mView.setSelection(columnIndex);
        mView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                try {
                    // Entries without a data path are ignored. Otherwise the path is parsed as a
                    // URI and sent with the audio MIME type, and any failure to start a viewer is
                    // only printed.
                    if (audioDetailsList.get(position).thisdata == null)
                        return;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(audioDetailsList.get(position).thisdata), Constants.AUDIO);
                    context.startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        loadAllAudio(audioDetailsList);
    }

    /**
     * Setup ToolBar
     */
    public void setUpToolBar(String title) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
    }

    /**
     * Refresh the list adapter
     */
    private void loadAllAudio(final ArrayList<AudioModel.AudioDetails> audioDetailsList) {
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * ListAdapter class.
     */
    private class ListAdapter extends BaseFragmentAdapter {

        private Context mContext;
        /**
         * Every adapter shares the library's singleton loader, and the constructor calls init on
         * it with the default configuration each time an adapter is built.
         */
        private ImageLoader imageLoader = ImageLoader.getInstance();
        private DisplayImageOptions options;

        public ListAdapter(Context context) {
            mContext = context;

            // The same placeholder appears while loading, for an empty URI and on failure. Images
            // are cached in memory and on disk, and EXIF orientation is applied.
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.nophotos)
                    .showImageForEmptyUri(R.drawable.nophotos)
                    .showImageOnFail(R.drawable.nophotos)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .considerExifParams(true)
                    .build();

            imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public int getCount() {
            return audioDetailsList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            // Item ids are simply positions, and hasStableIds reports them as stable.
            return i;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_album, parent, false);
            }

            ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
            // The cell is forced to itemWidth in both directions. Inflating with the parent gives
            // the view layout params, so this does not see null.
            layoutParams.width = itemWidth;
            layoutParams.height = itemWidth;
            convertView.setLayoutParams(layoutParams);

            final AudioModel.AudioDetails song = audioDetailsList.get(position);
            ImageView imageView = convertView.findViewById(R.id.media_photo_image);

            // The art URI is the media store album-art path with the album id appended, for
            // example the id 7 gives ".../albumart/7".
            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
            Uri uri = ContentUris.withAppendedId(sArtworkUri, song.thisalbumId);

            // An album id of 0 means no art lookup. The cell then gets the placeholder and no
            // artwork click handler is set here.
            if (song.thisalbumId != 0) {
                imageLoader.displayImage(uri.toString(), imageView, options);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The loaded state is captured once per click. When true, the ad is shown
                        // and the player opens from onAdClosed. When false, the player opens now.
                        final boolean adShown = mInterstitialAd.isLoaded();
                        if (adShown) {
                            mInterstitialAd.show();
                        } else {
                            // The player receives the whole filtered list, this cell's position,
                            // the audio MIME type and the track path.
                            Bundle args = new Bundle();
                            args.putSerializable("array_list", audioDetailsList);
                            args.putInt("position", position);
                            args.putString("mimetype", Constants.AUDIO);
                            args.putString("video_path", Uri.parse(song.thisdata).toString());
                            Intent intent = new Intent(getActivity(), VideoDisplayActivity.class);
                            intent.putExtras(args);
                            getActivity().startActivity(intent);
                        }
                        // The listener is set after show(), so it replaces any listener from an
                        // earlier click and carries this cell's position and path. A load that
                        // fails after the player has opened at once opens nothing more.
                        mInterstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(int i) {
                                if (!adShown) return;
                                Bundle args = new Bundle();
                                args.putSerializable("array_list", audioDetailsList);
                                args.putInt("position", position);
                                args.putString("mimetype", Constants.AUDIO);
                                args.putString("video_path", Uri.parse(song.thisdata).toString());
                                Intent intent = new Intent(getActivity(), VideoDisplayActivity.class);
                                intent.putExtras(args);
                                getActivity().startActivity(intent);
                            }

                            @Override
                            public void onAdClosed() {
                                Bundle args = new Bundle();
                                args.putSerializable("array_list", audioDetailsList);
                                args.putInt("position", position);
                                args.putString("mimetype", Constants.AUDIO);
                                args.putString("video_path", Uri.parse(song.thisdata).toString());
                                Intent intent = new Intent(getActivity(), VideoDisplayActivity.class);
                                intent.putExtras(args);
                                getActivity().startActivity(intent);

                            }
                        });
                    }
                });
            } else {
                imageView.setImageResource(R.drawable.nophotos);
            }

            TextView title = convertView.findViewById(R.id.album_name);
            title.setText(song.thisTitle);

            return convertView;
        }

        /**
         * Opens the album-art URI read-only and decodes it. It returns null when no descriptor is
         * returned or when opening or decoding throws, because the exception is swallowed.
         */
        public Bitmap getAlbumart(Long album_id) {
            Bitmap bm = null;
            try {
                final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);
                ParcelFileDescriptor pfd = context.getContentResolver()
                        .openFileDescriptor(uri, "r");

                if (pfd != null) {
                    FileDescriptor fd = pfd.getFileDescriptor();
                    bm = BitmapFactory.decodeFileDescriptor(fd);
                }
            } catch (Exception e) {
            }
            return bm;
        }


        @Override
        public int getItemViewType(int i) {
            // Every cell reports the same view type, while getViewTypeCount declares two.
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean isEmpty() {
            return audioDetailsList == null;
        }
    }
}
