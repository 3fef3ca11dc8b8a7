/*
 * Web service for the stop-car SMS request. It sends a StopCarServiceInput and parses the reply
 * into StopCarServiceOutput.
 */
package evvero.mobile.modules.trace.stopcar.service;

import evvero.mobile.sdwebtrace.SDWebtraceHttpService;

public class StopCarService extends SDWebtraceHttpService<StopCarServiceOutput> {

    public StopCarService(StopCarServiceInput input) {
        super(input, StopCarServiceOutput.class);
    }

    public StopCarService() {
        super(new StopCarServiceInput(), StopCarServiceOutput.class);
    }
}
