/*
 * Drives playback from the channel list under Robolectric against a local stub server, building
 * each next activity by hand from the intent the previous one started: ChannelActivity, then
 * PrerollAdActivity, then PlayerActivity. Time moves only when a test advances the paused main
 * looper, so countdowns and the lite limit can be checked on either side of their exact
 * boundaries. setUp signs out, clears the static NativeSprd instance and waits for real channel
 * rows, and tearDown destroys the list and stops the server. The stored ad sits in the cache
 * directory under a name made of two md5 hashes, and its existence shows whether the ad was
 * downloaded.
 */
package com.gardario.android.tvulite.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.gardario.android.jni.NativeSprd;
import com.gardario.android.tvulite.R;
import com.gardario.android.tvulite.provider.DataProvider;
import com.gardario.android.tvulite.service.AccountManager;
import com.gardario.android.tvulite.testing.HostServices;
import com.gardario.android.tvulite.testing.ShadowJniMediaPlayer;
import com.gardario.android.tvulite.testing.ShadowNativeSprd;
import com.gardario.android.tvulite.testing.StubServer;
import com.gardario.android.tvulite.utility.SecurityUtil;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Play: from a tap on a channel through the preroll ad (or ad break) to the player. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    /**
     * Used only to build the cache file name of the stored ad; no test fetches this URL itself.
     */
    static final String AD_URL = "http://ads.adnetwork.example/preroll/ad.3gp";
    /**
     * Started fresh in each setUp and stopped in tearDown, so hit counts start at zero in every
     * test.
     */
    StubServer stub;
    Context app = RuntimeEnvironment.getApplication();
    ActivityController<ChannelActivity> channels;

    @Before
    public void setUp() throws Exception {
        // Signing out puts each test in the lite state; only the full-version test signs in, and
        // tearDown signs out again.
        AccountManager.signout(app);
        // Clearing the static instance makes stream() return the instance created by this test's
        // playback rather than one left by an earlier test.
        ReflectionHelpers.setStaticField(NativeSprd.class, "sprd", null);
        stub = StubServer.startForApp();
        channels = Robolectric.buildActivity(ChannelActivity.class).setup();
        ListView list = channels.get().getListView();
        // The list fills asynchronously from the stub server, and footers count toward getCount,
        // so a count above the footer count means at least one channel row exists; setup fails if
        // none appears within 15 s.
        assertTrue(HostServices.idleUntil(() -> list.getCount() > list.getFooterViewsCount(), 15000));
    }

    @After
    public void tearDown() {
        // Walks the lifecycle down so the activity is torn down before the server it talks to
        // stops.
        channels.pause().stop().destroy();
        stub.stop();
        AccountManager.signout(app);
    }

    /**
     * Advances the paused main looper's clock by the given milliseconds and runs everything due in
     * that span.
     */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps the list row at the position; the intent it started, or null. */
    Intent tap(int position) {
        ListView list = channels.get().getListView();
        // Clicks the row's child view at the position, so the row must already be laid out on
        // screen.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idleFor(10);
        // getNextStartedActivity consumes the intent it returns, so a later call sees only intents
        // started after this one.
        return shadowOf(channels.get()).getNextStartedActivity();
    }

    static AlertDialog dialog() {
        // Returns null when no dialog has been shown, and fails with a ClassCastException if the
        // latest dialog is not an AlertDialog.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** The host creates the surface of a SurfaceView. */
    static void surfaceCreated(Activity activity, int id) {
        // The test environment never creates surfaces by itself, so this calls every registered
        // callback's surfaceCreated the way the host would.
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) activity.findViewById(id)).getFakeSurfaceHolder();
        // Iterates over a copy because a callback may add or remove callbacks while it runs.
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
            cb.surfaceCreated(holder);
        }
    }

    static ShadowNativeSprd stream() {
        // Reads the instance the app keeps in a static field once a stream starts; setUp cleared
        // it to null.
        NativeSprd sprd = ReflectionHelpers.getStaticField(NativeSprd.class, "sprd");
        return Shadow.extract(sprd);
    }

    boolean isFavourite(long chid) {
        // Asks the provider's vchannels view for the channel's row with fav above zero; exactly
        // one row means it is a favourite, and try-with-resources closes the cursor.
        try (Cursor c = app.getContentResolver().query(Uri.withAppendedPath(DataProvider.CONTENT_URI,
                "tvudb/q/vchannels"), null, "_id = ? AND fav > 0", new String[] {String.valueOf(chid)}, null)) {
            return c.getCount() == 1;
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void freeChannelPlaysAfterTheAdBreakThenAfterTheStoredAd() throws Exception {
        // A lite user's tap on a free channel shows a dialog instead of starting an activity, so
        // tap returns null.
        assertNull(tap(0));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Try
        idleFor(10);
        Intent toAd = shadowOf(channels.get()).getNextStartedActivity();
        assertEquals(PrerollAdActivity.class.getName(), toAd.getComponent().getClassName());
        String url = "tvup://ps1.vendor.example:3940/101.0.0.0";
        assertEquals(url, toAd.getStringExtra("INTENT_KEY_URL"));

        // first play: the ad is only stored, and the ad break counts down 20 s
        ActivityController<PrerollAdActivity> ad = Robolectric.buildActivity(PrerollAdActivity.class, toAd).setup();
        idleFor(10);
        // By the time setup has run, the ad activity has already started the stream on the URL
        // from the intent.
        assertEquals(url, stream().streamingUrl());
        // No ad is stored yet, so once the surface exists the activity shows the countdown pane
        // while the ad downloads in the background.
        surfaceCreated(ad.get(), R.id.preroll);
        View pane = ad.get().findViewById(R.id.preroll_countdown_pane);
        assertTrue(HostServices.idleUntil(() -> pane.getVisibility() == View.VISIBLE, 10000));
        File stored = new File(app.getCacheDir(), SecurityUtil.md5Encrypt(AD_URL) + SecurityUtil.md5Encrypt("3000"));
        assertTrue(HostServices.idleUntil(stored::exists, 10000));
        // The break lasts 20 s: after 19 000 ms the activity is still open, and the next 1 000 ms
        // finishes it.
        idleFor(19000);
        assertFalse(ad.get().isFinishing());
        idleFor(1000);
        assertTrue(ad.get().isFinishing());
        // This intent is kept for the player section at the end of the test.
        Intent toPlayer = shadowOf(ad.get()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), toPlayer.getComponent().getClassName());
        ad.pause().stop().destroy();

        // second play: the stored ad plays with its trackers, and its end opens the player
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stored.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The same intent is reused; the 5000 ms media info registered above lets the shadow
        // player prepare the stored file.
        ad = Robolectric.buildActivity(PrerollAdActivity.class, toAd).setup();
        idleFor(10);
        surfaceCreated(ad.get(), R.id.preroll);
        MediaPlayer player = ReflectionHelpers.getField(ad.get(), "mPlayer");
        ShadowMediaPlayer shadowPlayer = shadowOf(player);
        assertTrue(HostServices.idleUntil(shadowPlayer::isPrepared, 10000));
        // The shadow player never reports a picture size, so the test calls the listener itself;
        // after this the single impression hit is expected.
        ad.get().onVideoSizeChanged(player, 320, 240); // the decoder reports the picture size
        assertTrue(HostServices.idleUntil(() -> stub.hits("/track/impression") == 1, 5000));
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(stored.getAbsolutePath()), shadowPlayer.getDataSource());
        // a pause stops the ad; back again, the same ad goes on
        ad.pause();
        assertFalse(player.isPlaying());
        ad.resume();
        surfaceCreated(ad.get(), R.id.preroll);
        assertTrue(HostServices.idleUntil(player::isPlaying, 5000));
        // 5000 ms matches the registered duration, so playback reaches its end, and the completion
        // tracker is hit exactly once.
        idleFor(5000);
        assertTrue(HostServices.idleUntil(() -> stub.hits("/track/complete") == 1, 5000));
        assertTrue(ad.get().isFinishing());
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(ad.get()).getNextStartedActivity().getComponent().getClassName());
        ad.pause().stop().destroy();

        // the player: buffering, then the native player on the stream's local port, 120 s lite limit
        ActivityController<PlayerActivity> play = Robolectric.buildActivity(PlayerActivity.class, toPlayer).setup();
        PlayerActivity p = play.get();
        // the app binds its services within its own package
        for (Intent bind; (bind = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (bind.getComponent() == null) {
                assertEquals(app.getPackageName(), bind.getPackage());
            }
        }
        // One second in, the player is still buffering and nothing has reached the native player
        // yet.
        idleFor(1000);
        assertEquals("Buffering 50%", text(p, R.id.progress_info));
        assertEquals("World News 24", text(p, R.id.chname));
        assertNull(ShadowJniMediaPlayer.playing);
        idleFor(2000);
        // After two more seconds the native player plays from the stream's local port on
        // 127.0.0.1.
        assertEquals("http://127.0.0.1:" + stream().port(), ShadowJniMediaPlayer.playing);
        assertEquals(View.VISIBLE, p.findViewById(R.id.stop_count_down).getVisibility());
        // the info box's favourite box stores the channel as a favourite
        p.findViewById(R.id.favChk).performClick();
        assertTrue(HostServices.idleUntil(() -> isFavourite(101), 5000));
        // Back opens a dialog; its negative button keeps the player running.
        p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idleFor(10);
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // No toast appears up to this point; the toast comes during the next 2 s while the
        // activity is still open, and it finishes 3 s later.
        idleFor(118000);
        assertNull(ShadowToast.getTextOfLatestToast());
        idleFor(2000);
        assertFalse(p.isFinishing());
        assertEquals("Lite version limit reached, stopping…", ShadowToast.getTextOfLatestToast());
        idleFor(3000);
        assertTrue(p.isFinishing());
        play.pause().stop().destroy();
    }

    @Test
    public void storedAdThatCannotPlayGivesTheAdBreakThatAPauseStartsAgain() throws Exception {
        File stored = new File(app.getCacheDir(), SecurityUtil.md5Encrypt(AD_URL) + SecurityUtil.md5Encrypt("3000"));
        // The copied file has no media info in the shadow player, so playing it fails and the
        // activity falls back to the ad break.
        Files.copy(new File("stubs/data/ad.3gp").toPath(), stored.toPath());
        assertNull(tap(0));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Try
        idleFor(10);
        Intent toAd = shadowOf(channels.get()).getNextStartedActivity();
        ActivityController<PrerollAdActivity> ad = Robolectric.buildActivity(PrerollAdActivity.class, toAd).setup();
        idleFor(10);
        surfaceCreated(ad.get(), R.id.preroll); // the media player knows no such file
        View pane = ad.get().findViewById(R.id.preroll_countdown_pane);
        assertTrue(HostServices.idleUntil(() -> pane.getVisibility() == View.VISIBLE, 10000));
        // The pause comes 10 s into the break; 30 s spent paused does not finish it, and after
        // resume the full 20 s (19 000 ms open, then 1 000 ms to finish) runs again, so a pause
        // restarts the countdown from the beginning.
        idleFor(10000);
        ad.pause();
        idleFor(30000);
        assertFalse(ad.get().isFinishing());
        ad.resume();
        idleFor(19000);
        assertFalse(ad.get().isFinishing());
        idleFor(1000);
        assertTrue(ad.get().isFinishing());
        ad.pause().stop().destroy();
    }

    @Test
    public void turnedPlayerKeepsItsLiteLimit() {
        assertNull(tap(0));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Try
        idleFor(10);
        // The extras of the started ad intent go straight to PlayerActivity, skipping the ad.
        Intent toPlayer = new Intent(app, PlayerActivity.class)
                .putExtras(shadowOf(channels.get()).getNextStartedActivity().getExtras());
        ActivityController<PlayerActivity> play = Robolectric.buildActivity(PlayerActivity.class, toPlayer).setup();
        PlayerActivity p = play.get();
        idleFor(60000);
        Configuration turned = new Configuration(p.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        play.configurationChange(turned);
        // The same instance after the change means the activity handled the turn itself and was
        // not recreated.
        assertSame(p, play.get());
        // 60 000 ms before the turn plus 62 000 ms after leaves it open at 122 s, and 4 000 ms
        // more finishes it, so the turn did not restart the limit; restarted at the turn, it would
        // have run past 180 s.
        idleFor(62000);
        assertFalse(p.isFinishing());
        idleFor(4000);
        assertTrue(p.isFinishing());
        play.pause().stop().destroy();
    }

    @Test
    public void fullVersionPlaysWithoutAdOrLimit() throws Exception {
        stub.addAccount("ann@example.com", "secret1", "Ann");
        stub.grant("ann@example.com");
        AccountManager.signin(app, "ann@example.com", "secret1", false);
        // A signed-in user with access gets no dialog; the tap starts the ad activity directly.
        Intent toAd = tap(0);
        assertEquals(PrerollAdActivity.class.getName(), toAd.getComponent().getClassName());
        ActivityController<PrerollAdActivity> ad = Robolectric.buildActivity(PrerollAdActivity.class, toAd).setup();
        idleFor(10);
        assertTrue(ad.get().isFinishing());
        // The ad activity finishes during setup without showing its ad view, and passes straight
        // on to the player.
        assertNull(ad.get().findViewById(R.id.preroll));
        Intent toPlayer = shadowOf(ad.get()).getNextStartedActivity();
        ActivityController<PlayerActivity> play = Robolectric.buildActivity(PlayerActivity.class, toPlayer).setup();
        idleFor(3000);
        assertTrue(ShadowJniMediaPlayer.playing.startsWith("http://127.0.0.1:"));
        assertEquals(View.GONE, play.get().findViewById(R.id.stop_count_down).getVisibility());
        // 130 s is past the lite limit, and the player stays open with its countdown hidden.
        idleFor(130000);
        assertFalse(play.get().isFinishing());
        play.pause().stop().destroy();
    }

    @Test
    public void subscriptionChannelGivesAHintAndNoNetworkAToast() {
        assertNull(tap(2)); // 103 is a subscription channel
        assertEquals("This channel needs a subscription.",
                shadowOf(dialog()).getMessage().toString());
        // Clearing the latest dialog ensures the null check below sees only dialogs shown after
        // this point.
        org.robolectric.shadows.ShadowDialog.reset();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the tap shows a toast and no dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertNull(tap(0));
        assertEquals("No network is available.", ShadowToast.getTextOfLatestToast());
        assertNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }
}
