/*
 * Downloads voice notes over HTTP as .3gp files into the voice note folder and plays them with
 * MediaPlayer. A shared map links each file name to a local path, or to the remote URL when the
 * download failed. The map is seeded from files already in the folder on first use. addNote
 * downloads in a background thread and, on success, deletes an older local file named by the
 * caller. playNote prefers the mapped path and falls back to the event's own path.
 */
package app.manager;

import android.media.MediaPlayer;

import app.chart.helpers.AppLog;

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

import net.soltarel.littlefairy.core.data.Event;

public class VoiceNoteManager {

    private static VoiceNoteManager instance;
    private final OkHttpClient client = new OkHttpClient();
    // Written by the download threads and read by the caller's thread.
    private Map notes = Collections.synchronizedMap(new HashMap());

    public interface PlaybackListener {
        public void onPlaybackComplete();
    }

    /**
     * Writes the response body to name.3gp in the voice note folder and returns that path. A
     * non-success status or an I/O error returns null.
     */
    private String downloadNoteFile(String fileName, String url) {

        String path = UIManager.getInstance().getVoiceNoteFolder();
        Request req = new Request.Builder().url(url).build();

        try (Response response = client.newCall(req).execute()) {
            if (response.isSuccessful()) {

                String filePath = path + File.separator + fileName+".3gp";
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

    public static synchronized VoiceNoteManager getInstance() {
        if (instance == null) {
            instance = new VoiceNoteManager();
            instance.loadExisting();
        }
        return instance;
    }

    /**
     * Waits for the download on its own thread. After a successful download the file named
     * existingFileName is deleted from disk. A failed download maps the key to the URL, and any
     * exception leaves the map unchanged.
     */
    private void fetchNote(String fileName, String url, String existingFileName) {

        ExecutorService executor = Executors.newSingleThreadExecutor();

        try {

            Callable<String> task = new Callable<String>() {

                public String call() {
                    return downloadNoteFile(fileName, url);
                }
            };

            Future<String> future = executor.submit(task);
            String result = future.get();

            if (result != null) {

                notes.put(
                        fileName + ".3gp",
                        result);

                deleteNote(existingFileName);

            } else {

                notes.put(
                        fileName + ".3gp",
                        url);
            }

        } catch (Exception e) {

            AppLog.warn("VoiceNotesManager", "addVoiceNote fail: " + e.getMessage());

        } finally {
            executor.shutdown();
        }
    }

    private void loadExisting() {

        String path = UIManager.getInstance().getVoiceNoteFolder();
        File dir = new File(path);
        File [] files = dir.listFiles();

        for (int i = 0; files != null && i < files.length; i++) {

            String filename = files[i].getName();
            AppLog.debug("VoiceNotesManager", "loading vocal note: "+filename+" --> "+path + File.separator +filename);

            notes.put(
                    filename,
                    path + File.separator +filename);
        }
    }

    /**
     * existing names a previously stored file, which is deleted only after the new download
     * succeeds; names already mapped are not fetched again.
     */
    public void addNote(String name, String existing, String url) {

        if (notes.get(name + ".3gp") == null) {

            Runnable r = () -> {
                fetchNote(name, url, existing);
            };
            new Thread(r).start();
        }
    }

    /**
     * Takes the full file name with extension, and returns null when nothing is mapped for it.
     */
    public String getNotePath(String name) {
        return (String)notes.get(name);
    }

    /**
     * Plays asynchronously. The data source is the mapped local path or URL for the event's id, or
     * e.path when none is mapped. Playback starts once preparation finishes. The player is
     * released on completion after the listener runs, or right away if setting the source throws.
     */
    public void playNote(Event e, PlaybackListener listener) {

        MediaPlayer m = new MediaPlayer();

        try {
            String url = getNotePath(e.uniqueId + ".3gp");
            AppLog.debug("VoiceNotesManager", "play "+e.uniqueId + ".3gp"+" --> path = "+url);

            if (url != null && !url.isEmpty()) {
                m.setDataSource(url);
            } else {
                m.setDataSource(e.path);
            }

            m.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {

                    if (listener != null) {
                        listener.onPlaybackComplete();
                    }
                    mediaPlayer.release();
                }
            });

            m.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                }
            });
            m.prepareAsync();
        } catch (IOException exc) {
            AppLog.error("VoiceNotesManager", "play failed: " + exc.toString());
            m.release();
        } catch (IllegalArgumentException exc) {
            AppLog.error("VoiceNotesManager", "play failed: " + exc.toString());
            m.release();
        }
    }

    /**
     * Deletes only the file on disk; notes is not changed here.
     */
    public void deleteNote(String name) {

        String filePath = UIManager.getInstance().getVoiceNoteFolder() + File.separator + name;
        AppLog.debug("VoiceNotesManager", "removing local note: "+filePath);
        File f = new File(filePath);
        if (f.exists()) {f.delete();}
    }
}
