/*
 * Turns screen on/off broadcasts and activity connect/disconnect notices into one of three user
 * states (BACKGROUND, FOREGROUND, BUSY) and reports changes to a listener after a delay. Each
 * notify method and each screen broadcast first updates the flags and then calls updateState.
 * updateState recomputes the state and, when it changed, restarts a 5-second timer on a Handler.
 * The constructor registers the screen receiver at once, and disable unregisters it and drops any
 * pending report.
 */
package com.priberel.photoworld.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IInterface;
import android.os.RemoteCallbackList;

import com.priberel.photoworld.android.protocol.ProtocolBuffers.UserState.State;

/**
 * Responsibility: Aggregate information about the user state from all
 * methods available to us:
 *   - screen on/off
 *   - connected activities (main and others)
 *
 * State changes are supposed to be aggregated, by delaying events for
 * 5 seconds.
 */
public class UserStateWatcher {

    private static final boolean LOGV = false;
    private static final String TAG = "PhotoWorld";

    private static final int BACKGROUND_DELAY_MILLIS = 5000;

    private Context mContext;
    private State mState;

    private boolean mActivitiesConnected;
    private boolean mMainActivityConnected;
    private boolean mNonMainActivitesConnected;
    private boolean mScreenIsOff;

    // State changes are reported through a delayed update runnable
    // that is restarted by new state changes coming in.
    private Handler mHandler;
    private OnUserStateChangeListener mListener;
    /**
     * The runnable reads mState when it runs, not when it was posted. Take FOREGROUND → BACKGROUND
     * → FOREGROUND within 5 s: it makes one call, with FOREGROUND, even though the state ends
     * where it began.
     */
    private Runnable mDelayedUpdate = new Runnable() {
        @Override
        public void run() {
            if (mListener != null)
                mListener.onStateChanged(mState);
        }
    };

    // --------------------------------------------------------------------
    // public interface
    // --------------------------------------------------------------------

    interface OnUserStateChangeListener {
        public void onStateChanged(State state);
    }

    public UserStateWatcher(Context context) {
        mContext = context;
        mActivitiesConnected = false;
        mMainActivityConnected = false;
        mNonMainActivitesConnected = false;
        mScreenIsOff = false;
        mState = State.BACKGROUND;

        // A Handler built with no arguments uses the Looper of the constructing thread, so delayed
        // reports run on that thread.
        mHandler = new Handler();

        IntentFilter screenIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(mScreenReceiver, screenIntentFilter);
    }


    public void enable() { }

    public void disable() {
        // The pending report is cancelled and the screen is no longer watched. Called once, when
        // the service is destroyed.
        mHandler.removeCallbacks(mDelayedUpdate);
        mContext.unregisterReceiver(mScreenReceiver);
    }

    public void setOnUserStateListener(OnUserStateChangeListener listener) {
        mListener = listener;
    }

    public void notifyUserAction() {
    }

    public void notifyActivityConnected(boolean isMain) {
        mActivitiesConnected = true;

        if (isMain)
            mMainActivityConnected = true;
        else
            mNonMainActivitesConnected = true;
        updateState();
    }

    public void notifyAllActivitiesGone() {
        mActivitiesConnected = false;
        mMainActivityConnected = false;
        mNonMainActivitesConnected = false;
        updateState();
    }

    /**
     * Activities count as connected afterwards only if some non-main activity is still connected.
     */
    public void notifyMainActivityGone() {
        mMainActivityConnected = false;
        mActivitiesConnected = mNonMainActivitesConnected;
        updateState();
    }

    /**
     * Rebuilds the main and non-main flags from the registered callbacks. With zero clients every
     * flag is cleared. Otherwise mActivitiesConnected is left as it was. Example: 3 clients, one
     * with a true cookie, gives main = true and non-main = (3 − 1) > 0 = true.
     */
    public void analyzeConnectedActivities(
            RemoteCallbackList<? extends IInterface> cbList) {
        boolean mainRemaining = false;
        int numClients = 0;

        // The main activity registers with a Boolean true cookie.
        numClients = cbList.beginBroadcast();
        try {
            if (numClients == 0)
                notifyAllActivitiesGone();
            else {
                for (int i = 0; i < numClients; i++) {
                    Object cookie = cbList.getBroadcastCookie(i);
                    if (cookie instanceof Boolean && ((Boolean) cookie)) {
                        mainRemaining = true;
                        // Only the first true cookie is counted as the main activity.
                        break;
                    }
                }
                mMainActivityConnected = mainRemaining;
                mNonMainActivitesConnected = (numClients - (mainRemaining ? 1 : 0)) > 0;
                updateState();
            }
        }
        finally {
            // Ending the broadcast in finally pairs it with beginBroadcast even when an exception
            // is thrown, so the next beginBroadcast on this list can start.
            cbList.finishBroadcast();
        }
    }

    public State getState() {
        return mState;
    }

    private void updateState() {
        // Determine the States to transition to.
        State newstate;
        // Screen off wins over everything. Any non-main activity gives BUSY, even with the main
        // one present, and the main activity alone gives FOREGROUND.
        if (mScreenIsOff) {
            newstate = State.BACKGROUND;
        }
        else if (mActivitiesConnected) {
            if (mNonMainActivitesConnected)
                newstate = State.BUSY;
            else
                newstate = State.FOREGROUND;
        }
        else
            newstate = State.BACKGROUND;

        // Only a real change restarts the timer. Removing the pending callback first means a burst
        // of changes yields one report, 5 s after the last of them.
        if (mState != newstate) {
            mState = newstate;
            mHandler.removeCallbacks(mDelayedUpdate);
            mHandler.postDelayed(mDelayedUpdate, BACKGROUND_DELAY_MILLIS);
        }
    }

    // -------------------------------------------------------------------
    // broadcast receiver
    // -------------------------------------------------------------------
    BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                mScreenIsOff = true;
                updateState();
            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                mScreenIsOff = false;
                updateState();
            }
        }
    };
}
