/*
 * The app's start on its host (Robolectric): launches HardwareCheckActivity as the launcher would
 * and follows each activity it starts through the splash to the channel list, printing the listed
 * channels and saving a PNG of each screen under target/screens/. Run: mvn -B test -Dtest=StartApp
 */
package com.gardario.android.tvulite.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.gardario.android.tvulite.R;
import com.gardario.android.tvulite.activity.ChannelActivity;
import com.gardario.android.tvulite.activity.HardwareCheckActivity;
import com.gardario.android.tvulite.activity.SplashActivity;
import com.gardario.android.tvulite.utility.ChannelUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer stub = StubServer.startForApp();
        Activity activity = Robolectric.setupActivity(HardwareCheckActivity.class);
        screenshot(activity);
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            idle(Duration.ofMillis(500));
            if (activity instanceof SplashActivity) {
                // the host runs the splash animation at once: show the splash as it is during it
                activity.findViewById(R.id.splashView).setVisibility(View.VISIBLE);
            }
            screenshot(activity);
            idle(Duration.ofSeconds(3));
        }
        if (activity instanceof ChannelActivity) {
            ListView list = ((ChannelActivity) activity).getListView();
            HostServices.idleUntil(() -> list.getCount() > list.getFooterViewsCount(), 15000);
            HostServices.idleUntil(() -> snapshotsLoaded(list), 5000);
            printRows((ChannelActivity) activity);
            screenshot(activity);
        }
        stub.stop();
    }

    static boolean snapshotsLoaded(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View snapshot = list.getChildAt(i).findViewById(R.id.snapshot);
            if (snapshot != null && snapshot.getTag(R.id.key_imageloader_task) != null) {
                return false;
            }
        }
        return true;
    }

    static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Number, name, country and signal bars of each listed channel. */
    static void printRows(ChannelActivity channels) {
        ListView list = channels.getListView();
        System.out.println("Channel list (" + (list.getCount() - list.getFooterViewsCount()) + " rows), empty text: "
                + ((TextView) channels.findViewById(R.id.channel_no_matching)).getText());
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            Cursor c = (Cursor) list.getItemAtPosition(i);
            System.out.println(String.format("  %-4s %-22s %s  signal %d/5", c.getString(7), c.getString(4),
                    c.getString(10), ChannelUtil.toSignal(c.getInt(16))));
        }
    }

    static void screenshot(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + file);
    }
}
