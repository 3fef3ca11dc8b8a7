/*
 * Request for the country list. The category version goes into the URL and defaults to the stored
 * one, and the response is saved to one fixed cache file.
 */
package evvero.mobile.service.countrylist;

import java.io.File;

import evvero.mobile.core.SDPreferences;
import evvero.mobile.core.storage.CacheStorage;
import evvero.mobile.service.SDHttpServiceInput;
import evvero.mobile.service.URLFactory;

public class CountryListServiceInput extends SDHttpServiceInput {
	
	public int categoryVersion;
	
	public CountryListServiceInput() {
		// The stored category version is read only at construction, so later changes to the
		// preferences do not affect this input.
		this(SDPreferences.getInstance().getCategoryVersion());
	}
	
	public CountryListServiceInput(int categoryVersion) {
		this.categoryVersion = categoryVersion;
	}
	
	@Override
	public String getURL() {
		return URLFactory.createURLCountryList(this.categoryVersion);
	}
	
	@Override
	public File getSaveFile() {
		return CacheStorage.getStorageFile("xml/country_state/country_list.xml");
	}

}
