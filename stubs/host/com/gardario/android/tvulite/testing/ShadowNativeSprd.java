/*
 * Stand-in for libPStream, the maker's native stream client behind NativeSprd, which cannot be
 * had. It keeps the state the calls give it: initialised, the stream URL it was started with,
 * and a loopback port it opened for the player. While streaming, the status polls report
 * buffering (50 %, 100 %), then "launch player".
 */
package com.gardario.android.tvulite.testing;

import com.gardario.android.jni.NativeSprd;
import com.gardario.android.jni.StreamStatus;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(NativeSprd.class)
public class ShadowNativeSprd {
    private boolean initialised;
    private String userPath;
    private String url;
    private ServerSocket relay;
    private int polls;

    @Implementation
    protected static void __staticInitializer__() {
        // no System.loadLibrary("PStream")
        ReflectionHelpers.setStaticField(NativeSprd.class, "TAG", "NativeSprd");
    }

    @Implementation
    protected boolean InitStream(String userPath, byte[] mac) {
        this.userPath = userPath;
        initialised = mac != null && mac.length == 6;
        return initialised;
    }

    @Implementation
    protected boolean StartStreaming(String url) throws IOException {
        if (!initialised) {
            return false;
        }
        StopStreaming();
        relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        this.url = url;
        polls = 0;
        return true;
    }

    @Implementation
    protected void StopStreaming() throws IOException {
        if (relay != null) {
            relay.close();
        }
        relay = null;
        url = null;
    }

    @Implementation
    protected void UninitStream() {
        initialised = false;
    }

    @Implementation
    protected void SetStreamUserID(long userId) {}

    @Implementation
    protected int GetPlayPort() {
        return relay == null ? 0 : relay.getLocalPort();
    }

    @Implementation
    protected boolean GetStreamStatus(StreamStatus status) {
        int code = NativeSprd.STATUS_CHANNEL_NONE;
        int param = 0;
        if (url != null && polls < 2) {
            code = NativeSprd.STATUS_CHANNEL_BUFFERING;
            param = 50 * ++polls;
        } else if (url != null) {
            code = NativeSprd.STATUS_CHANNEL_LAUNCHPLAYER;
        }
        ReflectionHelpers.setField(status, "status", code);
        ReflectionHelpers.setField(status, "param", param);
        return true;
    }

    /** The stream URL it was started with, or null when not streaming. */
    public String streamingUrl() {
        return url;
    }

    public String userPath() {
        return userPath;
    }

    /** The loopback port it opened for the player, or 0. */
    public int port() {
        return GetPlayPort();
    }
}
