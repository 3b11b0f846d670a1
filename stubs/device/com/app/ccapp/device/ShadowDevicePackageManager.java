/*
 * Stands in for the device's package manager under Robolectric, which frees no cache and never answers
 * freeStorageAndNotify, and answers a size query for an app it holds no sizes of with null stats. This one frees
 * the caches of the apps it knows and calls the observer back, and answers a failed size query as a phone does,
 * with empty stats. The tests and the start register it in robolectric.properties.
 */
package com.app.ccapp.device;

import android.app.ApplicationPackageManager;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageStats;
import android.os.RemoteException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowDevicePackageManager extends ShadowApplicationPackageManager {

    @Implementation
    protected void freeStorageAndNotify(long freeStorageSize, IPackageDataObserver observer) {
        Map<String, PackageStats> sizes = ReflectionHelpers.getStaticField(ShadowPackageManager.class, "packageStatsMap");
        for (PackageStats stats : sizes.values()) {
            stats.cacheSize = 0;
            stats.externalCacheSize = 0;
        }
        try {
            if (observer != null)
                observer.onRemoveCompleted(null, true);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void getPackageSizeInfoAsUser(final String packageName, int userId, final Object observer) {
        super.getPackageSizeInfoAsUser(packageName, userId, new IPackageStatsObserver.Stub() {
            @Override
            public void onGetStatsCompleted(PackageStats stats, boolean succeeded) throws RemoteException {
                ((IPackageStatsObserver) observer).onGetStatsCompleted(
                        succeeded ? stats : new PackageStats(packageName), succeeded);
            }
        });
    }
}
