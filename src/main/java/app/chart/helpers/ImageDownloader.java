/*
 * Loads bitmaps for urls into ImageViews, trying memory, then a disk cache directory, then an
 * OkHttp download. Recent bitmaps live in a ten-entry LRU map whose evicted entries spill into a
 * static soft-reference map shared by all instances; downloads are also written to disk when a
 * cache path is set. In CORRECT mode each download is an AsyncTask referenced by a placeholder
 * drawable on its view, so later requests for that view can find, keep or cancel it, and a stale
 * result is not shown. View updates go through the Activity given to setActivity, and every
 * display call postpones a full cache clear.
 */
package app.chart.helpers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ImageDownloader {

    /**
     * Black drawable shown while a download runs. It holds the task weakly, so getTask returns
     * null once the task has been collected.
     */
    static final class AsyncDrawable extends ColorDrawable {

        private final WeakReference<DownloadTask> taskRef;

        public AsyncDrawable(DownloadTask task) {
            super(Color.BLACK);
            taskRef = new WeakReference<>(task);
        }

        public DownloadTask getTask() {
            return taskRef.get();
        }
    }

    class DownloadTask
            extends AsyncTask<String, Void, Bitmap> {

        /**
         * Weak, so a pending download does not keep a discarded view alive; a collected view reads
         * as null.
         */
        private final WeakReference<ImageView> viewRef;
        private int placeholderRes;
        /**
         * isNewRequest reads this to tell whether the task already loads the requested url. It is
         * null until loadInBackground runs, so a task that has not started counts as a different
         * url.
         */
        private String url;

        public DownloadTask(ImageView imageView, int placeholderResId) {
            viewRef = new WeakReference<>(imageView);
            placeholderRes = placeholderResId;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return loadInBackground(params);
        }

        @Override protected void onPostExecute(Bitmap result) {
            deliverBitmap(result);
        }

        protected Bitmap loadInBackground(String... params) {
            url = params[0];
            return fetchBitmap(url);
        }

        protected void deliverBitmap(Bitmap bitmap) {
            if (isCancelled()) {
                bitmap = null;
            }

            // Both caches skip a null bitmap; saveToDisk also leaves an existing file alone.
            putToMemoryCache(url, bitmap);
            saveToDisk(url, bitmap);

            if (viewRef != null) {
                ImageView imageView = viewRef.get();
                DownloadTask bitmapDownloaderTask = getDownloadTask(imageView);
                // Change bitmap only if this process is still associated with it
                if (this == bitmapDownloaderTask || (loadMode != LoadMode.CORRECT))
                {
                    // A failed load shows the placeholder when an id was given; with id 0 the view
                    // gets a null bitmap, which clears it.
                    if (bitmap == null && placeholderRes != 0) {
                        setPlaceholderResource(imageView, placeholderRes);
                    } else {
                        setBitmapOnView(imageView, bitmap);
                    }
                }
            }
        }
    }

    public enum LoadMode {
        NO_ASYNC_TASK,
        NO_DOWNLOADED_DRAWABLE,
        CORRECT
    }

    /**
     * Static, so a bitmap evicted from any instance's memory cache can be reused by the others
     * until the garbage collector reclaims it.
     */
    private static final ConcurrentHashMap<String, SoftReference<Bitmap>> softBitmapCache = new ConcurrentHashMap<>(5);

    private final OkHttpClient downloader = new OkHttpClient();
    private LoadMode loadMode = LoadMode.CORRECT;
    /**
     * Empty means no disk cache: saveToDisk and getBitmapFromDisk then do nothing.
     */
    private String diskCachePath = "";
    /**
     * While this is null, the set* helpers return without touching the view, so no image appears.
     */
    private Activity activity = null;

    /**
     * Access-ordered, so it acts as an LRU cache of at most 10 bitmaps. Adding an 11th moves the
     * least recently used entry into the soft cache instead of dropping it.
     */
    private final HashMap<String, Bitmap> memoryCache = new LinkedHashMap<String, Bitmap>(5, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
                    if (size() > 10) {
                        getSoftBitmapCache().put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
                        return true;
                    }
                    return false;
                }
            };

    /**
     * Built without a looper argument, so it posts to the looper of the thread that creates this
     * object.
     */
    private final Handler handler = new Handler();
    private final Runnable clearCacheRunnable = new Runnable() {

        @Override
        public void run() {
            clearCaches();
        }
    };

    /**
     * fetchBitmap returns null for these urls without a request. The map is capped at 30 entries
     * and the least recently checked url is dropped first.
     */
    private final HashMap<String, String> unavailableCache = new LinkedHashMap<String, String>(15, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, String> entry) {
                    return size() > 30;
                }
            };

    static ConcurrentHashMap<String, SoftReference<Bitmap>> getSoftBitmapCache() {
        return softBitmapCache;
    }

    static DownloadTask getDownloadTask(ImageView imageView) {
        return findDownloadTask(imageView);
    }

    private void putToMemoryCache(String url, Bitmap bitmap) {
        if (bitmap != null) {
            synchronized (memoryCache) {
                memoryCache.put(url, bitmap);
            }
        }
    }

    private void saveToDisk(String url, Bitmap bitmap) {
        if (diskCachePath.equals("")) {
            return;
        }

        String diskFileName;
        File file;
        // The file name is the url's last path segment, e.g. ".../img/42.jpg" gives "42.jpg". A
        // url with no slash is used whole.
        diskFileName = url.substring(url.lastIndexOf('/') + 1, url.length());
        file = new File(diskCachePath, diskFileName);
        if (file.exists()) {
            return;
        }

        if (bitmap == null) {
            return;
        }

        try (FileOutputStream out = new FileOutputStream(file)) {
            // Always written as JPEG at quality 100, whatever format was downloaded.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // A partial file would be read back as the cached image.
            file.delete();
        }
    }

    /**
     * Returns false when the view's task already loads this url, so no second download starts.
     * Otherwise it cancels that task and returns true. A null view, or a view with no task, gives
     * true.
     */
    private static boolean isNewRequest(final String url,
                                        final ImageView imageView) {
        DownloadTask task = findDownloadTask(imageView);
        if (task != null) {
            String actualUrl = task.url;
            if (actualUrl != null && actualUrl.equals(url)) {
                return false;
            } else {
                task.cancel(true);
            }
        }

        return true;
    }

    /**
     * Blocks the calling thread until the response arrives. An HTTP error, an exception or an
     * undecodable body all yield null; only unsuccessful status codes are logged.
     */
    private Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            Response response = downloader.newCall(request).execute();

            if (response.isSuccessful()) {
                InputStream inputStream = null;
                try {
                    inputStream = response.body().byteStream();
                    bitmap = BitmapFactory.decodeStream(inputStream);
                } catch(Exception e) {
                    AppLog.error("Error", e.getMessage());
                    e.printStackTrace();
                } finally {
                    // Closing the body releases the connection whether decoding succeeded or not.
                    response.body().close();
                }
            } else {
                AppLog.warn("ImageDownloader", "err = " + response.code() +  " --> imageURL = " + url);
                response.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    private void download(String url, ImageView imageView, int placeholderResId) {

        if (url == null) {
            System.err.println("ImageDownloader.download  url == null");
            return;
        }

        if (!isNewRequest(url, imageView)) {
            return;
        }

        switch (loadMode) {
            case NO_ASYNC_TASK:
                // Downloads on the calling thread and fills only the memory cache, not the disk.
                Bitmap bitmap = fetchBitmap(url);
                putToMemoryCache(url, bitmap);
                if (imageView != null) {
                    setBitmapOnView(imageView, bitmap);
                }
                break;

            case NO_DOWNLOADED_DRAWABLE:
                // Gives the empty view a height of 156 pixels. No AsyncDrawable is attached in
                // this mode, so later requests cannot find or cancel this task.
                setMinimumHeight(imageView, 156);
                // execute uses AsyncTask's default serial executor, so downloads in this mode run
                // one at a time.
                new DownloadTask(imageView, placeholderResId).execute(url);
                break;

            case CORRECT:
                DownloadTask task = new DownloadTask(imageView, placeholderResId);
                // With a null view the task still runs and fills the caches.
                if (imageView != null) {
                    setLoadingDrawable(imageView, new AsyncDrawable(task));
                }
                // The shared thread pool lets several views download in parallel.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                break;
        }
    }

    /**
     * The view's drawable is the only link from a view to its task. Any other drawable, a null
     * view or a collected task gives null.
     */
    private static DownloadTask findDownloadTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                return ((AsyncDrawable) drawable).getTask();
            }
        }

        return null;
    }

    /**
     * Removing first keeps a single pending clear. Each display restarts a 1,000,000 ms countdown
     * (about 16.7 minutes), so the caches empty only after that long without a display call.
     */
    private void scheduleCacheClear() {
        handler.removeCallbacks(clearCacheRunnable);
        handler.postDelayed(clearCacheRunnable, 1000000L);
    }

    private void setPlaceholderResource(ImageView imageView, int placeholderResId) {
        if (imageView == null) return;
        if (activity == null) {
            return;
        }
        // runOnUiThread runs immediately on the main thread and otherwise posts there, because
        // views may only be touched on the main thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imageView.setImageResource(placeholderResId);
            }
        });
    }

    private void setMinimumHeight(ImageView imageView, int height) {
        if (imageView == null) return;
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imageView.setMinimumHeight(height);
            }
        });
    }

    private void setLoadingDrawable(ImageView imageView, AsyncDrawable loadingDrawable) {
        if (imageView == null) return;
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imageView.setImageDrawable(loadingDrawable);
            }
        });
    }

    private void setBitmapOnView(ImageView imageView, Bitmap bitmap) {
        if (imageView == null) return;
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imageView.setImageBitmap(bitmap);
            }
        });
    }

    /**
     * Because the soft cache is static, this empties it for every instance.
     */
    public void clearCaches() {
        memoryCache.clear();
        softBitmapCache.clear();
        unavailableCache.clear();
    }

    /**
     * Checks the memory and soft caches first, then reads the disk file on the calling thread, and
     * downloads only if both miss.
     */
    public void display(String url, ImageView imageView, int placeholderResId) {
        scheduleCacheClear();

        if (url == null) {
            AppLog.warn("ImageDownloader", "ImageDownloader.download  url == null");
            return;
        }

        Bitmap bitmap = getBitmapFromCache(url);
        if (bitmap == null) {
            bitmap = getBitmapFromDisk(url);
            if (bitmap == null) {
                download(url, imageView, placeholderResId);
            } else {
                setBitmapOnView(imageView, bitmap);
            }
        } else {
            // The return value is ignored; the call cancels a pending task for another url so it
            // cannot overwrite the cached image.
            isNewRequest(url, imageView);
            setBitmapOnView(imageView, bitmap);
        }
    }

    Bitmap fetchBitmap(String url) {
        // Removing and reinserting the url marks it most recent; no request is made.
        if (unavailableCache.get(url) != null) {
            unavailableCache.remove(url);
            unavailableCache.put(url, url);
            AppLog.debug("ImageDownloader", "ImageDownloader url in unavailable cache:" + url);
            return null;
        }

        return downloadBitmap(url);
    }

    /**
     * Checks the LRU map, then the soft map. A soft hit is returned without being put back into
     * the LRU map.
     */
    public Bitmap getBitmapFromCache(String url) {
        if (url == null) {
            AppLog.debug("ImageDownloader", "getBitmapFromCache url null");
        }
        synchronized (memoryCache) {
            final Bitmap bitmap = memoryCache.get(url);
            if (bitmap != null) {
                //Entry was found in LinkedHashMap cache. Moving entry to the end of the list
                //because it was most recently used
                memoryCache.remove(url);
                memoryCache.put(url, bitmap);
                return bitmap;
            }
        }

        ConcurrentHashMap<String, SoftReference<Bitmap>> softBitmapCache = getSoftBitmapCache();
        if (softBitmapCache == null) {
            AppLog.debug("ImageDownloader", "getBitmapFromCache sSoftBitmapCache null");
        }
        SoftReference<Bitmap> bitmapRef = softBitmapCache.get(url);
        if (bitmapRef != null) {
            final Bitmap bitmap = bitmapRef.get();
            if (bitmap != null) {
                return bitmap;
            } else {
                // Soft reference has been Garbage Collected
                softBitmapCache.remove(url);
            }
        }

        return null;
    }

    /**
     * Uses the same last-segment file name as saveToDisk. A found file is decoded on the calling
     * thread and added to the memory cache if decodable. An empty url or path, a missing file or a
     * read error gives null.
     */
    public Bitmap getBitmapFromDisk(String url) {
        if (url.equals("")) {
            return null;
        }

        if (diskCachePath.equals("")) {
            return null;
        }

        File file;
        String diskFileName;
        diskFileName = url.substring(url.lastIndexOf('/') + 1, url.length());
        file = new File(diskCachePath, diskFileName);

        if (file.exists()) {
            try (InputStream inputStream = new FileInputStream(file)) {
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                putToMemoryCache(url, bitmap);
                return bitmap;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The soft cache and any disk file are left, so a later display can still find the old image
     * there.
     */
    public void removeFromCaches(String url) {
        memoryCache.remove(url);
        unavailableCache.remove(url);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Pass "" to turn disk caching off; writes fail and are cleaned up if the directory does not
     * exist.
     */
    public void setDiskCachePath(String diskCachePath) {
        this.diskCachePath = diskCachePath;
    }
}
