/*
 * Holds one process-wide snapshot of the service's state (connection status, last error, last
 * location, current thread update, upload flag) and carries it across a Parcel. writeToParcel and
 * setFromParcel use the same field order, so the two must be changed together. Unparcelling
 * through CREATOR refills the single shared instance instead of building a new object.
 */
package com.priberel.photoworld.android.service;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.priberel.photoworld.android.protocol.ProtobufMessageParcel;
import com.priberel.photoworld.android.protocol.ProtocolBuffers;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Just a data class (parcelable) containing information about the state
 * of our service: connection state, last reported error, etc.
 */
public class ServiceInfo implements Parcelable {

    private static ServiceInfo sInstance = null;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ServiceInfo getInstance() {
        if (sInstance == null)
            sInstance = new ServiceInfo();
        return sInstance;
    }

    private int mConnectionStatus;
    private int mLastError;
    private Location mLastKnownLocation;
    private ProtocolBuffers.CurrentThreadUpdate mCurrentThread;

    private boolean mIsUploading;


    private ServiceInfo() {}


    public final int getConnectionStatus() {
        return mConnectionStatus;
    }

    public final int getLastError() {
        return mLastError;
    }

    public final Location getLastKnownLocation() {
        return mLastKnownLocation;
    }

    public final ProtocolBuffers.CurrentThreadUpdate getCurrentThread() {
        return mCurrentThread;
    }

    public final boolean getIsUploading() {
        return mIsUploading;
    }


    public void set(
            int connectionStatus, int lastError,
            Location lastKnownLocation,
            ProtocolBuffers.CurrentThreadUpdate threadStatus,
            boolean isUploading
            ) {
        mConnectionStatus = connectionStatus;
        mLastError = lastError;
        mLastKnownLocation = lastKnownLocation;
        mCurrentThread = threadStatus;
        mIsUploading = isUploading;
    }


    /**
     * Reads in the order writeToParcel wrote: the wrapped thread update first, then the two ints,
     * the location and the flag. Java evaluates the arguments to set left to right, which keeps
     * the reads in that order. A null encoded payload leaves the update null, and a parse failure
     * is rethrown unchecked.
     */
    public void setFromParcel(Parcel in) {
        ProtobufMessageParcel wrapper = in.readParcelable(
                    ProtobufMessageParcel.class.getClassLoader());
        ProtocolBuffers.CurrentThreadUpdate update = null;
        try {
            if (wrapper.encoded != null)
                update = ProtocolBuffers.CurrentThreadUpdate.parseFrom(wrapper.encoded);
        } catch (InvalidProtocolBufferException e) {
            throw new RuntimeException(e);
        }
        set(in.readInt(),
                in.readInt(),
                (Location)in.readParcelable(Location.class.getClassLoader()),
                update,
                in.readInt() == 1);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(new ProtobufMessageParcel(mCurrentThread), flags);
        dest.writeInt(mConnectionStatus);
        dest.writeInt(mLastError);
        dest.writeParcelable(mLastKnownLocation, flags);
        // The boolean travels as an int, and the reader treats only 1 as true.
        dest.writeInt(mIsUploading ? 1 : 0);
    }


    public static final Parcelable.Creator<ServiceInfo> CREATOR
            = new Parcelable.Creator<ServiceInfo>() {
        public ServiceInfo createFromParcel(Parcel in) {
            // Every ServiceInfo unparcelled in this process is this one object, so anyone holding
            // a reference to it sees the new values.
            ServiceInfo info = getInstance();
            info.setFromParcel(in);
            return info;
        }

        public ServiceInfo[] newArray(int size) {
            return new ServiceInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
