package com.obvorix.dlnaupnp.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Reads the phone's photos from MediaStore and groups them into albums (one per bucket).
 */
public class ImageModel {

    /** Receives the albums on the main thread. */
    public interface loadAlbumPhoto {
        void loadPhoto(ArrayList<AlbumEntry> albums);
    }

    private static loadAlbumPhoto loadalbumphoto;

    /** The load is static, so the listener is kept statically too. */
    public void setLoadalbumphoto(loadAlbumPhoto listener) {
        loadalbumphoto = listener;
    }

    /**
     * Queries all photos newest first off the main thread and posts the albums to the listener.
     * Albums come in order of their newest photo, which is also their cover. guid is not used.
     */
    public static void loadGalleryPhotosAlbums(Context context, int guid) {
        final ContentResolver resolver = context.getContentResolver();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<AlbumEntry> albums = new ArrayList<>();
                LinkedHashMap<Integer, AlbumEntry> byBucket = new LinkedHashMap<>();
                String[] projection = {MediaStore.Images.Media.BUCKET_ID,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA};
                Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                        null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        int bucketId = cursor.getInt(0);
                        PhotoEntry photo = new PhotoEntry(cursor.getString(2));
                        AlbumEntry album = byBucket.get(bucketId);
                        if (album == null) {
                            album = new AlbumEntry(cursor.getString(1), photo);
                            byBucket.put(bucketId, album);
                        }
                        album.photos.add(photo);
                    }
                    cursor.close();
                }
                albums.addAll(byBucket.values());
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (loadalbumphoto != null) {
                            loadalbumphoto.loadPhoto(albums);
                        }
                    }
                });
            }
        }).start();
    }

    public static class AlbumEntry {
        public String bucketName;
        public PhotoEntry coverPhoto;
        public ArrayList<PhotoEntry> photos = new ArrayList<>();

        public AlbumEntry(String bucketName, PhotoEntry coverPhoto) {
            this.bucketName = bucketName;
            this.coverPhoto = coverPhoto;
        }
    }

    public static class PhotoEntry {
        public String path;

        public PhotoEntry(String path) {
            this.path = path;
        }
    }
}
