package evvero.mobile.service;

/**
 * The error record of a response (an <error> element): code "003" means the login is missing or expired.
 */
public class SDErrorOutput extends SDOutput {

	private static final long serialVersionUID = -1408716251283395162L;

	public String code;
	public String message;

	@Override
	public void populateData() {
		super.populateData();
		code = hashData.get("code");
		message = hashData.get("message");
	}
}
