/*
 * Turns raw sensor events into spin and shake gestures for an OnSpinListener. enable resets all
 * detector state and registers for the accelerometer and the orientation sensor; disable
 * unregisters both. Orientation events are throttled into onOrientationChanged reports. They also
 * drive a spin state machine that waits for the device to lie flat, then for sustained rotation,
 * then for it to settle. Accelerometer events feed a rolling window of acceleration above one g
 * that starts and ends a shake. The detectors exclude each other: spin detection pauses while
 * shaking, and the accelerometer is ignored while spinning.
 */
package com.priberel.photoworld.android.app;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Arrays;

/**
 * Optional helper class to detect spin and shake gestures on a device,
 * using the orientation sensor and the accelerometer.
 */
public class SpinHelper implements SensorEventListener {

    public interface OnSpinListener {
        public void onOrientationChanged(float orientation);
        public void onReadyToSpin(boolean ready);
        public void onSpinStarted(int type);
        public void onSpinCompleted(int type, Float startOrientation);
        public void onLog(String tag);
    }

    // States of the spin detector
    private static final int WAIT_FOR_FLAT = 1;
    private static final int WAIT_FOR_SPIN = 2;
    private static final int SPINNING = 3;

    /**
     * A spin starts after 4 samples in a row each turning at least 13 degrees, and ends after 13
     * samples in a row each turning at most 10. Samples are more than 60 ms apart, so starting
     * takes over 240 ms of turning and ending over 780 ms of calm.
     */
    private static final int SPIN_COLLECTION_MILLIS = 60;
    private static final int SPIN_START_REPEAT = 4;
    private static final int SPIN_END_REPEAT = 13;
    private static final int SPIN_START_THRESHOLD_DEG = 13;
    private static final int SPIN_END_THRESHOLD_DEG = 10;

    /**
     * Maximum pitch and roll, in degrees, at which the device
     * still counts as laying flat.
     */
    private static final int LAY_FLAT_THRESHOLD = 20;
    /**
     * Consecutive flat samples needed before a spin can start.
     */
    private static final int LAY_FLAT_REPEAT = 6;

    private static final int ORIENTATION_UPDATE_MILLIS = 500;

    public static final int TYPE_SHAKE = 2;
    /**
     * A shake starts when the newest 12 values sum above 7, and ends when the newest 6 sum below
     * 1.
     */
    private static final int SHAKE_COLLECTION_MILLIS = 50;
    private static final int SHAKE_START_THRESHOLD = 7;
    private static final int SHAKE_END_THRESHOLD = 1;
    private static final int SHAKE_START_STEPS = 12;
    private static final int SHAKE_END_STEPS = 6;

    public static final int TYPE_SPIN = 1;

    /**
     * The last reported orientation; only updated every few milliseconds.
     */
    private Float mLastOrientation = null;

    private OnSpinListener mListener;
    private SensorManager mManager;
    private Sensor mAccelerator;
    private Sensor mOrientation;
    private boolean mEnabled;

    // State of spin detector
    private int mSpinStatus;

    /**
     * Counts consecutive samples meeting the current state's condition; reset to 0 on each state
     * change and on any sample that fails the condition.
     */
    private int mSpinPassesInARow;

    /**
     * Azimuth and time in ms of the last sampled reading; a time of -1 means no sample yet.
     */
    private float mSpinStartValue;
    private long mSpinIntervalStart;

    // Time of the last orientation report
    private long mOrientationUpdateTime;

    // State of shake detector
    private float[] mShakeDataPoints;
    /**
     * mShakeDataPoints holds recent acceleration above one g, newest at index 0. mIsShaking is
     * true between the TYPE_SHAKE start and completion reports.
     */
    private boolean mIsShaking;

    private long mShakeIntervalStart;

    /**
     * When false, orientation is still reported but spin detection is skipped, and its state is
     * left as it was.
     */
    private boolean mCompassSpinEnabled;

    public SpinHelper(Context context, OnSpinListener listener) {
        mListener = listener;
        mManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mAccelerator = mManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mOrientation = mManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        mEnabled = false;
        mCompassSpinEnabled = true;
    }

    public void supportsSpin() {
        // noop
    }

    public void supportsShake() {
        // noop
    }

    public void supportsCompass() {
        // noop
    }

    public void setCompassSpinEnabled(boolean value) {
        mCompassSpinEnabled = value;
    }

    public void enable() {
        // Only a disabled helper is reset and registered, so repeated calls neither register twice
        // nor discard detector state.
        if (!mEnabled) {
            mEnabled = true;

            resetSpinValues();
            resetShakeValues();
            mLastOrientation = null;

            // -1 lets the first orientation reading through the 500 ms throttle whenever its
            // timestamp is at least 500 ms.
            mOrientationUpdateTime = -1;
            mManager.registerListener(this, mAccelerator,
                SensorManager.SENSOR_DELAY_FASTEST);
            mManager.registerListener(this, mOrientation,
                SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    public void disable() {
        if (mEnabled) {
            // Unregisters from both sensors; detector state stays until the next enable resets it.
            mManager.unregisterListener(this);
            mEnabled = false;
        }
    }

    public Float getLastOrientation() {
        return mLastOrientation;
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void onSensorChanged(SensorEvent event) {
        // Event time in milliseconds.
        long currentTime = (event.timestamp / 1000) / 1000;

        // currentTime divides the nanosecond timestamp by 1,000,000, so 5,000,000,000 ns becomes
        // 5000 ms; all intervals below compare these millisecond values.
        if (event.sensor.equals(mOrientation)) {
            // Report the orientation at most every
            // ORIENTATION_UPDATE_MILLIS.
            if (currentTime - mOrientationUpdateTime > ORIENTATION_UPDATE_MILLIS) {
                // Example: with the last report at 1000 ms, readings up to 1500 ms are not
                // reported and one at 1501 ms is.
                mOrientationUpdateTime = currentTime;
                // Report orientation change
                mLastOrientation = event.values[0];
                mListener.onOrientationChanged(event.values[0]);
            }

            // Skip the rest if we are shaking.
            if (mIsShaking)
                return;

            // Skip the rest if spin is disabled.
            if (!mCompassSpinEnabled)
                return;

            // values[0] is the azimuth in degrees, whose change between samples measures the spin.
            float val = event.values[0];

            // Only consider a reading once per collection interval.
            if (mSpinIntervalStart == -1) {
                // The first reading after a reset only sets the reference, since no change can be
                // measured yet.
                mSpinStartValue = val;
                mSpinIntervalStart = currentTime;
            }
            else if (currentTime - mSpinIntervalStart > SPIN_COLLECTION_MILLIS) {
                // Change in degrees since the last considered reading,
                // taking the wrap-around at 360 into account.
                float degrees = Math.min(
                    Math.abs(360.0f - Math.abs(val - mSpinStartValue)),
                    Math.abs(val - mSpinStartValue)
                );
                // Example of the wrap-around: from 350 to 10 degrees the raw difference is 340,
                // and 360 minus that is 20, so 20 degrees are counted. The new reading then
                // becomes the reference for the next interval.
                mSpinStartValue = val;
                mSpinIntervalStart = currentTime;

                // See if the device is laying flat.
                boolean isFlat = false;
                // values[1] and values[2] are pitch and roll; both must stay under 20 degrees in
                // magnitude.
                if (Math.abs(event.values[1]) < LAY_FLAT_THRESHOLD &&
                    Math.abs(event.values[2]) < LAY_FLAT_THRESHOLD)
                    isFlat = true;

                // The WAIT_FOR_SPIN check below is a separate if. The sample that completes the
                // flat count is therefore also checked for rotation, with the count just reset to
                // 0.
                if (mSpinStatus == WAIT_FOR_FLAT) {
                    if (isFlat) {
                        mSpinPassesInARow ++;
                        if (mSpinPassesInARow >= LAY_FLAT_REPEAT) {
                            mListener.onReadyToSpin(true);
                            mSpinStatus = WAIT_FOR_SPIN;
                            mSpinPassesInARow = 0;
                        }
                    } else {
                        mSpinPassesInARow = 0;
                    }
                }

                if (mSpinStatus == WAIT_FOR_SPIN) {
                    // Tilting away returns to WAIT_FOR_FLAT only while no rotation samples are
                    // counted. Once counting has begun, a tilted sample either continues the count
                    // or resets it.
                    if (!isFlat && mSpinPassesInARow == 0) {
                        mSpinStatus = WAIT_FOR_FLAT;
                        mListener.onReadyToSpin(false);
                    } else if (degrees >= SPIN_START_THRESHOLD_DEG) {
                        mSpinPassesInARow ++;
                        if (mSpinPassesInARow >= SPIN_START_REPEAT) {
                            mListener.onSpinStarted(TYPE_SPIN);
                            mSpinStatus = SPINNING;
                            mSpinPassesInARow = 0;
                        }
                    } else {
                        mSpinPassesInARow = 0;
                    }
                }

                else if (mSpinStatus == SPINNING) {
                    // A sample turning more than 10 degrees restarts the settle count. The
                    // completion report carries the azimuth of the final calm sample.
                    if (degrees <= SPIN_END_THRESHOLD_DEG) {
                        mSpinPassesInARow ++;
                        if (mSpinPassesInARow >= SPIN_END_REPEAT) {
                            mListener.onSpinCompleted(TYPE_SPIN, val);
                            mSpinStatus = WAIT_FOR_FLAT;
                            mSpinPassesInARow = 0;
                        }
                    } else {
                        mSpinPassesInARow = 0;
                    }
                }

            }
        }

        else if (event.sensor.equals(mAccelerator)) {
            // if the user is in the middle of a spin, we'll completely
            // ignore the accelerator.
            if (mSpinStatus == SPINNING) {
                return;
            }

            // set first interval start
            if (mShakeIntervalStart == -1)
                mShakeIntervalStart = currentTime;

            // if the interval is not past yet, return w/o processing
            // further.
            if (currentTime - mShakeIntervalStart <= SHAKE_COLLECTION_MILLIS)
                return;

            // Reset for next interval.
            mShakeIntervalStart = currentTime;

            // Calculate total value of acceleration
            float accel = 0f;
            // Magnitude in units of g: each axis is divided by standard gravity, squared and
            // summed, then the root is taken. A device at rest reads about 1 g and so stores about
            // 0. Example: an axis reading twice gravity, with the others at zero, gives 2 g and
            // stores 1.
            accel += Math.pow(event.values[0] / SensorManager.GRAVITY_EARTH, 2);
            accel += Math.pow(event.values[1] / SensorManager.GRAVITY_EARTH, 2);
            accel += Math.pow(event.values[2] / SensorManager.GRAVITY_EARTH, 2);
            accel = (float) Math.sqrt(accel);

            // Subtract one "g"
            accel = Math.max(0, accel - 1f);

            // Store and compare to threshold
            pushOnArray(mShakeDataPoints, accel);
            // These are sums, not averages. Example: twelve samples of 0.6 sum to 7.2, which is
            // above 7 and starts a shake; it ends once the newest six sum below 1.
            float avgStart = arraySum(mShakeDataPoints, SHAKE_START_STEPS);
            float avgEnd = arraySum(mShakeDataPoints, SHAKE_END_STEPS);

            // Check for respective thresholds
            if (!mIsShaking && avgStart > SHAKE_START_THRESHOLD) {
                mIsShaking = true;
                // A shake reuses onSpinStarted and onSpinCompleted with TYPE_SHAKE and a null
                // orientation.
                mListener.onSpinStarted(TYPE_SHAKE);
            }
            else if (mIsShaking && avgEnd < SHAKE_END_THRESHOLD) {
                mIsShaking = false;
                mListener.onSpinCompleted(TYPE_SHAKE, null);
            }
        }
    }

    private void resetSpinValues() {
        mSpinPassesInARow = 0;
        mSpinStartValue = 0;
        mSpinIntervalStart = -1;
        mSpinStatus = WAIT_FOR_FLAT;
    }

    private void resetShakeValues() {
        mIsShaking = false;
        mShakeIntervalStart = -1;
        // Sized for the longer window, 12 values, and zeroed so a new shake needs fresh readings.
        mShakeDataPoints = new float[Math.max(SHAKE_START_STEPS, SHAKE_END_STEPS)];
        Arrays.fill(mShakeDataPoints, 0);
    }

    /**
     * Shifts every value one slot toward the end, dropping the oldest, and stores the new value at
     * index 0.
     */
    private void pushOnArray(float[] array, float value) {
        for (int i=array.length - 2; i>=0; i--)
            array[i+1] = array[i];
        array[0] = value;
    }

    /**
     * Sums the first max entries, which are the newest max samples; max must not exceed the array
     * length.
     */
    private float arraySum(float[] array, int max) {
        float result = 0.0f;
        for (int i=0; i<max; i++)
            result += array[i];
        return result;
    }

}
