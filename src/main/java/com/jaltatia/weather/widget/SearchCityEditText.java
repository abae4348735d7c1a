package com.jaltatia.weather.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The search box of the add-city screen.
 */
public class SearchCityEditText extends EditText {

    /**
     * Only the constructor used when inflating from a layout is provided.
     */
    public SearchCityEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
