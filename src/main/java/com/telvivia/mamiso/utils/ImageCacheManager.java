/*
 * Image loader with a shared memory cache. loadImage serves a cached bitmap at once; otherwise it
 * records the view's url and error image in views, then starts one download per url on a pool of
 * three threads. When the download ends, the main thread hands the result, or each view's error
 * image, to every view still waiting on that url. Calling again for a view drops its earlier
 * request, so a recycled view shows only its latest picture.
 */
package com.telvivia.mamiso.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures off the main thread into a memory cache and sets them on image views.
 * State other than the cache is only touched on the main thread.
 */
public class ImageCacheManager {

    /**
     * Budget in kilobytes, one eighth of the heap limit: a 256 MB limit gives 262144 / 8 = 32768
     * KB. A 1080×1920 ARGB_8888 bitmap weighs 8100 KB, so about four fit.
     */
    private static final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount() / 1024;
                }
            };
    private static final ExecutorService pool = Executors.newFixedThreadPool(3);
    /** the last url and error image asked for each view */
    private static final Map<ImageView, Object[]> views = new WeakHashMap<ImageView, Object[]>();
    /**
     * URLs with a download in flight; it keeps a second request for the same url from starting
     * another download.
     */
    private static final Set<String> loading = new HashSet<String>();

    public static void loadImage(String url, ImageView view) {
        loadImage(url, view, null, null);
    }

    public static void loadImage(final String url, ImageView view, Bitmap defaultImage, Bitmap errorImage) {
        if (view != null) {
            // Cancels this view's earlier request, so a late download for its old url can no
            // longer overwrite it.
            views.remove(view);
        }
        // LruCache throws on a null key, so a null url ends here, showing the error image if one
        // was given.
        if (url == null) {
            if (view != null && errorImage != null) view.setImageBitmap(errorImage);
            return;
        }
        Bitmap bmp = cache.get(url);
        if (bmp != null) {
            if (view != null) view.setImageBitmap(bmp);
            return;
        }
        if (view != null) {
            if (defaultImage != null) view.setImageBitmap(defaultImage);
            // Recorded before the in-flight check, so a view asking for a url already being
            // fetched is still served when that fetch ends.
            views.put(view, new Object[]{url, errorImage});
        }
        if (!loading.add(url)) {
            return;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        pool.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap result = download(url);
                // LruCache rejects null values, and a failed download is not cached, so the next
                // request tries again.
                if (result != null) cache.put(url, result);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared on the main thread, where every other access to loading and
                        // views also happens.
                        loading.remove(url);
                        Iterator<Map.Entry<ImageView, Object[]>> it = views.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<ImageView, Object[]> e = it.next();
                            if (!url.equals(e.getValue()[0])) continue;
                            // For a failed download each view gets its own error image; a view
                            // without one is left as it is.
                            Bitmap b = result != null ? result : (Bitmap) e.getValue()[1];
                            if (b != null) e.getKey().setImageBitmap(b);
                            it.remove();
                        }
                    }
                });
            }
        });
    }

    public static Bitmap getCacheImage(String url) {
        // Guards the null key, which LruCache would reject.
        return url == null ? null : cache.get(url);
    }

    private static Bitmap download(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() / 100 != 2) return null;
            InputStream is = conn.getInputStream();
            Bitmap bmp = BitmapFactory.decodeStream(is);
            is.close();
            return bmp;
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
