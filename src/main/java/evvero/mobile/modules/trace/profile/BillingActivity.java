/*
 * Loads and shows the user's billing contract. onCreate hides the text, shows a progress bar and
 * starts an asynchronous BillingUserService request for the shared provider's user ID. The success
 * or failure callback then swaps the progress bar for a message. The request is wrapped in a
 * TryLoginService, and onDestroy calls abort on that wrapper.
 */
package evvero.mobile.modules.trace.profile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import evvero.mobile.modules.trace.profile.service.BillingUserService;
import evvero.mobile.modules.trace.profile.service.BillingUserServiceInput;
import evvero.mobile.modules.trace.profile.service.BillingUserServiceOutput;
import evvero.mobile.sdwebtrace.R;
import evvero.mobile.sdwebtrace.TraceSharedDataProvider;
import evvero.mobile.sdwebtrace.TryLoginService;
import evvero.mobile.service.SDHttpServiceOutput;

public class BillingActivity extends Activity
{
	private TextView billingInfoText;

	private BillingUserService billingService;
	private TryLoginService billingTryLoginService;
	private ProgressBar progressBar;
	private TraceSharedDataProvider sharedDataProvider;
	private SimpleDateFormat dateFormat;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_billing);
		
		// The fixed numeric pattern with an English locale prints the start and end times in the
		// same digit form on any device locale.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		sharedDataProvider = TraceSharedDataProvider.defaultDataProvider();
		
		initLayout();
		
		// The text stays hidden behind the progress bar until one of the callbacks below shows a
		// result.
		billingInfoText.setText("");
		billingInfoText.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		
		billingService = new BillingUserService(new BillingUserServiceInput(sharedDataProvider.userID)){
			@Override
			public void onSuccess(SDHttpServiceOutput<BillingUserServiceOutput> output)
			{
				// Only the first child entry is shown, and any further entries are ignored.
				if (output.childs.size() > 0)
				{
					BillingUserServiceOutput data = output.childs.get(0);
					
					setBillingText(data.paymentMode, data.startDateLocal, data.endDateLocal, data.amount);
				}
				else
				{
					billingInfoText.setText("No Data");
				}
				billingInfoText.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			}
			@Override
			public void onFailed(Exception exception)
			{
				// On failure, the text shows a fixed message in place of billing details, and the
				// progress bar is hidden as on success.
				billingInfoText.setText("Failed to load");
				billingInfoText.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			}
		}; 
		
		// The wrapper is created before the request starts and kept so onDestroy can abort through
		// it. The request itself is started on billingService.
		billingTryLoginService = new TryLoginService(billingService);
		billingService.executeAsync();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		billingTryLoginService.abort();
	}
	
	private void initLayout()
	{
		billingInfoText = (TextView) findViewById(R.id.text_billing_info);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
	}
	
	private void setBillingText(String paymentMode, Date startDate, Date endDate, int amount)
	{
		// Builds one sentence, ending for example in "Every month you need to pay 50" for amount
		// 50. The amount is printed as a plain integer with no currency.
		billingInfoText.setText("You contract is under " + paymentMode + " will active from " + dateFormat.format(startDate) + " - " + dateFormat.format(endDate) + ". Every month you need to pay " + amount);
	}
}
