/*
 * Checks SoundPlayer against Robolectric's ShadowSoundPool. Nothing plays until the resources
 * report loaded; after that, play(0) plays click_in, play(1) plays click_out, and play(2) adds no
 * further click_out playback. After release, play(0) plays nothing.
 */
package app.chart.helpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import net.soltarel.elraton.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {

    @Test
    public void loadsAndPlaysBothClicks() {
        SoundPlayer player = SoundPlayer.getInstance(RuntimeEnvironment.getApplication());
        player.loadSounds();
        // Reads the private soundPool field by name, so renaming that field breaks the test.
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(player, "soundPool"));
        player.play(0);
        assertFalse(pool.wasResourcePlayed(R.raw.click_in));

        pool.notifyResourceLoaded(R.raw.click_in, true);
        pool.notifyResourceLoaded(R.raw.click_out, true);
        player.play(0);
        assertTrue(pool.wasResourcePlayed(R.raw.click_in));
        assertFalse(pool.wasResourcePlayed(R.raw.click_out));
        player.play(1);
        player.play(2);
        assertTrue(pool.wasResourcePlayed(R.raw.click_out));
        assertEquals(1, pool.getResourcePlaybacks(R.raw.click_out).size());

        player.release();
        // Clears the earlier playback record, so the last check sees only what happens after
        // release.
        pool.clearPlayed();
        player.play(0);
        assertFalse(pool.wasResourcePlayed(R.raw.click_in));
    }
}
