/*
 * Base input for SDHttpService requests. Subclasses supply getURL, and countryCode stays null when
 * the no-argument constructor is used.
 */
package evvero.mobile.service;

import evvero.mobile.core.service.HttpConnectionInput;

public abstract class SDHttpServiceInput extends HttpConnectionInput {

	/** two-letter code of country-scoped data */
	public String countryCode;

	public SDHttpServiceInput() {}

	public SDHttpServiceInput(String countryCode) {
		this.countryCode = countryCode;
	}
}
