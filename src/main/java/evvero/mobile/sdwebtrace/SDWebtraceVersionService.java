/*
 * Webtrace HTTP service that parses its response into `SDWebtraceVersionServiceOutput`.
 */
package evvero.mobile.sdwebtrace;

public class SDWebtraceVersionService extends SDWebtraceHttpService<SDWebtraceVersionServiceOutput>{
	
	public SDWebtraceVersionService(SDWebtraceVersionServiceInput input) {
		super(input, SDWebtraceVersionServiceOutput.class);
	}

}
