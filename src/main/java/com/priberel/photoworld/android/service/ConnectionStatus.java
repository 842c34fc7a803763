package com.priberel.photoworld.android.service;

/**
 * Constants that provide the different states the service can be in. Sent
 * to the client to provide it with the current status.
 *
 */
public class ConnectionStatus {

    /**
     * ERROR_* and STATUS_* are separate sets whose numbers overlap. For example, 1 is both
     * ERROR_LOCATION_TEMPORARY_TROUBLES and STATUS_DISCONNECTED, so a receiver must know which
     * kind it holds.
     */
    public final static int ERROR_NONE = 0;
    public final static int ERROR_LOCATION_TEMPORARY_TROUBLES = 1;
    public final static int ERROR_CONNECTION_TEMPORARY_TROUBLES = 2;
    public final static int ERROR_CONNECTIVITY_FAILOVER = 3;
    public final static int ERROR_CONNECTION_LOST = 4;
    public final static int ERROR_CONNECTION_FAILED = 5;
    public final static int ERROR_NO_AUTH_DATA = 6;
    public final static int ERROR_AUTH_FAILED = 7;
    public final static int ERROR_DOWNTIME = 8;

    public final static int STATUS_DISCONNECTED = 1;
    public final static int STATUS_PREPARING_CONNECT = 2;
    public final static int STATUS_NO_CONNECTIVITY = 3;
    public final static int STATUS_ACQUIRING_LOCATION = 4;
    public final static int STATUS_NO_LOCATION = 5;
    public final static int STATUS_CONNECTING = 6;
    public final static int STATUS_CONNECTED = 7;
    public final static int STATUS_AUTHED = 8;
    public final static int STATUS_READY = 9;

}
