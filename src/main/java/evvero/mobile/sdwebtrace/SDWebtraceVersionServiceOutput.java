/*
 * Version response model that populateData fills from the lookup in `hashData`, after the
 * superclass has run. Each integer field falls back to 0 when its value is missing or not a
 * number, since `parseInt` throws on null or malformed text. The string fields take whatever the
 * lookup returns.
 */
package evvero.mobile.sdwebtrace;

import evvero.mobile.service.SDDataOutput;

public class SDWebtraceVersionServiceOutput extends SDDataOutput{

	private static final long serialVersionUID = 8149871798882751676L;
	
	public int ver;
	public int vercat;
	public int ga;
	public String adsID;
	public String umsg;
	public String uurl;
	public int adsRF;
	
	@Override
	public void populateData() {
		super.populateData();
		
		try{
			ver = Integer.parseInt(hashData.get("ver"));
		}catch(Exception e){
			ver = 0;
		}
		
		try{
			vercat = Integer.parseInt(hashData.get("vercat"));
		}catch(Exception e){
			vercat = 0;
		}
		
		try{
			ga = Integer.parseInt(hashData.get("ga"));
		}catch(Exception e){
			ga = 0;
		}
		
		adsID = hashData.get("ads_id");
		umsg = hashData.get("umsg");
		uurl = hashData.get("uurl");
		
		try{
			adsRF = Integer.parseInt(hashData.get("ads_rf"));
		}catch(Exception e){
			adsRF = 0;
		}
		
	}
	
}
