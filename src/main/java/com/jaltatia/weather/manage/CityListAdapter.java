/*
 * Binds a list of DayForecast entries to rows of a RecyclerView, one row per entry.
 * onCreateViewHolder inflates the row layout and, if a click listener is already set, attaches a
 * handler that reports the row's adapter position. onBindViewHolder passes the entry at that
 * position to CityViewHolder.bindCity, which fills the row's views. The list is held by reference
 * and replaced by setCities without any notify call, so the caller must dispatch the matching
 * change events.
 */
package com.jaltatia.weather.manage;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.common.storage.prefs.AppPreferences;
import com.jaltatia.weather.R;
import com.jaltatia.weather.data.TWC.model.DayForecast;
import com.jaltatia.weather.utils.CityNameFormatter;
import com.jaltatia.weather.utils.LocationSettings;
import com.jaltatia.weather.utils.TemperatureUtils;
import com.jaltatia.weather.utils.WeatherIconUtils;

import java.util.List;

public class CityListAdapter extends RecyclerView.Adapter {
    /**
     * May be null, in which case getItemCount reports 0 rows; the list is the caller's own object,
     * so changes the caller makes to it show up here.
     */
    private List<DayForecast> cities;
    private Context context;
    private OnCityClickListener listener;

    public CityListAdapter(Context context, List<DayForecast> data) {
        this.context = context;
        this.cities = data;
    }

    /**
     * The listener is read once, when the row is created, so rows created before
     * setOnItemClickListener never respond to clicks. The position is read at click time, so it
     * follows moves, but it can be RecyclerView.NO_POSITION (-1) while a layout is pending.
     */
    public CityViewHolder createCityViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(this.context).inflate(R.layout.rv_item_manage_city, parent, false);
        final CityViewHolder holder = new CityViewHolder(itemView);
        if (listener != null) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener field is read again here, so a listener replaced later receives
                    // clicks from rows that were created while the earlier one was set.
                    listener.onCityClick(holder.getAdapterPosition());
                }
            });
        }
        return holder;
    }

    public List<DayForecast> getCities() {
        return cities;
    }

    public void bindCityViewHolder(CityViewHolder holder, int position) {
        DayForecast dayForecast = cities.get(position);
        holder.bindCity(context, dayForecast);
    }

    /**
     * Call before the adapter is attached, because only rows created afterwards get a click
     * handler.
     */
    public void setOnItemClickListener(OnCityClickListener listener) {
        this.listener = listener;
    }

    /**
     * Only swaps the reference; the caller must then dispatch updates, for example a DiffUtil
     * result, or the view falls out of step with the list.
     */
    public void setCities(List<DayForecast> cities) {
        this.cities = cities;
    }

    @Override
    public int getItemCount() {
        return cities == null ? 0 : cities.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates CityViewHolder rows.
        bindCityViewHolder((CityViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCityViewHolder(parent, viewType);
    }

    class CityViewHolder extends SparseViewHolder<DayForecast> {
        /**
         * A width of 0 with a weight of 1 makes the city name take the space left over in its
         * LinearLayout parent. One instance is kept per holder and reused on every bind.
         */
        private LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

        public CityViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Each branch sets every view's visibility both ways, because a recycled row still carries
         * the state from the city it showed before.
         */
        protected void bindCity(Context context, DayForecast dayForecast) {
            ImageView locationIcon = (ImageView) findCachedView(R.id.iv_location);
            TextView cityName = (TextView) findCachedView(R.id.tv_city_name);
            TextView adminAreaName = (TextView) findCachedView(R.id.tv_admin_area_name);
            TextView currentTemp = (TextView) findCachedView(R.id.tv_current_temp);
            ImageView weatherIcon = (ImageView) findCachedView(R.id.iv_weather_icon);
            final ImageView backgroundIcon = (ImageView) findCachedView(R.id.iv_item_background);
            TextView noIconView = (TextView) findCachedView(R.id.layout_no_weather_icon);
            // An icon code of -1 means there is no data. The row shows a static background and a
            // placeholder in place of the temperature and icon.
            if (dayForecast.getIconCode() == -1) {
                //没有数据时显示静态图片
                backgroundIcon.setBackgroundResource((WeatherIconUtils.getCityRowBackground(0, true)));
                currentTemp.setTypeface(Typeface.DEFAULT_BOLD);
                currentTemp.setText(CityListAdapter.this.context.getString(R.string.str_null));
                weatherIcon.setVisibility(View.GONE);
                noIconView.setVisibility(View.VISIBLE);
            } else {
                // A day index of "D" selects the day artwork; any other value, null included,
                // selects the night artwork.
                boolean dayTime = "D".equals(dayForecast.getDayIndex());
                backgroundIcon.setBackgroundResource(WeatherIconUtils.getCityRowBackground(dayForecast.getIconCode(), dayTime));
                currentTemp.setTypeface(Typeface.DEFAULT);
                //温度根据设置的单位显示
                int tempValue;
                // Celsius is the default unit. The getTemperature value is shown as it is stored
                // and is converted when another unit is set.
                if (AppPreferences.getInstance().getString("TempUnit", "\u2103").equals("\u2103")) {
                    tempValue = dayForecast.getTemperature();
                } else {
                    tempValue = TemperatureUtils.celsiusToFahrenheit(dayForecast.getTemperature());
                }
                // With the default unit, a stored value of 20 is shown as 20 in the unit format;
                // with any other unit, 20 first passes through celsiusToFahrenheit.
                currentTemp.setText(context.getResources().getString(R.string.str_temp_unit_format, tempValue));
                weatherIcon.setVisibility(View.VISIBLE);
                noIconView.setVisibility(View.GONE);
                weatherIcon.setImageResource(WeatherIconUtils.getWeatherIcon(dayForecast.getIconCode(), dayTime));
            }
            // Only rows where isLocated is true show the location icon.
            if (dayForecast.isLocated()) {
                locationIcon.setVisibility(View.VISIBLE);
            } else {
                locationIcon.setVisibility(View.GONE);
            }
            //显示定位失败view
            if (AppPreferences.getInstance().getBoolean("LocateFailed", false)) {
                locationIcon.setImageResource(R.drawable.location_disable);
            } else {
                locationIcon.setImageResource(LocationSettings.isLocationEnabled() ? R.drawable.location_enable : R.drawable.location_disable);
            }
            cityName.setLayoutParams(layoutParams);
            cityName.setText(dayForecast.getDisplayName());
            adminAreaName.setText(CityNameFormatter.formatSubtitle(dayForecast));
        }
    }

    public interface OnCityClickListener {
        void onCityClick(int position);
    }
}
