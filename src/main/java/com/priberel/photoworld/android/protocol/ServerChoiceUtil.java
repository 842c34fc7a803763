/*
 * Picks which server host to connect to, using a plain-text registry fetched from a URL. The first
 * call to getCurrentServer loads and sorts the host list on a background thread, then reports the
 * current host to a callback on the caller's thread. Later calls reuse the cached list. When a
 * host fails, flagCurrentServerFailed moves on to the next one. Once the list is used up, it drops
 * the cache so the next getCurrentServer fetches the registry again.
 */
package com.priberel.photoworld.android.protocol;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ServerChoiceUtil implements IServerChoiceUtil {

    private String mUrl;
    /**
     * The sorted host list. It is null before the first load, after reset, and when the last load
     * failed or hit downtime.
     */
    private ArrayList<Host> mHosts;
    /**
     * Index into mHosts of the host being tried; it stays -1 until the first host is handed out.
     */
    private int mCurrentHostIndex = -1;
    private boolean mIsDowntime;

    public static class Host {
        int priority;
        /**
         * A random tie-breaker drawn at parse time, so hosts with equal priority come out in a
         * fresh random order on each load.
         */
        double random;
        String host;
    }

    public ServerChoiceUtil(String url) {
        mUrl = url;
        reset();
    }

    public void getCurrentServer(final OnGetServerResult callback) {
        // new Handler() binds to the calling thread's Looper. So this method must be called from a
        // thread that has one, and the callback then runs there rather than on the loader thread.
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                getCurrentServerDone(callback);
            }
        };

        if (mHosts == null) {
            new Thread() {
                public void run() {
                    // The network fetch runs off the caller's thread. The empty message only wakes
                    // the handler, and its what value is never read.
                    mHosts = loadAndParse();
                    handler.sendEmptyMessage(1);
                }
            }.start();
        } else {
            getCurrentServerDone(callback);
        }
    }

    private void getCurrentServerDone(OnGetServerResult callback) {
        if (mHosts == null) {
            // A null list means the load failed or the registry signalled downtime; mIsDowntime
            // tells the callback which of the two it was.
            callback.onError(mIsDowntime);
        } else if (mHosts.size() == 0) {
            callback.onError(false);
        } else {
            if (mCurrentHostIndex == -1)
                mCurrentHostIndex = 0;
            callback.onReady(mHosts.get(mCurrentHostIndex).host, null);
        }
    }

    public boolean flagCurrentServerFailed() {
        if (mHosts != null) {
            // Example with three hosts: the index goes from 0 to 1, then to 2, returning true each
            // time. The next call makes it 3, which is not below the size, so the cache is reset
            // and false is returned.
            mCurrentHostIndex++;
            if (mCurrentHostIndex < mHosts.size())
                return true;
        }

        // Reset, start from the beginning.
        reset();
        return false;
    }

    public void reset() {
        mHosts = null;
        mIsDowntime = false;
        mCurrentHostIndex = -1;
    }

    private ArrayList<Host> loadAndParse() {
        try {
            URL url = new URL(mUrl);
            InputStream conn = (InputStream) url.getContent();
            if (conn == null)
                throw new IOException();
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(conn), 400);
            String line;
            mIsDowntime = false;
            ArrayList<Host> hosts = new ArrayList<Host>();
            while (true) {
                line = in.readLine();
                if (line == null)
                    break;
                // Blank lines and lines starting with # are skipped.
                if (line.equals("") || line.startsWith("#"))
                    continue;
                // A line starting with ! anywhere aborts the whole load and throws away the hosts
                // parsed so far, even valid lines that came before it.
                if (line.startsWith("!")) {
                    mIsDowntime = true;
                    return null;
                }
                // A valid line is a priority and a host separated by a single space, such as "10
                // host". Any other number of parts, or a priority that is not an integer, is
                // logged and skipped.
                String[] parts = line.split(" ");
                try {
                    if (parts.length != 2)
                        throw new NumberFormatException();
                    int priority = Integer.parseInt(parts[0]);
                    Host host = new Host();
                    host.host = parts[1];
                    host.priority = priority;
                    host.random = Math.random();
                    hosts.add(host);
                } catch (NumberFormatException e) {
                    Log.e("PhotoWorld",
                        "Server registry contains invalid line: \""
                        + line + "\"", e);
                }
            }
            if (hosts.size() == 0)
                Log.e("PhotoWorld", "Server registry is empty");
            // Highest priority first; equal priorities in random order.
            Collections.sort(hosts, new Comparator<Host>() {
                public int compare(Host h1, Host h2) {
                    // Negating the priority comparison puts higher numbers first. For example,
                    // priorities 5, 10, 10 sort as the two 10s in random order, then 5.
                    return (h1.priority == h2.priority) ?
                        Double.valueOf(h1.random).compareTo(h2.random) :
                        -Integer.valueOf(h1.priority).compareTo(h2.priority);
                }
            });
            return hosts;
        } catch (NullPointerException e) {
            Log.e("PhotoWorld", "Failed to load server registry", e);
        } catch (IOException e) {
            Log.e("PhotoWorld", "Failed to load server registry", e);
        }
        return null;
    }

}
