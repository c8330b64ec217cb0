package com.obvorix.dlnaupnp.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import com.obvorix.dlnaupnp.R;
import com.obvorix.dlnaupnp.model.ImageModel;
import com.obvorix.dlnaupnp.ui.view.GestureImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One page of the photo viewer: a {@link GestureImageView} filling the page.
 */
public class PhotoPreview extends FrameLayout {
    private final GestureImageView imageView;

    public PhotoPreview(Context context) {
        super(context);
        imageView = new GestureImageView(context);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public GestureImageView getImageView() {
        return imageView;
    }

    /**
     * Shows the photo file, sampled down to about the screen size, or R.drawable.nophotos when
     * it can't be read.
     */
    public void loadImage(ImageModel.PhotoEntry entry) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(entry.path, options);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int screen = Math.max(metrics.widthPixels, metrics.heightPixels);
            // Halves while the result would still be at least the screen's longer side.
            int sample = 1;
            while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= screen)
                sample *= 2;
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            bitmap = decode(entry.path, options);
        } catch (Exception e) {
            bitmap = null;
        }
        if (bitmap != null)
            imageView.setImageBitmap(bitmap);
        else
            imageView.setImageResource(R.drawable.nophotos);
    }

    // Read through a stream so that a missing file fails here too.
    private static Bitmap decode(String path, BitmapFactory.Options options) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }
}
