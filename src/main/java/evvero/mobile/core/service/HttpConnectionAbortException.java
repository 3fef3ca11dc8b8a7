/*
 * Checked exception signalling a cancelled request; toString returns only the class name.
 */
package evvero.mobile.core.service;

public class HttpConnectionAbortException extends Exception {

	private static final long serialVersionUID = 5911934716654797844L;

	@Override
	public String toString() {
		return "HttpConnectionAbortException";
	}
}
