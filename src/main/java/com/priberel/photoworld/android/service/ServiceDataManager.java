package com.priberel.photoworld.android.service;

import android.os.Bundle;

import com.priberel.photoworld.android.protocol.ProtobufMessageParcel;
import com.priberel.photoworld.android.protocol.ProtocolBuffers;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A small wrapper around service.api and service state, that turns
 * request-response type requests into something more similar to
 * what Android's content APIs looks like.
 */
public class ServiceDataManager {

    private static final boolean LOGV = false;

    public static final int DATA_PROFILE = 1;
    public static final int DATA_PHOTO = 2;
    public static final int DATA_CENTRALPAGE = 3;

    public static final String KEY_DEFAULT = "default";

    ConnectionService mService;
    Object mLock = new Object();
    OnDataResultListener mListener;

    // A set of cached items.
    ProtocolBuffers.UserData mSelfUser;
    ProtocolBuffers.CentralPage mCachedPage;
    ProtocolBuffers.Photo mCachedPhoto;
    LinkedList<ProtocolBuffers.Message> mUnreadMessages;

    // Pending requests. Errors and successes of set operations carry
    // the request's context, so those can be mapped to their requests.
    LinkedList<DataRequest> mRequests = new LinkedList<DataRequest>();


    /**
     * A pending request. Queries are matched by type and arguments. Set requests are matched only
     * by the context of the Success or Error reply. The context stays -1 for queries.
     */
    private static class DataRequest {
        int type = -1;
        long arg1 = -1;
        long arg2 = -1;
        long arg3 = -1;
        long context = -1;
        boolean query = false;
        boolean set = false;

        public DataRequest(int type, long arg1, long arg2, long arg3) {
            this.type = type;
            this.arg1 = arg1;
            this.arg2 = arg2;
            this.arg3 = arg3;
            this.query = true;
            this.set = false;
        }

        /**
         * A query of false makes this a set request, which waits for a Success or Error carrying
         * the same context.
         */
        public DataRequest(int type, long arg1,
                long arg2, long arg3,
                boolean query, long context) {
            this(type, arg1, arg2, arg3);
            this.query = query;
            this.set = !query;
            this.context = context;
        }
    }


    public ServiceDataManager(ConnectionService service) {
        mService = service;
        mUnreadMessages = new LinkedList<ProtocolBuffers.Message>();
    }


    /**
     * Incoming messages have to be passed to us, so that active
     * requests can be filled.
     */
    public void incomingMessage(MessageLite msg) {
        // Every pending request is checked against the message, so one message can fill several
        // matching requests. Each matched request is removed from the list.
        synchronized (mLock) {
            Iterator<DataRequest> i = mRequests.iterator();
            while (i.hasNext()) {
                DataRequest r = i.next();
                switch (r.type) {
                case DATA_PROFILE:
                    if (r.query && msg instanceof ProtocolBuffers.UserData) {
                        ProtocolBuffers.UserData cmd = (ProtocolBuffers.UserData) msg;
                        // A self request (arg1 <= 0) accepts any UserData that has no id or a
                        // non-positive id. Other requests need an exact id match.
                        if ((cmd.getId() == r.arg1)  // match by id
                                || (!cmd.hasId() || cmd.getId() <= 0) && r.arg1 <= 0  // get self
                                ) {
                            // If there is no listener or the listener returns false, the profile
                            // is kept in mSelfUser so getData() can return it later.
                            if (!performDataResult(r.type, asBundle(cmd)))
                                mSelfUser = cmd;
                            i.remove();
                        }
                    }
                    else if (r.set && msg instanceof ProtocolBuffers.Error) {
                        if (r.context == ((ProtocolBuffers.Error)msg).getContext()) {
                            performDataSet(r.type, r.arg1, r.arg2, r.arg3,
                                    false, ((ProtocolBuffers.Error)msg).getCode(),
                                    ((ProtocolBuffers.Error)msg).getMessage());
                            i.remove();
                        }
                    }
                    else if (r.set && msg instanceof ProtocolBuffers.Success) {
                        if (r.context == ((ProtocolBuffers.Success) msg).getContext()) {
                            performDataSet(r.type, r.arg1, r.arg2, r.arg3,
                                    true, -1, null);
                            i.remove();
                        }
                    }
                    break;
                case DATA_PHOTO:
                    if (r.query && msg instanceof ProtocolBuffers.Photo) {
                        ProtocolBuffers.Photo cmd = (ProtocolBuffers.Photo) msg;
                        if (cmd.getMessageId() == r.arg1) {
                            if (!performDataResult(r.type, asBundle(cmd)))
                                mCachedPhoto = cmd;
                            i.remove();
                        }
                    }
                    break;
                case DATA_CENTRALPAGE:
                    // A central page has no id, so the first page to arrive fills every pending
                    // page query.
                    if (r.query && msg instanceof ProtocolBuffers.CentralPage) {
                        ProtocolBuffers.CentralPage cmd = (ProtocolBuffers.CentralPage) msg;
                        if (!performDataResult(r.type, asBundle(msg)))
                            mCachedPage = cmd;
                        i.remove();
                    }
                    break;
                }
            }
        }
    }


    /**
     * Only query requests count here, so a pending set request with the same arguments does not
     * block a new query.
     */
    private boolean hasRequest(int what, long arg1, long arg2, long arg3) {
        synchronized (mLock) {
            for (DataRequest r : mRequests) {
                if (r.query && r.type == what && r.arg1 == arg1
                        && r.arg2 == arg2 && r.arg3 == arg3) {
                    return true;
                }
            }
            return false;
        }
    }


    /**
     * Returns data if we already have it, null otherwise.
     *
     * If we already have it, you can assume that you won't receive a
     * notification via your callback.
     */
    public Bundle getData(int what, long arg1, long arg2, long arg3) {
        synchronized (mLock) {
            switch (what) {
            case DATA_PROFILE:
                // Only the self profile is served. For arg1 > 0 nothing is sent and null is
                // returned.
                if (arg1 <= 0) {  // get self
                    if (mSelfUser != null) {
                        Bundle b = asBundle(mSelfUser);
                        mSelfUser = null;  // one-shot
                        return b;
                    }
                    else if (!hasRequest(what, arg1, arg2, arg3)) {
                        // Without an API nothing is sent or recorded, so a later call will try the
                        // request again.
                        if (mService.mApi != null) {
                            mService.mApi.requestUserData(arg1);
                            mRequests.add(new DataRequest(what, arg1, arg2, arg3));
                        }
                    }
                }
                break;
            case DATA_PHOTO:
                // Only one photo is cached, and reading it does not clear it. It is returned again
                // for as long as the id matches.
                if (mCachedPhoto != null && mCachedPhoto.getMessageId() == arg1) {
                    return asBundle(mCachedPhoto);
                }
                else if (!hasRequest(what, arg1, arg2, arg3)) {
                    if (mService.mApi != null) {
                        mService.mApi.getPhoto(arg1);
                        mRequests.add(new DataRequest(what, arg1, arg2, arg3));
                    }
                }
                break;
            case DATA_CENTRALPAGE:
                if (mCachedPage != null) {
                    Bundle b = asBundle(mCachedPage);
                    mCachedPage = null;  // one-shot
                    return b;
                }
                else if (!hasRequest(what, arg1, arg2, arg3)) {
                    if (mService.mApi != null) {
                        mService.mApi.getCentralPage();
                        mRequests.add(new DataRequest(what, arg1, arg2, arg3));
                    }
                }
                break;
            }
        }
        return null;
    }


    public void setData(int what, long arg1, long arg2, long arg3, Bundle data) {
        synchronized (mLock) {
            switch (what) {
            case DATA_PROFILE:
                // arg1 > 0 means another user's profile, and that cannot be set.
                if (arg1 > 0) {
                    // Only self-information can be set.
                    throw new UnsupportedOperationException();
                }
                else {
                    if (mService.mApi != null) {
                        ProtocolBuffers.ProfileData cmd = null;
                        try {
                            // The bundle needs this class loader to unmarshal the
                            // ProtobufMessageParcel.
                            data.setClassLoader(ProtobufMessageParcel.class.getClassLoader());
                            cmd = ProtocolBuffers.ProfileData.parseFrom(
                                    ((ProtobufMessageParcel)data.getParcelable(KEY_DEFAULT)).encoded);
                        } catch (InvalidProtocolBufferException e) {
                            throw new RuntimeException(e);
                        }

                        // A command without a context is sent but never tracked, so onDataSet is
                        // never called for it.
                        mService.mApi.sendCommand(cmd);

                        // Remember the request by its context, so that the
                        // Success or Error response can be matched to it.
                        if (cmd.hasContext())
                            mRequests.add(new DataRequest(what, arg1, arg2, arg3, false, cmd.getContext()));
                    }
                }
                break;
            default:
                throw new UnsupportedOperationException();
            }
        }
    }


    // -----------------------------------------------------------------------
    // some more specific methods that don't fit the model
    // -----------------------------------------------------------------------
    public List<Long> filterMessageIdsAgainstUnread(List<Long> messageIds) {
        // TODO: assumes enough query data are in mUnreadMessages
        LinkedList<Long> copy = new LinkedList<Long>(messageIds);
        // Works on a copy, so the caller's list is unchanged. Ids found among the cached unread
        // messages are dropped.
        for(Iterator<Long> ii = copy.iterator(); ii.hasNext(); ) {
            Long id = ii.next();
            for(int i = 0; i < mUnreadMessages.size(); i++) {
                if (mUnreadMessages.get(i).getId() == id) {
                    ii.remove();
                    break;
                }
            }
        }
        return copy;
    }


    // will put the messages in front, should be the youngest ones,
    // i.e. the ones that should be closest to front later.
    public void cacheMessages(ProtocolBuffers.MessageSet msgs) {
        // New messages go in front and the list is capped at 10. For example, 8 cached plus 5 new
        // gives 13, and the 3 at the end are removed.
        mUnreadMessages.addAll(0, msgs.getMessageList());
        while(mUnreadMessages.size() > 10)
            mUnreadMessages.removeLast();
    }


    // ----------------------------------------------------------------
    // state related methods
    // ----------------------------------------------------------------
    public void clearWaiting() {
        synchronized (mLock) {
            mRequests.clear();
        }
    }

    public void clearAll() {
        synchronized (mLock) {
            // clearWaiting() takes mLock again. This works because Java monitors are reentrant.
            clearWaiting();
            mSelfUser = null;
            mCachedPhoto = null;
            mCachedPage = null;
            mUnreadMessages.clear();
        }
    }


    /**
     * Utility method to wrap a protocol buffer message object into
     * an Android bundle.
     */
    public static Bundle asBundle(MessageLite message) {
        Bundle b = new Bundle();
        b.putParcelable(KEY_DEFAULT, new ProtobufMessageParcel(message));
        return b;
    }


    /**
     * A callback through which your code becomes aware of data results.
     *
     * If the listener returns false, then the data manager will retain
     * the data, so that it can be read later via getData().
     *
     * If true is returned, the message is considered consumed, and
     * the data manager will not retain it.
     */
    public static interface OnDataResultListener {
        boolean onDataResult(int type, Bundle data);
        void onDataSet(int type, long arg1, long arg2, long arg3,
                boolean successful, int errorCode, String message);
    }

    public void setOnDataResultListener(OnDataResultListener listener) {
        mListener = listener;
    }

    private boolean performDataResult(int type, Bundle data) {
        // With no listener the result counts as unconsumed, so it is retained for getData().
        if (mListener != null)
            return mListener.onDataResult(type, data);
        else
            return false;
    }

    private void performDataSet(int type, long arg1, long arg2, long arg3,
            boolean successful, int errorCode, String message) {
        if (mListener != null)
            mListener.onDataSet(
                    type, arg1, arg2, arg3, successful, errorCode, message);
    }
}
