/*
 * Downloads pictures over HTTP into the app's picture folder and keeps a map from file name (name
 * plus .jpg) to a local path. If a download fails, the name maps to the remote URL instead. The
 * shared instance seeds the map from files already in the folder when it is first created.
 * addPicture starts a background thread for names not yet mapped, and that thread records the
 * result. hasPicture and deletePicture look entries up by full file name.
 */
package app.manager;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import app.chart.helpers.AppLog;

public class PictureCache {

    private static PictureCache instance;
    // Written by the download threads and read by the caller's thread.
    private Map pictures = Collections.synchronizedMap(new HashMap());

    /**
     * Runs on a worker thread and writes the response body to name.jpg in the picture folder,
     * returning that path. A non-success status or an I/O error returns null.
     */
    private String downloadPictureFile(String fileName, String url) {

        String path = UIManager.getInstance().getPictureFolder();
        Request req = new Request.Builder().url(url).build();

        try (Response response = client.newCall(req).execute()) {
            if (response.isSuccessful()) {

                String filePath = path + File.separator + fileName+".jpg";
                File f = new File(filePath);

                try(Source src = response.body().source();
                    BufferedSink sink = Okio.buffer(Okio.sink(f))){

                    sink.writeAll(src);
                }

                return filePath;
            }

        } catch (IOException exc) {
            exc.printStackTrace();
        }
        return null;
    }

    private final OkHttpClient client = new OkHttpClient();

    public static synchronized PictureCache getInstance() {
        if (instance == null) {
            instance = new PictureCache();
            instance.loadExisting();
        }
        return instance;
    }

    public static String getPicturesDir() {

        return UIManager.getInstance().getPictureFolder();
    }

    /**
     * Blocks its own thread until the download finishes. A failed download maps the key to the URL
     * instead of a path, and any exception leaves the map unchanged.
     */
    private void fetchPicture(String fileName, String url) {

        ExecutorService executor = Executors.newSingleThreadExecutor();

        try {

            Callable<String> task = new Callable<String>() {

                public String call() {
                    return downloadPictureFile(fileName, url);
                }
            };

            Future<String> future = executor.submit(task);
            String result = future.get();

            if (result != null) {

                AppLog.debug("PicturesManager", "hash put "+fileName+".jpg"+" --> "+result);
                pictures.put(
                        fileName + ".jpg",
                        result);

            } else {

                pictures.put(
                        fileName + ".jpg",
                        url);
            }

        } catch (Exception e) {

            AppLog.warn("PicturesManager", "addPicture fail: " + e.getMessage());

        } finally {
            executor.shutdown();
        }
    }

    /**
     * Keys are the file names as found on disk, so files saved by downloadPictureFile match the
     * name-plus-.jpg keys that addPicture checks.
     */
    private void loadExisting() {

        String path = getPicturesDir();
        File dir = new File(path);
        File [] files = dir.listFiles();

        for (int i = 0; files != null && i < files.length; i++) {

            String filename = files[i].getName();
            AppLog.debug("PicturesManager", "loading picture: "+filename+" --> "+path + File.separator +filename);

            pictures.put(
                filename,
                path + File.separator +filename);
        }
    }

    public void addPicture(String name, String default_pic, String url) {

        // Skips names already mapped, either to a file or to the URL after a failed download, so a
        // mapped name is not fetched again.
        if (pictures.get(name + ".jpg") == null) {

            Runnable r = () -> {
                fetchPicture(name, url);
            };
            new Thread(r).start();
        }
    }

    /**
     * Expects the full key including the .jpg extension, unlike addPicture, which appends it.
     */
    public boolean hasPicture(String name) {
        return (pictures.get(name) != null);
    }

    /**
     * name includes the extension; the file is removed from disk and the map entry is dropped.
     */
    public void deletePicture(String name) {

        String filePath = UIManager.getInstance().getPictureFolder() + File.separator + name;
        AppLog.debug("PicturesManager", "removing local picture: "+filePath);
        File f = new File(filePath);
        if (f.exists()) {f.delete();}
        if (hasPicture(name)) {

            pictures.remove(name);
        }
    }
}
