/*
 * Shows one message from another user, carried in an intent as an encoded protocol buffer, and
 * lets the user reply to it. onCreate wires the views and restores three flags and the intent. The
 * intent is processed only once the service connects, because processing also marks the message as
 * read through the service. onNewIntent reprocesses a fresh message. updateUI sets the reply
 * controls from the writing flag, the connection status and the reply text, and runs again on
 * status changes and on every edit.
 */
package com.priberel.photoworld.android.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.photoworld.android.R;
import com.priberel.photoworld.android.Utils;
import com.priberel.photoworld.android.protocol.ProtobufMessageParcel;
import com.priberel.photoworld.android.protocol.ProtocolBuffers;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.InputStream;

/**
 * This activity displays a message received from another user.
 * Some of that is non-interactive, i.e. who sent the message
 * and with what rating. The other part is interactive, in which
 * the user can send a reply.
 * 
 * The activity can only be started through the 
 * SHOW_USER_MESSAGE action; the activity will fail to display
 * data for other intents.
 * 
 * Once the message is shown, it is automatically marked as read.
 *
 */
public class ViewMessageActivity extends SecondaryServiceConnectionActivity
		implements View.OnClickListener, TextWatcher {

	/**
	 * Action that handleIntent requires; intents with any other action leave the screen
	 * unrendered.
	 */
	public static final String ACTION_SHOW_TEXT_MESSAGE = "com.priberel.photoworld.android.SHOW_USER_MESSAGE";
	/**
	 * Dialog id passed to showDialog when backing out of a reply, and matched in onCreateDialog.
	 */
	private static final int CODE_CONFIRM_CLOSE = 1;

	EditText mResponseTextEdit, mMessageTextEdit;
	Button mRespondButton;
	/**
	 * mMarkReadSent keeps the read update to one call per message. mBoundToService enables the
	 * respond button. mWritingResponse switches the reply mode and makes Back ask for
	 * confirmation.
	 */
	boolean mMarkReadSent, mBoundToService, mWritingResponse;
	ProtocolBuffers.Message mMessage;
	/**
	 * Kept so that after recreation the same intent is handled again once the service reconnects.
	 */
	Intent mCurrentIntent;

	// Guest info elements
	ImageView mAvatarImage;
	TextView mBioText, mGuestNameText, mRatingInfoText;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_message);
		install();

		mMessageTextEdit = (EditText) findViewById(R.id.message_text);
		mRatingInfoText = (TextView) findViewById(R.id.rating_info);
		mGuestNameText = (TextView) findViewById(R.id.guest_name);
		mAvatarImage = (ImageView) findViewById(R.id.avatar);
		mBioText = (TextView) findViewById(R.id.bio_text);
		mResponseTextEdit = (EditText) findViewById(R.id.response_text);
		mResponseTextEdit.addTextChangedListener(this);
		mRespondButton = (Button) findViewById(R.id.send_response_button);
		mRespondButton.setOnClickListener(this);
		
		// Restoring these flags stops a message from being marked read again after a configuration
		// change, and keeps an open reply editor open.
		if (savedInstanceState != null) {
			mMarkReadSent = savedInstanceState.getBoolean("mark-read-sent");
			mCurrentIntent = savedInstanceState.getParcelable("intent");
			mWritingResponse = savedInstanceState.getBoolean("writing-response");
		} else {
			mMarkReadSent = false;
			mCurrentIntent = getIntent();
			mWritingResponse = false;
		}
		// Binding is never restored; it stays false until onServiceConnected runs.
		mBoundToService = false;
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("mark-read-sent", mMarkReadSent);
		outState.putParcelable("intent", mCurrentIntent);
		outState.putBoolean("writing-response", mWritingResponse);
		super.onSaveInstanceState(outState);
	}

	
	/**
	 * Rendering is deferred to this point because handleIntent needs getService() to mark the
	 * message read.
	 */
	public void onServiceConnected(ComponentName name, IBinder service) {
		super.onServiceConnected(name, service);

		mBoundToService = true;
		updateUI();

		// Process the intent we were started with.
		handleIntent(mCurrentIntent);
	}

	
	@Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		// A different message needs its own read update, so the flag is cleared before handling
		// it.
		mMarkReadSent = false;
		mCurrentIntent = newIntent;
		handleIntent(newIntent);
	}

	
	private void handleIntent(Intent intent) {
		// Make sure we can load our payload without failure
		intent.setExtrasClassLoader(ProtobufMessageParcel.class.getClassLoader());

		// Ignore anything except the user message intent
		if (intent == null || intent.getAction() == null ||
				!intent.getAction().equals(ACTION_SHOW_TEXT_MESSAGE))
			return;

		// The "message" extra holds a parcel whose encoded bytes are parsed below.
		ProtobufMessageParcel parcel = (ProtobufMessageParcel) 
			intent.getParcelableExtra("message");

		// Deserialize the protocol buffer message
		try {
			mMessage = ProtocolBuffers.Message.parseFrom(parcel.encoded);
		} catch (InvalidProtocolBufferException e) {
			// A payload that cannot be parsed ends the activity with an unchecked exception.
			throw new RuntimeException(e);
		}

		// Render the message
		String message = mMessage.getMessage();
		mMessageTextEdit.setText(message);
		// An empty message body hides its field instead of showing a blank box.
		mMessageTextEdit.setVisibility(message != null && !message.equals("") ? 
				EditText.VISIBLE : EditText.GONE);

		// Render the guest information.
		mGuestNameText.setText(mMessage.getSender().getNickname());
		// A rating of 0 counts as no rating. Otherwise the string resource is formatted with the
		// nickname and the rating, and the result is read as HTML.
		if (mMessage.hasRating() && mMessage.getRating() != 0) {
			mRatingInfoText.setVisibility(View.VISIBLE);
			mRatingInfoText.setText(Html.fromHtml(
					String.format(
							(String) getText(R.string.message_rating_info),
							mMessage.getSender().getNickname(),
							mMessage.getRating()
					)));
		} else
			mRatingInfoText.setVisibility(View.GONE);

		// Render avatar and bio
		if (mMessage.getSender().hasAvatar()) {
			// The avatar bytes are decoded with BitmapFactory. Any failure is only printed, which
			// leaves the image as it was.
			try {
				InputStream is = mMessage.getSender().getAvatar().newInput();
				mAvatarImage.setImageBitmap(BitmapFactory.decodeStream(is));
				is.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else {
			// Senders without an avatar get the silhouette placeholder.
			mAvatarImage.setImageDrawable(getResources().getDrawable(R.drawable.silhouette));
		}
		if (mMessage.getSender().hasBio()) {
			mBioText.setText(ViewPhotoActivity.prefixWithBold(mMessage.getSender().getBio(), getString(R.string.bio_label)));
			mBioText.setVisibility(View.VISIBLE);
		} else
			mBioText.setVisibility(View.GONE);

		// Send a read message for this
		if (!mMarkReadSent) {
			// Sends the single message id with the other two arguments null. On a RemoteException
			// the flag stays false, so the next handleIntent call tries again.
			try {
				getService().updateMessages(new long[] { mMessage.getId() }, null, null);
			} catch (RemoteException e) {
				Utils.logRemoteException(e);
				return;
			}
			mMarkReadSent = true;
		}
	}


	@Override
	protected Dialog onCreateDialog(int id) {

		// Yes finishes the activity and discards the draft reply; No just dismisses the dialog.
		if (id == CODE_CONFIRM_CLOSE) {
			return new AlertDialog.Builder(this)
	        	.setTitle(R.string.warning)
	        	.setMessage(R.string.dispose_reply_warning)
	        	.setIcon(android.R.drawable.ic_dialog_alert)
	        	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	        		@Override
	        		public void onClick(DialogInterface dialog, int which) {
	        			finish();
	        		}
	        	})
	        	.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
	        		@Override
	        		public void onClick(DialogInterface dialog, int which) {}
	        	})
	        	.create();
		}

		return super.onCreateDialog(id);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is consumed only while a reply is being written, so the draft is not lost without
		// confirmation.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWritingResponse) {
			showDialog(CODE_CONFIRM_CLOSE);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}


	@Override
	public void onStatusChanged(int newStatus) {
		// A connection change can enable or disable the submit button.
		updateUI();
		super.onStatusChanged(newStatus);
	}


	private void updateUI() {

		// In reply mode, submit needs status CONNECTED and non-blank text; for example "   " trims
		// to "" and keeps it disabled. Otherwise the button only opens the editor, once the
		// service is bound.
		if (mWritingResponse) {
			mRespondButton.setText(R.string.submit_response);
			mResponseTextEdit.setVisibility(View.VISIBLE);
			mRespondButton.setEnabled(
					getCurrentStatus().intValue() == CONNECTED &&
					!mResponseTextEdit.getText().toString().trim().equals(""));
		} else {
			mRespondButton.setText(R.string.respond_to_message);
			mResponseTextEdit.setVisibility(View.GONE);
			mRespondButton.setEnabled(mBoundToService);
		}
	}


	@Override
	public void onClick(View v) {

		// The first click switches to reply mode. A click in reply mode sends the reply.
		if (v == mRespondButton) {

			if (!mWritingResponse) {
				mWritingResponse = true;
				updateUI();
				mResponseTextEdit.requestFocus();

			} else {
				try {
					// Sends the reply text against this message's id with 0 as the last argument,
					// then confirms with a toast and closes.
					getService().sendMessageResponse(
							mMessage.getId(),
							mResponseTextEdit.getText().toString(),
							0);
				} catch (RemoteException e) {
					throw new RuntimeException(e);
				}
				Toast.makeText(this, R.string.reply_sent, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}


	@Override
	public void afterTextChanged(Editable s) {}


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}


	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Each keystroke re-checks whether the submit button may be enabled.
		updateUI();
	}
}
