/*
 * Web service for the start-car SMS request. It sends a StartCarServiceInput and parses the reply
 * into StartCarServiceOutput.
 */
package evvero.mobile.modules.trace.stopcar.service;

import evvero.mobile.sdwebtrace.SDWebtraceHttpService;

public class StartCarService extends SDWebtraceHttpService<StartCarServiceOutput> {
    public StartCarService(StartCarServiceInput input) {
        super(input, StartCarServiceOutput.class);
    }

    public StartCarService() {
        super(new StartCarServiceInput(), StartCarServiceOutput.class);
    }
}
