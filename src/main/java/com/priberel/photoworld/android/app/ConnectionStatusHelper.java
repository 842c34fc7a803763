package com.priberel.photoworld.android.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.priberel.photoworld.android.R;
import com.priberel.photoworld.android.service.ConnectionStatus;

/**
 * Drives the connection status overlay, which holds an icon, an error line, a status line and an
 * optional button. Status updates from newStatus() are ignored until init() is called, but
 * errorOccured() and serviceGone() always act.
 */
public class ConnectionStatusHelper {
	private static final boolean LOGV = false;
	Activity mParent;
	ViewGroup mOverlay;
	ImageView mIcon;
	TextSwitcher mTextError;
	TextSwitcher mTextStatus;
	Button mButton;
	Drawable mConnectingIcon;
	// Updates are ignored until init() has been called.
	boolean mEnabled;
	/**
	 * Last error type given to errorOccured(), or null when none or cleared. newStatus() reads it
	 * to choose between connect and reconnect wording (STATUS_PREPARING_CONNECT and
	 * STATUS_CONNECTING).
	 */
	Integer mLastError;
	/**
	 * Boxed flags that newStatus() unboxes, so they must be assigned before its first call.
	 * resetAndShow() in the constructor does this.
	 */
	Boolean mNextStatusClearsError;
	Boolean mNextStatusClearsButton;
	boolean mAnimationDisabled;
	Animation mOverlayShowAnimation;
	Animation mOverlayHideAnimation;
	
	public ConnectionStatusHelper(Activity parent) {
		mParent = parent;
		
		mOverlay = (ViewGroup)mParent.findViewById(R.id.connection_status_overlay);
		mIcon = (ImageView)mParent.findViewById(R.id.connection_status_icon);
		mTextError = (TextSwitcher)mParent.findViewById(R.id.connection_status_text1);
		mTextStatus = (TextSwitcher)mParent.findViewById(R.id.connection_status_text2);
		mButton = null;

		mConnectingIcon =
			new SaturationAnimationDrawable(
				mParent.getResources().getDrawable(R.drawable.connecting));
		// Bounds are set to the intrinsic size so the wrapper draws at the size of the drawable it
		// wraps.
		mConnectingIcon.setBounds(0, 0,
			mConnectingIcon.getIntrinsicWidth(), mConnectingIcon.getIntrinsicHeight());
		
		
		// Create fixed styles for our text views
		final Resources resources = mParent.getResources();
		mTextError.setFactory(new ViewSwitcher.ViewFactory() {
			public View makeView() {
				TextView text = new TextView(mParent);
				text.setTypeface(Typeface.DEFAULT_BOLD);
				// getDimension() already returns pixels, so the size is applied as PX to avoid
				// scaling it a second time.
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						resources.getDimension(R.dimen.status_overlay_error));
				text.setTextColor(resources.getColor(R.color.status_overlay_error));
				text.setGravity(Gravity.CENTER);
				return text;
			}
		});
		mTextStatus.setFactory(new ViewSwitcher.ViewFactory() {
			public View makeView() {
				TextView text = new TextView(mParent);
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						resources.getDimension(R.dimen.status_overlay_text));
				text.setGravity(Gravity.CENTER);
				return text;
			}
		});
		
		// Create animations for our text views
		Animation statusInAnimation = AnimationUtils.makeInAnimation(mParent, false);
		statusInAnimation.setDuration(500);
		mTextStatus.setInAnimation(statusInAnimation);
		Animation statusOutAnimation = AnimationUtils.makeOutAnimation(mParent, false);
		statusOutAnimation.setDuration(500);
		mTextStatus.setOutAnimation(statusOutAnimation);
		
		Animation errorInAnimation = AnimationUtils.makeInAnimation(mParent, false);
		errorInAnimation.setDuration(500);
		mTextError.setInAnimation(errorInAnimation);
		Animation errorOutAnimation = AnimationUtils.makeOutAnimation(mParent, false);
		errorOutAnimation.setDuration(500);
		mTextError.setOutAnimation(errorOutAnimation);
		
		// Create fade in/out animations for our overlay
		mOverlayHideAnimation = AnimationUtils.loadAnimation(mParent, android.R.anim.fade_out);
		mOverlayHideAnimation.setDuration(500);
		// Visibility becomes GONE only once the fade has finished, so the overlay stays on screen
		// while fading. A running icon animation is stopped at the same time.
		mOverlayHideAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				mOverlay.setVisibility(View.GONE);
				stopAnimiations();
			}
		});
		mOverlayShowAnimation = AnimationUtils.loadAnimation(mParent, android.R.anim.fade_in);
		mOverlayShowAnimation.setDuration(500);
		mOverlayShowAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				mOverlay.setVisibility(View.VISIBLE);
			}
		});

		// Clear everything initially
		resetAndShow(false);
	}
	
	/**
	 * Applies a connection state constant. Pending clears requested by earlier updates run first,
	 * even for states with no case here, such as STATUS_AUTHED.
	 */
	public void newStatus(int connectionState) {
		if (!mEnabled)
			return;
		
		// Status and error texts persist between updates; some updates
		// ask for the error or button to be cleared with the next update.
		if (mNextStatusClearsError) {
			showError(null);
			mNextStatusClearsError = false;
		}
		if (mNextStatusClearsButton) {
			showButton(null, null);
			mNextStatusClearsButton = false;
		}
		
		switch (connectionState) {
		case ConnectionStatus.STATUS_DISCONNECTED:
			// Clears both texts but keeps the current icon.
			showStatus(null);
			showError(null);
			break;
		case ConnectionStatus.STATUS_PREPARING_CONNECT:
			// Keep the downtime explanation visible.
			if (mLastError == null || mLastError.intValue() != ConnectionStatus.ERROR_DOWNTIME) {
				if (mLastError != null)
					// A reconnect is scheduled
					showStatus(R.string.reconnection_scheduled);
				else
					// Initial connect, no errors previously
					showStatus(R.string.connecting);
			}
			break;
		case ConnectionStatus.STATUS_NO_CONNECTIVITY:
			showError(R.string.no_connectivity);
			showStatus(R.string.no_connectivity_detail);
			showIcon(R.drawable.connection_fatal);
			// The error stays up until the next status update, which clears it.
			mNextStatusClearsError = true;
			break;
		case ConnectionStatus.STATUS_ACQUIRING_LOCATION:
			showStatus(R.string.aquiring_location);
			showIcon(R.anim.locating);
			break;
		case ConnectionStatus.STATUS_NO_LOCATION:
			showError(R.string.no_location);
			showStatus(R.string.no_location_explain);
			showButton(R.string.no_location_button, new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent();
					i.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
					mParent.startActivity(i);
				}
			});
			showIcon(R.drawable.connection_fatal);
			mNextStatusClearsError = true;
			mNextStatusClearsButton= true;
			break;
		case ConnectionStatus.STATUS_CONNECTING:
			// After a lost connection this is a reconnect.
			if (mLastError != null && mLastError.intValue() == ConnectionStatus.ERROR_CONNECTION_LOST)
				showStatus(R.string.reconnecting);
			else
				showStatus(R.string.connecting);
			showIcon(mConnectingIcon);
			break;
		case ConnectionStatus.STATUS_CONNECTED:
			showStatus(R.string.connected_now_auth);
			break;
		// Hides with a fade and forgets the last error, so the next STATUS_PREPARING_CONNECT shows
		// plain "connecting".
		case ConnectionStatus.STATUS_READY:
			mLastError = null;
			hide(true);
			break;
		}
	}
	
	/**
	 * Records and displays an error type. ERROR_NONE clears the error text but leaves icon and
	 * status alone. Types without a case, such as ERROR_NO_AUTH_DATA, are only remembered in
	 * mLastError.
	 */
	public void errorOccured(int errorType) {
		if (errorType == ConnectionStatus.ERROR_NONE) {
			mLastError = null;
			showError(null);
			return;
		}
		
		mLastError = Integer.valueOf(errorType);
		
		switch (errorType) {
		case ConnectionStatus.ERROR_LOCATION_TEMPORARY_TROUBLES:
			// No icon
			showError(R.string.location_temp_troubles);
			break;
		case ConnectionStatus.ERROR_CONNECTION_TEMPORARY_TROUBLES:
			// No need for an icon change
			showError(R.string.connection_temp_troubles);
			break;
		case ConnectionStatus.ERROR_CONNECTIVITY_FAILOVER:
			showError(R.string.no_connectivity_temp);
			break;
		case ConnectionStatus.ERROR_CONNECTION_LOST:
			showError(R.string.connection_lost);
			showIcon(R.drawable.connection_problem);
			break;
		case ConnectionStatus.ERROR_CONNECTION_FAILED:
			showError(R.string.connection_failed);
			showIcon(R.drawable.connection_problem);
			break;
		case ConnectionStatus.ERROR_AUTH_FAILED:
			showIcon(R.drawable.connection_problem);
			showError(R.string.auth_failed);
			showStatus(null);
			break;
		case ConnectionStatus.ERROR_DOWNTIME:
			showIcon(R.drawable.downtime);
			showError(R.string.downtime);
			showStatus(R.string.downtime_explanation);
			break;
		}
	}

	public void serviceGone() {
		showError(R.string.service_gone);
		showStatus(R.string.service_gone_explain);
		showIcon(R.drawable.connection_fatal);
		mNextStatusClearsError = true;
	}

	/**
	 * show() runs before mEnabled is set to false, so the overlay is visible even while updates
	 * are off.
	 */
	public void resetAndShow(boolean animated) {
		// Clear all fields and show the overlay; updates stay disabled
		// until init() is called.
		mLastError = null;
		mNextStatusClearsError = false;
		mNextStatusClearsButton = false;
		mAnimationDisabled = false;
		showStatus(null);
		showError(null);
		showButton(null, null);
		showIcon(null);
		show(animated);
		mEnabled = false;
	}
	
	/**
	 * Enables updates and immediately replays the given error and
	 * status with animations disabled.
	 * 
	 * @param currentStatus  Int, current status constant
	 * @param lastError  Int, last error constant
	 */
	public void init(int currentStatus, int lastError) {
		// The error is replayed before the status, so status cases that check mLastError (2 and 6)
		// see it. With animations off, texts appear at once and the overlay shows without fading.
		init();
		mAnimationDisabled = true;
		errorOccured(lastError);
		newStatus(currentStatus);
		mAnimationDisabled = false;
	}

	public void init() {
		mEnabled = true;
	}
	
	private void show(boolean animated) {
		// A fade-out still running would set the overlay GONE when it ends. Clearing it runs its
		// end now, so the overlay is shown again below.
		if (mOverlay.getAnimation() == mOverlayHideAnimation)
			mOverlay.clearAnimation();
		// A fade-in starts only from GONE and only if one is not already running. Repeated calls
		// therefore do not restart it.
		if (animated && !mAnimationDisabled) {
			if ((mOverlay.getVisibility() == View.GONE) &&
				(mOverlay.getAnimation() != mOverlayShowAnimation)) {
				mOverlay.clearAnimation();
				mOverlay.startAnimation(mOverlayShowAnimation);
			}
		} else {
			mOverlay.setVisibility(View.VISIBLE);
		}
	}

	private void hide(boolean animated) {
		// Does nothing unless the overlay is fully visible, so a second hide never restarts the
		// fade-out.
		if (mOverlay.getVisibility() != View.VISIBLE)
			return;
		if (animated && !mAnimationDisabled) {
			if (mOverlay.getVisibility() == View.VISIBLE &&
				(mOverlay.getAnimation() != mOverlayHideAnimation)) {
				mOverlay.clearAnimation();
				mOverlay.startAnimation(mOverlayHideAnimation);
			}
		} else {
			mOverlay.setVisibility(View.GONE);
			stopAnimiations();
		}
	}
	
	private void stopAnimiations() {
		// Stop a running icon animation, if any.
		if (mIcon.getBackground() instanceof AnimationDrawable) {
			((AnimationDrawable)(mIcon.getBackground())).stop();
		}
	}
	
	private void showError(Integer captionResId) {
		if (captionResId == null) {
			mTextError.setVisibility(View.GONE);
			mTextError.reset();
		} else {
			String newText = mParent.getResources().getString(captionResId);
			// setCurrentText() skips the in-animation. The current child is made visible
			// explicitly because reset() may have hidden it.
			if (mAnimationDisabled) {
				mTextError.setCurrentText(newText);
				mTextError.getCurrentView().setVisibility(View.VISIBLE);
			} else {
				mTextError.setText(newText);
			}
			mTextError.setVisibility(View.VISIBLE);
			
			// Any shown error forces the overlay visible immediately, without a fade.
			show(false);
		}
	}
	
	private void showStatus(Integer resid) {
		if (resid == null) {
			mTextStatus.setVisibility(View.GONE);
			mTextStatus.reset();
		} else {
			String newText = mParent.getResources().getString(resid);
			if (mAnimationDisabled) {
				mTextStatus.setCurrentText(newText);
				mTextStatus.getCurrentView().setVisibility(View.VISIBLE);
			} else if (
				(mTextStatus.getVisibility() != View.VISIBLE) ||
				!TextUtils.equals(((TextView)mTextStatus.getCurrentView()).getText(), newText)) {
				// Only set text if it has changed, or is not set yet at all
				// (the last case we need in case the status was explicitly reset
				// by other code).
				mTextStatus.setText(newText);
			}
			mTextStatus.setVisibility(View.VISIBLE);
			
			// Any shown status forces the overlay visible immediately, without a fade.
			show(false);
		}
	}
	
	/**
	 * The icon is drawn as the view background. An AnimationDrawable is started here and stopped
	 * by stopAnimiations() when the overlay hides.
	 */
	private void showIcon(Drawable icon) {
		if (icon != null) {
			mIcon.setBackgroundDrawable(icon);
			if (icon instanceof AnimationDrawable) {
				((AnimationDrawable)icon).start();
			}
			mIcon.setVisibility(View.VISIBLE);
		} else {
			mIcon.setVisibility(View.GONE);
		}
	}

	private void showIcon(int resid) {
		showIcon(mParent.getResources().getDrawable(resid));
	}

	/**
	 * The button is created once and reused. Its text and click listener are replaced on every
	 * call. LinearLayout params are used, so the overlay is expected to be a LinearLayout.
	 */
	private void showButton(Integer resid, View.OnClickListener clickListener) {
		// The button is created on demand and added to the overlay.
		if (resid == null) {
			if (mButton != null)
				mButton.setVisibility(View.GONE);
		} else {
			if (mButton == null) {
				mButton = new Button(mParent);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.topMargin = mParent.getResources().
					getDimensionPixelSize(R.dimen.status_overlay_vert_margin);
				params.gravity = Gravity.CENTER;
				mButton.setLayoutParams(params);
				mOverlay.addView(mButton);
			}
			mButton.setText(resid);
			mButton.setOnClickListener(clickListener);
			mButton.setVisibility(View.VISIBLE);
		}
	}
}
