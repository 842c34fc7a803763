/*
 * Tracks whether the device has network connectivity and tells a single listener about each
 * change. enable registers a broadcast receiver for connectivity changes and records the state at
 * that moment; disable unregisters it. In between, the receiver updates the connected state and
 * the failover flag before calling the listener, which reads them back through getState and
 * isFailover.
 */
package com.priberel.photoworld.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityWatcher {
    
    public interface OnChangeListener {
        void onConnectivityChanged(ConnectivityWatcher watcher);
    }
    
    /**
     * STATE_UNKNOWN holds only until the first enable, which always sets one of the other two
     * states.
     */
    static final short STATE_UNKNOWN = 0;
    static final short STATE_NOT_CONNECTED = 1;
    static final short STATE_CONNECTED = 2;
    
    Context mContext;
    boolean mIsFailover;
    ConnectivityBroadcastReceiver mReceiver;
    /**
     * Guards registration so that repeated enable or disable calls do nothing. Unregistering a
     * receiver that is not registered would throw IllegalArgumentException.
     */
    boolean mEnabled = false;
    short mState = STATE_UNKNOWN;
    OnChangeListener mListener;

    public ConnectivityWatcher(Context context) {
        mContext = context;
        mReceiver = new ConnectivityBroadcastReceiver();
        mState = STATE_UNKNOWN;
    }
    
    public void setOnChangeListener(OnChangeListener listener) {
        mListener = listener;
    }

    public synchronized void enable() {
        if (!mEnabled) {
            // Watch for changes
            IntentFilter f = new IntentFilter();
            f.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mContext.registerReceiver(mReceiver, f);
            mEnabled = true;

            // Make a note of the current connectivity state
            ConnectivityManager m = (ConnectivityManager) mContext.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo current = m.getActiveNetworkInfo();
            // No active network, or one that is not fully CONNECTED (for example still
            // CONNECTING), counts as not connected.
            if (current == null || current.getState() != NetworkInfo.State.CONNECTED)
                mState = STATE_NOT_CONNECTED;
            else
                mState = STATE_CONNECTED;
        }
    }

    public synchronized void disable() {
        if (mEnabled) {
            mContext.unregisterReceiver(mReceiver);
            mEnabled = false;
        }
    }

    public short getState() {
        return mState;
    }

    public boolean isFailover() {
        return mIsFailover;
    }

    /**
     * {@link BroadcastReceiver} for receiving changes of connectivity.
     */
    private class ConnectivityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // We're watching for connectivity events only
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Missing extras default to false, so a broadcast without EXTRA_NO_CONNECTIVITY is
                // taken as connected.
                if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
                    mState = STATE_NOT_CONNECTED;
                else
                    mState = STATE_CONNECTED;
                mIsFailover = intent.getBooleanExtra(
                        ConnectivityManager.EXTRA_IS_FAILOVER, false);
                // The state is updated before the listener runs, so the listener sees the new
                // values through the watcher it is given.
                if (mListener != null)
                    mListener.onConnectivityChanged(ConnectivityWatcher.this);
            }
        }
    }
}
