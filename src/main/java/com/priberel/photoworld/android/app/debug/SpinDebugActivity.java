/*
 * Debug screen for spin detection, built in code as a vertical layout. It holds a text view
 * showing the latest orientation, a button that toggles log output, and an edit text that collects
 * spin events. The activity is its own SpinHelper listener, and the helper is enabled and disabled
 * along with the activity's resume and pause.
 */
package com.priberel.photoworld.android.app.debug;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priberel.photoworld.android.app.SpinHelper;

public class SpinDebugActivity extends Activity implements SpinHelper.OnSpinListener {
	EditText logEdit;
	SpinHelper mSpinHelper;
	TextView info;
	
	/**
	 * Only onLog checks this flag; spin start, abort, completion and ready-state messages are
	 * always appended.
	 */
	boolean showDebug = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout);
        
        info = new TextView(this);
        info.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(info);
        
        Button x = new Button(this);
        x.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDebug = !showDebug;
			}
        });
        x.setText("toggle debug");
        x.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(x);
        
        logEdit = new EditText(this);
        logEdit.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        layout.addView(logEdit);
        
        // onResume and onPause call enable and disable on this helper, so it must exist before the
        // first resume.
        mSpinHelper = new SpinHelper(this, this);
    }
    
    
    @Override
    protected void onPause() {
    	super.onPause();
    	mSpinHelper.disable();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	mSpinHelper.enable();
    }


	@Override
	public void onLog(String msg) {
		// Only show the logs if selected.
		if (showDebug)
			logEdit.append(msg +"\n");
	}


	public void onSpinAborted(String reason) {
		logEdit.append("onSpinAborted: " + reason + "\n");
	}


	@Override
	public void onSpinCompleted(int type, Float startOrientation) {
		logEdit.append("onSpinCompleted: " + startOrientation + "\n");
	}


	@Override
	public void onSpinStarted(int type) {
		// The type follows the label with no separator, so type 2 appears as "onSpinStarted2".
		logEdit.append("onSpinStarted" + type + "\n");
	}

	
	@Override
	public void onOrientationChanged(float orientation) {
		// Replaces the text instead of appending, so only the most recent orientation is shown.
		info.setText("" + orientation);
	}
	
	
	@Override
	public void onReadyToSpin(boolean value) {
		logEdit.append("onReadyToSpin " + value + "\n");
	}
	
}
