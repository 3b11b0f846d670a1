package com.app.ccapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.app.ccapp.service.CleanerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The host's part: the device the app is started on, with four installed apps and their caches, 4096 MB of RAM
 * with 1024 MB free, 32 GB of storage with 8 GB free, a battery at 57% and 31.2°C, three running apps beside the
 * app itself, and a day's usage stats; the app's own service is handed to bindService.
 */
public final class Device {
    static final long MB = 1024 * 1024;

    private static ActivityController<MainFragmentActivity> controller;

    /**
     * Runs the app's background tasks one at a time, as AsyncTask does; a new one for each test, as a new process has.
     */
    private static ExecutorService background;

    public static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Frames follow the clock, as on a screen, so that the clean dialog's endless spin lets time pass.
        ShadowChoreographer.setPaused(true);
        background = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task);
            // A task's uncaught exception ends the app, as on a phone: it is thrown again on the main looper.
            thread.setUncaughtExceptionHandler((t, e) -> new Handler(Looper.getMainLooper()).post(() -> {
                throw new IllegalStateException(e);
            }));
            return thread;
        });
        ShadowPausedAsyncTask.overrideExecutor(background);
        install("com.example.mail", "Mail", 5 * MB);
        install("com.example.maps", "Maps", 2 * MB);
        install("com.example.notes", "Notes", 0);
        install("com.example.radio", "Radio", 300 * 1024);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4096 * MB;
        memory.availMem = 1024 * MB;
        shadowOf(am).setMemoryInfo(memory);
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        for (String name : new String[] {"com.example.radio", "com.example.gone", "com.example.mail", app.getPackageName()})
            processes.add(new ActivityManager.RunningAppProcessInfo(name, processes.size() + 100, new String[] {name}));
        shadowOf(am).setProcesses(processes);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 8 * 1024 * 1024, 2 * 1024 * 1024, 2 * 1024 * 1024);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        battery(57, 312, 0);
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        long[] minutes = {180, 60, 0};
        String[] used = {"com.example.mail", "com.example.maps", "com.example.notes"};
        for (int i = 0; i < used.length; i++)
            shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                    .setPackageName(used[i]).setFirstTimeStamp(now - 3600_000).setLastTimeStamp(now - 1000)
                    .setTotalTimeInForeground(minutes[i] * 60_000).build());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CleanerService.class),
                Robolectric.setupService(CleanerService.class).onBind(null));
    }

    /**
     * Starts the app as Android does, and lets its first scan of the caches end.
     */
    public static MainFragmentActivity launch() {
        controller = Robolectric.buildActivity(MainFragmentActivity.class).setup();
        MainFragmentActivity activity = controller.get();
        waitFor(() -> activity.getCleanerService() != null && ((android.widget.TextView) activity.findViewById(R.id.txtCache)).length() > 0);
        return activity;
    }

    /**
     * Turns the screen as Android does, before the main looper runs again: the activity ends with its saved state, and
     * a new one is made from it with its fragments.
     */
    public static MainFragmentActivity rotate() {
        Bundle state = new Bundle();
        controller.pause().stop().saveInstanceState(state).destroy();
        controller = Robolectric.buildActivity(MainFragmentActivity.class).setup(state);
        return controller.get();
    }

    /**
     * Waits, without running the main looper, until a background task of the given class waits for its answers.
     */
    public static void waitForTask(String taskClass) {
        for (int i = 0; i < 1000; i++) {
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (thread.getState() == Thread.State.WAITING && Arrays.toString(thread.getStackTrace()).contains(taskClass))
                    return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no " + taskClass + " waits");
    }

    static PackageInfo packageInfo(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        return info;
    }

    static void install(String packageName, String label, long externalCache) {
        PackageStats stats = new PackageStats(packageName);
        stats.externalCacheSize = externalCache;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(packageInfo(packageName, label), stats);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(packageName,
                new ColorDrawable(Color.rgb(label.charAt(0) * 2, 120, 200)));
    }

    /**
     * Sends the battery's sticky broadcast: level of 100, temperature in tenths of a degree, plugged state.
     */
    public static void battery(int level, int temperature, int plugged) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    /**
     * Keeps the app's background tasks queued, as a long task before them does, until the latch is counted down.
     */
    public static CountDownLatch holdBackgroundTasks() {
        CountDownLatch hold = new CountDownLatch(1);
        background.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        return hold;
    }

    /**
     * Lets three seconds pass, frame by frame, so that the animations end.
     */
    public static void settle() {
        for (int i = 0; i < 30; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Runs the main looper, its clock, and the background tasks until the condition holds, for 10 seconds at most.
     */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("the device did not get there in time", condition.getAsBoolean());
    }
}
