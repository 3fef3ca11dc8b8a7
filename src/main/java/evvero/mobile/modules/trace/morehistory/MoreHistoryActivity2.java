/*
 * Shows a selected device's status history as a list grouped under day headers, with a device
 * spinner and three range modes: the last 24 hours, yesterday, or a custom range made of date
 * buttons plus whole-hour buttons. onCreate builds the views, wires the listeners and restores the
 * saved mode. The shared provider's device list fills the spinner, and a spinner selection, mode
 * button or refresh press leads to requestHistoryStatusListWithTimer, which posts a single
 * runnable on historyHandler. That runnable starts a DeviceHistoryStatusListService whose success
 * rebuilds mData; success may, and failure always does, schedule another run ten seconds later.
 * The custom range lives in the date buttons' text together with selectedStartTime and
 * selectedEndTime, the active mode lives only in the buttons' selected state, and onPause,
 * onResume and onDestroy stop or repost the pending runnable.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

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

public class MoreHistoryActivity2 extends Activity
{
    /**
     * Shown while the side menu is open; its touch listener takes every touch and forwards it to
     * menuLayout, so nothing behind it reacts.
     */
    private View sideMenuBlocker;
    private SDSideMenuLayout menuLayout;
    private ImageButton menuButton;
    private Spinner spinnerDevice;
    /**
     * Refilled by deviceInfoListener on each device update; the spinner's selected item id is cast
     * to int and used as the device id for every request.
     */
    private DeviceListAdapter deviceAdapter;
    private ListView listView;
    /**
     * Its selected state, set through setButtonTextColor or unselectQuickOption, decides the
     * branch in processHistoryRequest and is the only thing isQuickButtonSelected checks.
     */
    private Button button24Hours;
    private Button buttonYesterday;
    private Button buttonCustomDate;
    /**
     * Holds the custom date and hour buttons; setButtonTextColor makes it visible only in custom
     * mode.
     */
    private LinearLayout frameCustomDate;
    private TextView yesterdayTime;
    private Button startTimeButton;
    private Button endTimeButton;
    /**
     * The text on both date buttons, written with dateFormat, is the stored custom date;
     * getStartDateCalendar and getEndDateCalendar parse it back, so any text set here must use the
     * same format.
     */
    private Button startDateButton;
    private Button endDateButton;
    private ImageButton buttonRefresh;
    /**
     * Persists the chosen mode (quick with an hour count, yesterday, or custom with start and end)
     * so onCreate can restore it.
     */
    private SDPreferences preferences;

    /**
     * The fixed English locale keeps the month abbreviations the same whatever the device
     * language, since this one instance both formats and parses the button text.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);

    /**
     * Hour of day for the custom start, 0 to 24 as picked from TIMES, paired with
     * startDateButton's text; 24 rolls the calendar over to midnight of the next day when applied.
     */
    private int selectedStartTime = 0;
    /**
     * Hour of day for the custom end, paired with endDateButton's text in the same way.
     */
    private int selectedEndTime = 0;

    /**
     * Choices offered by both hour dialogs; the clicked index is used directly as the hour, so
     * entry n must stay hour n, and the last entry gives 24.
     */
    private static final String[] TIMES = new String[]{
            "00.00",
            "01.00",
            "02.00",
            "03.00",
            "04.00",
            "05.00",
            "06.00",
            "07.00",
            "08.00",
            "09.00",
            "10.00",
            "11.00",
            "12.00",
            "13.00",
            "14.00",
            "15.00",
            "16.00",
            "17.00",
            "18.00",
            "19.00",
            "20.00",
            "21.00",
            "22.00",
            "23.00",
            "24.00"
    };

    /**
     * Backing list handed to MoreHistoryAdapter; onSuccess rebuilds it with a HistoryHeaderCell
     * before the first status of each day, each followed by HistoryStatusCell rows.
     */
    private ArrayList<SDSideMenuItem> mData = new ArrayList<SDSideMenuItem>();
    private Timer requestTimer;
    /**
     * Created in initEvent, which runs in onCreate, so it exists before onResume subscribes it and
     * calls it directly.
     */
    private TraceSharedDataProvider.DeviceInfoListener deviceInfoListener;
    /**
     * Shared provider from defaultDataProvider; besides the device list it carries
     * selectedMenuDeviceID, which this screen both reads and writes.
     */
    private TraceSharedDataProvider sharedDataProvider;

    /**
     * Registers both cell classes the list shows with SDSideMenuItem when this class is
     * initialised, before any adapter of this screen exists.
     */
    static
    {
        //add cell type here....
        SDSideMenuItem.addTypeCount(HistoryHeaderCell.class);
        SDSideMenuItem.addTypeCount(HistoryStatusCell.class);
    }

    /**
     * Looks up only views of the activity layout itself; the list header's buttons are found later
     * in initListView.
     */
    private void initLayout()
    {
        //init Layout
        spinnerDevice = (Spinner) findViewById(R.id.spinner_device);
        listView = (ListView) findViewById(R.id.listview);
        menuLayout = (SDSideMenuLayout) findViewById(R.id.side_menu);
        sideMenuBlocker = findViewById(R.id.side_menu_blocker);
        menuButton = (ImageButton) findViewById(R.id.MenuButton);
        buttonRefresh = (ImageButton) findViewById(R.id.button_refresh);
    }

    /**
     * Footer view shown while a request made with showLoading runs, and hidden again on success.
     */
    private View loadingIndicator;

    /**
     * Ten seconds in milliseconds, the delay for background reloads and for retries after a
     * failure.
     */
    private static int DELAY_SECONDS_10 = 1000 * 10;

    /**
     * Created as a field while the activity is built on the main thread, so every runnable posted
     * to it runs on the UI thread.
     */
    private Handler historyHandler = new Handler();
    /**
     * The only pending request; both scheduling methods remove the previous one before posting, so
     * at most one request waits at a time.
     */
    private Runnable historyRunnable;

    /**
     * The request in flight; a new request aborts it first, so only the latest one rebuilds the
     * list.
     */
    private DeviceHistoryStatusListService historyStatusListService;
    /**
     * Wrapper around the latest history service, kept so onPause and onDestroy can abort it.
     */
    private TryLoginService historyTryLoginService;
    private MoreHistoryAdapter moreHistoryAdapter;

    /**
     * Adds the header holding the mode and range buttons and the footer holding the loading
     * indicator, binds the adapter, finds the header buttons and fills the custom range with a
     * default window of six hours ending one hour from now.
     */
    private void initListView()
    {
        Calendar calendar = Calendar.getInstance();

        //add list header
        LayoutInflater inflater = getLayoutInflater();
        View headerView = inflater.inflate(R.layout.cell_header_more_history2, null);
        listView.addHeaderView(headerView);

        // add list footer
        View footerView = inflater.inflate(R.layout.cell_footer_more_history, null);
        listView.addFooterView(footerView);

        //create adapter
        moreHistoryAdapter = new MoreHistoryAdapter(this, 0, mData);
        listView.setAdapter(moreHistoryAdapter);

        //init variables
        button24Hours = (Button) headerView.findViewById(R.id.button_24_hours);
        buttonYesterday = (Button) headerView.findViewById(R.id.button_yesterday);
        buttonCustomDate = (Button) headerView.findViewById(R.id.button_custom_date);
        frameCustomDate = (LinearLayout) headerView.findViewById(R.id.frame_custom_date);

        // Unlike its neighbours this view is looked up in the activity layout, not in headerView.
        yesterdayTime = (TextView) MoreHistoryActivity2.this.findViewById(R.id.yesterdayTime);
        startTimeButton = (Button) headerView.findViewById(R.id.button_start_time);
        endTimeButton = (Button) headerView.findViewById(R.id.button_end_time);
        startDateButton = (Button) headerView.findViewById(R.id.button_start_date);
        endDateButton = (Button) headerView.findViewById(R.id.button_end_date);

        // set start time and end time
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        // calendar is now one hour ahead and the start is six hours before that. Example: at 14:37
        // the end hour is 15 and the start hour 09; at 02:10 the start becomes 21:10 of the
        // previous day, so the start date button shows the day before the end date button.
        Calendar startTime = Calendar.getInstance();
        startTime.setTime(calendar.getTime());
        startTime.add(Calendar.HOUR_OF_DAY, -6);

        startDateButton.setText(dateFormat.format(startTime.getTime()));
        endDateButton.setText(dateFormat.format(calendar.getTime()));

        // Only the hour is kept; getStartDateCalendar later rebuilds the time with zero minutes,
        // so the default window covers whole hours.
        selectedStartTime = startTime.get(Calendar.HOUR_OF_DAY);
        startTimeButton.setText(
                String.format(Locale.ENGLISH, "%02d.00", selectedStartTime));

        selectedEndTime = calendar.get(Calendar.HOUR_OF_DAY);
        endTimeButton.setText(
                String.format(Locale.ENGLISH, "%02d.00", selectedEndTime));

        // footer
        loadingIndicator = footerView.findViewById(R.id.loading_indicator);
        // hide at first
        loadingIndicator.setVisibility(View.GONE);

    }

    /**
     * Stops device updates and the pending request while the screen is hidden; historyRunnable
     * stays assigned so onResume can post it again.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        this.sharedDataProvider.unsubscribeDeviceUpdate(deviceInfoListener);
        historyHandler.removeCallbacks(historyRunnable);
        if (historyTryLoginService != null)
        {
            historyTryLoginService.abort();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        this.sharedDataProvider.subscribeDeviceUpdate(deviceInfoListener);

        // Pushes the provider's current device list at once rather than waiting for the next
        // update, which refills the spinner and reselects the shared device.
        deviceInfoListener.onReceiveDeviceUpdate(this.sharedDataProvider, this.sharedDataProvider.deviceInfoList);
        // Reposts the last scheduled request with no delay, so a reload removed in onPause resumes
        // as soon as the screen returns; removing it first avoids a second copy if it was still
        // queued.
        if (historyRunnable != null)
        {
            historyHandler.removeCallbacks(historyRunnable);
            historyHandler.post(historyRunnable);
        }
    }

    /**
     * Wires the side menu, the three mode buttons, the spinner, the date and hour pickers, list
     * clicks, the device listener and refresh; each range change ends in
     * requestHistoryStatusListWithTimer or processHistoryRequest and, for valid input, a
     * preferences update.
     */
    private void initEvent()
    {
        //add event
        menuLayout.setOnSlideOpen(new Action()
        {
            @Override
            public void execute()
            {
                sideMenuBlocker.setVisibility(View.VISIBLE);
            }
        });
        menuLayout.setOnSlideClose(new Action()
        {
            @Override
            public void execute()
            {
                sideMenuBlocker.setVisibility(View.GONE);
            }
        });

        sideMenuBlocker.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                menuLayout.touchExecutor(event);
                // Returning true consumes the touch so nothing under the blocker reacts while the
                // menu is open.
                return true;
            }
        });

        menuButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                menuLayout.touchExecutor(event);
                // Returning false lets the button go on to its click listener after the menu
                // layout has seen the touch.
                return false;
            }
        });

        menuButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (menuLayout.getIsMenuOpen())
                {
                    menuLayout.slideClose();
                }
                else
                {
                    menuLayout.slideOpen();
                }
            }
        });


        //button event listener
        button24Hours.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 24 is the number of hours counted back from the next whole hour.
                setQuickButton(24);
            }
        });

        buttonYesterday.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The yesterday state is selected before the request is posted; the request runs
                // later from the handler, and its success path reads the selection to decide
                // whether to reload.
                setButtonTextColor(false, true, false);


                // Example: at 14:37 on any day, the range runs from 00:00 of the day before up to
                // 00:00 of the current day.
                Calendar yesterdayStart = Calendar.getInstance();
                yesterdayStart.add(Calendar.DAY_OF_MONTH, -1);         // one day ago
                yesterdayStart.set(Calendar.HOUR_OF_DAY, 0);           // start of that day
                yesterdayStart.set(Calendar.MINUTE, 0);
                yesterdayStart.set(Calendar.SECOND, 0);
                yesterdayStart.set(Calendar.MILLISECOND, 0);
                Calendar yesterdayEnd = Calendar.getInstance();
                yesterdayEnd.add(Calendar.DAY_OF_MONTH, -1);               // one day ago
                yesterdayEnd.set(Calendar.HOUR_OF_DAY, 24);            // rolls over to midnight of today
                yesterdayEnd.set(Calendar.MINUTE, 0);
                yesterdayEnd.set(Calendar.SECOND, 0);
                yesterdayEnd.set(Calendar.MILLISECOND, 0);

                // INVALID_ROW_ID means the spinner has no selection, as before the device list
                // arrives; then only the mode and the preference change.
                long selectedId = spinnerDevice.getSelectedItemId();
                if (selectedId != Spinner.INVALID_ROW_ID)
                {
                    requestHistoryStatusListWithTimer((int) selectedId, yesterdayStart.getTime(),
                            yesterdayEnd.getTime(), 0, true);
                }
                preferences.setHistoryYesterday();
            }
        });

        buttonCustomDate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The range comes from the saved custom dates when there are any, otherwise from
                // the same six-hour default that initListView uses.
                Calendar startTime;
                Calendar endTime;
                if (preferences.getCustomModeStartDate() == null)
                {
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.HOUR_OF_DAY, 1);

                    startTime = Calendar.getInstance();
                    startTime.setTime(calendar.getTime());
                    startTime.add(Calendar.HOUR_OF_DAY, -6);

                    endTime = calendar;
                }
                else
                {
                    Date startDate = preferences.getCustomModeStartDate();
                    startTime = Calendar.getInstance();
                    startTime.setTime(startDate);

                    Date endDate = preferences.getCustomModeEndDate();
                    endTime = Calendar.getInstance();
                    endTime.setTime(endDate);
                }

                // The buttons and selected hours are written before getStartDateCalendar and
                // getEndDateCalendar are called below, since those read the range back from
                // exactly this state.
                startDateButton.setText(dateFormat.format(startTime.getTime()));
                selectedStartTime = startTime.get(Calendar.HOUR_OF_DAY);
                startTimeButton.setText(
                        String.format(Locale.ENGLISH, "%02d.00", selectedStartTime));

                endDateButton.setText(dateFormat.format(endTime.getTime()));
                selectedEndTime = endTime.get(Calendar.HOUR_OF_DAY);
                endTimeButton.setText(
                        String.format(Locale.ENGLISH, "%02d.00", selectedEndTime));

                long selectedId = spinnerDevice.getSelectedItemId();
                if (selectedId != Spinner.INVALID_ROW_ID)
                {
                    requestHistoryStatusListWithTimer((int) selectedId, getStartDateCalendar().getTime(),
                            getEndDateCalendar().getTime(), 0, true);
                }

                // The saved start and end keep their minutes; when restored, only their date and
                // hour are shown and used.
                preferences.setHistoryModeAsCustom(startTime.getTime(), endTime.getTime());
                setButtonTextColor(false, false, true);
            }
        });

        // Stores the chosen device in the shared provider, so the next device update reselects it,
        // then requests history for the current mode.
        spinnerDevice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                long selectedId = spinnerDevice.getSelectedItemId();
                sharedDataProvider.selectedMenuDeviceID = (int) selectedId;
                processHistoryRequest();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        // Shared by both date buttons: it opens a date picker preset to the clicked button's date
        // and, on a valid choice, updates that button and requests the new range.
        View.OnClickListener dateButtonClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                String date = ((Button) v).getText().toString();

                try
                {
                    // If the text cannot be parsed, the ParseException below is swallowed and no
                    // picker opens.
                    Date selectedDate = dateFormat.parse(date);
                    final Calendar calendar = Calendar.getInstance();
                    calendar.setTime(selectedDate);
                    final Button dateButton = (Button) v;
                    DatePickerDialog dialog = new DatePickerDialog(
                            MoreHistoryActivity2.this,
                            new DatePickerDialog.OnDateSetListener()
                            {
                                @Override
                                public void onDateSet(DatePicker view, int year, int month, int day)
                                {
                                    try
                                    {
                                        // Both calendars are rebuilt from the current buttons,
                                        // then only the one matching the clicked button gets the
                                        // picked year, month and day; its hour stays from
                                        // selectedStartTime or selectedEndTime.
                                        Calendar startCalendar = getStartDateCalendar();
                                        if (v == startDateButton)
                                        {
                                            startCalendar.set(Calendar.YEAR, year);
                                            startCalendar.set(Calendar.MONTH, month);
                                            startCalendar.set(Calendar.DAY_OF_MONTH, day);
                                        }

                                        Calendar endCalendar = getEndDateCalendar();
                                        if (v == endDateButton)
                                        {
                                            endCalendar.set(Calendar.YEAR, year);
                                            endCalendar.set(Calendar.MONTH, month);
                                            endCalendar.set(Calendar.DAY_OF_MONTH, day);
                                        }

                                        long endDateMillis = endCalendar.getTimeInMillis();
                                        long startDateMillis = startCalendar.getTimeInMillis();

                                        // An end not after the start, or a null calendar from an
                                        // unparseable button, ends in the catch and the error
                                        // dialog with the button text unchanged. Example: start at
                                        // 09 on one day and end at 15 on the day before gives a
                                        // negative difference and is refused.
                                        if (endDateMillis <= startDateMillis)
                                        {
                                            throw new Exception();
                                        }
                                        // calendar keeps its time of day from the parsed button
                                        // text; only its date changes before it is formatted for
                                        // the button.
                                        calendar.set(year, month, day);
                                        dateButton.setText(dateFormat.format(calendar.getTime()));

                                        long selectedId = spinnerDevice.getSelectedItemId();
                                        if (selectedId != Spinner.INVALID_ROW_ID)
                                        {
                                            requestHistoryStatusListWithTimer((int) selectedId,
                                                    startCalendar.getTime(), endCalendar.getTime(), 0, true);
                                        }
                                        preferences.setHistoryModeAsCustom(startCalendar.getTime(), endCalendar.getTime());
                                    }
                                    catch (Exception e)
                                    {
                                        showErrorDateSelectorDialog();
                                    }
                                }
                            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar
                            .get(Calendar.DAY_OF_MONTH));
                    dialog.show();
                }
                catch (ParseException pe)
                {

                }
            }
        };


        startDateButton.setOnClickListener(dateButtonClickListener);
        endDateButton.setOnClickListener(dateButtonClickListener);

        startTimeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new AlertDialog.Builder(MoreHistoryActivity2.this)
                        .setTitle(R.string.time_list_popup_title)
                        .setItems(TIMES, new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                try
                                {
                                    // The picked index is the hour; the range is tested with it
                                    // before selectedStartTime changes, so a refused pick leaves
                                    // the state as it was. Example: with both dates equal and the
                                    // end at 15, picking 15 or later for the start is refused.
                                    Calendar startCalendar = getStartDateCalendar();
                                    Calendar endCalendar = getEndDateCalendar();
                                    startCalendar.set(Calendar.HOUR_OF_DAY, which);

                                    long endTimeMillis = endCalendar.getTimeInMillis();
                                    long startTimeMillis = startCalendar.getTimeInMillis();
                                    if (endTimeMillis <= startTimeMillis)
                                    {
                                        throw new Exception();
                                    }
                                    selectedStartTime = which;
                                    startTimeButton.setText(String.format(Locale.ENGLISH, "%02d.00", selectedStartTime));

                                    // The frame holding this button is visible only in custom
                                    // mode, so processHistoryRequest normally takes its custom
                                    // branch and reads the range just stored in the button and
                                    // field.
                                    processHistoryRequest();
                                    preferences.setHistoryModeAsCustom(startCalendar.getTime(), endCalendar.getTime());
                                }
                                catch (Exception e)
                                {
                                    showErrorDateSelectorDialog();
                                }
                            }
                        })
                        .show();
            }
        });

        endTimeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new AlertDialog.Builder(MoreHistoryActivity2.this)
                        .setTitle(R.string.time_list_popup_title)
                        .setItems(TIMES, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                try
                                {
                                    Calendar startCalendar = getStartDateCalendar();
                                    Calendar endCalendar = getEndDateCalendar();

                                    // Picking 24 rolls the end to midnight after the end date, so
                                    // on a single date 00 to 24 covers the whole day.
                                    endCalendar.set(Calendar.HOUR_OF_DAY, which);

                                    long endTimeMillis = endCalendar.getTimeInMillis();
                                    long startTimeMillis = startCalendar.getTimeInMillis();
                                    if (endTimeMillis <= startTimeMillis)
                                    {
                                        throw new Exception();
                                    }

                                    selectedEndTime = which;
                                    endTimeButton.setText(String.format(Locale.ENGLISH, "%02d.00", selectedEndTime));

                                    processHistoryRequest();
                                    preferences.setHistoryModeAsCustom(startCalendar.getTime(), endCalendar.getTime());
                                }
                                catch (Exception e)
                                {
                                    showErrorDateSelectorDialog();
                                }
                            }
                        }).show();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // position 0 is the list header, the position after the last item is the footer
                if (moreHistoryAdapter.getCount() != 0 && position >= 1
                        && position <= moreHistoryAdapter.getCount())
                {
                    // The Z zone offset is included in the text passed to the map along with the
                    // local time.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z", Locale.ENGLISH);
                    SDSideMenuItem item = moreHistoryAdapter.getItem(position - 1);

                    if (item instanceof HistoryStatusCell)
                    {
                        long selectedId = spinnerDevice.getSelectedItemId();

                        if (selectedId != Spinner.INVALID_ROW_ID && item != null)
                        {
                            String dateStr = formatter.format(((HistoryStatusCell) item).data.datetimeLocal);

                            // Opens the map for the clicked status, passing the device id and the
                            // status time as text under the history.device and history.date
                            // extras, then finishes this screen.
                            Intent i = new Intent(MoreHistoryActivity2.this, MapActivity.class);
                            i.putExtra("history.device", (int) selectedId);
                            i.putExtra("history.date", dateStr);
                            startActivity(i);
                            finish();
                        }
                    }
                }
            }
        });


        deviceInfoListener = new TraceSharedDataProvider.DeviceInfoListener()
        {
            @Override
            public void onReceiveDeviceUpdate(TraceSharedDataProvider provider, ArrayList<DeviceListServiceOutput> deviceInfoList)
            {
                // The adapter is cleared first, so a null list from the provider leaves the
                // spinner empty.
                deviceAdapter.clear();
                deviceAdapter.notifyDataSetChanged();
                if (deviceInfoList != null)
                {
                    deviceAdapter.addAll(deviceInfoList);
                    deviceAdapter.notifyDataSetChanged();


                    // Walks the list to find the device stored in selectedMenuDeviceID and selects
                    // its row; if it is absent no setSelection call is made, and if the id appears
                    // more than once the last match wins.
                    int i = 0;
                    for (DeviceListServiceOutput innerItem : deviceInfoList)
                    {
                        if (innerItem.deviceID == sharedDataProvider.selectedMenuDeviceID)
                        {
                            spinnerDevice.setSelection(i);
                        }
                        i++;
                    }
                }
            }

            // Device errors leave the spinner as it is.
            @Override
            public void onReceiveDeviceError(TraceSharedDataProvider provider)
            {
            }
        };


        buttonRefresh.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reruns the current mode with the loading indicator, replacing any pending
                // reload.
                processHistoryRequest();
            }
        });
    }

    /**
     * Cancels the timer if one was set, aborts the wrapper and removes the pending runnable so no
     * further request is started after the activity is gone.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (requestTimer != null)
        {
            requestTimer.cancel();
            requestTimer = null;
        }

        if (historyTryLoginService != null)
        {
            historyTryLoginService.abort();
        }

        historyHandler.removeCallbacks(historyRunnable);
    }

    /**
     * Rolling variant: the window is recomputed from the clock each time the runnable runs, so a
     * reload ten seconds later moves forward with the current hour.
     */
    private void requestHistoryStatusListWithTimer(final int deviceID, final int numOfLastHour, long delay, final boolean showLoading)
    {
        historyHandler.removeCallbacks(historyRunnable);
        historyRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                requestHistoryStatusList(deviceID, numOfLastHour, showLoading);
            }
        };

        historyHandler.postDelayed(historyRunnable, delay);
    }

    /**
     * Fixed-range variant: the dates are captured once and reused by every reload or retry
     * scheduled from it.
     */
    private void requestHistoryStatusListWithTimer(final int deviceID, final Date startDate, final Date endDate,
                                                   long delay, final boolean showLoading)
    {
        historyHandler.removeCallbacks(historyRunnable);
        historyRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                requestHistoryStatusList(deviceID, startDate, endDate, showLoading, 0);
            }
        };

        historyHandler.postDelayed(historyRunnable, delay);
    }

    /**
     * Builds a window that ends at the next whole hour and starts numOfLastHour hours earlier.
     * Example: at 14:37 with 24, minutes and seconds are zeroed to 14:00, the end is 15:00 today
     * and the start 15:00 yesterday. Zero gives a window whose start equals its end, and negative
     * values are rejected.
     */
    private void requestHistoryStatusList(int deviceID, int numOfLastHour, boolean showLoading)
    {
        if (numOfLastHour < 0)
        {
            throw new IllegalArgumentException("Passing negative value for numOfLastHour is not allowed");
        }

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        Date endDate = calendar.getTime();

        calendar.add(Calendar.HOUR_OF_DAY, -numOfLastHour);
        Date startDate = calendar.getTime();
        // numOfLastHour is passed on so the success and failure paths can schedule the rolling
        // variant again.
        requestHistoryStatusList(deviceID, startDate, endDate, showLoading, numOfLastHour);
    }

    /**
     * Starts the history request on the UI thread; the last argument is used only when the 24
     * hours button is selected, and then reloads recompute the window instead of reusing these
     * dates.
     */
    private void requestHistoryStatusList(final int deviceID, final Date startDate, final Date endDate,
                                          final boolean showLoading, final int numOfLastHour)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (historyStatusListService != null)
                {
                    historyStatusListService.abort();
                }

                // Background reloads pass false, so old rows stay on screen until new ones replace
                // them; user-started requests empty the list and show the footer indicator.
                if (showLoading)
                {
                    // clear adapter
                    moreHistoryAdapter.clear();
                    moreHistoryAdapter.notifyDataSetChanged();

                    loadingIndicator.setVisibility(View.VISIBLE);
                }

                historyStatusListService = new DeviceHistoryStatusListService(
                        new DeviceHistoryStatusListServiceInput(deviceID, 10,
                                startDate, endDate, 1500, 120))
                {

                    @Override
                    public void onSuccess(SDHttpServiceOutput<DeviceHistoryStatusListServiceOutput> response)
                    {
                        loadingIndicator.setVisibility(View.GONE);

                        // Both the adapter and mData are cleared, then mData is refilled and
                        // notifyDataSetChanged makes the adapter show it.
                        moreHistoryAdapter.clear();

                        mData.clear();

                        // Reverses the response's list in place before grouping, so rows appear in
                        // the opposite of the order the service returned.
                        Collections.reverse(response.childs);

                        int prevDay = -1;
                        int size = response.childs.size();
                        if (size > 0)
                        {
                            for (int i = 0; i < size; i++)
                            {
                                DeviceHistoryStatusListServiceOutput tempData = response.childs.get(i);

                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(tempData.datetimeLocal);

                                // Days are compared by day of month only, and a header goes before
                                // the first row and before any row whose day differs from the
                                // previous row's. Example: rows on day 3, day 3, day 2 give header
                                // 3, row, row, header 2, row.
                                int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

                                if (i == 0)
                                {
                                    prevDay = currentDay;
                                    HistoryHeaderCell headerData = new HistoryHeaderCell(tempData.datetimeLocal);
                                    mData.add(headerData);
                                }
                                else
                                {
                                    if (currentDay != prevDay)
                                    {
                                        HistoryHeaderCell headerData = new HistoryHeaderCell(tempData.datetimeLocal);
                                        mData.add(headerData);
                                    }
                                    prevDay = currentDay;
                                }

                                HistoryStatusCell data = new HistoryStatusCell(tempData);
                                mData.add(data);
                            }
                        }

                        // An empty response leaves the list empty with the indicator hidden.
                        moreHistoryAdapter.notifyDataSetChanged();

                        // Reload the latest statuses if 24 hours button is selected or
                        // if historical end date (which is endDate) is the current hour or later
                        if (isQuickButtonSelected())
                        {
                            // Do reloading in background more frequent
                            requestHistoryStatusListWithTimer(deviceID, numOfLastHour, DELAY_SECONDS_10,
                                    false);
                        }
                        else
                        {
                            // Outside the 24 hours mode, reloading continues only while endDate is
                            // in the current hour or later. Example: in yesterday mode the end is
                            // midnight today, so a reload is scheduled only between 00:00 and
                            // 00:59; a custom range ending at 15:00 keeps reloading until the
                            // clock reaches 16:00.
                            if (isCurrentHour(endDate))
                            {
                                requestHistoryStatusListWithTimer(deviceID, startDate, endDate, DELAY_SECONDS_10,
                                        false);
                                SDLogger.debug("Reload device history status list");
                            }
                        }
                    }

                    @Override
                    public void onFailed(Exception e)
                    {
                        // Both branches retry after ten seconds, with the loading indicator only
                        // when the list is empty, so a failing request keeps retrying until the
                        // screen removes the runnable.
                        SDLogger.debug("loading device history status list FAILED");

                        // Retry later; show the loading indicator only if nothing is listed yet
                        if (isQuickButtonSelected())
                        {
                            requestHistoryStatusListWithTimer(deviceID, numOfLastHour, DELAY_SECONDS_10,
                                    (moreHistoryAdapter.getCount() > 0) ? false : true);
                        }
                        else
                        {
                            requestHistoryStatusListWithTimer(deviceID, startDate, endDate, DELAY_SECONDS_10,
                                    (moreHistoryAdapter.getCount() > 0) ? false : true);
                        }
                    }
                };

                // A new wrapper is made for every request; the previous one is replaced here, not
                // aborted.
                historyTryLoginService = new TryLoginService(historyStatusListService);
                historyStatusListService.executeAsync();
            }
        });

    }

    /**
     * Maps the Calendar day constants to English names; any other value falls back to Sunday.
     */
    private String getDayOfWeek(int day)
    {
        switch (day)
        {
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
            default:
                return "Sunday";
        }
    }

    /**
     * Reissues the request for whichever mode button is selected, with no delay and the loading
     * indicator; with neither the 24 hours nor the yesterday button selected, the custom range is
     * read back from the buttons and checked that its end is after its start.
     */
    private void processHistoryRequest()
    {
        long selectedId = spinnerDevice.getSelectedItemId();
        // Without a selected device nothing is requested.
        if (selectedId == Spinner.INVALID_ROW_ID)
        {
            return;
        }

        if (button24Hours.isSelected())
        {
            requestHistoryStatusListWithTimer((int) selectedId, 24, 0, true);
        }
        else if (buttonYesterday.isSelected())
        {
            try
            {
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");

                // Same window as the yesterday button handler, rebuilt from the clock each call so
                // it follows the current date.
                Calendar yesterdayStart = Calendar.getInstance();
                yesterdayStart.add(Calendar.DAY_OF_MONTH, -1);         // one day ago
                yesterdayStart.set(Calendar.HOUR_OF_DAY, 0);           // start of that day
                yesterdayStart.set(Calendar.MINUTE, 0);
                yesterdayStart.set(Calendar.SECOND, 0);
                yesterdayStart.set(Calendar.MILLISECOND, 0);


                Calendar yesterdayEnd = Calendar.getInstance();
                yesterdayEnd.add(Calendar.DAY_OF_MONTH, -1);               // one day ago
                yesterdayEnd.set(Calendar.HOUR_OF_DAY, 24);            // rolls over to midnight of today
                yesterdayEnd.set(Calendar.MINUTE, 0);
                yesterdayEnd.set(Calendar.SECOND, 0);
                yesterdayEnd.set(Calendar.MILLISECOND, 0);

                requestHistoryStatusListWithTimer((int) selectedId, yesterdayStart.getTime(),
                        yesterdayEnd.getTime(), 0, true);
            }
            catch (Exception e)
            {
                showErrorDateSelectorDialog();
            }
        }
        else
        {
            try
            {
                Calendar startCalendar = getStartDateCalendar();
                Calendar endCalendar = getEndDateCalendar();

                long endTimeMillis = endCalendar.getTimeInMillis();
                long startTimeMillis = startCalendar.getTimeInMillis();
                // An end not after the start, or a null calendar, shows the error dialog instead
                // of requesting.
                if (endTimeMillis <= startTimeMillis)
                {
                    throw new Exception();
                }
                requestHistoryStatusListWithTimer((int) selectedId, startCalendar.getTime(),
                        endCalendar.getTime(), 0, true);
            }
            catch (Exception e)
            {
                showErrorDateSelectorDialog();
            }
        }
    }

    /**
     * Clears all three selected states and paints them blue; afterwards processHistoryRequest
     * would take its custom branch, while frameCustomDate's visibility is left unchanged.
     */
    private void unselectQuickOption()
    {
        button24Hours.setSelected(false);
        buttonYesterday.setSelected(false);
        buttonCustomDate.setSelected(false);

        button24Hours.setTextColor(getResources().getColor(R.color.color_blue));
        buttonYesterday.setTextColor(getResources().getColor(R.color.color_blue));
        buttonCustomDate.setTextColor(getResources().getColor(R.color.color_blue));
    }

    /**
     * Only the 24 hours button counts; the yesterday and custom modes reload through the
     * isCurrentHour check instead.
     */
    private boolean isQuickButtonSelected()
    {
        return button24Hours.isSelected();
    }

    /**
     * The request is posted before the selection changes, but it runs later from the handler, so
     * by then button24Hours is selected and the success path keeps the rolling reload.
     */
    private void setQuickButton(int numOfHour)
    {
        long selectedId = spinnerDevice.getSelectedItemId();
        if (selectedId != Spinner.INVALID_ROW_ID)
        {
            requestHistoryStatusListWithTimer((int) selectedId, numOfHour, 0, true);
        }
        setButtonTextColor(true, false, false);
        preferences.setHistoryModeAsQuick(numOfHour);
    }

    /**
     * Get calendar object of start date based on date and time button
     *
     * @return the calendar, or null if the date text cannot be parsed
     */
    private Calendar getStartDateCalendar()
    {
        // Rebuilds the start from startDateButton's text and selectedStartTime with minutes,
        // seconds and milliseconds zeroed. Example: selectedStartTime 9 gives 09:00:00.000 on the
        // shown date; 24 would give 00:00 of the next day.
        try
        {
            Date startDate = dateFormat.parse(startDateButton.getText()
                    .toString());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);
            calendar.set(Calendar.HOUR_OF_DAY, selectedStartTime);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            return calendar;
        }
        catch (Exception e)
        {

        }
        // In the picker handlers and in processHistoryRequest a null here throws inside their try
        // and ends in the error dialog.
        return null;
    }

    /**
     * Get calendar object of end date based on date and time button
     *
     * @return the calendar, or null if the date text cannot be parsed
     */
    public Calendar getEndDateCalendar()
    {
        // Same as getStartDateCalendar for the end, using endDateButton and selectedEndTime; with
        // selectedEndTime 24 the result is midnight after the shown date.
        try
        {
            Date endDate = dateFormat.parse(endDateButton.getText()
                    .toString());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(endDate);
            calendar.set(Calendar.HOUR_OF_DAY, selectedEndTime);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            return calendar;
        }
        catch (Exception e)
        {

        }
        return null;
    }

    private void showErrorDateSelectorDialog()
    {
        // Shared by every refused range; the positive button only dismisses it.
        new AlertDialog.Builder(this)
                .setTitle(R.string.trace_more_history_date_selector_failed_dialog_title)
                .setMessage(R.string.trace_more_history_date_selector_failed_dialog_message)
                .setPositiveButton(R.string.trace_more_history_date_selector_failed_dialog_button, null)
                .show();
    }

    /**
     * Does the given date fall on the current hour or lie after now?
     *
     * @param date the date to check
     * @return true if the date is in the current hour or in the future
     */
    private boolean isCurrentHour(Date date)
    {
        Calendar c = Calendar.getInstance();

        Date now = c.getTime();
        // Comparing yyyyMMddHH strings matches any time in the same clock hour. Example: at 14:37,
        // 14:00 today matches, 15:00 today is later than now, and 13:59 gives false.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHH");

        return formatter.format(now).equals(formatter.format(date))
                || ((date.getTime() - now.getTime()) > 0);
    }

    /**
     * Pressing the menu key toggles the side menu; returning false means no options menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if (menuLayout.getIsMenuOpen())
        {
            menuLayout.slideClose();
        }
        else
        {
            menuLayout.slideOpen();
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_history2);

        preferences = SDPreferences.getInstance();
        sharedDataProvider = TraceSharedDataProvider.defaultDataProvider();

        // Order matters: initLayout finds the spinner before its adapter is set, initListView
        // creates the header buttons and the default range, and initEvent then attaches listeners
        // to them and creates deviceInfoListener before onResume uses it.
        initLayout();

        deviceAdapter = new DeviceListAdapter(this);
        spinnerDevice.setAdapter(deviceAdapter);

        initListView();
        initEvent();

        // Restores the saved mode into the buttons only; no request is made here, and requests
        // start from the spinner listener or a button.
        String historyMode = preferences.getHistoryMode();
        // restore saved history mode
        if (historyMode.equals("custom"))
        {

            // In custom mode the saved start and end replace the default range from initListView;
            // any mode other than custom or yesterday is treated as 24 hours.
            setButtonTextColor(false, false, true);
            Date startDate = preferences.getCustomModeStartDate();
            Calendar startTime = Calendar.getInstance();
            startTime.setTime(startDate);

            startDateButton.setText(dateFormat.format(startDate));
            selectedStartTime = startTime.get(Calendar.HOUR_OF_DAY);
            startTimeButton.setText(
                    String.format(Locale.ENGLISH, "%02d.00", selectedStartTime));

            Date endDate = preferences.getCustomModeEndDate();
            Calendar endTime = Calendar.getInstance();
            endTime.setTime(endDate);

            endDateButton.setText(dateFormat.format(endDate));
            selectedEndTime = endTime.get(Calendar.HOUR_OF_DAY);
            endTimeButton.setText(
                    String.format(Locale.ENGLISH, "%02d.00", selectedEndTime));

        }
        else if (historyMode.equals("yesterday"))
        {
            setButtonTextColor(false, true, false);
        }
        else
        {
            setButtonTextColor(true, false, false);
        }
    }

    @Override
    public void startActivity(Intent intent)
    {
        super.startActivity(intent);
        // Every activity started from this screen uses the side menu transition.
        overridePendingTransition(R.anim.side_menu_a, R.anim.side_menu_b);
    }

    /**
     * Marks which mode is selected, with white text on the chosen button and blue on the others;
     * all flags false counts as custom, the only case that shows frameCustomDate. If several flags
     * are true, 24 hours wins for colours and the frame, while every flagged button is still
     * marked selected.
     */
    private void setButtonTextColor(boolean is24Selected, boolean isYesterdaySelected, boolean isCustomDateSelected)
    {
        int c_white = getResources().getColor(R.color.color_white);
        int c_blue = getResources().getColor(R.color.color_blue);

        button24Hours.setSelected(is24Selected);
        buttonYesterday.setSelected(isYesterdaySelected);
        buttonCustomDate.setSelected(isCustomDateSelected);

        int col1 = 0;
        int col2 = 0;
        int col3 = 0;

        if (is24Selected)
        {
            col1 = c_white;
            col2 = c_blue;
            col3 = c_blue;

            frameCustomDate.setVisibility(View.GONE);
        }
        else if (isYesterdaySelected)
        {
            col1 = c_blue;
            col2 = c_white;
            col3 = c_blue;
            frameCustomDate.setVisibility(View.GONE);
        }
        else
        {
            col1 = c_blue;
            col2 = c_blue;
            col3 = c_white;
            frameCustomDate.setVisibility(View.VISIBLE);
        }

        button24Hours.setTextColor(col1);
        buttonYesterday.setTextColor(col2);
        buttonCustomDate.setTextColor(col3);
    }
}
