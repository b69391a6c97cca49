/*
 * Checks the settings screen against flag 0 and the chip. The switch shows and follows the flag,
 * and clicking it sets both the flag and feature 258 through HDRService. The detail seek bars load
 * and save the LCE and sharpness levels that the next app in front receives.
 */
package com.ralneza.hdrservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.HDRController;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class HDRSettingsUITest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final HDRController flags = new HDRController(app);

    private HDRSettingsUI open() {
        return Robolectric.buildActivity(HDRSettingsUI.class).setup().get();
    }

    /**
     * Any IrisController instance reads the same chip state that the service wrote.
     */
    private int chip(int feature) {
        int[] value = new int[1];
        new IrisController().irisConfigureGet(feature, value, 1);
        return value[0];
    }

    @Before
    public void clearLeftovers() {
        // HDRService keeps these in static fields
        app.getSystemService(AudioManager.class)
                .setParameters("display_LCE_level=-1;display_sharpness_level=-1;display_fullScreen=true");
    }

    @Test
    public void switchShowsTheHDRFlag() {
        flags.setActivated(0, true);
        assertTrue(((Switch) open().findViewById(R.id.switchView)).isChecked());
        // Each check opens a fresh screen, so this covers the state read at setup, not a later
        // update.
        flags.setActivated(0, false);
        assertFalse(((Switch) open().findViewById(R.id.switchView)).isChecked());
    }

    @Test
    public void flippingTheSwitchSetsTheFlagAndTheChipThroughHDRService() {
        flags.setActivated(0, false);
        Switch hdr = open().findViewById(R.id.switchView);
        // The first click turns flag 0 on with 258 at 1, and the second turns it off with 258 at
        // 2.
        hdr.performClick();
        assertTrue(flags.isActivated(0));
        assertEquals(1, chip(258));
        hdr.performClick();
        assertFalse(flags.isActivated(0));
        assertEquals(2, chip(258));
    }

    @Test
    public void switchFollowsTheFlag() {
        flags.setActivated(0, false);
        Switch hdr = open().findViewById(R.id.switchView);
        flags.setActivated(0, true);
        // The flag change reaches the switch only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hdr.isChecked());
    }

    @Test
    public void detailModeSetsAndSavesTheLevelsForTheNextApp() {
        // With this property set to "true", the sharpness controls are shown, and the saved levels
        // 2 and 3 prefill the two seek bars.
        ShadowSystemProperties.override("fih.pixelworks.modify.lce", "true");
        SharedPreferences data = app.getSharedPreferences("data", Context.MODE_PRIVATE);
        data.edit().putInt("lceLevel", 2).putInt("sharpnessLevel", 3).commit();
        HDRSettingsUI screen = open();
        SeekBar lce = screen.findViewById(R.id.lce_seekbar);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sharpness_texttitle).getVisibility());
        assertEquals(2, lce.getProgress());
        assertEquals(3, ((SeekBar) screen.findViewById(R.id.sharpness_seekbar)).getProgress());

        // Moving the LCE bar saves 1 at once, and the next app in front then gets LCE 1 with the
        // saved sharpness 3.
        lce.setProgress(1);
        assertEquals(1, data.getInt("lceLevel", -1));
        app.getSystemService(AudioManager.class)
                .setParameters("display_packageName=com.example.notes;display_activateLCE=1");
        assertEquals(1, chip(42));
        assertEquals(3, chip(0));
    }
}
