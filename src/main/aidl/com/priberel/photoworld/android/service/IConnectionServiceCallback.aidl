package com.priberel.photoworld.android.service;

import android.location.Location;
import android.os.Bundle;
import com.priberel.photoworld.android.protocol.ProtobufMessageParcel;

/**
 * What ConnectionService tells the screens that registered with it.
 */
interface IConnectionServiceCallback {
    void apiError(int error, in Bundle data);
    void apiStatus(int status);
    boolean systemMessageReceived(in ProtobufMessageParcel message, boolean isLast);
    void locationChanged(in Location location);
    boolean currentThreadUpdated(in ProtobufMessageParcel update, boolean isLast);
    boolean messageReceived(in ProtobufMessageParcel message, boolean isLast);
    void uploadStatusChanged(boolean uploading, boolean result, in ProtobufMessageParcel error);
    boolean dataResult(int type, in Bundle data, int code, String reason);
    void dataSet(int type, long param1, long param2, long param3, boolean success, int code, String reason);
    void spinRequestDenied(in ProtobufMessageParcel error);
}
