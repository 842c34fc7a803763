/*
 * Turns each inbound frame into a protobuf message. It reads the frame's leading 2-byte type ID,
 * looks up the generated class registered for that ID, calls its static newBuilder reflectively
 * and parses the rest of the buffer. Frames of an unknown type are rewound and passed on
 * unchanged. Objects that are not buffers pass through untouched.
 */
package com.priberel.photoworld.android.protocol;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.GeneratedMessageLite;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBufferInputStream;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipelineCoverage;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;

@ChannelPipelineCoverage("all")
public class ProtobufDecoder extends OneToOneDecoder {
    @Override
	protected Object decode(
            ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {

        if (!(msg instanceof ChannelBuffer)) {
            return msg;
        }

        ChannelBuffer buf = (ChannelBuffer) msg;
        
    	// The frame decoder has already stripped the length field, so the frame now starts with
    	// the big-endian type ID.
    	int type = buf.readUnsignedShort();
    	Class<? extends GeneratedMessageLite> prototype =
    			ProtobufMessageDb.getClass(type);
    	// Unknown message types are passed on as the raw buffer, type ID included.
    	if (prototype == null) {
    		// Rewinding the 2 ID bytes leaves the buffer as received, which the handler then skips
    		// as a garbled message.
    		buf.readerIndex(buf.readerIndex() - 2);
    		return msg;
    	}

    	AbstractMessageLite.Builder builder =
    			(AbstractMessageLite.Builder) prototype.getMethod("newBuilder").invoke(prototype);
		// Parses everything after the type ID as the message body.
		return builder.mergeFrom(
				new ChannelBufferInputStream(buf)).build();
    }
}
