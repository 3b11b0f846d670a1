/*
 * Drives MainFragmentActivity end to end under Robolectric, on the fake device that Device.setUp
 * builds before each test. Each test launches the activity, taps arcs and buttons, then reads back
 * texts, arc figures, list rows, dialogs, started intents and ended processes. Several tests hold
 * the single background executor with Device.holdBackgroundTasks and rotate while a task is queued
 * or waiting. They check that a destroyed screen's dialog is dismissed and that the recreated
 * screen still gets the finished result.
 */
package com.app.ccapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.app.ccapp.fragment.CacheListFragment;
import com.app.ccapp.service.CleanerService;
import com.github.lzyzsd.circleprogress.ArcProgress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private MainFragmentActivity activity;

    @Before
    public void setUp() {
        // A fresh device each test, including a new background executor and new package, memory
        // and usage data.
        Device.setUp();
    }

    @Test
    public void mainScreenShowsTheDeviceFiguresAndFollowsTheBattery() {
        activity = Device.launch();
        Device.settle();
        // 4096 MB total minus 1024 MB available gives 3072 MB used.
        assertEquals(" 3072 MB", text(R.id.txtRamUsed));
        assertEquals("4096 MB", text(R.id.txtRamTotal));
        // Device's external caches add up to 5 MB + 2 MB + 0 + 300 kB = 7,647,232 bytes, about 7.3
        // MB, expected as 7 MB.
        assertEquals(" 7 MB", text(R.id.txtCache));
        // 25 is the share of 4096 MB that Device leaves free, 1024 MB.
        assertArc(R.id.arcProgressRam, 25, "");
        // Device's 32 GB with 8 GB free gives 24 GB used, which is 75%.
        assertArc(R.id.arcProgressMemory, 75, "24.0/32.0 GB");
        assertArc(R.id.arcCache, 7, "");
        // A temperature of 312 tenths is 31.2°C, expected as 31°C.
        assertArc(R.id.arcBattery, 57, "31°C");
        // Usage access is allowed: the settings stay closed.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Plugged into AC, the arc's subtext is expected to read Charging instead of the
        // temperature.
        Device.battery(20, 300, BatteryManager.BATTERY_PLUGGED_AC);
        Device.settle();
        assertArc(R.id.arcBattery, 20, "Charging");

        // Turned while the scan waits behind another task: its dialog goes with the old screen.
        CountDownLatch hold = Device.holdBackgroundTasks();
        activity = Device.rotate();
        Dialog scan = ShadowDialog.getLatestDialog();
        activity = Device.rotate();
        assertFalse(scan.isShowing());
        // Releasing the hold lets the queued scans run. The last activity, which is now the
        // service's listener, gets the result.
        hold.countDown();
        Device.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && text(R.id.txtCache).length() > 0);
        assertEquals(" 7 MB", text(R.id.txtCache));
    }

    @Test
    public void unknownRamAndUnmountedStorageAreLeftOut() {
        // An empty MemoryInfo has totalMem 0, so getTotalRamMemory returns 0.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(new ActivityManager.MemoryInfo());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        activity = Device.launch();
        Device.settle();
        assertEquals("-", text(R.id.txtRamTotal));
        assertArc(R.id.arcProgressMemory, 0, "");
    }

    @Test
    public void cleanFreesTheCachesAndEndsTheBackgroundAppsButNotItself() {
        activity = Device.launch();
        // launch has already waited for the service to be bound, unlike the test in which binding
        // never connects.
        activity.findViewById(R.id.btnClean).performClick();
        Device.waitFor(() -> "Memory cleared".equals(text(R.id.txtAlertClear)));
        // The clean's onPostExecute sets the size to 0, and onCleanCompleted passes it to the main
        // fragment.
        assertEquals(" 0 MB", text(R.id.txtCache));
        // The app itself runs after Mail, and is not ended.
        assertEquals("com.example.mail",
                shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage());
        // The dialog is the one onCleanStarted opened. It stays up with its button animating until
        // dismissed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.btnClean).getAnimation());
        dialog.dismiss();

        activity.findViewById(R.id.arcCache).performClick();
        Device.waitFor(() -> list() != null && list().getAdapter() != null);
        // After the clean, the cache list is expected to have no rows.
        assertEquals(0, list().getCount());
    }

    @Test
    public void cleanBeforeTheServiceIsBoundDoesNothing() {
        // The binding never connects, so getCleanerService stays null.
        shadowOf((Application) app).declareComponentUnbindable(new ComponentName(app, CleanerService.class));
        // setupActivity is used instead of Device.launch, which would wait for a service that
        // never comes.
        activity = Robolectric.setupActivity(MainFragmentActivity.class);
        activity.findViewById(R.id.btnClean).performClick();
        Device.settle();
        // No background process was ended, so no clean ran.
        assertNull(shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage());
    }

    @Test
    public void ramArcListsTheRunningAppsByLabel() {
        activity = Device.launch();
        activity.findViewById(R.id.arcProgressRam).performClick();
        Device.settle();
        assertEquals("Running Apps", activity.getTitle());
        // A process of no installed app keeps its process name.
        assertEquals(Arrays.asList("CCleaner ", "Mail ", "Radio ", "com.example.gone "), rows());
        // Row 1 is Mail. Every row above ends in a space because AppUsageAdapter clears the detail
        // text.
        assertDetailsOpenFor(1, "com.example.mail");

        // Turned while a new scan waits, then back before it ends: the main screen shows what it finds.
        CountDownLatch hold = Device.holdBackgroundTasks();
        activity = Device.rotate();
        // Installed after the scan was queued but before it runs, so the scan counts it: 7,647,232
        // + 1,048,576 = 8,695,808 bytes, about 8.3 MB, expected as 8 MB.
        Device.install("com.example.video", "Video", Device.MB);
        // Back pops the list screen, so the main fragment is resumed again when the scan ends and
        // the result can reach it.
        activity.onBackPressed();
        Device.settle();
        assertEquals("CCleaner", activity.getTitle());
        assertNotNull(activity.findViewById(R.id.btnClean));
        hold.countDown();
        Device.waitFor(() -> " 8 MB".equals(text(R.id.txtCache)));
    }

    @Test
    public void cacheArcListsTheAppsWithCacheLargestFirst() {
        // A failed stats answer, as for an app whose sizes can't be read, adds no row.
        shadowOf(app.getPackageManager()).addPackageNoDefaults(Device.packageInfo("com.example.unreadable", "Unreadable"));
        activity = Device.launch();
        // Kept so that the wait below can tell the list's own progress dialog from the launch's.
        Dialog mainScreenScan = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.arcCache).performClick();
        // The list's own scan shows its progress dialog, and dismisses it when it ends.
        Device.waitFor(() -> ShadowDialog.getLatestDialog() != mainScreenScan
                && !ShadowDialog.getLatestDialog().isShowing() && list().getAdapter() != null);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CacheListFragment);
        // 5 × 1,048,576 bytes show as 5.2 MB and 300 × 1024 as 307 kB. Notes, with no cache, and
        // Unreadable are absent.
        assertEquals(Arrays.asList("Mail 5.2 MB", "Maps 2.1 MB", "Radio 307 kB"), rows());

        // Turned again while a scan waits for the sizes: its dialog goes with the old screen, and the new one's scan ends.
        CountDownLatch hold = Device.holdBackgroundTasks();
        activity = Device.rotate();
        Dialog scan = ShadowDialog.getLatestDialog();
        hold.countDown();
        // Waits until the list's scan thread blocks on its latch for the sizes, so the second
        // rotation comes in the middle of that scan.
        Device.waitForTask("CacheListFragment$TaskScan");
        activity = Device.rotate();
        assertFalse(scan.isShowing());
        Device.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && list().getAdapter() != null);
        assertEquals(Arrays.asList("Mail 5.2 MB", "Maps 2.1 MB", "Radio 307 kB"), rows());
    }

    @Test
    public void batteryArcListsTheUsedAppsMostUsedFirst() {
        activity = Device.launch();
        activity.findViewById(R.id.arcBattery).performClick();
        Device.waitFor(() -> list() != null && list().getAdapter() != null);
        // Notes, with 0 minutes, is left out, and Mail's 180 minutes come before Maps' 60.
        assertEquals(Arrays.asList("Mail 3:00:00", "Maps 1:00:00"), rows());
        // Row 0 is Mail.
        assertDetailsOpenFor(0, "com.example.mail");

        // Turned while the usage waits behind another task: its dialog goes with the old screen.
        CountDownLatch hold = Device.holdBackgroundTasks();
        activity = Device.rotate();
        Dialog loading = ShadowDialog.getLatestDialog();
        activity = Device.rotate();
        assertFalse(loading.isShowing());
        hold.countDown();
        Device.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && list().getAdapter() != null);
        assertEquals(Arrays.asList("Mail 3:00:00", "Maps 1:00:00"), rows());
    }

    @Test
    public void startOpensUsageAccessSettingsWhenDenied() {
        // MODE_IGNORED is not MODE_ALLOWED, so checkPermission starts the usage access settings.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        activity = Device.launch();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertArc(int id, int progress, String subText) {
        ArcProgress arc = activity.findViewById(id);
        assertEquals(progress, arc.getProgress());
        assertEquals(subText, arc.getBottomSubText());
    }

    private ListView list() {
        return activity.findViewById(R.id.listViewCache);
    }

    /**
     * Each row's name and detail as the list shows them.
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) {
            // A null convertView makes getView inflate a fresh row, so the rows are read from what
            // the adapter binds rather than from the screen.
            View row = list().getAdapter().getView(i, null, list());
            rows.add(((TextView) row.findViewById(R.id.txtName)).getText() + " "
                    + ((TextView) row.findViewById(R.id.txtDetail)).getText());
        }
        return rows;
    }

    private void assertDetailsOpenFor(int position, String packageName) {
        // The view can be null because only the position and id reach the list's item click
        // listener.
        list().performItemClick(null, position, position);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // Uri.fromParts with the package scheme gives the form package:name.
        assertEquals("package:" + packageName, intent.getDataString());
    }
}
