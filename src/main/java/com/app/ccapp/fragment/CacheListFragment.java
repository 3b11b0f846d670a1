/*
 * Scans every installed app in the background and lists those whose cache is larger than zero,
 * ordered by AppsListItem's comparison. onCreate looks up hidden PackageManager methods by
 * reflection, and onActivityCreated starts TaskScan. TaskScan shows the progress dialog, asks for
 * each package's stats through getPackageSizeInfo, and waits on a latch until every stats callback
 * has arrived. The callbacks come in on other threads and share the apps list, the callback count
 * and the running cache total, all under a lock on that list. onPostExecute hides the dialog,
 * stores the sorted result and fills the ListView through an adapter that is created once.
 */
package com.app.ccapp.fragment;

import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.app.ccapp.MainFragmentActivity;
import com.app.ccapp.R;
import com.app.ccapp.adapter.CacheListAdapter;
import com.app.ccapp.model.AppsListItem;
import com.app.ccapp.utils.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class CacheListFragment extends Fragment {

    private final static String TAG = CacheListFragment.class.getSimpleName();

    /**
     * Handle to getPackageSizeInfo(String, IPackageStatsObserver). It is null when the lookup
     * failed, and doInBackground checks for that before scanning.
     */
    private Method mGetPackageSizeInfoMethod;

    private Method mFreeStorageAndNotifyMethod;

    private ListView listViewCache;

    /**
     * Total cache bytes of the listed apps. It is reset at the start of each scan and added to
     * only inside the lock on apps.
     */
    private long mCacheSize;

    private CacheListAdapter mCacheListAdapter;

    private ArrayList<AppsListItem> list = new ArrayList<>();

    //===Create view===//
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MainFragmentActivity) getActivity()).getSupportActionBar().setTitle("Application Cache Memory");
        // Both methods are looked up by reflection on the PackageManager's runtime class. If the
        // lookup fails, the field stays null, the exception is only printed and the scan finds
        // nothing.
        try {
            mGetPackageSizeInfoMethod = getActivity().getPackageManager().getClass().getMethod(
                    "getPackageSizeInfo", new Class[] {
                            String.class, IPackageStatsObserver.class
                    });
            mFreeStorageAndNotifyMethod = getActivity().getPackageManager().getClass().getMethod(
                    "freeStorageAndNotify", new Class[] {
                            long.class, IPackageDataObserver.class
                    });
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_cache_list, container, false);
        return rootView;
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listViewCache = view.findViewById(R.id.listViewCache);
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainFragmentActivity) getActivity()).setTitle("Cache Memory");
        new TaskScan().execute();
    }

    /**
     * The adapter is created on the first scan and reused. setList followed by setAdapter makes
     * the ListView show the new result.
     */
    private void setAdapter(){
        if(mCacheListAdapter == null){
            mCacheListAdapter = new CacheListAdapter(getActivity());
        }
        mCacheListAdapter.setList(list);
        listViewCache.setAdapter(mCacheListAdapter);
    }


    //===Show process run on dialog===//
    AlertDialog dialog;
    /**
     * The dialog cannot be cancelled, so it stays up until hideProgress runs from onPostExecute or
     * onDestroy.
     */
    public void showProgress() {

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity(),
                R.style.DialogStyle)
                .setView(R.layout.view_progress).setCancelable(false);

        dialog = b.create();
        dialog.show();
    }

    public void hideProgress() {
        if (dialog != null)
            dialog.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog is shown on the activity's window, so it goes with the activity, as when
        // the screen turns during a scan.
        hideProgress();
    }

    //===Get cache memory processes===//
    private class TaskScan extends AsyncTask<Void, Integer, ArrayList<AppsListItem>> {
        /**
         * Number of stats callbacks received so far. It only changes inside the lock on apps, so
         * no two callbacks report the same count.
         */
        private int mAppCount = 0;

        /**
         * Taken while the fragment is attached: the scan and its callbacks can outlast it.
         */
        private final PackageManager mPackageManager = getActivity().getPackageManager();

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected ArrayList<AppsListItem> doInBackground(Void... params) {
            mCacheSize = 0l;
            if (mGetPackageSizeInfoMethod == null)
                return new ArrayList<>();
            final List<ApplicationInfo> packages = mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            // Progress is reported as (done, total) pairs, starting at zero done.
            publishProgress(0, packages.size());
            // The latch holds one count per package, and await returns only after every callback
            // has counted down. With no packages it starts at zero, so await returns at once and
            // the result is empty.
            final CountDownLatch countDownLatch = new CountDownLatch(packages.size());
            final List<AppsListItem> apps = new ArrayList<>();
            try {
                IPackageStatsObserver.Stub observer = null;
                for (final ApplicationInfo pkg : packages) {
                    // Each package gets a new observer. The stats arrive later on another thread,
                    // which is why everything shared below is locked.
                    observer = new IPackageStatsObserver.Stub() {
                        @Override
                        public void onGetStatsCompleted(PackageStats pStats,
                                boolean succeeded) throws RemoteException {
                            try {
                                synchronized (apps) {

                                    publishProgress(++mAppCount, packages.size());
                                    mCacheSize += addPackage(apps, pStats, succeeded);
                                }
                            } finally {
                                // Counted down even when adding the package throws, so that await returns.
                                synchronized (countDownLatch) {
                                    countDownLatch.countDown();
                                }
                            }
                        }
                    };
                    // Reflective call equivalent to
                    // mPackageManager.getPackageSizeInfo(pkg.packageName, observer). It returns
                    // before the stats arrive.
                    mGetPackageSizeInfoMethod.invoke(mPackageManager, pkg.packageName, observer);
                }

                // Blocks the background thread until every package has reported.
                countDownLatch.await();
            } catch (InvocationTargetException | InterruptedException | IllegalAccessException e) {
                // Any failure is only printed, and the packages collected so far are still
                // returned.
                e.printStackTrace();
            }

            // Runs after await, when no more callbacks are writing. The list is copied because the
            // task's result type is ArrayList.
            return new ArrayList<>(apps);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(ArrayList<AppsListItem> result) {
            hideProgress();
            list = result;
            // AppsListItem also serves as the Comparator, so its compare method decides the order
            // in the list.
            Collections.sort(list, new AppsListItem());
            setAdapter();
        }

        /**
         * Add package to list, if cache is greater than 0.
         *
         * @param apps List<AppsListItem>
         * @param pStats PackageStats
         * @param succeeded boolean
         * @return cache size
         */
        private long addPackage(List<AppsListItem> apps, PackageStats pStats,
                                boolean succeeded) {
            // Below Android M only the internal cache is counted, and from Honeycomb on the
            // external cache is added to it. For example, with cacheSize 10000 and
            // externalCacheSize 5000 this gives 15000 on API 21 and 5000 on API 26. Either part is
            // logged only when the running size is above 8192.
            long cacheSize = 0;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                cacheSize = cacheSize + pStats.cacheSize;

                if ((cacheSize) > 8192L) {
                    Utils.log(TAG, "Scan :" + cacheSize + " & " + pStats.packageName + " result ?" + succeeded);
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                cacheSize = cacheSize + pStats.externalCacheSize;

                if ((cacheSize) > 8192L) {
                    Utils.log(TAG, "Scan External :" + cacheSize + " & " + pStats.packageName + " result ?" + succeeded);
                }
            }

            // A failed stats call or an empty cache adds no row and returns 0, so it leaves the
            // total unchanged. If the name lookup fails, no row is added but the size is still
            // returned and counted.
            if (succeeded && (cacheSize) > 0) {
                try {
                    ApplicationInfo app = mPackageManager.getApplicationInfo(pStats.packageName, PackageManager.GET_META_DATA);
                    apps.add(new AppsListItem(pStats.packageName, mPackageManager.getApplicationLabel(app).toString(),
                            mPackageManager.getApplicationIcon(pStats.packageName), cacheSize));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                cacheSize = 0;
            }

            return cacheSize;
        }
    }
}
