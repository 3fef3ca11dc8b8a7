// Stand-in for the maker's renamed Apache HttpClient 4.x (san.mobile.org.apache.http), not served anywhere: only what the app uses.
package san.mobile.org.apache.http.auth;

public class AuthScope {
	private final String host;
	private final int port;

	public AuthScope(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
