/*
 * Request for one country's state list. The country code goes to the superclass and, together with
 * the category version, into the URL. Each country's response is cached in its own file.
 */
package evvero.mobile.service.statelist;

import java.io.File;

import evvero.mobile.core.SDPreferences;
import evvero.mobile.core.storage.CacheStorage;
import evvero.mobile.service.SDHttpServiceInput;
import evvero.mobile.service.URLFactory;

public class StateListServiceInput extends SDHttpServiceInput {
	
	public int categoryVersion;
	
	public StateListServiceInput(String countryCode) {
		// By default this uses the stored category version, the same value that StateListService
		// compares against when it judges staleness.
		this(countryCode, SDPreferences.getInstance().getCategoryVersion());		
	}

	public StateListServiceInput(String countryCode, int categoryVersion) {
		super(countryCode);
		this.categoryVersion = categoryVersion;
	}
	
	@Override
	public String getURL() {
		return URLFactory.createURLStateList(this.countryCode, this.categoryVersion);
	}
	
	@Override
	public File getSaveFile() {
		// For the country code US, the file is xml/country_state/state_US.xml.
		return CacheStorage.getStorageFile("xml/country_state/state_" + this.countryCode + ".xml");
	}

}
