/*
 * Shows a grid of auxiliary weather readings, three per row, inside one outer list item. The outer
 * holder owns a nested RecyclerView. bindData builds the adapter on its first call and afterwards
 * only swaps the adapter's list, so later binds reuse the same adapter and cell holders. Each cell
 * shows an icon, a value and a caption. Tapping a cell whose link is non-empty puts that link and
 * the supported locale into a URL, opens it with a VIEW intent and reports the jump through
 * StateDaemonHelper.
 */
package com.jaltatia.weather.display;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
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

public class AuxiliaryInfoView extends BaseViewHolder<List<AuxiliaryInfoView.AuxiliaryInfo>> {
    private RecyclerView recyclerView;
    private Context context;

    private AuxiliaryInfoAdapter adapter;
    public AuxiliaryInfoView(View itemView) {
        super(itemView);
        context = itemView.getContext();
        // The layout must hold a RecyclerView under rv_aux; if the id is missing the lookup gives
        // null and the next statement throws.
        recyclerView = (RecyclerView) findCachedView(R.id.rv_aux);
        // Three cells per row, so seven items fill rows of 3, 3 and 1.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 3);
        recyclerView.setLayoutManager(gridLayoutManager);
    }

    protected void bindData(Context context, List<AuxiliaryInfoView.AuxiliaryInfo> items) {
        // The first bind creates and attaches the adapter. Later binds keep it and hand over the
        // new list, which redraws every cell. The list is kept by reference.
        if (adapter == null) {
            adapter = new AuxiliaryInfoAdapter(items);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setItems(items);
        }
    }

    /**
     * Its context is only captured in createHolder, so bindHolder depends on RecyclerView creating
     * a holder before it binds one.
     */
    class AuxiliaryInfoAdapter extends RecyclerView.Adapter {
        private List<AuxiliaryInfoView.AuxiliaryInfo> items;
        private Context context;

        public AuxiliaryInfoAdapter(List<AuxiliaryInfoView.AuxiliaryInfo> items) {
            this.items = items;
        }

        public AuxiliaryInfoHolder createHolder(ViewGroup parent, int viewType) {
            context = parent.getContext();
            View auxItemView =
                    LayoutInflater.from(context).inflate(R.layout.auxiliary_infor_item_view, parent, false);
            return new AuxiliaryInfoHolder(auxItemView);
        }

        /**
         * A new click listener is set on every bind, so a recycled cell always opens its current
         * item's link and not an earlier one.
         */
        public void bindHolder(AuxiliaryInfoHolder holder, int position) {
            AuxiliaryInfoView.AuxiliaryInfo info = items.get(position);
            holder.bindItem(context, info);
            holder.getItemView().setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    String link = info.link;
                    // A null or empty link makes the tap do nothing, not even the analytics
                    // report.
                    if (!TextUtils.isEmpty(link)) {
                        // The url_to_current pattern takes the link first and the locale second,
                        // and the formatted text is parsed as a Uri.
                        String str = String.format(context.getString(R.string.url_to_current), link, SupportUtils.getSupportedLocale());
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
                        // NEW_TASK lets startActivity work even when the parent's context is not
                        // an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        StateDaemonHelper.reportDetailJump();
                    }
                }
            });
            holder.getItemView().setBackgroundResource(R.drawable.btn_bg_selector2);
        }

        public void setItems(List<AuxiliaryInfoView.AuxiliaryInfo> items) {
            this.items = items;
            // No finer change data is kept, so all cells are rebound.
            notifyDataSetChanged();
        }

        @Override public int getItemCount() {
            // A null list throws here, so callers must pass a list; an empty one shows no cells.
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because createHolder is the only factory and always returns an
            // AuxiliaryInfoHolder.
            bindHolder((AuxiliaryInfoHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }

    class AuxiliaryInfoHolder extends BaseViewHolder<AuxiliaryInfoView.AuxiliaryInfo> {

        public AuxiliaryInfoHolder(View itemView) {
            super(itemView);
        }

        /**
         * Only values containing a degree sign have their direction set; other values get the
         * inherited direction back, so a recycled view does not keep its earlier one.
         */
        protected void bindItem(Context context, AuxiliaryInfoView.AuxiliaryInfo item) {
            // Each child view is looked up only once per holder; later binds take it from the
            // holder's cache.
            ImageView indicate = (ImageView) findCachedView(R.id.iv_infor_indicate);
            TextView value = (TextView) findCachedView(R.id.tv_infor_value);
            final TextView valueTitle = (TextView) findCachedView(R.id.tv_infor_indicate);

            // temperature values follow the language's text direction
            final String temp = item.value;
            if (temp != null && temp.contains("°")) {
                int temperatureDirection = View.TEXT_DIRECTION_LTR;
                if (SupportUtils.isRtlLanguage()) {
                    temperatureDirection = View.TEXT_DIRECTION_RTL;
                }
                value.setTextDirection(temperatureDirection);
            } else {
                value.setTextDirection(View.TEXT_DIRECTION_INHERIT);
            }
            
            indicate.setImageDrawable(item.icon);
            value.setText(item.value);
            valueTitle.setText(item.indicate);
        }
    }

    /**
     * Immutable display data for one grid cell. A null link disables the click, and a null value
     * gets the inherited direction.
     */
    public static class AuxiliaryInfo {
        private Drawable icon;
        private String indicate;
        private String value;
        private String link;

        public AuxiliaryInfo(String link, Drawable icon, String value, String indicate) {
            this.link = link;
            this.icon = icon;
            this.value = value;
            this.indicate = indicate;
        }
    }
}
