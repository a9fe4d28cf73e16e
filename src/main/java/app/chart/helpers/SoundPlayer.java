/*
 * Plays two short click sounds through a SoundPool. loadSounds must run first: it builds the pool
 * and starts loading both clips, and the load-complete listener marks each one ready. play maps 0
 * and 1 to those clips and stays silent for a clip that is still loading, or after release.
 */
package app.chart.helpers;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import net.soltarel.elraton.R;

public class SoundPlayer {

    private static SoundPlayer instance;
    private Context context;

    private SoundPool soundPool = null;

    private int clickInId;
    private int clickOutId;

    private boolean clickInLoaded = false;
    private boolean clickOutLoaded = false;

    public SoundPlayer(Context context) {
        this.context = context;
    }

    /**
     * Keeps the context from the first call; contexts passed later are ignored.
     */
    public static synchronized SoundPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new SoundPlayer(context);
        }
        return instance;
    }

    public void loadSounds() {
        // At most 10 streams play at once, on the music audio stream.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // The sample id tells which clip finished loading; an id matching neither field is
                // only logged.
                if (sampleId == clickInId) {
                    clickInLoaded = true;
                } else if (sampleId == clickOutId) {
                    clickOutLoaded = true;
                }

                AppLog.debug("SoundPoolPlayer", "sounds (" + sampleId + ") successfully loaded");
            }
        });

        clickInId = soundPool.load(context, R.raw.click_in, 1);
        clickOutId = soundPool.load(context, R.raw.click_out, 1);
    }

    public void play(int sound) {
        int soundId = 0;
        switch (sound) {
            case 0:
                if (clickInLoaded) {
                    soundId = clickInId;
                }
                break;
            case 1:
                if (clickOutLoaded) {
                    soundId = clickOutId;
                }
                break;
        }

        // 0 means there is nothing to play: the sound code is unknown or the clip has not finished
        // loading.
        if (soundId == 0) {
            return;
        }

        if (soundPool != null) {
            soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
        }
    }

    public void release() {
        if (soundPool == null) {
            return;
        }

        soundPool.release();
        // Nulled so play becomes a no-op; calling loadSounds again builds a new pool.
        soundPool = null;
    }
}
