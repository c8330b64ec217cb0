/*
 * Two-column album grid for music. onCreateView sizes the columns from the screen width, registers
 * the fragment as AudioModel's listener and starts the load. loadAudio then keeps the first song
 * of each album name and refreshes the adapter, which draws each cell with that song's album art
 * through Universal Image Loader. Tapping a cell replaces this fragment with AudioFolderFragment,
 * passing the album name and the full song list, and puts the change on the back stack.
 */
package com.obvorix.dlnaupnp.ui.fragment;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obvorix.dlnaupnp.GalleryCast;
import com.obvorix.dlnaupnp.R;
import com.obvorix.dlnaupnp.adapter.BaseFragmentAdapter;
import com.obvorix.dlnaupnp.model.AudioModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

/**
 * Album grid for music: one cell per album, shown with the album art of its first song.
 */
public class AudioAlbumFragment extends Fragment implements AudioModel.loadAllAudioMediaInterface {

    private static final String LOG = "AUDIO_ALBUM";
    private ListAdapter listAdapter;
    private GridView mView;
    /**
     * Cell side in pixels; 100 only until onCreateView computes it from the screen width.
     */
    private int itemWidth = 100;

    /** Every song from the last load; an album click passes all of it on with the album name. */
    private ArrayList<AudioModel.AudioDetails> audioDetailsList = new ArrayList<>();
    /** First song of each album, one per cell. */
    private ArrayList<AudioModel.AudioDetails> albumDetails = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_album, container, false);
        mView = contentView.findViewById(R.id.grid_view);
        listAdapter = new ListAdapter(getActivity());
        mView.setAdapter(listAdapter);
        mView.setNumColumns(2);
        // two columns with three 4dp gaps
        itemWidth = (GalleryCast.displaySize.x - GalleryCast.dp(4) * 3) / 2;
        mView.setColumnWidth(itemWidth);
        // Loading starts after the adapter is attached, so loadAudio's notify refreshes the grid.
        AudioModel.setLoadallaudiomediainterface(this);
        AudioModel.loadAllAudioMedia(getActivity());
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG, "ON_RESUME");
        // Set on every resume, so it is restored when returning from the folder screen.
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.nav_audio));
    }

    /**
     * Callback from AudioModel with every song. Albums are matched by name, as AudioFolderFragment
     * filters by name.
     */
    @Override
    public void loadAudio(ArrayList<AudioModel.AudioDetails> details) {
        // Songs arrive sorted by album and then title, so the song kept for an album is its first
        // by title, and albums keep name order; songs with a null album name all fall under one
        // null entry.
        ArrayList<AudioModel.AudioDetails> albums = new ArrayList<>();
        ArrayList<String> albumNames = new ArrayList<>();
        for (AudioModel.AudioDetails song : details) {
            if (!albumNames.contains(song.album)) {
                albumNames.add(song.album);
                albums.add(song);
            }
        }
        // Both lists are swapped whole; getCount and getView read albumDetails on each call, so
        // the notify below shows the new albums.
        audioDetailsList = details;
        albumDetails = albums;
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    private class ListAdapter extends BaseFragmentAdapter {

        /**
         * One process-wide loader instance, shared with any other user of ImageLoader.
         */
        private ImageLoader imageLoader = ImageLoader.getInstance();
        private DisplayImageOptions options;

        public ListAdapter(Context context) {
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.nophotos)
                    .showImageForEmptyUri(R.drawable.nophotos)
                    .showImageOnFail(R.drawable.nophotos)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .considerExifParams(true)
                    .build();
            // Initialising the loader here sets it up before any getView call uses it.
            imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        }

        @Override
        public int getCount() {
            return albumDetails.size();
        }

        @Override
        public Object getItem(int i) {
            // getView reads albumDetails directly, so no item object is returned.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The size is set only when a cell is inflated; recycled cells keep it.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_album, parent, false);
                ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
                layoutParams.width = itemWidth;
                layoutParams.height = itemWidth;
                convertView.setLayoutParams(layoutParams);
            }
            final AudioModel.AudioDetails song = albumDetails.get(position);
            ImageView imageView = convertView.findViewById(R.id.media_photo_image);
            // An album id of 0 gets the placeholder without a load.
            if (song.thisalbumId != 0) {
                // The album id is appended as the last path segment of the album art URI.
                Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
                        song.thisalbumId);
                // Shows the placeholder while loading, for an empty URI or on failure, and caches
                // the result in memory and on disk.
                imageLoader.displayImage(uri.toString(), imageView, options);
            } else {
                imageView.setImageResource(R.drawable.nophotos);
            }
            TextView title = convertView.findViewById(R.id.album_name);
            title.setText(song.album);

            // The listener is set again on every bind, so a recycled cell opens the album it now
            // shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("BucketName", song.album);
                    // All songs go along; AudioFolderFragment keeps those of this album.
                    bundle.putSerializable("ArrayList", audioDetailsList);
                    AudioFolderFragment folder = new AudioFolderFragment();
                    folder.setArguments(bundle);
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.content, folder);
                    // Back returns to this album grid.
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });
            return convertView;
        }
    }
}
