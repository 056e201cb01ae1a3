/*
 * The app's start on its host (Robolectric): launches HardwareCheckActivity as the launcher would
 * and follows each activity it starts through the splash to the channel list, printing the listed
 * channels and saving a PNG of each screen under target/screens/. Run: mvn -B test -Dtest=StartApp
 */
package com.gardario.android.tvulite.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.gardario.android.tvulite.R;
import com.gardario.android.tvulite.activity.ChannelActivity;
import com.gardario.android.tvulite.activity.HardwareCheckActivity;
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
        Activity activity = Robolectric.setupActivity(HardwareCheckActivity.class);
        screenshot(activity);
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            idle(Duration.ofMillis(500));
            screenshot(activity);
            idle(Duration.ofSeconds(3));
        }
        if (activity instanceof ChannelActivity) {
            printRows((ChannelActivity) activity);
            screenshot(activity);
        }
    }

    static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    static void printRows(ChannelActivity channels) {
        ListView list = channels.getListView();
        System.out.println("Channel list (" + (list.getCount() - list.getFooterViewsCount()) + " rows), empty text: "
                + ((TextView) channels.findViewById(R.id.channel_no_matching)).getText());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView num = row.findViewById(R.id.chid);
            if (num != null) {
                System.out.println("  " + num.getText() + "  " + ((TextView) row.findViewById(R.id.chname)).getText());
            }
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
