/*
 * Loads every video from MediaStore's external video table on a new thread, newest first by date
 * taken, and delivers the list on the main thread to a single static listener. The listener in
 * place when the posted result runs is the one that gets it, so one set later replaces the
 * receiver of any load still running. A null cursor still results in a callback, with an empty
 * list.
 */
package com.obvorix.dlnaupnp.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Reads the phone's videos from MediaStore.
 */
public class VideoModel {

    /** Receives every video on the main thread. */
    public interface loadAllVideoMediaInterface {
        void loadVideo(ArrayList<VideoDetails> videos);
    }

    /**
     * Only one listener at a time; while it is null, results are dropped.
     */
    private static loadAllVideoMediaInterface loadallvideomediainterface;

    public static void setLoadallvideomediainterface(loadAllVideoMediaInterface listener) {
        loadallvideomediainterface = listener;
    }

    /** Queries all videos newest first off the main thread and posts them to the listener. */
    public static void loadAllVideoMedia(Context context) {
        final ContentResolver resolver = context.getContentResolver();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<VideoDetails> videos = new ArrayList<>();
                // The order here fixes the cursor indices used below.
                String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.BUCKET_ID,
                        MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.RESOLUTION,
                        MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DISPLAY_NAME,
                        MediaStore.Video.Media.DURATION};
                Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                        null, null, MediaStore.Video.Media.DATE_TAKEN + " DESC");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // The id and bucket id are read as ints, the date as a long, and
                        // resolution, size and duration as strings, whatever type the store keeps
                        // them in; thumbnail starts as null.
                        videos.add(new VideoDetails(cursor.getInt(0), cursor.getInt(1), cursor.getString(2),
                                cursor.getString(3), cursor.getLong(4), cursor.getString(5),
                                cursor.getString(6), cursor.getString(7), cursor.getString(8), null));
                    }
                    cursor.close();
                }
                // Delivery happens on the main thread so the listener can update views directly.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (loadallvideomediainterface != null) {
                            loadallvideomediainterface.loadVideo(videos);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Serializable so a list of videos can travel in a Bundle to the remote control screen, which
     * casts path and shows displayname.
     */
    public static class VideoDetails implements Serializable {
        public int imageId;
        public int bucketId;
        public String bucketName;
        public String path;
        public long dateTaken;
        public String resolution;
        /**
         * Size stays as the text the cursor returned, not parsed to a number.
         */
        public String size;
        public String displayname;
        public String duration;
        public String thumbnail;

        public VideoDetails(int imageId, int bucketId, String bucketName, String path, long dateTaken,
                            String resolution, String size, String displayname, String duration,
                            String thumbnail) {
            this.imageId = imageId;
            this.bucketId = bucketId;
            this.bucketName = bucketName;
            this.path = path;
            this.dateTaken = dateTaken;
            this.resolution = resolution;
            this.size = size;
            this.displayname = displayname;
            this.duration = duration;
            this.thumbnail = thumbnail;
        }
    }
}
