/*
 * Base row holder that remembers looked-up child views by id. Repeated binds of a recycled row
 * then skip findViewById. Each holder has its own cache for its own item view, and subclasses
 * reach their children through findCachedView.
 */
package com.jaltatia.weather.display;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {
    private SparseArray<View> viewCache = new SparseArray<>();
    private View itemView;

    public BaseViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
    }

    /**
     * get item view in adapter
     * @return view
     */
    public View getItemView() {
        return itemView;
    }

    /**
     * get subview of item , cache it
     * @param resId resId
     */
    public View findCachedView(int resId) {
        View cacheView = viewCache.get(resId);
        // A null result is stored too, but get returns null for it again, so a missing id is
        // searched on every call.
        if (cacheView == null) {
            cacheView = itemView.findViewById(resId);
            viewCache.put(resId, cacheView);
        }
        return cacheView;
    }
}
