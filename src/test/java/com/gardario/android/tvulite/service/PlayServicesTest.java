/*
 * Exercises DownloadService, YuMeDynamicPrerollPlaylistHandler and SprdService under Robolectric,
 * with StubServer serving the ad file and ShadowNativeSprd in place of the native stream client.
 * The ad test takes the download binder straight from onBind and waits for the background download
 * with HostServices.idleUntil, which leaves the looper clock where it is. The stream test instead
 * advances the main looper's clock with idleFor so that the service's status polls run, records
 * each status callback as a pair, and compares the flattened pairs with flat.
 */
package com.gardario.android.tvulite.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import com.gardario.android.ad.yume.YuMeDynamicPrerollPlaylistHandler;
import com.gardario.android.jni.NativeSprd;
import com.gardario.android.tvulite.testing.HostServices;
import com.gardario.android.tvulite.testing.ShadowNativeSprd;
import com.gardario.android.tvulite.testing.StubServer;
import com.gardario.android.tvulite.utility.SecurityUtil;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** What the play job rests on: the ad cache, the playlist rule and the stream service's states. */
@RunWith(RobolectricTestRunner.class)
public class PlayServicesTest {
    /**
     * Its MD5 is the prefix of every cached copy's name; the stub counts requests for its path.
     */
    static final String AD_URL = "http://ads.adnetwork.example/preroll/ad.3gp";

    /**
     * The content is all zeros, so copies differ only in length.
     */
    static File write(File dir, String name, int size) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    @Test
    public void adCacheKeepsOneCompleteCopyOrDownloads() throws Exception {
        StubServer stub = StubServer.startForApp();
        // Calling onBind on a built service hands back the binder at once, with no bindService
        // round trip.
        IDownloadService download = IDownloadService.Stub.asInterface(Robolectric.buildService(DownloadService.class)
                .create().get().onBind(new Intent(IDownloadService.class.getName())));
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ads");
        // A cached copy is named MD5(url) + MD5(n) and counts as complete when its length is n: 7
        // bytes under MD5("7") is complete, while 5 bytes under MD5("9") is not.
        String hash = SecurityUtil.md5Encrypt(AD_URL);

        assertNull(download.download(AD_URL, dir.getPath())); // not there yet: downloaded in the background
        File done = new File(dir, hash + SecurityUtil.md5Encrypt("3000"));
        assertTrue(HostServices.idleUntil(done::exists, 10000));
        // The second call finds the finished copy and returns its path, so the stub still counts
        // only one request.
        assertEquals(done.getAbsolutePath(), download.download(AD_URL, dir.getPath()));
        assertEquals(1, stub.hits("/preroll/ad.3gp"));

        // a second complete copy is removed, an incomplete one is not used
        write(dir, hash + SecurityUtil.md5Encrypt("7"), 7);
        File partial = write(dir, hash + SecurityUtil.md5Encrypt("9"), 5);
        String kept = download.download(AD_URL, dir.getPath());
        // The 3000-byte and 7-byte copies were both complete and one is gone; the two files left
        // are the kept copy and the partial one. Which complete copy survives is not asserted.
        assertEquals(2, dir.list().length);
        assertTrue(new File(kept).exists());
        assertTrue(partial.exists());
        stub.stop();
    }

    @Test
    public void playlistWithoutA3gppUrlHasNoAd() {
        String xml = "<playlist><quicktime_streaming_url>http://x/ad.mov</quicktime_streaming_url>"
                + "<impressiontracker>http://x/t</impressiontracker></playlist>";
        // Only a QuickTime URL is present, so parse yields null.
        assertNull(new YuMeDynamicPrerollPlaylistHandler().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void streamServiceReportsStatusesAndIsReadyOnlyAfterLaunch() throws Exception {
        // Clearing the static client makes the instance read back below the one this service
        // created, not one left by an earlier test.
        ReflectionHelpers.setStaticField(NativeSprd.class, "sprd", null);
        // The shadow initialises only with a six-byte MAC, and StartStreaming fails without
        // initialisation.
        Intent bind = new Intent(ISprdService.class.getName()).putExtra("EXTRA_USERPATH", "/data/tv")
                .putExtra("EXTRA_MACADDR", new byte[] {0, 1, 2, 3, 4, 5});
        SprdService service = Robolectric.buildService(SprdService.class, bind).create().get();
        ISprdService sprd = ISprdService.Stub.asInterface(service.onBind(bind));
        List<int[]> statuses = new ArrayList<>();
        sprd.registerCallback(new ISprdServiceCallback.Stub() {
            @Override
            public void onStreamStatusChange(int status, int param) {
                statuses.add(new int[] {status, param});
            }
        });
        ShadowNativeSprd stream = Shadow.extract(ReflectionHelpers.getStaticField(NativeSprd.class, "sprd"));
        assertEquals("/data/tv", stream.userPath());

        // The shadow reports buffering 50, then buffering 100, then launch player. At 2000 ms only
        // the buffering statuses have arrived; by 3000 ms launch player has arrived and the
        // service is ready. Statuses 1 and 2 in the expected pairs are these codes.
        assertTrue(sprd.startStreaming("tvup://host:3940/7.0.0.0"));
        idleFor(2000);
        assertFalse(sprd.isReady());
        idleFor(1000);
        assertTrue(sprd.isReady());
        assertEquals(stream.port(), sprd.getPlayPort());
        assertArrayEquals(new int[] {1, 50, 1, 100, 2, 0}, flat(statuses));
        // the same channel again (the player after the ad) keeps the running stream
        int port = stream.port();
        assertTrue(sprd.startStreaming("tvup://host:3940/7.0.0.0"));
        // The shadow opens a new socket on every StartStreaming, so an unchanged port shows the
        // stream was not restarted.
        assertEquals(port, stream.port());
        assertTrue(sprd.isReady());

        // the stream ends: the service reports it and a new stream can start
        NativeSprd client = ReflectionHelpers.getStaticField(NativeSprd.class, "sprd");
        // Stopping the native client directly clears its URL, so the next poll reports none with
        // 0, the {0, 0} pair.
        client.stopStreaming();
        statuses.clear();
        idleFor(1000);
        assertArrayEquals(new int[] {0, 0}, flat(statuses));
        assertFalse(sprd.isReady());
        assertTrue(sprd.startStreaming("tvup://host:3940/8.0.0.0"));
        assertEquals("tvup://host:3940/8.0.0.0", stream.streamingUrl());

        // Destroying the service stops the stream, which clears the shadow's URL.
        service.onDestroy();
        assertNull(stream.streamingUrl());
    }

    static void idleFor(long millis) {
        // Unlike HostServices.idleUntil, this moves the looper clock forward, so delayed messages
        // within the span run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static int[] flat(List<int[]> pairs) {
        // For example, [1, 50] and [1, 100] become [1, 50, 1, 100].
        return pairs.stream().flatMapToInt(java.util.Arrays::stream).toArray();
    }
}
