package com.app.ccapp.utils;

import android.os.Environment;
import android.os.StatFs;

import java.util.Locale;

public class MemoryStatus {

    public static boolean externalMemoryAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Available bytes of internal storage (the data directory).
     */
    public static long getAvailableInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    /**
     * Total bytes of internal storage (the data directory).
     */
    public static long getTotalInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getBlockCountLong() * stat.getBlockSizeLong();
    }

    /**
     * Gigabytes with one decimal, followed by the unit when unit is true: "12.3" or "32.0 GB".
     */
    public static String formatSize(long size, boolean unit) {
        return String.format(Locale.US, "%.1f", size / (1024.0 * 1024 * 1024)) + (unit ? " GB" : "");
    }
}
