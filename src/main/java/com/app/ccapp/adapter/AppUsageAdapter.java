/*
 * Fills the shared app row for a running process with its icon and label, and leaves the detail
 * empty because a process carries no figure.
 */
package com.app.ccapp.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.ccapp.utils.ProcessManager;

public class AppUsageAdapter extends AppListAdapter<ProcessManager.Process> {

    public AppUsageAdapter(Context context) {
        super(context);
    }

    @Override
    protected void bind(ProcessManager.Process item, ImageView icon, TextView name, TextView detail) {
        icon.setImageDrawable(item.getIcon());
        name.setText(item.getAppLabel());
        detail.setText(null);
    }
}
