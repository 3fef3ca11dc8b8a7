/*
 * Carries the error record of a response. The message is the server's message, or "error " plus
 * the code when there is none, for example "error 003".
 */
package evvero.mobile.service;

public class SDDatasetErrorFoundException extends Exception {

	private static final long serialVersionUID = 6120541981305826707L;

	public SDErrorOutput errorOutput;

	public SDDatasetErrorFoundException(SDErrorOutput errorOutput) {
		super(errorOutput.message != null ? errorOutput.message : "error " + errorOutput.code);
		this.errorOutput = errorOutput;
	}
}
