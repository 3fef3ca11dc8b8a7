/*
 * Abstract base activity for screens with a menu list: subclasses set a content view, then call
 * initialize, which finds the list, attaches a MenuListAdapter and runs the clicked item's
 * execute. Each startActivity and finish plays a slide animation, and finish and onDestroy both
 * call the abortAllProcess hook.
 */
package evvero.mobile.modules;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import evvero.mobile.sdwebtrace.R;
import evvero.mobile.sdwebtrace.SDWebtraceMenuItemProvider;

public abstract class MenuActivity extends FragmentActivity{
	protected LinearLayout _menuLayout; 
	protected ListView _menuListView;
	protected MenuListAdapter _menuAdapter;
	protected SDWebtraceMenuItemProvider _menuProvider;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// hide keyboard when activity starts
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	/**
	 * Order matters: initData needs the list view found by initLayout, and the click handler reads
	 * the adapter made in initData.
	 */
	protected void initialize() {
		// init layout, data and event
		initLayout();
		initData();
		initEvent();
	}
	
	protected void initLayout(){
		_menuLayout = (LinearLayout) findViewById(R.id.MenuLayout);
		// Throws if the current content view has no MenuLayout view.
		_menuListView = (ListView) _menuLayout.findViewById(R.id.MenuListView);
	}
	protected void initData(){
		_menuAdapter = new MenuListAdapter(this);
		_menuProvider = new SDWebtraceMenuItemProvider();
		_menuListView.setAdapter(_menuAdapter);
	}
	protected void initEvent(){
		if(_menuListView!=null){
			_menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
					MenuListItem item = _menuAdapter.getItem(position);
					item.execute();
				}
			});
		}
	}
	
	@Override
	public void finish() {
		abortAllProcess();
		super.finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	
	@Override
	protected void onDestroy() {
		abortAllProcess();
		super.onDestroy();
	}
	
	/**
	 * Empty hook; when the activity finishes, it runs from finish and again from onDestroy.
	 */
	protected void abortAllProcess(){
		
	}
	
	protected void menuButtonClicked(){
		finish();
	}

}
