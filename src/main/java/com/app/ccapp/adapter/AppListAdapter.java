/*
 * Holds the shared part of the list adapters: the current item list, one row per item, and row
 * views inflated once from row_app and reused when the ListView hands them back. Subclasses only
 * fill the icon, name and detail views for their item type in bind.
 */
package com.app.ccapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.ccapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The list adapters' common part: one row a item, with an icon, a name and a detail.
 */
public abstract class AppListAdapter<T> extends BaseAdapter {

    protected final Context mContext;

    /**
     * Starts empty, so getCount is 0 before the first setList.
     */
    private List<T> mList = new ArrayList<>();

    AppListAdapter(Context context) {
        mContext = context;
    }

    public void setList(List<T> list) {
        // The given list itself is kept. Later changes to it show only after another
        // notifyDataSetChanged.
        mList = list;
        notifyDataSetChanged();
    }

    public List<T> getList() {
        return mList;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public T getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids move when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is a recycled row. Inflating happens only when none is given.
        if (convertView == null)
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_app, parent, false);
        bind(getItem(position), convertView.findViewById(R.id.imgIcon),
                convertView.findViewById(R.id.txtName), convertView.findViewById(R.id.txtDetail));
        return convertView;
    }

    protected abstract void bind(T item, ImageView icon, TextView name, TextView detail);
}
