// Stand-in for the game server, which is not part of this project: a plain server that lets the
// app's own code run. It speaks PhotoWorldAPI's wire format (4-byte body length, 2-byte type id
// from ProtobufMessageDb, protobuf body), keeps its users and messages in memory and computes every
// answer from what the clients sent.
// Run: java -cp <classes and dependencies> com.priberel.photoworld.server.StandInServer [port [capacity]]
package com.priberel.photoworld.server;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.priberel.photoworld.android.protocol.ProtobufDecoder;
import com.priberel.photoworld.android.protocol.ProtobufEncoder;
import com.priberel.photoworld.android.protocol.ProtocolBuffers.*;
import com.priberel.photoworld.android.protocol.ProtocolBuffers.Error;
import com.priberel.photoworld.android.protocol.ProtocolBuffers.CurrentThreadUpdate.UserThreadStatus;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineCoverage;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class StandInServer {

    static class User {
        long id;
        String name, password;
        ProfileData.Builder profile = ProfileData.newBuilder();
        Channel channel;
        long threadId;
        UserThreadStatus status = UserThreadStatus.REMOVED_OR_NONE;
        User previous, next;
        int iteration;
        UserState state, beforeUpload;
    }

    static class Msg {
        long id;
        User from, to;
        String text;
        Integer rating;
        byte[] photo;
        boolean seen, read, deleted, flagged;
    }

    private final int mCapacity;
    private final Map<String, User> mUsers = new LinkedHashMap<String, User>();
    private final Map<Channel, User> mOnline = new LinkedHashMap<Channel, User>();
    private final Map<Long, Msg> mMessages = new LinkedHashMap<Long, Msg>();
    private final List<Channel> mChannels = new ArrayList<Channel>();
    private final Map<Channel, ClientInfo> mClients = new LinkedHashMap<Channel, ClientInfo>();
    private long mNextId = 1;
    private Channel mServerChannel;
    private ServerBootstrap mBootstrap;

    public StandInServer(int port, int capacity) {
        mCapacity = capacity;
        mBootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(
                Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        mBootstrap.setPipelineFactory(new ChannelPipelineFactory() {
            public ChannelPipeline getPipeline() {
                ChannelPipeline pipeline = Channels.pipeline();
                pipeline.addLast("frameDecoder", new LengthFieldBasedFrameDecoder(1048576, 0, 4, 2, 4));
                pipeline.addLast("protobufDecoder", new ProtobufDecoder());
                pipeline.addLast("protobufEncoder", new ProtobufEncoder());
                pipeline.addLast("handler", new Handler());
                return pipeline;
            }
        });
        mServerChannel = mBootstrap.bind(new InetSocketAddress("127.0.0.1", port));
    }

    public void stop() {
        mServerChannel.close().awaitUninterruptibly();
        List<Channel> open;
        List<ChannelFuture> notices = new ArrayList<ChannelFuture>();
        synchronized (this) {
            for (Channel c : mOnline.keySet())
                notices.add(c.write(SystemMessage.newBuilder().setTitle("Server shutdown")
                        .setMessage("The game server goes down now.").setImportant(true).build()));
            open = new ArrayList<Channel>(mChannels);
        }
        for (ChannelFuture f : notices)
            f.awaitUninterruptibly();
        for (Channel c : open)
            c.close().awaitUninterruptibly();
        // Ends the accepting thread, which only then lets go of the port.
        mBootstrap.releaseExternalResources();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9718;
        int capacity = args.length > 1 ? Integer.parseInt(args[1]) : 100;
        new StandInServer(port, capacity);
        System.out.println("Stand-in game server listening on 127.0.0.1:" + port);
    }

    @ChannelPipelineCoverage("one")
    private class Handler extends SimpleChannelHandler {
        @Override
        public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
            synchronized (StandInServer.this) {
                mChannels.add(e.getChannel());
                if (mOnline.size() >= mCapacity) {
                    e.getChannel().write(Disconnect.newBuilder().setReason(1).setMessage(0).build())
                            .addListener(ChannelFutureListener.CLOSE);
                }
            }
        }

        @Override
        public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
            synchronized (StandInServer.this) {
                mChannels.remove(e.getChannel());
                mClients.remove(e.getChannel());
                User u = mOnline.remove(e.getChannel());
                if (u != null)
                    u.channel = null;
            }
        }

        @Override
        public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
            synchronized (StandInServer.this) {
                handle(e.getChannel(), e.getMessage());
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
            e.getCause().printStackTrace();
            e.getChannel().close();
        }
    }

    private void send(User u, MessageLite m) {
        if (u != null && u.channel != null)
            u.channel.write(m);
    }

    private Error error(long context, int code, String text) {
        return Error.newBuilder().setContext(context).setCode(code).setMessage(text).build();
    }

    private UserData userData(User u) {
        return UserData.newBuilder().setId(u.id).setData(u.profile.clone().clearContext()).build();
    }

    private void sendThread(User u, boolean flag) {
        CurrentThreadUpdate.Builder b = CurrentThreadUpdate.newBuilder()
                .setThreadId(u.threadId).setStatus(u.status).setFlag(flag);
        if (u.previous != null)
            b.setPrevious(userData(u.previous));
        if (u.next != null)
            b.setNext(userData(u.next));
        if (u.iteration > 0)
            b.setIteration(u.iteration);
        send(u, b.build());
    }

    private void setThread(User u, long threadId, UserThreadStatus status, User previous, User next) {
        u.threadId = threadId;
        u.status = status;
        u.previous = previous;
        u.next = next;
    }

    private Message asMessage(Msg m, boolean withSender) {
        Message.Builder b = Message.newBuilder().setId(m.id).setHasPhoto(m.photo != null)
                .setIsRead(m.read).setWasSeen(m.seen);
        if (withSender)
            b.setSender(m.from.profile.clone().clearContext().clearLat().clearLong());
        if (m.text != null)
            b.setMessage(m.text);
        if (m.rating != null)
            b.setRating(m.rating);
        return b.build();
    }

    private Msg newMessage(User from, User to) {
        Msg m = new Msg();
        m.id = mNextId++;
        m.from = from;
        m.to = to;
        mMessages.put(m.id, m);
        return m;
    }

    private void handle(Channel channel, Object message) {
        if (message instanceof AttemptAuth) {
            login(channel, (AttemptAuth) message);
            return;
        }
        User u = mOnline.get(channel);
        if (message instanceof Ping) {
            if (!((Ping) message).getPong())
                channel.write(Ping.newBuilder().setPong(true).build());
        }
        else if (message instanceof Disconnect)
            channel.close();
        else if (message instanceof ClientInfo)
            mClients.put(channel, (ClientInfo) message);
        else if (u == null)
            return;
        else if (message instanceof UserState) {
            if (((UserState) message).getState() == UserState.State.UPLOADING)
                u.beforeUpload = u.state;
            u.state = (UserState) message;
        }
        else if (message instanceof ProfileData)
            profile(u, (ProfileData) message);
        else if (message instanceof RequestUserData)
            send(u, UserData.newBuilder().setData(u.profile.clone().clearContext()).build());
        else if (message instanceof CentralPage)
            send(u, CentralPage.newBuilder().setContext(((CentralPage) message).getContext())
                    .setContent(centralPage()).setMimetype("text/html").setEncoding("utf-8").build());
        else if (message instanceof RequestNewThread) {
            long context = ((RequestNewThread) message).getContext();
            if (mOnline.size() < 2) {
                send(u, error(context, 4, "Nobody else is online right now."));
                return;
            }
            setThread(u, mNextId++, UserThreadStatus.SPINNING, null, null);
            send(u, Success.newBuilder().setContext(context).build());
            sendThread(u, false);
        }
        else if (message instanceof SpinResult)
            spin(u, (SpinResult) message);
        else if (message instanceof Success) {
            User spinner = u.previous;
            if (u.status != UserThreadStatus.CONFIRM_MAKING_PHOTO || spinner == null)
                return;
            setThread(u, u.threadId, UserThreadStatus.MAKING_PHOTO, spinner, null);
            setThread(spinner, spinner.threadId, UserThreadStatus.WAITING_FOR_PHOTO, null, u);
            sendThread(u, false);
            sendThread(spinner, false);
        }
        else if (message instanceof ThreadLeave)
            leave(u);
        else if (message instanceof PhotoResult)
            photo(u, (PhotoResult) message);
        else if (message instanceof Photo) {
            Msg m = mMessages.get(((Photo) message).getMessageId());
            if (m != null && m.photo != null && m.to == u)
                send(u, Photo.newBuilder().setMessageId(m.id).setData(ByteString.copyFrom(m.photo)).build());
        }
        else if (message instanceof RequestMessages) {
            RequestMessages r = (RequestMessages) message;
            MessageSet.Builder b = MessageSet.newBuilder().setContext(r.getContext());
            for (long id : r.getMessageIdsList()) {
                Msg m = mMessages.get(id);
                if (m != null && m.to == u)
                    b.addMessage(asMessage(m, true));
            }
            send(u, b.build());
        }
        else if (message instanceof SendMessage)
            reply(u, (SendMessage) message);
        else if (message instanceof UpdateMessages) {
            UpdateMessages r = (UpdateMessages) message;
            for (long id : r.getMarkSeenList()) if (mine(u, id)) mMessages.get(id).seen = true;
            for (long id : r.getMarkReadList()) if (mine(u, id)) mMessages.get(id).read = true;
            for (long id : r.getDeleteList()) if (mine(u, id)) mMessages.get(id).deleted = true;
            for (long id : r.getFlagList()) if (mine(u, id)) mMessages.get(id).flagged = true;
        }
    }

    private boolean mine(User u, long messageId) {
        Msg m = mMessages.get(messageId);
        return m != null && m.to == u;
    }

    private void login(Channel channel, AttemptAuth a) {
        User u = mUsers.get(a.getName());
        String password = a.hasPassword() ? a.getPassword() : null;
        if (a.getIsRegister()) {
            if (u != null) {
                channel.write(error(a.getContext(), 1, "That name is taken."));
                return;
            }
            u = addUser(a.getName(), password);
        }
        else if (password != null) {
            if (u == null || !password.equals(u.password)) {
                channel.write(error(a.getContext(), 2, "Wrong name or password."));
                return;
            }
        }
        else if (u == null)
            u = addUser(a.getName(), null);
        else if (u.password != null) {
            channel.write(error(a.getContext(), 2, "Wrong name or password."));
            return;
        }
        if (u.channel != null)
            mOnline.remove(u.channel);
        u.channel = channel;
        mOnline.put(channel, u);
        if (a.hasUpdate())
            location(u, a.getUpdate());
        send(u, Success.newBuilder().setContext(a.getContext()).build());
        sendThread(u, false);
        // A player without a thread is invited to spin when someone else is there to be found.
        if (u.status == UserThreadStatus.REMOVED_OR_NONE && mOnline.size() > 1) {
            setThread(u, mNextId++, UserThreadStatus.SPINNING, null, null);
            sendThread(u, true);
        }
        StringBuilder who = new StringBuilder();
        for (User o : mOnline.values())
            who.append(who.length() > 0 ? ", " : "").append(o.profile.getNickname());
        send(u, SystemMessage.newBuilder().setTitle("Welcome, " + u.profile.getNickname())
                .setMessage(mOnline.size() + " online: " + who).setImportant(false).build());
        MessageSet.Builder unread = MessageSet.newBuilder();
        for (Msg m : mMessages.values())
            if (m.to == u && !m.read && !m.deleted)
                unread.addMessageIds(m.id);
        if (unread.getMessageIdsCount() > 0)
            send(u, unread.build());
    }

    private User addUser(String name, String password) {
        User u = new User();
        u.id = mNextId++;
        u.name = name;
        u.password = password;
        u.profile.setNickname(name.length() > 12 ? name.substring(0, 12) : name);
        mUsers.put(name, u);
        return u;
    }

    private void location(User u, ProfileData p) {
        if (p.hasLat() && p.hasLong())
            u.profile.setLat(p.getLat()).setLong(p.getLong());
    }

    private void profile(User u, ProfileData p) {
        location(u, p);
        if (!p.hasContext())
            return;
        if (!p.hasNickname() || p.getNickname().trim().equals("")) {
            send(u, error(p.getContext(), 3, "A nickname is needed."));
            return;
        }
        u.profile.setNickname(p.getNickname());
        if (p.hasBio())
            u.profile.setBio(p.getBio());
        if (p.hasAvatar())
            u.profile.setAvatar(p.getAvatar());
        send(u, Success.newBuilder().setContext(p.getContext()).build());
    }

    /** The peer is the other online user whose bearing from the spinner is nearest the direction. */
    private void spin(User u, SpinResult s) {
        if (u.status != UserThreadStatus.SPINNING)
            return;
        User peer = null;
        double best = Double.MAX_VALUE;
        for (User o : mOnline.values()) {
            if (o == u || o == u.previous && mOnline.size() > 2)
                continue;
            double diff = 0;
            if (s.hasDirection()) {
                double bearing = Math.toDegrees(Math.atan2(
                        (o.profile.getLong() - u.profile.getLong()) * Math.cos(Math.toRadians(u.profile.getLat())),
                        o.profile.getLat() - u.profile.getLat()));
                diff = Math.abs(((bearing - s.getDirection()) % 360 + 540) % 360 - 180);
            }
            if (diff < best) {
                best = diff;
                peer = o;
            }
        }
        if (peer == null)
            return;
        setThread(u, u.threadId, UserThreadStatus.WAITING_FOR_PEER, null, peer);
        setThread(peer, u.threadId, UserThreadStatus.CONFIRM_MAKING_PHOTO, u, null);
        peer.iteration = u.iteration + 1;
        sendThread(u, false);
        sendThread(peer, false);
    }

    private void leave(User u) {
        User spinner = u.previous, peer = u.next;
        if (u.status == UserThreadStatus.CONFIRM_MAKING_PHOTO || u.status == UserThreadStatus.MAKING_PHOTO) {
            if (spinner != null && spinner.next == u) {
                setThread(spinner, spinner.threadId, UserThreadStatus.WAITING_FOR_PEER, null, null);
                sendThread(spinner, false);
            }
        }
        else if (peer != null && peer.previous == u) {
            setThread(peer, peer.threadId, UserThreadStatus.REMOVED_OR_NONE, null, null);
            sendThread(peer, false);
        }
        setThread(u, u.threadId, UserThreadStatus.REMOVED_OR_NONE, null, null);
        sendThread(u, false);
    }

    private void photo(User u, PhotoResult p) {
        if (u.state != null && u.state.getState() == UserState.State.UPLOADING)
            u.state = u.beforeUpload;
        User spinner = u.previous;
        if (u.status != UserThreadStatus.MAKING_PHOTO || spinner == null) {
            send(u, error(p.getContext(), 5, "You are not asked for a photo."));
            return;
        }
        Msg m = newMessage(u, spinner);
        m.photo = p.getPhoto().toByteArray();
        send(u, Success.newBuilder().setContext(p.getContext()).build());
        send(spinner, asMessage(m, true));
        setThread(spinner, spinner.threadId, UserThreadStatus.REMOVED_OR_NONE, null, null);
        sendThread(spinner, true);
        setThread(u, u.threadId, UserThreadStatus.SPINNING, spinner, null);
        sendThread(u, false);
    }

    private void reply(User u, SendMessage s) {
        Msg original = mMessages.get(s.getResponseTo());
        if (original == null || original.to != u)
            return;
        Msg m = newMessage(u, original.from);
        if (s.hasText())
            m.text = s.getText();
        if (s.hasRating())
            m.rating = s.getRating();
        send(original.from, asMessage(m, true));
    }

    private String centralPage() {
        StringBuilder html = new StringBuilder("<html><body><h1>Players</h1><ul>");
        for (User o : mUsers.values()) {
            int photos = 0;
            for (Msg m : mMessages.values())
                if (m.from == o && m.photo != null)
                    photos++;
            html.append("<li>").append(o.profile.getNickname().replace("<", "&lt;"))
                    .append(o.channel == null ? "" : " (online" + (o.state == null ? "" : ", "
                            + o.state.getState().name().toLowerCase()) + ")").append(": ")
                    .append(o.status.name().toLowerCase().replace('_', ' '))
                    .append(", ").append(photos).append(" photos sent</li>");
        }
        return html.append("</ul></body></html>").toString();
    }
}
