/*
 * Starts HDRService whenever this receiver gets a broadcast, tagging the start intent with a
 * "boot" extra; any exception from starting it is logged instead of thrown.
 */
package com.ralneza.hdrservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class HDRBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("HDRBootReceiver", "onReceive");
		try {
	           Intent i  = new Intent(context, HDRService.class);
	           i.putExtra("boot", "boot");
	           context.startService(i);
	           Log.i("HDRBootReceiver", "Starting Service ConnectivityListener");
	       } catch (Exception e) {
	           Log.e("HDRBootReceiver", e.toString());
	       }
	}

}
