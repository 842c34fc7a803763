/*
 * Carries a protobuf message across Android Parcel boundaries by storing only its serialized
 * bytes. The receiving side rebuilds the message from encoded with the parser of the class it
 * expects. A null message is kept as a null array, which writeByteArray and createByteArray pass
 * through as null.
 */
package com.priberel.photoworld.android.protocol;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.protobuf.MessageLite;

/**
 * ProtobufMessages aren't Parcelable, but we can cheat: We'll actually
 * send them as an array of bytes, and let the receiving side convert them
 * back into objects.
 *
 */
public class ProtobufMessageParcel implements Parcelable {

    /**
     * Holds the serialized form of the message, or null when built from a null message. Nothing
     * here records the message type, so the reader must already know which class to parse it as.
     */
    public byte[] encoded;

    public ProtobufMessageParcel(MessageLite msg) {
        if (msg != null)
            this.encoded = msg.toByteArray();
        else
            this.encoded = null;
    }

    /*
     * Parcelable stuff.
     */

    public static final Parcelable.Creator<ProtobufMessageParcel> CREATOR
        = new Parcelable.Creator<ProtobufMessageParcel>() {

        // The platform calls this when unparceling; it delegates to the Parcel constructor, so all
        // the reading lives in readFromParcel.
        @Override
        public ProtobufMessageParcel createFromParcel(Parcel in) {
            return new ProtobufMessageParcel(in);
        }

        @Override
        public ProtobufMessageParcel[] newArray(int size) {
            return new ProtobufMessageParcel[size];
        }
    };

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByteArray(encoded);
	}

    ProtobufMessageParcel() { }

	public ProtobufMessageParcel(Parcel in) {
	    readFromParcel(in);
	}

	public void readFromParcel(Parcel in) {
	    byte[] ba = in.createByteArray();
	    // A null array read back restores encoded as null rather than as an empty array, keeping
	    // the null message case intact across the parcel.
	    if (ba != null) {
    		this.encoded = new byte[ba.length];
    		System.arraycopy(ba, 0, this.encoded, 0, ba.length);
	    } else {
	        this.encoded = null;
	    }
	}

}
