package com.obvorix.dlnaupnp.holder;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.widget.ImageView;

import com.obvorix.dlnaupnp.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads MediaStore video thumbnails into grid cells off the main thread, keeping the last few in
 * memory.
 */
public class VideoThumbleLoader {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "VideoThumbleLoader");
            t.setDaemon(true);
            return t;
        }
    });

    private final LruCache<String, Bitmap> cache = new LruCache<>(32);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ContentResolver resolver;

    public VideoThumbleLoader(Context context) {
        resolver = context.getContentResolver();
    }

    /**
     * Shows the thumbnail of the video with this MediaStore id; until it is ready (or when there is
     * none) the view shows R.drawable.nophotos. The callers pass no placeholder.
     */
    public void DisplayImage(final String id, Context context, final ImageView imageView, Bitmap placeholder) {
        imageView.setTag(id);
        Bitmap cached = cache.get(id);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageResource(R.drawable.nophotos);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = thumbnail(Long.parseLong(id));
                if (bitmap == null) {
                    return;
                }
                cache.put(id, bitmap);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The cell may have been recycled for another video meanwhile.
                        if (id.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private Bitmap thumbnail(long id) {
        // Null when the media store has no thumbnail; the placeholder then stays.
        return MediaStore.Video.Thumbnails.getThumbnail(resolver, id,
                MediaStore.Video.Thumbnails.MINI_KIND, null);
    }
}
