/*
 * Backs a list of city search results: each row shows a CityInfo's display name, with the first
 * case-insensitive match of the current query tinted in the accent colour, and a subtitle below
 * it. setQuery stores the text and refreshes the list, while rows for cities the user already
 * saved are drawn grey. A city counts as saved when its formatted address, or its formatted
 * coordinates compared against the entry's geo key, equals that of any saved entry.
 */
package com.jaltatia.weather.addcity;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jaltatia.weather.R;
import com.jaltatia.weather.data.TWC.beans.CityInfo;
import com.jaltatia.weather.data.TWC.forecast.CityEntry;
import com.jaltatia.weather.utils.CityNameFormatter;
import com.jaltatia.weather.utils.SupportUtils;
import com.jaltatia.weather.utils.WeatherApp;

import java.util.ArrayList;
import java.util.List;

public class CitySearchAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<CityInfo> cities;
    private String query;
    /**
     * Starts empty rather than null so getView can call isCitySaved before setSavedCities is ever
     * called.
     */
    private List<CityEntry> savedCities = new ArrayList<>();

    public CitySearchAdapter(Context context, List<CityInfo> cities) {
        this.cities = cities;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Both keys are formatted once before the loop; returns true at the first saved entry that
     * matches either one, and an empty list yields false.
     */
    public static boolean isCitySaved(CityInfo city, List<CityEntry> savedCities) {
        final String address = CityNameFormatter.formatAddress(city);
        final String coords = SupportUtils.formatCoordinates(city.getLatitude(), city.getLongitude());
        for (CityEntry savedCity : savedCities) {
            if (CityNameFormatter.formatAddress(savedCity).equals(address) ||
                    savedCity.getGeoKey().equals(coords)) {
                return true;
            }
        }
        return false;
    }

    public void setQuery(String query) {
        this.query = query;
        notifyDataSetChanged();
    }

    public void setSavedCities(List<CityEntry> savedCities) {
        // Does not call notifyDataSetChanged, so the new list only affects rows bound after this
        // call.
        this.savedCities = savedCities;
    }

    @Override
    public int getCount() {
        return cities.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the display name string rather than the CityInfo, so callers reading the
        // selected item get text.
        return cities.get(position).getDisplayName();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Recycled rows keep their old text and colours, which is why the code below always sets
        // the title and both colours in every branch.
        if (view == null) {
            view = inflater.inflate(R.layout.listview_item_search_city, null);
        }
        TextView tvTitle = view.findViewById(R.id.tv_title);
        TextView tvSecond = view.findViewById(R.id.tv_second_name);
        CityInfo info = cities.get(position);

        String cityName = info.getDisplayName();

        // Highlight the part of the name that matches the query
        if (!TextUtils.isEmpty(cityName) && !TextUtils.isEmpty(query)) {
            SpannableString spannableString = new SpannableString(cityName);
            // Both strings are lowercased so matching ignores case; for example "San Francisco"
            // with query "fran" gives start 4, and the span covers characters 4 to 8, "Fran". Only
            // the first occurrence is tinted.
            int start = cityName.toLowerCase().indexOf(query.toLowerCase());
            if (start != -1) {
                spannableString.setSpan(
                        new ForegroundColorSpan(WeatherApp.getInstance().getColor(R.color.colorAccent)),
                        start,
                        start + query.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            tvTitle.setText(spannableString);
        } else {
            tvTitle.setText(cityName);
        }

        tvSecond.setText(CityNameFormatter.formatSubtitle(info));

        // Cities that are already saved are shown greyed out
        int titleColor;
        int subtitleColor;
        // Saved rows use one grey for both lines, while other rows use two shades of black for the
        // title and the subtitle.
        if (isCitySaved(info, savedCities)) {
            titleColor = subtitleColor = inflater.getContext().getColor(android.R.color.darker_gray);
        } else {
            titleColor = inflater.getContext().getColor(R.color.black_90);
            subtitleColor = inflater.getContext().getColor(R.color.black_52);
        }
        tvTitle.setTextColor(titleColor);
        tvSecond.setTextColor(subtitleColor);

        return view;
    }
}
