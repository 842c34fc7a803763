/*
 * Offers the first-run choice between automatic login, login and registering, and returns the
 * choice to the caller as a result intent. Login and register open an AuthSlideout over the main
 * layout. While the slideout is visible, the main layout is dimmed, its buttons are unfocusable
 * and its touches are swallowed; onAborted and onDataAvailable undo this. Each completed choice
 * goes through setDataAndFinish. It sets the result with a login mode, user name and password, and
 * shows a content warning once before the activity finishes.
 */
package com.priberel.photoworld.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;

import com.priberel.photoworld.android.DeviceIdUtil;
import com.priberel.photoworld.android.R;

import java.util.Stack;

public class SetupActivity extends Activity
        implements View.OnClickListener, AuthSlideout.OnAuthListener {

    /**
     * Bundle key recording whether the slideout was visible when state was saved.
     */
    private static final String KEY_SLIDEOUT_VISIBLE = "slideout";

    /**
     * Dialog ids for showDialog; onCreateDialog compares them by unboxing.
     */
    private static final Integer CODE_CONTENT_WARNING = 1;
    private static final Integer CODE_NO_AUTOLOGIN = 2;

    Button mAutoLoginButton;
    Button mLoginButton;
    Button mRegisterButton;

    AuthSlideout mAuthSlideout;
    /**
     * Fades the main layout to 40% opacity and back.
     */
    Animation mDimAnim, mUndimAnim;
    ViewGroup mMainLayout;
    /**
     * Loaded lazily by setDataAndFinish; holds the one-time content-warning flag.
     */
    SharedPreferences mPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setup);

        mAuthSlideout = new AuthSlideout(this);
        mAuthSlideout.setOnAuthListener(this);
        // Give the slideout a fixed id, so its state can be saved.
        mAuthSlideout.setId(android.R.id.tabcontent);
        ((FrameLayout) findViewById(R.id.root)).addView(mAuthSlideout);

        mMainLayout = (ViewGroup) findViewById(R.id.main);

        mAutoLoginButton = (Button) findViewById(R.id.autologin);
        mAutoLoginButton.setOnClickListener(this);
        mLoginButton = (Button) findViewById(R.id.login);
        mLoginButton.setOnClickListener(this);
        mRegisterButton = (Button) findViewById(R.id.register);
        mRegisterButton.setOnClickListener(this);

        // For the main view, which is dimmed when the popup is shown
        mDimAnim = new AlphaAnimation(1.0f, 0.4f);
        // Dimming uses the platform's medium animation time and undimming the long one.
        mDimAnim.setInterpolator(this, android.R.anim.accelerate_interpolator);
        mDimAnim.setDuration(getResources().getInteger(
            android.R.integer.config_mediumAnimTime));
        // Without fill-after, the layout would return to full opacity as soon as the dim animation
        // ended.
        mDimAnim.setFillAfter(true);
        mUndimAnim = new AlphaAnimation(0.4f, 1.0f);
        mUndimAnim.setInterpolator(this, android.R.anim.decelerate_interpolator);
        mUndimAnim.setDuration(getResources().getInteger(
            android.R.integer.config_longAnimTime));
        mUndimAnim.setFillAfter(true);

        // Install the touch listener on every view of the main layout, so
        // that while the popup is open, no events reach the elements of
        // the main activity; they are simply eaten.
        Stack<ViewGroup> todo = new Stack<ViewGroup>();
        // Only descendants of R.id.main get the listener, not the main layout itself. Nested
        // groups are pushed on the stack, so the walk reaches every depth.
        todo.add((ViewGroup) findViewById(R.id.main));
        while (todo.size() > 0) {
            ViewGroup p = todo.pop();
            for (int i=0; i<p.getChildCount(); i++) {
                View child = p.getChildAt(i);
                child.setOnTouchListener(mOnMainTouchListener);
                if (child instanceof ViewGroup)
                    todo.add((ViewGroup) child);
            }
        }

        // Handle restored instance state
        if (savedInstanceState != null && 
            savedInstanceState.getBoolean(KEY_SLIDEOUT_VISIBLE)) {
            // Makes the buttons unfocusable again, without animating, when the slideout was open
            // at save time.
            beforeShow(false);
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to restore the slideout-open button state.
        outState.putBoolean(KEY_SLIDEOUT_VISIBLE, mAuthSlideout.isVisible());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open slideout instead of leaving the activity, and the key is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK &&
            mAuthSlideout.isVisible()) {
            mAuthSlideout.abort();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        if (id == CODE_CONTENT_WARNING) {
            // Shown once by setDataAndFinish. The result is already set, so OK only needs to
            // finish.
            return new AlertDialog.Builder(this)
                .setTitle(R.string.note)
                .setMessage(R.string.content_warning)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SetupActivity.this.finish();
                    }
                })
                .create();

        }

        else if (id == CODE_NO_AUTOLOGIN) {
            // Shown when no automatic user name can be made for the device.
            return DeviceIdUtil.createAutoLoginUnavailable(this, null);
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        CommonMenu.onCreateOptionsMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (CommonMenu.processOnItemSelected(this, featureId, item))
            return true;
        return super.onMenuItemSelected(featureId, item);
    }

    public void onClick(View v) {
        if (v.getId() == R.id.autologin) {
            // Automatic login needs a user name derived from the device. When one exists, mode 1
            // is returned with an empty name and password.
            if (DeviceIdUtil.makeAutoUserName(this) == null)
                showDialog(CODE_NO_AUTOLOGIN);
            else
                setDataAndFinish(1, "", "");
        }
        else if (v.getId() == R.id.register) {
            // beforeShow dims and locks the main layout before the slideout is reset and shown in
            // the chosen mode.
            beforeShow(true);
            mAuthSlideout.reset();
            mAuthSlideout.setRegisterMode(true);
            mAuthSlideout.show(true);
        }
        else if (v.getId() == R.id.login) {
            beforeShow(true);
            mAuthSlideout.reset();

            // Prefills the form with the user name stored in the service preferences; the password
            // is passed as null.
            SharedPreferences prefs = getSharedPreferences(
                "service", MODE_PRIVATE);
            String user = prefs.getString(
                "username", null);
            mAuthSlideout.setValues(user, null);

            mAuthSlideout.setRegisterMode(false);
            mAuthSlideout.show(true);
        }
    }

    /**
     * animate is false only when state is restored after a restart.
     */
    private void beforeShow(boolean animate) {
        mAutoLoginButton.setFocusable(false);
        mLoginButton.setFocusable(false);
        mRegisterButton.setFocusable(false);
        if (animate)
            mMainLayout.startAnimation(mDimAnim);
    }

    /**
     * Always runs the undim animation, reversing the dim started by beforeShow.
     */
    private void afterHide() {
        mMainLayout.startAnimation(mUndimAnim);
        mAutoLoginButton.setFocusable(true);
        mLoginButton.setFocusable(true);
        mRegisterButton.setFocusable(true);
    }

    public void onAborted() {
        afterHide();
    }

    public void onDataAvailable(String name, String password) {
        afterHide();
        // Login mode 3 registers a new account, 2 logs in.
        setDataAndFinish(
            mAuthSlideout.getRegisterMode() ? 3 : 2,
             name, password);
    }

    private void setDataAndFinish(
            int loginMode, String username, String password) {

        // The result is set before any dialog, so it is delivered however the activity then
        // finishes.
        Intent returnIntent = new Intent();
        returnIntent.putExtra(
            "login-mode", loginMode);
        returnIntent.putExtra(
            "username", username);
        returnIntent.putExtra(
            "password", password);
        setResult(RESULT_OK, returnIntent);

        if (mPrefs == null)
            mPrefs = getSharedPreferences("app", MODE_PRIVATE);
        // The flag is written before the dialog is shown, so the warning appears only on the first
        // completed setup. In that case the dialog's OK button finishes the activity instead of
        // this method.
        if (!mPrefs.getBoolean("content-warning", false)) {
            mPrefs.edit().putBoolean("content-warning", true).commit();
            showDialog(CODE_CONTENT_WARNING);
        }
        else {
            finish();
        }
    }

    View.OnTouchListener mOnMainTouchListener = new View.OnTouchListener() {
        // Returning true consumes the touch, so main-layout views get no events while the slideout
        // is visible; otherwise they handle touches normally.
        public boolean onTouch(View v, MotionEvent event) {
            // Eat all event when the slideout is open.
            return mAuthSlideout.isVisible();
        }
    };

}
