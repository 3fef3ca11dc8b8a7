/*
 * Shows one row per day of a single month, where the month comes from the "selected_month" extra
 * as an English month name followed by a four-digit year. onCreate reads that extra, builds the
 * list header and footer, fills mData newest day first with empty speed and distance text, and
 * then wires the listeners. The device spinner mirrors the shared provider's device list and
 * selectedMenuDeviceID: the listener is subscribed in onResume and removed in onPause. Tapping a
 * day opens StatisticsTrackingActivity with the day label and the year.
 */
package evvero.mobile.modules.trace.statistics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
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
import java.util.Date;
import java.util.Locale;

import evvero.mobile.modules.trace.device.service.DeviceListServiceOutput;
import evvero.mobile.sdwebtrace.R;
import evvero.mobile.sdwebtrace.TraceSharedDataProvider;
import evvero.mobile.sdwebtrace.adapter.DeviceListAdapter;

public class DetailStatisticsActivity extends Activity
{
	private TextView monthText;
	private TextView topSpeedText;
	private TextView totalDistanceTraveledText;
	private TextView averageSpeedText;
	private TextView speedViolationText;
	/**
	 * Raw extra text, shown in the header by initListView and parsed by initData; selectedYear is
	 * derived from it and later appended to each day label when a day is opened.
	 */
	private String selectedMonth;
	private String selectedYear;
	private Date date;
	
	private View loadingIndicator;
	
	private Button menuButton;
	private Spinner spinnerDevice;
	private ListView listView;
	private StatisticsAdapter statisticsAdapter;
	private DeviceListAdapter deviceAdapter;
	
	private TraceSharedDataProvider sharedDataProvider;
	private TraceSharedDataProvider.DeviceInfoListener deviceInfoListener;
	
	/**
	 * The adapter is built over this same list, so rows added here reach the screen after
	 * notifyDataSetChanged.
	 */
	private ArrayList<Statistics> mData = new ArrayList<Statistics>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.activity_detail_statistics);
		
		selectedMonth = getIntent().getStringExtra("selected_month");
		
		
		sharedDataProvider = TraceSharedDataProvider.defaultDataProvider();
		
		// Must run before the spinner gets its adapter, because spinnerDevice is null until the
		// view lookup.
		initLayout();
		
		deviceAdapter = new DeviceListAdapter(this);
		spinnerDevice.setAdapter(deviceAdapter);
		
		// initListView must come before initData, since initData calls statisticsAdapter.clear()
		// and the adapter only exists after initListView; it also needs selectedMonth from the
		// extra read above.
		initListView();
		initData();
		initEvent();
	}
	
	private void initLayout()
	{
		listView = (ListView) findViewById(R.id.listview);
		menuButton = (Button) findViewById(R.id.MenuButton);
		spinnerDevice = (Spinner) findViewById(R.id.spinner_device);
		
		
	}
	
	private void initListView()
	{
		LayoutInflater inflater = getLayoutInflater();
		
		View headerView = inflater.inflate(R.layout.cell_header_detail_statistics, null); 
		// The header takes list position 0, so every day row sits one position later than its
		// adapter index.
		listView.addHeaderView(headerView);
		monthText = (TextView) headerView.findViewById(R.id.month_text);
		monthText.setText(selectedMonth);
		
		View footerView = inflater.inflate(R.layout.cell_footer_more_history, null); 
		listView.addFooterView(footerView);
		
		loadingIndicator = footerView.findViewById(R.id.loading_indicator);
		loadingIndicator.setVisibility(View.GONE);
		
		statisticsAdapter = new StatisticsAdapter(this, mData); 
		listView.setAdapter(statisticsAdapter);
		
	}
	
	private void initData()
	{
		// Empties the rows before refilling, so a repeated call does not duplicate days.
		statisticsAdapter.clear();
		mData.clear();
		
		String[] topSpeed = {"45", "12", "465", "236", "500"};
		String[] tempSpeedViolation = {"123", "142", "567", "56", "789"};
		
		// Same pattern and English locale that StatisticsActivity uses to format month labels, so
		// its labels parse whatever the device language is.
		SimpleDateFormat sDateformat = new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH);
		
		Date selectedDate = null;
		
		try {
			// A parse failure is only logged here.
			selectedDate = sDateformat.parse(selectedMonth);
		    
		} catch (Exception e) {
		    e.printStackTrace();
		}
		
		// Two-digit month string, for example "03", turned into the zero-based Calendar month 2 on
		// the MONTH line below by subtracting one.
		String intMonth = (String) DateFormat.format("MM", selectedDate);
		selectedYear = (String) DateFormat.format("yyyy", selectedDate);
		
		
		Calendar dayCalendar = Calendar.getInstance();
		// start from the first day so that switching month cannot overflow into the next one
		dayCalendar.set(Calendar.DAY_OF_MONTH, 1);
		// The year is set before getActualMaximum is read, so February gets 28 or 29 days for the
		// right year.
		dayCalendar.set(Calendar.YEAR, Integer.parseInt(selectedYear));
		dayCalendar.set(Calendar.MONTH, Integer.parseInt(intMonth)-1);
		
		
		Calendar today = Calendar.getInstance();
		
		// For the current month only days up to today are listed, e.g. 17 rows on the 17th; any
		// other month gets its full length.
		int numberDayOfMonth = 0;
		if (today.get(Calendar.YEAR) == dayCalendar.get(Calendar.YEAR)
				&& today.get(Calendar.MONTH) == dayCalendar.get(Calendar.MONTH))
		{
			numberDayOfMonth = today.get(Calendar.DAY_OF_MONTH);
		} else
		{
			numberDayOfMonth = dayCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		}
		
		// Counts down so the newest day is the first row.
		for (int i=numberDayOfMonth; i>=1; i--)
		{
			try 
			{
				dayCalendar.set(Calendar.DATE, i);
			} catch(Exception e)
			{
				e.printStackTrace();
			}
			
			// Gives labels such as "05 March" in US English.
			SimpleDateFormat dayFormat = new SimpleDateFormat("dd MMMM", Locale.US);
			String month = dayFormat.format(dayCalendar.getTime());
			
			// The day label goes into the month-name field; speed and distance stay empty.
			mData.add(new Statistics(month, "", ""));
		}
		
		
		statisticsAdapter.notifyDataSetChanged();
	}
	
	private void initEvent()
	{
		menuButton.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		spinnerDevice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
        	@Override
        	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        	{
        		// Stores the adapter's item id for the selected row, narrowed to int, on the
        		// shared provider so other screens see the same device.
        		long selectedDeviceID = spinnerDevice.getSelectedItemId();
    			sharedDataProvider.selectedMenuDeviceID = (int) selectedDeviceID;
        	}

        	@Override
        	public void onNothingSelected(AdapterView<?> parent) { }
        });
		
		deviceInfoListener = new TraceSharedDataProvider.DeviceInfoListener()
	    {
	        @Override
	        public void onReceiveDeviceUpdate(TraceSharedDataProvider sender, ArrayList<DeviceListServiceOutput> deviceInfoList)
	        {
	        	// Clears and refills the spinner from the given list; a null list leaves it empty.
	        	deviceAdapter.clear();
	            deviceAdapter.notifyDataSetChanged();
	            
	            if (deviceInfoList != null)
	            {
	            	deviceAdapter.addAll(deviceInfoList);
	            	deviceAdapter.notifyDataSetChanged();
	            	
	            	// Selects the spinner row whose device ID matches the shared selection; with
	            	// duplicate IDs the last match wins, and with no match the spinner keeps its
	            	// current row.
	            	int index = 0;
	            	for (DeviceListServiceOutput device : deviceInfoList)
	            	{
	            		if (device.deviceID == sharedDataProvider.selectedMenuDeviceID)
	            		{
	            			// This can fire onItemSelected above, which writes the same ID back to
	            			// the provider.
	            			spinnerDevice.setSelection(index);
	            		}
	            		index++;
	            	}
	            }
	        }
	        
	        @Override
	        public void onReceiveDeviceError(TraceSharedDataProvider sender)
	        {
	            
	        }
	    };
	    
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            {
                // ignore clicks on the header and footer views
                if (position < 1 || position > statisticsAdapter.getCount())
                {
                	return;
                }
                
                // Subtracts one for the header: list position 1 is adapter index 0, the newest
                // day.
                Statistics statistics = statisticsAdapter.getItem(position-1);
                
                Intent intent = new Intent(DetailStatisticsActivity.this, StatisticsTrackingActivity.class);
                // Sent as day label, a space, then the year, e.g. "05 March" followed by the
                // four-digit year.
                intent.putExtra("selected_date", statistics.getMonthName()+" "+selectedYear);
                startActivity(intent);
            }
        });
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Paired with the subscription in onResume, so device updates only arrive while this
		// screen is in front.
		sharedDataProvider.unsubscribeDeviceUpdate(deviceInfoListener);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		sharedDataProvider.subscribeDeviceUpdate(deviceInfoListener);
		// Replays the provider's current list at once so the spinner is filled without waiting for
		// the next update.
		deviceInfoListener.onReceiveDeviceUpdate(sharedDataProvider, sharedDataProvider.deviceInfoList);
	}
	
	@Override
	public void startActivity(Intent intent)
	{
	    super.startActivity(intent);
	    // Applies the slide animation to every activity started from here, including the day-click
	    // handler.
	    overridePendingTransition(R.anim.side_menu_a, R.anim.side_menu_b);
	}
}
