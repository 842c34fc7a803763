/*
 * A panel anchored to the bottom of its parent collects a username and password, either to log in
 * or to register, and reports the result to an OnAuthListener. The constructor inflates the form
 * in a light theme, routes both buttons to onClick and starts hidden. Callers then pick a mode
 * with setRegisterMode, may prefill the fields with setValues, and call show. onClick checks the
 * fields; on success it passes the values to the listener and slides the panel away, while cancel
 * goes through abort. Visibility, mode and any shown error survive view recreation through
 * SavedState.
 */
package com.priberel.photoworld.android.app;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.priberel.photoworld.android.R;

public class AuthSlideout extends FrameLayout implements View.OnClickListener {
	
	/**
	 * Kept for resources, animations and the input method service.
	 */
	Context mContext;
	/**
	 * True selects the register form with its repeated password field; onClick reads it to pick
	 * messages and to decide whether both passwords must match.
	 */
	boolean mRegisterMode;

	TextView mHeaderText;
	TextView mErrorText;
	EditText mUsernameEdit;
	EditText mPasswordEdit;
	EditText mPasswordRepeatEdit;
	TextView mPasswordRepeatText;
	Button mOkButton;
	Button mCancelButton;

	/**
	 * May be null; every call site checks before notifying.
	 */
	OnAuthListener mListener;
	
	static final boolean LIGHT = true;

	public AuthSlideout(Context context) {
		super(context);
		mContext = context;
		
		// Wrapping the context makes the inflated widgets use the light theme whatever the
		// activity's own theme is.
		ContextThemeWrapper themedContext = new ContextThemeWrapper(context, android.R.style.Theme_Light);
		
		LayoutInflater.from(themedContext).inflate(R.layout.register_login, this);
		setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_top_bright));
		// A clickable view consumes the touches on its background, so they do not reach views
		// behind the panel.
		setClickable(true);

		// FrameLayout's default params fill the parent, so height becomes wrap-content and gravity
		// bottom, which places the panel at the foot of a FrameLayout parent.
		LayoutParams params = generateDefaultLayoutParams();
		params.height = LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.BOTTOM;
		setLayoutParams(params);

		mHeaderText = (TextView) findViewById(R.id.title);
		mErrorText = (TextView) findViewById(R.id.error);
		mUsernameEdit = (EditText) findViewById(R.id.username);
		mPasswordEdit = (EditText) findViewById(R.id.password);
		mPasswordRepeatEdit = (EditText) findViewById(R.id.password_repeat);
		mPasswordRepeatText = (TextView) findViewById(R.id.password_repeat_label);
		mOkButton = (Button) findViewById(R.id.register);
		mCancelButton = (Button) findViewById(R.id.cancel);
		
		mOkButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
		
		// Hidden until show is called.
		setVisibility(GONE);
	}
	
	public static class SavedState extends BaseSavedState {
		boolean visible;
		boolean registerMode;
		String error;
		
		SavedState(Parcelable superState) {
			super(superState);
		}
		
		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			// Booleans are written as ints, and the write order must match the read order in the
			// Parcel constructor.
			out.writeInt(visible ? 1 : 0);
			out.writeInt(registerMode ? 1 : 0);
			out.writeString(error);
		}
		
		private SavedState(Parcel in) {
			super(in);
			visible = in.readInt() != 0;
			registerMode = in.readInt() != 0;
			error = in.readString();
		}
		
		public static final Parcelable.Creator<SavedState> CREATOR = 
			new Parcelable.Creator<SavedState>() {

				public SavedState createFromParcel(Parcel in) {
					return new SavedState(in);
				}

				public SavedState[] newArray(int size) {
					return new SavedState[size];
				}
			};
		
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		// isVisible is used so that a panel still sliding in or out counts as visible.
		ss.visible = isVisible();
		ss.registerMode = mRegisterMode;
		// The error is stored only while it is shown; null tells restore to leave the error
		// hidden.
		ss.error = mErrorText.getVisibility() == VISIBLE ? mErrorText.getText().toString() : null;
		return ss;
	}
	
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// States not made by this class are handed to the superclass unchanged.
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		
		// Restores without animation and sets the mode again, so the button, header and repeat
		// field match the saved mode.
		setVisibility(ss.visible ? VISIBLE : GONE);
		setRegisterMode(ss.registerMode);
		if (ss.error != null)
			setError(ss.error);
	}
	
	/**
     * Return the view back to its default state. The visiblity state is not changed.
     */
	void reset() {
		// Neither the mode nor the visibility is touched here.
		mErrorText.setVisibility(GONE);
		mUsernameEdit.setText("");
		mUsernameEdit.setError(null);
		mPasswordEdit.setText("");
		mPasswordEdit.setError(null);
		mPasswordRepeatEdit.setText("");
		mPasswordRepeatEdit.setError(null);
	}
	
	/**
	 * Switch to either Register-mode or Login-mode.
	 * @param registerMode True if we should switch to register-mode.
	 */
	void setRegisterMode(boolean registerMode) {
		mRegisterMode = registerMode;
		mOkButton.setText(registerMode ? R.string.register : R.string.login);
		mPasswordRepeatEdit.setVisibility(registerMode ? VISIBLE : GONE);
		mPasswordRepeatText.setVisibility(registerMode ? VISIBLE : GONE);
		mHeaderText.setText(registerMode ? R.string.new_account : R.string.login);
	}
	
	/**
	 * Return whether the component is currently showing its register-view 
	 * (True), or its login-view (False).
	 */
	boolean getRegisterMode() {
		return mRegisterMode;
	}
	
	void setOnAuthListener(OnAuthListener listener) {
		mListener = listener;
	}
	
	public void abort() {
		if (mListener != null)
			mListener.onAborted();
		hide(true);
	}
	
	public void show(boolean animate) {
		setVisibility(VISIBLE);
		if (animate) {
			Animation slideUp = AnimationUtils.makeInChildBottomAnimation(mContext);
			startAnimation(slideUp);
		}
		
		// Focus the password field if only the username is filled in,
		// otherwise the username field.
		if (!mUsernameEdit.getText().toString().equals("") && mPasswordEdit.getText().toString().equals("")) {
			mPasswordEdit.requestFocus();
		} else {
			mUsernameEdit.requestFocus();
		}
	}
	
	public void hide(boolean animate) {
		if (animate) {
			// Slide down out of view, then hide.
			Animation slideOut = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_child_bottom);
			// Starting at the current time makes the slide-out begin at once.
			slideOut.setStartTime(System.currentTimeMillis());
			slideOut.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// The panel is set to GONE only when the slide-out ends; until then it stays
					// VISIBLE and isVisible returns true.
					AuthSlideout.this.setVisibility(GONE);
				}
			});
			startAnimation(slideOut);
		} else {
			setVisibility(GONE);
		}
		
		// Explicitly hide the soft keyboard.
		InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden in both the animated and the immediate case.
		inputManager.hideSoftInputFromWindow(getWindowToken(), 0);
	}
	
	public boolean isVisible() {
		// True while VISIBLE, or while an attached animation has not ended yet.
		return (getVisibility() == VISIBLE) || (getAnimation() != null && !getAnimation().hasEnded());
	}
	
	/**
	 * A null argument leaves its field as it is; a password fills both password fields, so a
	 * prefilled register form passes the match check.
	 */
	public void setValues(String username, String password) {
		if (username != null)
			mUsernameEdit.setText(username);
		if (password != null) {
			mPasswordEdit.setText(password);
			mPasswordRepeatEdit.setText(password);
		}
	}
	
	public void setError(int resid) {
		setError(getResources().getString(resid));
	}
	
	public void setError(CharSequence text) {
		mErrorText.setText(text);
		mErrorText.setVisibility(VISIBLE);
	}

	@Override
	public void onClick(View v) {
		if (v == mOkButton) {
			// Run some checks.
			String username = mUsernameEdit.getText().toString().trim();
			String password = mPasswordEdit.getText().toString();
			String passwordRepeat = mPasswordRepeatEdit.getText().toString();
			// The checks run in order: empty username, then mismatch (register mode only), then
			// empty password. Example: in register mode with both password fields empty, the
			// mismatch check passes and the empty-password error is shown.
			if (username.equals("")) {
				mUsernameEdit.setError(mContext.getResources().getString(mRegisterMode ? R.string.username_missing_register : R.string.username_missing_login));
				mUsernameEdit.requestFocus();
			} else if (!password.equals(passwordRepeat) && mRegisterMode) {
				mPasswordRepeatEdit.setError(mContext.getResources().getString(R.string.passwords_not_matching));
				mPasswordRepeatEdit.requestFocus();
			} else if (password.equals("")) {
				mPasswordEdit.setError(mContext.getResources().getString(mRegisterMode ? R.string.password_missing_register : R.string.password_missing_login));
				mPasswordEdit.requestFocus();
			} else {
				// The panel starts hiding whether or not a listener is set.
				if (mListener != null)
					mListener.onDataAvailable(username, password);
				hide(true);
			}
		} else if (v == mCancelButton) {
			// abort notifies the listener and then animates the panel out.
			abort();
		}
	}
	
	public interface OnAuthListener {
		/**
		 * We now provide a username&password pair that the user entered -
		 * the button has been clicked. It is unclear whether this username
		 * even exists, use {@link AuthSlideout#setError(int)} to tell the user about
		 * this if the remote server indicates so.
		 * 
		 * @param username Username, as entered by the user.
		 * @param password Password, as entered by the user.
		 */
		public void onDataAvailable(String username, String password);

		
		/**
		 * The user has chickened out.
		 */
		public void onAborted();
	}
}
