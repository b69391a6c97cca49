/*
 * Wraps the IIris display service as single-value feature writes and reads. Each setter packs one
 * int into an array under a fixed feature number and calls setIrisConfigure. setIrisConfigure
 * first reads the feature through irisConfigureGet and skips the write when the value already
 * matches. The class keeps no state and fetches the service on every call. Return codes are
 * shared: -1 means bad arguments or a remote failure, and -2 means the service is unavailable.
 */
package com.ralneza.hdrservice;

import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

import vendor.pixelworks.hardware.display.V1_0.IIris;
import vendor.pixelworks.hardware.display.V1_0.IIrisCallback;

public class IrisController {
    public void registerCallback(IIrisCallback callback) {
        try {
            IIris irisService = IIris.getService();
            if (irisService != null) {
                irisService.registerCallback(callback);
            }
        } catch (RemoteException e) {
            Log.e("IrisController", "Access IIris failed", e);
        }
    }

    public void unregisterCallback() {
       try {
            IIris irisService = IIris.getService();
            if (irisService != null) {
                // Clears the registration by passing null to registerCallback.
                irisService.registerCallback(null);
            }
        } catch (RemoteException e) {
            Log.e("IrisController", "Access IIris failed", e);
        }
    }


    public int irisEnableLCE(int enable) {
        int values[] = {enable};

        return setIrisConfigure(42,
                                values, 1);
    }

    public int irisSetLCEMode(int mode) {
        int values[] = {mode};

        return setIrisConfigure(41,
                                values, 1);
    }

    public int irisEnableSharpness(int enable) {
        int values[] = {enable};
        return setIrisConfigure(0,
                                values, 1);
    }


    public int irisEnableHDR(int value) {
        int values[] = {value};
        return setIrisConfigure(258,
                                values, 1);
    }


    /**
     * Enabling writes feature 40 = 2 before 39 = 1, and disabling writes 39 = 0 before 40 = 0.
     * Only the second write's result is returned.
     */
    public int irisEnableYoutubeWalkaround(boolean enable) {
        int rc;

        int values[] = new int[1];
        if (enable) {
            values[0] = 2;
            setIrisConfigure(40, values, 1);
            values[0] = 1;
            rc = setIrisConfigure(39, values, 1);
        } else {
            values[0] = 0;
            setIrisConfigure(39, values, 1);
            rc = setIrisConfigure(40, values, 1);
        }

        return rc;
    }

    //Set ambient light for TrueView
    public int irisSetAmbientLight(int lux) {
        int values[] = {lux};
        return setIrisConfigure(34,
                                values, 1);
    }

    /**
     * Otherwise returns the HAL's own code. count is only checked against the array length; every
     * element of values is sent.
     */
    public int setIrisConfigure(int feature, int[] values, int count) {
        if ((feature < 0) || (values == null) || (values.length < count)) {
            Log.e("IrisController", "Input parameters are wrong.");
            return -1;
        }

        // Skip the write when the current value already matches
        int ret, getvalues[] = new int[1];
        // Example: irisEnableHDR(1) while feature 258 reads 1 returns 0 without writing. Only the
        // first element is compared.
        ret = irisConfigureGet(feature, getvalues, getvalues.length);
        if ((ret != -1) && (values[0] == getvalues[0])) {
            return 0;
        }


        try {
            ret = -1;
            IIris irisService = IIris.getService();
            if (irisService == null) {
                Log.e("IrisController", "Can't get IIris");
                return -2;
            } else {
                ArrayList<Integer> v = new ArrayList<Integer>(count);
                for (int i=0; i<values.length; i++) {
                    v.add(values[i]);
                }
                ret = irisService.irisConfigureSet(feature, v);
            }
            return ret;
        } catch (RemoteException e) {
            Log.e("IrisController", "Access IIris failed", e);
        }
        return -1;
    }


    /**
     * The caller's array is sent as input and then overwritten in place with up to values.length
     * returned entries. Extra returned entries are dropped, and missing ones leave the old values.
     */
    public int irisConfigureGet(int feature, int[] values, int count) {
        if ((feature < 0) || (values == null) || (values.length < count)) {
            Log.e("IrisController", "Input parameters are wrong.");
            return -1;
        }

        try {
            final IIris irisService = IIris.getService();
            if (irisService == null) {
                Log.e("IrisController", "Can't get IIris");
                return -2;
            } else {
                ArrayList<Integer> v = new ArrayList<Integer>(count);
                class Result {
                    ArrayList<Integer> v = null;
                    int rc = -1;
                }
                final Result result = new Result();

                for (int i=0; i<values.length; i++) {
                    v.add(values[i]);
                }
                // result is read right after this call, so the callback must already have run by
                // then.
                irisService.irisConfigureGet(feature, v,
                    new IIris.irisConfigureGetCallback() {
                        @Override
                        public void onValues(int ret, ArrayList<Integer> values) { result.rc = ret; result.v = values; }
                    }
                );
                int len = Math.min(values.length, result.v.size());
                for (int i=0; i<len; i++) {
                    values[i] = result.v.get(i);
                }
                return result.rc;
            }
        } catch (RemoteException e) {
            Log.e("IrisController", "Access IIris failed", e);
        }
        return -1;
    }

}
