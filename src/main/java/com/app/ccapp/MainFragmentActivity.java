/*
 * Hosts the app's screens in one container and stays bound to CleanerService while the activity
 * lives. When the binding connects, the activity becomes the service's only listener and starts a
 * cache scan. The service's scan and clean callbacks reach the main fragment only while it is the
 * resumed fragment in the container, so list screens and screens being torn down get no updates.
 * getCleanerService returns null before the connection is made and after it is lost.
 */
package com.app.ccapp;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.app.ccapp.dialog.MyHomeScreenDialog;
import com.app.ccapp.service.CleanerService;

public class MainFragmentActivity extends AppCompatActivity implements CleanerService.OnActionListener {

    private CleanerService mCleanerService;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because the service runs in this process and its onBind returns a
            // CleanerServiceBinder.
            mCleanerService = ((CleanerService.CleanerServiceBinder) service).getService();
            // The listener is set before scanCache because the task calls onScanStarted in
            // onPreExecute, on this thread, before any work.
            mCleanerService.setOnActionListener(MainFragmentActivity.this);
            mCleanerService.scanCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mCleanerService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // After a rotation the fragment manager restores whichever screen was showing, so
        // replacing it here would drop a list screen back to the main one.
        if (savedInstanceState == null)
            switchContent(new MainFragmentActivityFragment(), false, null);
        // Each new activity binds again, including after a rotation, so each one triggers its own
        // scan once connected.
        bindService(new Intent(this, CleanerService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bind in onCreate. The service's listener is only replaced when the next
        // activity connects.
        unbindService(mServiceConnection);
    }

    public CleanerService getCleanerService() {
        return mCleanerService;
    }

    public void switchContent(Fragment fragment, boolean addToBackStack, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, tag);
        // The tag names both the fragment and its back stack entry, so Back returns to the screen
        // that was replaced.
        if (addToBackStack)
            transaction.addToBackStack(tag);
        transaction.commit();
    }

    /**
     * Opens the usage access settings when usage access is not allowed for the app: the battery usage list needs it.
     */
    public void checkPermission() {
        // The usage-stats app op and the usage access screen exist from API 21, so older versions
        // skip the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppOpsManager appOps = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
            if (appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
                    getPackageName()) != AppOpsManager.MODE_ALLOWED)
                startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        }
    }

    /**
     * The main fragment while it is shown, else null: the lists have their own screens.
     */
    private MainFragmentActivityFragment getMainFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // The isResumed check skips a main fragment that is being restored or torn down, such as
        // the one left by a rotation.
        if (fragment instanceof MainFragmentActivityFragment && fragment.isResumed())
            return (MainFragmentActivityFragment) fragment;
        return null;
    }

    @Override
    public void onScanStarted() {
        MainFragmentActivityFragment fragment = getMainFragment();
        if (fragment != null)
            fragment.showProgress();
    }

    @Override
    public void onScanCompleted() {
        MainFragmentActivityFragment fragment = getMainFragment();
        if (fragment != null) {
            fragment.hideProgress();
            // The size is read from the service, whose TaskScan stored it just before calling
            // this.
            fragment.updateCache(mCleanerService.getCacheSize());
        }
    }

    @Override
    public void onCleanStarted() {
        MainFragmentActivityFragment fragment = getMainFragment();
        if (fragment != null) {
            fragment.showText(true);
            // The clean dialog appears only when the main fragment is up, so a clean reported to
            // another screen shows none.
            new MyHomeScreenDialog(this).show();
        }
    }

    @Override
    public void onCleanCompleted() {
        MainFragmentActivityFragment fragment = getMainFragment();
        if (fragment != null)
            fragment.updateCache(mCleanerService.getCacheSize());
    }
}
