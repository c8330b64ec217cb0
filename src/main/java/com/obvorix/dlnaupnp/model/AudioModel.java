/*
 * Loads every song from MediaStore's external audio table on a new thread and hands the list to
 * one static listener on the main thread. The listener is looked up when the result is delivered,
 * not when the load starts, so setting it again replaces the receiver of any load still running. A
 * null cursor still leads to a callback, with an empty list.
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
 * Reads the phone's music from MediaStore.
 */
public class AudioModel {

    /** Receives every song on the main thread. */
    public interface loadAllAudioMediaInterface {
        void loadAudio(ArrayList<AudioDetails> songs);
    }

    /**
     * Only one listener at a time; while it is null, results are dropped.
     */
    private static loadAllAudioMediaInterface loadallaudiomediainterface;

    public static void setLoadallaudiomediainterface(loadAllAudioMediaInterface listener) {
        loadallaudiomediainterface = listener;
    }

    /** Queries all songs, ordered by album then title, off the main thread and posts them. */
    public static void loadAllAudioMedia(Context context) {
        final ContentResolver resolver = context.getContentResolver();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<AudioDetails> songs = new ArrayList<>();
                String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_KEY,
                        MediaStore.Audio.Media.ALBUM};
                // Sorted by album name, then title, so the songs of one album sit next to each
                // other.
                Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                        null, null, MediaStore.Audio.Media.ALBUM + ", " + MediaStore.Audio.Media.TITLE);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Column indices follow the projection order: 0 id, 1 title, 2 artist, 3
                        // album id, 4 file path, 5 album key, 6 album name.
                        songs.add(new AudioDetails(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                                cursor.getLong(3), cursor.getString(4), cursor.getString(5),
                                cursor.getString(6)));
                    }
                    cursor.close();
                }
                // Posts the finished list so the listener can touch views.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (loadallaudiomediainterface != null) {
                            loadallaudiomediainterface.loadAudio(songs);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Serializable so lists of songs can be put in a Bundle, as the album grid does when it opens
     * a folder.
     */
    public static class AudioDetails implements Serializable {
        public long thisId;
        public String thisTitle;
        public String thisArtist;
        public long thisalbumId;
        public String thisdata;
        public String albumKey;
        public String album;

        public AudioDetails(long thisId, String thisTitle, String thisArtist, long thisalbumId,
                            String thisdata, String albumKey, String album) {
            this.thisId = thisId;
            this.thisTitle = thisTitle;
            this.thisArtist = thisArtist;
            this.thisalbumId = thisalbumId;
            this.thisdata = thisdata;
            this.albumKey = albumKey;
            this.album = album;
        }
    }
}
