// Stand-in for the maker's renamed Apache HttpClient 4.x (san.mobile.org.apache.http), not served anywhere: only what the app uses.
package san.mobile.org.apache.http.impl.cookie;

import san.mobile.org.apache.http.cookie.Cookie;

public class BasicClientCookie implements Cookie {
	private final String name;
	private final String value;
	private String path;

	public BasicClientCookie(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
