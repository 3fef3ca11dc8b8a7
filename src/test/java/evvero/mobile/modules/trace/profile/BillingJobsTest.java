/*
 * Checks the billing screen's text for the signed-in user and, after userID is switched to 1002,
 * the "No Data" fallback. billingText builds a fresh BillingActivity on each call, so it reads the
 * provider's current userID, and waits for the progress bar to reach GONE before reading the text
 * view.
 */
package evvero.mobile.modules.trace.profile;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import evvero.mobile.FleetServerSupport;
import evvero.mobile.sdwebtrace.R;
import evvero.mobile.sdwebtrace.TraceSharedDataProvider;

@RunWith(RobolectricTestRunner.class)
public class BillingJobsTest {

	private static String billingText() throws InterruptedException {
		BillingActivity billing = Robolectric.buildActivity(BillingActivity.class).setup().get();
		View progress = billing.findViewById(R.id.progress_bar);
		FleetServerSupport.waitFor(() -> progress.getVisibility() == View.GONE);
		return ((TextView) billing.findViewById(R.id.text_billing_info)).getText().toString();
	}

	@Test
	public void billingShowsTheUsersContractOrNoData() throws Exception {
		TraceSharedDataProvider provider = FleetServerSupport.signIn();
		assertEquals("You contract is under Monthly will active from 2024-01-01 00:00:00 - 2030-12-31 23:59:59."
				+ " Every month you need to pay 120", billingText());
		provider.userID = 1002;
		assertEquals("No Data", billingText());
	}
}
