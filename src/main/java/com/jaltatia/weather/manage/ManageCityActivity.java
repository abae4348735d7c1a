/*
 * Screen for the saved cities, where the user can open one, delete one through a swipe menu,
 * reorder them by dragging, or go to the add screen. onCreate wires the views and the adapter, and
 * loadCities subscribes to the repository's city list, diffs each new list into the adapter, and
 * then shares that list object with the adapter as `cities`. Drag moves swap entries in that
 * shared list, and when the drag ends the new order is written back to the repository. Any change
 * to the first city sends a package-scoped broadcast and refreshes the weather notification. A
 * first entry with citySequence 0 is treated as the located city: it cannot be dragged or
 * displaced, and it is not counted against the city limit.
 */
package com.jaltatia.weather.manage;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.common.storage.prefs.AppPreferences;
import com.jaltatia.utils.RTLUtils;
import com.jaltatia.weather.BaseActivity;
import com.jaltatia.weather.R;
import com.jaltatia.weather.addcity.AddCityActivity;
import com.jaltatia.weather.data.TWC.WeatherRepository;
import com.jaltatia.weather.data.TWC.model.DayForecast;
import com.jaltatia.weather.display.WeatherDisplayActivity;
import com.jaltatia.weather.common.MessageDispatcher;
import com.jaltatia.weather.service.AutoUpdateService;
import com.jaltatia.weather.utils.DisplayUtils;
import com.jaltatia.weather.utils.ToastUtils;
import com.jaltatia.weather.utils.WeatherLog;
import com.yanzhenjie.recyclerview.swipe.JsonSwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeRecyclerView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageCityActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ManageCityActivity";
    private SwipeRecyclerView cityList;
    private CityListAdapter cityAdapter;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Loaded in onCreate; until it is set, the menu creator reads the asset itself.
     */
    private JSONObject deleteItemJson;
    private Handler updateHandler;
    /**
     * Starts empty and is handed to the adapter; loadCities later points it at the adapter's new
     * list, so in-place edits by removeCity and moveCity change the adapter's data too.
     */
    private List<DayForecast> cities = new ArrayList<>();
    private MessageDispatcher weatherUpdateNotifier;
    /**
     * Scroll hint set by onActivityResult and used at most once by loadCities.
     */
    String addCityResult;
    /**
     * Stays null until a load brings at least one city; it is then the located city's key or
     * empty.
     */
    private String firstCityKey = null;//定位城市的Key
    /**
     * Used only to delay opening the add screen after the last city is removed.
     */
    private Handler mainHandler = new Handler();
    /**
     * Set in loadCities from the city count, which leaves out a leading entry whose citySequence is 0.
     * With 15 or more cities counted, adding is refused.
     */
    private boolean cityLimitReached = false;

    private SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
        @Override
        public void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int position) {
            // The menu item's width is the row height, so the delete button is square.
            int height = getResources().getDimensionPixelSize(R.dimen.item_height);
            SwipeMenuItem deleteItem = new JsonSwipeMenuItem(ManageCityActivity.this)
                    .setJson(deleteItemJson != null ? deleteItemJson : readAssetJson("delete.json"))
                    .setWidth(height)
                    .setBackgroundColor(Color.WHITE);
            // In right-to-left layouts the delete button sits on the left side instead.
            if (RTLUtils.isRtl()) {
                swipeLeftMenu.addMenuItem(deleteItem);
            } else {
                swipeRightMenu.addMenuItem(deleteItem);
            }
        }
    };
    private SwipeMenuItemClickListener swipeMenuItemClickListener = new SwipeMenuItemClickListener() {
        @Override
        public void onItemClick(SwipeMenuBridge menuBridge) {
            // 先关闭菜单
            menuBridge.closeMenu();
            // 菜单在RecyclerView的Item中Position：
            int menuPosition = menuBridge.getAdapterPosition();
            // NO_POSITION means the row is gone or its layout is pending, so there is nothing to
            // remove.
            if (menuPosition == RecyclerView.NO_POSITION) {
                return;
            }
            removeCity(menuPosition);
        }
    };
    /**
     * 8dp converted to pixels in onCreate; it is the elevation a row gets while it is being
     * dragged.
     */
    float itemElevation;
    private ItemTouchHelper.Callback itemTouchCallback = new ItemTouchHelper.Callback() {
        // -1 means nothing is pending, 1 means raise the row and 0 means lower it. onChildDraw
        // applies the value once and then resets it.
        private int pendingElevation = -1;//重复触发设置Elevation
        @Override
        public boolean isLongPressDragEnabled() {
            //是否可以长按拖动
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            //是否可以滑动删除
            return false;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // While the layout is changing the adapter position can be -1. An out-of-range
            // position counts as citySequence 0, so that row cannot be dragged.
            int position = viewHolder.getAdapterPosition();
            //定位城市不能拖动
            int citySequence = (position < 0 || position >= cities.size()) ? 0 : cities.get(position).getCitySequence();
            // Swipe flags stay 0 because deletion goes through the swipe menu, not through
            // ItemTouchHelper swipes.
            int swipeFlags = 0;
            // 3：上下拖动
            final int dragFlags = citySequence != 0 ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // The target's adapter position is used as an index into `cities` without a range
            // check.
            int targetPosition = target.getAdapterPosition();
            //不可以与定位城市交换位置
            int targetCitySequence = cities.get(targetPosition).getCitySequence();
            // A move onto a row whose citySequence is 0 is refused, so that row stays where it is.
            return targetCitySequence != 0;
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Turns off the item swiping that was turned on when the drag started.
            cityList.setItemViewSwipeEnabled(false);
            //重置感官样式
            TextView maskView = viewHolder.itemView.findViewById(R.id.tv_mask_view);
            maskView.setVisibility(View.GONE);
            super.clearView(recyclerView, viewHolder);
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // 0：空闲，2：拖动
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                //控制感官样式
                TextView maskView = viewHolder.itemView.findViewById(R.id.tv_mask_view);
                maskView.setVisibility(View.VISIBLE);
            }
            // Starting a drag closes any open swipe menu and raises the row on the next draw.
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                pendingElevation = 1;
                cityList.smoothCloseMenu();
                cityList.setItemViewSwipeEnabled(true);
            } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                //拖动完成，更新到数据库
                pendingElevation = 0;
                // Runs when a gesture ends: it stores the current order in the repository and
                // notifies listeners.
                WeatherRepository.getInstance().reorderCities(cities);
                notifyCityListChanged();
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            // Elevation is set in the draw pass after a state change and only once, so frames that
            // follow during the drag leave it alone.
            if (pendingElevation != -1) {
                viewHolder.itemView.setElevation(pendingElevation == 1 ? itemElevation : 0);
                pendingElevation = -1;
            }
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPosition, RecyclerView.ViewHolder target, int toPosition, int x, int y) {
            super.onMoved(recyclerView, viewHolder, fromPosition, target, toPosition, x, y);
            // Reorders the shared list first, so that the adapter's data already matches when
            // notifyItemMoved runs.
            cities = moveCity(cities, fromPosition, toPosition);
            cityAdapter.notifyItemMoved(fromPosition, toPosition);
            // Moving into or out of position 0 changes the first city.
            if (toPosition == 0 || fromPosition == 0) {
                //第一个城市发生变化，发送通知
                notifyCityListChanged();
            }
        }
    };

    /**
     * Moves one entry by swapping neighbours one step at a time. For example, from 3 to 1: step is
     * -1, swap(3,2) then swap(2,1), so the entry ends at 1 and the old entries at 1 and 2 shift to
     * 2 and 3. The list is changed in place and returned.
     */
    private List<DayForecast> moveCity(List<DayForecast> cities, int fromPosition, int toPosition) {
        WeatherLog.info(TAG, "城市重排列" + fromPosition + "-->" + toPosition);
        int step = fromPosition > toPosition ? -1 : 1;
        do {
            Collections.swap(cities, fromPosition, fromPosition + step);
            fromPosition += step;
        } while (fromPosition != toPosition);
        return cities;
    }

    /**
     * Returns null if the asset cannot be opened or its text is not valid JSON. Lines are joined
     * without separators, which is harmless for JSON. A read error keeps the text read so far,
     * which then goes to the parser.
     */
    private JSONObject readAssetJson(String fileName) {
        JSONObject jsonObject = null;
        AssetManager assetManager = getAssets();
        InputStream inputStream = null;
        try {
            inputStream = assetManager.open(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            WeatherLog.error(TAG, "inputStream", e);
        }
        if (inputStream != null) {
            final BufferedReader bf = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            try {
                while ((line = bf.readLine()) != null) {
                    stringBuilder.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
                WeatherLog.error(TAG, "stringBuilder", e);
            } finally {
                try {
                    bf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    WeatherLog.error(TAG, "BufferedReader close", e);
                }
            }
            try {
                jsonObject = new JSONObject(stringBuilder.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                WeatherLog.error(TAG, "JSONObject", e);
            }
        }
        return jsonObject;
    }

    private void loadCities() {
        // The repository is queried on the io scheduler and results are handled on the main
        // thread; the subscription is handed to addDisposable.
        addDisposable(WeatherRepository.getInstance().observeCityList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<DayForecast>>() {
                    @Override
                    public void accept(List<DayForecast> dayForecasts) {
                        WeatherLog.debug(TAG, "Load finished!");
                        int size = dayForecasts.size();
                        // The hint is only used when the new list differs from the one shown, so
                        // an unchanged emission does not use it up.
                        String scrollAction = cityAdapter.getCities().equals(dayForecasts) ? null : addCityResult;
                        // The diff is computed against the old list before setCities, then
                        // dispatched after it, so that the counts the adapter reports match the
                        // new list while RecyclerView applies the updates. Move detection is on.
                        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new CityDiffCallback(cityAdapter.getCities(), dayForecasts), true);
                        cityAdapter.setCities(dayForecasts);
                        diffResult.dispatchUpdatesTo(cityAdapter);
                        // From here on, `cities` and the adapter's list are the same object.
                        cities = dayForecasts;
                        if (cities.size() > 0) {//判断第一个城市是否改变
                            DayForecast dayForecast = cities.get(0);
                            if (dayForecast.getCitySequence() == 0) {
                                firstCityKey = dayForecast.getGeoKey();
                                // A leading citySequence of 0 marks the located city, and it is left
                                // out of the limit. Example: 16 entries with a located first city
                                // count as 15, so the limit is reached.
                                cityLimitReached = (size -= 1) >= 15;
                            } else {
                                // An empty key means there is no located city.
                                firstCityKey = "";
                                cityLimitReached = size >= 15;
                            }
                            // A changed first city is saved to preferences and announced, whatever
                            // caused the change, including a new load.
                            if (!AppPreferences.getInstance().getString("FirstCityKey").equals(dayForecast.getGeoKey())) {
                                AppPreferences.getInstance().putString("FirstCityKey", dayForecast.getGeoKey());
                                notifyCityListChanged();
                            }
                        }
                        if (!TextUtils.isEmpty(scrollAction)) {
                            // The hint serves one scroll, so later list changes leave the position alone.
                            addCityResult = null;
                            if ("AddLocateCity".equals(scrollAction)) {
                                cityList.smoothScrollToPosition(0);
                            } else {
                                // A normal city is added at the end, so the list scrolls toward
                                // the end.
                                cityList.smoothScrollToPosition(cityAdapter.getItemCount());
                            }
                        }
                    }
                }));
    }

    /**
     * Used by CityUpdateHandler, which only holds a weak reference to the activity.
     */
    private CityListAdapter getCityAdapter() {
        return cityAdapter;
    }

    /**
     * Removes the city from the list, from the repository by its citySequence, and from the view. If no
     * cities remain, the add screen opens after 200 ms and the located-city key is cleared.
     */
    public void removeCity(int position) {
        // Closes the menu at once so that it does not stay open on a row that is about to go away.
        cityList.closeMenuNow();
        // Because `cities` is the adapter's list after loading, this removal also updates the
        // adapter before notifyItemRemoved.
        DayForecast dayForecast = cities.remove(position);
        WeatherRepository.getInstance().removeCity(dayForecast.getCitySequence());
        cityAdapter.notifyItemRemoved(position);
        // The count is read after the repository removal, so 0 means this was the last city.
        if (WeatherRepository.getInstance().getCityCount() == 0) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AddCityActivity.launch(ManageCityActivity.this);
                }
            }, 200);
            AppPreferences.getInstance().putString("LocateCityKey", "");
        }
        // Removing row 0 changes the first city, so the saved key is set to the new first city's
        // key, or to empty when none remain.
        if (position == 0) {
            if (cities.size() == 0) {
                AppPreferences.getInstance().putString("FirstCityKey", "");
            } else {
                AppPreferences.getInstance().putString("FirstCityKey", cities.get(0).getGeoKey());
            }
            notifyCityListChanged();
        }
    }

    /**
     * setPackage limits the broadcast to this app's own receivers.
     */
    public void notifyCityListChanged() {
        //城市列表发生变化，发送通知
        Intent intent = new Intent("com.jaltatia.weather.appwidget.WeatherAppWidgetProvider.ACTION_CITY_LIST_CHANGED");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        AutoUpdateService.sendWeatherNotificationUpdate(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 100 is handled: result 101 scrolls to the top and 102 scrolls to the end on
        // the next changed load; any other result clears the hint.
        if (requestCode == 100) {
            if (resultCode == 101) {
                addCityResult = "AddLocateCity";
            } else if (resultCode == 102) {
                addCityResult = "AddNormalCity";
            } else {
                addCityResult = null;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_add_city:
                // When no cities have loaded yet, adding is allowed without checking the limit.
                if (firstCityKey == null) {
                    AddCityActivity.launch(ManageCityActivity.this);
                } else if (!cityLimitReached) {
                    AddCityActivity.launch(ManageCityActivity.this);
                } else {
                    ToastUtils.showToast(this, R.string.str_city_number_limit);
                }
                // Any open swipe menu is closed whichever branch was taken.
                cityList.smoothCloseMenu();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WeatherLog.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // just evaluates its argument right away, so the asset is read and checked for null on the
        // calling thread; requireNonNull throws here if the read returned null. subscribeOn only
        // moves where the value is delivered.
        addDisposable(Observable.just(Objects.requireNonNull(readAssetJson("delete.json")))
                .subscribeOn(Schedulers.io()).subscribe(new Consumer<JSONObject>() {
                    @Override
                    public void accept(JSONObject jsonObject) {
                        deleteItemJson = jsonObject;
                    }
                }));
        setContentView(R.layout.activity_manage_city2);
        ((LinearLayout) findViewById(R.id.top_bar)).setMotionEventSplittingEnabled(false);
        AutoUpdateService.initService(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.iv_add_city).setOnClickListener(this);
        itemElevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        cityList = findViewById(R.id.rv_cities);
        cityList.setSwipeMenuCreator(swipeMenuCreator);
        cityList.setSwipeMenuItemClickListener(swipeMenuItemClickListener);
        // The adapter starts with the shared, empty `cities` list.
        cityAdapter = new CityListAdapter(this, cities);
        updateHandler = new CityUpdateHandler(this);
        // The listener is set before setAdapter, so every row that is created gets a click
        // handler.
        cityAdapter.setOnItemClickListener(new CityListAdapter.OnCityClickListener() {
            @Override
            public void onCityClick(int position) {
                if (position != RecyclerView.NO_POSITION) {
                    // While a swipe menu is open, a tap only closes it; otherwise the chosen
                    // city's key is passed to the display screen and this screen finishes.
                    if (cityList.isMenuOpen()) {
                        cityList.smoothCloseMenu();
                    } else {
                        WeatherLog.debug(TAG, "select item is: " + position);
                        Intent intent = new Intent(ManageCityActivity.this, WeatherDisplayActivity.class);
                        intent.putExtra("CityKey", cities.get(position).getGeoKey());
                        startActivity(intent);
                        finish();
                        overridePendingTransition(0, R.anim.fade_out);
                    }
                }
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        ((SimpleItemAnimator) cityList.getItemAnimator()).setSupportsChangeAnimations(false);
        cityList.setLayoutManager(linearLayoutManager);
        cityList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Leaves a 1dp gap below every row.
                outRect.set(0, 0, 0, DisplayUtils.dpToPx(ManageCityActivity.this, 1));
            }
        });
        itemTouchHelper = new ItemTouchHelper(itemTouchCallback);
        itemTouchHelper.attachToRecyclerView(cityList);
        weatherUpdateNotifier = MessageDispatcher.getInstance(this);
        // Registered here and unregistered in onDestroy.
        weatherUpdateNotifier.registerHandler(updateHandler);
        cityList.setAdapter(cityAdapter);
        // Called after the adapter is attached, so the first emission diffs into a live list.
        loadCities();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this the dispatcher would keep the handler after the activity is gone.
        weatherUpdateNotifier.unregisterHandler(updateHandler);
        WeatherLog.debug(TAG, "onDestroy");
    }

    /**
     * Rows are the same city when their geo keys are equal. A null key never matches. If the old
     * display name or admin area name is null, contents always count as changed, which forces a
     * rebind.
     */
    private class CityDiffCallback extends DiffUtil.Callback {
        private List<DayForecast> oldList;
        private List<DayForecast> newList;

        private CityDiffCallback(List<DayForecast> oldList, List<DayForecast> newList) {
            super();
            this.oldList = oldList;
            this.newList = newList;
        }

        @Override
        public int getOldListSize() {
            if (oldList != null) {
                return oldList.size();
            } else {
                return 0;
            }
        }

        @Override
        public int getNewListSize() {
            if (newList != null) {
                return newList.size();
            } else {
                return 0;
            }
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            DayForecast oldCity = oldList.get(oldItemPosition);
            DayForecast newCity = newList.get(newItemPosition);
            // Identity uses only the geo key, so a city whose other fields changed is still
            // treated as the same row and only rebound.
            return oldCity.getGeoKey() != null && oldCity.getGeoKey().equals(newCity.getGeoKey());
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            boolean contentsTheSame = false;
            DayForecast oldCity = oldList.get(oldItemPosition);
            DayForecast newCity = newList.get(newItemPosition);
            if (oldCity.getDisplayName() != null && oldCity.getAdminAreaName() != null) {
                contentsTheSame = oldCity.getIconCode() == newCity.getIconCode()
                        && oldCity.isDaytime() == newCity.isDaytime()
                        && oldCity.getTemperature() == newCity.getTemperature()
                        && oldCity.getDisplayName().equals(newCity.getDisplayName())
                        && oldCity.getAdminAreaName().equals(newCity.getAdminAreaName()) && oldCity.isLocated() == newCity.isLocated();
            }
            return contentsTheSame;
        }
    }

    /**
     * Holds the activity weakly, so messages still queued do not keep a finished activity alive;
     * once the activity is gone, messages are dropped.
     */
    private static class CityUpdateHandler extends Handler {
        private final WeakReference<ManageCityActivity> activityRef;

        private CityUpdateHandler(ManageCityActivity activity) {
            super();
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final ManageCityActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    // Message 51 rebinds only the first row; 52 rebinds every row.
                    case 51:
                        activity.getCityAdapter().notifyItemChanged(0);
                        break;
                    case 52:
                        activity.getCityAdapter().notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
