/*
 * Loads a bitmap for an ImageView on a shared pool of three threads and scales it down so that
 * neither side exceeds MAX_SIZE. load first applies the optional placeholder. It then answers from
 * mCache, or records the wanted url in mWaiting and queues decode. The block handed to post caches
 * http results and sets the bitmap only if the view still waits for that same url. A view that is
 * reused for another url therefore ignores stale results.
 */
package com.daltalia.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.daltalia.log.Log;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from a URL or a local file in the background and sets them on the main thread.
 */
public class ImageLoaderService extends BaseService {
    /**
     * Upper bound in pixels for each side of a decoded bitmap. sampleSize doubles its divisor
     * until both sides fit.
     */
    private static final int MAX_SIZE = 1024;

    /** Only images from a URL are kept: a local file may change under the same path. */
    private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Entries are sized by byte count, so the 8 * 1024 * 1024 capacity bounds total bitmap
            // bytes rather than the number of entries.
            return value.getByteCount();
        }
    };
    /** The url each view waits for, so a reused row shows its last one only. */
    private final Map<ImageView, String> mWaiting = new WeakHashMap<>();
    /**
     * Static, so every instance shares these three threads, and a fourth pending load waits in the
     * queue.
     */
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3);

    public void load(ImageView view, String url) {
        // With no placeholder, the view keeps its current image until the new one is set.
        load(view, url, 0);
    }

    /** Shows defaultRes (when not 0) until the image is there, and keeps it when loading fails. */
    public void load(final ImageView view, final String url, int defaultRes) {
        if (defaultRes != 0) {
            view.setImageResource(defaultRes);
        }
        if (TextUtils.isEmpty(url)) {
            // Dropping the view's pending url stops a load that is still in flight from later
            // overwriting this view.
            mWaiting.remove(view);
            return;
        }
        Bitmap bitmap = mCache.get(url);
        if (bitmap != null) {
            // Without this removal, an older in-flight load for this view would still match in the
            // posted block and replace the cached image.
            mWaiting.remove(view);
            view.setImageBitmap(bitmap);
            return;
        }
        // A later call overwrites the earlier url, so the last call wins. WeakHashMap keys let a
        // discarded view be collected.
        mWaiting.put(view, url);
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap b = decode(url);
                post(new Runnable() {
                    @Override
                    public void run() {
                        // The result is cached even when the view has moved on, so a later request
                        // for this url is a cache hit.
                        if (b != null && url.startsWith("http")) {
                            mCache.put(url, b);
                        }
                        // Example: a view asks for A, then for B. When A's result arrives,
                        // mWaiting holds B, so A is cached (if it is http) but not shown.
                        if (url.equals(mWaiting.get(view))) {
                            mWaiting.remove(view);
                            // On failure the wait is still cleared and the view keeps its
                            // placeholder.
                            if (b != null) {
                                view.setImageBitmap(b);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Decodes in two passes: the first reads only outWidth and outHeight, the second decodes with
     * the computed inSampleSize. A url starting with "http" is fetched as bytes; anything else is
     * read as a file path. Any exception is logged and gives null.
     */
    private Bitmap decode(String url) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (url.startsWith("http")) {
                byte[] bytes = HanNongSite.getInstance().httpBytes(url);
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                options.inSampleSize = sampleSize(options);
                // This flag must be reset, because while inJustDecodeBounds is true the decode
                // returns no bitmap.
                options.inJustDecodeBounds = false;
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            }
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(url, options);
            options.inSampleSize = sampleSize(options);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(url, options);
        } catch (Exception e) {
            Log.e("ImageLoaderService", e);
            return null;
        }
    }

    /**
     * Returns the smallest power of two that brings both sides to 1024 or less, using integer
     * division. Example: for 3000x2000, 1 gives 3000 and 2 gives 1500, both too wide, while 4
     * gives 750x500, so the result is 4.
     */
    private int sampleSize(BitmapFactory.Options options) {
        int size = 1;
        while (options.outWidth / size > MAX_SIZE || options.outHeight / size > MAX_SIZE) {
            size *= 2;
        }
        return size;
    }
}
