/*
 * Shows forecast cities as a single-choice list and remembers the chosen city's geo key in
 * AppPreferences under one key. The constructor picks the starting row from that stored key.
 * bindHolder draws each row and installs a click listener that moves the selection, flips each
 * city's notification flag, stores the new key and reports the change through SelectionListener.
 * Deselection reaches the listener at once. Selection goes through DelayHandler, which delivers it
 * 800 ms later, and each new selection cancels one still pending. As a result, quick successive
 * taps produce a single selected callback, for the last city tapped.
 */
package com.jaltatia.weather.setting.remind;

import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.common.storage.prefs.AppPreferences;
import com.jaltatia.weather.R;
import com.jaltatia.weather.data.TWC.model.ForecastItem;

import java.lang.ref.WeakReference;
import java.util.List;

public class CityListAdapter extends RecyclerView.Adapter {
    private static final String PREF_KEY_NOTIFY_CITY = "NotifyCityKey";

    private SelectionListener listener;
    private List<ForecastItem> cities;
    private RecyclerView recyclerView;
    /**
     * Index of the checked row. It stays 0 when the constructor finds no match, so the first row
     * is checked in that case.
     */
    private int selectedPosition = 0;
    /**
     * Built with Handler's no-argument constructor, so it binds to the looper of the thread that
     * creates the adapter. The constructor must therefore run on a looper thread such as the UI
     * thread.
     */
    private DelayHandler handler;

    public CityListAdapter(SelectionListener listener, List<ForecastItem> cities, RecyclerView recyclerView) {
        this.listener = listener;
        this.handler = new DelayHandler(this.listener);
        this.cities = cities;
        int count = cities.size();
        String cityKey = AppPreferences.getInstance().getString(PREF_KEY_NOTIFY_CITY);
        for (int i = 0; i < count; i++) {
            ForecastItem city = cities.get(i);
            // With no stored key, the first enabled city is selected; otherwise the city whose
            // geo key equals the stored key is.
            if (TextUtils.isEmpty(cityKey)) {
                if (city.isShowNotification()) {
                    this.selectedPosition = i;
                    break;
                }
            } else {
                if (city.getGeoKey().equals(cityKey)) {
                    this.selectedPosition = i;
                    break;
                }
            }
        }
        this.recyclerView = recyclerView;
    }

    // Deselection is reported at once; selection is debounced through the handler.
    private void dispatchSelection(String cityId, boolean isSelected){
        if(!isSelected){
            listener.onCitySelected(cityId, false);
        } else {
            // Dropping any queued selection makes only the latest one count. Say X is selected and
            // the user taps A, then B within 800 ms. The listener gets X false and A false at
            // once, A's queued true is removed, and only B true arrives.
            this.handler.removeMessages(100);
            Message message = Message.obtain();
            message.what = 100;
            message.obj = cityId;
            this.handler.sendMessageDelayed(message, 800L);
        }
    }

    /**
     * Static, and holds the listener through a weak reference, so a queued message does not keep
     * the listener alive. If the listener has been collected by delivery time, the message is
     * dropped.
     */
    private static class DelayHandler extends Handler {
        private WeakReference<SelectionListener> listenerRef;

        public DelayHandler(SelectionListener listener) {
            listenerRef = new WeakReference<SelectionListener>(listener);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    String cityID = (String) msg.obj;
                    if (listenerRef.get() != null) {
                    listenerRef.get().onCitySelected(cityID, true);
                    }
                    break;
            }
        }
    }
    /**
     * Inflates with attachToRoot false because RecyclerView attaches the item view itself.
     */
    public CityHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_remind_city, parent, false);
        return new CityHolder(itemView);
    }

    public void bindHolder(final CityHolder holder, int position) {
        final ForecastItem city = cities.get(position);
        holder.cityName.setText(city.getDisplayName());
        int locationVisible = city.isLocated() ? View.VISIBLE : View.INVISIBLE;
        holder.locationIcon.setVisibility(locationVisible);
        final boolean isSelected = selectedPosition == position;
        holder.setSelectedState(isSelected);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the row that is already checked dispatches and stores only when the
                // stored key differs. For example, nothing is stored yet and the user taps the
                // default first row.
                if (selectedPosition == holder.getAdapterPosition()) {
                    String cityKey = AppPreferences.getInstance().getString(PREF_KEY_NOTIFY_CITY);
                    String cityId = cities.get(selectedPosition).getGeoKey();
                    if (!cityId.equals(cityKey)){
                        dispatchSelection(cityId, true);
                        AppPreferences.getInstance().putString(PREF_KEY_NOTIFY_CITY, cityId);
                    }
                } else {
                    // This returns null when the previously checked row is not laid out.
                    // notifyItemChanged then rebinds it later, and by that time selectedPosition
                    // already points at the new row, so the old row draws unchecked.
                    CityHolder selectedHolder = (CityHolder) recyclerView.findViewHolderForLayoutPosition(selectedPosition);
                    ForecastItem selectedCity = cities.get(selectedPosition);
                    selectedCity.setShowNotification(false);
                    if (selectedHolder != null) {
                        selectedHolder.setSelectedState(false);
                    } else {
                        notifyItemChanged(selectedPosition);
                    }
                    String cityId = cities.get(selectedPosition).getGeoKey();
                    dispatchSelection(cityId, false);

                    // Reads the position at click time instead of the bound position, because rows
                    // can move after binding.
                    selectedPosition = holder.getAdapterPosition();
                    ForecastItem newCity = cities.get(selectedPosition);
                    newCity.setShowNotification(true);
                    holder.setSelectedState(true);

                    cityId = cities.get(holder.getAdapterPosition()).getGeoKey();
                    dispatchSelection(cityId, true);

                    // Persisting the key lets the next adapter's constructor restore this row as
                    // checked.
                    AppPreferences.getInstance().putString(PREF_KEY_NOTIFY_CITY, cityId);

                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return cities == null ? 0 : cities.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates CityHolder instances.
        bindHolder((CityHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Calls with isSelected false arrive right away. Calls with true arrive 800 ms later on the
     * handler's thread, and only for the last selection made within that window.
     */
    public interface SelectionListener {
        void onCitySelected(String cityId, boolean isSelected);
    }
}
