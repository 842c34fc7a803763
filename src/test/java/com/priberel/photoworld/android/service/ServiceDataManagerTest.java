/*
 * Tests ServiceDataManager on its own: its service's PhotoWorldAPI is never connected, and server
 * replies are fed in directly through incomingMessage. A listener records each result and set
 * callback as a short string, so the assertions compare exact sequences. The tests cover answering
 * the own-profile request, matching a profile save to its reply by context, and capping the
 * message cache.
 */
package com.priberel.photoworld.android.service;

import static org.junit.Assert.*;

import android.os.Bundle;

import com.priberel.photoworld.android.protocol.PhotoWorldAPI;
import com.priberel.photoworld.android.protocol.ProtobufMessageParcel;
import com.priberel.photoworld.android.protocol.ProtocolBuffers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceDataManagerTest {
    ServiceDataManager data;
    final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() {
        ConnectionService service = Robolectric.buildService(ConnectionService.class).create().get();
        service.mApi = new PhotoWorldAPI("127.0.0.1", 1, null);  // requests are recorded, not delivered
        data = new ServiceDataManager(service);
        data.setOnDataResultListener(new ServiceDataManager.OnDataResultListener() {
            public boolean onDataResult(int type, Bundle result) {
                heard.add("result " + type);
                return true;
            }

            public void onDataSet(int type, long a1, long a2, long a3, boolean ok, int code, String message) {
                heard.add("set " + type + " " + ok + " " + code);
            }
        });
    }

    private static ProtocolBuffers.Message message(long id) {
        return ProtocolBuffers.Message.newBuilder().setId(id).build();
    }

    @Test
    public void theOwnProfileIsTheUserDataWithoutId() {
        // With nothing cached, the own profile is null, and the request left open is answered by
        // the id-less UserData below.
        assertNull(data.getData(ServiceDataManager.DATA_PROFILE, 0, 0, 0));
        // UserData with an id set does not answer the own-profile request.
        data.incomingMessage(ProtocolBuffers.UserData.newBuilder().setId(5).build());
        assertTrue(heard.isEmpty());
        data.incomingMessage(ProtocolBuffers.UserData.newBuilder().build());
        // The callback type is 1, which is DATA_PROFILE's value if these strings are to match.
        assertEquals(List.of("result 1"), heard);
        data.incomingMessage(ProtocolBuffers.UserData.newBuilder().build());
        // A second id-less UserData gives no callback, because the open request was already
        // answered.
        assertEquals(1, heard.size());  // the request was answered once
    }

    @Test
    public void aProfileSaveIsAnsweredByTheReplyWithItsContext() {
        Bundle save = ServiceDataManager.asBundle(ProtocolBuffers.ProfileData.newBuilder()
                .setContext(77).setNickname("x").build());
        // The save carries context 77, and only a reply with that same context answers it, whether
        // Error or Success.
        data.setData(ServiceDataManager.DATA_PROFILE, 0, 0, 0, save);
        // Replies with contexts 78 and 76 are ignored.
        data.incomingMessage(ProtocolBuffers.Error.newBuilder().setContext(78).setCode(3).build());
        data.incomingMessage(ProtocolBuffers.Success.newBuilder().setContext(76).build());
        assertTrue(heard.isEmpty());
        data.incomingMessage(ProtocolBuffers.Error.newBuilder().setContext(77).setCode(3).build());
        // The Error reply reports ok as false with its code, 3.
        assertEquals(List.of("set 1 false 3"), heard);
        try {
            // A non-zero first argument, another user's id, is refused with
            // UnsupportedOperationException.
            data.setData(ServiceDataManager.DATA_PROFILE, 9, 0, 0, save);
            fail("another user's profile can't be set");
        } catch (UnsupportedOperationException expected) { }
    }

    @Test
    public void cachedMessagesAreCappedAndFilterKnownIds() {
        ProtocolBuffers.MessageSet.Builder older = ProtocolBuffers.MessageSet.newBuilder();
        for (long id = 1; id <= 8; id++)
            older.addMessage(message(id));
        // Eight messages with ids 1 to 8 are cached first, then five with ids 11 to 15, 13 in all.
        data.cacheMessages(older.build());
        ProtocolBuffers.MessageSet.Builder newer = ProtocolBuffers.MessageSet.newBuilder();
        for (long id = 11; id <= 15; id++)
            newer.addMessage(message(id));
        data.cacheMessages(newer.build());
        // The newest come first; of 13, the 3 oldest (6 to 8) were dropped.
        assertEquals(List.of(6L, 7L, 8L, 20L), data.filterMessageIdsAgainstUnread(List.of(6L, 7L, 8L, 5L, 11L, 20L)));
    }
}
