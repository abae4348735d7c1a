/*
 * Shows a horizontal strip of hourly forecast cells inside one outer list item. The constructor
 * sets a horizontal layout and a scroll listener that counts each drag start through
 * StateDaemonHelper. bindData creates the adapter once and afterwards swaps its list. Each cell
 * shows the time, icon, precipitation and temperature, and the temperature's direction depends on
 * whether it holds a degree sign and on the language direction. Tapping a cell with a non-empty
 * link puts it and the supported locale into the url_to_hourly pattern, opens it with a VIEW
 * intent and reports the jump.
 */
package com.jaltatia.weather.display;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltatia.weather.R;
import com.jaltatia.weather.utils.SupportUtils;
import com.jaltatia.weather.utils.analytics.StateDaemonHelper;

import java.util.List;

public class HourlyForecastView extends BaseViewHolder<List<HourlyForecastView.HourlyForecastItem>> {
    
    private RecyclerView recyclerView;
    private Context context;
    
    private HourlyForecastAdapter adapter;
    
    public HourlyForecastView(View itemView) {
        super(itemView);
        context = itemView.getContext();
        // The layout must hold a RecyclerView under rv_hourly; if the id is missing the lookup
        // gives null and the next call throws.
        recyclerView = (RecyclerView)findCachedView(R.id.rv_hourly);
        // The false flag leaves item order unreversed, so the first hour sits at the start edge.
        LinearLayoutManager manager = new LinearLayoutManager(context,
                LinearLayoutManager.HORIZONTAL,false);
        recyclerView.setLayoutManager(manager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Only the change into dragging is counted, so one swipe adds one count however
                // the list then flings or settles. The key string is passed as it stands.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    StateDaemonHelper.accumulateHourly("tpweather_hourly_weather_by_day");
                }
            }
        });
    }

    protected void bindData(Context context, List<HourlyForecastItem> items) {
        // The first bind creates and attaches the adapter; later binds only replace its list and
        // redraw all cells.
        if (adapter == null) {
            adapter = new HourlyForecastAdapter(items);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setItems(items);
        }
    }

    /**
     * Its context comes from createHolder, so bindHolder depends on a holder having been created
     * first.
     */
    class HourlyForecastAdapter extends RecyclerView.Adapter {
        private List<HourlyForecastItem> items;
        private Context context;

        public HourlyForecastAdapter(List<HourlyForecastItem> items) {
            this.items = items;
        }

        public HourlyForecastHolder createHolder(ViewGroup parent, int viewType) {
            context = parent.getContext();
            View hourHourItem =
                    LayoutInflater.from(context).inflate(R.layout.item_hour_hour_view, parent, false);
            return new HourlyForecastHolder(hourHourItem);
        }

        /**
         * A fresh listener on every bind keeps a recycled cell tied to the hour it now shows.
         */
        public void bindHolder(HourlyForecastHolder holder, int position) {
            final HourlyForecastItem item = items.get(position);
            holder.bindItem(context, item);
            holder.getItemView().setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    String link = item.link;
                    // A null or empty link makes the tap do nothing and sends no report.
                    if (!TextUtils.isEmpty(link)) {
                        // The link fills the first slot of url_to_hourly and the locale fills the
                        // second.
                        String str = String.format(context.getString(R.string.url_to_hourly),link, SupportUtils.getSupportedLocale());
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        StateDaemonHelper.reportDetailJump();
                    }
                }
            });
            holder.getItemView().setBackgroundResource(R.drawable.btn_bg_selector2);
        }

        public void setItems(List<HourlyForecastItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override public int getItemCount() {
            // A null list throws here; an empty one leaves the strip blank.
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because createHolder only returns HourlyForecastHolder instances.
            bindHolder((HourlyForecastHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }

    class HourlyForecastHolder extends BaseViewHolder<HourlyForecastItem> {

        public HourlyForecastHolder(View itemView) {
            super(itemView);
        }

        protected void bindItem(Context context, HourlyForecastItem item) {
            TextView time = (TextView) findCachedView(R.id.tv_time);
            ImageView weatherIcon = (ImageView) findCachedView(R.id.iv_weather);
            TextView precipitation = (TextView) findCachedView(R.id.tv_precipitation);
            TextView temp = (TextView) findCachedView(R.id.tv_temp);
            
            time.setText(item.time);
            weatherIcon.setImageDrawable(item.icon);
            // The language direction is read on each bind, so a change takes effect when cells are
            // next bound.
            final boolean rtlLanguage = SupportUtils.isRtlLanguage();
            final String temperature = item.temp;
            // Text without a degree sign goes back to the inherited direction, so a recycled view
            // does not keep the previous item's.
            if (temperature != null && temperature.contains("°")) {
                // For example, "21°" gets RTL when isRtlLanguage is true and LTR otherwise, while
                // a text such as "--" falls to the else branch and inherits.
                int temperatureDirection = View.TEXT_DIRECTION_LTR;
                if (rtlLanguage) {
                    temperatureDirection = View.TEXT_DIRECTION_RTL;
                }
                temp.setTextDirection(temperatureDirection);
            } else {
                temp.setTextDirection(View.TEXT_DIRECTION_INHERIT);
            }
            temp.setText(item.temp);
            // A null precipitation shows as empty text, so the cell does not keep an older value.
            precipitation.setText(item.precipitation);
        }
    }

    public static class HourlyForecastItem {
        private String link;
        private String time;
        private Drawable icon;
        private String precipitation;
        private String temp;

        public HourlyForecastItem(String link, String time, String precipitation,
                Drawable icon, String temp) {
            this.link = link;
            this.time = time;
            this.precipitation = precipitation;
            this.icon = icon;
            this.temp = temp;
        }
    }
}
