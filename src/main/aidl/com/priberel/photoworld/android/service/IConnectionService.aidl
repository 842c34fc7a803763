package com.priberel.photoworld.android.service;

import android.net.Uri;
import android.os.Bundle;
import com.priberel.photoworld.android.service.IConnectionServiceCallback;
import com.priberel.photoworld.android.service.ServiceInfo;

/**
 * What the screens ask of ConnectionService.
 */
interface IConnectionService {
    void registerCallback(IConnectionServiceCallback cb, boolean fullyAttached);
    void unregisterCallback(IConnectionServiceCallback cb);
    void stopService();
    void resetCurrentConnectionDelay();
    ServiceInfo getCurrentState();
    void requestSpin();
    void continueCurrentThread();
    void leaveCurrentThread();
    void sendSpinResult(double direction);
    void sendSpinResultRandom();
    void sendPhotoResult(in Uri uri);
    void removeAuthData();
    void setAuthData(String username, String password, int mode);
    boolean updateLocation();
    void updateMessages(in long[] toRead, in long[] toDelete, in long[] flag);
    Bundle getData(int what, long param1, long param2, long param3);
    void setData(int what, long param1, long param2, long param3, in Bundle data);
    void sendMessageResponse(long messageId, String text, int bonus);
}
