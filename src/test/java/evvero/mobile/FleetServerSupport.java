package evvero.mobile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import evvero.mobile.core.SDPreferences;
import evvero.mobile.core.service.HttpServiceListener;
import evvero.mobile.modules.trace.login.service.LoginService;
import evvero.mobile.modules.trace.login.service.LoginServiceInput;
import evvero.mobile.sdwebtrace.SDWebtraceHttpService;
import evvero.mobile.sdwebtrace.TraceSharedDataProvider;
import evvero.mobile.service.SDDataOutput;
import evvero.mobile.service.SDHttpService;
import evvero.mobile.service.SDHttpServiceOutput;
import server.FleetServer;

/**
 * Shared setup of tests that reach the stand-in fleet server (stubs/server) through the app's services.
 * The server runs once per JVM and keeps its state: a test that changes data puts it back.
 */
public final class FleetServerSupport {

	public static final String USER = "demo";
	public static final String PASSWORD = "demo1234";
	public static final int USER_ID = 1001;

	private static FleetServer server;

	/** For @Before: server up as the HTTP proxy, fresh SDPreferences, no session cookie. */
	public static void reset() throws Exception {
		if (server == null) server = FleetServer.startAsProxy();
		clearStatic(SDPreferences.class, "_instance");
		clearStatic(SDWebtraceHttpService.class, "COOKIE_STORE");
	}

	private static void clearStatic(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	/** Idles the main looper (where the callbacks arrive) until done; fails after 10 s. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("no callback within 10 s");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** What reached a service's listener. */
	public static class Call<D> implements HttpServiceListener<SDHttpServiceOutput<D>> {
		public SDHttpServiceOutput<D> output;
		public Exception failure;
		public boolean aborted;

		public void onSuccess(SDHttpServiceOutput<D> output) { this.output = output; }
		public void onFailed(Exception e) { failure = e; }
		public void onAborted(Exception e) { aborted = true; }
		public void onProgress(int percent) {}

		public boolean ended() {
			return output != null || failure != null || aborted;
		}

		public SDHttpServiceOutput<D> await() throws InterruptedException {
			waitFor(this::ended);
			assertNull(failure);
			assertNotNull(output);
			return output;
		}
	}

	public static <D extends SDDataOutput> Call<D> listen(SDHttpService<D> service) {
		Call<D> call = new Call<D>();
		service.setListener(call);
		return call;
	}

	/** Runs the service as a screen does (executeAsync on the main thread) and returns its successful output. */
	public static <D extends SDDataOutput> SDHttpServiceOutput<D> fetch(SDHttpService<D> service) throws InterruptedException {
		Call<D> call = listen(service);
		service.executeAsync();
		return call.await();
	}

	/**
	 * The state that LoginActivity leaves (for the screens' tests): logged in as the demo account, credentials saved,
	 * a fresh shared data provider with the user, its profile and its devices loaded.
	 */
	public static TraceSharedDataProvider signIn() throws Exception {
		reset();
		Field instance = TraceSharedDataProvider.class.getDeclaredField("instance");
		instance.setAccessible(true);
		TraceSharedDataProvider earlier = (TraceSharedDataProvider) instance.get(null);
		if (earlier != null) earlier.abortDeviceInfoUpdateTimer(); // an earlier test's screens may have left it running
		instance.set(null, null);
		login();
		SDPreferences.getInstance().saveLogin(USER, PASSWORD);
		TraceSharedDataProvider provider = TraceSharedDataProvider.defaultDataProvider();
		provider.userID = USER_ID;
		provider.requestProfileInfoUpdate();
		provider.requestDeviceInfoUpdate();
		waitFor(() -> provider.profileInfo != null && provider.deviceInfoList != null && !provider.deviceInfoList.isEmpty());
		return provider;
	}

	/** Logs in as the demo account; the session cookie lands in the shared cookie store. */
	public static void login() throws InterruptedException {
		assertTrue(fetch(new LoginService(new LoginServiceInput(USER, PASSWORD))).getChildAtIndex(0).result);
	}
}
