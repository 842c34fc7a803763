/*
 * An empty activity that adds nothing to the platform Activity.
 */
package com.priberel.photoworld.android.app;

import android.app.Activity;

public class MakePhotoActivity extends Activity {
}
