/*
 * Holds one app's label, icon and cache size in bytes for the cache list.
 */
package com.app.ccapp.model;

import android.graphics.drawable.Drawable;

import java.util.Comparator;

/**
 * One app with its cache. A no-argument instance is the Comparator that orders the largest cache first.
 */
public class AppsListItem implements Comparator<AppsListItem> {
    private String packageName;
    private String label;
    private Drawable icon;
    private long cacheSize;

    /**
     * Leaves every field null or zero. compare reads only its arguments, so such an instance still
     * works as a comparator.
     */
    public AppsListItem() {
    }

    public AppsListItem(String packageName, String label, Drawable icon, long cacheSize) {
        this.packageName = packageName;
        this.label = label;
        this.icon = icon;
        this.cacheSize = cacheSize;
    }

    public String getLabel() {
        return label;
    }

    public Drawable getIcon() {
        return icon;
    }

    public long getCacheSize() {
        return cacheSize;
    }

    @Override
    public int compare(AppsListItem lhs, AppsListItem rhs) {
        // The arguments are swapped so larger sizes sort first: 5 MB against 2 MB gives a negative
        // result, putting 5 MB ahead.
        return Long.compare(rhs.cacheSize, lhs.cacheSize);
    }
}
