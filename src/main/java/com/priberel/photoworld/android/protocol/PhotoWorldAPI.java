/*
 * Client for a Netty 3 socket connection that exchanges length-framed protobuf messages with a
 * server and turns incoming messages into listener callbacks. The constructor builds the channel
 * pipeline and starts connecting, but the channel is stored only once channelConnected fires, so
 * sendCommand drops anything sent before then. Several request methods stamp their message with a
 * random context token kept in a field. The inner handler matches Success, Error and MessageSet
 * replies against those fields to choose the callback, then resets the matched field to -1.
 * Handler callbacks run on Netty's I/O threads, not on the caller's thread.
 */
package com.priberel.photoworld.android.protocol;

import android.location.Location;
import android.util.Log;

import com.priberel.photoworld.android.protocol.ProtocolBuffers.AttemptAuth;
import com.priberel.photoworld.android.protocol.ProtocolBuffers.CentralPage;
import com.priberel.photoworld.android.protocol.ProtocolBuffers.ClientInfo;
import com.priberel.photoworld.android.protocol.ProtocolBuffers.CurrentThreadUpdate;
import com.priberel.photoworld.android.protocol.ProtocolBuffers.Disconnect;
import com.priberel.photoworld.android.protocol.ProtocolBuffers.Error;
import com.priberel.photoworld.android.protocol.ProtocolBuffers.Message;
import com.priberel.photoworld.android.protocol.ProtocolBuffers.MessageSet;
import com.priberel.photoworld.android.protocol.ProtocolBuffers.Photo;
import com.priberel.photoworld.android.protocol.ProtocolBuffers.PhotoResult;
import com.priberel.photoworld.android.protocol.ProtocolBuffers.Ping;
import com.priberel.photoworld.android.protocol.ProtocolBuffers.ProfileData;
import com.priberel.photoworld.android.protocol.ProtocolBuffers.RequestMessages;
import com.priberel.photoworld.android.protocol.ProtocolBuffers.RequestNewThread;
import com.priberel.photoworld.android.protocol.ProtocolBuffers.RequestUserData;
import com.priberel.photoworld.android.protocol.ProtocolBuffers.SpinResult;
import com.priberel.photoworld.android.protocol.ProtocolBuffers.Success;
import com.priberel.photoworld.android.protocol.ProtocolBuffers.SystemMessage;
import com.priberel.photoworld.android.protocol.ProtocolBuffers.ThreadLeave;
import com.priberel.photoworld.android.protocol.ProtocolBuffers.UpdateMessages;
import com.priberel.photoworld.android.protocol.ProtocolBuffers.UserState;
import com.priberel.photoworld.android.protocol.ProtocolBuffers.UserState.State;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineCoverage;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;
import org.jboss.netty.handler.timeout.IdleState;
import org.jboss.netty.handler.timeout.IdleStateEvent;
import org.jboss.netty.handler.timeout.IdleStateHandler;
import org.jboss.netty.util.HashedWheelTimer;

public class PhotoWorldAPI {
	
	/**
	 * Reported to the server in every ClientInfo message.
	 */
	public static final int API_VERSION = 3;

	/**
	 * One timer and one channel factory are shared by every instance, so all connections use the
	 * same boss and worker executors.
	 */
	static HashedWheelTimer sWheelTimer = new HashedWheelTimer();
	static ChannelFactory sFactory = new NioClientSocketChannelFactory(
		Executors.newSingleThreadExecutor(),
		Executors.newSingleThreadExecutor());
	
	private static final String TAG = "PhotoWorld";
	private static final boolean LOGV = false;

	private Channel mChannel;
	private ChannelFuture mConnectAttempt;
	private APIEventsListener mAPIEventsListener;
	private Disconnect mLastDisconnect;
	/**
	 * Each holds the token of a pending request, or -1 when none is pending; tokens from
	 * generateContextToken lie in 0..45677890, so they can never equal -1.
	 */
	private long mAuthContext=-1,
			mPhotoSendContext=-1, mQueryMessageContext=-1,
			mNewThreadRequestContext=-1;
	/**
	 * Set by the first CurrentThreadUpdate, which makes that message go to onReady and every later
	 * one go to onCurrentThreadUpdated.
	 */
	private boolean mInitialized = false;
	
	public PhotoWorldAPI(String host, int port, APIEventsListener aEventListener) {
		setAPIEventsListener(aEventListener);
		
		// Setup the channel
		ClientBootstrap bootstrap = new ClientBootstrap(sFactory);
		// Inbound bytes pass through the frame decoder, the protobuf decoder, the idle handler and
		// then the handler; outbound messages go through the protobuf encoder. The frame decoder
		// reads a 4-byte body length at offset 0, adds 2 for the type ID that follows it, and
		// strips the length field: a 10-byte body arrives as a 16-byte frame and is passed on as
		// 12 bytes. Frames over 1048576 bytes are rejected.
		ChannelPipeline pipeline = bootstrap.getPipeline();

		// Message length / framing
		pipeline.addLast("frameDecoder", new LengthFieldBasedFrameDecoder(
				1048576, 0, 4, 2, 4));
		pipeline.addLast("protobufDecoder", new ProtobufDecoder());
		pipeline.addLast("protobufEncoder", new ProtobufEncoder());
		// Fires an ALL_IDLE event after 1500 seconds with neither reads nor writes, which
		// handleUpstream answers with a ping.
		pipeline.addLast("idleHandler", new IdleStateHandler(sWheelTimer, 0, 0, 1500));
		pipeline.addLast("handler", new PhotoWorldChannelHandler());
		
		// Start connection attempt
		bootstrap.setOption("connectTimeoutMillis", 20000L);
		// With the 20000 ms connect timeout set above, a timeout or refusal completes this future
		// unsuccessfully.
		mConnectAttempt = bootstrap.connect(new InetSocketAddress(host, port));
		mConnectAttempt.addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture future) throws Exception {
				// Cleared once the attempt is settled, so that disconnect() no longer tries to
				// cancel it.
				mConnectAttempt = null;

				// When elsewhere someone cancels the connection attempt,
				// future.isCancelled() becomes true.
				
				if (!future.isSuccess() && ! future.isCancelled()) {
					// A cancelled attempt (from disconnect()) is not reported as a failure.
					performConnectionFailed();
				}
			}
		});
	}

	public void setAPIEventsListener(APIEventsListener aEventListener) {
		mAPIEventsListener = aEventListener;
	}
	
	public boolean isConnected() {
		// mChannel is set only in channelConnected and is cleared after disconnect() finishes
		// writing.
		return mChannel != null && mChannel.isConnected();
	}

	public ChannelFuture sendCommand(final MessageLite aMessage) {
		
		// While not connected the message is dropped and null is returned, so every caller
		// ignoring the result loses the message silently.
		if (!isConnected()) return null;
		
		return mChannel.write(aMessage);
	}
	
	public static int generateContextToken() {
		// Scales a random double into 0..45677890; for example 0.5 gives 22838945.
		return (int) (Math.random()*45677891);
	}
	
	public void disconnect() {
		if (isConnected()) {
			// The Disconnect message is written first, and the channel is closed only when that
			// write completes, so the server receives it before the close.
			ChannelFuture f = sendCommand(Disconnect.getDefaultInstance());
			if (f != null) {
				f.addListener(new ChannelFutureListener() {
					public void operationComplete(ChannelFuture future)
							throws Exception {
						mChannel.close();
						mChannel = null;
					}
				});
			}
		}
		// Even if we are connected: We'll wait until the future finishes
		// before setting mChannel=null.
		else if (mConnectAttempt != null && ! mConnectAttempt.isDone()) {
			mConnectAttempt.cancel();  // aborts the connection attempt
		}
	}
	
	public void sendPing() {
		sendCommand(Ping.newBuilder().build());
	}
	
	public void sendClientInfo(String ua, String deviceId) {
		sendCommand(ClientInfo.newBuilder()
			.setApiVersion(API_VERSION)
			.setLocale(Locale.getDefault().toString())
			.setDeviceId(deviceId)
			.setUa(ua)
			.build());
	}
	
	/**
	 * The location must not be null; accuracy is included only when the fix carries one.
	 */
	private ProfileData.Builder makelocationBasedProfileData(Location location) {
		ProfileData.Builder b = ProfileData.newBuilder();
		b.setLat(location.getLatitude());
		b.setLong(location.getLongitude());
		if (location.hasAccuracy()) {
			b.setLocationAccuracy(location.getAccuracy());
		}
		return b;
	}
	
	/**
	 * Sends an authentication attempt with name and password, optionally
	 * registering a new account.
	 */
	public void authenticate(String username, String password, boolean is_register,
			Location location) {
		// Each call replaces the pending token, so only the reply to the most recent attempt
		// triggers onAuthenticated or onAuthFailed.
		mAuthContext = generateContextToken();
		AttemptAuth.Builder b = AttemptAuth.newBuilder()
				.setContext(mAuthContext)
				.setName(username).setPassword(password)
				.setUpdate(makelocationBasedProfileData(location));
		// When not registering, the field is left unset instead of being set to false.
		if (is_register)
			b.setIsRegister(true);
		sendCommand(b.build());
	}
	
	/**
	 * Sends an authentication attempt with a generated user name and
	 * no password.
	 */
	public void authenticate(String generated_username,
			Location location) {
		mAuthContext = generateContextToken();
		sendCommand(AttemptAuth.newBuilder()
				.setContext(mAuthContext)
				.setName(generated_username)
				.setUpdate(makelocationBasedProfileData(location))
				.build());
	}
	
	/**
	 * A null frequency leaves the field unset.
	 */
	public void sendUserState(State state, Float frequency) {
		UserState.Builder b = UserState.newBuilder();
		b.setState(state);
		if (frequency != null)
			b.setFrequency(frequency);
		sendCommand(b.build());
	}

	public void updateLocation(Location location) {
		ProfileData.Builder b = makelocationBasedProfileData(location);
		sendCommand(b.build());
	}
	
	public void updateMessages(long[] seen, long[] read, long[] delete,
			long[] flag) {
		// Null arrays are skipped, so a call with only seen ids sends empty mark-read, delete and
		// flag lists.
		UpdateMessages.Builder b = UpdateMessages.newBuilder();
		b.setContext(generateContextToken());
		if (seen != null) {
			for (long id : seen) b.addMarkSeen(id);
		}
		if (read != null) {
			for (long id : read) b.addMarkRead(id);
		}
		if (delete != null) {
			for (long id : delete) b.addDelete(id);
		}
		if (flag != null) {
			for (long id : flag) b.addFlag(id);
		}
		sendCommand(b.build());
	}
	
	public void updateMessages(Long[] seen, Long[] read, Long[] delete,
			Long[] flag) {
		UpdateMessages.Builder b = UpdateMessages.newBuilder();
		b.setContext(generateContextToken());
		// Each Long is unboxed in the loop, so a null element throws NullPointerException and
		// nothing is sent.
		if (seen != null) {
			for (long id : seen) b.addMarkSeen(id);
		}
		if (read != null) {
			for (long id : read) b.addMarkRead(id);
		}
		if (delete != null) {
			for (long id : delete) b.addDelete(id);
		}
		if (flag != null) {
			for (long id : flag) b.addFlag(id);
		}
		sendCommand(b.build());
	}
	
	public void requestUserData(long userId) {
		RequestUserData.Builder b = RequestUserData.newBuilder();
		// An id of 0 or less asks for one's own data, which is sent without an id.
		if (userId > 0)
			b.setUserId(userId);
		sendCommand(b.build());
	}
	
	public void getPhoto(long messageId) {
		Photo.Builder b = Photo.newBuilder();
		b.setMessageId(messageId);
		sendCommand(b.build());
	}
	
	public void getCentralPage() {
		CentralPage.Builder b = CentralPage.newBuilder();
		// The token is not stored, so the reply is not matched to this request by the handler.
		b.setContext(generateContextToken());
		sendCommand(b.build());
	}
	
	public void requestMessages(Iterable<Long> aMessageIds) {
		RequestMessages.Builder b = RequestMessages.newBuilder();
		// Overwrites any earlier pending query, so the reply to that earlier query no longer
		// matches and is reported as unread messages instead.
		mQueryMessageContext = generateContextToken();
		b.setContext(mQueryMessageContext);
		b.addAllMessageIds(aMessageIds);
		sendCommand(b.build());
	}
	
	public void requestSpin() {
		// Allows only one outstanding request; later calls do nothing until a Success or Error
		// carrying this token resets the field to -1.
		if (mNewThreadRequestContext == -1) {
			mNewThreadRequestContext = generateContextToken();
			sendCommand(RequestNewThread.newBuilder()
					.setContext(mNewThreadRequestContext)
					.build());
		}
	}
	
	public void sendSpinResult(long threadId, Double direction) {
		SpinResult.Builder b = SpinResult.newBuilder();
		b.setThreadId(threadId);
		if (direction != null) {
			b.setDirection(direction);
		}
		sendCommand(b.build());
	}
	
	public void sendPhoto(long threadId, InputStream image) {
		// announce that we are sending file
		UserState.Builder announce = UserState.newBuilder();
		// The UPLOADING state is sent before the photo itself, so the server is told about the
		// upload before the data arrives.
		announce.setState(State.UPLOADING);
		sendCommand(announce.build());

		// send file
		mPhotoSendContext = generateContextToken();
		PhotoResult.Builder b = PhotoResult.newBuilder();
		b.setContext(mPhotoSendContext);
		b.setThreadId(threadId);
		try {
			// Reads the stream to its end.
			b.setPhoto(ByteString.readFrom(image));
		} catch (IOException e) {
			// The UPLOADING announcement has already gone out at this point, and no PhotoResult
			// follows it.
			throw new RuntimeException(e);
		}
		sendCommand(b.build());
	}
	
	public void continueThread(long threadId) {
		// The thread id is sent as the context of a Success message.
		sendCommand(Success.newBuilder()
				.setContext(threadId)
				.build());
	}

	public void leaveThread(long threadId) {
		sendCommand(ThreadLeave.newBuilder()
				.setThreadId(threadId)
				.build());
		
	}

	private void performProtobufMessageIncoming(MessageLite aMessage) {
		// Each perform* helper forwards to the listener only when one is set, so a null listener
		// silently discards the event.
		if (mAPIEventsListener != null) {
			mAPIEventsListener.onProtobufMessageReceived(aMessage);
		}
	}

	private void performConnectionEstablished() {
		if (mAPIEventsListener != null) {
			mAPIEventsListener.onConnectionEstablished();
		}
	}

	private void performConnectionLost(Disconnect aMessage) {
		if (mAPIEventsListener != null) {
			mAPIEventsListener.onConnectionLost(aMessage);
		}
	}

	private void performConnectionFailed() {
		if (mAPIEventsListener != null) {
			mAPIEventsListener.onConnectionFailed();
		}
	}

	private void performAuthenticated() {
		if (mAPIEventsListener != null) {
			mAPIEventsListener.onAuthenticated();
		}
	}

	private void performAuthFailed(Error aMessage) {
		if (mAPIEventsListener != null) {
			mAPIEventsListener.onAuthFailed(aMessage);
		}
	}

	private void performReady(CurrentThreadUpdate aMessage) {
		if (mAPIEventsListener != null) {
			mAPIEventsListener.onReady(aMessage);
		}
	}

	private void performMessageReceived(SystemMessage aMessage) {
		if (mAPIEventsListener != null) {
			mAPIEventsListener.onSystemMessageReceived(aMessage);
		}
	}

	private void performCurrentThreadUpdated(CurrentThreadUpdate aMessage) {
		if (mAPIEventsListener != null) {
			mAPIEventsListener.onCurrentThreadUpdated(aMessage);
		}
	}

	private void performNewMessageReceived(Message aMessage) {
		if (mAPIEventsListener != null) {
			mAPIEventsListener.onNewMessageReceived(aMessage);
		}
	}

	private void performUnreadMessagesAvailable(MessageSet aMessage) {
		if (mAPIEventsListener != null) {
			mAPIEventsListener.onUnreadMessagesAvailable(aMessage);
		}
	}

	private void performMessagesReceived(MessageSet aMessage) {
		if (mAPIEventsListener != null) {
			mAPIEventsListener.onMessagesReceived(aMessage);
		}
	}

	private void performSendPhotoResult(boolean success, Object payload) {
		if (mAPIEventsListener != null) {
			mAPIEventsListener.onSendPhotoResult(success, payload);
		}
	}
	
	private void performThreadRequestDenied(Error aMessage) {
		if (mAPIEventsListener != null) {
			mAPIEventsListener.onThreadRequestDenied(aMessage);
		}
	}
	
	/**
	 * Receives the connection's inbound events and decoded messages, updating the shared request
	 * tokens and calling the matching perform* helper.
	 */
	@ChannelPipelineCoverage("all")
	private class PhotoWorldChannelHandler extends SimpleChannelHandler {
		@Override
		public void channelConnected(ChannelHandlerContext ctx,
				ChannelStateEvent e) throws Exception {
			super.channelConnected(ctx, e);
			// From here on isConnected() is true and sendCommand writes to this channel.
			mChannel = e.getChannel();
			performConnectionEstablished();
		}

		@Override
		public void channelDisconnected(ChannelHandlerContext ctx,
				ChannelStateEvent e) throws Exception {
			super.channelDisconnected(ctx, e);
			// Pass on the Disconnect message the server sent before closing,
			// if there was one.
			performConnectionLost(mLastDisconnect);
			// Cleared so that a later disconnect with no preceding Disconnect message reports
			// null.
			mLastDisconnect = null;
		}

		@Override
		public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
				throws Exception {
			super.messageReceived(ctx, e);
			
			Object msg = e.getMessage();

			// After decoding, the object we receive is a protobuf message,
			// created from one of the registered prototypes. If we did not
			// have a message for the ID, it would just stay a simple byte
			// buffer.
			if (!(msg instanceof MessageLite)) {
				Log.e(TAG, "Received garbled message from server, skipping");
				return;
			}

			// Tell interested others about the new message.
			performProtobufMessageIncoming((MessageLite) msg);
			// Dispatch compares exact classes, so each branch handles only messages of that
			// precise generated type.
			Class<? extends Object> cls = msg.getClass();

			// Handle the individual messages
			if (cls.equals(Success.class)) {
				Success s = (Success) msg;
				// Example: an authenticate() call stores token 22838945, and a Success with
				// context 22838945 clears it and reports authentication. The branches are tried in
				// order, and a Success matching none of them is ignored.
				if (s.getContext() == mAuthContext) {
					mAuthContext = -1;
					performAuthenticated();
				}
				else if (s.getContext() == mPhotoSendContext) {
					mPhotoSendContext = -1;
					performSendPhotoResult(true, null);
				}
				else if (s.getContext() == mNewThreadRequestContext) {
					mNewThreadRequestContext = -1;
				}
			}
			
			else if (cls.equals(Error.class)) {
				Error err = (Error) msg; 
				// A match requires the error to carry a context and the field to have a pending
				// token; an error without a context always falls through to the log.
				if (err.hasContext() && mAuthContext != -1
						&& err.getContext() == mAuthContext) {
					mAuthContext = -1;
					performAuthFailed((Error) msg);
				}
				else if (err.hasContext() && mPhotoSendContext != -1
						&& err.getContext() == mPhotoSendContext) {
					mPhotoSendContext = -1;
					performSendPhotoResult(false, err);
				}
				else if (err.hasContext() && mNewThreadRequestContext != -1
						&& err.getContext() == mNewThreadRequestContext) {
					mNewThreadRequestContext = -1;
					performThreadRequestDenied(err);
				}
				else {
					// Unmatched errors are only logged and never reach the listener.
					Log.e(TAG, "Server sent unexpected error with code "
							+ err.getCode() + ", saying: \"" + err.getMessage()
							+ "\"");
				}
			}
			
			else if (cls.equals(Ping.class)) {
				// Only requests are answered, which keeps two ends from bouncing pongs back and
				// forth.
				if (! ((Ping) msg).getPong())
					sendCommand(Ping.newBuilder().setPong(true).build());
			}
			
			else if (cls.equals(SystemMessage.class)) {
				performMessageReceived((SystemMessage) msg);
			}
			
			else if (cls.equals(CurrentThreadUpdate.class)) {
				if (mInitialized)
					performCurrentThreadUpdated((CurrentThreadUpdate) msg);
				else {
					mInitialized = true;
					performReady((CurrentThreadUpdate) msg);
				}
			}
			
			else if (cls.equals(Message.class)) {
				performNewMessageReceived((Message) msg);
			}
			
			else if (cls.equals(MessageSet.class)) {
				MessageSet ms = (MessageSet) msg;
				// Only the reply to the latest requestMessages call goes to onMessagesReceived;
				// every other set, including one without a context, is treated as unread messages.
				if (ms.hasContext() && ms.getContext() == mQueryMessageContext) {
					performMessagesReceived(ms);
					mQueryMessageContext = -1;
				}
				else {
					performUnreadMessagesAvailable(ms);
				}
			}
			
			else if (cls.equals(Disconnect.class)) {
				// The server is about to close the connection; store the
				// message so we can re-emit it once we know about channel
				// disconnection.
				mLastDisconnect = (Disconnect) msg; 
			}
		}

		@Override
		public void channelClosed(ChannelHandlerContext ctx,
				ChannelStateEvent e) throws Exception {
			super.channelClosed(ctx, e);
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
				throws Exception {
			e.getCause().printStackTrace();
			// Closing a connected channel leads to channelDisconnected, which reports
			// onConnectionLost.
			e.getChannel().close();
		}
		
		// We keep the connection alive by sending pings after a specific
		// time of idle.
		@Override
		public void handleUpstream(ChannelHandlerContext ctx, ChannelEvent e)
				throws Exception {
			// Only the all-idle state triggers a ping; reader and writer idle are disabled in the
			// constructor.
			if (e instanceof IdleStateEvent) {
				if (((IdleStateEvent) e).getState().equals(IdleState.ALL_IDLE)) {
					sendCommand(Ping.newBuilder().build());
				}
			}
			// Without this call, SimpleChannelHandler would not dispatch events to
			// channelConnected, messageReceived and the other methods.
			super.handleUpstream(ctx, e);
		}
	};

	/**
	 * Receives connection, authentication and message events from PhotoWorldAPI.
	 */
	public interface APIEventsListener {
		/**
		 * Triggers for any message that came from the server. Mostly used
		 * for debugging; but possibly useful for some listeners...
		 */
		void onProtobufMessageReceived(MessageLite aMessage);

		void onConnectionEstablished();

		/**
		 * Receives the Disconnect message the server sent before closing, or null if the
		 * connection ended without one.
		 */
		void onConnectionLost(Disconnect aMessage);

		/**
		 * Called when an attempt to connect has failed.
		 */
		void onConnectionFailed();

		/**
		 * Called upon successful authentication with the server.
		 * 
		 * source of event: manually asked for by us via PhotoWorldAPI.authenticate(...)
		 */
		void onAuthenticated();

		void onAuthFailed(Error aMessage);

		/**
		 * Called only for the first CurrentThreadUpdate received on this instance.
		 */
		void onReady(CurrentThreadUpdate aMessage);

		void onSystemMessageReceived(SystemMessage aMessage);

		void onCurrentThreadUpdated(CurrentThreadUpdate aMessage);

		void onNewMessageReceived(Message aMessage);

		/**
		 * Called whenever the server sends a message set that was not
		 * requested via PhotoWorldAPI.requestMessages().
		 */
		void onUnreadMessagesAvailable(MessageSet aMessage);

		/**
		 * Called with the response of PhotoWorldAPI.requestMessages().
		 */
		void onMessagesReceived(MessageSet aMessage);

		/**
		 * Called upon result from an attempt to upload an image via
		 * PhotoWorldAPI.sendPhoto.
		 */
		void onSendPhotoResult(boolean success, Object payload);
		
		/**
		 * Called when the server answers a requestSpin() with an Error carrying its token.
		 */
		void onThreadRequestDenied(Error aMessage);
	};
}
