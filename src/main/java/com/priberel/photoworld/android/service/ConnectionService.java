package com.priberel.photoworld.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.priberel.photoworld.android.DeviceIdUtil;
import com.priberel.photoworld.android.OurContentProvider;
import com.priberel.photoworld.android.Utils;
import com.priberel.photoworld.android.protocol.DebugServerChoiceUtil;
import com.priberel.photoworld.android.protocol.IServerChoiceUtil;
import com.priberel.photoworld.android.protocol.PhotoWorldAPI;
import com.priberel.photoworld.android.protocol.ProtobufMessageParcel;
import com.priberel.photoworld.android.protocol.ProtocolBuffers;
import com.priberel.photoworld.android.protocol.ServerChoiceUtil;
import com.google.protobuf.MessageLite;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * The semi-resident main service for the app.
 *
 * Handles the actual networking with the server.
 *
 * On some events described in the protocol, the service can decide
 * on its own to e.g. perform relevant actions (send image, perform
 * current user action). Besides these, the service does not contain
 * any core app logic, rather, it restricts itself to managing the
 * networking and associated state.
 */
public class ConnectionService extends Service {

    private static final String TAG = "PhotoWorld";
    private static final boolean LOGV = false;

    // Messages, and other intent actions
    public static final String ACTION_PING = "com.photoworld.android.intent.action.PING";
    private static final int MESSAGE_STOP_SERVICE = 1;
    private static final int MESSAGE_RESET_DELAY = 2;
    private static final int MESSAGE_REQUEST_SPIN = 3;
    private static final int MESSAGE_CONTINUE_THREAD = 4;
    private static final int MESSAGE_LEAVE_THREAD = 5;
    private static final int MESSAGE_PHOTO_RESULT = 6;
    private static final int MESSAGE_REMOVE_AUTH = 7;
    private static final int MESSAGE_UPDATE_LOCATION = 8;
    private static final int MESSAGE_SPIN_RESULT = 9;

    // Members.
    private Handler mHandler = new Handler();
    volatile PhotoWorldAPI mApi;
    private final RemoteCallbackList<IConnectionServiceCallback> mCallbacks = new RemoteCallbackList();
    private ConnectivityWatcher mConnectivityWatcher;
    private UserStateWatcher mUserStateWatcher;
    /**
     * STATUS_DISCONNECTED is the stopped state. startIt only proceeds from it.
     */
    private int mCurrentStatus = ConnectionStatus.STATUS_DISCONNECTED;
    private int mLastError = ConnectionStatus.ERROR_NONE;
    private ProtocolBuffers.CurrentThreadUpdate mCurrentThread;
    private int mNumFailedConnectionAttempts = 0;
    /**
     * This is true from Connector.run until the connection is established or the attempt fails.
     */
    private boolean mConnectionAttemptActive = false;
    private boolean mUploading = false;
    private SharedPreferences mPrefs;
    private LocationManager mLocationManager;
    private NotificationUtil mNotifications;
    private AlarmManager mAlarmManager;
    private ServiceDataManager mDataManager;

    // User-fuzzing
    private double mDistortBy = 0;
    private double mDistortDirection = 0;

    // Caches
    private Location mLastKnownLocation;

    // The user name we use for auto-login. Cached here in case
    // the setting changes meanwhile.
    private String mAutoLoginUser;
    private IServerChoiceUtil mServerChoiceUtil;

    @Override
    public void onCreate() {
        super.onCreate();
        if (LOGV) Log.v(TAG, "ConnectionService.onCreate");

        // This makes Java networking in the whole process prefer IPv4 addresses. It has to be set
        // before any connection is opened.
        System.setProperty("java.net.preferIPv6Addresses", "false");

        SharedPreferences appPrefs = getSharedPreferences("app", MODE_PRIVATE);
        mPrefs = getSharedPreferences("service", MODE_PRIVATE);

        mDataManager = new ServiceDataManager(this);
        mDataManager.setOnDataResultListener(mOnDataResultListener);

        mLocationManager = (LocationManager) getSystemService(
            Context.LOCATION_SERVICE);

        mNotifications = new NotificationUtil(this);

        mConnectivityWatcher = new ConnectivityWatcher(this);
        mConnectivityWatcher.setOnChangeListener(mConnectivityListener);
        mConnectivityWatcher.enable();

        mUserStateWatcher = new UserStateWatcher(this);
        mUserStateWatcher.setOnUserStateListener(mUserStateChangeListener);
        mUserStateWatcher.enable();

        mAlarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        
        // App target passed to the server registry.
        final int target = 3;
        String debugHost = appPrefs.getString("debug-host", null);
        if (debugHost != null && !debugHost.equals(""))
            mServerChoiceUtil = new DebugServerChoiceUtil(debugHost);
        else
		    mServerChoiceUtil = new ServerChoiceUtil(
			    String.format("http://photoworld.example/registry/%s", target));

		// Listener for the server ping alarm.
		IntentFilter filter = new IntentFilter(ACTION_PING);
		registerReceiver(mPingAlarmReceiver, filter);

        // Calculate options for distorting the user location, if configured.
        String distortBy = appPrefs.getString("distort-position", null);
        int distortInt = distortBy != null ? Integer.valueOf(distortBy) : 0;
        if (distortInt > 0) {
            // The distortion distance is between 0.5 and 1.5 times the configured value, e.g. 500
            // to 1500 for "1000". Distance and direction are chosen once per service creation, so
            // every position sent is shifted the same way.
            mDistortBy = (Math.random() + 0.5) * distortInt;
            mDistortDirection = Math.random() * 360;
        }

        // The "service-started" flag outlives the process. If it is set, this resumes connecting.
        // startService puts the service back into the started state, and the resulting onStart
        // call is ignored by startIt because the status is no longer STATUS_DISCONNECTED.
        if (mPrefs.getBoolean("service-started", false)) {
            if (LOGV) Log.v(TAG, "We were started before, thus starting again");
            startIt();
            startService(new Intent(this, ConnectionService.class));
        }
        else {
            if (LOGV) Log.v(TAG, "Service was not handling photoworld before, we stay stopped.");
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        if (LOGV) Log.v(TAG,"ConnectionService.onStart");

        this.startIt();
    }

    private void startIt() {
        if (LOGV) Log.v(TAG, "ConnectionService.startIfNeeded");

        // Don't start if we're already running
        if (getCurrentStatus() != ConnectionStatus.STATUS_DISCONNECTED) {
            if (LOGV) Log.v(TAG, "Service already running, startIt call ignored.");
            return;
        }

        int mode = mPrefs.getInt("login-mode", 0);

        // Refuse to start if the service has not been configured.
        if (mode == 0) {
            setError(ConnectionStatus.ERROR_NO_AUTH_DATA, null);
            try {
                // stopService only posts MESSAGE_STOP_SERVICE, so the actual stop happens later on
                // the handler thread.
                mInterface.stopService();
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
            return;
        }
        else if (mode == 1) {
            // Compute the username we'll use for auto-login. If we can't
            // determine one, we're stuck.
            mAutoLoginUser = DeviceIdUtil.makeAutoUserName(this);
            // Without an auto-login name, start fails with status left at 1. Unlike mode 0, the
            // service is not stopped.
            if (mAutoLoginUser == null) {
                Log.d(TAG, "Unable to determined IMEI/IMSI hash");
                Bundle data = new Bundle();
                data.putInt("login-mode", 1);
                setError(ConnectionStatus.ERROR_AUTH_FAILED, data);
                return;
            }
            Log.d(TAG, "Determined IMEI/IMSI hash");
        }

        setError(ConnectionStatus.ERROR_NONE, null);
        // This must leave STATUS_DISCONNECTED before the attempt is posted. Connector.run aborts
        // when it still finds STATUS_DISCONNECTED.
        setCurrentStatus(ConnectionStatus.STATUS_PREPARING_CONNECT);
        mNumFailedConnectionAttempts = 0;

        // Ensure that we are periodically pinging the server to maintain
        // the connection.
        mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis(),
            1500000L,
            PendingIntent.getBroadcast(this, 0, new Intent(ACTION_PING), 0));

        if ((mApi == null || ! mApi.isConnected()) &&
            mConnectionAttemptActive == false) {
            mTryToConnect.schedule();
        }

        // Remember that we were started, so we start again when recreated.
        mPrefs.edit().putBoolean("service-started", true).commit();
    }

    // Called from mRemoteCallHandler when stopping.
    public void onStopFake() {
        if (LOGV) Log.v(TAG, "ConnectionService.onStopFake");

        // Clearing the flag keeps a recreated service from starting again on its own.
        mPrefs.edit().putBoolean("service-started", false).commit();

        mNotifications.clearAll();
        if (mDataManager != null)
            mDataManager.clearAll();

        // STATUS_DISCONNECTED makes any connection attempt still in the queue abort.
        setCurrentStatus(ConnectionStatus.STATUS_DISCONNECTED);
        mConnectionAttemptActive = false;
        // The connector is reset and the attempt flag cleared, so the next startIt can schedule a
        // fresh attempt.
        mTryToConnect.reset();
        teardownLocation();
        if (mApi != null)
            mApi.disconnect();
        // Ends the pings that startIt set up; startIt sets them up again.
        mAlarmManager.cancel(PendingIntent.getBroadcast(this, 0, new Intent(ACTION_PING), 0));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (LOGV) Log.v(TAG, "ConnectionService.onDestroy");

        onStopFake();
        mConnectivityWatcher.disable();
        mUserStateWatcher.disable();
        unregisterReceiver(mPingAlarmReceiver);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mInterface;
    }

    /**
     * Binder calls arrive on binder threads. Posting them here runs the work on the thread that
     * created this handler, so connection state is changed from one thread only.
     */
    private Handler mRemoteCallHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_STOP_SERVICE: handleStopService(); break;
            case MESSAGE_RESET_DELAY: handleResetDelay(); break;
            case MESSAGE_REQUEST_SPIN: handleRequestSpin(); break;
            case MESSAGE_CONTINUE_THREAD: handleContinueThread(); break;
            case MESSAGE_LEAVE_THREAD: handleLeaveThread(); break;
            case MESSAGE_PHOTO_RESULT: handleSendPhoto((Uri) msg.obj); break;
            case MESSAGE_REMOVE_AUTH: handleRemoveAuth(); break;
            case MESSAGE_UPDATE_LOCATION: handleUpdateLocation((List<String>) msg.obj); break;
            case MESSAGE_SPIN_RESULT: handleSpinResult((Double) msg.obj); break;
            }
        }

        private void handleStopService() {
            stopSelf();
            // onDestroy calls onStopFake again, so it can run twice for one stop.
            onStopFake();
        }

        private void handleResetDelay() {
            if (LOGV) Log.v(TAG, "ConnectionService.resetDelay");

            // If we are already connected, or try to connect, then don't
            // bother at all, or trigger again. If, however, we are waiting
            // for our next attempt at reconnecting, we cancel that wait and
            // try right away. Also, we reset the failed attempt accounting.
            if ((mApi == null || ! mApi.isConnected()) &&
                mConnectionAttemptActive == false) {
                mNumFailedConnectionAttempts = 0;
                mTryToConnect.schedule();
            }
        }

        private void handleRemoveAuth() {
            if (LOGV) Log.v(TAG, "ConnectionService.removeAuthData");

            SharedPreferences.Editor editor = mPrefs.edit();
            int loginMode = mPrefs.getInt("login-mode", 0);

            // Don't automatically set the new login mode here - rather,
            // the mode must be changed by one of the setter functions.
            editor.putInt("login-mode", 0);

            // Always set the password, since that must be removed in all cases.
            editor.putString("password", "");

            // Set the username to a blank value, so it's clear that it is
            // unconfigured again for the preference screen, except in
            // login mode 2.
            if (loginMode != 2)
                editor.putString("username", "");

            editor.commit();
        }

        private void handleRequestSpin() {
            if (LOGV) Log.v(TAG, "ConnectionService.requestThread");
            if (mApi != null) {
                mApi.requestSpin();
            }
            mUserStateWatcher.notifyUserAction();
        }

        private void handleContinueThread() {
            if (LOGV) Log.v(TAG, "ConnectionService.continueCurrentThread");
            if (mApi != null && mCurrentThread != null) {
                mApi.continueThread(mCurrentThread.getThreadId());
            }
            mUserStateWatcher.notifyUserAction();
        }

        private void handleLeaveThread() {
            if (LOGV) Log.v(TAG, "ConnectionService.leaveCurrentThread");
            if (mApi != null && mCurrentThread != null) {
                mApi.leaveThread(mCurrentThread.getThreadId());
            }
        }

        private void handleSpinResult(Double direction) {
            if (LOGV) Log.v(TAG, "ConnectionService.sendSpinResult");
            if (mApi != null && mCurrentThread != null) {
                mApi.sendSpinResult(mCurrentThread.getThreadId(), direction);
            }
            mUserStateWatcher.notifyUserAction();
        }

        private void handleSendPhoto(Uri uri) {
            if (LOGV) Log.v(TAG, "ConnectionService.sendPhotoResult");
            if (mApi != null && mCurrentThread != null) {
                startSendingPhoto();
            }
            mUserStateWatcher.notifyUserAction();
        }

        private void handleUpdateLocation(List<String> providers) {
            if (LOGV) Log.v(TAG, "ConnectionService.updateLocation");
            for (String provider : providers) {
                // Start listening to the provider for about 30 seconds.
                final LocationListener listener
                    = new LocationListener(provider, 0, 0);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (listener.isListening())
                            listener.stopListening();
                    }
                }, 30 * 1000);
            }
        }
    };

    // A list of registered location listeners, regardless of which service
    // instance started them. All together, this needs to be cleared
    // again when stopping the service - we must never allow the service
    // to stay around only due to a location listener.
    private static final LinkedList<LocationListener> mLocationListeners =
        new LinkedList();
    private class LocationListener implements android.location.LocationListener {

        String mProviderName;
        boolean mInstalled;
        boolean mEndOnAvailable;

        public LocationListener(String provider, long minTime, float minDistance) {
            Log.d(TAG, "Start listening to provider " + provider);
            mProviderName = provider;
            // Registration happens in the constructor. Creating a listener starts updates at once,
            // and only stopListening ends them.
            mLocationManager.requestLocationUpdates(provider,
                minTime, minDistance, this);
            mLocationListeners.add(this);
            mInstalled = true;
            mEndOnAvailable = false;
        }

        public LocationListener(String provider) {
            // With this constructor, updates come at most every 2 hours (7,200,000 ms) or after
            // 10,000 m of movement.
            this(provider, 7200 * 1000, 10000);
        }

        public void stopListening() {
            Log.d(TAG, "Stop listening to provider " + mProviderName);
            mLocationManager.removeUpdates(this);
            mLocationListeners.remove(this);
            mInstalled = false;
        }

        public boolean isListening() {
            return mInstalled;
        }

        public void setEndOnAvailable(boolean end) {
            mEndOnAvailable = end;
        }

        @Override
        public void onLocationChanged(Location location) {
            boolean waitingForLocation =
                mTryToConnect.isWaitingFor(Connector.LOCATION);

            // Outside a connection attempt, a new fix is only taken if getBetterLocation prefers
            // it over the cached one.
            if (! waitingForLocation) {
                // When we already selected a location as the best,
                // we don't process any more locations unless we are
                // in the process of trying to connect.
                Location mine = getLastKnownLocaction();
                Location better = getBetterLocation(location, mine);
                if (better != location) {
                    if (LOGV) Log.v(TAG, "Ignoring new location, we already have a better one by now");
                    return;
                }
            }

            // STATUS_READY is what handleReady sets. Location updates go to the server only after
            // the server has marked us ready.
            if (getCurrentStatus() == ConnectionStatus.STATUS_READY) {
                Log.d(TAG, "Using new, better location data");
                if (mApi != null)
                    mApi.updateLocation(distortLocation(location));
            }

            setLastKnowLocation(location);

            if (waitingForLocation) {
                Log.i(TAG, "Location is now available, let's see if we can proceed with connecting");
                mTryToConnect.schedule();
            }

            // Only the last-resort GPS listener ends itself after the first fix.
            if (mEndOnAvailable) {
                if (getLastKnownLocaction() != null)
                    stopListening();
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (LOGV) Log.v(TAG, "Provider " + provider + " disabled.");
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (LOGV) Log.v(TAG, "Provider " + provider + " enabled.");

            if (mTryToConnect.isWaitingFor(Connector.LOCATION)) {
                Log.i(TAG, "Provider " + provider + " now enabled, let's see if we can get a connection.");
                mTryToConnect.schedule();
            }
            if (mEndOnAvailable) {
                if (mLocationManager.getLastKnownLocation(mProviderName)
                    != null)
                    stopListening();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (LOGV) Log.v(TAG, "Provider " + provider + " new status " + status);

            // Provider status is only reported to the UI while a connection attempt waits for a
            // location.
            if (mTryToConnect.isWaitingFor(Connector.LOCATION)) {
                if (status == LocationProvider.OUT_OF_SERVICE) {
                    setCurrentStatus(ConnectionStatus.STATUS_NO_LOCATION);
                }
                if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                    setError(ConnectionStatus.ERROR_LOCATION_TEMPORARY_TROUBLES, null);
                }
            }
        }
    };

    private IConnectionService.Stub mInterface = new IConnectionService.Stub() {

        private int getTotalClients() {
            // beginBroadcast returns the client count. finishBroadcast must always follow it.
            final int N = mCallbacks.beginBroadcast();
            mCallbacks.finishBroadcast();
            return N;
        }

        @Override
        public void registerCallback(IConnectionServiceCallback cb,
                boolean fullyAttached) throws RemoteException {
            if (LOGV) Log.v(TAG, "ConnectionService.registerCallback");
            if (cb != null) {
                Log.i(TAG, "Registering new callback interface");
                mCallbacks.register(cb, fullyAttached);
                mUserStateWatcher.notifyActivityConnected(fullyAttached);
            }
        }

        @Override
        public void unregisterCallback(IConnectionServiceCallback cb) throws RemoteException {
            if (LOGV) Log.v(TAG, "ConnectionService.unregisterCallback");
            if (cb != null) {
                Log.i(TAG, "Unregistering callback interface");
                mCallbacks.unregister(cb);
                // After a removal, the remaining callbacks are checked again to work out the user
                // state.
                mUserStateWatcher.analyzeConnectedActivities(mCallbacks);
            }
        }

        @Override
        public void stopService() throws RemoteException {
            if (LOGV) Log.v(TAG, "ConnectionService.stopService");
            mRemoteCallHandler.sendEmptyMessage(MESSAGE_STOP_SERVICE);
        }

        @Override
        public void resetCurrentConnectionDelay() {
            if (LOGV) Log.v(TAG, "ConnectionService.resetCurrentConnectionDelay");
            mRemoteCallHandler.sendEmptyMessage(MESSAGE_RESET_DELAY);
        };

        @Override
        public ServiceInfo getCurrentState() throws RemoteException {
            ServiceInfo info = ServiceInfo.getInstance();
            info.set(getCurrentStatus(),
                getLastError(),
                getLastKnownLocaction(),
                mCurrentThread,
                getUploading());
            return info;
        }

        @Override
        public void requestSpin() throws RemoteException {
            mRemoteCallHandler.sendEmptyMessage(MESSAGE_REQUEST_SPIN);
        }

        @Override
        public void continueCurrentThread() throws RemoteException {
            mRemoteCallHandler.sendEmptyMessage(MESSAGE_CONTINUE_THREAD);
        }

        @Override
        public void leaveCurrentThread() throws RemoteException {
            mRemoteCallHandler.sendEmptyMessage(MESSAGE_LEAVE_THREAD);
        }

        @Override
        public void sendSpinResult(double direction) throws RemoteException {
            mRemoteCallHandler.sendMessage(
                mRemoteCallHandler.obtainMessage(MESSAGE_SPIN_RESULT, direction));
        }

        @Override
        public void sendSpinResultRandom() throws RemoteException {
            mRemoteCallHandler.sendEmptyMessage(MESSAGE_SPIN_RESULT);
        }

        @Override
        public void sendPhotoResult(Uri uri) throws RemoteException {
            mRemoteCallHandler.sendMessage(
                mRemoteCallHandler.obtainMessage(MESSAGE_PHOTO_RESULT, uri));
        }

        @Override
        public void removeAuthData() throws RemoteException {
            mRemoteCallHandler.sendEmptyMessage(MESSAGE_REMOVE_AUTH);
        }

        @Override
        public void setAuthData(final String username,
            final String password, final int mode) throws RemoteException {
            if (LOGV) Log.v(TAG, "ConnectionService.setAuthData");
            // Run this fully on our thread.
            mRemoteCallHandler.post(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences.Editor editor = mPrefs.edit();

                    // A mode of -1 leaves the login mode unchanged.
                    if (mode != -1) {
                        editor.putInt("login-mode", mode);
                    }

                    editor.putString("username", username);
                    editor.putString("password", password);

                    editor.commit();
                }
            });
        };

        @Override
        public boolean updateLocation() throws RemoteException {
            List<String> providers = mLocationManager.getProviders(true);
            // With no enabled provider, nothing is posted and the caller gets false.
            if (providers.size() == 0)
                return false;
            mRemoteCallHandler.sendMessage(
                mRemoteCallHandler.obtainMessage(MESSAGE_UPDATE_LOCATION,
                    providers));
            return true;
        }

        @Override
        public void updateMessages(long[] toRead, long[] toDelete, long[] flag)
            throws RemoteException
        {
            // mApi may be cleared on the handler thread meanwhile, so it is read once.
            PhotoWorldAPI api = mApi;
            if (api != null) {
                api.updateMessages(null, toRead, toDelete, flag);

                // Clear the notifications for messages the client has read.
                if (toRead != null) {
                    // A null toRead clears no notifications.
                    for (long id : toRead)
                        mNotifications.removeUserMessageReceived(id);
                }
            }
        }

        @Override
        public Bundle getData(int what, long param1, long param2, long param3)
            throws RemoteException
        {
            return mDataManager.getData(what, param1, param2, param3);
        }

        @Override
        public void setData(int what, long param1, long param2, long param3,
            Bundle data) throws RemoteException
        {
            mDataManager.setData(what, param1, param2, param3, data);
        }

        @Override
        public void sendMessageResponse(long messageId, String text, int bonus)
            throws RemoteException
        {
            PhotoWorldAPI api = mApi;
            if (api != null) {
                ProtocolBuffers.SendMessage.Builder b = ProtocolBuffers.SendMessage.newBuilder();
                b.setResponseTo(messageId);
                // A null text or a zero bonus leaves that field unset in the command.
                if (text != null) b.setText(text);
                if (bonus != 0) b.setRating(bonus);
                api.sendCommand(b.build());
            }
        }
    };

    private ServiceDataManager.OnDataResultListener mOnDataResultListener = new ServiceDataManager.OnDataResultListener()
    {
        @Override
        public boolean onDataResult(int what, Bundle data) {
            return performDataResult(what, data);
        }

        @Override
        public void onDataSet(int what, long param1, long param2, long param3,
            boolean success, int errorCode, String errorMessage)
        {
            performDataSet(what, param1, param2, param3, success, errorCode, errorMessage);
        }
    };

    private PhotoWorldAPI.APIEventsListener mEventsListener
        = new APIEventSyncher(new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                case APIEventSyncher.CONNECTION_ESTABLISHED:
                    handleConnectionEstablished(); break;
                case APIEventSyncher.CONNECTION_FAILED:
                    Log.i(TAG, "Connection to server failed");
                    handleConnectionAttemptFailed(false);
                    break;
                case APIEventSyncher.CONNECTION_LOST:
                    Log.i(TAG, "Connection to server lost, reason " + message.obj);
                    handleConnectionLost((ProtocolBuffers.Disconnect) message.obj);
                    break;
                case APIEventSyncher.AUTH_FAILED:
                    handleAuthFailed((ProtocolBuffers.Error) message.obj); break;
                case APIEventSyncher.AUTHENTICATED:
                    Log.i(TAG, "Authenticated with server");
                    setCurrentStatus(ConnectionStatus.STATUS_AUTHED);

                    // After a successful login in mode 3, switch to mode 2.
                    if (mPrefs.getInt("login-mode", 0) == 3)
                    {
                        mPrefs.edit()
                            .putInt("login-mode", 2)
                            .commit();
                    }                        
                    break;
                case APIEventSyncher.READY:
                    handleReady((ProtocolBuffers.CurrentThreadUpdate) message.obj); break;
                case APIEventSyncher.SYSTEM_MESSAGE_RECEIVED:
                    Log.i(TAG, "Received system message");
                    ProtocolBuffers.SystemMessage sysmessage = (ProtocolBuffers.SystemMessage) message.obj;
                    if (!performSystemMessageReceived(sysmessage)) {
                        if (sysmessage.getImportant())
                            mNotifications.notifyNewSystemMessage(sysmessage);
                    }
                    break;
                case APIEventSyncher.UPDATE_CURRENT_THREAD:
                    ProtocolBuffers.CurrentThreadUpdate current = (ProtocolBuffers.CurrentThreadUpdate) message.obj;
                    handleUpdateCurrentThread(current); break;
                case APIEventSyncher.NEW_MESSAGE_RECEIVED:
                    handleNewMessageReceived((ProtocolBuffers.Message) message.obj); break;
                case APIEventSyncher.SEND_PHOTO_RESULT:
                    Object[] params = (Object[]) message.obj;
                    handleSendPhotoResult((Boolean) params[0], (ProtocolBuffers.Error) params[1]); break;
                case APIEventSyncher.INCOMING_CMD_MESSAGE:
                    mDataManager.incomingMessage((MessageLite) message.obj); break;
                case APIEventSyncher.MESSAGES_RECEIVED:
                    handleMessageSetReceived((ProtocolBuffers.MessageSet) message.obj); break;
                case APIEventSyncher.UNREAD_MESSAGES_INFO:
                    handleUnreadMessagesInfo((ProtocolBuffers.MessageSet) message.obj); break;
                case APIEventSyncher.THREAD_REQUEST_DENIED:
                    handleThreadRequestDenied((ProtocolBuffers.Error) message.obj); break;
                }
            }

            private void handleConnectionEstablished() {
                // An event that arrives after mApi was cleared is ignored.
                if (mApi == null) {
                    Log.w(TAG, "Got erroneous CONNECTION_ESTABLISHED event, ignoring");
                    return;
                }

                Log.i(TAG, "Connection to server established");

                // We are connected, so reset the failed connection counters.
                mNumFailedConnectionAttempts = 0;
                mConnectionAttemptActive = false;
                mServerChoiceUtil.reset();
                setCurrentStatus(ConnectionStatus.STATUS_CONNECTED);

                // Now identify ourselves.
                mApi.sendClientInfo("Android", DeviceIdUtil.makeDeviceId(ConnectionService.this));

                // Log in.
                int mode = mPrefs.getInt("login-mode", 0);
                // Mode 1 logs in with the name computed in startIt. Other modes use the stored
                // username and password, and mode 3 sets the third authenticate argument.
                if (mode == 1) {
                    mApi.authenticate(mAutoLoginUser,
                        distortLocation(getLastKnownLocaction()));
                }
                else {
                    mApi.authenticate(mPrefs.getString("username", null),
                        mPrefs.getString("password", null),
                        mode == 3,
                        distortLocation(getLastKnownLocaction()));
                }
            }

            private void handleConnectionLost(ProtocolBuffers.Disconnect disconnect) {
                synchronized (this) {
                    // mApi is cleared first, so later checks see no connection and Connector.run
                    // may connect again.
                    mApi = null;
                }

                Bundle data = null;
                if (disconnect != null) {
                    data = new Bundle();
                    data.putInt("reason", disconnect.getReason());
                    data.putInt("message", disconnect.getMessage());
                }
                // Tell the UI about the lost connection, unless we have
                // been stopped.
                if (getCurrentStatus() != ConnectionStatus.STATUS_DISCONNECTED) {
                    setError(ConnectionStatus.ERROR_CONNECTION_LOST, data);
                }

                // If the server sent us a disconnect message, we don't
                // try to reconnect, but stop.
                if (disconnect != null) {
                    try {
                        mInterface.stopService();
                    } catch (RemoteException e) {
                        throw new RuntimeException(e);
                    }
                }

                // Otherwise, handle the disconnect like we would any normal
                // connection failure and try to get back online.
                else {
                    // Thread notifications stay for 2 minutes in case the reconnect succeeds.
                    // handleReady cancels the clearing.
                    mClearThreadNotifications.schedule(true);
                    mDataManager.clearWaiting();

                    // Add a random delay, to spread out the reconnect
                    // attempts of many clients.
                    repeatConnectingIfStillWanted(true, Math.random() * 10);
                }
            }

            private void handleAuthFailed(ProtocolBuffers.Error error) {
                Log.i(TAG, "Authentication with server failed");

                Bundle data = new Bundle();
                data.putInt("code", error.getCode());
                data.putString("message", error.getMessage());
                // The stored credentials are handed to the UI along with the error, then the
                // service stops.
                data.putInt("login-mode", mPrefs.getInt("login-mode", 0));
                data.putString("username", mPrefs.getString("username", null));
                data.putString("password", mPrefs.getString("password", null));
                setError(ConnectionStatus.ERROR_AUTH_FAILED, data);

                // Stop the service after a failed authentication.
                try {
                    mInterface.stopService();
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }
            }

            private void handleSendPhotoResult(boolean success, ProtocolBuffers.Error err) {
                // A result that arrives after the upload was cancelled is dropped.
                if (getUploading()) {
                    setUploading(false, success, err);
                }
            }

            private void handleNewMessageReceived(ProtocolBuffers.Message message) {
                Log.i(TAG, "Received user message");
                mNotifications.notifyUserMessageReceived(message, false);

                // Tell the server we have seen the message, and possibly
                // mark it read right away.
                if (mApi != null)
                    mApi.updateMessages(new long[]{message.getId()},
                        markReadRightAway(message)
                            ? new long[]{message.getId()} : null, null, null);
                performMessageReceived(message);
            }

            private boolean markReadRightAway(ProtocolBuffers.Message message) {
                // Any message without interactive content can be counted as
                // read right away.
                return ! message.getIsRead() &&
                    !message.hasMessage() &&
                    !message.getHasPhoto();
            }

            private void handleMessageSetReceived(ProtocolBuffers.MessageSet messageSet) {
                Log.i(TAG, "Received queried message set");
                mDataManager.cacheMessages(messageSet);

                LinkedList<Long> newMessages = new LinkedList(),
                    readMessages = new LinkedList();
                for (ProtocolBuffers.Message msg : messageSet.getMessageList()) {
                    // Unseen messages are notified with false, and already-seen ones with true.
                    boolean isReadNow = false; // see below

                    // Notify about messages that have not been seen yet.
                    if (! msg.getWasSeen()) {
                        newMessages.add(msg.getId());
                        isReadNow = true;
                    }

                    mNotifications.notifyUserMessageReceived(msg, !isReadNow);

                    // Mark all messages read right away that are just
                    // "informational".
                    if (markReadRightAway(msg)) {
                        readMessages.add(msg.getId());
                    }
                }
                // An update is sent only when some message needs it.
                if (mApi != null
                    && (newMessages.size() > 0 || readMessages.size() > 0)
                ) {
                    mApi.updateMessages(newMessages.toArray(new Long[0]),
                        readMessages.toArray(new Long[0]), null, null);
                }
            }

            private void handleUnreadMessagesInfo(ProtocolBuffers.MessageSet messageSet) {
                List<Long> ids = messageSet.getMessageIdsList();
                List<Long> unknown = mDataManager.filterMessageIdsAgainstUnread(ids);

                // Request the messages we don't have cached yet.
                if (unknown.size() > 0)
                    mApi.requestMessages(unknown);
            }

            private void handleThreadRequestDenied(ProtocolBuffers.Error error) {
                performThreadRequestDenied(error);
            }

            private void handleReady(ProtocolBuffers.CurrentThreadUpdate current) {
                Log.i(TAG, "Initialized by server, now ready");
                setCurrentStatus(ConnectionStatus.STATUS_READY);

                setError(ConnectionStatus.ERROR_NONE, null);

                // We are back online, so cancel the pending clearing of
                // the thread notifications.
                mClearThreadNotifications.schedule(false);

                // Resume any photo upload that has been interrupted.
                if (getUploading() && current != null &&
                    current.getStatus() == ProtocolBuffers.CurrentThreadUpdate.UserThreadStatus.MAKING_PHOTO)
                    startSendingPhoto();

                // Update the current thread status.
                handleUpdateCurrentThread(current);

                // Tell the server about the user state, unless it is
                // the foreground state.
                if (mUserStateWatcher.getState() !=
                    ProtocolBuffers.UserState.State.FOREGROUND)
                    sendUserStateUpdate(mUserStateWatcher.getState());
            }

            private void handleUpdateCurrentThread(ProtocolBuffers.CurrentThreadUpdate current) {
                // Stop uploading a pending photo if the thread is gone,
                // or we are no longer asked to make a photo.
                if (getUploading() && (current == null ||
                        current.getStatus() !=
                            ProtocolBuffers.CurrentThreadUpdate.UserThreadStatus.MAKING_PHOTO))
                {
                    setUploading(false, false, null);
                    OurContentProvider.deleteUploadExchangeFile(ConnectionService.this);
                }

                mCurrentThread = current;
                performCurrentThreadUpdated(current);

                // Accordingly update our notifications.
                if (mCurrentThread == null) {
                    mNotifications.clearCurrentThreadRelated();
                }
                else {
                    if (current.getStatus() ==
                        ProtocolBuffers.CurrentThreadUpdate.UserThreadStatus.CONFIRM_MAKING_PHOTO)
                    {
                        mNotifications.notifyAskedToMakePhoto(current);
                    }
                    else if (current.getStatus() ==
                        ProtocolBuffers.CurrentThreadUpdate.UserThreadStatus.MAKING_PHOTO)
                    {
                        mNotifications.notifyHasToMakePhoto(current);
                    }
                    else if (current.getStatus() ==
                        ProtocolBuffers.CurrentThreadUpdate.UserThreadStatus.SPINNING)
                    {
                        mNotifications.notifyHasToSpin(current);
                    }
                    else {
                        mNotifications.clearCurrentThreadRelated();
                    }
                }
            }
        });

    /**
     * Clears all notifications related to the current thread, two
     * minutes after being scheduled, unless we are ready again by then.
     */
    private class NotificationClearer implements Runnable {
        public NotificationClearer() {
        }

        public void schedule(boolean schedule) {
            if (schedule) {
                // Each schedule(true) restarts the 2 minute timer. schedule(false) cancels it.
                mHandler.removeCallbacks(this);
                mHandler.postDelayed(this, 2 * 60 * 1000);
            }
            else {
                mHandler.removeCallbacks(this);
            }
        }

        @Override
        public void run() {
            // The clear is skipped if the service became ready in the meantime.
            if (getCurrentStatus() != ConnectionStatus.STATUS_READY)
                mNotifications.clearCurrentThreadRelated();
            else
                Log.w(TAG, "NotificationClearer called when it shouldn't.");
        }
    }
    private NotificationClearer mClearThreadNotifications
        = new NotificationClearer();

    /**
     * Provides easy control over the while process of connecting to the
     * server.
     *
     * When a connection attempt fails, it is simply scheduled again. However,
     * trying to reconnect may not be possible right away, waiting on location
     * or network availability is also possible.
     */
    private class Connector implements Runnable {
        // Modes of patiently waiting for something to finish.
        static final short NOTHING = 0;
        static final short LOCATION = 1;
        static final short CONNECTIVITY = 2;

        private int mWaitingFor = NOTHING;

        void schedule(long delayMillis) {
            // Removing first keeps at most one attempt pending. A new schedule replaces any
            // earlier delayed one.
            mHandler.removeCallbacks(mTryToConnect);
            if (delayMillis == 0)
                mHandler.post(mTryToConnect);
            else
                mHandler.postDelayed(mTryToConnect, delayMillis);
        }
        void schedule() { schedule(0); }

        /**
         * This cancels the pending attempt and forgets what it was waiting for. It does not touch
         * mConnectionAttemptActive; onStopFake clears that itself.
         */
        void reset() {
            mHandler.removeCallbacks(mTryToConnect);  // cancel
            mWaitingFor = NOTHING;
        }

        public boolean isWaitingFor(short what) {
            return mWaitingFor == what;
        }

        @Override
        public void run() {
            // STATUS_DISCONNECTED is what onStopFake sets, so an attempt posted before a stop ends
            // here.
            if (getCurrentStatus() == ConnectionStatus.STATUS_DISCONNECTED) {
                Log.d(TAG, "Aborting scheduled connection attempt, we are no longer asked to be connected");
                return;
            }
            if (mApi != null && mApi.isConnected()) {
                Log.w(TAG, "We are already connected, skip invalidly scheduled connection attempt");
                return;
            }

            // mConnectionAttemptActive stays true while an attempt is parked waiting for location
            // or connectivity. The NOTHING check lets those waits resume, and it still blocks a
            // second attempt during an actual connect.
            if (mConnectionAttemptActive && mWaitingFor == NOTHING) {
                Log.w(TAG, "Another connection attempt is still active, skipping");
                return;
            }

            Log.i(TAG, "Preparing to connect to server");

            // These are set before the location and connectivity checks. An early return below
            // leaves the attempt marked active and parked on mWaitingFor.
            mConnectionAttemptActive = true;
            mWaitingFor = NOTHING;

            boolean isLocationSetup = setupLocation();

            // Make sure we have a location from which to connect.
            if (getLastKnownLocaction() == null) {
                // Only a fix from setupLocation or a listener lets us get past this point.
                // handleConnectionEstablished relies on that to send a location with the login.
                setCurrentStatus(ConnectionStatus.STATUS_ACQUIRING_LOCATION);
                if (isLocationSetup) {
                    Log.i(TAG, "Need location before connecting, trying to get fix now");
                }
                else {
                    Log.e(TAG, "No last known location, and no location provider available - can't connect");
                    setCurrentStatus(ConnectionStatus.STATUS_NO_LOCATION);
                }
                // A LocationListener sees this and calls schedule() again once a location or an
                // enabled provider arrives.
                mWaitingFor = LOCATION;
                return;
            }

            // Don't even try to connect before we have connectivity.
            // The connectivity listener starts the next attempt once
            // it is back.
            if (mConnectivityWatcher.mState != ConnectivityWatcher.STATE_CONNECTED) {
                Log.w(TAG, "Currently no connectivity available, waiting for it to come back before continuing to connect");
                if (mConnectivityWatcher.isFailover())
                    setError(ConnectionStatus.ERROR_CONNECTIVITY_FAILOVER, null);
                else
                    setCurrentStatus(ConnectionStatus.STATUS_NO_CONNECTIVITY);
                // mConnectivityListener posts this runnable again when the watcher reports
                // STATE_CONNECTED.
                mWaitingFor = CONNECTIVITY;
                return;
            }

            setCurrentStatus(ConnectionStatus.STATUS_CONNECTING);
            mServerChoiceUtil.getCurrentServer(new IServerChoiceUtil.OnGetServerResult() {
                @Override
                public void onError(boolean isDowntime) {
                    // A registry error counts as a failed attempt, the same as a failed connect.
                    handleConnectionAttemptFailed(isDowntime);
                }

                @Override
                public void onReady(String host, Integer port) {
                    Log.d(TAG, "Connecting to " + host);
                    synchronized (this) {
                        mApi = new PhotoWorldAPI(host,
                            (port != null) ? port : 9718,
                            mEventsListener);
                    }
                }
            });
        }
    }
    private Connector mTryToConnect = new Connector();

    private void handleConnectionAttemptFailed(boolean isDowntime) {
        mConnectionAttemptActive = false;

        // Try to see if we still have more servers to try before
        // looking for a real problem.
        boolean moreAvailable = mServerChoiceUtil.flagCurrentServerFailed();
        if (moreAvailable) {
            Log.i(TAG, "Will try another server");
            setError(ConnectionStatus.ERROR_CONNECTION_TEMPORARY_TROUBLES, null);
            repeatConnectingIfStillWanted(false, 0);
        }
        // If we know the reason is downtime, then we try to reconnect after a
        // relatively long time, and tell the UI about this fact.
        else if (isDowntime) {
            setError(ConnectionStatus.ERROR_DOWNTIME, null);
            repeatConnectingIfStillWanted(true, 5 * 60); // 5 minutes retry
        }
        else {
            // Count the failed attempt, which increases the delay
            // before the next one.
            mNumFailedConnectionAttempts++;
            setError(ConnectionStatus.ERROR_CONNECTION_FAILED, null);
            repeatConnectingIfStillWanted(true, 0);
        }
    }

    public void repeatConnectingIfStillWanted(boolean doDelay, double addDelay) {
        int delay = 0;
        if (getCurrentStatus() != ConnectionStatus.STATUS_DISCONNECTED) {
            if (doDelay) {
                // The retry delay in seconds is n^2.2 plus addDelay, clamped to 1..7200 and
                // truncated to int, where n is mNumFailedConnectionAttempts. For example, n=0
                // gives 1 s, n=3 gives 11 s and n=10 gives 158 s. From about 57 failures on, it
                // stays at the 2 hour cap. Downtime adds 300, so even n=0 waits 300 s.
                delay = (int)
                	Math.min(Math.max(
                		Math.pow(mNumFailedConnectionAttempts, 2.2) + addDelay,
                		1), 60*120);
                Log.i(TAG, "Schedule new connection attempt in "
                    + delay + " seconds");
                mTryToConnect.schedule(delay * 1000);
                // STATUS_PREPARING_CONNECT is set after scheduling, so the UI sees the waiting
                // state while the delay runs.
                setCurrentStatus(ConnectionStatus.STATUS_PREPARING_CONNECT);
            }
            else {
                mTryToConnect.schedule();
            }
        }
        else {
            // Forget which servers failed.
            mServerChoiceUtil.reset();
        }
    }

    /**
     * Logic for sending an image to the server.
     *
     * We get called only if all preconditions exist - i.e. the thread confirmed
     * making a photo, the user call the service's method to make a photo etc.
     */
    private void startSendingPhoto() {
        InputStream s = null;
        try {
            setUploading(true, false, null);
            s = getContentResolver().openInputStream(
                OurContentProvider.UPLOAD_URI);

            // setUploading comes before sendPhoto so a fast result finds getUploading() true. The
            // stream is closed in finally, so sendPhoto must have read it by the time it returns.
            mApi.sendPhoto(mCurrentThread.getThreadId(), s);
            // For further status updates, we need to wait for the API call
            // status to come back. See handleSendPhotoResult().
        }
        catch (FileNotFoundException e) {
            // A missing upload file ends the upload as failed, so the photo can be made again.
            setUploading(false, false, null);
        }
        finally {
            if (s != null) {
                try {
                    s.close();
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Register location listeners. Immediately returns whether we
     * will be able to determine a location (either because we
     * have a cached last known position, or because there's a
     * location provider available).
     */
    private boolean setupLocation() {
        boolean foundEnabledProvider = false;
        boolean gpsProviderAvailable = false;

        // Check if there is any data already available that we can
        // use to send the initial position in the authentication
        // request.
        Location best = getLastKnownLocaction();

        // Listeners from an earlier attempt are removed first, so they do not pile up.
        teardownLocation();
        // All providers are scanned, including disabled ones, to pick the best cached fix. A
        // long-interval listener is started on every provider except GPS, on each call.
        for (String provider : mLocationManager.getProviders(false)) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            best = getBetterLocation(best, location);

            // GPS is only used as a last resort, see below.
            if (provider.equals(LocationManager.GPS_PROVIDER))
                gpsProviderAvailable = true;
            else
                new LocationListener(provider);

            if (mLocationManager.isProviderEnabled(provider))
                foundEnabledProvider = true;
        }
        setLastKnowLocation(best);

        // true means a cached fix exists or at least one provider is enabled. The caller then
        // waits for a location instead of reporting none.
        if (best != null || foundEnabledProvider) {
            if (LOGV) Log.v(TAG, "Current location data: " + best);
            if (LOGV) Log.d(TAG, "Found location provider that says we're able to get a location");
            return true;
        }

        // As a last resort, try to turn on the GPS.
        if (gpsProviderAvailable) {
            if (LOGV) Log.d(TAG, "Starting (only) GPS location provider");
            LocationListener gpsl = new LocationListener(LocationManager.GPS_PROVIDER);
            // The "stop once we have a location" rule applies only to this GPS listener.
            gpsl.setEndOnAvailable(true);  // stop once we have a location
            return false;
        }

        if (LOGV) Log.d(TAG, "No location could be determined, unable to setup listener for any locations");
        return false;
    }

    /**
     * Remove all location listeners.
     */
    private void teardownLocation() {
        if (LOGV) Log.v(TAG, ": Removing all location listeners");
        // Note that even if some of these have been started due to another
        // service instance having been here before, it makes sense to
        // clear them all - if we keep them, the process will not go away
        // although it should.
        while (mLocationListeners.size() > 0)
            mLocationListeners.get(0).stopListening();
    }

    /**
     * Returns the better of two locations based on age and accuracy.
     */
    private Location getBetterLocation(Location old, Location current) {
        if (old == null)
            return current;
        if (current == null)
            return old;

        // The score is the accuracy, plus a penalty for being older
        // than the other location. A lower score is better.
        double overage = 0;

        // The score is accuracy plus one unit per 7 seconds the location is older than the other
        // one. Times are cut to whole seconds first. overage is never positive, so only the older
        // location is penalized.
        overage = Math.min(0, old.getTime() / 1000 - current.getTime() / 1000);
        // For example, an old fix with accuracy 50 that is 700 s older scores 50 + 100 = 150. A
        // current fix with accuracy 120 scores 120, so the current one wins.
        double oldScore = old.getAccuracy() - overage / 7;
        overage = Math.min(0, current.getTime() / 1000 - old.getTime() / 1000);
        double newScore = current.getAccuracy() - overage / 7;

        if (LOGV) Log.v(TAG, "Location score1 (old: " + old.getAccuracy() + "): " + oldScore);
        if (LOGV) Log.v(TAG, "Location score2 (cur: " + current.getAccuracy() + "): " + newScore);

        // When the scores are the same, prefer the older location.
        if (oldScore < newScore)
            return old;
        if (oldScore > newScore)
            return current;
        else
            return (old.getTime() > current.getTime()) ? current : old;
    }

    private void sendUserStateUpdate(ProtocolBuffers.UserState.State state) {
        if (mApi != null) {
            String selectionFreq = getSharedPreferences("app", MODE_PRIVATE)
                .getString("selection-freq", null);
            // An unset "selection-freq" is sent as null.
            Float selectionFreqValue = (selectionFreq != null)
                ? Float.valueOf(selectionFreq)
                : null;
            mApi.sendUserState(state, selectionFreqValue);
        }
    }

    private UserStateWatcher.OnUserStateChangeListener mUserStateChangeListener
        = new UserStateWatcher.OnUserStateChangeListener() {

        @Override
        public void onStateChanged(ProtocolBuffers.UserState.State state) {
            Log.i(TAG, "New user state is: " + state);

            sendUserStateUpdate(state);

            // Let the notifications know whether the user is in the app.
            if (mNotifications != null)
                mNotifications.setIsInForeground(
                    (state == ProtocolBuffers.UserState.State.FOREGROUND));
        }
    };

    /**
     * Watch for changes in connectivity, and continue connecting once
     * it is back, if we were waiting for it.
     */
    private ConnectivityWatcher.OnChangeListener mConnectivityListener
        = new ConnectivityWatcher.OnChangeListener() {

            @Override
            public void onConnectivityChanged(ConnectivityWatcher sender) {
                // Connectivity returning only resumes an attempt that was parked waiting for it.
                if (mTryToConnect.isWaitingFor(Connector.CONNECTIVITY)) {
                    if (sender.getState() == ConnectivityWatcher.STATE_CONNECTED) {
                        Log.i(TAG, "Connectivity is back, let's see if we can go back to connecting");
                        mHandler.post(mTryToConnect);
                    }
                }

                if (sender.getState() != ConnectivityWatcher.STATE_CONNECTED) {
                    Log.e(TAG, "ConectivityWatcher says not CONNECTED: state: "
                        + sender.getState()
                        + "; is failover: " + sender.isFailover());
                }
            }

        };

    /**
     * Last known location of the device.
     */
    private Location getLastKnownLocaction() {
        return mLastKnownLocation;
    }
    private void setLastKnowLocation(Location location) {
        // The comparison is by reference, and listeners are told only when a different object is
        // stored.
        if (mLastKnownLocation != location) {
            mLastKnownLocation = location;
            performLocationChanged(location);
        }
    }

    private int getCurrentStatus() {
        return mCurrentStatus;
    }
    private void setCurrentStatus(int status) {
        // Callbacks hear about a status only when it changes.
        if (mCurrentStatus != status) {
            mCurrentStatus = status;
            performApiStatus(mCurrentStatus);
        }
    }

    private int getLastError() {
        return mLastError;
    }
    /**
     * Unlike status, every error is broadcast, even when it repeats.
     */
    private void setError(int error, Bundle data) {
        mLastError = error;
        performApiError(error, data);
    }

    private boolean getUploading() {
        return mUploading;
    }
    private void setUploading(boolean value, boolean result, ProtocolBuffers.Error error) {
        mUploading = value;
        // The service runs in the foreground only while a photo uploads.
        if (value) startForeground(5, new android.app.Notification()); else stopForeground(true);
        performUploadStatusChanged(value, result, error);
    }

    /**
     * Distort the user's location in case we have been asked to do this
     * in the development settings.
     */
    private Location distortLocation(Location location) {
        if (mDistortBy > 0) {
            // Only copies sent to the server are distorted. mLastKnownLocation keeps the real
            // position. Accuracy is widened by the same distance.
            Location fuzzy = Utils.Geo.destination(location, mDistortDirection, mDistortBy / 1000);
            fuzzy.setAccuracy((float)(location.getAccuracy() + mDistortBy));
            return fuzzy;
        }
        else {
            return location;
        }
    }

    /**
     * Receive incoming alarms that make us send the Ping command to
     * the server.
     */
    BroadcastReceiver mPingAlarmReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Without an API object, the alarm does nothing.
            if (mApi != null) {
                mApi.sendPing();
            }
        }
    };

    private void performApiStatus(int status) {
        int N = mCallbacks.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                mCallbacks.getBroadcastItem(i).apiStatus(status);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
            }
        }
        mCallbacks.finishBroadcast();
    }

    private void performApiError(int error, Bundle data) {
        int N = mCallbacks.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                mCallbacks.getBroadcastItem(i).apiError(error, data);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
            }
        }
        mCallbacks.finishBroadcast();
    }

    private boolean performSystemMessageReceived(ProtocolBuffers.SystemMessage message) {
        boolean handled = false;
        int N = mCallbacks.beginBroadcast();
        ProtobufMessageParcel parcelable =
            new ProtobufMessageParcel(message);
        for (int i = 0; i < N; i++) {
            try {
                // Every callback is asked. handled tells later ones that an earlier callback took
                // the message. When none takes it, an important system message gets a
                // notification.
                if (mCallbacks.getBroadcastItem(i).systemMessageReceived(
                    parcelable, handled))
                {
                    handled = true;
                }
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
            }
        }
        mCallbacks.finishBroadcast();
        return handled;
    }

    private void performLocationChanged(Location location) {
        int N = mCallbacks.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                mCallbacks.getBroadcastItem(i).locationChanged(location);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
            }
        }
        mCallbacks.finishBroadcast();
    }

    private boolean performCurrentThreadUpdated(ProtocolBuffers.CurrentThreadUpdate update) {
        boolean handled = false;
        int N = mCallbacks.beginBroadcast();
        ProtobufMessageParcel parcelable =
            new ProtobufMessageParcel(update);
        for (int i = 0; i < N; i++) {
            try {
                if (mCallbacks.getBroadcastItem(i).currentThreadUpdated(
                    parcelable, handled))
                {
                    handled = true;
                }
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
            }
        }
        mCallbacks.finishBroadcast();
        return handled;
    }

    private boolean performMessageReceived(ProtocolBuffers.Message message) {
        boolean handled = false;
        int N = mCallbacks.beginBroadcast();
        ProtobufMessageParcel parcelable =
            new ProtobufMessageParcel(message);
        for (int i = 0; i < N; i++) {
            try {
                if (mCallbacks.getBroadcastItem(i).messageReceived(
                    parcelable, handled))
                {
                    handled = true;
                }
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
            }
        }
        mCallbacks.finishBroadcast();
        return handled;
    }

    private void performUploadStatusChanged(boolean uploading, boolean result, ProtocolBuffers.Error error) {
        int N = mCallbacks.beginBroadcast();
        ProtobufMessageParcel parcelable =
            new ProtobufMessageParcel(error);
        for (int i = 0; i < N; i++) {
            try {
                mCallbacks.getBroadcastItem(i).uploadStatusChanged(
                    uploading, result, parcelable);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
            }
        }
        mCallbacks.finishBroadcast();
    }

    private boolean performDataResult(int what, Bundle data) {
        boolean handled = false;
        int N = mCallbacks.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                // Stop at the first callback that handles the result.
                if (mCallbacks.getBroadcastItem(i).dataResult(what, data,
                    -1, null))
                {
                    handled = true;
                    break;
                }
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
            }
        }
        mCallbacks.finishBroadcast();
        return handled;
    }

    private void performDataSet(int what, long param1, long param2, long param3,
        boolean success, int errorCode, String errorMessage)
    {
        int N = mCallbacks.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                mCallbacks.getBroadcastItem(i).dataSet(what,
                    param1, param2, param3, success, errorCode, errorMessage);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
            }
        }
        mCallbacks.finishBroadcast();
    }

    private void performThreadRequestDenied(ProtocolBuffers.Error error) {
        int N = mCallbacks.beginBroadcast();
        ProtobufMessageParcel parcelable =
            new ProtobufMessageParcel(error);
        for (int i = 0; i < N; i++) {
            try {
                mCallbacks.getBroadcastItem(i).spinRequestDenied(parcelable);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
            }
        }
        mCallbacks.finishBroadcast();
    }

}
