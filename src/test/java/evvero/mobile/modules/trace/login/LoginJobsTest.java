/*
 * Robolectric tests of the sign-in flow: the launcher activity handing over to LoginActivity, a
 * correct submission opening MapActivity and storing the user id and credentials, and rejected
 * submissions that keep the login screen open. setUp resets FleetServerSupport and sets the shared
 * provider's userID to 0, so a sign-in left by an earlier test cannot satisfy the user-id check.
 * submit fills and clicks the real form widgets, and awaitStart reads the next started intent from
 * the activity's shadow.
 */
package evvero.mobile.modules.trace.login;

import static evvero.mobile.FleetServerSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import evvero.mobile.FleetServerSupport;
import evvero.mobile.core.SDPreferences;
import evvero.mobile.modules.map.MapActivity;
import evvero.mobile.sdwebtrace.R;
import evvero.mobile.sdwebtrace.TraceSharedDataProvider;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

	/**
	 * One-element array so the lambda given to waitFor can store the intent it finds, since a
	 * lambda cannot assign a local variable; each call overwrites it.
	 */
	private final Intent[] started = new Intent[1];

	@Before
	public void setUp() throws Exception {
		FleetServerSupport.reset();
		TraceSharedDataProvider.defaultDataProvider().userID = 0;
	}

	private Intent awaitStart(Activity activity) throws InterruptedException {
		// Robolectric's getNextStartedActivity removes the intent it returns, so the result is
		// kept in started rather than asked for a second time.
		waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	private static Activity submit(String username, String password) {
		// setup takes the activity through create, start and resume, so the form views exist
		// before they are filled.
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edit_text_username)).setText(username);
		((EditText) login.findViewById(R.id.edit_text_password)).setText(password);
		// The click starts validation and, for a filled form, the server sign-in; submit returns
		// without waiting for either.
		login.findViewById(R.id.button_login).performClick();
		return login;
	}

	@Test
	public void launcherOpensTheLoginScreenAfterTheSplash() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The launcher class comes from the manifest's launch intent rather than a fixed name, so
		// the test follows whichever activity is declared as launcher.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
		assertEquals(LoginActivity.class.getName(), awaitStart(splash).getComponent().getClassName());
	}

	@Test
	public void loginWithTheAccountOpensTheMap() throws Exception {
		Activity login = submit(FleetServerSupport.USER, FleetServerSupport.PASSWORD);
		assertEquals(MapActivity.class.getName(), awaitStart(login).getComponent().getClassName());
		// The login screen must finish itself once it has started the map.
		assertTrue(login.isFinishing());
		assertEquals(FleetServerSupport.USER_ID, TraceSharedDataProvider.defaultDataProvider().userID);
		// The empty-string default means a username that was never saved fails the comparison.
		assertEquals(FleetServerSupport.USER, SDPreferences.getInstance().getSavedUsername(""));
		assertEquals(FleetServerSupport.PASSWORD, SDPreferences.getInstance().getSavedPassword(""));
	}

	@Test
	public void emptyPasswordIsRefusedAndAWrongOneAlerted() throws Exception {
		Activity login = submit(FleetServerSupport.USER, "");
		// An empty field is rejected before any request: a toast and no alert dialog.
		assertEquals(login.getString(R.string.trace_login_empty_field_message), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		login = submit(FleetServerSupport.USER, "wrong");
		// ProgressDialog is a subclass of AlertDialog, so while the request runs the latest alert
		// is the progress dialog; the condition holds once a different dialog, the failure alert,
		// has replaced it.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.trace_login_failed_connection_dialog_title), shadowOf(alert).getTitle().toString());
		// A failed sign-in starts no activity and leaves the login screen running.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}
}
