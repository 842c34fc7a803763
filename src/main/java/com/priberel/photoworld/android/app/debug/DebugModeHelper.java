package com.priberel.photoworld.android.app.debug;

import android.content.SharedPreferences;
import android.view.KeyEvent;

/**
 * Class to enable debugging features on demand (more broadly speaking,
 * features that are may be confusing to a casual user).
 */
public class DebugModeHelper {

	/**
	 * The code is stored under "debug-enabled" once it has been typed, and isDebugEnabled()
	 * compares the stored value with it.
	 */
	private static final String CHEAT_CODE = "WWSSAADD";
	
	SharedPreferences mPrefs;
	
	Boolean mIsDebugEnabled;
	
	String codeEntered = "";
	
	public DebugModeHelper(SharedPreferences prefs) {
		mPrefs = prefs;
	}
	
	public boolean isDebugEnabled() {
		// Read from the preferences only once. Later changes made to the preferences elsewhere are
		// not seen unless keyPressed() sets the flag.
		if (mIsDebugEnabled == null) {
			mIsDebugEnabled = CHEAT_CODE.equals(mPrefs.getString("debug-enabled", ""));
		}
		return mIsDebugEnabled;
	}
	
	public void keyPressed(KeyEvent event) {
		// Keys that produce no character give 0 here. That makes the buffer no longer a prefix, so
		// the sequence restarts.
		codeEntered += (char)event.getUnicodeChar();
		codeEntered = codeEntered.toUpperCase();
		
		// Does the current cheat code sequence, possibly with more
		// keys still to come, match?
		if (codeEntered.equals(CHEAT_CODE)) {
			mIsDebugEnabled = true;
			// Committed so the flag survives restarts.
			mPrefs.edit().putString("debug-enabled", CHEAT_CODE).commit();
		}
		else if (!CHEAT_CODE.startsWith(codeEntered)) {
			// No longer a prefix of the code, so start over.
			codeEntered = "";
		}
	}
	
}
