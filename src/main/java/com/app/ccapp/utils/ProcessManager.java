/*
 * Builds the lists behind two screens from system services. getRunningProcesses turns
 * ActivityManager's running processes into labelled Process entries. getBatteryUsage turns a day
 * of UsageStatsManager figures into ClsUsage entries sorted by foreground time. Both look each
 * name up as a package in PackageManager for its label and icon. A running process with no package
 * keeps its own name and the default activity icon, while a usage entry with no package is
 * dropped.
 */
package com.app.ccapp.utils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.app.ccapp.model.ClsUsage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProcessManager {

    public static class Process {
        private final String packageName;
        private final String appLabel;
        private final Drawable icon;

        Process(String packageName, String appLabel, Drawable icon) {
            this.packageName = packageName;
            this.appLabel = appLabel;
            this.icon = icon;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getAppLabel() {
            return appLabel;
        }

        public Drawable getIcon() {
            return icon;
        }
    }

    /**
     * The running app processes, each labelled by its installed app or else by its process name.
     */
    public static ArrayList<Process> getRunningProcesses(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager pm = context.getPackageManager();
        ArrayList<Process> list = new ArrayList<>();
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // getRunningAppProcesses can return null. The result is then an empty list rather than
        // null.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                try {
                    // The process name is tried as a package name. A process such as
                    // com.example.gone, with no installed app, lands in the catch.
                    android.content.pm.ApplicationInfo app = pm.getApplicationInfo(info.processName, 0);
                    list.add(new Process(info.processName, pm.getApplicationLabel(app).toString(), pm.getApplicationIcon(app)));
                } catch (PackageManager.NameNotFoundException e) {
                    list.add(new Process(info.processName, info.processName, pm.getDefaultActivityIcon()));
                }
            }
        }
        return list;
    }

    /**
     * The installed apps used in the foreground over the last day, most used first.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static ArrayList<ClsUsage> getBatteryUsage(Context context) {
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        PackageManager pm = context.getPackageManager();
        long now = System.currentTimeMillis();
        ArrayList<ClsUsage> list = new ArrayList<>();
        // The window is the 24 hours before now: 24 × 60 × 60 × 1000 = 86,400,000 ms, computed as
        // a long.
        for (UsageStats stats : usm.queryAndAggregateUsageStats(now - 24 * 60 * 60 * 1000L, now).values()) {
            // Apps with no foreground time are skipped, such as Notes with its 0 minutes on the
            // test device.
            if (stats.getTotalTimeInForeground() <= 0)
                continue;
            try {
                android.content.pm.ApplicationInfo app = pm.getApplicationInfo(stats.getPackageName(), 0);
                list.add(new ClsUsage(stats.getPackageName(), pm.getApplicationLabel(app).toString(),
                        pm.getApplicationIcon(app), stats.getTotalTimeInForeground()));
            } catch (PackageManager.NameNotFoundException e) {
                // No longer installed.
            }
        }
        Collections.sort(list, new Comparator<ClsUsage>() {
            @Override
            public int compare(ClsUsage lhs, ClsUsage rhs) {
                // The arguments are swapped for descending order: Mail at 180 minutes comes before
                // Maps at 60.
                return Long.compare(rhs.getUsageTime(), lhs.getUsageTime());
            }
        });
        return list;
    }
}
