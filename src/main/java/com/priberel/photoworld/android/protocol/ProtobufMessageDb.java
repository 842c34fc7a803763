/*
 * Keeps a fixed two-way registry between the numeric ids that identify protocol messages and the
 * generated protobuf classes they decode into. The table is filled once when the class
 * initializes. After that, callers turn a class into its id with getId, turn an id back into its
 * class with getClass, or walk every registered class with iterateClasses.
 */
package com.priberel.photoworld.android.protocol;

import com.google.protobuf.GeneratedMessageLite;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Offers a central database of IDs using which messages can be
 * identified.
 * The IDs are here listed explicitly only for readability.
 *
 */
public class ProtobufMessageDb {
    /**
     * Keys are the message ids, and each class appears under exactly one id, which getId relies
     * on. Ids that are not put here, such as 12, 18 or 19, have no class.
     */
    final static HashMap<Integer, Class<? extends GeneratedMessageLite>> ALL = new HashMap<Integer, Class<? extends GeneratedMessageLite>>();
    static {
        // Common
        ALL.put(1, ProtocolBuffers.Error.class);
        ALL.put(2, ProtocolBuffers.Success.class);
        ALL.put(3, ProtocolBuffers.Ping.class);
        ALL.put(4, ProtocolBuffers.Disconnect.class);

        // Auth.
        ALL.put(10, ProtocolBuffers.AttemptAuth.class);
        ALL.put(11, ProtocolBuffers.ClientInfo.class);
        ALL.put(13, ProtocolBuffers.StatusChange.class);
        ALL.put(14, ProtocolBuffers.ProfileData.class);
        ALL.put(15, ProtocolBuffers.UserState.class);

        // Msg
        ALL.put(16, ProtocolBuffers.SendMessage.class);

        // Server messages.
        ALL.put(17, ProtocolBuffers.CentralPage.class);
        ALL.put(20, ProtocolBuffers.GlobalActivity.class);
        ALL.put(21, ProtocolBuffers.RequestGlobalActivity.class);
        ALL.put(22, ProtocolBuffers.SystemMessage.class);
        ALL.put(23, ProtocolBuffers.UserData.class);
        ALL.put(24, ProtocolBuffers.RequestUserData.class);
        ALL.put(25, ProtocolBuffers.Message.class);
        ALL.put(26, ProtocolBuffers.MessageSet.class);
        ALL.put(27, ProtocolBuffers.RequestMessages.class);
        ALL.put(28, ProtocolBuffers.UpdateMessages.class);
        ALL.put(29, ProtocolBuffers.Photo.class);

        // Threads.
        ALL.put(50, ProtocolBuffers.RequestNewThread.class);
        ALL.put(51, ProtocolBuffers.CurrentThreadUpdate.class);
        ALL.put(52, ProtocolBuffers.ThreadLeave.class);
        ALL.put(53, ProtocolBuffers.SpinResult.class);
        ALL.put(54, ProtocolBuffers.PhotoResult.class);
    }

    /**
     * Scans every entry one by one because the map is keyed by id, not by class. It returns -1
     * when the class is not registered, so callers must treat a negative result as unknown.
     */
    public static int getId(Class<? extends GeneratedMessageLite> klass) {
        for (Map.Entry<Integer, Class<? extends GeneratedMessageLite>> entry : ALL.entrySet())
            if (entry.getValue().equals(klass))
                return entry.getKey();
        return -1;
    }

    /**
     * A direct hash lookup, so an unregistered id yields null; for example getClass(12) returns
     * null.
     */
    public static Class<? extends GeneratedMessageLite> getClass(int id) {
        return ALL.get(id);
    }

    /**
     * Iterates in HashMap order, which follows no id order and need not match the listing above.
     */
    public static Iterator<Class<? extends GeneratedMessageLite>> iterateClasses() {
        return ALL.values().iterator();
    }
}
