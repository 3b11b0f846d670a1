/*
 * Drives a dashboard whose arc gauges show free RAM, used internal storage, cache size and battery
 * level. The cache figure comes from the host activity's cleaner service: onResume pulls it into
 * updateCache, which fills the labels and gauges and then reads the battery. Battery broadcasts
 * are debounced through the handler and runnable into updateBattery. Each gauge animates by
 * dropping to 1 and climbing to its new value. Taps on the gauges open list fragments through the
 * host activity, and the public progress and text methods show a blocking dialog and a pulsing
 * status label.
 */
package com.app.ccapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.ccapp.fragment.AppUsageListFragment;
import com.app.ccapp.fragment.CacheListFragment;
import com.app.ccapp.fragment.MostUsageListFragment;
import com.app.ccapp.service.CleanerService;
import com.app.ccapp.ui.AnimatedButton;
import com.app.ccapp.utils.MemoryStatus;
import com.github.lzyzsd.circleprogress.ArcProgress;

/**
 * Every cast of getActivity() assumes the host is MainFragmentActivity; any other host fails with
 * a ClassCastException.
 */
public class MainFragmentActivityFragment extends Fragment implements View.OnClickListener {
    private ProgressBar progress;

    /**
     * The handler and runnable debounce battery updates: each broadcast drops the pending run and
     * posts a new one, so a burst of broadcasts leads to one updateBattery call 700 ms after the
     * last.
     */
    private Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            updateBattery();
        }
    };
    private TextView txtRamUsed;
    private TextView txtRamTotal;
    private TextView txtCache;
    private TextView txtAlertClear;
    private ArcProgress apRam;
    private ArcProgress apMemory;
    private ArcProgress arcBattery;
    private ArcProgress arcCache;
    /**
     * The pulse currently running on txtAlertClear, kept so that showText and onDestroyView can
     * cancel it.
     */
    private AnimatorSet animatorSet;
    /**
     * Holds only the most recent dialog from showProgress; each call overwrites it, so
     * hideProgress can dismiss only that one.
     */
    AlertDialog dialog;

    /**
     * A new receiver is created on every resume and unregistered on every pause, so registrations
     * stay paired with the visible lifecycle.
     */
    private BroadcastReceiver mReceiver;
    private AnimatedButton btnClean;

    public MainFragmentActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_main_fragment1, container, false);
    }

    /**
     * Views are looked up here, so updateCache and the animations work only after this runs. The
     * battery gauge accepts taps only from Lollipop up, the same check onClick makes before
     * opening its list.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        btnClean = view.findViewById(R.id.btnClean);
        btnClean.setOnClickEvent(new AnimatedButton.OnClickEvent() {
            @Override
            public void onClick() {
                cleanMemoryWithRam();
            }
        });
        txtRamUsed = view.findViewById(R.id.txtRamUsed);
        txtCache = view.findViewById(R.id.txtCache);
        txtRamTotal = view.findViewById(R.id.txtRamTotal);
        progress = view.findViewById(R.id.progress);
        txtAlertClear = view.findViewById(R.id.txtAlertClear);
        apMemory = view.findViewById(R.id.arcProgressMemory);
        apRam = view.findViewById(R.id.arcProgressRam);
        apRam.setOnClickListener(this);
        arcCache = view.findViewById(R.id.arcCache);
        arcCache.setOnClickListener(this);
        arcBattery = view.findViewById(R.id.arcBattery);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            arcBattery.setOnClickListener(this);
        else
            arcBattery.setClickable(false);
    }

    /**
     * The cache and RAM view is refreshed only while the activity's service is available;
     * otherwise the gauges keep their previous values until updateCache is called.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (((MainFragmentActivity) getActivity()).getCleanerService() != null)
            updateCache(((MainFragmentActivity) getActivity()).getCleanerService().getCacheSize());

        // Registering for the sticky battery broadcast delivers the current state at once, so the
        // battery gauge refreshes about 700 ms after each resume.
        registerBatteryReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterBatteryReceiver();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainFragmentActivity) getActivity()).checkPermission();
        ((MainFragmentActivity) getActivity()).setTitle("CCleaner");
    }

    /**
     * Takes the cache size in bytes and divides it down to whole megabytes, for example 5,242,880
     * bytes gives 5 MB. A total RAM of 0 is treated as unknown.
     */
    public void updateCache(double cache) {
        long ram = CleanerService.getTotalRamMemory(getContext());
        String totalRam;
        if (ram == 0)
            totalRam = "-";
        else
            totalRam = ram + " MB";
        txtRamUsed.setText(" " + (int) CleanerService.getRamMemory(getContext()) + " MB");
        double d = cache / (1024 * 1024);
        txtCache.setText(" " + (int) d + " MB");
        txtRamTotal.setText(totalRam);
        // The three labels pulse with staggered shrink delays of 0, 150 and 250 ms.
        getAnimatorSet(txtRamUsed, 700, 0).start();
        getAnimatorSet(txtRamTotal, 700, 150).start();
        getAnimatorSet(txtCache, 700, 250).start();
        // Unknown RAM (0, shown as "-" above) counts as none used, so nothing is divided by 0.
        int ramPercentage = ram == 0 ? 0 : (int) ((CleanerService.getRamMemory(getContext()) / ram) * 100.0);
        // The gauge shows the complement of the computed share: a ratio of 0.25 gives 25 and a
        // gauge of 75. The value is set before animating because animateDown starts its drop from
        // the current progress.
        apRam.setProgress(100 - ramPercentage);
        animateDown(apRam, 100 - ramPercentage);
        // The storage gauge is updated only when this check passes; otherwise it keeps its old
        // value and subtext.
        if (MemoryStatus.externalMemoryAvailable()) {
            long availInternal = MemoryStatus.getAvailableInternalMemorySize();
            long totalInternal = MemoryStatus.getTotalInternalMemorySize();
            apMemory.setBottomSubText(MemoryStatus.formatSize(totalInternal - availInternal, false) + "/" + MemoryStatus.formatSize(totalInternal, true));
            // The free share is truncated to a whole percent and the gauge shows the used part.
            // For example, 16 GB free of 64 GB gives 25, so the gauge reads 75.
            int perc = (int) ((double) availInternal / totalInternal * 100);
            apMemory.setProgress(100 - perc);
            animateDown(apMemory, 100 - perc);
        }
        // Max and progress are both the megabyte count, so any nonzero cache fills the arc, and
        // the label carries the actual figure.
        arcCache.setMax((int) d);
        arcCache.setProgress((int) d);
        animateDown(arcCache, (int) d);
        updateBattery();
    }

    private void updateBattery() {
        if (arcBattery != null && getActivity() != null) {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Passing a null receiver registers nothing and only returns the last sticky battery
            // intent.
            Intent batteryStatus = getActivity().registerReceiver(null, ifilter);
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
            boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // The division is done in ints before the result becomes a float, so the fraction is
            // lost. Level 1 on scale 3 gives 33, and the floor below changes nothing.
            float batteryPct = level * 100 / scale;
            // The extra is in tenths of a degree, so 305 becomes 30.5 and is shown as 30°C. A
            // missing extra gives 0, which leaves the subtext unchanged.
            float temp = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0f;
            // Only USB and AC count as charging. Other plug types fall through to the temperature
            // text, and if neither branch applies the previous subtext stays.
            if (usbCharge || acCharge)
                arcBattery.setBottomSubText("Charging");
            else if (temp != -1 && temp != 0)
                arcBattery.setBottomSubText((int) temp + "°C");
            animateDown(arcBattery, (int) Math.floor(batteryPct));
        }
    }

    /**
     * Second half of the gauge animation: a linear climb from 1 to the target over 700 ms.
     */
    private void animateUp(final ArcProgress progress, final int percentage) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(1, percentage);
        valueAnimator.setDuration(700);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                if (progress != null)
                    progress.setProgress(value);
            }
        });
        valueAnimator.start();
    }

    /**
     * First half of the gauge animation: a drop from the current progress to 1 over 500 ms with
     * the default interpolator. For a target of 75 from 60, it goes 60 to 1, then 1 to 75.
     */
    private void animateDown(final ArcProgress progress, final int percentage) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(progress.getProgress(), 1);
        valueAnimator.setDuration(500);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                if (progress != null)
                    progress.setProgress(value);
            }
        });
        // The climb is chained from both the cancel and the end callbacks, so even an interrupted
        // drop leads the gauge on to its target.
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                animateUp(progress, percentage);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animateUp(progress, percentage);
            }
        });
        valueAnimator.start();
    }

    /**
     * All four animators play together. The grow pair (1 to 1.5) starts at once, and the shrink
     * pair (1.5 to 1) on the same properties waits start ms, so txtRamTotal's shrink begins 150 ms
     * after its grow.
     */
    private AnimatorSet getAnimatorSet(final View v, final long duration, final long start) {
        ObjectAnimator starScaleYAnimator = ObjectAnimator.ofFloat(v, View.SCALE_Y, 1f, 1.5f);
        starScaleYAnimator.setDuration(duration);
        starScaleYAnimator.setStartDelay(0);
        starScaleYAnimator.setInterpolator(new OvershootInterpolator(4));

        ObjectAnimator starScaleXAnimator = ObjectAnimator.ofFloat(v, View.SCALE_X, 1f, 1.5f);
        starScaleXAnimator.setDuration(duration);
        starScaleXAnimator.setStartDelay(0);
        starScaleXAnimator.setInterpolator(new OvershootInterpolator(4));

        ObjectAnimator stopScaleYAnimator = ObjectAnimator.ofFloat(v, View.SCALE_Y, 1.5f, 1f);
        stopScaleYAnimator.setDuration(duration);
        stopScaleYAnimator.setStartDelay(start);
        stopScaleYAnimator.setInterpolator(new OvershootInterpolator(4));

        ObjectAnimator stopScaleXAnimator = ObjectAnimator.ofFloat(v, View.SCALE_X, 1.5f, 1f);
        stopScaleXAnimator.setDuration(duration);
        stopScaleXAnimator.setStartDelay(start);
        stopScaleXAnimator.setInterpolator(new OvershootInterpolator(4));

        AnimatorSet animationSet = new AnimatorSet();
        animationSet.playTogether(starScaleYAnimator, starScaleXAnimator, stopScaleYAnimator, stopScaleXAnimator);
        return animationSet;
    }

    /**
     * Until the activity's cleaner service is bound, as in onResume, a tap does nothing.
     */
    public void cleanMemoryWithRam() {
        if (((MainFragmentActivity) getActivity()).getCleanerService() != null)
            ((MainFragmentActivity) getActivity()).getCleanerService().cleanCache();
    }

    /**
     * Each call builds and shows a new non-cancelable dialog, so it stays until hideProgress
     * dismisses it.
     */
    public void showProgress() {
        if (progress != null)
            progress.setVisibility(View.VISIBLE);
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), R.style.DialogStyle)
                .setView(R.layout.view_progress)
                .setCancelable(false);
        dialog = b.create();
        dialog.show();
    }

    /**
     * Tolerates a call with no dialog ever created, as when a scan began while a list was shown.
     */
    public void hideProgress() {
        if (progress != null)
            progress.setVisibility(View.INVISIBLE);
        if (dialog != null)
            dialog.dismiss();
    }

    /**
     * Hiding only sets the label to GONE; a pulse already running keeps going and its listener
     * still runs when it ends.
     */
    public void showText(boolean show) {
        if (txtAlertClear != null) {
            if (show) {
                txtAlertClear.setVisibility(View.VISIBLE);
                // A running pulse is cancelled before it is replaced so that two sets never drive
                // the same view's scale. Its listeners go first, so that it neither shows the final
                // text nor hides the new pulse.
                if (animatorSet != null) {
                    animatorSet.removeAllListeners();
                    animatorSet.cancel();
                }
                animatorSet = getAnimatorText(txtAlertClear, 2000, 0);
                animatorSet.start();
            } else {
                txtAlertClear.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only the two grow animators are played. Each repeats once in reverse, so the label goes from
     * 1 to 1.7 and back to 1 over 4,000 ms with the given duration of 2,000.
     */
    private AnimatorSet getAnimatorText(final View v, final long duration, final long start) {
        ObjectAnimator starScaleYAnimator = ObjectAnimator.ofFloat(v, View.SCALE_Y, 1f, 1.7f);
        starScaleYAnimator.setDuration(duration);
        starScaleYAnimator.setStartDelay(0);
        starScaleYAnimator.setRepeatCount(1);
        starScaleYAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        starScaleYAnimator.setInterpolator(new OvershootInterpolator(4));

        ObjectAnimator starScaleXAnimator = ObjectAnimator.ofFloat(v, View.SCALE_X, 1f, 1.7f);
        starScaleXAnimator.setDuration(duration);
        starScaleXAnimator.setStartDelay(0);
        starScaleXAnimator.setRepeatCount(1);
        starScaleXAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        starScaleXAnimator.setInterpolator(new OvershootInterpolator(4));

        ObjectAnimator stopScaleYAnimator = ObjectAnimator.ofFloat(v, View.SCALE_Y, 1.5f, 1f);
        stopScaleYAnimator.setDuration(duration);
        stopScaleYAnimator.setStartDelay(start);
        stopScaleYAnimator.setInterpolator(new OvershootInterpolator(4));

        ObjectAnimator stopScaleXAnimator = ObjectAnimator.ofFloat(v, View.SCALE_X, 1.5f, 1f);
        stopScaleXAnimator.setDuration(duration);
        stopScaleXAnimator.setStartDelay(start);
        stopScaleXAnimator.setInterpolator(new OvershootInterpolator(4));

        AnimatorSet animationSet = new AnimatorSet();
        animationSet.playTogether(starScaleYAnimator, starScaleXAnimator);
        // The listener sets the text when the pulse starts and moves on to the cleared state
        // whether the pulse ends or is cancelled.
        animationSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                ((TextView) v).setText("Clearing memory");
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                hideTextWithAnimation(v);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                hideTextWithAnimation(v);
            }
        });
        return animationSet;
    }

    /**
     * Swaps in the final text, scales the label to 1.5 over 500 ms and hides it 1,000 ms later.
     * The scale stays at 1.5 until the next pulse resets it from 1.
     */
    private void hideTextWithAnimation(final View v) {
        if (v != null) {
            ((TextView) v).setText("Memory cleared");
            v.animate().scaleX(1.5f).scaleY(1.5f).setDuration(500).start();
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    v.setVisibility(View.GONE);
                }
            }, 1000);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listeners are not removed before this cancel, so the cancel path still runs
        // hideTextWithAnimation.
        if (animatorSet != null)
            animatorSet.cancel();
        // The scan's dialog is shown on the activity's window, so it goes with the view, as when
        // the screen turns during a scan.
        hideProgress();
    }

    private void registerBatteryReceiver() {
        mReceiver = new BatteryBroadcastReceiver();
        // The receiver is registered on the activity, not the fragment, so it must be unregistered
        // through the same activity in onPause.
        getActivity().registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    private void unregisterBatteryReceiver() {
        // The guard covers a pause with no receiver yet or with the activity already detached; the
        // field is not cleared afterwards.
        if (mReceiver != null && getActivity() != null)
            getActivity().unregisterReceiver(mReceiver);
    }

    @Override
    public void onClick(View v) {
        // Each gauge opens its list fragment through the host activity, using the class's simple
        // name as the tag.
        switch (v.getId()) {
            case R.id.arcProgressRam:
                ((MainFragmentActivity) getActivity()).switchContent(new AppUsageListFragment(),
                        true, AppUsageListFragment.class.getSimpleName());
                break;
            case R.id.arcCache:
                ((MainFragmentActivity) getActivity()).switchContent(new CacheListFragment(),
                        true, CacheListFragment.class.getSimpleName());
                break;
            case R.id.arcBattery:
                // The check is repeated because the listener may still be set on older versions
                // even though onViewCreated makes the gauge unclickable there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    ((MainFragmentActivity) getActivity()).switchContent(new MostUsageListFragment(),
                            true, MostUsageListFragment.class.getSimpleName());
                break;
        }
    }

    /**
     * Does no battery work itself; it only reschedules the shared runnable, so the reading happens
     * in updateBattery on the handler's thread.
     */
    private class BatteryBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (handler != null) {
                handler.removeCallbacks(runnable);
                handler.postDelayed(runnable, 700);
            }
        }
    }
}
