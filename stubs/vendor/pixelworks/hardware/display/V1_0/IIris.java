/*
 * Stand-in for the Iris display chip's HAL, which only the phone has: a plain in-memory chip,
 * one per process. It stores each feature's values and tells the registered callback of each set;
 * a feature never set reads as zeros.
 */
package vendor.pixelworks.hardware.display.V1_0;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class IIris {

    public interface irisConfigureGetCallback {
        void onValues(int ret, ArrayList<Integer> values);
    }

    private static final IIris sChip = new IIris();

    private final HashMap<Integer, ArrayList<Integer>> mFeatures = new HashMap<>();
    private IIrisCallback mCallback;

    public static IIris getService() throws RemoteException {
        return sChip;
    }

    public void registerCallback(IIrisCallback callback) throws RemoteException {
        mCallback = callback;
    }

    public int irisConfigureSet(int feature, ArrayList<Integer> values) throws RemoteException {
        mFeatures.put(feature, new ArrayList<>(values));
        if (mCallback != null) {
            mCallback.onFeatureChanged(feature, values);
        }
        return 0;
    }

    public void irisConfigureGet(int feature, ArrayList<Integer> values, irisConfigureGetCallback cb)
            throws RemoteException {
        ArrayList<Integer> stored = mFeatures.get(feature);
        if (stored == null) {
            stored = new ArrayList<>(Collections.nCopies(values.size(), 0));
        }
        cb.onValues(0, new ArrayList<>(stored));
    }
}
