/*
 * Drives the Main activity under Robolectric against a local stub web API: first-run registration,
 * a server outage with retry, later runs from the database cache, token upkeep, reloading on
 * resume, the settings button and the rating prompt. Each test gets a fresh server on
 * WebApiServer.PORT that is stopped afterwards, and waitFor polls while idling the main looper so
 * worker-thread results reach the UI. The helper package is instrumented so AppRater's clock reads
 * follow ShadowSystemClock.
 */
package com.prilaria.dailybibleKJV.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.iid.InstanceID;
import com.orm.SugarContext;
import com.prilaria.dailybibleKJV.R;
import com.prilaria.dailybibleKJV.config.Preferences;
import com.prilaria.dailybibleKJV.gcm.RegistrationIntentService;
import com.prilaria.dailybibleKJV.helper.AppRater;
import com.prilaria.dailybibleKJV.model.Content;
import com.prilaria.dailybibleKJV.webApi.Contentor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import webapi.WebApiServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(instrumentedPackages = "com.prilaria.dailybibleKJV.helper")
public class MainTest {
    Application app = RuntimeEnvironment.getApplication();
    WebApiServer server;

    @Before
    public void setUp() throws Exception {
        // a device has one application a process, Robolectric one a test
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Started before each test so Main's first requests find it listening.
        startServer();
    }

    /**
     * Kept apart from setUp so a test can bring the server back after stopping it.
     */
    void startServer() throws Exception {
        server = new WebApiServer(Paths.get("stubs/webapi/contents.tsv"), WebApiServer.PORT);
    }

    @After
    public void stopServer() {
        // Frees the port so the next test's server can bind it.
        server.stop();
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds, idling the main looper each round so
     * broadcasts and posted UI work run; the final assert fails the test if the condition never
     * held.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static Main start() {
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    /** Registered, synced, with rows newer than the server's. */
    void laterRun(int rows) {
        Preferences.writeBooleanConfig(app, "Preferences.need_reg", false);
        Preferences.writeBooleanConfig(app, "Preferences.need_sync", false);
        // Sugar is initialised here because store saves rows before any activity is built.
        SugarContext.init(app);
        store(rows);
    }

    static void store(int rows) {
        for (int i = 0; i < rows; i++) {
            // Ids start at 1000 and the day of month is i + 1, so a higher i is a newer row titled
            // "Day i"; more than 31 rows would give impossible days.
            new Content(1000 + i, "Day " + i, "text", String.format("2027-01-%02d", i + 1)).save();
        }
    }

    @Test
    public void firstRunRegistersAndLists() throws Exception {
        Main main = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A fresh install shows a non-cancelable progress dialog while it registers.
        assertTrue(dialog instanceof ProgressDialog);
        assertFalse(shadowOf(dialog).isCancelable());
        waitFor(() -> !dialog.isShowing());
        ListView list = main.findViewById(R.id.list);
        // Six rows are expected from the server's contents.tsv.
        assertEquals(6, list.getCount());
        // The server keeps the token under the device id, showing register sent both fields.
        assertEquals(RegistrationIntentService.token(app), server.tokens.get(InstanceID.getInstance(app).getId()));
    }

    @Test
    public void serverDownShowsRetryAndRetryRecovers() throws Exception {
        // With the server down before start, the first register fails and retry must appear.
        server.stop();
        Main main = start();
        View retry = main.findViewById(R.id.retry);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        // The progress dialog must close on failure too.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        startServer();
        // With the server back, retry must hide and the list must fill.
        retry.performClick();
        waitFor(() -> retry.getVisibility() == View.GONE);
        assertEquals(6, ((ListView) main.findViewById(R.id.list)).getCount());
    }

    @Test
    public void resumeFillsEmptyListAndDestroyStopsListening() throws Exception {
        server.stop();
        // No server and an empty cache make the first load fail, which shows retry.
        laterRun(0);
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        View retry = controller.get().findViewById(R.id.retry);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        controller.pause();
        // Rows stored while paused must show up on resume.
        store(3);
        controller.resume().destroy();
        assertEquals(4, ((ListView) controller.get().findViewById(R.id.list)).getCount());
        // sendBroadcastSync delivers at once, so retry staying GONE shows no receiver acted on it
        // after destroy.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("ListCompleted"));
        assertEquals(View.GONE, retry.getVisibility());
    }

    @Test
    public void laterRunShowsCachedRowsSendsNewTokenAndReportsUsage() throws Exception {
        laterRun(20);
        // Calling token here keeps a token marked unsent, which Main must then send on start.
        String token = RegistrationIntentService.token(app);
        Main main = start();
        // A registered, synced run loads from the cache without the progress dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        ListView list = main.findViewById(R.id.list);
        // Only 16 of the 20 cached rows are shown, newest first, so Day 19 is at the top.
        assertEquals(16, list.getCount());
        assertEquals("Day 19", ((Content) list.getItemAtPosition(0)).getTitle());
        String device = InstanceID.getInstance(app).getId();
        // Main must report one usage and resend the token, after which needUpdateToken is false.
        waitFor(() -> Integer.valueOf(1).equals(server.usage.get(device)) && token.equals(server.tokens.get(device)));
        assertFalse(Contentor.needUpdateToken(app));
    }

    @Test
    public void registrationServiceRunsOnlyWithPlayServices() throws Exception {
        laterRun(0);
        Main main = start();
        // Without the Play services package the availability stub reports it missing, so an error
        // dialog shows and no service starts.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertNull(shadowOf(main).getNextStartedService());
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Installing that package makes the check succeed, so a new Main starts
        // RegistrationIntentService.
        shadowOf(app.getPackageManager()).installPackage(gms);
        Intent service = shadowOf(start()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(RegistrationIntentService.class, service).create().startCommand(0, 1);
        // Running the service keeps a token marked unsent, which needUpdateToken then reports.
        waitFor(() -> Contentor.needUpdateToken(app));
    }

    @Test
    public void resumeReloadsAndClearsNotificationsAndBadge() throws Exception {
        laterRun(20);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), new ResolveInfo());
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        ListView list = controller.get().findViewById(R.id.list);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        list.setSelection(10);
        // Scrolling to row 10 first lets the test prove that resume returns to the top.
        waitFor(() -> list.getFirstVisiblePosition() == 10);
        controller.pause();
        // store(21) repeats ids 1000 to 1019 and adds 1020; being unique, only Day 20 is new, so
        // the top rows read Day 20, Day 19, Day 18.
        store(21);
        notifications.notify(1, new Notification());
        controller.resume();
        waitFor(() -> list.getFirstVisiblePosition() == 0);
        assertEquals("Day 20", ((Content) list.getItemAtPosition(0)).getTitle());
        assertEquals("Day 18", ((Content) list.getItemAtPosition(2)).getTitle());
        // Resume must cancel the posted notification and broadcast a badge count of 0.
        assertEquals(0, shadowOf(notifications).size());
        Intent badge = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(0, badge.getIntExtra("badge_count", -1));
    }

    @Test
    public void cfgOpensConfig() {
        Main main = start();
        main.findViewById(R.id.cfg).performClick();
        // The cfg view must start Config, and Config must build without error.
        Intent config = shadowOf(main).getNextStartedActivity();
        assertEquals(Config.class.getName(), config.getComponent().getClassName());
        Robolectric.buildActivity(Config.class, config).setup();
    }

    @Test
    public void ratePromptLikedThenRate() {
        // The first showRate fixes the due time three days ahead; four days on, the prompt is due
        // when Main starts.
        AppRater.showRate(app);
        ShadowSystemClock.advanceBy(Duration.ofDays(4));
        Main main = start();
        View first = main.findViewById(R.id.firstRate);
        View second = main.findViewById(R.id.secondRate);
        assertEquals(View.VISIBLE, first.getVisibility());
        // Liked swaps the first prompt for the second and records firstscreen.
        main.findViewById(R.id.btn_liked).performClick();
        assertEquals(View.GONE, first.getVisibility());
        assertEquals(View.VISIBLE, second.getVisibility());
        assertFalse(AppRater.showFirstScreen(app));
        // Want opens the store page, hides the prompt and stops later prompts.
        main.findViewById(R.id.btn_want).performClick();
        assertEquals("market://details?id=com.prilaria.dailybibleKJV", shadowOf(main).getNextStartedActivity().getDataString());
        assertEquals(View.GONE, second.getVisibility());
        assertFalse(AppRater.showRate(app));
        // The analytics stub logs each event, and the second such log line must be the rateApp
        // event.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(1).msg.contains("rateApp"));
    }
}
