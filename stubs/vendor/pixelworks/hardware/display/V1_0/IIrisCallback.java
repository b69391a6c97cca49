/* Stand-in for the Iris chip HAL's callback interface, which only the phone has. */
package vendor.pixelworks.hardware.display.V1_0;

import android.os.RemoteException;

import java.util.ArrayList;

public interface IIrisCallback {

    void onFeatureChanged(int feature, ArrayList<Integer> values) throws RemoteException;

    abstract class Stub implements IIrisCallback {
    }
}
