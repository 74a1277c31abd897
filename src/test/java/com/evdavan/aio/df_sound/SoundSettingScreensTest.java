package com.evdavan.aio.df_sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import androidx.recyclerview.widget.RecyclerView;

import com.garsatix.snore.insomnia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The sound setting screens as far as the code sets them up: the setting page, the chooser with
 * its (empty) list, and the activation flag that defaults to on.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundSettingScreensTest {

    @Test
    public void theScreensOpenAndTheSettingIsOnUntilTurnedOff() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(Robolectric.buildActivity(SoundSettingActivity.class).setup().get().isFinishing());
        RecyclerView list = Robolectric.buildActivity(SoundSettingChooseActivity.class).setup().get().findViewById(R.id.recycler);
        assertNull(list.getAdapter());
        assertEquals(0, list.getChildCount());

        assertTrue(SoundSettingActivity.isActivated(app));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("CommonActivity_key_activated", false).commit();
        assertFalse(SoundSettingActivity.isActivated(app));
    }
}
