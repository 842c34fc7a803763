/*
 * Turns outbound protobuf messages into byte buffers whose header matches the framing the receive
 * side expects. The type ID comes from the registry lookup on the message's class, and an
 * unregistered class throws instead of sending. Any other object passes through unchanged, and the
 * header and body arrays are wrapped together without being copied into one array.
 */
package com.priberel.photoworld.android.protocol;

import com.google.protobuf.MessageLite;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipelineCoverage;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

@ChannelPipelineCoverage("all")
public class ProtobufEncoder extends OneToOneEncoder {
	/**
	 * Prefixes the encoded message with a 6 byte header: the body length
	 * as 4 bytes big-endian, followed by the message type ID as 2 bytes
	 * big-endian.
	 */
    @Override
	protected Object encode(
        ChannelHandlerContext ctx, Channel channel, Object msg)
            throws Exception {
        if (!(msg instanceof MessageLite)) {
            return msg;
        }
        
    	// A result of -1 means the class has no registered ID.
    	int id = ProtobufMessageDb.getId((Class) msg.getClass());
    	if (id == -1) throw new RuntimeException(
    			"No ID known for the message type you are trying to send");

        MessageLite m = (MessageLite) msg;
        byte[] body = m.toByteArray();
        int length = body.length;
        // Example: a 300-byte body with ID 5 gives the header bytes 0, 0, 1, 44, 0, 5.
        byte[] header = new byte[] {
        		(byte)(length >>> 24), (byte)(length >> 16 & 0xff),
        		(byte)(length >> 8 & 0xff), (byte)(length & 0xff),
        		(byte)(id >> 8 & 0xff), (byte)(id & 0xff)
        };
        return ChannelBuffers.wrappedBuffer(header, body);
    }
}
