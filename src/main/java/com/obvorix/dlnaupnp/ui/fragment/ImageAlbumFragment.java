/*
 * Lists the device's image albums in a two-column grid of square cells, each with a cover image,
 * bucket name and photo count. LoadAllAlbum registers a callback with ImageModel and then starts
 * the load. The callback replaces the static albumsSorted and refreshes the adapter, which reads
 * that list. A tap opens ImageFolderFragment for that album in the content container and pushes it
 * on the back stack. onResume sets the toolbar title, so the title is restored when the user
 * returns from an album.
 */
package com.obvorix.dlnaupnp.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obvorix.dlnaupnp.GalleryCast;
import com.obvorix.dlnaupnp.R;
import com.obvorix.dlnaupnp.adapter.BaseFragmentAdapter;
import com.obvorix.dlnaupnp.model.ImageModel;
import com.obvorix.dlnaupnp.ui.activity.GalleryActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

/**
 * ImageAlbumFragment
 */
public class ImageAlbumFragment extends Fragment {

    private static final String LOG = "IMAGE_ALBUM";
    /**
     * Static, so the list outlives any single fragment instance. Each load result replaces it with
     * a new copy, and the grid and its click handler index into it by position.
     */
    public static ArrayList<ImageModel.AlbumEntry> albumsSorted;
    public GalleryActivity mGalleryActivity;
    private View contentView;
    private ListAdapter listAdapter;
    private GridView mView;
    private ImageModel.AlbumEntry selectedAlbum = null;
    private TextView emptyView;
    private Context mContext;
    /**
     * Starting value only. initializeView recomputes it from the display width before the adapter
     * lays out cells.
     */
    private int itemWidth = 100;

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        contentView = layoutInflater.inflate(R.layout.fragment_album, viewGroup, false);
        mContext = getActivity();
        initializeView(contentView);
        return contentView;
    }

    /**
     * Initialize View
     */
    private void initializeView(View view) {
        mView = view.findViewById(R.id.grid_view);
        emptyView = view.findViewById(R.id.searchEmptyView);
        // Returning true consumes every touch on the empty-state text, so touches do not pass
        // through it.
        emptyView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        emptyView.setText("NoPhotos");

        mView.setAdapter(listAdapter = new ListAdapter(getActivity()));
        // The first visible position is saved before the column change and restored with
        // setSelection afterwards.
        int columnIndex = mView.getFirstVisiblePosition();
        mView.setNumColumns(2);
        // two columns with three 4dp gaps
        itemWidth = (GalleryCast.displaySize.x - GalleryCast.dp(4) * 3) / 2;
        mView.setColumnWidth(itemWidth);
        listAdapter.notifyDataSetChanged();
        mView.setSelection(columnIndex);
        mView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Bundle args = new Bundle();
                // Both values are passed as strings: the grid position, for example "3", and that
                // album's bucket name.
                args.putString("Key_ID", "" + position);
                args.putString("Key_Name", "" + albumsSorted.get(position).bucketName);
                ImageFolderFragment folderFragment = new ImageFolderFragment();
                folderFragment.setArguments(args);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.content, folderFragment);
                // Adding to the back stack lets Back return to this album grid, and onResume then
                // resets the title.
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        LoadAllAlbum();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(LOG, "ON_ATTACH");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(LOG, "ON_PAUSE");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG, "ON_RESUME");
        // Because the title is set on each resume, it also reappears after the folder fragment is
        // popped.
        setUpToolBar(getResources().getString(R.string.nav_image));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(LOG, "ON_DETACH");
    }

    /**
     * Setup ToolBar
     */
    public void setUpToolBar(String title) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
    }

    /**
     * Load all Album
     */
    private void LoadAllAlbum() {

        ImageModel model = new ImageModel();
        // The callback is registered before the load starts, so a result is delivered to this
        // fragment's grid. Both view references are null-checked before use.
        model.setLoadalbumphoto(new ImageModel.loadAlbumPhoto() {
            public void loadPhoto(ArrayList<ImageModel.AlbumEntry> arrayList) {
                // The received list is copied, so later changes to the caller's list do not affect
                // the grid.
                albumsSorted = new ArrayList<>(arrayList);
                if (mView != null) {
                    // The empty view is attached only once, after the first result, so "NoPhotos"
                    // cannot appear before any load has finished.
                    if (mView.getEmptyView() == null) {
                        mView.setEmptyView(emptyView);
                    }
                }
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        });
        ImageModel.loadGalleryPhotosAlbums(mContext, 0);
    }

    /**
     * ListAdapter Class
     */
    private class ListAdapter extends BaseFragmentAdapter {

        private Context mContext;
        private ImageLoader imageLoader = ImageLoader.getInstance();
        private DisplayImageOptions options;

        public ListAdapter(Context context) {
            mContext = context;
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.nophotos)
                    .showImageForEmptyUri(R.drawable.nophotos)
                    .showImageOnFail(R.drawable.nophotos)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .considerExifParams(true)
                    .build();

            // Runs on every adapter construction and calls init on the shared loader singleton
            // with its default configuration.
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
            if (selectedAlbum != null) {
                return selectedAlbum.photos.size();
            }
            // Until the first load result arrives, albumsSorted is null and the grid shows zero
            // cells.
            return albumsSorted != null ? albumsSorted.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_album, parent, false);
            }

            ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
            layoutParams.width = itemWidth;
            layoutParams.height = itemWidth;
            convertView.setLayoutParams(layoutParams);

            final ImageModel.AlbumEntry imageDetails = albumsSorted.get(position);
            ImageView img = convertView.findViewById(R.id.media_photo_image);

            if (imageDetails.coverPhoto == null || imageDetails.coverPhoto.path == null) {
                img.setImageResource(R.drawable.nophotos);
            } else {
                imageLoader.displayImage("file://" + imageDetails.coverPhoto.path, img, options);
            }

            TextView title = convertView.findViewById(R.id.album_name);
            title.setText(imageDetails.bucketName);

            TextView albumCount = convertView.findViewById(R.id.album_count);
            // The count is turned into a String first, because setText(int) would treat the number
            // as a resource id.
            albumCount.setText("" + imageDetails.photos.size());
            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            if (selectedAlbum != null) {
                return 1;
            }
            // While selectedAlbum is null, every cell is type 0.
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isEmpty() {
            if (selectedAlbum != null) {
                return selectedAlbum.photos.isEmpty();
            }
            // Reports empty both before any load (null) and after a load that found no albums.
            return albumsSorted == null || albumsSorted.isEmpty();
        }
    }
}
