/*
 * Lets the user edit their nickname, bio and avatar and sends the result to the connection
 * service. The profile comes from saved instance state or, once the service is bound, from the
 * service, and profileReceived() fills the form with it. mState gates the form: while loading or
 * saving, updateUI() disables every view and the save menu item. Saving requires status CONNECTED;
 * otherwise a dialog appears and mSaveWanted makes onStatusChanged() run the save again when the
 * connection returns. Service answers arrive through onDataResult() and onDataSet(), which move
 * their work onto the UI thread; a successful save finishes the activity.
 */
package com.priberel.photoworld.android.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.priberel.photoworld.android.R;
import com.priberel.photoworld.android.Utils;
import com.priberel.photoworld.android.protocol.PhotoWorldAPI;
import com.priberel.photoworld.android.protocol.ProtobufMessageParcel;
import com.priberel.photoworld.android.protocol.ProtocolBuffers;
import com.priberel.photoworld.android.service.IConnectionService;
import com.priberel.photoworld.android.service.ServiceDataManager;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;

public class EditProfileActivity extends SecondaryServiceConnectionActivity
		implements View.OnClickListener {

	/**
	 * CODE_NO_CONNECTION serves as the dialog id for showDialog() and dismissDialog();
	 * CODE_PICK_PHOTO is the request code for the image picker.
	 */
	private static final int
			CODE_NO_CONNECTION = 1,
			CODE_PICK_PHOTO = 2;
	private static final int
			MENU_SAVE = Menu.FIRST,
			MENU_DO_NOT_SAVE = Menu.FIRST + 1;
	private static final int
			STATE_DEFAULT = 1,
			STATE_LOADING = 2,
			STATE_SAVING = 3;

	private static final String
			KEY_PROFILE = "profile",
			KEY_NEW_AVATAR = "new-avatar",
			KEY_SAVE_WANTED = "save-wanted";

	private ViewGroup mRootView;
	private EditText mNicknameEdit, mBioEdit;
	private ImageView mAvatarImage;
	
	private MenuItem mSaveMenuItem;

	/**
	 * STATE_DEFAULT means the form is editable; any other state makes updateUI() disable it.
	 */
	private int mState = STATE_DEFAULT;

	/**
	 * Profile as last received; null until loaded or restored, and onServiceConnected() only
	 * fetches while it is null.
	 */
	private ProtocolBuffers.ProfileData mProfile;
	/**
	 * Avatar picked in this session; when set it is displayed and saved in place of the profile's
	 * stored avatar.
	 */
	private Bitmap mNewAvatar;
	/**
	 * Set when a save was requested while not connected; onStatusChanged() retries the save on
	 * CONNECTED, and both dialog buttons clear it.
	 */
	private boolean mSaveWanted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.edit_profile);
		install();

		mRootView = (ViewGroup)findViewById(R.id.root);
		mNicknameEdit = (EditText)findViewById(R.id.nickname_edit);
		mBioEdit =  (EditText)findViewById(R.id.bio_edit);
		mAvatarImage = (ImageView)findViewById(R.id.avatar);
		mAvatarImage.setOnClickListener(this);

		// If we are coming back after a destroy, we need to restore our
		// instance state - the profile we still have in memory *may* be
		// unedited, but we are storing it nonetheless since it saves
		// us one request to get it back from the service.
		if (savedInstanceState != null) {
			mSaveWanted = savedInstanceState.getBoolean(KEY_SAVE_WANTED);
			mNewAvatar = (Bitmap)savedInstanceState.getParcelable(KEY_NEW_AVATAR);
			try {
				// The profile travels as encoded protobuf bytes inside the parcel; a parse failure
				// is rethrown unchecked.
				mProfile = ProtocolBuffers.ProfileData.
					parseFrom(((ProtobufMessageParcel)savedInstanceState.
						getParcelable(KEY_PROFILE)).encoded);
			} catch (InvalidProtocolBufferException e) {
				throw new RuntimeException(e);
			}
		} else {
			mSaveWanted = false;
		}
		
		// The picked avatar wins over the profile's own; if neither exists the image is left
		// unchanged.
		displayAvatar();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable(KEY_NEW_AVATAR, mNewAvatar);
		outState.putBoolean(KEY_SAVE_WANTED, mSaveWanted);
		outState.putParcelable(KEY_PROFILE, new ProtobufMessageParcel(mProfile));
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder binder) {
		super.onServiceConnected(className, binder);
		
		// Get our profile if we don't have it already.
		if (mProfile == null) {
			tryToGetProfile();
		}
	}
	
	private void tryToGetProfile() {
		IConnectionService service = getService();
		Bundle bundle = null;
		try {
			// A null bundle means the service has no profile to hand yet; onDataResult() handles
			// one that arrives later.
			bundle = service.getData(ServiceDataManager.DATA_PROFILE, 0, 0, 0);
		} catch (RemoteException e) {
			Utils.logRemoteException(e);
			return;
		}
		if (bundle != null) {
			profileReceived(getUserDataFromBundle(bundle).getData());
		}
		// Still no profile, so the form stays disabled in STATE_LOADING until onDataResult() or a
		// later CONNECTED status supplies it.
		if (mProfile == null) {
			mState = STATE_LOADING;
			updateUI();
		}
	}
	
	private void profileReceived(ProtocolBuffers.ProfileData profile) {
		mProfile = profile;
		mState = STATE_DEFAULT;
		mNicknameEdit.setText(profile.getNickname());
		// Selecting the nickname lets typing replace it at once.
		mNicknameEdit.selectAll();
		mBioEdit.setText(profile.getBio());
		displayAvatar();
		updateUI();
	}
	
	private void displayAvatar() {
		if (mNewAvatar != null) {
			mAvatarImage.setImageBitmap(mNewAvatar);
		} else if (mProfile != null && mProfile.hasAvatar()) {
			// The avatar is stored as encoded image bytes and is decoded here on each display.
			Bitmap b = BitmapFactory.decodeStream(mProfile.getAvatar().newInput());
			mAvatarImage.setImageBitmap(b);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back saves, except when the profile never loaded or a save is already running; in
			// those cases it leaves without saving.
			if (mState == STATE_LOADING) {
				// Not yet loaded, just quit.
				finish();
			} else if (mState == STATE_SAVING) {
				// Allow leaving while a save is in progress.
				finish();
			} else {
				saveAndFinish();
			}
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so that updateUI() can disable saving while busy; updateUI() skips it while it is
		// still null.
		mSaveMenuItem = menu.add(0, MENU_SAVE, 0, R.string.save_changes).setIcon(R.drawable.save);
		menu.add(0, MENU_DO_NOT_SAVE, 0, R.string.revert_changes).setIcon(R.drawable.do_not_save);
		updateUI();
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SAVE:
			saveAndFinish();
			break;
		case MENU_DO_NOT_SAVE:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case CODE_NO_CONNECTION:
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.warning)
				.setMessage(R.string.profile_save_no_connection)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
                            public void onClick(DialogInterface dialog, int which) {
								// No: stay on the form and drop the pending save, so a later
								// reconnect does not save by surprise.
								mSaveWanted = false;
							}
				})
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
                            public void onClick(DialogInterface dialog, int which) {
								// Yes: leave without saving.
								mSaveWanted = false;
								finish();
							}
				})
				.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    if (resultCode != RESULT_OK) return;
	    switch (requestCode) {
	        case CODE_PICK_PHOTO:
	            Bundle extras = intent.getExtras();
	            if (extras != null) {
	                // With return-data set, the picker hands back the cropped bitmap in the "data"
	                // extra; it is only held in memory until save().
	                Bitmap photo = extras.getParcelable("data");
	                mNewAvatar = photo;
	                mAvatarImage.setImageBitmap(photo);
	            }
	            break;
	    }
	}
	
	@Override
	public void onClick(View v) {
		if (v == mAvatarImage) {
			// Pick an image, cropped to a square of the given size.
			Intent intent = new Intent(
					Intent.ACTION_GET_CONTENT, null);
			intent.setType("image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			// The crop is a 96 by 96 pixel square, matching aspectX and aspectY of 1.
			intent.putExtra("outputX", 96);
			intent.putExtra("outputY", 96);
			try {
			    intent.putExtra("return-data", true);
			    startActivityForResult(intent, CODE_PICK_PHOTO);
			} catch (ActivityNotFoundException e) {
			    e.printStackTrace();
			}
			
		}
	}

	@Override
	public void onStatusChanged(int newStatus) {
		// CONNECTED is the state required by saveAndFinish(). Reaching it replays a pending save
		// or a profile load that is still waiting.
		if (newStatus == CONNECTED) {
			if (mSaveWanted) {
				// Every path that sets mSaveWanted to true also shows this dialog, so it is
				// dismissed here; the flag is cleared before the save is retried.
				dismissDialog(CODE_NO_CONNECTION);
				mSaveWanted = false;
				saveAndFinish();
			}
			// Retried only when an earlier tryToGetProfile() left the activity in STATE_LOADING.
			if (mProfile == null && mState == STATE_LOADING) {
				tryToGetProfile();
			}
		}
	}
	
	
	@Override
	public boolean onDataResult(final int serviceWhat, Bundle data) {
		boolean handled;
		if (serviceWhat == ServiceDataManager.DATA_PROFILE) {  
			final ProtocolBuffers.UserData u = getUserDataFromBundle(data);
			// Only UserData without an id is taken as the profile; data that has one is dropped
			// but still reported as handled.
			if (!u.hasId()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						profileReceived(u.getData());
					}
				});
			}
			handled = true;
		} else {
			handled = false;
		}
		return handled;
	}

	private void updateUI() {
		// Example: STATE_SAVING gives busy true, which shows the title progress spinner and
		// disables the form.
		boolean busy = mState != STATE_DEFAULT;
		setProgressBarIndeterminateVisibility(busy);
		if (mSaveMenuItem != null)
			mSaveMenuItem.setEnabled(!busy);
		// Disables every descendant, the avatar image included, so no photo can be picked while
		// loading or saving.
		recurseEnabled(mRootView, !busy);
	}
	
	private void recurseEnabled(ViewGroup view, boolean enabled) {
	    for (int i = 0; i < view.getChildCount(); ++i) {
	        View c = view.getChildAt(i);
	        c.setEnabled(enabled);
	        if (c instanceof ViewGroup)
	            recurseEnabled((ViewGroup) c, enabled);
	    }
	}
	
	private boolean validate() {
		boolean valid;
		// A nickname of only whitespace counts as empty; the error is shown on the field and focus
		// moves there.
		if (mNicknameEdit.getText().toString().trim().equals("")) {
			mNicknameEdit.setError(getText(R.string.no_nickname_error));
			mNicknameEdit.requestFocus();
			valid = false;
		} else {
			mNicknameEdit.setError(null);
			valid = true;	
		}
		return valid;
	}
	
	private void saveAndFinish() {
		if (validate()) {
			if (getCurrentStatus().intValue() != CONNECTED) {
				showDialog(CODE_NO_CONNECTION);
				// The dialog lets the user wait for the connection or leave without saving.
				mSaveWanted = true;
			} else {
				save();
			}
		}
	}
	
	private void save() {
		mState = STATE_SAVING;
		updateUI();

		ProtocolBuffers.ProfileData.Builder builder = ProtocolBuffers.ProfileData.newBuilder();
		// Each save sends a freshly generated context token.
		builder.setContext(PhotoWorldAPI.generateContextToken());
		builder.setNickname(mNicknameEdit.getText().toString());
		builder.setBio(mBioEdit.getText().toString());
		if (mNewAvatar != null) {
			try {
				ByteString.Output out = ByteString.newOutput();
				// The picked bitmap is re-encoded as JPEG at quality 75 into a ByteString.
				mNewAvatar.compress(Bitmap.CompressFormat.JPEG, 75, out);
				builder.setAvatar(out.toByteString());
				out.close();
			} catch (IOException e) {
				// Not related to reading from the stream, should not occur.
				throw new RuntimeException(e);
			}
		}
		try {
			// The reply arrives through onDataSet(), which either finishes the activity or
			// re-enables the form.
			getService().setData(ServiceDataManager.DATA_PROFILE, 0, 0, 0,
					ServiceDataManager.asBundle(builder.build()));
		} catch (RemoteException e) {
			e.printStackTrace();
			// No answer will come, so the form is enabled again.
			mState = STATE_DEFAULT;
			updateUI();
		}
	}

	@Override
	public void onDataSet(int what, long arg1, long arg2, long arg3,
			final boolean result, int negativeCode, final String negativeMsg) {
		// Only profile results with arg1 of zero or less are handled, and save() sends arg1 as 0;
		// on failure a non-empty message is shown as a toast.
		if (what == ServiceDataManager.DATA_PROFILE &&
				arg1 <= 0)
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!result) {
						if  (negativeMsg != null && !negativeMsg.equals(""))
							Toast.makeText(EditProfileActivity.this, negativeMsg, Toast.LENGTH_LONG).show();
						mState = STATE_DEFAULT;
						updateUI();
					} else {
						finish();
					}
				}
			});
	}

	private ProtocolBuffers.UserData getUserDataFromBundle(Bundle bundle) {
		// Unwrap the parcelled protobuf message.
		bundle.setClassLoader(ProtobufMessageParcel.class.getClassLoader());
		ProtobufMessageParcel p = (ProtobufMessageParcel)
				bundle.getParcelable("default");
		try {
			return ProtocolBuffers.UserData.parseFrom(p.encoded);
		} catch (InvalidProtocolBufferException e) {
			throw new RuntimeException(e);
		}
	}
}
