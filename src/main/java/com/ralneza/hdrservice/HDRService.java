/*
 * Keeps the display processor's HDR, LCE, sharpness and TrueView settings in line with what
 * clients report. Both starting and binding run init, which registers the iris callback and the
 * inversion observer, loads thresholds from resources and turns on mode 0 the first time the app
 * runs. Clients call configuration through the binder with a Bundle of key=value pairs.
 * onConfiguration parses them, stores the package name in the "data" preferences, and drives
 * enableHDR, activateLCE, setTrueView and updateHDR. Each of these writes through IrisController.
 * Flags parsed from a configuration are static, so they persist across service instances in the
 * same process.
 */
package com.ralneza.hdrservice;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.HDRController;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import vendor.pixelworks.hardware.display.V1_0.IIrisCallback;

public class HDRService extends Service {
	
	/**
	 * These are static, so values parsed by onConfiguration survive a new service instance in the
	 * same process; full screen counts as true until a client sends display_fullScreen.
	 */
	private static boolean mFullScreen = true;
	private static boolean mYoutube = false;
	/**
	 * -1 means no explicit level. activateLCE takes the explicit path as soon as either of these
	 * is not -1.
	 */
	private static int mLCELevel = -1;
	private static int mSharpnessLevel = -1;

    /**
     * These are starting values only; init overwrites them from integer resources, and setTrueView
     * sends twice enable_threshold.
     */
    private static int enable_threshold = 10000;
    private static int disable_threshold = 10000;
    private static int enable_duration = 2000;
    private static int disable_duration = 8000;
    private static int update_threshold = 200;
    private static int mCurrentLux = -1;

	/**
	 * Stays null until init (on first activation), onConfiguration, setTrueView or updateHDR
	 * creates one. activateLCE uses it without a null check, and in this code it is only called
	 * from onConfiguration, which assigns it first.
	 */
	private HDRController mController;
    private ContentObserver mContentObserver;
    private SensorManager mSensorManager = null;
	private Sensor mLight = null;
    private long updateLuxTime = -1;
    private IrisController mIrisController = null;
    /**
     * Filled from resources on the first inSDR2HDRBlackList lookup and reused after that.
     */
    public List<String> SDR2HDRBlackList = null;
    private SharedPreferences settings;
    private BroadcastReceiver receiver = null;

	/**
	 * Runs init on every start request; START_STICKY asks the system to recreate the service if it
	 * is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		init();
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
        init();
		return mBinder;
	}

	public void init() {
		// The controller object is reused, but the callback is registered again on every init
		// call.
		if (mIrisController == null) {
            mIrisController = new IrisController();
        }
        mIrisController.registerCallback(myIrisCallback);

        // Unregisters the previous observer first, so repeated init calls leave exactly one
        // registered.
        if (mContentObserver != null) {
            getContentResolver().unregisterContentObserver(mContentObserver);
        }
        mContentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
                // Only notifications that carry a URI reach onSettingChanged.
                String lastSegment = uri == null ? null : uri.getLastPathSegment();
                if (lastSegment != null) {
                    onSettingChanged(lastSegment, selfChange, uri);
                }
            }
        };

        ContentResolver cr = getContentResolver();
        // Watches only the inversion setting for the current user. Night display changes are not
        // observed and only take effect at the next updateHDR.
        cr.registerContentObserver(
            Settings.Secure.getUriFor(Settings.Secure.ACCESSIBILITY_DISPLAY_INVERSION_ENABLED),
            false,
            mContentObserver,
            ActivityManager.getCurrentUser()
        );
        
        Resources res = getResources();
        enable_threshold = res.getInteger(R.integer.TrueViewEnableThreshold);
        disable_threshold = res.getInteger(R.integer.TrueViewDisableThreshold);
        update_threshold =res.getInteger(R.integer.TrueViewUpdateThreshold);
        disable_duration =res.getInteger(R.integer.TrueViewDisableDuration);
        enable_duration =res.getInteger(R.integer.TrueViewEnableDuration);

        // firstActivate defaults to true, so the first init turns on mode 0 and commits false
        // synchronously; later inits skip this step.
        settings = getSharedPreferences("data", MODE_PRIVATE);
        boolean isFirstActivate = settings.getBoolean("firstActivate", true);
        if (isFirstActivate) {
        	mController = new HDRController(this);
            mController.setActivated(0, true);
            settings.edit().putBoolean("firstActivate",false).commit();
        }
	}

    @Override
    public void onDestroy() {
    	Log.e("HDRService", "HDRService onDestroy");
        // The start request for a new instance is issued before the observer is removed and before
        // super.onDestroy runs.
        mIrisController.unregisterCallback();
        
        try {
	           Intent i  = new Intent(this, HDRService.class);
	           startService(i);
	           Log.i("HDRService", "Starting Service ConnectivityListener");
	       } catch (Exception e) {
	           Log.e("HDRService", e.toString());
	       }

	    getContentResolver().unregisterContentObserver(mContentObserver);

        super.onDestroy();
    }

	/**
	 * These are the binder entry points; a null bundle is ignored.
	 */
	private final IHDRService.Stub mBinder = new IHDRService.Stub() {

		@Override
		public void configuration(Bundle bundle) throws RemoteException {
		    if(bundle != null){
                onConfiguration(bundle);				
			}
		}

		@Override
		public int getApkVersion() throws RemoteException {
			// Returns 0 when the package lookup fails.
			int versionCode = 0;
		    try {
		        PackageInfo pInfo = HDRService.this.getPackageManager().getPackageInfo(getPackageName(), 0);
		        versionCode = pInfo.versionCode;
		    } catch (PackageManager.NameNotFoundException e) {
		        e.printStackTrace();
		    }
		    return versionCode;
		}
	};

	/**
	 * Splits "keyValuePairs" on ';' and then on '='. A pair without exactly one '=' is skipped, so
	 * "a=" and "a=b=c" are ignored. Example: "display_enableHDRkey=0;display_enableHDR=1" yields
	 * key "0" and value "1", which enableHDR turns into setActivated(0, true).
	 */
	public void onConfiguration(Bundle bundle){

		boolean need_update = false;
		// Creates a fresh controller on every call; the helpers below read activation state
		// through it.
		mController = new HDRController(this);
		String p = bundle.getString("keyValuePairs", "");
        
		boolean activateLce = false;
		String packagename = "";
		boolean enableHDRwithkey = false;
		boolean enableTrueView = false;
        
        String enableHDRkey = "";
        String hdrvalue = "";
        for(String tmp:p.split(";"))
        {
            String[] check = tmp.split("=");
            if (check.length != 2)
            	continue;
            if(check[0].equals("display_activateLCE"))
            {
            	// Only the exact string "1" turns LCE on.
            	if(check[1].equals("1"))
	                activateLce = true;
	            else
	            	activateLce = false;
            }
            else if(check[0].equals("display_packageName"))
            {
            	// Persisted so the HDR branch below and updateHDR can read the last reported
            	// package later.
            	packagename = check[1];
            	
            	settings = getSharedPreferences("data", MODE_PRIVATE);
                settings.edit().putString("packageName", packagename).commit();
            }
            else if(check[0].equals("display_fullScreen"))
            {
            	// Boolean.valueOf is true only for "true", ignoring case; any other text gives
            	// false.
            	mFullScreen = Boolean.valueOf(check[1]);
            }
            else if (check[0].equals("display_LCE_level")) {
            	// Integer.valueOf throws NumberFormatException on a non-numeric level, and the
            	// exception is not caught here.
            	mLCELevel = Integer.valueOf(check[1]);
            }
            else if (check[0].equals("display_sharpness_level")) {
            	mSharpnessLevel = Integer.valueOf(check[1]);
            }
            else if (check[0].equals("display_enableHDRkey")) {
            	// Either HDR key selects the HDR branch below. If the string gives only one of the
            	// two, the other stays empty, so enableHDR returns -1 and leaves activation
            	// unchanged.
            	enableHDRwithkey = true;
            	enableHDRkey = check[1];
            }
            else if (check[0].equals("display_enableHDR")) {
            	enableHDRwithkey = true;
            	hdrvalue = check[1];
            }
            else if (check[0].equals("display_enableTrueView")) {
                need_update = true;
                enableTrueView = Boolean.valueOf(check[1]);
            }
        }

        // The HDR branch takes precedence over LCE. Its LCE call uses the package name from
        // preferences, which already includes any display_packageName sent earlier in this same
        // string.
        if (enableHDRwithkey) {
            enableHDR(enableHDRkey, hdrvalue);

            settings = getSharedPreferences("data", MODE_PRIVATE);
            String packageName = settings.getString("packageName", "");
            activateLCE(packageName);

            // With mode 0 off, setTrueView sends 0 whatever enableTrueView holds.
            if (false == mController.isActivated(0))
                setTrueView(enableTrueView);
        }
        else if (activateLce) {
            activateLCE(packagename);
            updateHDR();
        }

        // Runs after both branches, so a display_enableTrueView pair can set the ambient value a
        // second time.
        if (need_update)
            setTrueView(enableTrueView);
	}


    /**
     * Sends twice enable_threshold only when TrueView is requested and mode 0 is active, and 0
     * otherwise. For example, an enable_threshold of 10000 sends 20000 when enabling.
     */
    public void setTrueView(boolean enableTrueView) {
	    if (mController == null) {
	        mController = new HDRController(this);
	    }
	    int value = 0;
	    if (enableTrueView) {
	        if (mController.isActivated(0) == true)
	            value = enable_threshold*2;
	    }
	    mIrisController.irisSetAmbientLight(value);
	}

	public void activateLCE(String packagename){
		int [] get_value = new int[1];
		int ret;  
		
		// If feature 47 can be read and is non-zero, LCE and sharpness are left as they are.
		ret = mIrisController.irisConfigureGet(47, get_value, get_value.length);
		if ((ret != -1) && (get_value[0] != 0)) {
			Log.w("HDRService", "HDR or SDR2HDR is working, do not change LCE and 2DPeaking");
			return;
		}

		// Explicit levels from configuration override every package rule; a level that was never
		// set is sent as -1.
		if (-1 != mLCELevel || -1 != mSharpnessLevel) {
			mIrisController.irisEnableLCE(mLCELevel);
			mIrisController.irisEnableSharpness(mSharpnessLevel);
			return;
		}

		int whiteListIndex_LCE = inLCEWhitelist(packagename);
		boolean enable = true;
		// LCE from package rules needs mode 0 on and mode 1 off.
		if (mController.isActivated(0) == false ) {
			enable = false;
		}
		
		if (mController.isActivated(1)) {
			enable = false;
		}
		
		// Three hard-coded packages switch the workaround on. The static mYoutube flag makes the
		// switch-off happen once, at the first other package.
		if (("com.google.android.youtube".equals(packagename)) || ("com.netflix.mediaclient".equals(packagename)) || ("com.amazon.avod.thirdpartyclient".equals(packagename))) {
            mIrisController.irisEnableYoutubeWalkaround(true);
            mYoutube = true;
		} else if (mYoutube) {
			mIrisController.irisEnableYoutubeWalkaround(false);
			mYoutube = false;
		}
		
		
		try {
            // When enable holds, packages flagged as games get level 4 for both settings and skip
            // the whitelist. A missing package is logged and falls through to the whitelist check.
            ApplicationInfo app = getPackageManager().getApplicationInfo(packagename, 0);

            if (0 != (app.flags & ApplicationInfo.FLAG_IS_GAME) && enable) {
                mIrisController.irisEnableLCE(4);
                mIrisController.irisEnableSharpness(4);
                return;
            }
        }catch (PackageManager.NameNotFoundException e) {
			Log.e("HDRService", ""+e);
		}
		
		// The whitelist index picks entries from two parallel resource arrays; an index past
		// either array's end leaves that setting unchanged. Any other case turns LCE and sharpness
		// off.
		if ((whiteListIndex_LCE != -1) && enable && mFullScreen) {
			Resources res = getResources();
			int[]  list_enable_lce = res.getIntArray(R.array.enable_lce);
			int[]  list_enable_2d_peaking = res.getIntArray(R.array.enable_2d_peaking);

			if(whiteListIndex_LCE < list_enable_lce.length)
			{
				mIrisController.irisEnableLCE(list_enable_lce[whiteListIndex_LCE]);
				mIrisController.irisSetLCEMode(0);
			}
			if (whiteListIndex_LCE < list_enable_2d_peaking.length) {
				mIrisController.irisEnableSharpness(list_enable_2d_peaking[whiteListIndex_LCE]);
			}
		} else {
            mIrisController.irisEnableLCE(0);
            mIrisController.irisSetLCEMode(0);
            mIrisController.irisEnableSharpness(0);
		}
	}
    
	/**
	 * Returns the first matching index. An entry ending in '*' is a prefix rule, so
	 * "com.example.*" matches "com.example.player" but not "com.other".
	 */
	private int inLCEWhitelist(String packagename){
    	String[] listWhiteList;

    	Resources res = getResources();
    	listWhiteList =  res.getStringArray(R.array.white_list);
    	for (int i=0;i<listWhiteList.length;i++) 
    	{
    		if(listWhiteList[i].endsWith("*"))
    		{
    			if(packagename.startsWith(listWhiteList[i].substring(0, listWhiteList[i].length()-1)))
    				return i;
    		}
    		else
    		{
				if(listWhiteList[i].equals(packagename))
    				return i;
    		}
    	}
        return -1; // -1 means not in the white list
    }
	

	/**
	 * Uses exact matches only; unlike the whitelist, it has no wildcard entries.
	 */
	private boolean inSDR2HDRBlackList(String packagename){

        if (null == SDR2HDRBlackList) {
            SDR2HDRBlackList = new ArrayList<String>();
            String[] listBlackList;

            Resources res = getResources();
            listBlackList =  res.getStringArray(R.array.sdr2hdr_black_list);
            for (int i=0;i<listBlackList.length;i++) {
                SDR2HDRBlackList.add(listBlackList[i]);
            }
        }

        return SDR2HDRBlackList.contains(packagename);
    }

    /**
     * A non-numeric key or value returns -1 and skips setActivated, but updateHDR still runs. Any
     * value other than 1 deactivates the key.
     */
    public int enableHDR(String key, String value) {
    	int ret = 0;
        try {
            int iKey = Integer.parseInt(key);
            boolean bValue = Integer.parseInt(value) == 1;
            
            mController.setActivated(iKey, bValue);
        } catch(NumberFormatException e) {
            ret = -1;
        }

        updateHDR();
        return ret;
    }
    
	/**
	 * The first matching rule wins. Inversion or night display gives 0, and the one hard-coded
	 * package gives 4. Mode 0 off, mode 1 on, a blacklisted package or not full screen gives 2;
	 * anything else gives 1.
	 */
	public void updateHDR() {
	    if (mController == null) {
	        mController = new HDRController(this);
	    }
        settings = getSharedPreferences("data", MODE_PRIVATE);
        String packageName = settings.getString("packageName", "");

        if (isColorInvert() || isNightDisplayOn()) {
            mIrisController.irisEnableHDR(0);
        } else  if ("com.amazon.avod.thirdpartyclient".equals(packageName)) {
            mIrisController.irisEnableHDR(4);
        } else if ((mController.isActivated(0) == false)
            || (mController.isActivated(1) == true)
            || (inSDR2HDRBlackList(packageName))
            || (mFullScreen == false)) {
            mIrisController.irisEnableHDR(2);
        } else {
            mIrisController.irisEnableHDR(1);
        }
    }

    /**
     * An unset setting reads as 0, which counts as off.
     */
    public boolean isColorInvert() {
        int inversionOn = Settings.Secure.getIntForUser(
            getContentResolver(), Settings.Secure.ACCESSIBILITY_DISPLAY_INVERSION_ENABLED, 0,
            ActivityManager.getCurrentUser()) ;
        return (inversionOn != 0);
    }

    public boolean isNightDisplayOn() {
        int nightDisplayOn = Settings.Secure.getIntForUser(
            getContentResolver(), "night_display_activated", 0,
            ActivityManager.getCurrentUser()) ;
        return (nightDisplayOn != 0);
    }

    /**
     * Only the inversion key is acted on.
     */
    private void onSettingChanged(String name, boolean selfChange, Uri uri) {
        if (name.equals(Settings.Secure.ACCESSIBILITY_DISPLAY_INVERSION_ENABLED)) {
            updateHDR();
        }
    }
    
    /**
     * Mirrors feature 47 into a proc node: a first value of 2 writes "1", and any other value
     * writes "0". An empty list or another feature does nothing.
     */
    class IrisCallback extends IIrisCallback.Stub {
        @Override
        public void onFeatureChanged(int feature, ArrayList<Integer> values)
                throws RemoteException {
            if ((values.size() > 0) && (feature == 47)) {
                if (values.get(0) == 2) {
                    writeFile("1");
                } else {
                    writeFile("0");
                }
            }
        }

        private void writeFile(String data) {
            // Nothing is written when the node is absent; write errors are printed and swallowed.
            File hbm = new File("/proc/AllHWList/LCM0/fs_curr");
            if (hbm.exists()) {
                try {
                    BufferedWriter buf = new BufferedWriter(new FileWriter(hbm));
                    buf.write(data);
                    buf.close();
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    /**
     * A single instance, registered again by each init.
     */
    IrisCallback myIrisCallback = new IrisCallback();
}
