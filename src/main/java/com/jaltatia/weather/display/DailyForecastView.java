/*
 * Shows a vertical list of daily forecast rows inside one outer list item, plus an extend view
 * that opens daily details for the place id given to the constructor. bindData creates the adapter
 * once and afterwards swaps its list, and on every call it also resets the extend listener. Row
 * holders fill the weekday, icon and min and max temperatures, with the text direction taken from
 * the app's right-to-left setting. Tapping a row or the extend view puts a link and the supported
 * locale into the url_to_daily pattern, opens it with a VIEW intent and reports the jump.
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

/**
 * Holder for the daily forecast list; the place id given at construction drives the "extend" link,
 * while each row carries its own link.
 */
public class DailyForecastView extends BaseViewHolder<List<DailyForecastView.DailyForecastItem>> {
    
    private RecyclerView recyclerView;
    private DailyForecastAdapter adapter;
    private Context context;
    private String placeId;
    
    public DailyForecastView(View itemView, String placeId) {
        super(itemView);
        context = itemView.getContext();
        // The layout must hold a RecyclerView under rv_forecast; if the id is missing the lookup
        // gives null and the layout-manager call throws.
        recyclerView = (RecyclerView) findCachedView(R.id.rv_forecast);

        // With no orientation given, the manager lays rows out vertically, one day per row.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        this.placeId = placeId;
    }

    protected void bindData(Context context, List<DailyForecastItem> items) {
        // The first bind attaches a new adapter. Later binds keep it and replace its list, which
        // rebinds every row.
        if (adapter == null) {
            adapter = new DailyForecastAdapter(items);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setItems(items);
        }
        
        // A new listener is set on every bind, replacing the old one; nothing happens when placeId
        // is null or empty.
        View extend = getItemView().findViewById(R.id.tv_extend);
        extend.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (!TextUtils.isEmpty(placeId)) {
                    // The qualified field is used because the bindData parameter shares its name.
                    // The place id fills the first format slot and the locale fills the second.
                    String str = String.format(DailyForecastView.this.context.getString(R.string.url_to_daily),placeId, SupportUtils.getSupportedLocale());
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
                    // NEW_TASK lets startActivity work even when the holder's context is not an
                    // Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    DailyForecastView.this.context.startActivity(intent);
                    StateDaemonHelper.reportDetailJump();
                }
            }
        });
    }

    /**
     * Its context is captured in createHolder, so binding depends on a holder having been created
     * first, which RecyclerView does before any bind.
     */
    class DailyForecastAdapter extends RecyclerView.Adapter {
        private List<DailyForecastItem> items;
        private Context context;
        
        public DailyForecastAdapter(List<DailyForecastItem> items) {
            this.items = items;
        }

        public DailyForecastHolder createHolder(ViewGroup parent, int viewType) {
            context = parent.getContext();
            View dailyItemView =
                    LayoutInflater.from(context).inflate(R.layout.item_foreacast_day_view, parent, false);
            return new DailyForecastHolder(dailyItemView);
        }

        /**
         * The listener is replaced on each bind, so a recycled row opens the link of the day it
         * now shows.
         */
        public void bindHolder(DailyForecastHolder holder, int position) {
            final DailyForecastItem item = items.get(position);
            holder.bindItem(context, item);
            holder.getItemView().setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    String url = item.link;
                    // A row with a null or empty link ignores taps and sends no report.
                    if (!TextUtils.isEmpty(url)) {
                        // A row's link fills the same url_to_daily slot as the place id does, with
                        // the locale second.
                        String str = String.format(context.getString(R.string.url_to_daily),url, SupportUtils.getSupportedLocale());
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        StateDaemonHelper.reportDetailJump();
                    }
                }
            });
            holder.getItemView().setBackgroundResource(R.drawable.btn_bg_selector2);
        }

        public void setItems(List<DailyForecastItem> items) {
            this.items = items;
            // All rows are redrawn, since no per-item change is tracked.
            notifyDataSetChanged();
        }

        @Override public int getItemCount() {
            // The list must not be null; an empty list shows no rows.
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because createHolder only ever returns a DailyForecastHolder.
            bindHolder((DailyForecastHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }
    
    class DailyForecastHolder extends BaseViewHolder<DailyForecastItem> {

        public DailyForecastHolder(View itemView) {
            super(itemView);
        }

        protected void bindItem(Context context, DailyForecastItem item) {
            TextView week = (TextView) findCachedView(R.id.tv_week);
            ImageView weatherIcon = (ImageView) findCachedView(R.id.iv_weather_icon);
            TextView maxTemp = (TextView) findCachedView(R.id.tv_max_temp);
            TextView minTemp = (TextView) findCachedView(R.id.tv_min_temp);
            // The language check runs on each bind, so a change in language shows up the next time
            // a row is bound.
            final boolean rtlLanguage = SupportUtils.isRtlLanguage();
            // Both temperatures get the same direction, RTL when isRtlLanguage is true and LTR
            // otherwise; the two expressions are written differently but give the same result.
            minTemp.setTextDirection(rtlLanguage ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
            maxTemp.setTextDirection(!rtlLanguage ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_RTL);
            // Only the Farsi locale sets start alignment; other locales keep whatever alignment
            // the layout gives.
            if (SupportUtils.isFarsiLocale()) {
                minTemp.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                maxTemp.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            }
            
            week.setText(item.week);
            weatherIcon.setImageDrawable(item.icon);
            minTemp.setText(item.minTemp);
            maxTemp.setText(item.maxTemp);
        }
    }

    public static class DailyForecastItem {
        private String link;
        private String week;
        private Drawable icon;
        private String minTemp;
        private String maxTemp;

        public DailyForecastItem(String link, String week, Drawable icon, String minTemp, String maxTemp) {
            this.link =link;
            this.week = week;
            this.icon = icon;
            this.minTemp = minTemp;
            this.maxTemp = maxTemp;
        }
    }
}
