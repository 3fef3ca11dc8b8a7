// Stand-in for the maker's renamed Apache HttpClient 4.x (san.mobile.org.apache.http), not served anywhere: only what the app uses.
package san.mobile.org.apache.http.cookie;

public interface Cookie {
	String getName();
	String getValue();
	String getPath();
}
