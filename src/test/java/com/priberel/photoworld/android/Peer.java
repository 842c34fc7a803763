package com.priberel.photoworld.android;

import com.google.protobuf.MessageLite;
import com.priberel.photoworld.android.protocol.ProtobufMessageDb;
import com.priberel.photoworld.android.protocol.ProtocolBuffers;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A second player: a plain socket client speaking the wire format (length, type id, body). */
public class Peer {
    final LinkedBlockingQueue<MessageLite> received = new LinkedBlockingQueue<MessageLite>();
    /**
     * The socket connects during construction, so the server must already be listening.
     */
    final Socket socket = new Socket("127.0.0.1", 9718);
    final DataOutputStream out = new DataOutputStream(socket.getOutputStream());

    Peer() throws Exception {
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    // The length counts only the body; the type id comes after it.
                    byte[] body = new byte[in.readInt()];
                    int type = in.readUnsignedShort();
                    in.readFully(body);
                    received.add((MessageLite) ProtobufMessageDb.getClass(type)
                            .getMethod("parseFrom", byte[].class).invoke(null, (Object) body));
                }
            } catch (Exception e) {
                // closed
            }
        });
        // A daemon thread does not keep the JVM alive after the tests.
        reader.setDaemon(true);
        reader.start();
    }

    /** Registers, standing at the given place. */
    void register(String name, double lat, double lng) throws Exception {
        send(ProtocolBuffers.AttemptAuth.newBuilder().setContext(1).setName(name).setPassword("pw")
                .setIsRegister(true).setUpdate(ProtocolBuffers.ProfileData.newBuilder().setLat(lat).setLong(lng)).build());
        // Messages that arrive before the Success are discarded.
        next(ProtocolBuffers.Success.class);
    }

    void send(MessageLite m) throws Exception {
        byte[] body = m.toByteArray();
        out.writeInt(body.length);
        // The id is written as a short and read back as unsigned, so ids up to 65535 round-trip.
        out.writeShort(ProtobufMessageDb.getId((Class) m.getClass()));
        out.write(body);
        out.flush();
    }

    <T> T next(Class<T> type) throws InterruptedException {
        MessageLite m;
        // Each poll waits up to 10 s. Messages of other types are dropped for good, and an empty
        // 10 s ends the call with AssertionError.
        while ((m = received.poll(10, TimeUnit.SECONDS)) != null)
            if (type.isInstance(m))
                return type.cast(m);
        throw new AssertionError("no " + type.getSimpleName());
    }
}
