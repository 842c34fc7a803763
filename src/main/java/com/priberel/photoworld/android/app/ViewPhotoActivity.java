/*
 * Shows one photo message full screen, with the sender's nickname, avatar and bio, and an overlay
 * where the user can rate the photo and write a reply before leaving. The message arrives encoded
 * in the launching intent. The photo bitmap is requested from the bound service once it connects,
 * and it comes back later through onDataResult. The fields mLoadingPhoto, mPhoto and mInGalleryUri
 * drive updateUI, which switches the spinner, the image, and the menu items' state and titles. The
 * back key and the back menu item both go through goBack: the first press shows the overlay, and a
 * later press sends the response if there is one. When offline, mSaveWanted holds a pending send
 * until onStatusChanged reports CONNECTED.
 */
package com.priberel.photoworld.android.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.photoworld.android.R;
import com.priberel.photoworld.android.Utils;
import com.priberel.photoworld.android.protocol.ProtobufMessageParcel;
import com.priberel.photoworld.android.protocol.ProtocolBuffers;
import com.priberel.photoworld.android.service.ServiceDataManager;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Relies on the superclass for getService(), getCurrentStatus(), CONNECTED and the
 * onDataResult/onStatusChanged callbacks; implements the listeners for taps that toggle the
 * overlay, fade completion and rating changes.
 */
public class ViewPhotoActivity extends SecondaryServiceConnectionActivity
	implements View.OnClickListener, Animation.AnimationListener, RatingBar.OnRatingBarChangeListener {

	/**
	 * Intent extra key; the caller must store a ProtobufMessageParcel holding an encoded Message
	 * here, because onCreate reads it unconditionally.
	 */
	public final static String KEY_MESSAGE = "message";

	/**
	 * Dialog id shared by showDialog, dismissDialog and onCreateDialog.
	 */
	private final static int CODE_NO_CONNECTION = 1;

	/**
	 * True from tryToGetPhoto until the decoded result is applied on the UI thread; while true,
	 * the spinner replaces the image and save, share and report are disabled.
	 */
	private boolean mLoadingPhoto;

	private ProgressBar mLoadingIndicator;

    private TextView mGuestNameText;
    private TextView mBioText;
    private TextView mSuggestRatingText;

    private TextView mRatingText;
    private RatingBar mRatingBar;

    private EditText mReturnCommentEdit;
    private LinearLayout mInfoOverlay;

    private ImageView mAvatarImage;

    private ProtocolBuffers.Message mMessage;
    /**
     * Decoded photo, unrotated; null until the service delivers it or saved state restores it.
     */
    private Bitmap mPhoto;
    /**
     * Set when the user asked to send while offline; a later CONNECTED status then sends and
     * finishes.
     */
    private boolean mSaveWanted;
    private ImageView mImageView;

    /**
     * Non-null when the photo is stored in the media gallery; it picks Save versus Open in the
     * menu and is the URI used for sharing.
     */
    private Uri mInGalleryUri;

	private Animation mFadeInAnimation;
	private Animation mFadeOutAnimation;
	/**
	 * Becomes true only when the fade-in animation ends; until then a back action shows the
	 * overlay instead of leaving.
	 */
	private boolean mInfoOverlayHasBeenShown;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		// Hide the titlebar and go fullscreen.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // requestWindowFeature has to come before setContentView, so the window setup precedes the
        // layout.
        super.onCreate(savedInstanceState);      
        setContentView(R.layout.view_photo);
        install();

        // Fade animations
		mFadeInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		mFadeInAnimation.setAnimationListener(this);
		// Fill-after keeps the fully opaque end state once fade-in finishes; after fade-out,
		// onAnimationEnd also sets the views to GONE.
		mFadeInAnimation.setFillAfter(true);
		mFadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		mFadeOutAnimation.setAnimationListener(this);
		mFadeOutAnimation.setFillAfter(true);

        mImageView = (ImageView) findViewById(R.id.image);
        mAvatarImage = (ImageView) findViewById(R.id.avatar);
		mLoadingIndicator = (ProgressBar) findViewById(R.id.loading_animation);

        mInfoOverlay = (LinearLayout) findViewById(R.id.info_overlay);
        // Starts hidden and appears only through toggleControls or when restored state says it was
        // visible.
        mInfoOverlay.setVisibility(View.GONE);
        mBioText = (TextView) findViewById(R.id.bio_text); 
        mGuestNameText = (TextView) findViewById(R.id.guest_name);        
        mSuggestRatingText = (TextView) findViewById(R.id.suggest_rating_text);
        mRatingText = (TextView) findViewById(R.id.current_rating_text);
        mRatingBar = (RatingBar) findViewById(R.id.photo_rating);
        mRatingBar.setOnRatingBarChangeListener(this);
        mReturnCommentEdit = (EditText) findViewById(R.id.photo_comment);

        // Tapping either the photo or the overlay toggles the overlay.
        mImageView.setOnClickListener(this);
        mInfoOverlay.setOnClickListener(this);

        // Get the message.
        ProtobufMessageParcel parcel = (ProtobufMessageParcel) getIntent()
        	.getParcelableExtra(ViewPhotoActivity.KEY_MESSAGE);
		try {
			// Malformed bytes are treated as fatal rather than showing an empty screen.
			mMessage = ProtocolBuffers.Message.parseFrom(parcel.encoded);
		}
		catch (InvalidProtocolBufferException e) {
			// Internal data corruption, this shouldn't happen.
			throw new RuntimeException(e);
		}

        mGuestNameText.setText(mMessage.getSender().getNickname());
        
        if (mMessage.getSender().hasAvatar()) {
        	InputStream is = null;
        	try {
        		is = mMessage.getSender().getAvatar().newInput();
        		mAvatarImage.setImageBitmap(BitmapFactory.decodeStream(is));
        		is.close();
        	}
        	catch (Throwable e) {
				// If the decoding fails for any reason, ignore the avatar.
				e.printStackTrace();	        	
			}
        }
       
        if (mMessage.getSender().hasBio()) {
            // The bio is shown with a bold localized label in front; without a bio, the view is
            // removed from the layout.
            mBioText.setText(prefixWithBold(mMessage.getSender().getBio(), getString(R.string.bio_label)));
            mBioText.setVisibility(View.VISIBLE);        	
        }
        else {
            mBioText.setVisibility(View.GONE);
        	
        }
        
		// mLoadingPhoto is not saved, so a recreated activity that had no photo yet simply
		// requests it again in onServiceConnected.
		if (savedInstanceState != null) {
			mInGalleryUri = savedInstanceState.getParcelable("gallery-uri");
			mPhoto = savedInstanceState.getParcelable("photo");
			mSaveWanted = savedInstanceState.getBoolean("save-wanted");
			mInfoOverlayHasBeenShown = savedInstanceState.getBoolean("overlay-shown");
			if (savedInstanceState.getBoolean("overlay-visible")) {
        		mInfoOverlay.setVisibility(View.VISIBLE);
        	}
		}
		else {
			mPhoto = null;
			mSaveWanted = false;
			// On a fresh start, checks whether this message's photo is already in the gallery, so
			// the menu shows Open rather than Save.
			mInGalleryUri = Utils.Media.getMessagePhotoUri(this, mMessage);
		}

		// Initialize rating text
        updateRatingText();

		// The format string takes the sender's nickname as its single argument.
		String suggRatingText = (String) getText(R.string.suggest_rating_text);
		suggRatingText = String.format(suggRatingText, mMessage.getSender().getNickname());
		mSuggestRatingText.setText(suggRatingText);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The Bitmap travels across recreation, so rotating the device does not trigger another
		// download.
		outState.putParcelable("photo", mPhoto);
		outState.putBoolean("save-wanted", mSaveWanted);
		outState.putBoolean("overlay-visible", isOverlayVisible());
		outState.putBoolean("overlay-shown", mInfoOverlayHasBeenShown);
		outState.putParcelable("gallery-uri", mInGalleryUri);
		super.onSaveInstanceState(outState);
	}

    @Override
	public void onServiceConnected(ComponentName className, IBinder service) {
        super.onServiceConnected(className, service);

        // The photo may have been restored from the saved state, or not.
        if (mPhoto == null) {
        	// Get the image data from the service
        	tryToGetPhoto();
        }
        else {
        	// A restored photo is shown right away and rotated again for the new orientation.
        	showImage();
        	updateUI();
        }
    }

	/**
	 * Photo was not available when activity was created; try
	 * asking the service if it can be obtained.
	 */
	private void tryToGetPhoto() {
		// Create request to download the photo.
    	try {
    		// The two zero arguments are passed as given. The result comes back asynchronously
    		// through onDataResult. mLoadingPhoto is set even if this call throws; onStatusChanged
    		// repeats the request on reconnect while the photo is still missing.
    		getService().getData(ServiceDataManager.DATA_PHOTO, mMessage.getId(),
    				0, 0);
    	}
    	catch (RemoteException e) {
    		Utils.logRemoteException(e);    		
    	}
    	// Indicate UI that we are working
    	mLoadingPhoto = true;
        updateUI();
	}

	private boolean addPhotoToGallery() {
		// addMessagePhoto yields null on failure; a non-null URI makes updateUI swap Save for
		// Open.
		mInGalleryUri = Utils.Media.addMessagePhoto(this, mMessage, mPhoto);
		
		updateUI();
		return mInGalleryUri != null;
	}

    @Override
    public boolean onDataResult(int type, Bundle data) {
    	// Only photo results for this message are consumed (returning true); everything else goes
    	// to the superclass.
    	if (type == ServiceDataManager.DATA_PHOTO) {
    		final ProtocolBuffers.Photo photo = getPhotoFromBundle(data);
    		if (photo.getMessageId() == mMessage.getId()) {
    			// To update the view, we need to run in the UI thread.
    			runOnUiThread(new Runnable() {
					public void run() {

		    			// If decodeStream yields null, mPhoto stays null, so hasImage() remains
		    			// false even though loading has stopped, and no image is shown.
		    			mLoadingPhoto = false;
		    			// The photo bytes are streamed straight from the protobuf field into the
		    			// bitmap decoder.
		    			InputStream in = photo.getData().newInput();
		    			try {
			    			mPhoto = BitmapFactory.decodeStream(in);
		    			}
		    			finally {
		    				try {
		    					in.close();
		    				}
		    				catch (IOException e) {
		    					e.printStackTrace();
		    				}
		    			}

						showImage();
		    			updateUI();

					}
    			});

    			// Mark the item as read.
    			try {
					// The message id in the first array marks the message as read; a report passes
					// it in the third array instead.
					getService().updateMessages(new long[] {photo.getMessageId()}, null, null);
				}
				catch (RemoteException e) {
	    			Utils.logRemoteException(e);
				}
    			return true;
    		}    		
    	}
    	return super.onDataResult(type, data);
    }

    private void showImage() {
		Bitmap image = mPhoto;
		
		// The rotated copy is only displayed; mPhoto stays as decoded, so saving and sharing use
		// the original orientation.
		if (image != null && doesRotateMakeSense(image)) {
		    // Rotate a landscape image if the device is being held in portrait mode (or vice-versa)
		    int rotateDegs = 0;
		    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		    	// Example: a 600x800 portrait photo on a landscape device turns -90 degrees about
		    	// (300,400), and filtered createBitmap yields an 800x600 bitmap. A landscape photo
		    	// on a portrait device turns +90 instead.
		    	rotateDegs = -90;
		    }
		    else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
		    	rotateDegs = 90;
		    }
		    Matrix matrix = new Matrix();
		    matrix.postRotate(rotateDegs, image.getWidth() / 2, image.getHeight() / 2);
		    Bitmap rotatedImage = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
		    mImageView.setImageBitmap(rotatedImage);
		}
		else {
		    mImageView.setImageBitmap(mPhoto);
		}
    }

	/**
	 * True only when the image's longer side disagrees with the device orientation; a square
	 * image, or an orientation that is neither portrait nor landscape, never rotates.
	 */
	private boolean doesRotateMakeSense(Bitmap image) {

		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		return ((image.getWidth() > image.getHeight()) && portrait) ||
			   ((image.getWidth() < image.getHeight()) && landscape);
	}

    /**
     * Consecutive ids from Menu.FIRST, matched in onOptionsItemSelected.
     */
    private final static int MENU_REPORT = Menu.FIRST;
    private final static int MENU_SAVE_TO_DISK = Menu.FIRST + 1;
    private final static int MENU_BACK = Menu.FIRST + 2;
    private final static int MENU_OPEN_IN_GALLERY = Menu.FIRST + 3;
    private final static int MENU_SHARE = Menu.FIRST + 4;

    /**
     * These stay null until onCreateOptionsMenu runs; updateUI checks for null before touching
     * them.
     */
    private MenuItem mReportMenuItem;
	private MenuItem mSaveToDiskMenuItem;
	private MenuItem mBackMenuItem;
	private MenuItem mOpenInGalleryMenuItem;
	private MenuItem mShareMenuItem;

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mReportMenuItem = menu.add(0, MENU_REPORT, 0, R.string.report);
        mReportMenuItem.setIcon(R.drawable.report);
        mSaveToDiskMenuItem = menu.add(0, MENU_SAVE_TO_DISK, 0, R.string.save_to_disk);
        mSaveToDiskMenuItem.setIcon(R.drawable.save);
        mOpenInGalleryMenuItem = menu.add(0, MENU_OPEN_IN_GALLERY, 0, R.string.view_externally);
        mOpenInGalleryMenuItem.setIcon(R.drawable.open);
        mShareMenuItem = menu.add(0, MENU_SHARE, 0, R.string.share);
        mShareMenuItem.setIcon(R.drawable.share);
        mBackMenuItem = menu.add(0, MENU_BACK, 0, R.string.image_close_default);
        mBackMenuItem.setIcon(R.drawable.back);

		updateUI();
    	return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu opens, since the rating, comment, connection or gallery state
		// may have changed.
		updateUI();
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handle the user's menu selection.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case MENU_REPORT:
        	try {
	    		Long messageId = mMessage.getId();
	    		// Enabled only while connected and not loading (see updateUI); the id in the third
	    		// array marks a report.
	    		getService().updateMessages(null, null, new long[] {messageId});
	    		Toast.makeText(this, R.string.report_success, Toast.LENGTH_SHORT).show();        		
        	}
        	catch (RemoteException e) {
                Utils.logRemoteException(e);
        	}
        	break;
		case MENU_SAVE_TO_DISK:
            // The toast reflects whether a gallery URI came back.
            if (addPhotoToGallery()) {
            	Toast.makeText(this, R.string.saved_to_store_success, Toast.LENGTH_SHORT).show();       
            }
            else {
            	Toast.makeText(this, R.string.saved_to_store_failed, Toast.LENGTH_SHORT).show();
            }
			break;
		case MENU_BACK:
			goBack();
			break;
		case MENU_OPEN_IN_GALLERY:
			// Visible only when mInGalleryUri is non-null, so the view intent always has a URI.
			Intent viewIntent = new Intent(Intent.ACTION_VIEW, this.mInGalleryUri);
			try {
				startActivity(viewIntent);
			}
			catch (ActivityNotFoundException e) {
				Log.w("PhotoWorld", "ACTION_VIEW intent failed", e);
				Toast.makeText(this, R.string.no_program_to_handle, Toast.LENGTH_SHORT).show();
			}
			break;
		case MENU_SHARE:
			// Determine the uri to share.
			Uri uri = this.mInGalleryUri;
			File shareFile = null;
			// An unsaved photo is written, readable by other apps, to the app's files as "_share.png".
			// getFileStreamPath must use the same name.
			if (uri == null) {
				// We have not saved the image, so write it to a temporary
				// file and share a file:// uri.
				if (!Utils.Media.saveBitmap("_share.png", this.mPhoto, this)) {
					Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
					Log.w("PhotoWorld", "Unable to share image: Cannot determine uri");
					break;
				}
				shareFile = getFileStreamPath("_share.png");
				uri = Uri.fromFile(shareFile);
			}
			Log.i("PhotoWorld", "Sending share intent for uri: " + uri);
			// Send the intent.
			try {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				shareIntent.setType("image/jpg");
				startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
			}
			finally {
				// startActivity returns before the receiving app reads the stream, so the file is
				// not deleted here; deleteOnExit defers removal until the process ends.
				if (shareFile != null)
					shareFile.deleteOnExit();
			}
			break;
        }
    	// Every case falls through to the superclass result instead of returning true itself.
    	return super.onOptionsItemSelected(item);
    }

	private void updateRatingText() {
        // Build rating string
        String ratingText = "(";
        // The rating is truncated: 3.5 stars gives 3 and "(" + num_stars formatted with 3 + ")",
        // while 0.5 gives 0 and the no-rating text.
        int s = (int) mRatingBar.getRating();
        if (s == 0) {
        	ratingText += getText(R.string.no_rating);
        }
        else {
			String numStars = (String) getText(R.string.num_stars);
			numStars = String.format(numStars,  (int) mRatingBar.getRating());
			ratingText += numStars; 
        }
        ratingText += ")";
        mRatingText.setText(ratingText);		
	}

	/**
	 * According to what is going on, updates various user interface
	 * components, such as menu item titles and images.
	 */
	private void updateUI() {
		// Set up menu items
		if (mReportMenuItem != null) {
			// Save and Open are mutually exclusive, keyed on mInGalleryUri; Report also needs a
			// live connection.
			mSaveToDiskMenuItem.setEnabled(!mLoadingPhoto);
			mShareMenuItem.setEnabled(!mLoadingPhoto);
			mReportMenuItem.setEnabled(!mLoadingPhoto &&
					getCurrentStatus() == CONNECTED);
			mSaveToDiskMenuItem.setVisible(mInGalleryUri == null);
			mOpenInGalleryMenuItem.setVisible(mInGalleryUri != null);
		}

		// The spinner and the image are never visible at the same time.
		mLoadingIndicator.setVisibility(mLoadingPhoto ? View.VISIBLE : View.GONE);
		mImageView.setVisibility(mLoadingPhoto ? View.GONE : View.VISIBLE);

		if (mBackMenuItem != null) {
			// Three titles: Skip without an image, the default title until the overlay has been
			// seen, then Send or Skip by the same test as needsSend.
			if (!hasImage())
				mBackMenuItem.setTitle(R.string.image_close_skip);
			else {
				if (!needsToSeeOverlay()) {
					// Determine whether we show "Send" or "Skip", depending
					// on whether there is a non-default response being prepared.
					if ((mRatingBar.getRating() == 0) &&
					    mReturnCommentEdit.getText().toString().trim().equals(""))
						mBackMenuItem.setTitle(R.string.image_close_skip);
					else
						mBackMenuItem.setTitle(R.string.image_close_send);
				}
				else
					mBackMenuItem.setTitle(R.string.image_close_default);
			}
		}
	}

	/**
	 * Try to order the activity finish, while first determining
	 * any information we may want to send back to the server.
	 */
	private void goBack() {
		// Without a loaded image there is nothing to respond to, so the activity finishes.
		if (!hasImage())
			finish();

		// The first back press after the image loads reveals the rating overlay instead of
		// leaving.
		if (needsToSeeOverlay())
			toggleControls();
		else {
			if (needsSend())
				saveAndFinish();
			else
				finish();
		}
	}

	private boolean hasImage() {
		// False during a reload even if an older bitmap is still held.
		return mPhoto != null && !mLoadingPhoto;
	}

	private boolean needsSend() {
		// A comment of only whitespace counts as empty; for example, rating 0 with comment "  "
		// gives false.
		return mRatingBar.getRating() != 0 ||
			   !mReturnCommentEdit.getText().toString().trim().equals("");
	}

	/**
	 * Sends the response and finishes, or, when offline, asks the
	 * user and remembers that a save is wanted.
	 */
	private void saveAndFinish() {
    	// The send is retried from onStatusChanged once the connection returns, unless the user
    	// answers the dialog first.
    	if (getCurrentStatus() != CONNECTED) {
    		showDialog(CODE_NO_CONNECTION);
    		// Once we are online again, we will save and call finish()
    		mSaveWanted = true;
    	}
    	else {
    		// Submit the response
    		try {
    			// The comment is sent untrimmed, and the rating is truncated to an int (2.5
    			// becomes 2).
    			getService().sendMessageResponse(
    					mMessage.getId(),
    					mReturnCommentEdit.getText().toString(),
    					(int) mRatingBar.getRating());
    		}
    		catch (RemoteException e) {
            	Utils.logRemoteException(e);
    		}
			Toast.makeText(getApplicationContext(),
					getText(R.string.feedback_sent),
					Toast.LENGTH_SHORT).show();
			finish();
    	}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Both buttons clear mSaveWanted, so a later reconnect sends nothing: No keeps the user
		// here, and Yes leaves without sending.
		case CODE_NO_CONNECTION:
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.warning)
				.setMessage(R.string.comment_send_no_connection)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setNegativeButton(android.R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							mSaveWanted = false;
						}
					})
				.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							mSaveWanted = false;
							finish();
						}
				})
				.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean ok;
    	// The back key is consumed and routed through goBack, so the platform's default finish
    	// does not run.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		goBack();
    		ok = true;
    	}
    	else {
    		ok = super.onKeyDown(keyCode, event);
    	}
    	return ok;
    }

	private boolean isOverlayVisible() {
		return mInfoOverlay.getVisibility() == View.VISIBLE;
	}
	private boolean needsToSeeOverlay() {
		return !mInfoOverlayHasBeenShown;
	}

	private void toggleControls() {
		// Toggle requests are ignored while a fade is still running or when there is no image.
		// Showing sets the views VISIBLE before fading in, while hiding leaves them visible until
		// onAnimationEnd.
		if ((mInfoOverlay.getAnimation() == null || mInfoOverlay.getAnimation().hasEnded()) &&
				hasImage()) {
			if (!isOverlayVisible()) {
				mInfoOverlay.setVisibility(View.VISIBLE);
				mRatingBar.setVisibility(View.VISIBLE);
				mReturnCommentEdit.setVisibility(View.VISIBLE);
				mInfoOverlay.startAnimation(mFadeInAnimation);
			}
			else {
				mInfoOverlay.startAnimation(mFadeOutAnimation);
				// The keyboard is closed because the comment field is about to disappear.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mReturnCommentEdit.getWindowToken(), 0);
			}
		}				
	}

	public void onClick(View view) {
		toggleControls();
	}

	@Override
	public void onStatusChanged(int status) {
		updateUI();
		if (status == CONNECTED) {
			// A pending offline send takes priority: the waiting dialog is dismissed, the flag is
			// cleared, and the response is sent.
			if (mSaveWanted) {
				dismissDialog(CODE_NO_CONNECTION);
				mSaveWanted = false;
				saveAndFinish();
			}
			// If we are still waiting for the image, download it
			// as soon as we get online.
			if (mPhoto == null & mLoadingPhoto) {
				tryToGetPhoto();
			}
		}
	}

	private ProtocolBuffers.Photo getPhotoFromBundle(Bundle result) {
		// The Bundle needs the app's class loader to unmarshal ProtobufMessageParcel; the service
		// stores the parcel under "default".
		result.setClassLoader(ProtobufMessageParcel.class.getClassLoader());
		ProtobufMessageParcel parcel = (ProtobufMessageParcel) result
			.getParcelable("default");
		try {
			return ProtocolBuffers.Photo.parseFrom(parcel.encoded);
		}
		catch (InvalidProtocolBufferException e) {
			// Internal data corruption, this shouldn't happen.
			throw new RuntimeException(e);
		}
	}

	/**
	 * The end of fade-out removes the overlay views from the layout; the end of fade-in records
	 * that the overlay has been seen, which changes goBack and the back title.
	 */
	public void onAnimationEnd(Animation animation) {
		if (animation == mFadeOutAnimation) {
			mInfoOverlay.setVisibility(View.GONE);
			mRatingBar.setVisibility(View.GONE);
			mReturnCommentEdit.setVisibility(View.GONE);
		}
		else if (animation == mFadeInAnimation) {
			mInfoOverlayHasBeenShown = true;
		}
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}
	
	/**
	 * Keeps the "(n stars)" label in step with every rating change, whether from touch or from
	 * code.
	 */
	public void onRatingChanged(RatingBar ratingBar, float rating,
            boolean fromTouch) {
		updateRatingText();
	}

	
    /**
     * Joins the label and text with a space and bolds only the label; for example, "Bio:" and "Hi"
     * give "Bio: Hi" with the first four characters bold.
     */
    public static Spannable prefixWithBold(String text, String prefixText) {    	
    	CharSequence resultString = prefixText + " " + text;
    	
    	SpannableString resultText = new SpannableString(resultString);
    	resultText.setSpan(new StyleSpan(Typeface.BOLD), 0, prefixText.length(), 0);
    	return resultText;
    }

}
