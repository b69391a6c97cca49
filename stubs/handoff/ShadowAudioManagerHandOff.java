/*
 * Stand-in for the phone framework's hand-off of display parameters, which Robolectric lacks.
 * On the phone the framework binds HDRService and hands every "display_..." string given to
 * AudioManager.setParameters to IHDRService's configuration, in a Bundle whose "keyValuePairs"
 * is that string. This Robolectric shadow of AudioManager (registered with shadows= in
 * robolectric.properties) does the same through Binder.transact, as a remote caller would, and
 * leaves every other string to Robolectric's own shadow.
 */
package handoff;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.ralneza.hdrservice.HDRService;
import com.ralneza.hdrservice.IHDRService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class ShadowAudioManagerHandOff extends ShadowAudioManager {

    /** HDRService's binder, bound on the first display parameter. */
    private static IBinder sHDRService;

    @Implementation
    @Override
    protected void setParameters(String keyValuePairs) {
        if (!keyValuePairs.startsWith("display_")) {
            super.setParameters(keyValuePairs);
            return;
        }
        if (sHDRService == null) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), HDRService.class);
            sHDRService = Robolectric.buildService(HDRService.class, intent).create().get().onBind(intent);
        }
        Bundle bundle = new Bundle();
        bundle.putString("keyValuePairs", keyValuePairs);
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(IHDRService.class.getName());
            data.writeInt(1);
            bundle.writeToParcel(data, 0);
            sHDRService.transact(IHDRService.TRANSACTION_configuration, data, reply, 0);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    @Resetter
    public static void reset() {
        sHDRService = null;
        ShadowAudioManager.reset();
    }
}
