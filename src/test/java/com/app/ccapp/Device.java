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
import android.os.Environment;
import android.os.Looper;

import com.app.ccapp.service.CleanerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part: the device the app is started on, with four installed apps and their caches, 4096 MB of RAM
 * with 1024 MB free, 32 GB of storage with 8 GB free, a battery at 57% and 31.2°C, three running apps beside the
 * app itself, and a day's usage stats; the app's own service is handed to bindService.
 */
public final class Device {
    static final long MB = 1024 * 1024;

    public static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Frames follow the clock, as on a screen, so that the clean dialog's endless spin lets time pass.
        ShadowChoreographer.setPaused(true);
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
        MainFragmentActivity activity = Robolectric.setupActivity(MainFragmentActivity.class);
        waitFor(() -> activity.getCleanerService() != null && ((android.widget.TextView) activity.findViewById(R.id.txtCache)).length() > 0);
        return activity;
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
