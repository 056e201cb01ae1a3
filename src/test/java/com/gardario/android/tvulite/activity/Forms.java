package com.gardario.android.tvulite.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.gardario.android.tvulite.testing.HostServices;
import org.robolectric.shadows.ShadowDialog;

/** Steps of a user filling the app's forms. */
class Forms {
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Presses a button whose work runs on a thread of its own, and waits until its progress dialog closed. */
    static void press(Activity a, int id) throws InterruptedException {
        ShadowDialog.reset();
        a.findViewById(id).performClick();
        assertTrue(HostServices.idleUntil(
                () -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing(), 10000));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
