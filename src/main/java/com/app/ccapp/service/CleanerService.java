/*
 * A bound service in the app's process: clients get the instance through CleanerServiceBinder and
 * register one OnActionListener. scanCache asks the package manager for each installed package's
 * sizes and sums their caches into mCacheSize. cleanCache asks the system to free storage, ends
 * other apps' background processes, and resets mCacheSize to 0. Both run as AsyncTasks, so the
 * start callback runs on the calling thread before the work and the end callback on the main
 * thread after it. Tasks queue on AsyncTask's serial executor, so one finishes before the next
 * starts. The static RAM helpers only read ActivityManager.MemoryInfo and need no running service.
 */
package com.app.ccapp.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.app.ccapp.utils.ProcessManager;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Scans the installed apps' caches and cleans them, with the running background apps.
 */
public class CleanerService extends Service {

    public interface OnActionListener {
        void onScanStarted();

        void onScanCompleted();

        void onCleanStarted();

        void onCleanCompleted();
    }

    public class CleanerServiceBinder extends Binder {
        public CleanerService getService() {
            return CleanerService.this;
        }
    }

    private final CleanerServiceBinder mBinder = new CleanerServiceBinder();

    /**
     * One listener is held. A later setOnActionListener replaces it, so after a rotation the new
     * activity gets the callbacks.
     */
    private OnActionListener mOnActionListener;

    /**
     * Written in the two onPostExecute methods on the main thread, so main-thread readers see a
     * finished figure. It is 0 before the first scan.
     */
    private long mCacheSize;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void setOnActionListener(OnActionListener listener) {
        mOnActionListener = listener;
    }

    /**
     * The cache of the installed apps in bytes, as the last scan or clean left it.
     */
    public long getCacheSize() {
        return mCacheSize;
    }

    public void scanCache() {
        new TaskScan().execute();
    }

    public void cleanCache() {
        new TaskClean().execute();
    }

    /**
     * Total RAM in MB, 0 when unknown.
     */
    public static long getTotalRamMemory(Context context) {
        // Integer division: 4096 MB of RAM gives 4096, and an unfilled MemoryInfo, with totalMem
        // 0, gives 0.
        return getMemoryInfo(context).totalMem / (1024 * 1024);
    }

    /**
     * RAM in use in MB.
     */
    public static double getRamMemory(Context context) {
        ActivityManager.MemoryInfo info = getMemoryInfo(context);
        // Used memory is total minus available: 4096 MB total with 1024 MB free gives 3072.0.
        return (info.totalMem - info.availMem) / (1024.0 * 1024);
    }

    private static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info;
    }

    /**
     * The cache of one app as CacheListFragment counts it: from M on only the external cache.
     */
    private static long countCache(PackageStats pStats, boolean succeeded) {
        // A failed answer counts nothing, so a package whose sizes can't be read adds 0 to the
        // total.
        if (!succeeded)
            return 0;
        // On M and later the internal cacheSize is dropped: an app with 5 MB of external cache
        // counts 5 MB whatever its internal cache holds.
        long cacheSize = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? pStats.cacheSize : 0;
        return cacheSize + pStats.externalCacheSize;
    }

    private class TaskScan extends AsyncTask<Void, Void, Long> {
        @Override
        protected void onPreExecute() {
            if (mOnActionListener != null)
                mOnActionListener.onScanStarted();
        }

        @Override
        protected Long doInBackground(Void... params) {
            // A one-element array lets the anonymous observer add to it, and it doubles as the
            // lock because answers may arrive on other threads.
            final long[] total = {0};
            try {
                PackageManager pm = getPackageManager();
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                // One count per package, so await returns once every package has answered, whether
                // or not it succeeded. With no packages the count is zero and await returns at
                // once.
                final CountDownLatch countDownLatch = new CountDownLatch(packages.size());
                for (ApplicationInfo pkg : packages) {
                    // getPackageSizeInfo is looked up by reflection on the package manager's
                    // runtime class. Any exception skips the remaining packages and the wait, and
                    // the task returns the total reached so far.
                    pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class)
                            .invoke(pm, pkg.packageName, new IPackageStatsObserver.Stub() {
                                @Override
                                public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
                                    synchronized (total) {
                                        total[0] += countCache(pStats, succeeded);
                                    }
                                    // The count drops after the add, so the total is complete when
                                    // await returns.
                                    countDownLatch.countDown();
                                }
                            });
                }
                countDownLatch.await();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return total[0];
        }

        @Override
        protected void onPostExecute(Long result) {
            // The size is stored before the listener runs, so onScanCompleted can read it through
            // getCacheSize.
            mCacheSize = result;
            if (mOnActionListener != null)
                mOnActionListener.onScanCompleted();
        }
    }

    private class TaskClean extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            if (mOnActionListener != null)
                mOnActionListener.onCleanStarted();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                PackageManager pm = getPackageManager();
                final CountDownLatch countDownLatch = new CountDownLatch(1);
                // freeStorageAndNotify is called by reflection with Long.MAX_VALUE, asking the
                // system to free as much storage as it can. It answers once through the observer,
                // and the latch holds the task until then.
                pm.getClass().getMethod("freeStorageAndNotify", long.class, IPackageDataObserver.class)
                        .invoke(pm, Long.MAX_VALUE, new IPackageDataObserver.Stub() {
                            @Override
                            public void onRemoveCompleted(String packageName, boolean succeeded) {
                                countDownLatch.countDown();
                            }
                        });
                countDownLatch.await();
            } catch (Exception e) {
                e.printStackTrace();
            }
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // Each running process name is passed as a package to end, except the app's own, so
            // the app and this service keep running. With processes radio, gone, mail and the app,
            // the calls go to radio, gone and mail in that order.
            for (ProcessManager.Process process : ProcessManager.getRunningProcesses(CleanerService.this)) {
                if (!getPackageName().equals(process.getPackageName()))
                    am.killBackgroundProcesses(process.getPackageName());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The size is reset without a new scan. The next scan reports whatever cache has built
            // up since.
            mCacheSize = 0;
            if (mOnActionListener != null)
                mOnActionListener.onCleanCompleted();
        }
    }
}
