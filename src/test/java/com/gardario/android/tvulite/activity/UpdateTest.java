/*
 * Tests the update check. The UpdateService the app starts is run by hand through HostServices; it
 * asks the stub server for the latest version, downloads the package to PACKAGE or reuses a stored
 * copy, and opens UpdateControlActivity. Hit counts on the package path tell a download from a
 * reuse, and the file is deleted before and after each test. The About and DMCA menu items and the
 * numeric version order are checked as well.
 */
package com.gardario.android.tvulite.activity;

import static com.gardario.android.tvulite.activity.Forms.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import com.gardario.android.tvulite.R;
import com.gardario.android.tvulite.service.UpdateService;
import com.gardario.android.tvulite.testing.HostServices;
import com.gardario.android.tvulite.testing.StubServer;
import com.gardario.android.tvulite.utility.Version;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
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

/** Check for update, the update screen, and the About and DMCA notice pages. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * This is where the service stores the downloaded package, and the update screen receives this
     * path.
     */
    static final File PACKAGE = new File("/sdcard/tvuplayer/udpate/tvlite-1.1.0.apk");
    /**
     * The stub's hit count on this server path shows whether the package was downloaded or reused.
     */
    static final String PACKAGE_PATH = "/updateservice/package/tvlite-1.1.0.apk";
    StubServer stub;
    Application app = RuntimeEnvironment.getApplication();
    ActivityController<ChannelActivity> channels;
    /**
     * Set by runCheck to the service it ran, so a test can read its foreground notification.
     */
    Service checker;

    @Before
    public void setUp() throws Exception {
        PACKAGE.delete();
        stub = StubServer.startForApp();
        channels = Robolectric.buildActivity(ChannelActivity.class).setup();
    }

    @After
    public void tearDown() {
        channels.pause().stop().destroy();
        stub.stop();
        PACKAGE.delete();
    }

    /** Runs the update service as started by the app; the update screen it opens, or null. */
    Intent runCheck() throws InterruptedException {
        // Runs the services started so far; exactly one must be pending, so callers drain or
        // trigger starts beforehand.
        List<Service> services = HostServices.runStartedServices();
        assertEquals(1, services.size());
        checker = services.get(0);
        // The wait's result is not asserted: if it times out, or the service stops itself without
        // opening the screen, the method returns null.
        HostServices.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null
                || shadowOf(services.get(0)).isStoppedBySelf(), 10000);
        return shadowOf(app).getNextStartedActivity();
    }

    void ignore(String version) {
        // commit writes synchronously, so the value is in place before the service reads it.
        app.getSharedPreferences("TVUUPDATESETTING", 0).edit()
                .putString(UpdateService.PREF_KEY_IGNORE_VERSION, version).commit();
    }

    @Test
    public void manualCheckDownloadsTheCheckedPackageAndOffersToInstallIt() throws Exception {
        // Drains the automatic check queued at start so runCheck finds only the one started from
        // the menu.
        while (shadowOf(app).getNextStartedService() != null) {
            // not this time: the automatic check of the start
        }
        shadowOf(channels.get()).clickMenuItem(R.id.channel_chkudt);
        Intent toUpdate = runCheck();
        assertEquals(UpdateControlActivity.class.getName(), toUpdate.getComponent().getClassName());
        assertEquals("1.1.0", toUpdate.getStringExtra(UpdateControlActivity.INTENT_KEY_NEWVER));
        assertEquals(PACKAGE.getPath(), toUpdate.getStringExtra(UpdateControlActivity.INTENT_KEY_PACKAGE_PATH));
        // Files.mismatch returns -1 for identical files, so a negative value means the download
        // matches the stub copy byte for byte.
        assertTrue(Files.mismatch(PACKAGE.toPath(), new File("stubs/data/update/tvlite-1.1.0.apk").toPath()) < 0);
        assertEquals(1, stub.hits(PACKAGE_PATH));
        // The service ran in the foreground using a string resource id as its notification id.
        assertEquals(R.string.update_service_started, shadowOf(checker).getLastForegroundNotificationId());

        UpdateControlActivity screen = Robolectric.buildActivity(UpdateControlActivity.class, toUpdate).setup().get();
        assertEquals("1.0.0", text(screen, R.id.update_currver));
        assertEquals("1.1.0", text(screen, R.id.update_newver));
        assertEquals("Faster channel list", text(screen, R.id.update_newfeature));
        ((CheckBox) screen.findViewById(R.id.update_mute_note)).setChecked(true);
        assertEquals("1.1.0", app.getSharedPreferences("TVUUPDATESETTING", 0)
                .getString(UpdateService.PREF_KEY_IGNORE_VERSION, ""));

        // unknown sources are off: the app asks to open the settings
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
        // With unknown sources off, OK opens a dialog whose positive button opens the application
        // settings.
        screen.findViewById(R.id.update_ok).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        // With unknown sources on, OK starts ACTION_VIEW on the package file with the APK MIME
        // type.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
        screen.findViewById(R.id.update_ok).performClick();
        Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(PACKAGE), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void storedPackageIsReusedWhenItsChecksumMatchesAndReplacedWhenNot() throws Exception {
        PACKAGE.getParentFile().mkdirs();
        Files.copy(new File("stubs/data/update/tvlite-1.1.0.apk").toPath(), PACKAGE.toPath());
        // A stored copy whose checksum matches is reused, so the server sees no download.
        assertEquals(UpdateControlActivity.class.getName(), runCheck().getComponent().getClassName());
        assertEquals(0, stub.hits(PACKAGE_PATH));

        try (FileOutputStream out = new FileOutputStream(PACKAGE)) {
            out.write("damaged".getBytes());
        }
        // The damaged copy fails the checksum, so the restarted service downloads once and
        // replaces it with the full-length file.
        channels.get().startService(new Intent(app, UpdateService.class));
        assertEquals(UpdateControlActivity.class.getName(), runCheck().getComponent().getClassName());
        assertEquals(1, stub.hits(PACKAGE_PATH));
        assertEquals(new File("stubs/data/update/tvlite-1.1.0.apk").length(), PACKAGE.length());
    }

    @Test
    public void ignoredVersionIsSilentOnlyForTheAutomaticCheck() throws Exception {
        ignore("1.1.0");
        // An ignored version keeps the automatic check silent, but a check from the menu still
        // opens the screen.
        assertNull(runCheck()); // the automatic check of the start
        shadowOf(channels.get()).clickMenuItem(R.id.channel_chkudt);
        assertEquals(UpdateControlActivity.class.getName(), runCheck().getComponent().getClassName());

        ignore("");
        // With the latest version equal to the current one, even a check from the menu opens
        // nothing.
        stub.setLatestVersion("1.0.0");
        shadowOf(channels.get()).clickMenuItem(R.id.channel_chkudt);
        assertNull(runCheck());
    }

    @Test
    public void versionsCompareNumerically() {
        // Parts compare as numbers, so 1.10 comes after 1.9, a missing part counts as zero so 1.2
        // equals 1.2.0, and 1.0.0 comes before 1.1.0.
        assertTrue(new Version("1.10").compareTo(new Version("1.9")) > 0);
        assertEquals(0, new Version("1.2").compareTo(new Version("1.2.0")));
        assertTrue(new Version("1.0.0").compareTo(new Version("1.1.0")) < 0);
    }

    @Test
    public void aboutAndDmcaNoticeOpenTheirPages() {
        // Each menu item starts a VIEW intent for its page, and the channel list stays open.
        shadowOf(channels.get()).clickMenuItem(R.id.channel_about_tvu);
        Intent about = shadowOf(channels.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, about.getAction());
        assertEquals("http://www.vendor.example", about.getDataString());
        shadowOf(channels.get()).clickMenuItem(R.id.channel_dmca_notice);
        assertEquals("http://pages.vendor.example/doc/DMCA_Notice.html",
                shadowOf(channels.get()).getNextStartedActivity().getDataString());
        assertFalse(channels.get().isFinishing());
    }
}
