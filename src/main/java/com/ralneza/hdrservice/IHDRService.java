/*
 * Hand-written Binder contract for the service. configuration pushes a Bundle and getApkVersion
 * returns an int. Stub unmarshals incoming transactions and dispatches them to the implementing
 * object.
 */
package com.ralneza.hdrservice;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHDRService extends IInterface {

    void configuration(Bundle bundle) throws RemoteException;
    int getApkVersion() throws RemoteException;
	
	public static abstract class Stub extends Binder implements IHDRService
	{
		public Stub() {
			attachInterface(this, "com.ralneza.hdrservice.IHDRService");
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
        public boolean onTransact (int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch(code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString("com.ralneza.hdrservice.IHDRService");
				return true;
			}

			case TRANSACTION_configuration: {
				data.enforceInterface("com.ralneza.hdrservice.IHDRService");
				Bundle bundle;
				// A leading int flags whether a Bundle follows; 0 delivers null, which the service
				// ignores.
				if (0 != data.readInt()) {
					bundle = Bundle.CREATOR.createFromParcel(data);
				} else {
					bundle = null;
				}

				configuration(bundle);
				return true;
			}
			case TRANSACTION_getApkVersion: {
				data.enforceInterface("com.ralneza.hdrservice.IHDRService");
				int _result = getApkVersion();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
					 
			}
			}
			// Unknown codes fall back to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
	}

	/**
	 * Codes follow declaration order from FIRST_CALL_TRANSACTION; callers must send the same
	 * numbers.
	 */
	static final int TRANSACTION_configuration  = IBinder.FIRST_CALL_TRANSACTION + 0;
	static final int TRANSACTION_getApkVersion  = IBinder.FIRST_CALL_TRANSACTION + 1;
}
