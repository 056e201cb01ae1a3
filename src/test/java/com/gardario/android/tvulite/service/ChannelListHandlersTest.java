/*
 * Drives GetChannelListHandler and GetChannelDynamicListHandler with hand-built input and checks
 * the rows they leave by querying DataProvider paths through the application's ContentResolver.
 * staticList wraps channel and group XML in a list response, dynamicList writes the binary
 * live-status format, and column reads one column of every returned row as strings. Each test
 * first writes through the handlers and then reads, so the order of calls matters: a later full
 * list replaces what an earlier one stored, while an increment adds to it.
 */
package com.gardario.android.tvulite.service;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import com.gardario.android.tvulite.provider.DataProvider;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The static list (full / increment) and the dynamic list (record format, live status). */
@RunWith(RobolectricTestRunner.class)
public class ChannelListHandlersTest {
    /**
     * Both handlers write through this resolver and column reads back through it.
     */
    final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * FCHID is chid shifted left 12 bits (chid 2 gives 8192) and NUM is chid itself; apart from
     * the name, every field is fixed, with B 300 and description "d".
     */
    static String ch(int chid, String name) {
        return "<CH AF=\"0\" FCHID=\"" + (chid << 12) + "\"><N L=\"en\">" + name + "</N><D L=\"en\">d</D><NUM>" + chid
                + "</NUM><T>F</T><B>300</B><C>US</C><PL>en</PL><BP>0</BP><OAP>0</OAP><VP>0</VP></CH>";
    }

    /**
     * Parses synchronously from an in-memory UTF-8 stream; the version string in "yyyy-MM-dd
     * HH:mm:ss" form ends up on every channel row, as the increment test shows.
     */
    void staticList(String type, String version, String body) {
        String xml = "<X_GET_CHANNEL_LIST_RESPONSE result=\"success\" type=\"" + type + "\" version=\"" + version
                + "\">" + body + "</X_GET_CHANNEL_LIST_RESPONSE>";
        new GetChannelListHandler(cr).parseGetChannelList(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The zero byte and the short form a 3-byte length of everything after the header: 4 version
     * bytes plus 6 per record, so three records give 22. Each record is FCHID, then r[1] (read
     * back as quality in column 16), then r[2] (1 lists the channel as live, 0 leaves it out).
     */
    void dynamicList(int version, int[][] records) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        out.writeByte(0);
        out.writeShort(4 + 6 * records.length);
        out.writeInt(version);
        for (int[] r : records) {
            out.writeInt(r[0] << 12);
            out.writeByte(r[1]);
            out.writeByte(r[2]);
        }
        new GetChannelDynamicListHandler(cr).parseGetChannelDynamicList(new ByteArrayInputStream(bytes.toByteArray()));
    }

    /**
     * col is zero-based, and the list keeps the cursor's row order, which the assertions rely on;
     * try-with-resources closes the cursor.
     */
    List<String> column(String path, int col) {
        List<String> values = new ArrayList<>();
        try (Cursor c = cr.query(Uri.withAppendedPath(DataProvider.CONTENT_URI, path), null, null, null, null)) {
            while (c.moveToNext()) {
                values.add(c.getString(col));
            }
        }
        return values;
    }

    @Test
    public void fullListReplacesChannelsAndGroupsIncrementKeepsThem() {
        // Group 5 holds channel 1; "All" is absent from the XML yet comes first in the groups, so
        // the handler adds it.
        staticList("full", "2026-01-01 00:00:00", ch(1, "One") + ch(2, "Two")
                + "<G ID=\"5\" N=\"News\" S=\"0\"><GC>1</GC></G>");
        assertEquals(List.of("One", "Two"), column("tvudb/q/channels", 4));
        assertEquals(List.of("All", "News"), column("tvudb/q/groups", 1));

        // An increment carrying only channel 3 appends it and leaves the groups as they were.
        staticList("increment", "2026-01-02 00:00:00", ch(3, "Three"));
        assertEquals(List.of("One", "Two", "Three"), column("tvudb/q/channels", 4));
        assertEquals(List.of("All", "News"), column("tvudb/q/groups", 1));
        // every row carries the new version: 2026-01-02 GMT
        assertEquals(List.of("1767312000000", "1767312000000", "1767312000000"), column("tvudb/q/channels", 15));

        // This second full list drops One and Three and replaces News with Sports.
        staticList("full", "2026-01-03 00:00:00", ch(2, "Two") + "<G ID=\"6\" N=\"Sports\" S=\"0\"><GC>2</GC></G>");
        assertEquals(List.of("Two"), column("tvudb/q/channels", 4));
        assertEquals(List.of("All", "Sports"), column("tvudb/q/groups", 1));
    }

    @Test
    public void indentedListGivesEachChannelOnlyItsOwnFields() {
        // Whitespace text sits between the elements, and channel 2 has no B or D element, so B "0"
        // and D null for it show that no value leaks from channel 1. Sports has no S attribute and
        // sorts ahead of News with S=3.
        staticList("full", "2026-01-01 00:00:00", "\n  " + ch(1, "One").replace("><", ">\n    <")
                + "\n  <CH AF=\"0\" FCHID=\"8192\">\n    <N L=\"en\">Two</N>\n    <NUM>2</NUM>\n  </CH>\n"
                + "  <G ID=\"5\" N=\"News\" S=\"3\">\n    <GC>1</GC>\n  </G>\n  <G ID=\"6\" N=\"Sports\"/>\n");
        assertEquals(List.of("One", "Two"), column("tvudb/q/channels", 4));
        assertEquals(Arrays.asList("300", "0"), column("tvudb/q/channels", 9)); // B
        assertEquals(Arrays.asList("d", null), column("tvudb/q/channels", 6)); // D
        assertEquals(List.of("All", "Sports", "News"), column("tvudb/q/groups", 1)); // by S
    }

    @Test
    public void singleRowPathsReadOneRowAndFavouritesHaveTheirOwn() {
        staticList("full", "2026-01-01 00:00:00", ch(1, "One") + ch(2, "Two"));
        // The path suffix selects the single row for channel 2.
        assertEquals(List.of("Two"), column("tvudb/q/channels/2", 4));
        FavoriteChannelHandler.addFavorite(cr, 2);
        assertEquals(List.of("2"), column("tvudb/q/favorites", 0));
        // Channel 1 was never added as a favourite, so its single-row favourites path gives no
        // rows.
        assertEquals(List.of(), column("tvudb/q/favorites/1", 0));
    }

    @Test
    public void dynamicListListsOnlyLiveChannelsWithTheirQuality() throws IOException {
        staticList("full", "2026-01-01 00:00:00", ch(1, "One") + ch(2, "Two") + ch(3, "Three"));
        // Channel 2 has status 0, so only 1 and 3 reach vchannels, each with its quality byte.
        dynamicList(1000, new int[][] {{1, 91, 1}, {2, 60, 0}, {3, 45, 1}});
        assertEquals(List.of("1", "3"), column("tvudb/q/vchannels", 0));
        assertEquals(List.of("91", "45"), column("tvudb/q/vchannels", 16));

        // a newer list drops the records it no longer has
        dynamicList(2000, new int[][] {{2, 70, 1}});
        assertEquals(List.of("2"), column("tvudb/q/vchannels", 0));
        // Column 1 of dchannels holds the version of the last dynamic list.
        assertEquals(List.of("2000"), column("tvudb/q/dchannels", 1));
    }
}
