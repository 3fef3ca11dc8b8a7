/*
 * HTTP service base whose instances all share one cookie store, so cookies set by one response,
 * such as a session, are sent with later requests from any service built on it.
 */
package evvero.mobile.sdwebtrace;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

import evvero.mobile.service.SDDataOutput;
import evvero.mobile.service.SDHttpService;
import evvero.mobile.service.SDHttpServiceInput;

/**
 * Connects to server
 *
 * @param <Data> the type of the data for the returned output
 */
public class SDWebtraceHttpService<Data extends SDDataOutput> extends SDHttpService<Data> {
    private static CookieStore COOKIE_STORE;

    /**
     * Created on first use and never replaced afterwards; both constructors attach it to
     * _connection after the base constructor has run.
     */
    private static CookieStore getCookieStore() {
        if (COOKIE_STORE == null) {
            COOKIE_STORE = new BasicCookieStore();
        }

        return COOKIE_STORE;
    }

    public SDWebtraceHttpService(Class<Data> dataClass) {
        super(dataClass);

        _connection.cookieStore = getCookieStore();
    }

    public SDWebtraceHttpService(SDHttpServiceInput input, Class<Data> dataClass) {
        super(input, dataClass);

        _connection.cookieStore = getCookieStore();
    }
}
