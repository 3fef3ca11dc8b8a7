/*
 * Billing-info request for one user. getURL passes the current userID to
 * TraceURLFactory.createURLBillingUserInfo.
 */
package evvero.mobile.modules.trace.profile.service;

import evvero.mobile.sdwebtrace.TraceURLFactory;
import evvero.mobile.service.SDHttpServiceInput;

public class BillingUserServiceInput extends SDHttpServiceInput {

	public int userID;

	public BillingUserServiceInput(int userID) {
		this.userID = userID;
	}

	@Override
	public String getURL() {
		return TraceURLFactory.createURLBillingUserInfo(userID);
	}
}
