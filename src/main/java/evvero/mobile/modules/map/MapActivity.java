/*
 * Shows the tracking map: live device positions, geofences and one hour of a device's past
 * positions and route, each as a map layer, plus side-menu device selection and arm, disarm and
 * stop actions for the selected car. onCreate runs initLayout, initData and initEvent in that
 * order, because each step uses objects built by the step before it. Live positions come through a
 * listener on the shared TraceSharedDataProvider, subscribed while the activity is resumed and the
 * side menu is closed. A timer started in onResume fetches user settings every half minute and
 * passes the refresh rate to the provider. The followDevice flag decides whether device updates
 * recentre the map.
 */
package evvero.mobile.modules.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import evvero.mobile.core.Action;
import evvero.mobile.core.MathTools;
import evvero.mobile.core.PointF64;
import evvero.mobile.core.SDLogger;
import evvero.mobile.core.SDPreferences;
import evvero.mobile.core.SMSManager;
import evvero.mobile.gis.GeoPoint;
import evvero.mobile.gis.maps.MapView;
import evvero.mobile.gis.maps.configs.MapPresetCollection;
import evvero.mobile.gis.maps.configs.MapPresetLevel;
import evvero.mobile.modules.SDActivity;
import evvero.mobile.modules.trace.armcar.ArmCarActivity;
import evvero.mobile.modules.trace.device.service.DeviceHistoryLineListService;
import evvero.mobile.modules.trace.device.service.DeviceHistoryLineListServiceInput;
import evvero.mobile.modules.trace.device.service.DeviceHistoryLineListServiceOutput;
import evvero.mobile.modules.trace.device.service.DeviceHistoryListService;
import evvero.mobile.modules.trace.device.service.DeviceHistoryListServiceInput;
import evvero.mobile.modules.trace.device.service.DeviceHistoryListServiceOutput;
import evvero.mobile.modules.trace.device.service.DeviceListServiceOutput;
import evvero.mobile.modules.trace.geofence.GeofenceBalloonLayer;
import evvero.mobile.modules.trace.geofence.GeofenceLayer;
import evvero.mobile.modules.trace.geofence.service.GeofenceSmsApiDeleteService;
import evvero.mobile.modules.trace.geofence.service.GeofenceSmsApiDeleteServiceInput;
import evvero.mobile.modules.trace.geofence.service.GeofenceSmsApiDeleteServiceOutput;
import evvero.mobile.modules.trace.layer.DeviceHistoryLayer;
import evvero.mobile.modules.trace.layer.TraceBalloonLayer;
import evvero.mobile.modules.trace.layer.TraceLayer;
import evvero.mobile.modules.trace.login.LoginActivity;
import evvero.mobile.modules.trace.profile.service.UserSettingsService;
import evvero.mobile.modules.trace.profile.service.UserSettingsServiceInput;
import evvero.mobile.modules.trace.profile.service.UserSettingsServiceOutput;
import evvero.mobile.modules.trace.stopcar.StopCarActivity;
import evvero.mobile.sdwebtrace.R;
import evvero.mobile.sdwebtrace.SDBlackboard;
import evvero.mobile.sdwebtrace.SDWebtraceDeviceSelectionMenuItem;
import evvero.mobile.sdwebtrace.SDWebtraceSideMenuLayout;
import evvero.mobile.sdwebtrace.TraceSharedDataProvider;
import evvero.mobile.sdwebtrace.TraceURLFactory;
import evvero.mobile.sdwebtrace.TryLoginService;
import evvero.mobile.service.Reachability;
import evvero.mobile.service.SDHttpServiceOutput;

public class MapActivity extends SDActivity {

    /**
     * Period in milliseconds for polling user settings, passed to
     * scheduleRefreshRateIntervalRequest from onResume.
     */
    public static final int HALF_MINUTE = 30000;
    /**
     * Tick length of the refresh countdown; it also converts its remaining milliseconds to whole
     * seconds for the log.
     */
    public static final long ONE_SECOND = 1000;
    private MapView _mapView;
    private ImageButton _menuButton;
    private SDWebtraceSideMenuLayout menuLayout;
    private View sideMenuBlocker;

    private DeviceHistoryListService historyService;
    private DeviceHistoryLineListService historyLineService;
    private TryLoginService historyTryLoginService;
    private TryLoginService historyLineTryLoginService;
    private View viewLoading;
    /**
     * Completion flags for the two parallel history requests; the loading overlay is hidden only
     * when both are true, so both start true to mean no load is running.
     */
    private boolean loadingHistoryStatusDone = true;
    private boolean loadingHistoryLineDone = true;
    /**
     * When true, each live device update recentres the map on the selected device; history loading
     * and the arm-car result clear it so the map stays where they put it.
     */
    private boolean followDevice = true;

    private Button mCarButton;
    private Button mStopCarButton;
    private Button mArmCarButton;
    private Button mDisarmCarButton;
    /**
     * Cancelled and recreated on each resume and pause; it fires settings requests on a background
     * thread.
     */
    private Timer mRefreshTimer;
    /**
     * Ten-second timer started after an arm-car result; when it fires, following is switched back
     * on.
     */
    private Timer mFollowTimer;
    /**
     * Countdown length in milliseconds, copied from the last settings response after clamping. It
     * stays 0 until the first response arrives.
     */
    private long mCountDownInterval;

    private TraceSharedDataProvider mDataProvider;
    private TraceSharedDataProvider.DeviceInfoListener mInfoListener;
    private DeviceHistoryLayer mDeviceHistoryLayer;
    private TraceLayer mTraceLayer;
    private GeofenceLayer mGeofenceLayer;
    private CountDownTimer mRefreshCountDownTimer;

    private UserSettingsService mUserSettingsService;
    private GeofenceSmsApiDeleteService mDisArmCarService;

    // Message handler
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        initialize();
    }

    /**
     * Loads the positions and the route line of one device for the clock hour that contains date,
     * using two independent requests whose callbacks fill the history layer. A new call replaces
     * any load already in progress.
     */
    public void loadHistoryStatusList(int deviceID, Date date) {
        // Aborts the wrappers from a previous call so that stale responses don't overwrite the
        // layer that is being reset below.
        if (historyTryLoginService != null) {
            historyTryLoginService.abort();
        }
        if (historyLineTryLoginService != null) {
            historyLineTryLoginService.abort();
        }

        // Both flags go false before either request starts, so the overlay can only be hidden once
        // both callbacks have run, whether they succeed or fail.
        viewLoading.setVisibility(View.VISIBLE);
        loadingHistoryStatusDone = false;
        loadingHistoryLineDone = false;

        // Clears the old history at once so that it is not shown during the new load.
        mDeviceHistoryLayer.positions = null;
        mDeviceHistoryLayer.lines = null;
        mDeviceHistoryLayer.update();

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // Truncates to the start of the hour and adds one hour. For example, 14:37:12 gives a
        // window from 14:00:00 to 15:00:00 on the same day.
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        Date dateStart = cal.getTime();
        cal.add(Calendar.HOUR_OF_DAY, 1);
        Date dateEnd = cal.getTime();

        // The two trailing numbers are passed as they stand to the service input. The line request
        // below repeats only the first of them.
        historyService = new DeviceHistoryListService(new DeviceHistoryListServiceInput(deviceID, dateStart, dateEnd, 1500, 120)) {
            @Override
            public void onSuccess(SDHttpServiceOutput<DeviceHistoryListServiceOutput> output) {
                mDeviceHistoryLayer.positions = output.childs;
                mDeviceHistoryLayer.update();
                loadingHistoryStatusDone = true;

                // The sentinels 400 and -400 lie outside every valid longitude and latitude, so
                // the first point always replaces all four bounds.
                double minX = 400, minY = 400, maxX = -400, maxY = -400;
                for (DeviceHistoryListServiceOutput data : output.childs) {
                    minX = Math.min(minX, data.longitude);
                    minY = Math.min(minY, data.latitude);
                    maxX = Math.max(maxX, data.longitude);
                    maxY = Math.max(maxY, data.latitude);
                }
                // The corners are converted to metric coordinates so the midpoint and the diagonal
                // are measured in metres rather than degrees.
                PointF64 metricSW = _mapView.geoToMetric(minX, minY);
                PointF64 metricNE = _mapView.geoToMetric(maxX, maxY);
                double centerX = metricSW.x + (metricNE.x - metricSW.x) / 2;
                double centerY = metricSW.y + (metricNE.y - metricSW.y) / 2;
                GeoPoint cgp = _mapView.getProjection().metricToGeo(centerX, centerY);
                double distance = MathTools.computeDistance(metricSW, metricNE);

                DisplayMetrics displaymetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                // Gives the pixels per metre needed to fit the bounding-box diagonal across the
                // screen width. For example, 1080 px over a 5400 m diagonal gives 0.2.
                final double scale = displaymetrics.widthPixels / distance;

                // Keeps the ordinal of the last level, in preset order, whose pixels-per-metre at
                // the centre is below the required scale. If none is below it, level 0 is used.
                int mapLevel = 0;
                for (MapPresetLevel level : _mapView.getPreset().levels) {
                    if (scale > level.GetLevelMap(cgp).scale.pixelsPerMetre) {
                        mapLevel = level.ordinal;
                    }
                }

                // Stops live updates from pulling the map away from the history view. It is
                // cleared even when no point came back.
                followDevice = false;
                // With no points the bounds stay at the sentinels, so the camera move is skipped.
                if (!output.childs.isEmpty())
                    _mapView.goTo(cgp.longitude, cgp.latitude, mapLevel);

                if (loadingHistoryStatusDone && loadingHistoryLineDone)
                    viewLoading.setVisibility(View.GONE);
            }

            @Override
            public void onFailed(Exception e) {
                // A failure still counts as done, so the overlay does not stay visible forever.
                loadingHistoryStatusDone = true;
                if (loadingHistoryStatusDone && loadingHistoryLineDone)
                    viewLoading.setVisibility(View.GONE);
            }

            @Override
            public void onAborted(Exception e) {
                super.onAborted(e);
            }
        };
        historyTryLoginService = new TryLoginService(historyService);
        historyService.executeAsync();

        historyLineService = new DeviceHistoryLineListService(new DeviceHistoryLineListServiceInput(deviceID, dateStart, dateEnd, 1500))  {
            @Override
            public void onSuccess(SDHttpServiceOutput<DeviceHistoryLineListServiceOutput> output) {
                mDeviceHistoryLayer.lines = output.childs;
                mDeviceHistoryLayer.update();
                loadingHistoryLineDone = true;

                if (loadingHistoryStatusDone && loadingHistoryLineDone)
                    viewLoading.setVisibility(View.GONE);
            }

            @Override
            public void onFailed(Exception e) {
                loadingHistoryLineDone = true;
                if (loadingHistoryStatusDone && loadingHistoryLineDone)
                    viewLoading.setVisibility(View.GONE);
            }
        };
        // Only this wrapper is kept for aborting. The request itself is started directly by
        // executeAsync.
        historyLineTryLoginService = new TryLoginService(historyLineService);
        historyLineService.executeAsync();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menuLayout.getIsMenuOpen()) {
            menuLayout.slideClose();
        } else {
            menuLayout.slideOpen();
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        final Activity activity = this;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.logout_confirmation_message)
                .setTitle(R.string.logout_confirmation_title)
                .setPositiveButton(R.string.logout_confirmation_positive_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(activity, LoginActivity.class);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                })
                .setNegativeButton(R.string.logout_confirmation_negative_button, null)
                .create();
        dialog.show();
    }

    private void initialize() {
        initLayout();
        initData();
        initEvent();
    }

    /**
     * Finds the views and builds the map layers. The order of addLayer calls sets their stacking,
     * with each balloon layer added right after its owner layer.
     */
    protected void initLayout() {
        _mapView = (MapView) findViewById(R.id.MapView);
        _menuButton = (ImageButton) findViewById(R.id.MenuButton);
        menuLayout = (SDWebtraceSideMenuLayout) findViewById(R.id.side_menu);
        sideMenuBlocker = findViewById(R.id.side_menu_blocker);
        mCarButton = (Button)findViewById(R.id.button_car);
        mStopCarButton = (Button)findViewById(R.id.button_stop_car);
        mArmCarButton = (Button)findViewById(R.id.button_arm_car);
        mDisarmCarButton = (Button)findViewById(R.id.button_disarm_car);

        mDeviceHistoryLayer = new DeviceHistoryLayer(this);
        _mapView.addLayer(mDeviceHistoryLayer);

        TraceBalloonLayer balloonLayer = new TraceBalloonLayer(this);
        balloonLayer.setVisibility(View.INVISIBLE);
        mTraceLayer = new TraceLayer(this);
        // The trace layer keeps a reference to its balloon, and the history marker click handler
        // fills that balloon later.
        mTraceLayer.balloonLayer = balloonLayer;
        _mapView.addLayer(mTraceLayer);
        _mapView.addLayer(balloonLayer);

        mGeofenceLayer = new GeofenceLayer(this);

        // After a geofence is deleted from its balloon, this refreshes the geofences and the arm
        // and disarm buttons for the selected device, then reports the result.
        GeofenceBalloonLayer geofenceBalloonLayer = new GeofenceBalloonLayer(this) {
            @Override
            public void onDeleteSuccess() {
                if(mDataProvider != null) {
                    mGeofenceLayer.updateGeofenceData(mDataProvider.selectedMenuDeviceID);
                    checkArmDisarmCar(mDataProvider.selectedMenuDeviceID);
                    showDisArmAlert(true);
                }
            }

            @Override
            public void onDeleteFailed() {
                showDisArmAlert(false);
            }
        };
        geofenceBalloonLayer.setVisibility(View.INVISIBLE);
        mGeofenceLayer.balloonLayer = geofenceBalloonLayer;
        // The geofence layer and its balloon start hidden, and nothing shown here makes the layer
        // visible again.
        mGeofenceLayer.setVisibility(View.INVISIBLE);
        _mapView.addLayer(mGeofenceLayer);
        _mapView.addLayer(geofenceBalloonLayer);

        viewLoading = findViewById(R.id.view_loading);
        viewLoading.setVisibility(View.GONE);
    }

    /**
     * Connects to the shared provider, defines how live device updates are drawn, starts loading
     * map presets and, when the intent asks for it, loads device history.
     */
    protected void initData() {
        mDataProvider = TraceSharedDataProvider.defaultDataProvider();
        mTraceLayer.selectedDeviceID = mDataProvider.selectedMenuDeviceID;
        mInfoListener = new TraceSharedDataProvider.DeviceInfoListener() {

            @Override
            public void onReceiveDeviceUpdate(TraceSharedDataProvider provider, ArrayList<DeviceListServiceOutput> deviceInfoList) {
                // Runs on every provider push and on manual replays from onResume and menu close.
                // It does nothing to the map until a preset has been loaded.
                mTraceLayer.selectedDeviceID = mDataProvider.selectedMenuDeviceID;
                if (_mapView.presetLoaded) {
                    if(deviceInfoList != null) {
                        mTraceLayer.addDevices(deviceInfoList);

                        // Recentres only while following, and only when neither location tracking
                        // nor the compass is driving the camera. The current zoom is kept.
                        if (followDevice) {
                            for (DeviceListServiceOutput data : deviceInfoList) {
                                if (data.deviceID == provider.selectedMenuDeviceID &&
                                        !_mapView.isLocationServiceEnabled() &&
                                        !_mapView.isCompassEnabled()) {

                                    // Any exception from the camera move is ignored, so one bad
                                    // update doesn't stop the redraw below.
                                    try {
                                        _mapView.goTo(data.longitude, data.latitude, _mapView.mapScale);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                    }
                    _mapView.redraw();
                    mTraceLayer.update();
                    // Restarts the countdown on every update, so the logged seconds count down to
                    // the next expected push.
                    displayRefreshCountDown();
                }
            }

            @Override
            public void onReceiveDeviceError(TraceSharedDataProvider provider) {

            }
        };

        final Intent intent = getIntent();
        final boolean shouldFollowDevice = intent.getBooleanExtra("shouldFollowDevice", false);
        // Loads the offline preset collection first. Only after it succeeds is the online
        // collection requested, and that replaces the map preset again. If the offline load fails,
        // neither preset is applied.
        MapPresetCollection.loadOfflineInBackground(new MapPresetCollection.OnLoadPresetCompleteListener() {
            @Override
            public void onLoadPresetFailed() {
            }

            @Override
            public void onLoadPresetComplete(MapPresetCollection presetCollection) {
                if (_mapView != null) {
                    // The first preset is stored on the blackboard and applied. The map is then
                    // recentred on its current centre at level 12 so that tiles load for the new
                    // preset.
                    SDBlackboard.preset = presetCollection.get(0);
                    _mapView.setPreset(SDBlackboard.preset);
                    _mapView.goTo(_mapView.center.longitude, _mapView.center.latitude, 12);
                    _mapView.redraw();
                    // Following from the intent is applied once, after the first preset is in
                    // place, because followDevice reads the preset's level count.
                    if (shouldFollowDevice)
                        followDevice();
                }
                MapPresetCollection.loadOnlineInBackground(new MapPresetCollection.OnLoadPresetCompleteListener() {
                    @Override
                    public void onLoadPresetFailed() {
                    }

                    @Override
                    public void onLoadPresetComplete(MapPresetCollection presetCollection) {
                        if (_mapView != null) {
                            SDBlackboard.preset = presetCollection.get(0);
                            _mapView.setPreset(SDBlackboard.preset);
                            _mapView.goTo(_mapView.center.longitude, _mapView.center.latitude, 12);
                            _mapView.redraw();
                        }
                    }
                });
            }
        });

        // Expects text such as "yyyy/MM/dd HH:mm:ss" followed by a numeric zone offset. A string
        // that fails to parse is ignored, and no history is loaded.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z", Locale.ENGLISH);
        String dateStr = intent.getStringExtra("history.date");
        int deviceID = intent.getIntExtra("history.device", -1);

        // A device ID of -1 is the default for a missing extra, so history is loaded only when
        // both extras are present.
        if (dateStr != null && deviceID > -1) {
            try {
                Date date = format.parse(dateStr);
                loadHistoryStatusList(deviceID, date);
            } catch (ParseException e) {
            }
        }
    }

    /**
     * Wires the menu, the buttons and the history markers.
     */
    protected void initEvent() {
        // While the menu is open, the blocker takes touches and live updates are paused.
        menuLayout.setOnSlideOpen(new Action() {
            @Override
            public void execute() {
                sideMenuBlocker.setVisibility(View.VISIBLE);
                mDataProvider.unsubscribeDeviceUpdate(mInfoListener);
            }
        });

        menuLayout.setOnSlideClose(new Action() {
            @Override
            public void execute() {
                sideMenuBlocker.setVisibility(View.GONE);

                // Resubscribes and replays the provider's current list at once, so the map catches
                // up on updates skipped while the menu was open.
                mDataProvider.subscribeDeviceUpdate(mInfoListener);
                mInfoListener.onReceiveDeviceUpdate(mDataProvider, mDataProvider.deviceInfoList);
            }
        });

        menuLayout.setMenuDeviceItemClickListener(new SDWebtraceDeviceSelectionMenuItem.OnMenuDeviceItemClickListener() {
            // A non-null device zooms to that device at the deepest preset level and turns
            // following back on. A null device fits all known devices on screen, using the same
            // bounds-and-scale steps as the history loader.
            @Override
            public void onClick(DeviceListServiceOutput device, int deviceIndex) {
                mTraceLayer.selectedDeviceID = mDataProvider.selectedMenuDeviceID;
                mTraceLayer.update();

                if (device != null) {
                    // The geofences use the clicked device's ID, while the arm check uses the
                    // provider's selected ID.
                    mGeofenceLayer.updateGeofenceData(device.deviceID);
                    checkArmDisarmCar(mDataProvider.selectedMenuDeviceID);
                }

                // Camera moves are skipped while location tracking or the compass is active, so
                // they don't fight those modes.
                if (!_mapView.isLocationServiceEnabled() && !_mapView.isCompassEnabled()) {
                    if (device != null) {
                        followDevice = true;
                        try {
                            _mapView.goTo(device.longitude, device.latitude, _mapView.getPreset().levels.size() - 1);
                        } catch (Exception e) {
                        }
                    } else if (mDataProvider.deviceInfoList != null && !mDataProvider.deviceInfoList.isEmpty()) {
                        double minX = 400, minY = 400, maxX = -400, maxY = -400;
                        for (DeviceListServiceOutput c : mDataProvider.deviceInfoList) {
                            minX = Math.min(minX, c.longitude);
                            minY = Math.min(minY, c.latitude);
                            maxX = Math.max(maxX, c.longitude);
                            maxY = Math.max(maxY, c.latitude);
                        }
                        PointF64 metricSW = _mapView.geoToMetric(minX, minY);
                        PointF64 metricNE = _mapView.geoToMetric(maxX, maxY);
                        double centerX = metricSW.x + (metricNE.x - metricSW.x) / 2;
                        double centerY = metricSW.y + (metricNE.y - metricSW.y) / 2;
                        GeoPoint cgp = _mapView.getProjection().metricToGeo(centerX, centerY);
                        double distance = MathTools.computeDistance(metricSW, metricNE);

                        DisplayMetrics displaymetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                        final double scale = displaymetrics.widthPixels / distance;

                        int mapLevel = 0;
                        for (MapPresetLevel level : _mapView.getPreset().levels) {
                            if (scale > level.GetLevelMap(cgp).scale.pixelsPerMetre) {
                                mapLevel = level.ordinal;
                            }
                        }

                        _mapView.goTo(cgp.longitude, cgp.latitude, mapLevel);
                    }
                }
            }
        });

        sideMenuBlocker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The blocker returns true and consumes every touch, so the map underneath stays
                // inert while it forwards gestures to the menu.
                menuLayout.touchExecutor(event);
                return true;
            }
        });

        _menuButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns false so that the click listener below still fires after the menu has
                // seen the gesture.
                menuLayout.touchExecutor(event);
                return false;
            }
        });
        _menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuLayout.getIsMenuOpen()) {
                    menuLayout.slideClose();
                } else {
                    menuLayout.slideOpen();
                }
            }
        });

        mDeviceHistoryLayer.setOnHistoryMarkerClickListener(new DeviceHistoryLayer.OnHistoryMarkerClickListener() {
            @Override
            public void onMarkerClicked(DeviceHistoryListServiceOutput historyData) {
                if (historyData != null) {
                    SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.ENGLISH);

                    String dname = "";
                    int deviceID = mDataProvider.selectedMenuDeviceID;
                    for (DeviceListServiceOutput data : mDataProvider.deviceInfoList) {
                        if (deviceID == data.deviceID) {
                            dname = data.name;
                        }
                    }

                    mTraceLayer.balloonLayer.setContent(dname, String.valueOf(historyData.speed) + " KM/H"
                            , historyData.street, format.format(historyData.datetimeLocal));
                    mTraceLayer.balloonLayer.coordinate.longitude = historyData.longitude;
                    mTraceLayer.balloonLayer.coordinate.latitude = historyData.latitude;
                    mTraceLayer.balloonLayer.setPosition();
                    mTraceLayer.balloonLayer.setVisibility(View.VISIBLE);
                    // The tag is cleared for a balloon that shows a history point rather than a
                    // live device.
                    mTraceLayer.balloonLayer.setTag(null);
                    mTraceLayer.balloonLayer.update();
                }
            }
        });

        mCarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                followDevice();
            }
        });

        mStopCarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the stop-car screen with a right-to-left slide transition.
                Intent i = new Intent(MapActivity.this, StopCarActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        mArmCarButton.setOnClickListener(new View.OnClickListener() {
            // Kept on the listener between clicks. When the selected ID matches no device, the
            // name from an earlier click, or null at first, is passed on.
            String title;

            @Override
            public void onClick(View v) {
                // With no device selected, the user picks one from a name list. The chosen index
                // is mapped back to the provider's list, and that device becomes the provider's
                // selection.
                if (mDataProvider.selectedMenuDeviceID < 0 && mDataProvider.deviceInfoList != null) {
                    final ArrayList<String> menuDeviceNames = new ArrayList<>();
                    for (DeviceListServiceOutput data : mDataProvider.deviceInfoList) {
                        menuDeviceNames.add(data.name);
                    }

                    new AlertDialog.Builder(v.getContext())
                            .setTitle(R.string.device_list_popup_title)
                            .setItems(menuDeviceNames.toArray(new String[]{}), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DeviceListServiceOutput data = mDataProvider.deviceInfoList.get(which);
                                    mDataProvider.selectedMenuDeviceID = data.deviceID;

                                    title = menuDeviceNames.get(which);
                                    startArmCarPage(title);
                                }
                            }).show();

                } else {
                    // With a device already selected, its name is looked up. If the list is null,
                    // nothing happens.
                    if (mDataProvider.deviceInfoList != null) {
                        for (DeviceListServiceOutput data : mDataProvider.deviceInfoList) {
                            if (mDataProvider.selectedMenuDeviceID == data.deviceID) {
                                title = data.name;
                            }
                        }
                        startArmCarPage(title);
                    }
                }
            }
        });

        mDisarmCarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDisarmCar();
            }
        });
    }

    /**
     * Opens the arm-car screen with request code 0, which onActivityResult checks to recentre on
     * the returned position.
     */
    private void startArmCarPage(final String title) {
        Intent i = new Intent(MapActivity.this, ArmCarActivity.class);
        i.putExtra("title", title);
        startActivityForResult(i, 0);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Asks for confirmation before disarmCar runs. No sends nothing and only closes the dialog.
     */
    private void startDisarmCar() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage("Are you sure you want to disarm this device?")
                .setTitle("Confirmation")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        disarmCar();
                    }
                })
                .setNegativeButton("No", null)
                .create();
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDataProvider.subscribeDeviceUpdate(this.mInfoListener);
        mInfoListener.onReceiveDeviceUpdate(mDataProvider, mDataProvider.deviceInfoList);

        if (this.mDataProvider.selectedMenuDeviceID != -1) {
            this.mGeofenceLayer.updateGeofenceData(this.mDataProvider.selectedMenuDeviceID);
            checkArmDisarmCar(this.mDataProvider.selectedMenuDeviceID);
        }

        // Call user settings API and refresh every half minute
        scheduleRefreshRateIntervalRequest(HALF_MINUTE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mDataProvider.unsubscribeDeviceUpdate(this.mInfoListener);
        mDataProvider.abortDeviceInfoUpdateTimer();

        if (mUserSettingsService != null) {
            mUserSettingsService.abort();
        }

        if (mRefreshTimer != null) {
            mRefreshTimer.cancel();
        }
        if (mRefreshCountDownTimer != null) {
            mRefreshCountDownTimer.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _mapView.destroy();
        if (mFollowTimer != null) {
            mFollowTimer.cancel();
        }
        if (historyTryLoginService != null) {
            historyTryLoginService.abort();
        }
        if (historyLineTryLoginService != null) {
            historyLineTryLoginService.abort();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                final double longtitude = data.getDoubleExtra("longitude", 0);
                final double latitude = data.getDoubleExtra("latitude", 0);
                followDevice = false;
                _mapView.goToAnimate(longtitude, latitude, _mapView.getPreset().levels.size() - 1);
                // Cancels any earlier delay, so only the latest result controls when following
                // resumes.
                if (mFollowTimer != null) {
                    mFollowTimer.cancel();
                }
                mFollowTimer = new Timer();
                mFollowTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The timer runs on a background thread, so the flag change and the camera
                        // move are posted to the UI thread.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                followDevice = true;
                                followDevice();
                            }
                        });
                    }
                }, 10000);
            }
        }
    }

    /**
     * Animates to the first device whose ID matches the provider's selection, at the deepest
     * preset level. It does nothing if the list is null or has no match. The followDevice flag is
     * not changed.
     */
    public void followDevice() {
        int deviceID = mDataProvider.selectedMenuDeviceID;
        if (mDataProvider.deviceInfoList != null) {
            for (DeviceListServiceOutput data : mDataProvider.deviceInfoList) {
                if (data.deviceID == deviceID) {
                    _mapView.goToAnimate(data.longitude, data.latitude, _mapView.getPreset().levels.size() - 1);
                    break;
                }
            }
        }
    }

    /**
     * Shows the disarm button when arm info is stored for this user and device, and otherwise
     * shows the arm button. Exactly one of the two is visible afterwards.
     */
    private void checkArmDisarmCar(int deviceId) {
        SDPreferences pref = SDPreferences.getInstance();
        String lastInfo = pref.getArmCarInfo(mDataProvider.userID, deviceId, null);

        if (lastInfo != null) {
            mDisarmCarButton.setVisibility(View.VISIBLE);
            mArmCarButton.setVisibility(View.GONE);
        } else {
            mDisarmCarButton.setVisibility(View.GONE);
            mArmCarButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the HTTP service when the device is online and falls back to an SMS when it is not.
     * Only the HTTP path clears the stored arm info and refreshes the buttons and geofences.
     */
    private void disarmCar() {
        if (Reachability.isOnline(MapActivity.this)) {
            mDisArmCarService = new GeofenceSmsApiDeleteService(
                    new GeofenceSmsApiDeleteServiceInput(mDataProvider.selectedMenuDeviceID, mDataProvider.userID)) {
                @Override
                public void onSuccess(SDHttpServiceOutput<GeofenceSmsApiDeleteServiceOutput> output) {
                    // An empty response shows no alert at all. A first entry with a false result
                    // counts as a failure.
                    if (output.getChildSize() > 0) {
                        GeofenceSmsApiDeleteServiceOutput disArmCarData = output.getChildAtIndex(0);
                        if (disArmCarData.result) {
                            showDisArmAlert(true);
                            SDPreferences sdpref = SDPreferences.getInstance();
                            sdpref.removeArmCarInfo(mDataProvider.userID, mDataProvider.selectedMenuDeviceID);
                            checkArmDisarmCar(mDataProvider.selectedMenuDeviceID);
                            mGeofenceLayer.updateGeofenceData(mDataProvider.selectedMenuDeviceID);
                        } else {
                            showDisArmAlert(false);
                        }
                    }
                }

                @Override
                public void onFailed(Exception e) {
                    showDisArmAlert(false);
                }
            };
            mDisArmCarService.executeAsync();
        } else {
            sendSms(TraceURLFactory.generateDisArmCarSMSText());
        }
    }

    /**
     * Reports the send outcome through the same disarm alert used by the online path.
     */
    private void sendSms(String text) {
        SMSManager smsManager = new SMSManager(this) {
            @Override
            public void onSuccess() {
                showDisArmAlert(true);
            }

            @Override
            public void onFailed() {
                showDisArmAlert(false);
            }
        };
        // Sends to the fixed number given here, using the text built by TraceURLFactory.
        smsManager.send("+6500000000", text);
    }

    /**
     * Shows a dismissible dialog with the same title for both outcomes. Only the message differs.
     */
    private void showDisArmAlert(boolean isSuccess) {
        if (isSuccess) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Un-arm Car");
            alertDialog.setMessage("Success");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Un-arm Car");
            alertDialog.setMessage("Failed, please try again...");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Fetches the user's settings and hands the refresh rate to the provider's update timer. A
     * failure is only logged, and the previous rate stays in effect.
     */
    private void requestRefreshRateInterval(String userId) {
        UserSettingsServiceInput input = new UserSettingsServiceInput(userId);
        // Prepare the service request
        mUserSettingsService = new UserSettingsService(input) {
            @Override
            public void onSuccess(SDHttpServiceOutput<UserSettingsServiceOutput> serviceOutput) {
                SDLogger.debug("User Settings service : SUCCESS");
                if (serviceOutput != null) {
                    UserSettingsServiceOutput settings = serviceOutput.getChildAtIndex(0);
                    if (settings != null) {
                        long refreshRate = settings.refreshRateMillis;
                        // Enforces a 5-second minimum. For example, 2000 ms becomes 5000, while
                        // 15000 is kept as it is.
                        if (refreshRate < 5000) {
                            refreshRate = 5000;
                        }
                        mCountDownInterval = refreshRate;
                        mDataProvider.requestDeviceInfoUpdateWithTimer(refreshRate);
                    }
                }
            }

            @Override
            public void onFailed(Exception e) {
                SDLogger.debug("User Settings service : FAILED");
            }
        };
        mUserSettingsService.executeAsync();
    }

    /**
     * Starts at once (delay 0), then repeats at the given interval. Each timer task posts the
     * request through the main-thread handler so the service is created and started on the UI
     * thread.
     */
    private void scheduleRefreshRateIntervalRequest(int timeIntervalMillis) {
        mRefreshTimer = new Timer();
                /* Create Handler object in main thread */
        mHandler = new Handler();
        mRefreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        requestRefreshRateInterval(String.valueOf(mDataProvider.userID));
                    }
                });
            }
        }, 0, timeIntervalMillis);
    }

    /**
     * Replaces any running countdown with a new one of mCountDownInterval milliseconds. It only
     * writes the remaining whole seconds to the debug log.
     */
    private void displayRefreshCountDown() {
        if (mRefreshCountDownTimer != null) mRefreshCountDownTimer.cancel();
        mRefreshCountDownTimer = new CountDownTimer(mCountDownInterval, ONE_SECOND) {
            @Override
            public void onTick(long millisUntilFinished) {
                SDLogger.debug("Refresh in : " + millisUntilFinished / ONE_SECOND + "seconds");
            }

            @Override
            public void onFinish() {
                SDLogger.debug("Refreshing");
            }
        }.start();
    }

    /**
     * Clears the history positions and lines from the layer. Requests that are still running are
     * not aborted, so a late response can fill it again.
     */
    public void clearDeviceHistoryLayer(){
        mDeviceHistoryLayer.positions = null;
        mDeviceHistoryLayer.lines = null;
        mDeviceHistoryLayer.update();
    }
}
