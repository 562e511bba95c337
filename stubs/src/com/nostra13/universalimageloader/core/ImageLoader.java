// Stand-in for Universal Image Loader's ImageLoader, in the modified form the app calls: fetches over
// URLConnection on a small thread pool into the disc cache, decodes with BitmapFactory, keeps bitmaps in
// the memory cache, and sets ImageViews and tells listeners on the main thread.
package com.nostra13.universalimageloader.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.LimitedDiscCache;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.L;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageLoader {
    private static final ImageLoader INSTANCE = new ImageLoader();
    /** Used when no options are given. */
    private static final DisplayImageOptions DEFAULT_OPTIONS = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();

    /** The address (the very String) each view should show last; read and written on the main thread only. */
    private final Map<ImageView, String> viewUris = new WeakHashMap<ImageView, String>();
    private ImageLoaderConfiguration config;
    private ThreadPoolExecutor executor;
    private Handler mainHandler;

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    /** A second call replaces the configuration (each Robolectric test builds a new application). */
    public synchronized void init(final ImageLoaderConfiguration config) {
        if (executor != null)
            executor.shutdown();
        this.config = config;
        mainHandler = new Handler(Looper.getMainLooper());
        BlockingQueue<Runnable> queue = new LinkedBlockingDeque<Runnable>() {
            @Override
            public boolean offer(Runnable task) {
                return config.lifo ? offerFirst(task) : offerLast(task);
            }
        };
        executor = new ThreadPoolExecutor(config.threadPoolSize, config.threadPoolSize, 0, TimeUnit.SECONDS, queue, task -> {
            Thread thread = new Thread(task, "image-loader");
            thread.setDaemon(true);
            thread.setPriority(config.threadPriority);
            return thread;
        });
    }

    public void displayImage(String uri, ImageView imageView, DisplayImageOptions options) {
        displayImage(uri, imageView, options, null, false, false);
    }

    /** rounded: round the corners, as the app draws its default avatar next to userpics. */
    public void displayImage(String uri, ImageView imageView, boolean rounded) {
        displayImage(uri, imageView, null, null, false, rounded);
    }

    /**
     * Call on the main thread. options and listener may be null. fullSize: decode at full resolution and
     * skip the memory cache (the image viewer); otherwise large images are scaled down to about the screen
     * size. rounded: round the corners.
     */
    public void displayImage(String uri, ImageView imageView, DisplayImageOptions options, ImageLoadingListener listener,
            boolean fullSize, boolean rounded) {
        Task task = new Task(uri, imageView, options, listener, fullSize, rounded, false);
        viewUris.put(imageView, uri);
        if (listener != null)
            listener.onLoadingStarted();
        Bitmap cached = fullSize || !task.options.cacheInMemory ? null : config.memoryCache.get(uri);
        if (cached != null)
            task.finish(cached, null);
        else
            executor.execute(task);
    }

    /**
     * Fetches uri into the disc cache, where getDiscCache().get(uri, useDownloadedDir) points (the downloaded
     * folder of a FlaggedDiscCache when true), then hands the bitmap to the listener. context and
     * targetSize are unused (the app passes null for targetSize).
     */
    public void loadImage(Context context, String uri, Object targetSize, DisplayImageOptions options,
            ImageLoadingListener listener, boolean useDownloadedDir) {
        if (listener != null)
            listener.onLoadingStarted();
        executor.execute(new Task(uri, null, options, listener, false, false, useDownloadedDir));
    }

    /** Call on the main thread: a load still under way for the view no longer sets it. */
    public void cancelDisplayTask(ImageView imageView) {
        viewUris.remove(imageView);
    }

    public LimitedDiscCache getDiscCache() {
        return config.discCache;
    }

    public void clearMemoryCache() {
        config.memoryCache.clear();
    }

    /** Empties the disc cache folder; a FlaggedDiscCache's downloaded folder is kept. */
    public void clearDiscCache() {
        config.discCache.clear();
    }

    /** Drops the queued displayImage loads (their listeners hear onLoadingCancelled); loadImage loads go on. */
    public void stop() {
        for (Runnable queued : executor.getQueue()) {
            Task task = (Task) queued;
            if (task.view != null && executor.remove(task))
                mainHandler.post(() -> task.finish(null, null));
        }
    }

    private Bitmap decode(File file, boolean fullSize) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        if (!fullSize) {
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), opts);
            DisplayMetrics screen = config.context.getResources().getDisplayMetrics();
            while (opts.outWidth / (opts.inSampleSize * 2) >= screen.widthPixels
                    && opts.outHeight / (opts.inSampleSize * 2) >= screen.heightPixels)
                opts.inSampleSize *= 2;
            opts.inJustDecodeBounds = false;
        }
        return BitmapFactory.decodeFile(file.getPath(), opts);
    }

    private static Bitmap round(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // 2 px corners, as the app's default avatar
        new Canvas(output).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), 2, 2, paint);
        return output;
    }

    private class Task implements Runnable {
        final String uri;
        final ImageView view;
        final DisplayImageOptions options;
        final ImageLoadingListener listener;
        final boolean fullSize;
        final boolean rounded;
        final boolean useDownloadedDir;

        Task(String uri, ImageView view, DisplayImageOptions options, ImageLoadingListener listener, boolean fullSize,
                boolean rounded, boolean useDownloadedDir) {
            this.uri = uri;
            this.view = view;
            this.options = options != null ? options : DEFAULT_OPTIONS;
            this.listener = listener;
            this.fullSize = fullSize;
            this.rounded = rounded;
            this.useDownloadedDir = useDownloadedDir;
        }

        @Override
        public void run() {
            Bitmap bitmap = null;
            FailReason reason = FailReason.IO_ERROR;
            try {
                boolean keep = view == null || options.cacheOnDisc;
                File file = config.discCache.get(uri, useDownloadedDir);
                File fetched = null;
                if (!file.exists()) {
                    file.getParentFile().mkdirs();
                    fetched = File.createTempFile("load", ".tmp", file.getParentFile());
                    try (InputStream in = config.downloader.getStream(uri)) {
                        Files.copy(in, fetched.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    if (keep) {
                        Files.move(fetched.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        config.discCache.put(uri, file, useDownloadedDir);
                    } else {
                        file = fetched;
                    }
                }
                reason = FailReason.DECODING_ERROR;
                bitmap = decode(file, fullSize);
                if (!keep && fetched != null)
                    fetched.delete();
                if (bitmap != null && options.cacheInMemory && !fullSize)
                    config.memoryCache.put(uri, bitmap);
            } catch (IOException | RuntimeException e) {
                L.w("Cannot load %s: %s", uri, e);
            }
            final Bitmap result = bitmap;
            final FailReason failReason = reason;
            mainHandler.post(() -> finish(result, failReason));
        }

        /** On the main thread: a null bitmap with a null reason means cancelled. */
        void finish(Bitmap bitmap, FailReason reason) {
            boolean cancelled = bitmap == null && reason == null || view != null && viewUris.get(view) != uri;
            if (!cancelled && bitmap != null && view != null)
                view.setImageBitmap(rounded ? round(bitmap) : bitmap);
            if (listener == null)
                return;
            if (cancelled)
                listener.onLoadingCancelled();
            else if (bitmap == null)
                listener.onLoadingFailed(reason);
            else
                listener.onLoadingComplete(bitmap);
        }
    }
}
