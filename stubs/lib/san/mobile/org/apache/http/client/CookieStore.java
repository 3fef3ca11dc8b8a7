// Stand-in for the maker's renamed Apache HttpClient 4.x (san.mobile.org.apache.http), not served anywhere: only what the app uses.
package san.mobile.org.apache.http.client;

import java.util.List;

import san.mobile.org.apache.http.cookie.Cookie;

public interface CookieStore {
	void addCookie(Cookie cookie);
	List<Cookie> getCookies();
	void clear();
}
