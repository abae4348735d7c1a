/*
 * Caches a row's child views by id: findCachedView calls findViewById only the first time an id is
 * requested and then returns the stored view, while an id that resolves to null is looked up again
 * on each call.
 */
package com.jaltatia.weather.manage;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

public abstract class SparseViewHolder<T> extends RecyclerView.ViewHolder {
    private SparseArray<View> views;
    private View rootView;

    public SparseViewHolder(View itemView) {
        super(itemView);
        views = new SparseArray<>();
        rootView = itemView;
    }

    public View findCachedView(int id) {
        View v = views.get(id);
        if (v == null) {
            v = rootView.findViewById(id);
            views.put(id, v);
        }
        return v;
    }
}
