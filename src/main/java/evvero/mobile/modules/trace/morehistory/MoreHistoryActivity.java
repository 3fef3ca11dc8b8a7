/*
 * Shows a device's history status list for a time window and keeps it refreshed. The window is
 * either a quick span of the last 6, 12 or 24 hours, chosen by one of three selected-state buttons
 * in the list header, or a custom range held as the text of the start and end date buttons plus
 * the selectedStartTime and selectedEndTime hours. Changes of device, mode, date or hour all end
 * in requestHistoryStatusListWithTimer, which keeps one pending historyRunnable on historyHandler.
 * The runnable starts a DeviceHistoryStatusListService, whose callbacks rebuild mData as day
 * headers and status rows and may schedule the next poll 10 seconds later. The lifecycle methods
 * subscribe to device updates and cancel or repost the pending poll, and the chosen mode is saved
 * to SDPreferences so onCreate can restore it.
 */
package evvero.mobile.modules.trace.morehistory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;

import evvero.mobile.core.Action;
import evvero.mobile.core.SDLogger;
import evvero.mobile.core.SDPreferences;
import evvero.mobile.core.ui.sidemenu.SDSideMenuItem;
import evvero.mobile.core.ui.sidemenu.SDSideMenuLayout;
import evvero.mobile.modules.map.MapActivity;
import evvero.mobile.modules.trace.device.service.DeviceHistoryStatusListService;
import evvero.mobile.modules.trace.device.service.DeviceHistoryStatusListServiceInput;
import evvero.mobile.modules.trace.device.service.DeviceHistoryStatusListServiceOutput;
import evvero.mobile.modules.trace.device.service.DeviceListServiceOutput;
import evvero.mobile.sdwebtrace.R;
import evvero.mobile.sdwebtrace.TraceSharedDataProvider;
import evvero.mobile.sdwebtrace.TryLoginService;
import evvero.mobile.sdwebtrace.adapter.DeviceListAdapter;
import evvero.mobile.service.SDHttpServiceOutput;

public class MoreHistoryActivity extends Activity {

	private DeviceListAdapter deviceAdapter;
	private SDPreferences preferences;
	private TraceSharedDataProvider.DeviceInfoListener deviceInfoListener;
	private Spinner spinnerDevice;
	private ListView listView;
	private MoreHistoryAdapter moreHistoryAdapter;

	private Timer requestTimer;
	/**
	 * Hour labels for both time pickers. The row index picked in the dialog is used directly as
	 * HOUR_OF_DAY, so the 25 entries cover 0 to 24, and 24 rolls over to 00.00 of the following
	 * day because Calendar is lenient by default.
	 */
	private static final String[] TIMES = { "00.00", "01.00", "02.00", "03.00",
			"04.00", "05.00", "06.00", "07.00", "08.00", "09.00", "10.00",
			"11.00", "12.00", "13.00", "14.00", "15.00", "16.00", "17.00",
			"18.00", "19.00", "20.00", "21.00", "22.00", "23.00", "24.00" };
	/**
	 * Handles for the request in flight; both are replaced on each run, and the previous status
	 * service is aborted before its field is overwritten.
	 */
	private TryLoginService historyTryLoginService;
	private DeviceHistoryStatusListService historyStatusListService;
	/**
	 * Format of the date button texts. Those texts are the stored form of the custom dates and are
	 * parsed back by getStartDateCalendar and getEndDateCalendar.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy",
			Locale.ENGLISH);

	private Button buttonQuick6;
	private Button buttonQuick12;
	private Button buttonQuick24;
	private Button startTimeButton;
	private Button endTimeButton;
	private Button startDateButton;
	private Button endDateButton;

	/**
	 * Hours of the custom range, 0 to 24, combined with the date buttons' text to build the start
	 * and end calendars.
	 */
	private int selectedStartTime = 0;
	private int selectedEndTime = 0;

	private TraceSharedDataProvider sharedDataProvider;

	private SDSideMenuLayout menuLayout;
	private ImageButton menuButton;
	private ImageButton buttonRefresh;
	private View sideMenuBlocker;
	private View loadingIndicator;

	/**
	 * Rows backing moreHistoryAdapter: a HistoryHeaderCell for each new day followed by
	 * HistoryStatusCell rows, rebuilt from scratch on every successful response.
	 */
	private ArrayList<SDSideMenuItem> mData = new ArrayList<SDSideMenuItem>();

	static {
		// Registers both cell classes that mData holds with SDSideMenuItem, once when the class
		// loads, before any adapter is built.
		SDSideMenuItem.addTypeCount(HistoryHeaderCell.class);
		SDSideMenuItem.addTypeCount(HistoryStatusCell.class);
	}
	/**
	 * Poll interval in milliseconds for repeated history requests.
	 */
	private static int DELAY_SECONDS_10 = 10000;
	/**
	 * The single pending request; each scheduler removes the old one before replacing it, so at
	 * most one poll is queued at a time.
	 */
	private Runnable historyRunnable;
	/**
	 * Created on the thread that constructs the activity, so posted requests run on the main
	 * thread.
	 */
	private Handler historyHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_history);

		preferences = SDPreferences.getInstance();
		sharedDataProvider = TraceSharedDataProvider.defaultDataProvider();

		// Views must be looked up before the adapter and listeners are attached to them.
		initLayout();

		deviceAdapter = new DeviceListAdapter(this);
		spinnerDevice.setAdapter(deviceAdapter);

		// initListView inflates the header that holds the quick and date buttons, so it must run
		// before initEvent attaches their listeners.
		initListView();
		initEvent();

		// A saved custom range replaces the default window written by initListView. No quick
		// button is selected in this branch, so processHistoryRequest later takes its custom path.
		if (preferences.getHistoryMode().equals("custom")) {
			Date date = preferences.getCustomModeStartDate();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			startDateButton.setText(dateFormat.format(date));
			selectedStartTime = calendar.get(Calendar.HOUR_OF_DAY);
			startTimeButton.setText(String.format(Locale.ENGLISH, "%02d.00",
					selectedStartTime));
			date = preferences.getCustomModeEndDate();
			calendar.setTime(date);
			endDateButton.setText(dateFormat.format(date));
			selectedEndTime = calendar.get(Calendar.HOUR_OF_DAY);
			endTimeButton.setText(String.format(Locale.ENGLISH, "%02d.00",
					selectedEndTime));
		} else {
			// Only button state is restored here; the request starts once the spinner gets a
			// device and onItemSelected calls processHistoryRequest. An unknown saved value falls
			// back to the 6-hour button.
			switch (preferences.getQuickModeSelection()) {
			case 6:
				buttonQuick6.setSelected(true);
				buttonQuick12.setSelected(false);
				buttonQuick24.setSelected(false);
				break;
			case 12:
				buttonQuick6.setSelected(false);
				buttonQuick12.setSelected(true);
				buttonQuick24.setSelected(false);
				break;
			case 24:
				buttonQuick6.setSelected(false);
				buttonQuick12.setSelected(false);
				buttonQuick24.setSelected(true);
				break;
			default:
				buttonQuick6.setSelected(true);
				buttonQuick12.setSelected(false);
				buttonQuick24.setSelected(false);
				break;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops device updates and the pending poll; the runnable object is kept so onResume can
		// post it again.
		sharedDataProvider.unsubscribeDeviceUpdate(deviceInfoListener);
		historyHandler.removeCallbacks(historyRunnable);
		if (historyTryLoginService != null) {
			historyTryLoginService.abort();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Feeds the provider's current list in at once, so the spinner is filled without waiting
		// for the next update.
		sharedDataProvider.subscribeDeviceUpdate(deviceInfoListener);
		deviceInfoListener.onReceiveDeviceUpdate(sharedDataProvider,
				sharedDataProvider.deviceInfoList);
		// Reruns the last scheduled request immediately; historyRunnable is null until a first
		// request has been scheduled.
		if (historyRunnable != null) {
			historyHandler.removeCallbacks(historyRunnable);
			historyHandler.post(historyRunnable);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (requestTimer != null) {
			requestTimer.cancel();
			requestTimer = null;
		}
		if (historyTryLoginService != null) {
			historyTryLoginService.abort();
		}
		historyHandler.removeCallbacks(historyRunnable);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The hardware menu key toggles the side menu; returning false keeps the system options
		// menu from showing.
		if (menuLayout.getIsMenuOpen()) {
			menuLayout.slideClose();
		} else {
			menuLayout.slideOpen();
		}
		return false;
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// Activities started from this screen, MapActivity included, get the side-menu transition.
		overridePendingTransition(R.anim.side_menu_a, R.anim.side_menu_b);
	}

	private void initLayout() {
		spinnerDevice = (Spinner) findViewById(R.id.spinner_device);
		listView = (ListView) findViewById(R.id.listview);

		menuLayout = (SDSideMenuLayout) findViewById(R.id.side_menu);
		sideMenuBlocker = findViewById(R.id.side_menu_blocker);
		menuButton = (ImageButton) findViewById(R.id.MenuButton);

		buttonRefresh = (ImageButton) findViewById(R.id.button_refresh);
	}

	private void initListView() {
		Calendar calendar = Calendar.getInstance();

		LayoutInflater inflater = getLayoutInflater();
		View headerView = inflater.inflate(R.layout.cell_header_more_history,
				null);
		listView.addHeaderView(headerView);
		View footerView = inflater.inflate(R.layout.cell_footer_more_history,
				null);
		listView.addFooterView(footerView);

		moreHistoryAdapter = new MoreHistoryAdapter(this, 0, mData);
		listView.setAdapter(moreHistoryAdapter);

		buttonQuick6 = (Button) headerView.findViewById(R.id.button_24_hours);
		buttonQuick12 = (Button) headerView
				.findViewById(R.id.button_yesterday);
		buttonQuick24 = (Button) headerView
				.findViewById(R.id.button_custom_date);

		startTimeButton = (Button) headerView
				.findViewById(R.id.button_start_time);
		endTimeButton = (Button) headerView.findViewById(R.id.button_end_time);
		startDateButton = (Button) headerView
				.findViewById(R.id.button_start_date);
		endDateButton = (Button) headerView.findViewById(R.id.button_end_date);

		// The default custom window ends one hour after now and starts six hours before that end.
		// At 14:37 the end is 15:37 and the start 09:37, shown as 15.00 and 09.00, with the dates
		// following any midnight crossing.
		calendar.add(Calendar.HOUR_OF_DAY, 1);
		Calendar prevTime = Calendar.getInstance();
		prevTime.setTime(calendar.getTime());
		prevTime.add(Calendar.HOUR_OF_DAY, -6);

		startDateButton.setText(dateFormat.format(prevTime.getTime()));
		endDateButton.setText(dateFormat.format(calendar.getTime()));

		selectedStartTime = prevTime.get(Calendar.HOUR_OF_DAY);
		startTimeButton.setText(String.format(Locale.ENGLISH, "%02d.00",
				selectedStartTime));
		selectedEndTime = calendar.get(Calendar.HOUR_OF_DAY);
		endTimeButton.setText(String.format(Locale.ENGLISH, "%02d.00",
				selectedEndTime));

		loadingIndicator = footerView.findViewById(R.id.loading_indicator);
		// The footer spinner is shown only while a request with showLoading runs.
		loadingIndicator.setVisibility(View.GONE);
	}

	private void initEvent() {
		menuLayout.setOnSlideOpen(new Action() {
			public void execute() {
				sideMenuBlocker.setVisibility(View.VISIBLE);
			}
		});

		menuLayout.setOnSlideClose(new Action() {
			public void execute() {
				sideMenuBlocker.setVisibility(View.GONE);
			}
		});

		sideMenuBlocker.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				menuLayout.touchExecutor(event);
				// Returning true consumes every touch on the blocker, so the list below cannot be
				// used while the menu is open; the events drive the menu slide instead.
				return true;
			}
		});

		menuButton.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				menuLayout.touchExecutor(event);
				// Returning false lets the click listener below still receive the tap.
				return false;
			}
		});

		menuButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (menuLayout.getIsMenuOpen()) {
					menuLayout.slideClose();
				} else {
					menuLayout.slideOpen();
				}
			}
		});

		buttonQuick6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setQuickButton(6);
			}
		});

		buttonQuick12.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setQuickButton(12);
			}
		});

		buttonQuick24.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setQuickButton(24);
			}
		});

		spinnerDevice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				long deviceID = spinnerDevice.getSelectedItemId();
				// The adapter's item id is taken as the device ID and stored on the provider, so
				// deviceInfoListener can restore this choice after the list is refreshed.
				sharedDataProvider.selectedMenuDeviceID = (int) deviceID;
				processHistoryRequest();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Shared by both date buttons; v tells which one was tapped. If the button text does not
		// parse, the ParseException is swallowed and no dialog opens.
		View.OnClickListener dateButtonClickListener = new View.OnClickListener() {
			public void onClick(final View v) {
				try {
					final Button dateButton = (Button) v;
					Date date = dateFormat.parse(((Button) v).getText()
							.toString());

					final Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);

					DatePickerDialog dialog = new DatePickerDialog(
							MoreHistoryActivity.this,
							new DatePickerDialog.OnDateSetListener() {
								public void onDateSet(DatePicker view,
										int year, int monthOfYear,
										int dayOfMonth) {
									try {
										// Both ends are rebuilt from the current button texts and
										// hours, and only the tapped one gets the picked date.
										// DatePicker months are zero-based like Calendar.MONTH, so
										// they are set unchanged.
										Calendar startCalendar = getStartDateCalendar();
										if (v == startDateButton) {
											startCalendar.set(Calendar.YEAR,
													year);
											startCalendar.set(Calendar.MONTH,
													monthOfYear);
											startCalendar.set(
													Calendar.DAY_OF_MONTH,
													dayOfMonth);
										}

										Calendar endCalendar = getEndDateCalendar();
										if (v == endDateButton) {
											endCalendar
													.set(Calendar.YEAR, year);
											endCalendar.set(Calendar.MONTH,
													monthOfYear);
											endCalendar.set(
													Calendar.DAY_OF_MONTH,
													dayOfMonth);
										}

										// Throwing jumps to the catch below, so one error dialog
										// covers an empty or reversed range and a null calendar
										// from unparsable text; the button keeps its old date in
										// each case.
										if (endCalendar.getTimeInMillis() <= startCalendar
												.getTimeInMillis()) {
											throw new Exception();
										}

										// calendar was seeded from the tapped button's own text,
										// so setting the picked day and formatting it updates only
										// that button.
										calendar.set(year, monthOfYear,
												dayOfMonth);
										dateButton.setText(dateFormat
												.format(calendar.getTime()));
										// Picking a date switches to custom mode; the range is
										// requested with no delay and then saved for onCreate.
										unselectQuickOption();
										long deviceID = spinnerDevice
												.getSelectedItemId();
										if (deviceID != Spinner.INVALID_ROW_ID) {
											requestHistoryStatusListWithTimer(
													(int) deviceID,
													startCalendar.getTime(),
													endCalendar.getTime(), 0,
													true);
										}

										preferences.setHistoryModeAsCustom(
												startCalendar.getTime(),
												endCalendar.getTime());
									} catch (Exception exception) {
										showErrorDateSelectorDialog();
									}
								}
							}, calendar.get(Calendar.YEAR),
							calendar.get(Calendar.MONTH),
							calendar.get(Calendar.DAY_OF_MONTH));
					dialog.show();
				} catch (ParseException exception) {
				}
			}
		};
		startDateButton.setOnClickListener(dateButtonClickListener);
		endDateButton.setOnClickListener(dateButtonClickListener);

		startTimeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MoreHistoryActivity.this);
				builder.setTitle(R.string.time_list_popup_title).setItems(
						TIMES, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									Calendar startCalendar = getStartDateCalendar();
									Calendar endCalendar = getEndDateCalendar();

									// which equals the hour because TIMES starts at 00.00; the new
									// start is checked against the current end before any field
									// changes.
									startCalendar.set(Calendar.HOUR_OF_DAY,
											which);

									if (endCalendar.getTimeInMillis() <= startCalendar
											.getTimeInMillis()) {
										throw new Exception();
									}

									unselectQuickOption();
									selectedStartTime = which;
									startTimeButton.setText(String.format(
											Locale.ENGLISH, "%02d.00",
											selectedStartTime));
									// With the quick buttons cleared, processHistoryRequest
									// rebuilds both calendars from the updated selectedStartTime
									// and requests the custom range.
									processHistoryRequest();

									preferences.setHistoryModeAsCustom(
											startCalendar.getTime(),
											endCalendar.getTime());
								} catch (Exception exception) {
									showErrorDateSelectorDialog();
								}
							}
						});
				builder.show();
			}
		});

		endTimeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MoreHistoryActivity.this);
				builder.setTitle(R.string.time_list_popup_title).setItems(
						TIMES, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									Calendar startCalendar = getStartDateCalendar();
									Calendar endCalendar = getEndDateCalendar();

									// Choosing 24.00 makes the end 00:00 of the day after the end
									// date, so a range can cover the whole end day.
									endCalendar.set(Calendar.HOUR_OF_DAY,
											which);

									if (endCalendar.getTimeInMillis() <= startCalendar
											.getTimeInMillis()) {
										throw new Exception();
									}

									unselectQuickOption();
									selectedEndTime = which;
									endTimeButton.setText(String.format(
											Locale.ENGLISH, "%02d.00",
											selectedEndTime));
									processHistoryRequest();

									preferences.setHistoryModeAsCustom(
											startCalendar.getTime(),
											endCalendar.getTime());
								} catch (Exception exception) {
									showErrorDateSelectorDialog();
								}
							}
						});
				builder.show();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {

				// List position 0 is the header view, so position p maps to adapter index p - 1;
				// positions beyond the adapter's count fall on the footer and are ignored.
				if (moreHistoryAdapter.getCount() == 0 || position < 1
						|| position > moreHistoryAdapter.getCount()) {
					return;
				}

				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy/MM/dd HH:mm:ss Z", Locale.ENGLISH);

				SDSideMenuItem historyStatus = moreHistoryAdapter
						.getItem(position - 1);

				// Day header rows open nothing.
				if (historyStatus instanceof HistoryStatusCell) {
					long selectedDeviceID = spinnerDevice.getSelectedItemId();

					if (selectedDeviceID != Spinner.INVALID_ROW_ID
							&& historyStatus != null) {
						// MapActivity receives the device and the status time as text with a zone
						// offset; this screen then finishes, so it is not left on the back stack.
						String dateString = dateFormat
								.format(((HistoryStatusCell) historyStatus).data.datetimeLocal);

						Intent intent = new Intent(MoreHistoryActivity.this,
								MapActivity.class);
						intent.putExtra("history.device",
								(int) selectedDeviceID);
						intent.putExtra("history.date", dateString);
						startActivity(intent);

						finish();
					}
				}
			}
		});

		deviceInfoListener = new TraceSharedDataProvider.DeviceInfoListener() {
			public void onReceiveDeviceUpdate(TraceSharedDataProvider provider,
					ArrayList<DeviceListServiceOutput> deviceInfoList) {
				// Rebuilds the spinner from the provider's list and selects the entry whose
				// deviceID matches selectedMenuDeviceID; with duplicate IDs the last match wins,
				// and a null list leaves the spinner empty.
				deviceAdapter.clear();
				deviceAdapter.notifyDataSetChanged();
				if (deviceInfoList != null) {
					deviceAdapter.addAll(deviceInfoList);
					deviceAdapter.notifyDataSetChanged();

					int index = 0;
					for (DeviceListServiceOutput device : deviceInfoList) {
						if (device.deviceID == sharedDataProvider.selectedMenuDeviceID) {
							spinnerDevice.setSelection(index);
						}
						index++;
					}
				}
			}

			public void onReceiveDeviceError(TraceSharedDataProvider provider) {
			}
		};

		buttonRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				processHistoryRequest();
			}
		});
	}

	/**
	 * Quick-mode scheduler: replaces any pending request with one asking for the last
	 * numOfLastHour hours after delayMillis. The window is computed when the runnable runs, so
	 * each poll slides forward with the clock.
	 */
	private void requestHistoryStatusListWithTimer(final int deviceID,
			final int numOfLastHour, long delayMillis, final boolean showLoading) {
		historyHandler.removeCallbacks(historyRunnable);
		historyRunnable = new Runnable() {

			@Override
			public void run() {
				requestHistoryStatusList(deviceID, numOfLastHour, showLoading);
			}
		};
		historyHandler.postDelayed(historyRunnable, delayMillis);
	}

	/**
	 * Custom-mode scheduler with the same replacement rule, but the dates are fixed when
	 * scheduled, so every poll repeats the same range; it passes 0 as numOfLastHour.
	 */
	private void requestHistoryStatusListWithTimer(final int deviceID,
			final Date startDate, final Date endDate, long delayMillis,
			final boolean showLoading) {
		historyHandler.removeCallbacks(historyRunnable);
		historyRunnable = new Runnable() {

			@Override
			public void run() {
				requestHistoryStatusList(deviceID, startDate, endDate,
						showLoading, 0);
			}
		};
		historyHandler.postDelayed(historyRunnable, delayMillis);
	}

	// numOfLastHour >= 0
	private void requestHistoryStatusList(final int deviceID,
			final int numOfLastHour, final boolean showLoading) {
		if (numOfLastHour < 0) {
			throw new IllegalArgumentException(
					"Passing negative value for numOfLastHour is not allowed");
		}

		// The end is the start of the next full hour, with minutes and seconds cleared but not
		// milliseconds. At 14:37 with 6 hours the range is 09:00 to 15:00.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.add(Calendar.HOUR_OF_DAY, 1);
		final Date now = calendar.getTime();
		calendar.add(Calendar.HOUR_OF_DAY, -numOfLastHour);
		final Date earlier = calendar.getTime();

		// numOfLastHour is passed through so the callbacks can reschedule a sliding window in
		// quick mode.
		requestHistoryStatusList(deviceID, earlier, now, showLoading,
				numOfLastHour);
	}

	private void requestHistoryStatusList(final int deviceID,
			final Date startDate, final Date endDate,
			final boolean showLoading, final int numOfLastHour) {
		// Runs on the main thread because the adapter, views and service fields are touched here.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// Aborts the previous request before the field is pointed at the new one.
				if (historyStatusListService != null) {
					historyStatusListService.abort();
				}

				// A visible refresh empties the list and shows the footer spinner; background
				// polls keep the old rows until new ones arrive.
				if (showLoading) {
					moreHistoryAdapter.clear();
					moreHistoryAdapter.notifyDataSetChanged();
					loadingIndicator.setVisibility(View.VISIBLE);
				}

				historyStatusListService = new DeviceHistoryStatusListService(
						new DeviceHistoryStatusListServiceInput(deviceID, 10,
								startDate, endDate, 1500, 120)) {
					@Override
					public void onSuccess(
							SDHttpServiceOutput<DeviceHistoryStatusListServiceOutput> output) {

						loadingIndicator.setVisibility(View.GONE);

						moreHistoryAdapter.clear();

						mData.clear();

						int prevDay = -1;

						// Reversed in place before grouping, so rows appear in the opposite of the
						// received order.
						Collections.reverse(output.childs);

						int size = output.childs.size();

						if (size > 0) {
							for (int i = 0; i < size; i++) {
								DeviceHistoryStatusListServiceOutput out = output.childs
										.get(i);

								Calendar cal = Calendar.getInstance();
								cal.setTime(out.datetimeLocal);
								// A header goes before the first row and before any row whose day
								// of month differs from the previous row's: days 4, 4, 5 give
								// header, row, row, header, row. Only the day of month is
								// compared, not month or year.
								int date = cal.get(Calendar.DAY_OF_MONTH);

								if (i == 0) {
									prevDay = date;
									HistoryHeaderCell header = new HistoryHeaderCell(
											out.datetimeLocal);
									mData.add(header);
								} else {

									if (date != prevDay) {
										HistoryHeaderCell header = new HistoryHeaderCell(
												out.datetimeLocal);
										mData.add(header);
									}
									prevDay = date;
								}

								HistoryStatusCell status = new HistoryStatusCell(
										out);
								mData.add(status);
							}

						}

						moreHistoryAdapter.notifyDataSetChanged();

						// Quick mode always polls again in 10 seconds with a fresh window; a
						// custom range polls again only while its end is still later than now, so
						// a range wholly in the past is fetched once.
						if (isQuickButtonSelected()) {
							requestHistoryStatusListWithTimer(deviceID,
									numOfLastHour, DELAY_SECONDS_10, false);
						} else if (isCurrentHour(endDate)) {
							requestHistoryStatusListWithTimer(deviceID,
									startDate, endDate, DELAY_SECONDS_10,
									false);
							SDLogger.debug("Reload device history status list");
						}
					}

					@Override
					public void onFailed(Exception exception) {
						SDLogger.debug("loading device history status list FAILED");
						// A failure always retries in 10 seconds in the current mode, showing the
						// loading state only when no rows are left on screen.
						if (isQuickButtonSelected()) {
							requestHistoryStatusListWithTimer(deviceID,
									numOfLastHour, DELAY_SECONDS_10,
									moreHistoryAdapter.getCount() > 0 ? false
											: true);
						} else {
							requestHistoryStatusListWithTimer(deviceID,
									startDate, endDate, DELAY_SECONDS_10,
									moreHistoryAdapter.getCount() > 0 ? false
											: true);
						}
					}
				};

				// The wrapper is kept so onPause and onDestroy can abort it.
				historyTryLoginService = new TryLoginService(
						historyStatusListService);
				historyStatusListService.executeAsync();
			}
		});
	}

	private String getDayOfWeek(int day) {
		switch (day) {
		case Calendar.SUNDAY:
			return "Sunday";
		case Calendar.MONDAY:
			return "Monday";
		case Calendar.TUESDAY:
			return "Tuesday";
		case Calendar.WEDNESDAY:
			return "Wednesday";
		case Calendar.THURSDAY:
			return "Thursday";
		case Calendar.FRIDAY:
			return "Friday";
		case Calendar.SATURDAY:
			return "Saturday";
		}
		return "Sunday";
	}

	/**
	 * Uses the selected quick button if any, else validates and requests the custom range; nothing
	 * happens while the spinner has no valid row.
	 */
	private void processHistoryRequest() {
		long deviceID = spinnerDevice.getSelectedItemId();
		if (deviceID != Spinner.INVALID_ROW_ID) {
			if (buttonQuick6.isSelected()) {
				requestHistoryStatusListWithTimer((int) deviceID, 6, 0, true);
			} else if (buttonQuick12.isSelected()) {
				requestHistoryStatusListWithTimer((int) deviceID, 12, 0, true);
			} else if (buttonQuick24.isSelected()) {
				requestHistoryStatusListWithTimer((int) deviceID, 24, 0, true);
			} else {
				try {
					Calendar startCalendar = getStartDateCalendar();
					Calendar endCalendar = getEndDateCalendar();

					if (endCalendar.getTimeInMillis() <= startCalendar
							.getTimeInMillis()) {
						throw new Exception();
					}

					requestHistoryStatusListWithTimer((int) deviceID,
							startCalendar.getTime(), endCalendar.getTime(), 0,
							true);
				} catch (Exception exception) {
					showErrorDateSelectorDialog();
				}
			}
		}
	}

	private void unselectQuickOption() {
		buttonQuick6.setSelected(false);
		buttonQuick12.setSelected(false);
		buttonQuick24.setSelected(false);
	}

	private boolean isQuickButtonSelected() {
		return buttonQuick6.isSelected() || buttonQuick12.isSelected()
				|| buttonQuick24.isSelected();
	}

	/**
	 * Requests first, then updates the button state, then saves the mode; the request and the
	 * saved mode use numOfHour even when the default case selects the 6-hour button.
	 */
	private void setQuickButton(int numOfHour) {
		long selectedId = spinnerDevice.getSelectedItemId();
		if (selectedId != Spinner.INVALID_ROW_ID) {
			requestHistoryStatusListWithTimer((int) selectedId, numOfHour, 0,
					true);
		}

		switch (numOfHour) {
		case 6:
			buttonQuick6.setSelected(true);
			buttonQuick12.setSelected(false);
			buttonQuick24.setSelected(false);
			break;
		case 12:
			buttonQuick6.setSelected(false);
			buttonQuick12.setSelected(true);
			buttonQuick24.setSelected(false);
			break;
		case 24:
			buttonQuick6.setSelected(false);
			buttonQuick12.setSelected(false);
			buttonQuick24.setSelected(true);
			break;
		default:
			buttonQuick6.setSelected(true);
			buttonQuick12.setSelected(false);
			buttonQuick24.setSelected(false);
			break;
		}

		preferences.setHistoryModeAsQuick(numOfHour);
	}

	/**
	 * Minutes, seconds and milliseconds are cleared so ranges compare on whole hours. Returns null
	 * when the text does not parse; callers inside a try then fail on the null and show the error
	 * dialog.
	 */
	private Calendar getStartDateCalendar() {
		try {
			Date date = dateFormat.parse(startDateButton.getText().toString());
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			calendar.set(Calendar.HOUR_OF_DAY, selectedStartTime);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			return calendar;
		} catch (Exception exception) {
			return null;
		}
	}

	public Calendar getEndDateCalendar() {
		try {
			Date date = dateFormat.parse(endDateButton.getText().toString());
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			calendar.set(Calendar.HOUR_OF_DAY, selectedEndTime);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			return calendar;
		} catch (Exception exception) {
			return null;
		}
	}

	private void showErrorDateSelectorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.trace_more_history_date_selector_failed_dialog_title);
		builder.setMessage(R.string.trace_more_history_date_selector_failed_dialog_message);
		builder.setPositiveButton(
				R.string.trace_more_history_date_selector_failed_dialog_button,
				null).show();
	}

	/**
	 * True when date is later than this moment: a custom end of 15:00 checked at 14:37 gives true,
	 * so polling goes on until 15:00 has passed.
	 */
	private boolean isCurrentHour(Date date) {
		Calendar calendar = Calendar.getInstance();
		Date now = calendar.getTime();

		return (date.getTime() - now.getTime()) > 0;
	}
}
