/*
 * Shows the signed-in user's profile (company, name, address and phone) next to a slide-out side
 * menu. The listener built in initEvent subscribes to the shared TraceSharedDataProvider in
 * onResume and is given the current profile at once. It unsubscribes in onPause and again in
 * onDestroy. While the menu is open, a blocker view covers the content and forwards its touches to
 * the menu layout. The menu button both forwards touches and toggles the menu on click. initLayout
 * must run before initEvent, because the listeners use the views it finds.
 */
package evvero.mobile.modules.trace.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import evvero.mobile.core.Action;
import evvero.mobile.core.ui.sidemenu.SDSideMenuLayout;
import evvero.mobile.modules.trace.profile.service.ProfileUserServiceOutput;
import evvero.mobile.sdwebtrace.R;
import evvero.mobile.sdwebtrace.TraceSharedDataProvider;

public class AccountActivity extends Activity {
	
	private SDSideMenuLayout menuLayout;
	private View sideMenuBlocker;
	private TextView labelCompanyName;
	private TextView labelName;
	private TextView labelAddress;
	private TextView labelTel;
	private TextView labelVisitLink;
	private ImageButton menuButton;

	private TraceSharedDataProvider sharedDataProvider;
	private TraceSharedDataProvider.ProfileInfoListener profileInfoListener;
	
	/**
	 * This flag is static and so shared by every instance. While it is false, meaning no instance
	 * is between onResume and onPause, the listener drops profile updates.
	 */
	private static boolean isActive = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_account);
		
		// The provider must exist before onResume subscribes the listener and reads its profile.
		sharedDataProvider = TraceSharedDataProvider.defaultDataProvider();
		
		initLayout();
		initEvent();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		isActive = true;
		sharedDataProvider.subscribeProfileUpdate(profileInfoListener);
		// Pushes the profile the provider already holds straight away, so the labels fill without
		// waiting for the next update. If that profile is null, the listener leaves the labels as
		// they are.
		profileInfoListener.onReceiveProfileUpdate(sharedDataProvider, sharedDataProvider.profileInfo);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		isActive = false;
		// Unsubscribing here stops updates to a screen that is not showing. onDestroy unsubscribes
		// once more.
		sharedDataProvider.unsubscribeProfileUpdate(profileInfoListener);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		sharedDataProvider.unsubscribeProfileUpdate(profileInfoListener);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Toggles the side menu from here. Returning false means no options menu is displayed.
		if (menuLayout.getIsMenuOpen())
			menuLayout.slideClose();
		else
			menuLayout.slideOpen();
		
		return false;
	}
	
	@Override
	public void startActivity(Intent intent)
	{
		super.startActivity(intent);
		// Every activity launched from this screen, for example by a side-menu item, uses the
		// side-menu enter and exit animations.
		overridePendingTransition(R.anim.side_menu_a, R.anim.side_menu_b);
	}
	
	private void initLayout()
	{
		menuLayout = (SDSideMenuLayout) findViewById(R.id.side_menu);
		sideMenuBlocker = findViewById(R.id.side_menu_blocker);
		menuButton = (ImageButton) findViewById(R.id.MenuButton);
		labelCompanyName = (TextView) findViewById(R.id.label_company_name);
		labelName = (TextView) findViewById(R.id.label_name);
		labelAddress = (TextView) findViewById(R.id.label_address);
		labelTel = (TextView) findViewById(R.id.label_tel);
		labelVisitLink = (TextView) findViewById(R.id.label_visit_link);
		
		// Turns web addresses in the visit-link label into clickable URLSpans, which the loop
		// below restyles.
		Linkify.addLinks(labelVisitLink, Linkify.WEB_URLS);
		
		// Replace the link spans with ones drawn without underline
		Spannable s = (Spannable) labelVisitLink.getText();
	    URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
	    for (URLSpan span: spans) {
	        // Start and end are read before the span is removed, because a removed span no longer
	        // has a position.
	        int start = s.getSpanStart(span);
	        int end = s.getSpanEnd(span);
	        s.removeSpan(span);
	        // The replacement keeps the same URL, so tapping still opens the link.
	        span = new URLSpan(span.getURL()) {
	            @Override
	            public void updateDrawState(TextPaint ds) {
	                super.updateDrawState(ds);
	                ds.setUnderlineText(false);
	            }
	        };
	        s.setSpan(span, start, end, 0);
	    }
	    // Setting the text back applies the swapped spans to the label.
	    labelVisitLink.setText(s); 
	}
	
	private void initEvent()
	{
		menuLayout.setOnSlideOpen(new Action()
		{
			@Override
			public void execute()
			{
				// The blocker covers the screen content only while the menu is open, and the close
				// handler below hides it again.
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
				// Returning true consumes every touch on the blocker, so the content underneath
				// gets none. The menu layout receives the events instead.
				return true;
			}
		});
		
		menuButton.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				menuLayout.touchExecutor(event);
				// Returning false lets the button go on handling the touch, so its click listener
				// below still fires after the menu layout has seen the event.
				return false;
			}
		});
		
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (menuLayout.getIsMenuOpen())
					menuLayout.slideClose();
				else
					menuLayout.slideOpen();
			}
		});
		
		profileInfoListener = new TraceSharedDataProvider.ProfileInfoListener()
		{
			@Override
			public void onReceiveProfileUpdate(TraceSharedDataProvider provider, ProfileUserServiceOutput profileInfo)
			{
				// isActive blocks updates that arrive while no instance is resumed. A null profile
				// leaves the labels unchanged.
				if (isActive && profileInfo != null)
				{
					labelCompanyName.setText(profileInfo.companyName);
					labelName.setText(profileInfo.username);
					labelAddress.setText(profileInfo.address);
					labelTel.setText(profileInfo.mobilePhone);
				}
			}
			
			@Override
			public void onReceiveProfileError(TraceSharedDataProvider provider)
			{
				// A load error shows a dialog whose only button dismisses it. Unlike updates, this
				// path does not check isActive.
				new AlertDialog.Builder(AccountActivity.this).setTitle(R.string.trace_profile_receive_profile_error_dialog_title).setMessage(R.string.trace_profile_receive_profile_error_dialog_message).setPositiveButton(R.string.trace_profile_receive_profile_error_dialog_button, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}).show();
			}
		};
	}
}
