/*
 * Top-level statistics screen listing the current month and the five before it, each row with
 * empty speed and distance text. Tapping a month opens DetailStatisticsActivity with that month's
 * label, which the detail screen parses back into a date. The screen also hosts a side menu: the
 * menu button and the options-menu callback toggle it, and a blocker view shown while it is open
 * sends all touches to the menu layout. As in the detail screen, the device spinner follows the
 * shared provider's device list and selectedMenuDeviceID, subscribed in onResume and removed in
 * onPause.
 */
package evvero.mobile.modules.trace.statistics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import evvero.mobile.core.Action;
import evvero.mobile.core.ui.sidemenu.SDSideMenuLayout;
import evvero.mobile.modules.trace.device.service.DeviceListServiceOutput;
import evvero.mobile.sdwebtrace.R;
import evvero.mobile.sdwebtrace.TraceSharedDataProvider;
import evvero.mobile.sdwebtrace.adapter.DeviceListAdapter;

public class StatisticsActivity extends Activity 
{
	private TextView totalDistanceTraveledText;
	private TextView averageSpeedText;
	private TextView speedViolationText;
	private TextView topSpeedText;
	private Date date;
	private View loadingIndicator;
	
	private ImageButton menuButton;
	private Spinner spinnerDevice;
	private ListView listView;
	private SDSideMenuLayout menuLayout;
	/**
	 * Visible only while the side menu is open, so taps on the content under it go to the menu
	 * instead.
	 */
	private View sideMenuBlocker;
	
	private StatisticsAdapter statisticsAdapter;
	private DeviceListAdapter deviceAdapter;
	
	private ArrayList<Statistics> mData = new ArrayList<Statistics>();
	
	private TraceSharedDataProvider sharedDataProvider;
	private TraceSharedDataProvider.DeviceInfoListener deviceInfoListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.activity_statistics);
		
		sharedDataProvider = TraceSharedDataProvider.defaultDataProvider();
		
		initLayout();
		
		deviceAdapter = new DeviceListAdapter(this);
		spinnerDevice.setAdapter(deviceAdapter);
		
		// initData runs before the adapter exists here; it fills mData directly, and the adapter
		// is then constructed over the already filled list, so no change notice is needed.
		initData();
		initListView();
		initEvent();
	}
	
	private void initLayout() 
	{
		menuLayout = (SDSideMenuLayout)findViewById(R.id.side_menu);
		listView = (ListView) findViewById(R.id.listview);
		menuButton = (ImageButton) findViewById(R.id.MenuButton);
		sideMenuBlocker = findViewById(R.id.side_menu_blocker);
		spinnerDevice = (Spinner) findViewById(R.id.spinner_device);
	}
	
	private void initListView()
	{
		LayoutInflater inflater = getLayoutInflater();
		
		View headerView = inflater.inflate(R.layout.cell_header_statistics, null); 
		// The header takes list position 0, which the click handler offsets by one.
		listView.addHeaderView(headerView);
		
		View footerView = inflater.inflate(R.layout.cell_footer_more_history, null); 
		listView.addFooterView(footerView);
		
		statisticsAdapter = new StatisticsAdapter(this, mData); 
		listView.setAdapter(statisticsAdapter);
		
		loadingIndicator = footerView.findViewById(R.id.loading_indicator);
		loadingIndicator.setVisibility(View.GONE);
		
		totalDistanceTraveledText = (TextView) headerView.findViewById(R.id.total_distance_traveled_text);
		averageSpeedText = (TextView) headerView.findViewById(R.id.average_speed_text);
		speedViolationText = (TextView) headerView.findViewById(R.id.speed_violation_text);
		topSpeedText = (TextView) headerView.findViewById(R.id.top_speed_text);
	}
	
	private void initData()
	{
		String[] topSpeed = {"45", "12", "465", "236", "500", "123"};
		
		mData.clear();
		
		// Must stay in step with the pattern DetailStatisticsActivity parses, or opening a month
		// will not read back its label.
		SimpleDateFormat sDateformat = new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH);
		// Formats in UTC, so the label follows the UTC month of the current moment rather than
		// local time.
		sDateformat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		Calendar monthCalendar = null;
		String month;
		
		// the current month and the five before it
		for (int i=0; i<6; i++)
		{
			// A fresh calendar each pass, moved back i months; Calendar.add carries into the year,
			// so i = 2 in January gives November of the year before, and a day such as the 31st is
			// clamped into the shorter month without changing it.
			monthCalendar = Calendar.getInstance();
			monthCalendar.add(Calendar.MONTH, -i);
			
			month = sDateformat.format(monthCalendar.getTime());
			
			// Index 0 is the current month and index 5 the oldest.
			mData.add(new Statistics(month, "", ""));
		}
	}
	
	private void initEvent()
	{
		// The slide callbacks keep the blocker's visibility in step with the menu state.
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
				// Returning true consumes every touch, so the list under the blocker receives none
				// while the menu is open.
				menuLayout.touchExecutor(event);
				return true;
			}
		});
		
		menuButton.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Returning false lets the button still handle the touch, so its click listener
				// below still fires.
				menuLayout.touchExecutor(event);
				return false;
			}
		});
		
		menuButton.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v) 
			{
				// Toggles: closes the menu if it is open, otherwise opens it.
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
		
		spinnerDevice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
        	@Override
        	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        	{
        		long selectedDeviceID = spinnerDevice.getSelectedItemId();
    			// Stores the adapter's item id for the selected row, narrowed to int, as the
    			// device shared with other screens.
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
	            	
	            	int index = 0;
	            	// Selects the row whose device ID matches the shared selection; the last match
	            	// wins if IDs repeat.
	            	for (DeviceListServiceOutput device : deviceInfoList)
	            	{
	            		if (device.deviceID == sharedDataProvider.selectedMenuDeviceID)
	            		{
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
                
                // Subtracts one for the header: list position 1 is index 0, the current month.
                Statistics statistics = statisticsAdapter.getItem(position-1);
                
                String dateString = statistics.getMonthName();
                Intent intent = new Intent(StatisticsActivity.this, DetailStatisticsActivity.class);
                
                // The label is in "MMMM yyyy" form, which DetailStatisticsActivity parses to build
                // its day list.
                intent.putExtra("selected_month", dateString);
                startActivity(intent);
            }
        });

	    
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Paired with onResume, so device updates only arrive while this screen is in front.
		sharedDataProvider.unsubscribeDeviceUpdate(deviceInfoListener);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		sharedDataProvider.subscribeDeviceUpdate(deviceInfoListener);
		// Replays the provider's current list at once so the spinner is filled without waiting for
		// an update.
		deviceInfoListener.onReceiveDeviceUpdate(sharedDataProvider, sharedDataProvider.deviceInfoList);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Uses the options-menu callback to toggle the side menu; returning false keeps the system
		// from showing an options menu.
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
	public void startActivity(Intent intent)
	{
	    super.startActivity(intent);
	    // Every activity started from here, including the detail screen, gets the slide animation.
	    overridePendingTransition(R.anim.side_menu_a, R.anim.side_menu_b);
	}
}
