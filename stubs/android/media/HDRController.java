/*
 * Stand-in for the phone framework's android.media.HDRController, the keeper of the HDR flags,
 * which no registry serves. Each flag lives in Settings.Secure ("hdr_activated_" + key; unset
 * reads as not activated), so every instance sees the same flags, and a listener is called on
 * the main looper whenever a flag changes value.
 */
package android.media;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

public class HDRController {

    private static final String FLAG = "hdr_activated_";

    public interface Callback {
        void onActivatChange();
    }

    private final Context mContext;
    private Callback mCallback;
    private ContentObserver mObserver;

    public HDRController(Context context) {
        mContext = context;
    }

    public void setActivated(int key, boolean activated) {
        Settings.Secure.putInt(mContext.getContentResolver(), FLAG + key, activated ? 1 : 0);
    }

    public boolean isActivated(int key) {
        return Settings.Secure.getInt(mContext.getContentResolver(), FLAG + key, 0) != 0;
    }

    public void setListener(Callback callback) {
        mCallback = callback;
        if (mObserver != null) {
            return;
        }
        mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                String name = uri == null ? null : uri.getLastPathSegment();
                if (name != null && name.startsWith(FLAG)) {
                    mCallback.onActivatChange();
                }
            }
        };
        mContext.getContentResolver().registerContentObserver(Settings.Secure.CONTENT_URI, true, mObserver);
    }
}
