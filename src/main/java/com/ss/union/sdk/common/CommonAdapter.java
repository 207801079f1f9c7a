/*
 * Adapts a list of any objects to an adapter view using the view-holder pattern: subclasses give
 * the row layout, build a holder from a fresh row and fill that holder from an item.
 */
package com.ss.union.sdk.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over a plain list: rows are inflated from getItemLayoutId(), carry the holder made
 * by createViewHolder as their tag, and are filled by bindView.
 */
public abstract class CommonAdapter extends BaseAdapter {

    protected Context context;
    private final List<?> items;

    public CommonAdapter(Context context, List<?> items) {
        this.context = context;
        this.items = items;
    }

    public abstract int getItemLayoutId();

    public abstract Object createViewHolder(View view);

    public abstract void bindView(Object item, Object holder);

    @Override
    public int getCount() {
        // A null list reads as empty.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Positions outside the list give null, and getView passes that null on to bindView.
        return items != null && position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A holder is built only for a newly inflated row; a recycled row keeps the tag it got
        // then.
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(getItemLayoutId(), parent, false);
            view.setTag(createViewHolder(view));
        }
        bindView(getItem(position), view.getTag());
        return view;
    }
}
