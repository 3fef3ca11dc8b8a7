/*
 * Request parameters for the start-car SMS call. getURL builds the whole request address from the
 * device ID, user ID and mobile phone fields. The no-argument constructor leaves both IDs at 0 and
 * the phone null.
 */
package evvero.mobile.modules.trace.stopcar.service;

import evvero.mobile.sdwebtrace.TraceURLFactory;
import evvero.mobile.service.SDHttpServiceInput;

public class StartCarServiceInput extends SDHttpServiceInput{
    public int deviceID = 0;
    public int userID = 0;
    public String mobilePhone;

    public StartCarServiceInput() { }

    public StartCarServiceInput(int deviceID, int userID, String mobilePhone){
        this.deviceID = deviceID;
        this.userID = userID;
        this.mobilePhone = mobilePhone;
    }

    @Override
    public String getURL() {
        return TraceURLFactory.createURLStartCarSmsApi(deviceID, userID, mobilePhone);
    }
}
