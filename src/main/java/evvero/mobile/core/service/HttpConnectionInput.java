/*
 * Describes a request: only the URL is required; method defaults to "get", forceUpdate to false,
 * and entity, credentials, auth scope, headers and save file to null.
 */
package evvero.mobile.core.service;

import java.io.File;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;

public abstract class HttpConnectionInput {
	
	public boolean forceUpdate = false;

	public abstract String getURL();
	public String getMethodType() { return "get"; }
	public HttpEntity getRequestEntity() { return null; }
	
	public Credentials getCredentials() { return null; }
	public AuthScope getAuthScope() { return null; }
	public Header[] getHeaders() { return null; }

	public File getSaveFile() { return null; }
}
