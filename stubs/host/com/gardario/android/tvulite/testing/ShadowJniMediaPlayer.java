/*
 * Stand-in for libmediaplayer, the maker's native renderer behind jni.MediaPlayer, which cannot be
 * had. It records what it was told: the surface to draw on and the URL it plays.
 */
package com.gardario.android.tvulite.testing;

import com.gardario.android.jni.GLMySurfaceView;
import com.gardario.android.jni.MediaPlayer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaPlayer.class)
public class ShadowJniMediaPlayer {
    /** The URL being played, or null. */
    public static String playing;
    /** The surface it draws on, or null. */
    public static GLMySurfaceView surface;

    @Implementation
    protected static void __staticInitializer__() {
        // no System.loadLibrary("mediaplayer")
        ReflectionHelpers.setStaticField(MediaPlayer.class, "TAG", "MediaPlayer");
    }

    @Implementation
    protected static void nativeInitDraw(GLMySurfaceView view) {
        surface = view;
    }

    @Implementation
    protected static void nativeEndDraw() {
        surface = null;
    }

    @Implementation
    protected static void start(String url, int width, int height) {
        playing = url;
    }

    @Implementation
    protected static void stop() {
        playing = null;
    }

    @Implementation
    protected static void resize(int width, int height) {}

    @Implementation
    protected static void zoom() {}

    @Resetter
    public static void reset() {
        playing = null;
        surface = null;
    }
}
