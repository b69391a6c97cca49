/*
 * Settings screen that shows a switch for HDR mode 0 and, when a system property allows it, seek
 * bars for LCE and sharpness levels. Changes are sent through AudioManager.setParameters using the
 * same key=value; format and keys that HDRService.onConfiguration parses. The screen only reads
 * mode 0 activation from the controller, to set the switch. Seek bar levels are also saved in this
 * activity's "data" preferences and restored on every resume.
 */
package com.ralneza.hdrservice;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.HDRController;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

public class HDRSettingsUI extends Activity implements
		HDRController.Callback {

	private HDRController mHDRController;
	private Switch mSwitch;
	private SeekBar lceSeekBar, sharpnessSeekBar;
	private TextView lceSeekText, sharpnessSeekText;

	private Handler mHandler;
	/**
	 * Read from the system property on every resume; false keeps the detail controls hidden.
	 */
	private boolean mModifyDetail = false;
	private SharedPreferences settings;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        // Created once here; its listener is attached in onResume.
        mHDRController = new HDRController(this);
        
        setContentView(R.layout.enhanced_HDR);
    }
    
    @Override
    public void onResume() {
        super.onResume();

        // A missing property defaults to "false", and parseBoolean is true only for "true",
        // ignoring case.
        String syspropForModifyDetail = SystemProperties.get("fih.pixelworks.modify.lce","false");
        mModifyDetail = Boolean.parseBoolean(syspropForModifyDetail);

        mHDRController.setListener(this);
        mHandler = new Handler(Looper.getMainLooper());
        
        // initUI attaches new listeners on every resume, replacing the previous ones.
        initUI();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    public void initUI() {
            
        mSwitch = findViewById(R.id.switchView);
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if (isChecked) {
                        // Key 0 with value 1 activates mode 0; value 0 deactivates it.
                        am.setParameters("display_enableHDRkey=0;display_enableHDR=1");

                    } else {
                        am.setParameters("display_enableHDRkey=0;display_enableHDR=0");
                    }
                }});

		// Runs after the listener is attached, so if the switch was showing a different state, the
		// matching parameter is sent again.
		mSwitch.setChecked(isActivated());

        if (mModifyDetail) {
            settings = getSharedPreferences("data", MODE_PRIVATE);
            
            lceSeekText = findViewById(R.id.lce_texttitle);
            lceSeekText.setVisibility(View.VISIBLE);
            
            sharpnessSeekText = findViewById(R.id.sharpness_texttitle);
            sharpnessSeekText.setVisibility(View.VISIBLE);

            lceSeekBar = findViewById(R.id.lce_seekbar);
            lceSeekBar.setVisibility(View.VISIBLE);
            lceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override  
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)  {
                    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    // Sends the raw progress as the LCE level and saves it, including changes made
                    // by setProgress below.
                    am.setParameters("display_LCE_level=" + progress + ";");
                    
                    settings.edit().putInt("lceLevel",progress).commit();
                }  
          
                @Override  
                public void onStartTrackingTouch(SeekBar seekBar)  {
                }  
          
                @Override  
                public void onStopTrackingTouch(SeekBar seekBar)  {
                }  
            });

            int llevel = settings.getInt("lceLevel", 0);
            // If the saved level differs from the current progress, this fires onProgressChanged
            // and sends the level again; a value equal to the current progress fires nothing.
            lceSeekBar.setProgress(llevel);
        
            sharpnessSeekBar = findViewById(R.id.sharpness_seekbar);
            sharpnessSeekBar.setVisibility(View.VISIBLE);
            sharpnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override  
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)  {
                    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    am.setParameters("display_sharpness_level=" + progress + ";");
                    
                    settings.edit().putInt("sharpnessLevel",progress).commit();
                }  
          
                @Override  
                public void onStartTrackingTouch(SeekBar seekBar)  {
                }  
          
                @Override  
                public void onStopTrackingTouch(SeekBar seekBar)  {
                }  
            });

            int sLevel = settings.getInt("sharpnessLevel", 0);
            // Same restore-and-resend behaviour as the LCE bar.
            sharpnessSeekBar.setProgress(sLevel);
        }
    }
    
    public boolean isActivated() {
        return mHDRController.isActivated(0);
    }
    
    /**
     * Resyncs the switch with mode 0, which fires its listener if the state changed elsewhere.
     */
    public void onActivatChange() {
        mSwitch.setChecked(isActivated());
    }
}
