/*
 * Runs a BillingUserServiceInput request and reads each data record of the answer as a
 * BillingUserServiceOutput.
 */
package evvero.mobile.modules.trace.profile.service;

import evvero.mobile.sdwebtrace.SDWebtraceHttpService;

public class BillingUserService extends SDWebtraceHttpService<BillingUserServiceOutput> {

	public BillingUserService(BillingUserServiceInput input) {
		super(input, BillingUserServiceOutput.class);
	}
}
