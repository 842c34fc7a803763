package com.priberel.photoworld.android.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.priberel.photoworld.android.DeviceIdUtil;
import com.priberel.photoworld.android.OurContentProvider;
import com.priberel.photoworld.android.R;
import com.priberel.photoworld.android.Utils;
import com.priberel.photoworld.android.app.debug.DebugModeHelper;
import com.priberel.photoworld.android.app.debug.SpinDebugActivity;
import com.priberel.photoworld.android.app.map.CustomMapView;
import com.priberel.photoworld.android.app.map.DrawnView;
import com.priberel.photoworld.android.app.map.PopupContent;
import com.priberel.photoworld.android.app.map.ThreadStatusHelper;
import com.priberel.photoworld.android.app.map.ThreadStatusHelper.ClientThreadStatus;
import com.priberel.photoworld.android.app.map.UserOverlay;
import com.priberel.photoworld.android.protocol.ProtobufMessageParcel;
import com.priberel.photoworld.android.protocol.ProtocolBuffers;
import com.priberel.photoworld.android.protocol.ProtocolBuffers.CurrentThreadUpdate;
import com.priberel.photoworld.android.protocol.ProtocolBuffers.SystemMessage;
import com.priberel.photoworld.android.service.ConnectionService;
import com.priberel.photoworld.android.service.ConnectionStatus;
import com.priberel.photoworld.android.service.IConnectionService;
import com.priberel.photoworld.android.service.IConnectionServiceCallback;
import com.priberel.photoworld.android.service.ServiceInfo;
import com.google.android.maps.MapActivity;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The core activity: Here, you see the world.
 * 
 * Implements the service callback and makes api requests to the service in
 * reaction to user input.
 */
public class GameActivity extends MapActivity
		implements ServiceConnection {

	private static final boolean LOGV = false; 
	
	private static final int MENU_EXIT = Menu.FIRST;
	private static final int MENU_LOGOUT = Menu.FIRST + 1;
	private static final int MENU_DEBUG = Menu.FIRST + 3;
	private static final int MENU_MAPMODE = Menu.FIRST + 4;
	private static final int MENU_SHOW_MYSELF = Menu.FIRST + 5;
	private static final int MENU_FRIENDS = Menu.FIRST + 6;
	private static final int MENU_PROFILE = Menu.FIRST + 7;
	private static final int MENU_UPDATE_LOCATION = Menu.FIRST + 9;
	private static final int MENU_CENTRAL = Menu.FIRST + 11;
	
	private static final int MESSAGE_API_ERROR = 1;
	private static final int MESSAGE_API_STATUS = MESSAGE_API_ERROR + 1;
	private static final int MESSAGE_SHOW_SYSTEM_MESSAGE = MESSAGE_API_STATUS + 1;
	private static final int MESSAGE_THREAD_UPDATE = MESSAGE_SHOW_SYSTEM_MESSAGE + 1;
	private static final int MESSAGE_MESSAGE_RECEIVED = MESSAGE_THREAD_UPDATE + 1;
	private static final int MESSAGE_UPLOAD_STATUS = MESSAGE_MESSAGE_RECEIVED + 1;

	/**
	 * These values serve both as activity request codes and as dialog ids. onActivityResult and
	 * onCreateDialog switch on them, so they must stay unique.
	 */
	private static final int CODE_INTRO_ACTIVITY = 1;
	private static final int CODE_SETUP_ACTIVITY = CODE_INTRO_ACTIVITY + 1;
	private static final int CODE_MAKE_PHOTO = CODE_SETUP_ACTIVITY + 1;
	private static final int CODE_EXIT_WARNING = CODE_MAKE_PHOTO + 1;
	private static final int CODE_NO_AUTOLOGIN = CODE_EXIT_WARNING + 1;
	private static final int CODE_YOU_ARE_BANNED = CODE_NO_AUTOLOGIN + 1;
	private static final int CODE_SERVER_FULL = CODE_YOU_ARE_BANNED + 1;
	private static final int CODE_NO_LOCATION_PROVIDERS = CODE_SERVER_FULL + 1;
	
	private static final int CODE_TRY_INTERNAL_CAMERA = CODE_NO_LOCATION_PROVIDERS + 1;
	private static final int CODE_SYS_CAMERA_FAILED = CODE_TRY_INTERNAL_CAMERA + 1;
	private static final int CODE_CAMERA_FAILED = CODE_SYS_CAMERA_FAILED + 1;
	
	private static final String KEY_AWAITING_AUTH_FIX = "awaiting-auth-fix";

	CustomMapView mMapView;

	IConnectionService mConnectionService;
	ConnectionStatusHelper mConnectionStatusHelper;
	
	AuthSlideout mAuthSlideout;   
	int mDefaultRequestedOrientation;
	int mLastKnownStatus;
	boolean mHasUserLocation;
	
	SpinHelper mSpinHelper;
	private SpinHelper.OnSpinListener mOnSpinListener = new SpinHelper.OnSpinListener() {
		@Override
		public void onLog(String line) {
		}
		
		@Override
		public void onSpinStarted(int type) {
			// Not used.
		}
		
		@Override
		public void onSpinCompleted(int type, Float direction) {
			// Spin results are sent only while the current thread is SPINNING, and only when
			// bound.
			if (mConnectionService != null
					&& mMapView.getCurrentThread().getStatus() == ClientThreadStatus.SPINNING) {
				
				// Tell the service to send the spin result to the server
				Log.d("PhotoWorld", "Spin gesture detected, type " + type + " with direction " + direction);
				try {
					if (direction == null) {
						// We didn't end up with an actual compass direction;
						// let the service pick one.
						mConnectionService.sendSpinResultRandom();
					}
					else
						mConnectionService.sendSpinResult(direction);
				} catch (RemoteException e) {
					// On failure we return early. Spin detection and the controls stay on, so the
					// user can spin again.
					Utils.logRemoteException(e);
					return;
				}
				
				// Stop spinning, until we get further thread updates
				// from the server.
				startStopSpinDetection(false);
				mMapView.setControlEnabledState(false);
			}
		}

		@Override
		public void onReadyToSpin(boolean ready) {
			// Not used.
		}
		
		@Override
		public void onOrientationChanged(float degrees) {
			if (mMapView.getCurrentThread().getStatus() == ClientThreadStatus.SPINNING) {
				String direction = "";
				// Eight 45-degree sectors, each centred on a compass point. For example, 100
				// degrees gives east. North wraps around: 338 and above or below 22. Values
				// outside 0 to 360, such as -10 or 400, also end up as north.
				if (degrees >= 22f && degrees < 67f)
					direction = (String) getText(R.string.compass_ne);
				else if (degrees >= 67f && degrees < 112f)
					direction = (String) getText(R.string.compass_e);
				else if (degrees >= 112f && degrees < 158f)
					direction = (String) getText(R.string.compass_se);
				else if (degrees >= 158f && degrees < 202f)
					direction = (String) getText(R.string.compass_s);
				else if (degrees >= 202f && degrees < 248f)
					direction = (String) getText(R.string.compass_sw);
				else if (degrees >= 248f && degrees < 292f)
					direction = (String) getText(R.string.compass_w);
				else if (degrees >= 292f && degrees < 338f)
					direction = (String) getText(R.string.compass_nw);
				else if (degrees >= 338f || degrees < 22f)
					direction = (String) getText(R.string.compass_n);
				// Update the status popup if we are still in one
				UserOverlay.UserItem userItem = mMapView.getUsers().getSelectedItem();
				// Only a selected popup whose content is CNT_SPINNING carries the button that gets
				// relabelled with the direction.
				if (userItem != null && userItem.content == ThreadStatusHelper.CNT_SPINNING) {
					PopupContent content = mMapView.getUsers().getSelectedItemContent();
					if (content != null) {
						DrawnView view = content.getFirstDrawnView();
						if (view != null) {
							Button button = (Button) view.getView();
							button.setText(getText(R.string.spin_now_caption) + " (" + direction + ")");
							// The text changed, so the drawn view is measured again and the map
							// redrawn to show the new size.
							view.meausure();
							mMapView.invalidate();
						}
					}
				}
			}
		}
	};
	
	DebugModeHelper mDebugModeHelper;
	SharedPreferences mPrefs;
	boolean mStartedAndBound;
	Intent mSetupReturnIntent;
	Intent mMakePhotoIntent;
	boolean mMakePhotoReturned = false;
	boolean mInternalCameraTried = false;
	boolean mWasActivityRestart = false;

	MenuItem mShowMyselfMenuItem;
	MenuItem mFriendsMenuItem;
	MenuItem mCentralMenuItem;
	MenuItem mMapModeMenuItem;
	MenuItem mProfileMenuItem;
	MenuItem mUpdateLocationMenuItem;
	MenuItem mPreferencesMenuItem;
	MenuItem mHelpMenuItem;
	MenuItem mExitMenuItem;
	MenuItem mLogoutMenuItem;
	MenuItem mDebugMenuItem;
	
	/** The event handler for the bubble button clicks on the map. */
	private DrawnView.OnDrawnViewEventListener mMapBubbleEventHandler = new DrawnView.OnDrawnViewEventListener() {
		@Override
		public void onClick(DrawnView view) {
			// Tell the server what the user chose based on which button
			// was clicked.
			int code = view.getId();
			// The bubble button id selects the request. Controls are disabled after any click,
			// even for an unknown id or a failed remote call.
			switch (code) {
				
				case ThreadStatusHelper.BUTTON_SUBMIT_SPIN:
					Float direction = null;
					try {
						if (mSpinHelper != null)
							direction = mSpinHelper.getLastOrientation();
						// The compass angle from the spin helper is preferred. Without one, the
						// service picks a direction.
						if (direction != null)
							mConnectionService.sendSpinResult(direction);
						else
							// The user clicked the spin button, but we
							// don't have a compass angle; let the service
							// pick a direction.
							mConnectionService.sendSpinResultRandom();
					} catch (RemoteException e) {
						Utils.logRemoteException(e);
					}
					break;
	
				case ThreadStatusHelper.BUTTON_OPEN_CAMERA:
					letUserMakePhoto(false);
					break;
					
				case ThreadStatusHelper.BUTTON_REFUSE_PHOTO_REQUEST:
					try {
						mConnectionService.leaveCurrentThread();
					} catch (RemoteException e) {
						Utils.logRemoteException(e);
					}
					break;
				
				case ThreadStatusHelper.BUTTON_ACCEPT_PHOTO_REQUEST:
					try {
						mConnectionService.continueCurrentThread();
					} catch (RemoteException e) {
						Utils.logRemoteException(e);
					}
					break;
			}
			
			// Disable control until we hear back from the server.
			mMapView.setControlEnabledState(false);
		}
	};
	
	
	/** Processes the service callbacks on the UI thread. */
	private Handler mServiceCallbackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE_API_ERROR:
					handleApiError(msg.arg1, (Bundle)msg.obj);
					break;
				case MESSAGE_API_STATUS:
					handleApiStatus(msg.arg1);
					break;
				case MESSAGE_SHOW_SYSTEM_MESSAGE:
					handleShowSystemMessage((SystemMessage)msg.obj);
					break;
				case MESSAGE_THREAD_UPDATE:
					handleThreadUpdate((CurrentThreadUpdate)msg.obj);
					break;
				case MESSAGE_MESSAGE_RECEIVED:
					handleMessageReceived((com.priberel.photoworld.android.protocol.ProtocolBuffers.Message)msg.obj);
					break;
				case MESSAGE_UPLOAD_STATUS:
					Object[] args = (Object[])msg.obj;
					handleUploadStatus((Boolean)args[0], (Boolean)args[1], (ProtocolBuffers.Error)args[2]);
					break;
			}
		}
		
		void handleApiError(int newError, Bundle data) {
			Log.d("PhotoWorld", "Window showing new error: " + newError);
			mConnectionStatusHelper.errorOccured(newError);
			
			// Depending on what the error is, there may be stuff for the
			// activity to do, aside from showing the error message.
			if (newError == ConnectionStatus.ERROR_NO_AUTH_DATA) {
				// The setup result comes back through onActivityResult and is sent to the service
				// once we are bound.
				startActivityForResult(new Intent(GameActivity.this,
						SetupActivity.class), CODE_SETUP_ACTIVITY);
			}
			else if (newError == ConnectionStatus.ERROR_AUTH_FAILED) {
				createAuthSlideout();
				// getInt returns 0 for a missing key, which falls into the no-autologin branch.
				// Only modes 2 and 3 show the slideout.
				int loginMode = data.getInt("login-mode");
				if (loginMode == 3) {
					mAuthSlideout.setRegisterMode(true);
					mAuthSlideout.setError(R.string.register_failed);
				}
				else if (loginMode == 2) {
					mAuthSlideout.setRegisterMode(false);
					mAuthSlideout.setError(R.string.login_failed);
				}
				else {			
					// Neither a login nor a registration attempt: tell the
					// user that automatic login is unavailable.
					showDialog(CODE_NO_AUTOLOGIN);
					return;
				}
				mAuthSlideout.setValues(
						data.getString("username"),
						data.getString("password"));
				mAuthSlideout.show(true);
			}
			else if (newError == ConnectionStatus.ERROR_CONNECTION_LOST) {
				// ERROR_CONNECTION_LOST without data only updates the status display.
				if (data != null) {
					int code = data.getInt("reason");
					if (code == 3 || code == 2)
						showDialog(CODE_YOU_ARE_BANNED);
					else if (code == 1)
						// The server is full
						showDialog(CODE_SERVER_FULL);
					else
						exit();
				}
			}
		}
		
		void handleApiStatus(int newStatus) {
			Log.d("PhotoWorld", "Window showing new status: " + newStatus);
			setLastKnownStatus(newStatus);
			mConnectionStatusHelper.newStatus(newStatus);
			// STATUS_READY is where a pending photo gets processed.
			if (newStatus == ConnectionStatus.STATUS_READY)
				onServerConnected();
		}
		
		// Builds a one-line summary of the update for the log.
		String formatThreadUpdate(CurrentThreadUpdate update) {
			StringBuilder dbuf = new StringBuilder();
			dbuf.append("id=" + update.getThreadId());
			dbuf.append(" flag=" + update.getFlag());
			dbuf.append(" status=" + update.getStatus());
			if (update.getNext() != null)
				dbuf.append(" next=" + update.getNext().getId());
			if (update.getPrevious() != null)
				dbuf.append(" prev=" + update.getPrevious().getId());
			return dbuf.toString();
		}
		
		void handleThreadUpdate(CurrentThreadUpdate update) {
			Log.d("PhotoWorld", "Window processing new thread update: " + formatThreadUpdate(update));
			
			// Apply the thread update, unless the photo is currently being
			// uploaded and the server still reports the making photo state;
			// then the thread state stays frozen.
			ClientThreadStatus curThread = mMapView.getCurrentThread();
			// Thread updates are not applied while the current thread is UPLOADING (the status set
			// while an upload runs, see handleUploadStatus and applyServiceState) and the server
			// still reports MAKING_PHOTO. A null update always passes and is applied.
			if (curThread == null || curThread.getStatus() != ClientThreadStatus.UPLOADING
					|| update == null || update.getStatus() != CurrentThreadUpdate.UserThreadStatus.MAKING_PHOTO) {
				
				mMapView.apply(ThreadStatusHelper.ClientThreadStatus.from(update));
				// mMakePhotoReturned keeps the camera from being opened again when we come back
				// with a photo; that photo is handled in onServerConnected instead.
				if (update != null && update.getStatus() == CurrentThreadUpdate.UserThreadStatus.MAKING_PHOTO
						&& !mMakePhotoReturned) {
					// If the server put us in making photo state, but we are
					// not already coming from having made a photo, then go
					// making a photo now.
					letUserMakePhoto(false);
				}
				
				// If we are currently spinning, enable spin detection mode;
				// disable it otherwise.
				startStopSpinDetection(update != null && update.getStatus() == CurrentThreadUpdate.UserThreadStatus.SPINNING);
			}
		}
		
		void handleMessageReceived(ProtocolBuffers.Message message) {
			// Only messages with a photo are processed, by displaying
			// them to the user.
			if (message.getHasPhoto()) {
				Log.d("PhotoWorld", "Window received a new message from another user: " + message);
				Intent intent = new Intent(GameActivity.this, ViewPhotoActivity.class);
				intent.putExtra("message", new ProtobufMessageParcel(message));
				startActivity(intent);
			}
		}
		
		void handleShowSystemMessage(SystemMessage message) {
			Log.d("PhotoWorld", "Window showing system message: " + message);
			
			// The title, if present, is prepended as bold text to the message.
			SpannableString string;
			String title = message.getTitle();
			if (title == null || title.equals("")) {
				string = SpannableString.valueOf(message.getMessage());
			}
			else {
				string = SpannableString.valueOf(title + "\n" + message.getMessage());
				// The bold span covers exactly the title characters before the newline. For a
				// title "Hi" that is 0 to 2.
				string.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), 0);
			}
			
			Toast.makeText(GameActivity.this, string, Toast.LENGTH_LONG).show();
		}
		
		void handleUploadStatus(boolean uploading, boolean result, ProtocolBuffers.Error serviceProtoError) {
			// A successful upload that has finished applies nothing here.
			if (uploading || result) {
				if (uploading) {
					mMapView.apply(new ClientThreadStatus(ClientThreadStatus.UPLOADING));
				}
			}
			else {
				// Show the upload error state.
				String message = (serviceProtoError != null)?serviceProtoError.getMessage():null;
				mMapView.apply(new ClientThreadStatus(ClientThreadStatus.MAKING_PHOTO, message));
			}
		}
	};

	/** The implementation of the interface our service uses to send us
	 * information.
	 * 
	 * The methods we implement here get called within the service binder
	 * thread, so the actual work is mostly handed to the UI thread via the
	 * handler.
	 */
	private IConnectionServiceCallback mCallback = new IConnectionServiceCallback.Stub() {

		@Override
		public void apiError(int error, Bundle data) throws RemoteException {
			// Binder-thread callbacks only decode and post. All UI work happens in
			// mServiceCallbackHandler.
			mServiceCallbackHandler.sendMessage(mServiceCallbackHandler.
					obtainMessage(MESSAGE_API_ERROR, error, 0, data));
		}

		@Override
		public void apiStatus(int status) throws RemoteException {
			mServiceCallbackHandler.sendMessage(mServiceCallbackHandler.
					obtainMessage(MESSAGE_API_STATUS, status, 0));
		}

		@Override
		public boolean systemMessageReceived(ProtobufMessageParcel message,
				boolean isLast) throws RemoteException {
			SystemMessage msg;
			try {
				msg = SystemMessage.parseFrom(message.encoded);
			}
			catch (InvalidProtocolBufferException e) {
				Log.e("PhotoWorld", "Failed to decode message", e);
				return false;
			}
			
			// "Important" system messages are not shown here.
			if (msg.getImportant())
				return false;
			else {
				mServiceCallbackHandler.sendMessage(mServiceCallbackHandler.
						obtainMessage(MESSAGE_SHOW_SYSTEM_MESSAGE, msg));
				return true;
			}
		}

		@Override
		public void locationChanged(final Location location) throws RemoteException {
			// Runs on the UI thread because it touches the map view and the menu.
			GameActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setMyLocation(location);
				}
			});
		}

		@Override
		public boolean currentThreadUpdated(ProtobufMessageParcel packed,
				boolean isLast) throws RemoteException {
			CurrentThreadUpdate message;
			try {
				message = CurrentThreadUpdate.parseFrom(packed.encoded);
			}
			catch (InvalidProtocolBufferException e) {
				Log.e("PhotoWorld", "Failed to decode current thread update", e);
				return false;
			}
			mServiceCallbackHandler.sendMessage(mServiceCallbackHandler.
					obtainMessage(MESSAGE_THREAD_UPDATE, message));
			return true;
		}

		@Override
		public boolean messageReceived(ProtobufMessageParcel packed,
				boolean isLast) throws RemoteException {
			com.priberel.photoworld.android.protocol.ProtocolBuffers.Message message;
			try {
				message = com.priberel.photoworld.android.protocol.ProtocolBuffers.Message.parseFrom(packed.encoded);
			}
			catch (InvalidProtocolBufferException e) {
				Log.e("PhotoWorld", "Failed to decode user message", e);
				return false;
			}
			mServiceCallbackHandler.sendMessage(mServiceCallbackHandler.
					obtainMessage(MESSAGE_MESSAGE_RECEIVED, message));
			return true;
		}

		@Override
		public void uploadStatusChanged(boolean uploading, boolean result, ProtobufMessageParcel error) {
			ProtocolBuffers.Error message = null;
			// An error parcel without bytes, or one that fails to decode, leaves message null.
			if (error.encoded != null)
				try {
					message = ProtocolBuffers.Error.parseFrom(error.encoded);
				}
				catch (InvalidProtocolBufferException e) {
					Log.e("PhotoWorld", "Failed to decode upload status error ", e);
				}
			
			mServiceCallbackHandler.sendMessage(mServiceCallbackHandler.
					obtainMessage(MESSAGE_UPLOAD_STATUS, new Object[] { uploading, result, message }));
		}

		@Override
		public boolean dataResult(int type, Bundle data, int code, String reason)
				throws RemoteException {
			// Not used here
			return false;
		}

		@Override
		public void dataSet(int type, long param1, long param2, long param3,
				boolean success, int code, String reason) throws RemoteException {
			// Not used here
		}

		@Override
		public void spinRequestDenied(ProtobufMessageParcel error)
				throws RemoteException {
			// Runs on the UI thread because it touches the map view directly.
			GameActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Re-apply the current thread status so that its
					// controls are shown again.
					if (mMapView.mThreadStatusHelper != null
							&& mMapView.getCurrentThread() != null
							&& mMapView.getCurrentThread().getStatus() == ClientThreadStatus.REMOVED_OR_NONE) {
						mMapView.mThreadStatusHelper.apply(mMapView.getCurrentThread(), true);
						mMapView.invalidate();
					}
				}
			});
		}
	};
	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game);
		
		// Msc initialization
		mPrefs = getSharedPreferences("app", MODE_PRIVATE);
		mDebugModeHelper = new DebugModeHelper(mPrefs);
		mConnectionStatusHelper = new ConnectionStatusHelper(this);
		// Saved so the orientation set at creation time is known later.
		mDefaultRequestedOrientation = getRequestedOrientation();

		// Set up the map		
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.map_container);
		mMapView = new CustomMapView(this, "YOUR_MAPS_API_KEY");
		mMapView.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		mMapView.setClickable(true);
		layout.addView(mMapView);
		
		// Register our custom map bubble button handler
		mMapView.getUsers().setDrawnViewEventListener(mMapBubbleEventHandler);

		// Put the map mode in the state we left it
		mMapView.setSatellite(mPrefs.getBoolean("satellite-mode", false));
		
		// All set to display to the user
		gotoInitialState(false);
	}

	/** Goes to the initial state. If force is set, only the connection
	 * status display is reset; otherwise the auth slideout is hidden and
	 * the map is reset as well. */
	private void gotoInitialState(boolean force) {
		mConnectionStatusHelper.resetAndShow(true);
		if (!force) {
			if (mAuthSlideout != null)
				mAuthSlideout.hide(false);
			mMapView.reset();
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		mWasActivityRestart = true;
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
		// Unsubscribe any active spin detection
		startStopSpinDetection(false);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Binding in onStart and unbinding in onStop. mStartedAndBound ignores connections that
		// arrive after onStop.
		if (!bindService(new Intent(this, ConnectionService.class), this, BIND_AUTO_CREATE))
			throw new RuntimeException("failed to bind to service");
		mStartedAndBound = true;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (mConnectionService != null) {
			Log.d("PhotoWorld", "Unbinding from service");
			try {
				// Unregistering before unbinding stops the service from calling back into a
				// stopped activity.
				mConnectionService.unregisterCallback(mCallback);
			}
			catch (RemoteException e) {
				Utils.logRemoteException(e);
			}
			mConnectionService = null;
		}
		unbindService(this);
		mStartedAndBound = false;
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveActivityState(outState);
	}
	
	private void saveActivityState(Bundle data) {
		// Only the slideout's visibility is saved. The slideout is rebuilt on restore and filled
		// with values again on the next auth error.
		data.putBoolean(KEY_AWAITING_AUTH_FIX,
				mAuthSlideout != null && mAuthSlideout.isVisible());
		data.putBoolean("make-photo-returned", mMakePhotoReturned);
		data.putParcelable("make-photo-intent", mMakePhotoIntent);
		data.putBoolean("internal-tried", mInternalCameraTried);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		// If important, re-show auth slideout
		if (state.getBoolean(KEY_AWAITING_AUTH_FIX))
			createAuthSlideout();
		
		super.onRestoreInstanceState(state);
		restoreActivityState1(state);
	}
	
	/** Restores the photo state early, before the service gets connected. */
	private void restoreActivityState1(Bundle state) {
		mMakePhotoReturned = state.getBoolean("make-photo-returned");
		mMakePhotoIntent = state.getParcelable("make-photo-intent");
		mInternalCameraTried = state.getBoolean("internal-tried");
	}
	
	/** Late restore step, run after the service state has been applied. */
	private void restoreActivityState2() {
	}
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// The activity may already have been stopped by the time the
		// connection comes in.
		if (!mStartedAndBound) {
			Log.w("PhotoWorld", "GameActivity: stop() was already called, not binding to service.");
			return;
		}

		mConnectionService = IConnectionService.Stub.asInterface(service);
		try {
			mConnectionService.registerCallback(mCallback, true);
		}
		catch (RemoteException e) {
			throw new RuntimeException("failed to register callback");
		}
		
		// If we just came back from the auth setup activity, update the service
		// with the new login credentials. Note that we do this only after
		// registering our callback, so that we receive any response and error
		// messages resulting from the authentication attempt.
		if (mSetupReturnIntent != null) {
			try {
				mConnectionService.setAuthData(mSetupReturnIntent.getStringExtra("username"),
						mSetupReturnIntent.getStringExtra("password"),
						mSetupReturnIntent.getIntExtra("login-mode", 0));
			}
			catch (RemoteException e) {
				throw new RuntimeException(e);
			}
			// Cleared so the same credentials are sent only once.
			mSetupReturnIntent = null;
		}
			
		// Ask the service what state we are in and make the UI match it.
		applyServiceState();
			
		// Only when the service is in its initial status and the auth
		// slideout is not shown do we go through the startup routine.
		if (mLastKnownStatus != ConnectionStatus.STATUS_DISCONNECTED ||
				mAuthSlideout != null && mAuthSlideout.isVisible()) {
			if (mLastKnownStatus == ConnectionStatus.STATUS_READY)
				onServerConnected();
			
			// Unless this is a restart, reset the service's reconnection
			// delay.
			if (!mWasActivityRestart) {
				try {
					mConnectionService.resetCurrentConnectionDelay();
				}
				catch (RemoteException e) {
					throw new RuntimeException(e);
				}
			}
		}
		else {
			// If the first launch of the app, show the intro/first-run.
			// Otherwise, start the service.
			if (!mPrefs.getBoolean("intro-done", false)) {
				// If the requirements are not met, a dialog is shown instead and finishes the
				// activity.
				if (checkSystemRequirements())
					startActivityForResult(new Intent(this, IntroActivity.class),
						CODE_INTRO_ACTIVITY);
			}
			else
				startAndConnect();
		}
		
		// In either case, update the dynamic menu entries.
		updateDynamicMenuState();
	}
	
	/** Get the current state from the service and make the UI match it. */
	private void applyServiceState() {
		ServiceInfo info;
		try {
			info = mConnectionService.getCurrentState();
		}
		catch (RemoteException e) {
			Utils.logRemoteException(e);
			return;
		}

		setLastKnownStatus(info.getConnectionStatus());
		int lastError = info.getLastError();
		mConnectionStatusHelper.init(mLastKnownStatus, lastError);
		
		setMyLocation(info.getLastKnownLocation());

		CurrentThreadUpdate serviceThread = info.getCurrentThread();
		if (serviceThread != null) {
			// While uploading, UPLOADING replaces the status reported by the service.
			if (info.getIsUploading())
				mMapView.apply(ClientThreadStatus.from(serviceThread, ClientThreadStatus.UPLOADING));
			else
				mMapView.apply(ClientThreadStatus.from(serviceThread));
		}
		if (serviceThread != null && serviceThread.getStatus() == CurrentThreadUpdate.UserThreadStatus.SPINNING)
			startStopSpinDetection(true);
		
		restoreActivityState2();
	}
	
	
	@Override
	public void onServiceDisconnected(ComponentName className) {
		mConnectionStatusHelper.serviceGone();
		mConnectionService = null;
		updateDynamicMenuState();
		// If the authentication slideout is currently visible, hide it again.
		if (mAuthSlideout != null && mAuthSlideout.isVisible())
			mAuthSlideout.hide(false);
	}

	/** To be called once we are connected to the server. If the user has
	 * just made a photo, it is processed and handed to the service. */
	private void onServerConnected() {
		if (mMakePhotoReturned) {
			Log.i("PhotoWorld", "You just made a photo, trying to process it, then sending it on it's way to the server");
			Intent photoIntent = mMakePhotoIntent;
			ClientThreadStatus curThread = mMapView.getCurrentThread();
			// The returned photo is processed only while the current thread is still MAKING_PHOTO.
			// Otherwise it is dropped in the else branch below.
			if (curThread != null && curThread.getStatus() == ClientThreadStatus.MAKING_PHOTO) {
				// First priority is the file we passed to the camera intent,
				// so this is what we try to open first.
				ContentResolver cr = getContentResolver();
				InputStream photoStream = null;
				File file = OurContentProvider.getUploadExchangeFile(this);
				
				Uri fileUri = Uri.fromFile(file);
				try {
					// openInputStream throws FileNotFoundException when the camera wrote nothing
					// to our file, which leaves photoStream null and triggers the fallback.
					photoStream = cr.openInputStream(fileUri);
				}
				catch (FileNotFoundException e1) {
					// pass
				}
				
				// Fall back to the uri we got back from the camera.
				if (photoStream == null) {
					Uri uri = null;
					if (photoIntent != null)
						uri = photoIntent.getData();
					if (uri != null)
						try {
							photoStream = cr.openInputStream(uri);
						}
						catch (FileNotFoundException e) {
							// pass
						}
				}

				boolean success = false; 
				if (photoStream != null) {
					try {
						Bitmap tempBitmap = BitmapFactory.decodeStream(photoStream);
						// decodeStream returns null for data it cannot decode. Throwing here sends
						// that case down the decode-failure path, so success stays false.
						if (tempBitmap == null)
							throw new IOException();
						photoStream.close();
						photoStream = null;

						// Scale the photo down to fit into 480x320.
						int width = tempBitmap.getWidth();
						int height = tempBitmap.getHeight();
						float scaleWidth, scaleHeight;
						// The long side is fitted into 480 and the short side into 320. For
						// 2048x1536: 480/2048≈0.234 and 320/1536≈0.208, the smaller wins, giving
						// 427x320. Rotated 1536x2048 gives 320x427. A square image takes this else
						// branch, where both factors come out the same.
						if (width > height) {
							scaleWidth = ((float) 480) / width;
							scaleHeight = ((float) 320) / height;
						}
						else {
							scaleWidth = ((float) 480) / height;
							scaleHeight = ((float) 320) / width;
						}
						float finalScale = Math.min(scaleWidth, scaleHeight);
						// Never enlarge. For 400x300, 480/400=1.2 and 320/300≈1.067, so the scale
						// is capped at 1 and the size stays as it is.
						finalScale = Math.min(finalScale, 1); 
						Matrix matrix = new Matrix();
						matrix.postScale(finalScale, finalScale);
						Bitmap resized = Bitmap.createBitmap(tempBitmap, 0, 0, width, height,
								matrix, true);
						
						System.gc();
						// The resized JPEG always overwrites the upload exchange file, even when
						// the source was the uri returned by the camera.
						OutputStream out = cr.openOutputStream(fileUri);
						resized.compress(Bitmap.CompressFormat.JPEG, 90, out);
						out.close();
						
						// Hand the photo over to the service.
						System.gc();
						Log.d("PhotoWorld", "Asking service to send photo");
						// No data is passed here. The resized photo is already in the upload
						// exchange file at this point.
						mConnectionService.sendPhotoResult(null);
						success = true;
					}
					catch (RemoteException e) {
						Utils.logRemoteException(e);
					}
					catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
					catch (IOException e) {
						Log.e("PhotoWorld", "Failed to decode bitmap");
					}
					finally {
						// Only non-null when an exception was thrown before the stream was closed
						// above.
						if (photoStream != null)
							try { photoStream.close(); } catch (IOException e) { }
					}
					
					if (!success) {
						mMapView.setControlEnabledState(true);
						mMapView.apply(new ClientThreadStatus(ClientThreadStatus.MAKING_PHOTO,
								getText(R.string.uploading_preprocess_error)));
					}
					
					// Cleared on success and on failure alike, so the same photo is not processed
					// again on the next server connection.
					mMakePhotoReturned = false;
					mMakePhotoIntent = null;
				}
				else {
					Log.e("PhotoWorld", "We were not able to find the photo that the user " +
							"must have made. Time to migrate to a builtin Camera view!");
					// The built-in camera is offered only once. If it was already tried, the user
					// stays in the thread and can try again.
					if (!mInternalCameraTried)
						showDialog(CODE_TRY_INTERNAL_CAMERA);
					else
						endTryHandlingPhotoReturn(true);					
				}
			}
			else {
				Log.i("PhotoWorld", "You are no longer in making photo state, aborting the sending of " +
						"the photo you made.");
				mMakePhotoReturned = false;
				mMakePhotoIntent = null;
			}
		}
	}
	
	/** Convenience method: End a failed attempt to get the photo we've just
	 * made loaded. */
	private void endTryHandlingPhotoReturn(boolean stayInThread) {
		mMakePhotoReturned = false;
		mMakePhotoIntent = null;
		
		// Either let the user try again by re-applying the current thread
		// state, or leave the thread.
		if (stayInThread)
			mMapView.apply(mMapView.getCurrentThread());
		else
			try {
				mConnectionService.leaveCurrentThread();
			}
			catch (RemoteException e) {
				Utils.logRemoteException(e);
			}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Marked done whatever the result code, so the intro is shown only once.
		if (requestCode == CODE_INTRO_ACTIVITY)
			// Don't show the intro again
			mPrefs.edit().putBoolean("intro-done", true).commit();
		else if (requestCode == CODE_SETUP_ACTIVITY) { 
			if (resultCode == RESULT_OK)
				// Remember the data and send it to the service later, when
				// we are bound.
				mSetupReturnIntent = data;
			else
				// The user clicked Back or Cancel.
				finish();
		}
		else if (requestCode == CODE_MAKE_PHOTO) {
			if (resultCode == RESULT_OK){
				// Only a flag is set here. The photo is processed once the server reports status
				// 9.
				mMakePhotoReturned = true;
				mMakePhotoIntent = data;
			} else {
				// Cancelled or failed: the thread controls are re-enabled so the user can act
				// again.
				mMapView.setControlEnabledState(true);
			}
			
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mShowMyselfMenuItem = menu.add(Menu.NONE, MENU_SHOW_MYSELF, Menu.NONE, R.string.show_myself)
				.setIcon(R.drawable.home);
		mFriendsMenuItem = menu.add(Menu.NONE, MENU_FRIENDS, Menu.NONE, R.string.friends)
				.setIcon(R.drawable.friends).setVisible(false);
		mCentralMenuItem = menu.add(Menu.NONE, MENU_CENTRAL, Menu.NONE, R.string.central)
				.setIcon(R.drawable.passport);
		mMapModeMenuItem = menu.add(Menu.NONE, MENU_MAPMODE, Menu.NONE, R.string.map_mode)
				.setIcon(R.drawable.map);
		mProfileMenuItem = menu.add(Menu.NONE, MENU_PROFILE, Menu.NONE, R.string.edit_profile)
				.setIcon(R.drawable.profile);
		// CommonMenu's ids have no case in onMenuItemSelected and fall through to CommonMenu. The
		// MENU_ constants must not take their values.
		menu.add(Menu.NONE, CommonMenu.MENU_FEEDBACK, Menu.NONE, R.string.feedback)
				.setIcon(R.drawable.feedback);
		
		SubMenu more = menu.addSubMenu(R.string.more).setIcon(R.drawable.more);
		mUpdateLocationMenuItem = more.add(Menu.NONE, MENU_UPDATE_LOCATION, Menu.NONE, R.string.update_location)
				.setIcon(R.drawable.locateme);
		mPreferencesMenuItem = more.add(Menu.NONE, CommonMenu.MENU_PREFERENCES, Menu.NONE, R.string.preferences)
				.setIcon(R.drawable.settings);
		mHelpMenuItem = more.add(Menu.NONE, CommonMenu.MENU_HELP, Menu.NONE, R.string.help)
				.setIcon(R.drawable.help);
		mExitMenuItem = more.add(Menu.NONE, MENU_EXIT, Menu.NONE, R.string.exit)
				.setIcon(R.drawable.exit);
		mLogoutMenuItem = more.add(Menu.NONE, MENU_LOGOUT, Menu.NONE, R.string.logout)
				.setIcon(R.drawable.logout);
		mDebugMenuItem = more.add(Menu.NONE, MENU_DEBUG, Menu.NONE, R.string.debug)
				.setIcon(R.drawable.debug);
		updateDynamicMenuState();
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Offline debugging mode
		mDebugMenuItem.setVisible(mDebugModeHelper.isDebugEnabled());
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case CODE_EXIT_WARNING:
				dialog = createExitDialog(R.string.warning, R.string.exit_warning,
						android.R.drawable.ic_dialog_alert, true);
				break;
			case CODE_YOU_ARE_BANNED:
				dialog = createExitDialog(R.string.error, R.string.error_banned,
						android.R.drawable.ic_dialog_alert, false);
				break;
			case CODE_SERVER_FULL:
				dialog = createExitDialog(R.string.error, R.string.error_full,
						android.R.drawable.ic_dialog_alert, false);
				break;
			case CODE_NO_AUTOLOGIN:
				// Confirming the no-autologin dialog logs out.
				dialog = DeviceIdUtil.createAutoLoginUnavailable(this,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						logout();
					}
				});
				break;
			case CODE_NO_LOCATION_PROVIDERS:
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.error)
						.setMessage(R.string.no_location_providers_enabled)
						.setPositiveButton(android.R.string.ok, null)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.create();
				break;
			case CODE_TRY_INTERNAL_CAMERA:
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.error)
					.setMessage(R.string.try_sys_camera)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				
						@Override
						public void onClick(DialogInterface dialog, int which) {
							letUserMakePhoto(true);
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Declining keeps the user in the thread so they can try again.
						endTryHandlingPhotoReturn(true);
					}
				})
				.create();
				break;
			case CODE_SYS_CAMERA_FAILED:
			case CODE_CAMERA_FAILED:
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.error)
				.setMessage(id == CODE_SYS_CAMERA_FAILED ?
						R.string.try_sys_camera_failed : R.string.open_camera_failed)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// After a camera failure, confirming leaves the thread.
						endTryHandlingPhotoReturn(false);
				}
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.create();
				break;

			
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/** Helper to create a "application will exit" dialog that is
	 * used for a few error conditions.
	 */
	private AlertDialog createExitDialog(int title, int message, int icon,
			boolean includeCancelButton) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setIcon(icon)
				.setPositiveButton(includeCancelButton ?
						android.R.string.yes : android.R.string.ok,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						exit();
					}
				});
		if (includeCancelButton) {
			// Only the warning dialog gets a cancel button. Its positive button, like the others,
			// exits.
			dialog.setNegativeButton(android.R.string.no, null);
		}
		return dialog.create();
	}
	
	private void updateDynamicMenuState() {
		if (mShowMyselfMenuItem != null) {
			boolean isServiceConnected = mConnectionService != null;
			// "Connected" means bound and last status STATUS_READY. Logout only needs the binding.
			boolean isConnected = isServiceConnected && mLastKnownStatus == ConnectionStatus.STATUS_READY;
			mLogoutMenuItem.setEnabled(isServiceConnected);
			mFriendsMenuItem.setEnabled(isConnected);
			mProfileMenuItem.setEnabled(isConnected);
			mCentralMenuItem.setEnabled(isConnected);
			mUpdateLocationMenuItem.setEnabled(isConnected);
			mShowMyselfMenuItem.setEnabled(isConnected && mHasUserLocation);
		}
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case MENU_EXIT:
				if (!mPrefs.getBoolean("exit-warning", false)) {
					// Saved before the dialog is shown, so only the first exit warns, whatever the
					// user answers.
					mPrefs.edit().putBoolean("exit-warning", true).commit();
					showDialog(CODE_EXIT_WARNING);
				}
				else
					exit();
				result = true;
				break;
			case MENU_LOGOUT:
				logout();
				result = true;
				break;
			case MENU_DEBUG:
				new AlertDialog.Builder(this)
				.setTitle("Debug Options")
				.setItems(new CharSequence[] { "Spin Debug" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0)
							startActivity(new Intent(GameActivity.this, SpinDebugActivity.class));
					}
				})
				.create().show();
				result = true;
				break;
			case MENU_MAPMODE:
				mMapView.setSatellite(!mMapView.isSatellite());
				mPrefs.edit().putBoolean("satellite-mode", mMapView.isSatellite()).commit();
				result = true;
				break;
			case MENU_SHOW_MYSELF:
				// SELF_ID is the id under which setMyLocation stores the user's own position.
				mMapView.gotoUser(UserOverlay.SELF_ID);
				result = true;
				break;
			case MENU_PROFILE:
				startActivity(new Intent(this, EditProfileActivity.class));
				result = true;
				break;
			case MENU_UPDATE_LOCATION:
				try {
					// A false result shows the no-location-providers dialog.
					if (!mConnectionService.updateLocation())
						showDialog(CODE_NO_LOCATION_PROVIDERS);
				}
				catch (RemoteException e) {
					throw new RuntimeException(e);
				}
				result = true;
				break;
			case MENU_CENTRAL:
				startActivity(new Intent(this, CentralActivity.class));
				result = true;
				break;
			default:
				result = CommonMenu.processOnItemSelected(this, featureId, item);
				if (!result)
					result = super.onMenuItemSelected(featureId, item);
				break;
		}
		return result;
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		mDebugModeHelper.keyPressed(event);
		// While the slideout is visible, Back aborts it instead of leaving the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && mAuthSlideout != null
				&& mAuthSlideout.isVisible()) {
			mAuthSlideout.abort();
			return true;
		}
		else {
		    return super.onKeyDown(keyCode, event);
		}
	}
	
	/** There are certain system requirements which our app needs to work:
	 * At least one location provider.
	 * 
	 * If that isn't the case, we tell the user and quit. 
	 */
	private boolean checkSystemRequirements() {
		boolean checkSuccessful;
		LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
		// Counts every provider, enabled or not. Only a device with none fails.
		if (locationManager.getAllProviders().size() == 0) {
			checkSuccessful = false;
			new AlertDialog.Builder(this)
				.setTitle(R.string.requirements_unmet_title)
				.setMessage(R.string.location_requirent_unmet)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	finish();
			        }
				})
				.create().show();
		}
		else
			checkSuccessful = true;
		
		return checkSuccessful;
	}
	
	private void letUserMakePhoto(boolean useInternal) {
		// Saved in the instance state, so a failed return knows whether the built-in camera was
		// already tried.
		mInternalCameraTried = useInternal;
		mMapView.setControlEnabledState(false);
		// Remove any photo left over from a previous attempt.
		OurContentProvider.deleteUploadExchangeFile(this);
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (useInternal)
			// Explicitly use the built-in camera application
			intent.setComponent(new ComponentName("com.android.camera", "com.android.camera.Camera"));
		
		// The camera writes the photo to our upload uri.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, OurContentProvider.UPLOAD_URI);

		try {
			startActivityForResult(intent, CODE_MAKE_PHOTO);
		}
		catch (ActivityNotFoundException e) {
			// Either failure dialog leaves the current thread when confirmed.
			if (useInternal)
				showDialog(CODE_SYS_CAMERA_FAILED);
			else
				showDialog(CODE_CAMERA_FAILED);
		}
	}
	
	/** Starts the service, so that it can connect and login. */
	private void startAndConnect() {
		// A started service keeps running after the activity unbinds.
		startService(new Intent(this, ConnectionService.class));
	}
	
	/** Try to cleanly disconnect from the server and stop the service.
	 * 
	 * Called on quit and logout.
	 */
	private void disconnectAndStop() {
		if (mConnectionService != null) {
			try {
				mConnectionService.stopService();
			} catch (RemoteException e) { }
		}
		// Stopped locally as well, even when no binding exists.
		stopService(new Intent(this, ConnectionService.class));
	}
	
	private void logout() {
		// Does nothing while unbound.
		if (mConnectionService != null) {
			try {
				mConnectionService.removeAuthData();
			} catch (RemoteException e) { }
			
			// The map and slideout are reset first, then the service is stopped and started again
			// without the removed credentials.
			gotoInitialState(false);
			disconnectAndStop();
			startAndConnect();
		}
	}
	
	private void exit() {
		// force keeps the map and slideout, since the activity finishes right after.
		gotoInitialState(true);
		disconnectAndStop();
		finish();
	}
	
	private void createAuthSlideout() {
		if (mAuthSlideout == null) {
			mAuthSlideout = new AuthSlideout(this);
			mAuthSlideout.setOnAuthListener(new AuthSlideout.OnAuthListener() {
				public void onDataAvailable(String username, String password) {
					try {
						// Login mode -1 comes from the slideout, while setup results default to 0.
						mConnectionService.setAuthData(username, password, -1);
					} catch (RemoteException e) { Utils.logRemoteException(e); }
					startAndConnect();
				}
				public void onAborted() {
					logout();
				}
			});
			// A fixed id lets the framework save and restore the state of this view.
			mAuthSlideout.setId(android.R.id.tabcontent);
			
			((FrameLayout)findViewById(R.id.root)).addView(mAuthSlideout);
		}
	}
	
	private void setMyLocation(Location location) {
		// A null location clears the flag but leaves the map marker and the menu as they were.
		mHasUserLocation = (location != null);
		if (location == null) {
			return;
		}
		mMapView.setUserLocation(UserOverlay.SELF_ID, location);
		updateDynamicMenuState();
	}
	
	private void setLastKnownStatus(int status) {
		mLastKnownStatus = status;
		updateDynamicMenuState();
	}
	
	private void startStopSpinDetection(boolean start) {
		if (mSpinHelper == null)
			mSpinHelper = new SpinHelper(this, mOnSpinListener);
		if (start)
			mSpinHelper.enable();
		else
			mSpinHelper.disable();
		// The preference is read again on every start and stop, so a change takes effect at the
		// next call. It defaults to true.
		mSpinHelper.setCompassSpinEnabled(mPrefs.getBoolean("compass-spin", true));
	}
}
