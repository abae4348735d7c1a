/*
 * Stand-in for the swipe-menu item of the recyclerview-swipe fork the app was built with, which no
 * registry serves: that item is described by a JSON object (assets/delete.json). Written on top of
 * the served recyclerview-swipe 1.1.4 SwipeMenuItem; the JSON gives the item's text, text colour and
 * text size (sp).
 */
package com.yanzhenjie.recyclerview.swipe;

import android.content.Context;
import android.graphics.Color;

import org.json.JSONObject;

public class JsonSwipeMenuItem extends SwipeMenuItem {

    public JsonSwipeMenuItem(Context context) {
        super(context);
    }

    /**
     * Takes text, textColor ("#RRGGBB" or "#AARRGGBB") and textSize from the description.
     */
    public JsonSwipeMenuItem setJson(JSONObject json) {
        setText(json.optString("text"));
        setTextColor(Color.parseColor(json.optString("textColor")));
        setTextSize(json.optInt("textSize"));
        return this;
    }
}
