/*
 * Shows one device's tracking history for a single chosen day and keeps it refreshed. onCreate
 * turns the "selected_date" extra into a start and end window, then
 * requestHistoryStatusListWithTimer posts requestHistoryStatusList on a Handler. Each success or
 * failure schedules the next call 10 seconds later, so the list is polled until onPause or
 * onDestroy removes the pending runnable. The device spinner is filled from
 * TraceSharedDataProvider device updates and writes its choice back to the provider's
 * selectedMenuDeviceID, restarting polling when the device changes. Tapping a status row opens
 * MapActivity for that device and time and closes this screen.
 */
package evvero.mobile.modules.trace.statistics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;

import evvero.mobile.core.SDLogger;
import evvero.mobile.core.ui.sidemenu.SDSideMenuItem;
import evvero.mobile.modules.map.MapActivity;
import evvero.mobile.modules.trace.device.service.DeviceHistoryStatusListService;
import evvero.mobile.modules.trace.device.service.DeviceHistoryStatusListServiceInput;
import evvero.mobile.modules.trace.device.service.DeviceHistoryStatusListServiceOutput;
import evvero.mobile.modules.trace.device.service.DeviceListServiceOutput;
import evvero.mobile.modules.trace.morehistory.HistoryHeaderCell;
import evvero.mobile.modules.trace.morehistory.HistoryStatusCell;
import evvero.mobile.modules.trace.morehistory.MoreHistoryAdapter;
import evvero.mobile.sdwebtrace.R;
import evvero.mobile.sdwebtrace.TraceSharedDataProvider;
import evvero.mobile.sdwebtrace.TryLoginService;
import evvero.mobile.sdwebtrace.adapter.DeviceListAdapter;
import evvero.mobile.service.SDHttpServiceOutput;

public class StatisticsTrackingActivity extends Activity {

	private Timer requestTimer;
	private TraceSharedDataProvider sharedDataProvider;
	private TraceSharedDataProvider.DeviceInfoListener deviceInfoListener;
	private DeviceListAdapter deviceAdapter;
	private ListView listView;
	private Button menuButton;
	private DeviceHistoryStatusListService historyStatusListService;
	private TryLoginService historyTryLoginService;
	private String selectedDate;
	private TextView monthText;
	private TextView averageSpeedText;
	private TextView topSpeedText;
	private TextView speedViolationText;
	private TextView totalDistanceTraveledText;
	private MoreHistoryAdapter historyAdapter;
	private ArrayList<SDSideMenuItem> mData = new ArrayList<SDSideMenuItem>();
	private View loadingIndicator;
	private Handler historyHandler = new Handler();
	/**
	 * Holds the one pending poll; each scheduling call removes the old one before replacing it, so
	 * removeCallbacks in onPause and onDestroy cancels whatever is queued.
	 */
	private Runnable historyRunnable;
	private Spinner spinnerDevice;
	/**
	 * Request window built once in onCreate; spinner changes and every later poll reuse it
	 * unchanged.
	 */
	private Date startDate;
	private Date endDate;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_statistics);
		
		Intent intent = getIntent();
		selectedDate = intent.getStringExtra("selected_date");
		
		sharedDataProvider = TraceSharedDataProvider.defaultDataProvider();
		initLayout();
		deviceAdapter = new DeviceListAdapter(this);
		spinnerDevice.setAdapter(deviceAdapter);
		initData();
		initListView();
		initEvent();
		
		
		// Reads the extra as a day written as day of month, abbreviated English month name and
		// year, giving midnight of that day.
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
		sdf.setTimeZone(TimeZone.getDefault()); // the chosen day in the device's own zone
		Date date = null;
		try {
			date = sdf.parse(selectedDate);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// Start of the window is midnight of the chosen day; the parsed value already has zero
		// seconds and milliseconds.
		Calendar startDateCalendar = Calendar.getInstance();
		startDateCalendar.setTime(date);
		startDateCalendar.set(Calendar.HOUR_OF_DAY, 0);
		startDateCalendar.set(Calendar.MINUTE, 0);
		
		Calendar endDateCalendar = Calendar.getInstance();
		endDateCalendar.setTime(date);
		
		Calendar currentDateCalendar = Calendar.getInstance();
		TimeZone timeZone = currentDateCalendar.getTimeZone();
		selectedDate = timeZone.getDisplayName();
		// When the chosen day is today, the window ends at the start of the next hour, e.g. at
		// 14:35 the end is 15:00; at 23:xx the hour becomes 24 and the lenient Calendar rolls over
		// to the next day's midnight.
		if(currentDateCalendar.get(Calendar.YEAR) == endDateCalendar.get(Calendar.YEAR)
				&& currentDateCalendar.get(Calendar.DAY_OF_YEAR) == endDateCalendar.get(Calendar.DAY_OF_YEAR)) {
			endDateCalendar.set(Calendar.HOUR_OF_DAY, currentDateCalendar.get(Calendar.HOUR_OF_DAY) + 1);
		}
		else {
			// For any other day, HOUR is the 12-hour field, still AM after the parsed midnight, so
			// 24 rolls over to midnight at the start of the following day and the window covers
			// the whole day.
			endDateCalendar.set(Calendar.HOUR, 24);
		}
		endDateCalendar.set(Calendar.MINUTE, 0);
		startDate = startDateCalendar.getTime();
		endDate = endDateCalendar.getTime();
		// Delay 0 with the indicator shown; this queues the first poll, which onResume then
		// re-posts.
		requestHistoryStatusListWithTimer(sharedDataProvider.selectedMenuDeviceID, startDate, endDate, 0, true);
	}

	private void initLayout() {
		listView = (ListView)findViewById(R.id.listview);
		menuButton = (Button)findViewById(R.id.MenuButton);
		spinnerDevice = (Spinner)findViewById(R.id.spinner_device);
	}
	
	private void initListView() {
		LayoutInflater inflater = getLayoutInflater();
		
		View headerView = inflater.inflate(R.layout.cell_header_detail_statistics, null);
		listView.addHeaderView(headerView);
		monthText = (TextView)headerView.findViewById(R.id.month_text);
		// Header and footer are added before setAdapter, which older Android versions require; the
		// header shows the selected_date extra as received.
		monthText.setText(selectedDate);
		
		View footerView = inflater.inflate(R.layout.cell_footer_more_history, null);
		listView.addFooterView(footerView);
		
		historyAdapter = new MoreHistoryAdapter(this, 0, mData);
		listView.setAdapter(historyAdapter);

		// Loading indicator
		loadingIndicator = footerView.findViewById(R.id.loading_indicator);
		// The indicator lives in the footer and stays hidden until a request with showLoading true
		// begins.
		loadingIndicator.setVisibility(View.GONE);
	}

	private void initData() {
	}

	private void initEvent() {
		menuButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		spinnerDevice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner's item id is treated as the device ID. A new loading request starts
				// only when it differs from the shared selection, so the setSelection made by the
				// device listener for the already selected device does not restart polling.
				long deviceID = spinnerDevice.getSelectedItemId();
				if ((int) deviceID != sharedDataProvider.selectedMenuDeviceID) {
					requestHistoryStatusListWithTimer((int) deviceID, startDate, endDate, 0, true);
				}
				// Stored in the shared provider, where onCreate and the device listener read it.
				sharedDataProvider.selectedMenuDeviceID = (int) deviceID;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		deviceInfoListener = new TraceSharedDataProvider.DeviceInfoListener() {
			
			@Override
			public void onReceiveDeviceUpdate(TraceSharedDataProvider provider, ArrayList<DeviceListServiceOutput> deviceInfoList) {
				// Rebuilds the spinner from the full list on each update, then reselects the entry
				// whose deviceID matches the shared selection; if none matches, no selection is
				// set here.
				deviceAdapter.clear();
				deviceAdapter.notifyDataSetChanged();
					
				if (deviceInfoList != null) {
					deviceAdapter.addAll(deviceInfoList);
					deviceAdapter.notifyDataSetChanged();

					int index = 0 ;
					for(DeviceListServiceOutput item : deviceInfoList) {
						if(item.deviceID == sharedDataProvider.selectedMenuDeviceID) {
							spinnerDevice.setSelection(index);
						}
						index ++;
					}
				}
			}
			
			@Override
			public void onReceiveDeviceError(TraceSharedDataProvider provider) {
			}
		};
		
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View selectedItemView, int position, long id) {
				// Position 0 is the header view and positions past the adapter's count are the
				// footer, so only positions 1 to count map to adapter index position - 1.
				if (historyAdapter.getCount()==0 || position < 1 || position > historyAdapter.getCount()) {
					return;
				}

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z", Locale.ENGLISH);
				SDSideMenuItem item = historyAdapter.getItem(position - 1);
				// Day header cells do nothing on tap; only status rows carry a data point.
				if(item instanceof HistoryStatusCell == false) {
					return;
				}
				
				long selectedDeviceID = spinnerDevice.getSelectedItemId();
				if(selectedDeviceID == AdapterView.INVALID_ROW_ID) {
					return;
				}
				
				if(item != null) {
					// The time is sent as text in yyyy/MM/dd HH:mm:ss form with the zone offset.
					// Calling finish means Back from the map does not return here.
					String datetimeLocal = sdf.format(((HistoryStatusCell)item).data.datetimeLocal);
					Intent intent = new Intent(StatisticsTrackingActivity.this, MapActivity.class);
					intent.putExtra("history.device", (int)selectedDeviceID);
					intent.putExtra("history.date", datetimeLocal);
					startActivity(intent);
					finish();
				}
			}
		});
		
	}
	
	private void requestHistoryStatusListWithTimer(final int deviceID, final Date startDate,
			final Date endDate, long delayMillis, final boolean showLoading) {
		// Cancels any queued poll first, so only one request at a time waits on the handler.
		historyHandler.removeCallbacks(historyRunnable);
		
		historyRunnable = new Runnable() {
			@Override
			public void run() {
				requestHistoryStatusList(deviceID, startDate, endDate, showLoading, 0);
			}
		};
		
		// delayMillis is 0 for an immediate request and 10000 for the polling cycle.
		historyHandler.postDelayed(historyRunnable, delayMillis);
	}

	@SuppressWarnings("deprecation")
	private void requestHistoryStatusList(final int deviceID, final Date startDate,
			final Date endDate, final boolean showLoading, final int numOfLastHour) {
		
		// Runs on the UI thread because it touches views and replaces the historyStatusListService
		// field.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A request still held in the field is aborted before a new one replaces it.
				if (historyStatusListService != null) {
					historyStatusListService.abort();
				}
				
				// Only the first load, a device change or a retry with an empty list clears the
				// rows and shows the indicator; background polls keep the current rows visible
				// until the reply arrives.
				if (showLoading) {
					historyAdapter.clear();
					historyAdapter.notifyDataSetChanged();
					
					loadingIndicator.setVisibility(View.VISIBLE);
				}
				
				historyStatusListService = new DeviceHistoryStatusListService(
						new DeviceHistoryStatusListServiceInput(
								deviceID,
								10,
								startDate,
								endDate,
								1500,
								120))
				{
					@Override
					public void onSuccess(SDHttpServiceOutput<DeviceHistoryStatusListServiceOutput> output) {
						loadingIndicator.setVisibility(View.GONE);
						
						historyAdapter.clear();
						mData.clear();
						
						// The reply's childs are reversed in place before grouping, so rows appear
						// in the opposite order to the one the service returned.
						Collections.reverse(output.childs);
						
						// A HistoryHeaderCell goes before the first row and before each row whose
						// day of month differs from the row before, e.g. days 5, 5, 6 give header,
						// row, row, header, row.
						int prevDay = -1;
						int size = output.childs.size();
						if (size > 0) {
							for (int i = 0; i < size; ++i) {
								DeviceHistoryStatusListServiceOutput out = output.childs.get(i);
								
								Calendar cal = Calendar.getInstance();
								cal.setTime(out.datetimeLocal);
								int date = cal.get(Calendar.DATE);
								
								if (i == 0) {
									prevDay = date;
									mData.add(new HistoryHeaderCell(out.datetimeLocal));
									
								} else {
									if (date != prevDay) {
										mData.add(new HistoryHeaderCell(out.datetimeLocal));
									}
									
									prevDay = date;
								}
								
								HistoryStatusCell status = new HistoryStatusCell(out);
								mData.add(status);
							}
						}
						
						historyAdapter.notifyDataSetChanged();
						
						// Schedules the next poll 10 seconds out without the indicator, so the
						// list keeps refreshing while the screen stays open.
						requestHistoryStatusListWithTimer(deviceID, startDate, endDate, 10000, false);
					}
					
					@Override
					public void onFailed(Exception exception) {
						loadingIndicator.setVisibility(View.GONE);
						
						SDLogger.debug("loading device history status list FAILED");
						
						// Also retries after 10 seconds, showing the indicator again only if there
						// are no rows to keep on screen.
						requestHistoryStatusListWithTimer(deviceID, startDate, endDate, 10000, historyAdapter.getCount() > 0 ? false : true);
					}
				};
				
				// The history request is wrapped in TryLoginService, and that wrapper is what
				// onPause and onDestroy abort.
				historyTryLoginService = new TryLoginService(historyStatusListService);
				historyStatusListService.executeAsync();
			}
		});
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops device updates and the poll cycle while the screen is hidden; onResume restarts
		// both.
		sharedDataProvider.unsubscribeDeviceUpdate(deviceInfoListener);
		historyHandler.removeCallbacks(historyRunnable);
		if (historyTryLoginService != null) {
			historyTryLoginService.abort();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		sharedDataProvider.subscribeDeviceUpdate(deviceInfoListener);
		// Feeds the provider's current device list to the listener at once, so the spinner fills
		// without waiting for the next update.
		deviceInfoListener.onReceiveDeviceUpdate(sharedDataProvider, sharedDataProvider.deviceInfoList);
		// Posting with no delay restarts polling right away after a pause, for the last device and
		// window.
		if (historyRunnable != null) {
			historyHandler.removeCallbacks(historyRunnable); // the first request is still waiting when the screen opens
			historyHandler.post(historyRunnable);
		}
	}
	
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// Every activity started from here, MapActivity included, uses the side menu transition
		// animations.
		overridePendingTransition(R.anim.side_menu_a, R.anim.side_menu_b);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (requestTimer != null) {
			requestTimer.cancel();
			requestTimer = null;
		}
		
		// Repeats onPause's abort and removeCallbacks, so nothing is queued or running once the
		// activity is gone.
		if (historyTryLoginService != null) {
			historyTryLoginService.abort();
		}
		
		historyHandler.removeCallbacks(historyRunnable);
	}
}
