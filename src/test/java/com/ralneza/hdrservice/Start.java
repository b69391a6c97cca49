package com.ralneza.hdrservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric the way the phone does: boot broadcast, the service it starts,
 * then the settings screen from the launcher. Not part of the test run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(HDRService.class, started).create().startCommand(0, 1);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        HDRSettingsUI screen = Robolectric.buildActivity(HDRSettingsUI.class, launch).setup().get();
        Switch hdr = screen.findViewById(R.id.switchView);
        int[] chipHDR = new int[1];
        new IrisController().irisConfigureGet(258, chipHDR, 1);

        System.out.println("HDRSettingsUI: [" + (hdr.isChecked() ? "on" : "off") + "] " + hdr.getText());
        System.out.println("Iris chip HDR (feature 258): " + chipHDR[0]);
    }
}
