/*
 * Fills the shared app row for an app with cache, showing the size in short form. For example,
 * 5,242,880 bytes show as 5.2 MB and 307,200 bytes as 307 kB.
 */
package com.app.ccapp.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.ccapp.model.AppsListItem;

public class CacheListAdapter extends AppListAdapter<AppsListItem> {

    public CacheListAdapter(Context context) {
        super(context);
    }

    @Override
    protected void bind(AppsListItem item, ImageView icon, TextView name, TextView detail) {
        icon.setImageDrawable(item.getIcon());
        name.setText(item.getLabel());
        detail.setText(Formatter.formatShortFileSize(mContext, item.getCacheSize()));
    }
}
