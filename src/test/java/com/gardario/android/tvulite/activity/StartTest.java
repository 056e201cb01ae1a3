/*
 * Checks the start of the app: HardwareCheckActivity goes on to SplashActivity without asking when
 * it runs on the test environment's own ABI, asks in a dialog when the ABI is set to x86, and the
 * splash hands over to ChannelActivity. Button clicks post their work, so each test idles the main
 * looper before it checks which activity was started.
 */
package com.gardario.android.tvulite.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The hardware check and the splash. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void supportedAbiGoesStraightToSplash() {
        // setupActivity runs the activity through create, start and resume on the environment's
        // default Build.CPU_ABI, which the check accepts.
        HardwareCheckActivity check = Robolectric.setupActivity(HardwareCheckActivity.class);
        Intent next = shadowOf(check).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(check.isFinishing());
    }

    @Test
    public void otherAbiAsksAndContinueOrLeave() {
        String abi = Build.CPU_ABI;
        // Replaces the static final field by reflection; the finally block restores it so later
        // tests in the same JVM see the original ABI.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
        try {
            HardwareCheckActivity check = Robolectric.setupActivity(HardwareCheckActivity.class);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertNull(shadowOf(check).getNextStartedActivity());
            // The positive button continues to the splash, and the main looper must idle before
            // the started intent is visible.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(SplashActivity.class.getName(),
                    shadowOf(check).getNextStartedActivity().getComponent().getClassName());
            assertTrue(check.isFinishing());

            // A second instance checks the other answer: the negative button finishes the activity
            // without starting another one.
            HardwareCheckActivity leaving = Robolectric.setupActivity(HardwareCheckActivity.class);
            ((AlertDialog) ShadowAlertDialog.getLatestDialog())
                    .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(leaving.isFinishing());
            assertNull(shadowOf(leaving).getNextStartedActivity());
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
        }
    }

    @Test
    public void splashEndsInChannelList() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // 2500 ms of looper time is enough for the splash to start the channel list and finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(ChannelActivity.class.getName(),
                shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }
}
