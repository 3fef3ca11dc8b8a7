/*
 * A checked exception whose toString() gives only its class name.
 */
package evvero.mobile.core.service;

public class ImageCorruptException extends Exception {

	private static final long serialVersionUID = -2206120367342416285L;

	@Override
	public String toString() {
		return "ImageCorruptException";
	}
}
