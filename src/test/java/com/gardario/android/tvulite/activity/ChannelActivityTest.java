/*
 * Tests the channel list screen against a StubServer. It covers which live channels appear and how
 * their rows look, the category, language, search and favourite filters, the periodic reload, and
 * quitting. Tests build ChannelActivity through open or by hand. They read channel numbers from
 * the list's cursors and widgets from the row views, and call idle after each click so that posted
 * work runs. tearDown destroys a screen only when a test left one in controller, then stops the
 * stub and signs out.
 */
package com.gardario.android.tvulite.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.gardario.android.tvulite.R;
import com.gardario.android.tvulite.service.AccountManager;
import com.gardario.android.tvulite.testing.HostServices;
import com.gardario.android.tvulite.testing.StubServer;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The channel list, its filters and favourites, through the channel screen. */
@RunWith(RobolectricTestRunner.class)
public class ChannelActivityTest {
    StubServer stub;
    /**
     * Left null when a test destroys the screen itself, so tearDown does not destroy it twice.
     */
    ActivityController<ChannelActivity> controller;
    ChannelActivity channels;

    @Before
    public void setUp() throws Exception {
        stub = StubServer.startForApp();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        stub.stop();
        AccountManager.signout(RuntimeEnvironment.getApplication());
    }

    void open() throws Exception {
        controller = Robolectric.buildActivity(ChannelActivity.class).setup();
        channels = controller.get();
        // Waits up to 15 s for the first load to put at least one channel row in the list.
        assertTrue(HostServices.idleUntil(() -> rows().size() > 0, 15000));
    }

    List<String> rows() {
        ListView list = channels.getListView();
        List<String> nums = new ArrayList<>();
        // Footer rows are skipped. Column 7 of each row's cursor holds the channel number as text,
        // e.g. "101".
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            nums.add(((Cursor) list.getItemAtPosition(i)).getString(7));
        }
        return nums;
    }

    View row(String num) {
        ListView list = channels.getListView();
        // Only child views that are on screen are searched, so a channel outside the visible rows
        // raises the AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView chid = list.getChildAt(i).findViewById(R.id.chid);
            if (chid != null && num.contentEquals(chid.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + num);
    }

    static void idle() {
        // Moves the main looper clock 100 ms forward, so work posted with a short delay also runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    String filterText() {
        return ((TextView) channels.findViewById(R.id.txtFilterInfo)).getText().toString();
    }

    String emptyText() {
        return ((TextView) channels.findViewById(R.id.channel_no_matching)).getText().toString();
    }

    void click(int id) {
        channels.findViewById(id).performClick();
        idle();
    }

    void search(String words) {
        click(R.id.channel_filter_search);
        ((EditText) dialog().findViewById(R.id.search_channels_edit)).setText(words);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void listShowsLiveChannelsWithTheirDetails() throws Exception {
        open();
        // 109 is in the catalogue but not live
        assertEquals(Arrays.asList("101", "102", "103", "104", "105", "106", "107", "108"), rows());
        View free = row("101");
        assertEquals("World News 24", ((TextView) free.findViewById(R.id.chname)).getText().toString());
        assertEquals("350", ((TextView) free.findViewById(R.id.bitrate)).getText().toString());
        assertEquals(View.GONE, free.findViewById(R.id.sub).getVisibility());
        assertEquals(R.drawable.flag_us, shadowOf(((ImageView) free.findViewById(R.id.flag)).getDrawable()).getCreatedFromResId());
        // Each row's signal bars differ by channel: 101 shows ch_sig5, 103 ch_sig3 and 102
        // ch_sig0. Only 103 shows its sub marker.
        assertEquals(R.drawable.ch_sig5, shadowOf(((ImageView) free.findViewById(R.id.signal)).getDrawable()).getCreatedFromResId());
        View sub = row("103");
        assertEquals(View.VISIBLE, sub.findViewById(R.id.sub).getVisibility());
        assertEquals(R.drawable.ch_sig3, shadowOf(((ImageView) sub.findViewById(R.id.signal)).getDrawable()).getCreatedFromResId());
        View dead = row("102"); // quality 3: no bars
        assertEquals(R.drawable.ch_sig0, shadowOf(((ImageView) dead.findViewById(R.id.signal)).getDrawable()).getCreatedFromResId());
        ImageView snapshot = free.findViewById(R.id.snapshot);
        // The loader's tag is cleared when the picture load ends, which can take up to 5 s.
        assertTrue(HostServices.idleUntil(() -> snapshot.getTag(R.id.key_imageloader_task) == null, 5000));
        assertEquals(-1, shadowOf(snapshot.getDrawable()).getCreatedFromResId()); // the picture, no placeholder
        assertEquals("All channels", filterText());

        // the service reloads the lists every 55 s; meanwhile the empty text says it is loading
        stub.hold();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(55));
        assertTrue(HostServices.idleUntil(() -> "Loading channels…".equals(emptyText()), 5000));
        // Releasing the held reply refills the list with 8 rows, and the empty text returns to its
        // normal message.
        stub.release();
        assertTrue(HostServices.idleUntil(() -> "No matching channels.".equals(emptyText()), 5000));
        assertEquals(8, rows().size());
    }

    @Test
    public void filtersNarrowTheListAndSurvivePause() throws Exception {
        open();
        click(R.id.channel_filter_category);
        // Row 0 of the category dialog is "All", read from column 1 of the dialog's cursor.
        assertEquals("All", ((Cursor) dialog().getListView().getAdapter().getItem(0)).getString(1));
        shadowOf(dialog()).clickOnItem(2); // Sports
        idle();
        assertEquals(Arrays.asList("103", "104", "108"), rows());
        assertEquals("Sports channels", filterText());

        click(R.id.channel_filter_language);
        shadowOf(dialog()).clickOnItem(22); // English
        idle();
        // The language filter adds to the category filter: only 104 and 108 are both English and
        // Sports.
        assertEquals(Arrays.asList("104", "108"), rows());
        assertEquals("English Sports channels", filterText());

        // A full pause, stop and restart cycle keeps both filters and the narrowed list.
        controller.pause().stop().restart().start().resume();
        idle();
        assertEquals(Arrays.asList("104", "108"), rows());

        // the header offers to clear the filters
        click(R.id.filter_header);
        // The positive button clears both filters, so all 8 rows return and the close icon is
        // hidden.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(8, rows().size());
        assertEquals(View.GONE, channels.findViewById(R.id.filter_close).getVisibility());
        click(R.id.filter_header);
        // With no filter set, clicking the header opens no new dialog, so the latest dialog is
        // still the dismissed one.
        assertFalse(dialog().isShowing());
    }

    @Test
    public void searchMatchesEveryWordAndNumbersMatchTheChannelNumber() throws Exception {
        open();
        search("sport 10");
        // Every word must match. Of the sports channels only 103 and 108 are left, and "10"
        // matches their channel numbers.
        assertEquals(Arrays.asList("103", "108"), rows());
        assertEquals("All channels containing 'sport 10'", filterText());
        search("104");
        // A single number matches one channel number exactly here.
        assertEquals(Arrays.asList("104"), rows());
        search("nothing-like-this");
        assertEquals(0, rows().size());
        assertEquals("No matching channels.", emptyText());
        click(R.id.channel_filter_search);
        // The neutral button clears the search and brings back all 8 rows.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(8, rows().size());
        // the Search key opens the same dialog
        dialog().dismiss();
        // Dismissing first makes any dialog found afterwards a new one opened by the Search key.
        channels.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        idle();
        assertTrue(dialog().findViewById(R.id.search_channels_edit) != null && dialog().isShowing());
    }

    @Test
    public void favouriteBoxesMakeTheFavouritesFilter() throws Exception {
        open();
        ((CheckBox) row("102").findViewById(R.id.favChk)).performClick();
        ((CheckBox) row("103").findViewById(R.id.favChk)).performClick();
        // The two boxes are ticked in the full list before the favourites filter is turned on.
        idle();
        Cursor all = ((CursorAdapter) channels.getListAdapter()).getCursor();
        click(R.id.channel_filter_favorite);
        assertTrue(all.isClosed()); // the list it replaced is released
        assertEquals(Arrays.asList("102", "103"), rows());
        assertEquals("Favorite channels", filterText());
        ((CheckBox) row("102").findViewById(R.id.favChk)).performClick();
        idle();
        // Unticking a box while the favourites filter is on removes that row once the looper runs.
        assertEquals(Arrays.asList("103"), rows());
        ((CheckBox) row("103").findViewById(R.id.favChk)).performClick();
        idle();
        assertEquals("No favorite channels yet.", emptyText());
        // Pressing the favourites filter again turns it off and all 8 rows return.
        click(R.id.channel_filter_favorite);
        assertEquals(8, rows().size());
    }

    @Test
    public void closedScreenStopsTheServiceReloading() throws Exception {
        stub.addAccount("ann@example.com", "secret1", "Ann");
        // Signs in first, so each reload also runs a subscription sync against the stub.
        AccountManager.signin(RuntimeEnvironment.getApplication(), "ann@example.com", "secret1", false);
        open();
        // hold delays the stub's answers, so the next requests are still pending when the screen
        // is destroyed.
        stub.hold(); // the next list load and subscription sync are under way when the screen closes
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(55));
        // Waits until the fifth /list/all request reaches the held stub.
        assertTrue(HostServices.idleUntil(() -> stub.hits("/list/all") == 5, 5000));
        controller.pause().stop().destroy();
        controller = null;
        stub.release();
        // The sleeps let the released requests end. The 120 s of looper time would cover two more
        // 55 s reloads, so an unchanged count of 5 shows that reloading stopped with the screen.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(120));
        Thread.sleep(300);
        assertEquals(5, stub.hits("/list/all"));
    }

    @Test
    public void backAsksBeforeQuitting() throws Exception {
        open();
        // Back opens a confirm dialog instead of finishing, and only its positive button finishes
        // the screen.
        channels.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(channels.isFinishing());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(channels.isFinishing());
    }

    @Test
    public void serverThatDoesNotAnswerLeavesAnEmptyList() throws Exception {
        int port;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so connections are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        System.setProperty("tvu.server", "http://127.0.0.1:" + port);
        controller = Robolectric.buildActivity(ChannelActivity.class).setup();
        channels = controller.get();
        // A refused server leaves the list empty with the normal no-match text within 15 s, and
        // the screen stays open.
        assertTrue(HostServices.idleUntil(() -> "No matching channels.".equals(emptyText()), 15000));
        assertEquals(0, rows().size());
        assertFalse(channels.isFinishing());
    }
}
