package com.obvorix.dlnaupnp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvorix.dlnaupnp.R;
import com.obvorix.dlnaupnp.model.ImageModel;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * Grid or list adapter that loads each photo path from local storage into a thumbnail.
 */
public class ImageDisplayRecyclerAdapter extends RecyclerView.Adapter<ImageDisplayRecyclerAdapter.ViewHolder> {

    private List<ImageModel.PhotoEntry> pathArrayList;
    private int[] imageId;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private Context mContext;

    // data is passed into the constructor
    public ImageDisplayRecyclerAdapter(Context context, List<ImageModel.PhotoEntry> pathArrayList) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.pathArrayList = pathArrayList;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.layout_imagedisplayitem, parent, false);
        return new ViewHolder(view);
    }

    // loads the image file into the ImageView of each item
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        Glide.with(mContext)
                .load("file://" + pathArrayList.get(position).path)
                .fitCenter()
                .centerCrop()
                .into(holder.imageView);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return pathArrayList.size();
    }


    // text form of the whole list, whatever the position
    String getItem(int id) {
        // Ignores id and returns the text of the whole list.
        return pathArrayList.toString();
    }

    // implemented by callers to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View container;
        ImageView imageView;

        ViewHolder(View itemView) {
            super(itemView);
            container = itemView;
            imageView = itemView.findViewById(R.id.imageView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Clicks before a listener is set are dropped; the position can be NO_POSITION while
            // the item is being removed.
            if (mClickListener != null)
                mClickListener.onItemClick(view, getAdapterPosition());
        }

        public View getViewHolderContainer() {
            return container;
        }
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }
}
