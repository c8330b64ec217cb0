/*
 * Lists device videos grouped by bucket in a two-column grid, one cell per bucket, and opens a
 * VideoFolderFragment for a tapped bucket. initializeView builds the adapter, then registers this
 * fragment as VideoModel's callback and starts the load. loadVideo receives the full list, keeps
 * it whole for the folder screen and reduces it to the first video of each bucket for the grid.
 * The adapter reads the reduced list for its count and cells. The click handler passes the whole
 * list and the tapped bucket name to the next fragment.
 */
package com.obvorix.dlnaupnp.ui.fragment;

import android.content.Context;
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
import com.obvorix.dlnaupnp.holder.VideoThumbleLoader;
import com.obvorix.dlnaupnp.model.VideoModel;

import java.util.ArrayList;

public class VideoAlbumFragment extends Fragment implements VideoModel.loadAllVideoMediaInterface {

    private ListAdapter listAdapter;
    private GridView mView;
    private TextView emptyView;
    private static final String LOG = "VIDEO_ALBUM";
    private Context mContext;

    private int itemWidth = 100;
    private View contentView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_album, container, false);
        mContext = getActivity();
        initializeView(contentView);
        return contentView;
    }

    private void initializeView(View view) {
        mView = view.findViewById(R.id.grid_view);
        listAdapter = new ListAdapter(getActivity());
        mView.setAdapter(listAdapter);
        int firstVisiblePosition = mView.getFirstVisiblePosition();
        mView.setNumColumns(2);

        // Same sizing as the image grid: the screen width minus three dp(4) gaps, halved for each
        // of the two columns.
        itemWidth = (GalleryCast.displaySize.x - GalleryCast.dp(4) * (2 + 1)) / 2;

        mView.setColumnWidth(itemWidth);

        listAdapter.notifyDataSetChanged();
        mView.setSelection(firstVisiblePosition);
        // Runs after the adapter exists, so loadVideo's notifyDataSetChanged reaches it whenever
        // the results arrive.
        loadData();

    }

    private void loadData() {
        // The fragment is registered before the load starts, so the results are delivered to
        // loadVideo.
        VideoModel.setLoadallvideomediainterface(this);
        VideoModel.loadAllVideoMedia(getActivity());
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

    /**
     * Every video from the last load, unfiltered. It is handed to VideoFolderFragment when a
     * bucket is tapped.
     */
    ArrayList<VideoModel.VideoDetails> videoDetailsList = new ArrayList<>();

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG, "ON_RESUME");
        // The title is set on every resume, so it comes back when returning from the folder screen
        // through the back stack.
        setUpToolBar(getResources().getString(R.string.nav_video));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(LOG, "ON_DETACH");
    }

    public void setUpToolBar(String title) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);

    }

    /**
     * One representative video per bucket. It is null until the first load arrives, and until then
     * getCount reports 0.
     */
    private ArrayList<VideoModel.VideoDetails> arrayVideoDetails = null;

    @Override
    public void loadVideo(ArrayList<VideoModel.VideoDetails> details) {

        ArrayList<VideoModel.VideoDetails> finalVideoDetails = new ArrayList<>();
        VideoModel.VideoDetails temp = null;
        videoDetailsList = details;
        // Keep only the first video of each bucket as the album entry
        ArrayList<String> albumName = new ArrayList<>();
        for (int i = 0; i < details.size(); i++) {
            temp = details.get(i);
            int imageId = temp.imageId;
            int bucketId = temp.bucketId;
            String bucketName = temp.bucketName;
            String path = temp.path;
            long dateTaken = temp.dateTaken;
            String resolution = temp.resolution;
            String size = temp.size;
            String displayname = temp.displayname;
            String duration = temp.duration;
            // Copies the fields into a new VideoDetails, passing null as the final constructor
            // argument.
            VideoModel.VideoDetails mVideoDetails =
                    new VideoModel.VideoDetails(imageId, bucketId, bucketName, path, dateTaken, resolution, size, displayname, duration, null);
            // Buckets are compared by name, not by bucketId. For videos in buckets A, B, A the
            // result keeps the first A video and the B video, giving two cells. contains scans
            // every name kept so far, so in the worst case the work grows with the square of the
            // video count.
            if (!albumName.contains(bucketName)) {
                albumName.add(bucketName);
                finalVideoDetails.add(mVideoDetails);
            }
        }

        arrayVideoDetails = finalVideoDetails;
        // Redraws the grid from the newly built bucket list.
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Grid adapter over arrayVideoDetails. Each square cell shows a bucket's first video thumbnail
     * and the bucket name.
     */
    private class ListAdapter extends BaseFragmentAdapter {

        private VideoThumbleLoader thumbleLoader;
        private LayoutInflater inflater;
        private Context mContext;

        public ListAdapter(Context context) {
            this.mContext = context;
            thumbleLoader = new VideoThumbleLoader(mContext);
            inflater = LayoutInflater.from(getContext());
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
        public int getCount() {
            // Returns 0 before the first load, so getView is never asked to index a null list.
            return arrayVideoDetails != null ? arrayVideoDetails.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder = null;
            View view = convertView;
            if (convertView == null) {
                mViewHolder = new ViewHolder();
                view = inflater.inflate(R.layout.layout_album, parent, false);
                mViewHolder.img = view.findViewById(R.id.media_photo_image);
                mViewHolder.txtTitle = view.findViewById(R.id.album_name);
                mViewHolder.txtCount = view.findViewById(R.id.album_count);

                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.width = itemWidth;
                layoutParams.height = itemWidth;
                view.setLayoutParams(layoutParams);
                view.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) view.getTag();
            }


            final VideoModel.VideoDetails mVideoDetails = arrayVideoDetails.get(position);
            Log.d("VideoPath", mVideoDetails.path + " and " + mVideoDetails.bucketName);
            // The thumbnail is looked up by the video's imageId converted to a string.
            thumbleLoader.DisplayImage("" + mVideoDetails.imageId, mContext, mViewHolder.img, null);

            mViewHolder.txtTitle.setText(mVideoDetails.bucketName);

            // A new listener is attached on every bind, so a recycled cell opens the bucket it
            // shows now rather than the one it first showed.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        ArrayList<VideoModel.VideoDetails> videoDetails = videoDetailsList;
                        Bundle bundle = new Bundle();
                        bundle.putString("BucketName", mVideoDetails.bucketName);
                        // The whole unfiltered list goes along with the tapped bucket's name.
                        bundle.putSerializable("ArrayList", videoDetails);


                        VideoFolderFragment folderFragment = new VideoFolderFragment();
                        folderFragment.setArguments(bundle);
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.content, folderFragment);
                        // Added to the back stack so Back returns to this grid.
                        transaction.addToBackStack(null);
                        transaction.commit();

                    } catch (Exception e) {
                        // Any exception while building or committing the transaction is logged,
                        // and the tap then has no effect.
                        e.printStackTrace();
                        Log.e("HelloException", e.getMessage());
                    }
                }
            });

            return view;
        }

        private class ViewHolder {
            ImageView img;
            TextView txtTitle;
            TextView txtCount;
        }
    }

}
