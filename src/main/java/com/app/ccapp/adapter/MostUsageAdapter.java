/*
 * Fills the shared app row for an app's usage, with its foreground time shown as hours, minutes
 * and seconds.
 */
package com.app.ccapp.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.ccapp.model.ClsUsage;

public class MostUsageAdapter extends AppListAdapter<ClsUsage> {

    public MostUsageAdapter(Context context) {
        super(context);
    }

    @Override
    protected void bind(ClsUsage item, ImageView icon, TextView name, TextView detail) {
        icon.setImageDrawable(item.getIcon());
        name.setText(item.getLabel());
        // Milliseconds become seconds first: 180 minutes is 10,800,000 ms, then 10,800 s, shown as
        // 3:00:00.
        detail.setText(DateUtils.formatElapsedTime(item.getUsageTime() / 1000));
    }
}
