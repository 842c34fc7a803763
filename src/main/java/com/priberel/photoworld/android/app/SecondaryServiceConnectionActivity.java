/*
 * Binds to ConnectionService while the activity is started and tracks a three-state connection
 * status, which an optional corner indicator shows. onStart binds, onServiceConnected registers
 * mCallback and reads the current state, and onStop unregisters the callback before unbinding.
 * Status changes arriving through mCallback.apiStatus are posted to mHandler, so setCurrentStatus,
 * the indicator views and onStatusChanged run on the main thread. Until install or
 * installIndicator creates the indicator, only mCurrentStatus is tracked. Subclasses override
 * onStatusChanged, onDataResult and onDataSet to receive events.
 */
package com.priberel.photoworld.android.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priberel.photoworld.android.R;
import com.priberel.photoworld.android.Utils;
import com.priberel.photoworld.android.protocol.ProtobufMessageParcel;
import com.priberel.photoworld.android.service.ConnectionService;
import com.priberel.photoworld.android.service.ConnectionStatus;
import com.priberel.photoworld.android.service.IConnectionService;
import com.priberel.photoworld.android.service.IConnectionServiceCallback;
import com.priberel.photoworld.android.service.ServiceInfo;

/**
 * Base class for activities that need a connection to the
 * server, and which display a small indicator when the
 * connection is not up.
 */
public class SecondaryServiceConnectionActivity extends Activity
        implements ServiceConnection {

    /**
     * Time between reaching CONNECTED and hiding the indicator, so the connected text stays
     * visible for one second.
     */
    private static final int HIDE_DELAY_MILLIS = 1000;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected, so callers of
     * getService must handle null.
     */
    private IConnectionService mConnectionService;
    /**
     * Compared in setCurrentStatus, so only real transitions update the indicator and call
     * onStatusChanged.
     */
    private int mCurrentStatus;

    /**
     * Simplified statuses from simplifyConnectionStatus; being final with constant initializers
     * lets setCurrentStatus use them as switch labels.
     */
    public final int DISCONNECTED = 1;
    public final int CONNECTING = 2;
    public final int CONNECTED = 3;

    /**
     * All three views stay null until getIndicator inflates the layout; setCurrentStatus skips the
     * view updates while mIndicator is null.
     */
    RelativeLayout mIndicator;
    ImageView mIndicatorIcon;
    TextView mIndicatorText;

    /**
     * Posted with a delay when CONNECTED is reached and removed on DISCONNECTED or CONNECTING, so
     * a quick drop after connecting keeps the indicator on screen.
     */
    private Runnable mHideIndicator = new Runnable() {
        public void run() {
            mIndicator.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starting at CONNECTED means a service already reporting STATUS_READY causes no
        // transition, so the hidden indicator does not appear at launch.
        mCurrentStatus = CONNECTED;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding here pairs with unbindService in onStop; a failed bind throws rather than
        // leaving the activity without a service.
        if (!bindService(new Intent(this, ConnectionService.class), this,
                Context.BIND_AUTO_CREATE))
            throw new RuntimeException("failed to bind to service");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The reference is null if the service never connected or has disconnected, and then no
        // callback is unregistered.
        if (mConnectionService != null) {
            try {
                mConnectionService.unregisterCallback(mCallback);
            }
            catch (RemoteException e) { Utils.logRemoteException(e); }
        }
        unbindService(this);
    }

    public void onServiceConnected(ComponentName className,
            IBinder binder) {
        // mCallback is registered before the state is read, so a change right after the query is
        // still delivered.
        mConnectionService = IConnectionService.Stub.asInterface(binder);
        try {
            mConnectionService.registerCallback(mCallback, false);
        } catch (RemoteException e) {
            throw new RuntimeException("failed to register callback");
        }

        try {
            ServiceInfo state = mConnectionService.getCurrentState();
            // Example: a STATUS_READY state maps to CONNECTED, which equals the initial status, so
            // nothing changes.
            setCurrentStatus(simplifyConnectionStatus(state.getConnectionStatus()));
        } catch (RemoteException e) {
            // If the state cannot be read, the connection is treated as down.
            setCurrentStatus(DISCONNECTED);
        }
    }

    /**
     * The reference is dropped so getService returns null, and the status switches to
     * disconnected.
     */
    public void onServiceDisconnected(ComponentName className) {
        mConnectionService = null;
        setCurrentStatus(DISCONNECTED);
    }

    /**
     * Subclass hooks with empty defaults. onStatusChanged runs after mCurrentStatus changes.
     * onDataResult and onDataSet are called straight from mCallback, not through mHandler, so they
     * run on whichever thread delivers the callback. The return value of onDataResult becomes the
     * callback's result.
     */
    public void onStatusChanged(int status) {}
    public boolean onDataResult(int requestId, Bundle result) {
        return false;
    }
    public void onDataSet(int requestId, long data1, long data2,
            long data3, boolean success, int error, String message) {}

    /**
     * Installs the status indicator into the layout with the id R.id.root.
     */
    protected void install() {
        // Requires a RelativeLayout with id R.id.root in the content view; any other type fails
        // the cast.
        installIndicator((RelativeLayout) findViewById(R.id.root));
    }

    /**
     * Get the connection status indicator. Does not add it
     * anywhere.
     */
    protected RelativeLayout getIndicator(ViewGroup parentHint) {
        // Inflates only once. parentHint supplies layout params of the parent's type without
        // attaching the view, which installIndicator relies on when it casts to
        // RelativeLayout.LayoutParams.
        if (mIndicator == null) {
            mIndicator = (RelativeLayout) getLayoutInflater().inflate(
                R.layout.status_indicator, parentHint, false);
            mIndicatorIcon =
                (ImageView) mIndicator.findViewById(R.id.connection_status_icon);
            mIndicatorText =
                (TextView) mIndicator.findViewById(R.id.connection_status_text);
            // Stays hidden until setCurrentStatus reports a non-connected state.
            mIndicator.setVisibility(View.GONE);
        }
        return mIndicator;
    }

    /**
     * You can either use the high-level install() method to handle
     * status indication, or use this method to get at the actual
     * indicator. In the latter case, use this method to add
     * the indicator wherever you like. The indicator needs to be
     * inside a RelativeLayout.
     */
    protected void installIndicator(RelativeLayout layout) {
        RelativeLayout indicator = getIndicator(layout);

        // A view can have only one parent, so a second call, or a call after the indicator was
        // added elsewhere, throws.
        if (mIndicator.getParent() != null)
            throw new RuntimeException("Already installed");

        RelativeLayout.LayoutParams params =
            (RelativeLayout.LayoutParams) indicator.getLayoutParams();
        indicator.setPadding(3, 3, 3, 3);
        // Pins the indicator to the right edge of the layout.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        layout.addView(indicator);
    }

    public IConnectionService getService() {
        return mConnectionService;
    }

    /**
     * Returned boxed; holds one of the three simplified status values.
     */
    public Integer getCurrentStatus() {
        return mCurrentStatus;
    }

    private void setCurrentStatus(int newStatus) {
        // A repeated report of the same status is ignored, so a second CONNECTED does not
        // reschedule the hide.
        if (mCurrentStatus != newStatus) {
            // Update the indicator, if we have one.
            if (mIndicator != null) {
                switch(newStatus) {
                    case DISCONNECTED:
                        mIndicatorIcon.getDrawable().setLevel(0);
                        mIndicatorText.setText(R.string.indic_disconnected);
                        mIndicator.setVisibility(View.VISIBLE);
                        mHandler.removeCallbacks(mHideIndicator);
                        break;
                    case CONNECTING:
                        mIndicatorIcon.getDrawable().setLevel(1);
                        mIndicatorText.setText(R.string.indic_connecting);
                        mIndicator.setVisibility(View.VISIBLE);
                        mHandler.removeCallbacks(mHideIndicator);
                        break;
                    case CONNECTED:
                        mIndicatorIcon.getDrawable().setLevel(2);
                        mIndicatorText.setText(R.string.indic_connected);
                        // CONNECTED does not set VISIBLE. It only updates an indicator that is
                        // already showing and hides it after HIDE_DELAY_MILLIS, so the indicator
                        // never appears just to say connected.
                        mHandler.postDelayed(mHideIndicator, HIDE_DELAY_MILLIS);
                        break;
                }
            }

            mCurrentStatus = newStatus;
            // Runs whether or not an indicator exists.
            onStatusChanged(newStatus);
        }
    }

    // Maps the service's detailed status: STATUS_READY is connected, STATUS_DISCONNECTED is
    // disconnected, everything else counts as connecting.
    private int simplifyConnectionStatus(int status) {
        return status == ConnectionStatus.STATUS_READY ? CONNECTED :
            (status == ConnectionStatus.STATUS_DISCONNECTED ? DISCONNECTED : CONNECTING);
    }

    /**
     * Created during construction on the main thread, so messages from mCallback are handled
     * there. arg1 carries the raw service status, and the message code is not checked.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            setCurrentStatus(simplifyConnectionStatus(msg.arg1));
            super.handleMessage(msg);
        }
    };

    IConnectionServiceCallback mCallback = new IConnectionServiceCallback.Stub() {

        public void apiStatus(int status) throws RemoteException {
            // Hands the status to mHandler in arg1 instead of touching views here, since the
            // callback can arrive off the main thread.
            mHandler.sendMessage(mHandler.obtainMessage(1, status, 0));
        }

        // The remaining callbacks do nothing here; those returning boolean return false.
        public boolean messageReceived(ProtobufMessageParcel msg,
                boolean unsolicited) throws RemoteException {
            return false;
        }

        public void apiError(int code, Bundle args)
                throws RemoteException {
        }

        public boolean dataResult(int dataId, Bundle result, int error,
                String errorMsg) throws RemoteException {
            return onDataResult(dataId, result);
        }

        public void dataSet(int dataId, long data1, long data2, long data3,
                boolean success, int error, String errorMsg)
        throws RemoteException {
            onDataSet(dataId, data1, data2, data3, success, error, errorMsg);
        }

        public void uploadStatusChanged(boolean onOff, boolean aborted,
                ProtobufMessageParcel lastError) throws RemoteException {}

        public boolean currentThreadUpdated(ProtobufMessageParcel upr,
                boolean tagsChanged) throws RemoteException {
            return false;
        }

        public boolean systemMessageReceived(ProtobufMessageParcel msg,
                boolean unsolicited) throws RemoteException {
            return false;
        }

        public void spinRequestDenied(ProtobufMessageParcel error)
                throws RemoteException {
        }

        public void locationChanged(Location location)
                throws RemoteException {
        }
    };
}
