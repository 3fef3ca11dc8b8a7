// Stand-in for the maker's renamed Apache HttpClient 4.x (san.mobile.org.apache.http), not served anywhere: only what the app uses.
package san.mobile.org.apache.http.impl.client;

import java.util.ArrayList;
import java.util.List;

import san.mobile.org.apache.http.client.CookieStore;
import san.mobile.org.apache.http.cookie.Cookie;

/** Keeps one cookie per name and path; a new one replaces the old. Thread-safe. */
public class BasicCookieStore implements CookieStore {
	private final ArrayList<Cookie> cookies = new ArrayList<Cookie>();

	public synchronized void addCookie(Cookie cookie) {
		for (int i = cookies.size() - 1; i >= 0; i--) {
			Cookie old = cookies.get(i);
			if (old.getName().equals(cookie.getName()) && String.valueOf(old.getPath()).equals(String.valueOf(cookie.getPath()))) {
				cookies.remove(i);
			}
		}
		cookies.add(cookie);
	}

	public synchronized List<Cookie> getCookies() {
		return new ArrayList<Cookie>(cookies);
	}

	public synchronized void clear() {
		cookies.clear();
	}
}
