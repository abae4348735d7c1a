/*
 * A single-line white text view with a soft dark shadow, showing the content of one weather alert
 * and cutting long text with an ellipsis at the end.
 */
package com.jaltatia.weather.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.jaltatia.weather.data.TWC.forecast.WeatherAlert;

/**
 * One line of the alert strip: the text of one weather alert.
 */
public class AlertItemView extends TextView {

    public AlertItemView(Context context) {
        super(context);
        setTextColor(Color.WHITE);
        setShadowLayer(3, 0, 0, 0x80000000);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        setGravity(Gravity.CENTER_VERTICAL);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * bind only replaces the text, so one view can be reused for another alert.
     */
    public void bind(WeatherAlert alert) {
        setText(alert.getContent());
    }
}
