package com.priberel.photoworld.android.service;

import android.os.IInterface;

/**
 * The platform's callback list under the name the service package uses: callbacks registered with
 * a cookie, broadcast to with beginBroadcast/getBroadcastItem/getBroadcastCookie.
 */
public class RemoteCallbackList<E extends IInterface> extends android.os.RemoteCallbackList<E> {
}
