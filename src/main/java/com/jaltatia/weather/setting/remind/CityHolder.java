/*
 * Holds the three views of one row in the reminder city list and sets their checked or selected
 * look together through setSelectedState.
 */
package com.jaltatia.weather.setting.remind;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jaltatia.weather.R;

public class CityHolder extends RecyclerView.ViewHolder {
    RadioButton radioButton;
    TextView cityName;
    ImageView locationIcon;

    public CityHolder(View itemView) {
        super(itemView);

        radioButton = itemView.findViewById(R.id.radio_btn);
        // The radio button takes no clicks of its own. The row's click listener, installed by
        // CityListAdapter.bindHolder, decides the selection and then calls setSelectedState.
        radioButton.setClickable(false);
        cityName = itemView.findViewById(R.id.tv_city_name);
        locationIcon = itemView.findViewById(R.id.iv_location);
    }

    /**
     * Also sets the selected state on the name and icon, so state-list drawables or colors in the
     * row layout can follow the radio button.
     */
    public void setSelectedState(boolean isSelected) {
        radioButton.setChecked(isSelected);
        cityName.setSelected(isSelected);
        locationIcon.setSelected(isSelected);
    }
}
