package com.jaltatia.weather.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView for use inside a ScrollView: it measures to the full height of its items, so it
 * never scrolls itself and leaves scrolling to the enclosing ScrollView.
 */
public class NotScrollRecyclerView extends RecyclerView {

    public NotScrollRecyclerView(Context context) {
        super(context);
        // Nested scrolling is off because the list itself never scrolls; both constructors must do
        // this.
        setNestedScrollingEnabled(false);
    }

    public NotScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNestedScrollingEnabled(false);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The largest size a measure spec can carry, so every item is laid out.
        int fullHeightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // The top two bits of a spec hold the mode, hence the shift by two.
        super.onMeasure(widthSpec, fullHeightSpec);
    }
}
