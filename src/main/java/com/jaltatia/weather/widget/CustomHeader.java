/*
 * Builds a pull-to-refresh header for the SmartRefreshLayout library: two centred white text lines
 * stacked vertically, a larger one for the refresh state and a smaller one for the last-update
 * time. The refresh layout calls onStateChanged as the user pulls, and that swaps the title text.
 * The owner sets the second line through setLastUpdateText whenever its data refreshes.
 */
package com.jaltatia.weather.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltatia.weather.R;
import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.scwang.smart.refresh.layout.simple.SimpleComponent;

/**
 * Pull-to-refresh header: a line telling the refresh state and, under it, when the data was last
 * updated.
 */
public class CustomHeader extends SimpleComponent implements RefreshHeader {
    private final TextView titleText;
    private final TextView lastUpdateText;

    public CustomHeader(Context context) {
        this(context, null);
    }

    public CustomHeader(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        LinearLayout lines = new LinearLayout(context);
        lines.setOrientation(LinearLayout.VERTICAL);
        lines.setGravity(Gravity.CENTER_HORIZONTAL);
        // The title starts with the pull prompt, so it reads correctly before the first state
        // change arrives.
        titleText = newLine(context, 15);
        titleText.setText(R.string.str_refresh_pull);
        lastUpdateText = newLine(context, 12);
        lines.addView(titleText);
        lines.addView(lastUpdateText);
        // addRule and CENTER_IN_PARENT are RelativeLayout members, and they centre the two-line
        // block in the header whatever height the header gets.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        // 16 dp above and below, converted to pixels with the screen density, so at density 2 the
        // padding is 32 px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        setPadding(0, padding, 0, padding);
        addView(lines, params);
    }

    private static TextView newLine(Context context, int textSizeSp) {
        TextView text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setShadowLayer(3, 0, 0, 0x80000000);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        return text;
    }

    public void setLastUpdateText(CharSequence text) {
        lastUpdateText.setText(text);
    }

    @Override
    public void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState) {
        switch (newState) {
            case PullDownToRefresh:
                titleText.setText(R.string.str_refresh_pull);
                break;
            case ReleaseToRefresh:
                titleText.setText(R.string.str_refresh_release);
                break;
            case RefreshReleased:
            case Refreshing:
                titleText.setText(R.string.str_refresh_refreshing);
                break;
            // Any other state leaves the title as it was.
            default:
                break;
        }
    }
}
