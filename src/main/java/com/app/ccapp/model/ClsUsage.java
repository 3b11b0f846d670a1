/*
 * An immutable record of one app's foreground use, built by ProcessManager.getBatteryUsage and
 * shown by MostUsageAdapter. Its usage time is also the key that list is sorted on, largest first.
 */
package com.app.ccapp.model;

import android.graphics.drawable.Drawable;

public class ClsUsage {
    private final String packageName;
    private final String label;
    private final Drawable icon;
    private final long usageTime;

    public ClsUsage(String packageName, String label, Drawable icon, long usageTime) {
        this.packageName = packageName;
        this.label = label;
        this.icon = icon;
        this.usageTime = usageTime;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getLabel() {
        return label;
    }

    public Drawable getIcon() {
        return icon;
    }

    /**
     * Time in the foreground in milliseconds.
     */
    public long getUsageTime() {
        return usageTime;
    }
}
