/*
 * Screen where the user adds a city, either by typing a search or by locating the current
 * position. Typed text passes through textWatcher or the keyboard search action into
 * searchSubject, whose debounced, switch-mapped stream queries LocationCityRepository and yields a
 * SearchResult that the subscriber in onCreate turns into one of the visual states inside
 * stateContainer. Picking a row saves a CityEntry through WeatherRepository and finishes with
 * result 102, while a successful locate reported to onIntentReceived finishes with 101. onResume
 * keeps addedCities, the locate button and the city limit in step with the stored cities.
 */
package com.jaltatia.weather.addcity;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.subjects.PublishSubject;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.common.storage.prefs.AppPreferences;
import com.jaltatia.lifecycle.LifecycleEvent;
import com.jaltatia.weather.BaseActivity;
import com.jaltatia.weather.R;
import com.jaltatia.weather.common.MessageDispatcher;
import com.jaltatia.weather.data.TWC.LocationCityRepository;
import com.jaltatia.weather.data.TWC.WeatherRepository;
import com.jaltatia.weather.data.TWC.beans.CityInfo;
import com.jaltatia.weather.data.TWC.forecast.CityEntry;
import com.jaltatia.weather.manage.ManageCityActivity;
import com.jaltatia.weather.service.UpdateLocateService;
import com.jaltatia.weather.service.WeatherService;
import com.jaltatia.weather.utils.DisplayUtils;
import com.jaltatia.weather.utils.EmojiDetector;
import com.jaltatia.weather.utils.LocationSettings;
import com.jaltatia.weather.utils.NetworkUtils;
import com.jaltatia.weather.utils.SupportUtils;
import com.jaltatia.weather.utils.ToastUtils;
import com.jaltatia.weather.utils.WeatherLog;
import com.jaltatia.weather.widget.GdprConfirmDialogFragment;
import com.jaltatia.weather.widget.LocatingDialogFragment;
import com.jaltatia.weather.widget.LocationCheckDialogFragment;
import com.jaltatia.weather.widget.SearchCityEditText;
import com.jaltatia.widget.dialog.PermissionSettingDialogFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import permission.util.PermissionCallback;

public class AddCityActivity extends BaseActivity implements
        View.OnClickListener,
        UpdateLocateService.LocateCallback,
        LocatingDialogFragment.LocatingCallback,
        LocationCheckDialogFragment.LocationCheckCallback {
    
    /**
     * Set in onStart when the launching intent carries the "from_main" action from
     * launchWithAction; when true, both finishing paths open ManageCityActivity before closing.
     */
    private boolean fromMain = false;

    boolean locating = false;
    // 0 idle, 1 searching, 2 results shown, 3 no result, 4 search failed
    private int searchState = 0;
    /**
     * Computed in onResume from the stored cities; addCityAt refuses new cities while it is true.
     */
    private boolean cityLimitReached = false;
    /**
     * Last trimmed query handled by textWatcher; an edit that trims to the same text starts no new
     * search.
     */
    private String lastQuery = null;

    /**
     * Read from resources in onCreate; raw input shorter than this resets the screen to the hint
     * state.
     */
    private int minQueryLength;
    /**
     * Rows of the current search, refilled in place by the search subscriber and read by list
     * position in addCityAt.
     */
    private List<CityInfo> cityList = new ArrayList<CityInfo>();
    /**
     * Replaced on each emission of the repository stream in onResume; used for duplicate checks,
     * the next sequence number and the back behaviour.
     */
    private List<CityEntry> addedCities = new ArrayList<>();
    /**
     * Registered with the shared MessageDispatcher in onCreate and unregistered in onDestroy.
     */
    private WeakHandler handler = new WeakHandler(this);

    private TextView locateTextView;
    private SearchCityEditText searchEditText;
    private RelativeLayout stateContainer;

    private CitySearchAdapter cityAdapter;
    private ListView listView;

    private MessageDispatcher dispatcher;

    /**
     * Set by showLocationRationale and consumed by the next onLocationNeverAskAgain call.
     */
    private boolean permissionPending ;

    private CompositeDisposable disposables;

    private PublishSubject<String> searchSubject = PublishSubject.create();

    /**
     * debounce waits for 200 ms without new input, so typing "Par" then "Paris" quickly sends only
     * "Paris"; switchMap drops a still-running search when a newer query arrives, so stale results
     * never overwrite newer ones; share lets subscribers use one upstream.
     */
    private Observable<SearchResult> searchObservable = searchSubject
            .debounce(200L, TimeUnit.MILLISECONDS)
            .switchMap((new Function<String, Observable<AddCityActivity.SearchResult>>() {
                // searchErrorResult, declared below, is only read here when a query arrives, by
                // which time field initialization has assigned it.
                public Observable<AddCityActivity.SearchResult> apply(final String query) {
                    // zip pairs the repository's city list with the query that produced it, so the
                    // adapter can be told which text the rows match.
                    return Observable.zip(
                            LocationCityRepository.getInstance().searchCities(query),
                            Observable.just(query),
                            new BiFunction<List<CityInfo>, String, SearchResult>() {
                                public AddCityActivity.SearchResult apply(List<CityInfo> cities, String query) {
                                    // Code 0 carries the cities and the query; an empty list
                                    // becomes code 1 (no result) with no query.
                                    return cities.size() > 0 ? new SearchResult(0, cities, query)
                                            : new AddCityActivity.SearchResult(1, Collections.<CityInfo>emptyList());
                                }
                            }
                    ).onErrorReturn(searchErrorResult);
                }
            })).share();

    /**
     * Turns a failed search into a result inside that query's own stream, so the search stream
     * stays open for the queries that follow.
     */
    private Function<Throwable, AddCityActivity.SearchResult> searchErrorResult = new Function<Throwable, AddCityActivity.SearchResult>() {
                public AddCityActivity.SearchResult apply(Throwable throwable) {
                    if (throwable instanceof VolleyError) {
                        WeatherLog.error("AddCityActivity", "VolleyError: ", throwable);
                        NetworkResponse response = ((VolleyError) throwable).networkResponse;
                        // A status that isNoResultStatus accepts counts as an empty search (code
                        // 1) rather than a failure; any other error, including a VolleyError with
                        // no response, falls through to code 2.
                        if(response != null && LocationCityRepository.isNoResultStatus(response.statusCode)) {
                            return new AddCityActivity.SearchResult(1, Collections.<CityInfo>emptyList());
                        }
                    }

                    WeatherLog.error("AddCityActivity", "Search failed: ", throwable);
                    return new AddCityActivity.SearchResult(2, Collections.<CityInfo>emptyList());
                }
            };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The length test uses the untrimmed text, so with a minimum of 2 the input "a "
            // passes here and is then trimmed to "a".
            if(s.length() >= minQueryLength) {
                if(NetworkUtils.isNetworkAvailable(AddCityActivity.this)) {
                    String query = searchEditText.getText().toString().trim();
                    if (query.length() <= 0) {
                        setSearchState(0);
                        lastQuery = query;
                    } else if (!query.equals(lastQuery)) {
                        // Text containing emoji goes straight to the no-result state without a
                        // network search.
                        if(EmojiDetector.containsEmoji(query)) {
                            setSearchState(3);
                            lastQuery = query;
                        } else {
                            lastQuery = query;
                            setSearchState(1);
                            AddCityActivity.this.search(query);
                        }
                    }
                } else {
                    // Offline input shows a toast on each edit and leaves the current state and
                    // lastQuery untouched.
                    ToastUtils.showToast(AddCityActivity.this, R.string.str_hint_connect_to_network);
                }
            } else {
                // Clearing lastQuery lets the same text be searched again once it is long enough.
                lastQuery = "";
                setSearchState(0);
            }
        }
    };

    /**
     * Holds the activity weakly because it sits in the process-wide MessageDispatcher; a message
     * arriving after the activity is collected is ignored.
     */
    private static class WeakHandler extends Handler {
        private final WeakReference<AddCityActivity> activityRef;

        private WeakHandler(AddCityActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AddCityActivity activity = activityRef.get();
            switch (msg.what) {
                // Message code 51 re-shows the location check dialog only when a fragment tagged
                // "LocationCheckDialogFragment" is already present, then closes the locating
                // dialog if LocationSettings reports location is off.
                case 51:
                    if (activity != null) {
                        FragmentManager fragmentManager = activity.getFragmentManager();
                        Fragment checkDialog = fragmentManager.findFragmentByTag("LocationCheckDialogFragment");

                        if(checkDialog != null) {
                            LocationCheckDialogFragment.show(fragmentManager, activity);
                        }

                        if(!LocationSettings.isLocationEnabled()) {
                            LocatingDialogFragment.dismissLocating(fragmentManager);
                        }
                    }
                    break;
            }
        }
    }

    public static void launch(Activity activity) {
        launchWithAction(activity, false);
    }

    /**
     * Starts this screen for a result with request code 100; the caller receives 102 after a
     * picked city and 101 after a located one.
     */
    public static void launchWithAction(Activity activity, boolean fromMain) {
        Intent intent = new Intent(activity, AddCityActivity.class);
        if(fromMain) {
            intent.setAction("from_main");
        }
        activity.startActivityForResult(intent, 100);
    }

    /**
     * Checks run in order: network, city limit, then duplicates against addedCities; any failure
     * shows a toast and keeps the screen open. On success the weather fetch for the city's
     * coordinates starts with request code 15, the city is stored, and the screen finishes with
     * result 102.
     */
    private void addCityAt(final View view, final int position) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.showToast(this, R.string.str_hint_connect_to_network);
            return;
        }
        if(cityLimitReached) {
            ToastUtils.showToast(this, R.string.str_city_number_limit);
            return;
        }
        DisplayUtils.hideKeyboard(view, this);
        CityInfo cityInfo = this.cityList.get(position);
        if(CitySearchAdapter.isCitySaved(cityInfo, this.addedCities)) {
            ToastUtils.showToast(this, R.string.str_add_duplicate_city);
            return;
        }

        Intent intent = WeatherService.createWeatherIntent(this,
                SupportUtils.formatCoordinates(cityInfo.getLatitude(), cityInfo.getLongitude()),
                15);
        startServiceWhenOnline(intent);

        saveCity(position);
        // Records how the last city was added; onIntentReceived writes "AddLocateCity" on the
        // locate path.
        AppPreferences.getInstance().putString("LastAddedCityType", "AddNormalCity");
        // isFinishing keeps ManageCityActivity from being started by a screen that is already
        // closing.
        if(fromMain && !isFinishing()) {
            Intent launch = new Intent(this, ManageCityActivity.class);
            startActivity(launch);
            overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
            ToastUtils.cancelToast();
        }
        setResult(102);
        finish();
    }

    /**
     * Empty or whitespace-only text is never emitted, so the search stream only sees non-empty
     * trimmed queries.
     */
    private void search(String query) {
        String queryTrim = query.trim();
        if (!TextUtils.isEmpty(queryTrim)) {
            searchSubject.onNext(queryTrim);
        }
    }

    private void setLocateHidden(boolean hidden) {
        if (hidden) {
            this.locateTextView.setVisibility(View.GONE);
        } else {
            this.locateTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns one more than the highest sequence in items, or 1 when items is empty. Example:
     * sequences 0, 3 and 1 give 4. A located city has sequence 0 (see onResume), so typed cities
     * start at 1.
     */
    private int computeNextSequence(List<CityEntry> items) {
        int size = items.size();
        int index = 0;
        int seq = 0;
        while(index < size) {
            int s = items.get(index).getCitySequence();
            if(s > seq) {
                seq = s;
            }
            index++;
        }
        seq += 1;
        WeatherLog.debug("AddCityActivity", "NextSequence: " + seq);
        return seq;
    }

    private void saveCity(int position) {
        CityEntry entry = new CityEntry(cityList.get(position));
        entry.setCitySequence(computeNextSequence(addedCities));

        // Only a city added to an empty list gets notifications turned on; every later one is
        // stored with them off.
        if(addedCities.isEmpty()) {
            WeatherLog.info("AddCityActivity", "Add the first city (non localizing)");
            entry.setShowNotification(true);
        } else {
            entry.setShowNotification(false);
        }

        WeatherRepository.getInstance().insertCity(entry);
    }

    /**
     * Codes follow the field comment on searchState, and any other value shows the locate text
     * view; searchState is updated after the view swap and is what the search subscriber checks
     * for 1.
     */
    private void setSearchState(int state) {
        switch (state) {
            case 2:
                showChildView(R.id.layout_content);
                break;
            case 1:
                showChildView(R.id.layout_searching);
                break;
            case 3:
                showChildView(R.id.layout_search_empty);
                break;
            case 0:
                showChildView(R.id.tv_search_hint);
                break;
            case 4:
                showChildView(R.id.layout_search_failed);
                break;
            default:
                showChildView(R.id.tv_get_location);
        }
        searchState = state;
    }

    /**
     * Uses INVISIBLE rather than GONE, so hidden children keep their space; the child whose id
     * matches becomes the only visible one.
     */
    private void showChildView(int showViewId) {
        for (int i = 0; i < this.stateContainer.getChildCount(); i++) {
            View child = this.stateContainer.getChildAt(i);
            if (child.getId() == showViewId) {
                this.stateContainer.getChildAt(i).setVisibility(View.VISIBLE);
            } else {
                this.stateContainer.getChildAt(i).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Network is checked first; the dialog receives this activity as its callback.
     */
    void showLocationDialog() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.showToast(this, R.string.str_hint_connect_to_network);
            return;
        }
        LocationCheckDialogFragment.show(getFragmentManager(), this);
    }


    /**
     * Only result code 1 starts locating. Setting locating to true assumes the result later
     * arrives through onIntentReceived.
     */
    @Override
    public void onResult(int resultCode) {
        if (resultCode == 1) {
            if (NetworkUtils.isNetworkAvailable(this)) {
                // The field is made unfocusable and the keyboard hidden while locating;
                // focusSearchInput restores focus when locating fails or is cancelled.
                searchEditText.setFocusable(false);
                DisplayUtils.hideKeyboard(searchEditText, this);
                // The same "addCityLocate" string is the action onIntentReceived accepts, and 15
                // matches its default request code.
                Intent locateIntent = UpdateLocateService.newLocateIntent(
                        this, AddCityActivity.class, "addCityLocate",
                        "", 15);
                startService(locateIntent);
                LocatingDialogFragment.show(getFragmentManager(), this);
                locating = true;
            } else {
                ToastUtils.showToast(this, R.string.str_hint_connect_to_network);
            }
        }
    }

    /**
     * permissionPending lets the next onLocationNeverAskAgain call consume the flag instead of
     * opening the settings dialog.
     */
    void showLocationRationale(PermissionCallback callback) {
        permissionPending = true;
        callback.requestPermission();
    }

    void onPermissionDismissed() {
    }

    /**
     * Ignores any action other than "addCityLocate". On success it fetches weather for the
     * returned city key with the request code carried in the intent, defaulting to 15, and
     * finishes with result 101; on failure it shows a toast, closes the locating dialog and
     * returns focus to the search field.
     */
    @Override
    public void onIntentReceived(Intent intent) {
        String action = intent.getAction();
        if("addCityLocate".equals(action)) {
            boolean  locateSucceeded = intent.getBooleanExtra("locateSucceeded", false);
            int requestCode = intent.getIntExtra("fetchWeatherRequestCode", 15);
            if (locateSucceeded) {
                Intent weatherIntent = WeatherService.createWeatherIntent(this,
                        intent.getStringExtra("locateCityKey"), requestCode);
                startServiceWhenOnline(weatherIntent);
                LocatingDialogFragment.dismissLocating(getFragmentManager());
                AppPreferences.getInstance().putString("LastAddedCityType", "AddLocateCity");
                if(fromMain && !isFinishing()) {
                    Intent backToManage = new Intent(this, ManageCityActivity.class);
                    startActivity(backToManage);
                    overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
                    ToastUtils.cancelToast();
                }
                setResult(101);
                finish();
            } else {
                ToastUtils.showToast(AddCityActivity.this, R.string.str_locating_failed_add_manually);
                LocatingDialogFragment.dismissLocating(getFragmentManager());
                focusSearchInput();
            }
        }
    }

    @Override
    public void onLocatingCancelled() {
        // Tells UpdateLocateService to cancel with no callback, then returns focus to the search
        // field so typing can resume.
        Intent cancelIntent = UpdateLocateService.newCancelIntentWithCallback(this, null, null);
        startService(cancelIntent);
        focusSearchInput();
    }

    void locateCurrentCity() {
        PermissionHelper.requestLocationPermission(this);
    }

    void onLocationNeverAskAgain() {
        if (permissionPending) {
            permissionPending = false;
        } else {
            // Reached when no rationale was pending; the settings dialog is shown for the
            // fine-location permission.
            String[] permissions = new String[] {"android.permission.ACCESS_FINE_LOCATION"};
            PermissionSettingDialogFragment.show(getFragmentManager(), permissions);
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * With at least one saved city only this screen closes; with none, every activity registered
     * in ActivityCollector is finished.
     */
    private void handleBack() {
        if (this.addedCities != null && this.addedCities.size() != 0) {
            finish();
        } else {
            finishAllActivities();
        }
    }

    /**
     * Undoes the focus lock set in onResult; the keyboard is shown through a runnable posted on
     * the view 100 ms later.
     */
    private void focusSearchInput() {
        searchEditText.setFocusable(true);
        searchEditText.setFocusableInTouchMode(true);
        searchEditText.requestFocus();
        searchEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                DisplayUtils.showKeyboard(searchEditText, AddCityActivity.this);
            }
        }, 100L);
    }

    private void initViews() {
        this.stateContainer = findViewById(R.id.state_view);
        this.listView = findViewById(R.id.listview);
        this.searchEditText = findViewById(R.id.et_city);
        this.locateTextView = findViewById(R.id.tv_get_location);
        this.locateTextView.setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_retry).setOnClickListener(this);
        TextView searchHintTextView = findViewById(R.id.tv_search_hint);
        // When SupportUtils reports the locale unsupported, the hint asks for an English search.
        if(!SupportUtils.isCurrentLocaleSupported()) {
            searchHintTextView.setText(R.string.addcity_english_search);
        }

        // Needs stateContainer, assigned above, so it must follow the findViewById calls.
        setSearchState(0);
        cityAdapter = new CitySearchAdapter(this, this.cityList);
        listView.setAdapter(cityAdapter);
        searchEditText.addTextChangedListener(textWatcher);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The keyboard search action bypasses minQueryLength and the lastQuery check, so
                // it re-runs a search for unchanged text; it returns true to consume the action,
                // while empty text falls through to false.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!NetworkUtils.isNetworkAvailable(AddCityActivity.this)) {
                        ToastUtils.showToast(AddCityActivity.this,
                                R.string.str_hint_connect_to_network);
                        return true;
                    }
                    String query = searchEditText.getText().toString().trim();
                    if (!TextUtils.isEmpty(query)) {
                        searchEditText.clearFocus();
                        searchEditText.setCursorVisible(false);
                        DisplayUtils.hideKeyboard(textView, AddCityActivity.this);
                        setSearchState(1);
                        search(query);
                        return true;
                    }
                }
                return false;
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Hides the keyboard as soon as the user drags the list.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    DisplayUtils.hideKeyboard(view, AddCityActivity.this);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                addCityAt(view, position);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_get_location:
                locateCurrentCity();
                break;
            case R.id.iv_back:
                handleBack();
                break;
            // Retry shows the searching state and re-sends the current text through the same
            // debounced stream.
            case R.id.tv_retry:
                setSearchState(1);
                search(this.searchEditText.getText().toString().trim());
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WeatherLog.debug("AddCityActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_city);
        // Read before initViews attaches textWatcher, so the first edit already sees the minimum
        // length.
        this.minQueryLength = getResources().getInteger(R.integer.min_query_length_default);
        initViews();
        // Each registration made here is undone in onDestroy: the locate listener, the dispatcher
        // handler and the search subscription.
        UpdateLocateService.addListener((UpdateLocateService.LocateCallback) this);
        dispatcher = MessageDispatcher.getInstance(this);
        dispatcher.registerHandler(handler);

        // Results are delivered on the main thread. This subscription is kept in disposables and
        // released in onDestroy.
        Disposable searchDisposable = searchObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<SearchResult>() {
                    @Override
                    public void accept(SearchResult searchResult) {
                        // Maps SearchResult codes to screen states: 0 to results (2), 1 to no
                        // result (3), 2 to failed (4).
                        switch (searchResult.resultCode) {
                            case 0:
                                List<CityInfo> cityList = searchResult.cities;
                                AddCityActivity.this.cityList.clear();
                                AddCityActivity.this.cityList.addAll(cityList);
                                cityAdapter.setQuery(searchResult.query);
                                // Code 0 always refreshes the list and the highlighted query, but
                                // changes the visible state only while searchState is still 1;
                                // clearing the field (state 0) while a search runs keeps the hint
                                // visible.
                                if(searchState != 1) {
                                    return;
                                }

                                if (cityList.size() > 0) {
                                    setSearchState(2);
                                    listView.setSelection(0);
                                } else {
                                    setSearchState(3);
                                }
                                break;
                            case 1:
                                setSearchState(3);
                                break;
                            case 2:
                                setSearchState(4);
                                break;
                        }
                    }
                });
        this.disposables = new CompositeDisposable();
        disposables.add(searchDisposable);

        // Until the consent flag is stored, a confirmation dialog is shown on each create;
        // agreeing stores the flag and declining finishes every tracked activity.
        if(!AppPreferences.getInstance().getBoolean("GDPR_confirm_v2", false)) {
            GdprConfirmDialogFragment.show(getFragmentManager(), new GdprConfirmDialogFragment.ConfirmCallback() {
                @Override
                public void onResult(boolean agree) {
                    if(agree) {
                        AppPreferences.getInstance().putBoolean("GDPR_confirm_v2", true);
                    } else {
                        finishAllActivities();
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with addListener in onCreate.
        UpdateLocateService.removeListener(this);
        // Releases the search subscription before super.onDestroy.
        this.disposables.clear();
        // Pairs with registerHandler in onCreate; after this the dispatcher no longer forwards
        // messages to this screen.
        dispatcher.unregisterHandler(handler);
        WeatherLog.debug("AddCityActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void onResume() {
        WeatherLog.debug("AddCityActivity", "onResume");
        super.onResume();
        // Subscribed on every resume and bound to pause, so one observer is live at a time.
        WeatherRepository.getInstance().observeCities()
                .compose(this.<List<CityEntry>>bindUntilEvent(LifecycleEvent.PAUSE))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<List<CityEntry>>() {
                    @Override
                    public void accept(List<CityEntry> entries) {
                        // An empty list leaves the locate button and cityLimitReached as they were
                        // but still replaces addedCities.
                        if(entries.size() > 0) {
                            // A first entry with sequence 0 is treated as the located city, which
                            // is why computeNextSequence starts typed cities at 1.
                            boolean hasLocatedCity = entries.get(0).getCitySequence() == 0;
                            if(hasLocatedCity) {
                                setLocateHidden(true);
                            } else {
                                setLocateHidden(false);
                            }
                            // The located city does not count toward the limit of 15: 16 entries
                            // with a located first entry make 15 typed cities and reach the limit,
                            // as do 15 entries without one.
                            cityLimitReached = (hasLocatedCity ? entries.size() - 1 : entries.size()) >= 15;
                        }
                        addedCities = entries;
                        cityAdapter.setSavedCities(addedCities);
                    }
                }).subscribe();
    }

    @Override
    public void onStart() {
        WeatherLog.debug("AddCityActivity", "onStart");
        super.onStart();
        // fromMain is only switched on here and never back off.
        if(getIntent() != null && "from_main".equals(getIntent().getAction())) {
            this.fromMain = true;
        }
    }

    /**
     * Only the three-argument constructor sets query, and only code 0, the one whose query the
     * subscriber reads, uses it; codes 1 and 2 leave it null.
     */
    private static class SearchResult {
        int resultCode;
        List<CityInfo> cities;
        String query;

        SearchResult(int resultCode, List<CityInfo> cityList) {
            this.resultCode = resultCode;
            cities = cityList;
        }
        
        SearchResult(int resultCode, List<CityInfo> cityList, String queryText) {
            this.resultCode = resultCode;
            cities = cityList;
            query = queryText;
        }
    }
}
