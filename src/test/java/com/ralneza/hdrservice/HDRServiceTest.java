/*
 * Drives HDRService the way the phone does and checks two shared results: the HDR flags, read
 * through HDRController, and the chip's feature values, read through IrisController. Display
 * parameters go in as key=value strings through AudioManager.setParameters, which reaches the
 * service's configuration call over its binder. The chip and the service's levels persist between
 * tests, so clearLeftovers resets them before each one.
 */
package com.ralneza.hdrservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.media.HDRController;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class HDRServiceTest {

    private static final String INVERSION = Settings.Secure.ACCESSIBILITY_DISPLAY_INVERSION_ENABLED;

    /**
     * Reads the same secure-settings flags as the service, so a change made by either side shows
     * up here.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final HDRController flags = new HDRController(app);
    private final IrisController chip = new IrisController();

    /** The framework's hand-off of display parameters (stubs/handoff). */
    private void configure(String keyValuePairs) {
        app.getSystemService(AudioManager.class).setParameters(keyValuePairs);
    }

    /**
     * Returns the first value the chip holds for a feature.
     */
    private int chip(int feature) {
        int[] value = new int[1];
        chip.irisConfigureGet(feature, value, 1);
        return value[0];
    }

    /**
     * Creates the service and delivers one start command; each call builds a fresh instance.
     */
    private ServiceController<HDRService> start() {
        return Robolectric.buildService(HDRService.class).create().startCommand(0, 1);
    }

    @Before
    public void clearLeftovers() {
        // the chip and HDRService's levels are static: every test starts from its own values
        for (int feature : new int[] {0, 34, 39, 40, 41, 42, 47, 258}) {
            // Feature 47 goes to 0 because a non-zero value there makes the service leave the
            // levels alone. The others get -9, which no test expects, so no check can pass on a
            // leftover value.
            chip.setIrisConfigure(feature, new int[] {feature == 47 ? 0 : -9}, 1);
        }
        // A level of -1 means none is given, so the white-list levels apply. Full screen carries
        // over from one string to the next, so it is reset too.
        configure("display_LCE_level=-1;display_sharpness_level=-1;display_fullScreen=true");
    }

    @Test
    public void firstStartSwitchesHDROnAndLaterStartKeepsTheUsersChoice() {
        // A first start switches flag 0 on, stores firstActivate=false and registers an observer
        // on color inversion.
        start();
        assertTrue(flags.isActivated(0));
        assertFalse(app.getSharedPreferences("data", Context.MODE_PRIVATE).getBoolean("firstActivate", true));
        assertFalse(shadowOf(app.getContentResolver()).getContentObservers(Settings.Secure.getUriFor(INVERSION)).isEmpty());

        // A later start must keep the user's choice, which here is off.
        flags.setActivated(0, false);
        start();
        assertFalse(flags.isActivated(0));
    }

    @Test
    public void bindAnswersRemoteCallers() throws Exception {
        IBinder binder = start().get().onBind(new Intent());
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        binder.transact(IBinder.INTERFACE_TRANSACTION, data, reply, 0);
        // This reply has no exception header, so the descriptor is read straight from position 0.
        reply.setDataPosition(0);
        assertEquals("com.ralneza.hdrservice.IHDRService", reply.readString());

        data = Parcel.obtain();
        reply = Parcel.obtain();
        data.writeInterfaceToken("com.ralneza.hdrservice.IHDRService");
        binder.transact(IHDRService.TRANSACTION_getApkVersion, data, reply, 0);
        reply.setDataPosition(0);
        reply.readException();
        assertEquals(1, reply.readInt());

        Bundle bundle = new Bundle();
        bundle.putString("keyValuePairs", "display_enableHDRkey=1;display_enableHDR=1");
        data = Parcel.obtain();
        data.writeInterfaceToken("com.ralneza.hdrservice.IHDRService");
        // The 1 marks a non-null Bundle ahead of its parcelled form, as AIDL stubs expect.
        data.writeInt(1);
        bundle.writeToParcel(data, 0);
        binder.transact(IHDRService.TRANSACTION_configuration, data, Parcel.obtain(), 0);
        assertTrue(flags.isActivated(1));
    }

    @Test
    public void enableHDRSetsTheFlagAndTheChipsHDRMode() {
        // display_enableHDRkey picks the flag. With key 0, enabling sets flag 0 and puts feature
        // 258 at 1; disabling clears the flag and puts 258 at 2.
        configure("display_enableHDRkey=0;display_enableHDR=1");
        assertTrue(flags.isActivated(0));
        assertEquals(1, chip(258));

        configure("display_enableHDRkey=0;display_enableHDR=0");
        assertFalse(flags.isActivated(0));
        assertEquals(2, chip(258));

        // A non-numeric key changes nothing, so flag 0 stays off.
        configure("display_enableHDRkey=zero;display_enableHDR=1");
        assertFalse(flags.isActivated(0));

        configure("display_enableHDRkey=0;display_enableHDR=1");
        // Enabling flag 1 after flag 0 leaves 258 at 2, not 1.
        configure("display_enableHDRkey=1;display_enableHDR=1");
        assertEquals(2, chip(258));
    }

    @Test
    public void appInFrontDecidesHDRMode() {
        configure("display_enableHDRkey=0;display_enableHDR=1");
        // With HDR on, the front package picks the value of 258: 4 for this package, 2 for the
        // camera and 1 for an unlisted app in full screen.
        configure("display_packageName=com.amazon.avod.thirdpartyclient;display_activateLCE=1");
        assertEquals(4, chip(258));
        configure("display_packageName=com.android.camera;display_activateLCE=1");
        assertEquals(2, chip(258));
        configure("display_packageName=com.example.notes;display_activateLCE=1");
        assertEquals(1, chip(258));
        // Out of full screen, the same app gets 2.
        configure("display_packageName=com.example.notes;display_activateLCE=1;display_fullScreen=false");
        assertEquals(2, chip(258));
    }

    @Test
    public void appInFrontGetsLCEAndPeakingFromTheWhiteList() {
        configure("display_enableHDRkey=0;display_enableHDR=1");
        // White-listed apps get their own LCE (42) and sharpness (0) levels, here 3 and 2.
        configure("display_packageName=com.netflix.mediaclient;display_activateLCE=1");
        assertEquals(3, chip(42));
        assertEquals(0, chip(41));
        assertEquals(2, chip(0));
        configure("display_packageName=com.android.gallery3d;display_activateLCE=1");
        assertEquals(1, chip(42));
        assertEquals(2, chip(0));
        // Leaving full screen drops both levels to 0.
        configure("display_packageName=com.android.gallery3d;display_activateLCE=1;display_fullScreen=false");
        assertEquals(0, chip(42));
        assertEquals(0, chip(0));

        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        game.applicationInfo.flags = ApplicationInfo.FLAG_IS_GAME;
        // A package flagged FLAG_IS_GAME gets 4 for both levels.
        shadowOf(app.getPackageManager()).installPackage(game);
        configure("display_packageName=com.example.game;display_activateLCE=1;display_fullScreen=true");
        assertEquals(4, chip(42));
        assertEquals(4, chip(0));

        // With HDR off, even a white-listed app gets LCE 0.
        configure("display_enableHDRkey=0;display_enableHDR=0");
        configure("display_packageName=com.netflix.mediaclient;display_activateLCE=1");
        assertEquals(0, chip(42));
    }

    @Test
    public void youtubeWalkaroundIsOnOnlyForStreamingApps() {
        // HDR is not switched on here, so features 40 and 39 follow the package alone.
        configure("display_packageName=com.google.android.youtube;display_activateLCE=1");
        assertEquals(2, chip(40));
        assertEquals(1, chip(39));
        assertEquals(0, chip.irisEnableYoutubeWalkaround(true)); // already on: no error
        configure("display_packageName=com.example.notes;display_activateLCE=1");
        assertEquals(0, chip(40));
        assertEquals(0, chip(39));
        // Going back to the unlisted app between streaming apps shows that each of them turns 39
        // on by itself.
        for (String streaming : new String[] {"com.netflix.mediaclient", "com.amazon.avod.thirdpartyclient"}) {
            configure("display_packageName=" + streaming + ";display_activateLCE=1");
            assertEquals(1, chip(39));
            configure("display_packageName=com.example.notes;display_activateLCE=1");
        }
    }

    @Test
    public void givenLevelsWinAndABusyChipIsLeftAlone() {
        configure("display_enableHDRkey=0;display_enableHDR=1");
        // Given levels win over the white-list, so this app gets 3 and 1 instead of 3 and 2.
        configure("display_LCE_level=3;display_sharpness_level=1");
        configure("display_packageName=com.netflix.mediaclient;display_activateLCE=1");
        assertEquals(3, chip(42));
        assertEquals(1, chip(0));

        // With feature 47 non-zero, clearing the levels and switching apps leave 3 and 1 in place.
        chip.setIrisConfigure(47, new int[] {2}, 1);
        configure("display_LCE_level=-1;display_sharpness_level=-1");
        configure("display_packageName=com.example.notes;display_activateLCE=1");
        assertEquals(3, chip(42));
        assertEquals(1, chip(0));
    }

    @Test
    public void trueViewFollowsHDR() {
        configure("display_enableHDRkey=0;display_enableHDR=1");
        // Feature 34 gets 20000 only while HDR is on; with HDR off, enabling TrueView leaves it at
        // 0.
        configure("display_enableTrueView=true");
        assertEquals(20000, chip(34));
        configure("display_enableTrueView=false");
        assertEquals(0, chip(34));
        configure("display_enableHDRkey=0;display_enableHDR=0");
        configure("display_enableTrueView=true");
        assertEquals(0, chip(34));
    }

    @Test
    public void colorInversionAndNightDisplaySwitchHDROffOnALaterStart() {
        // firstActivate=false makes this a later start, so the flag set on the next line stands.
        app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putBoolean("firstActivate", false).commit();
        flags.setActivated(0, true);
        start();
        // The inversion observer runs on the main looper, so its effect shows only after idling.
        // Turning inversion on puts 258 at 0, and turning it off brings back 1.
        Settings.Secure.putInt(app.getContentResolver(), INVERSION, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, chip(258));
        Settings.Secure.putInt(app.getContentResolver(), INVERSION, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, chip(258));

        // Night display being on is seen at the next display parameter, where enabling HDR leaves
        // 258 at 0.
        Settings.Secure.putInt(app.getContentResolver(), "night_display_activated", 1);
        configure("display_enableHDRkey=0;display_enableHDR=1");
        assertEquals(0, chip(258));
    }

    @Test
    public void destroyDropsTheObserverAndStartsAgain() {
        ServiceController<HDRService> service = start();
        Uri inversion = Settings.Secure.getUriFor(INVERSION);
        // Destroying the service unregisters the inversion observer and asks for the service to be
        // started again.
        service.destroy();
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(inversion).isEmpty());
        assertEquals(HDRService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
