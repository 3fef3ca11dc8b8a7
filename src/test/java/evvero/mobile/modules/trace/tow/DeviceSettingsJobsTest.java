/*
 * Tests the alert settings of vehicle 101: the towing SMS switch on TowCarActivity and the speed
 * limit and email switch on SpeedingActivity, each change saved to the server and read back with
 * read(). setUp signs in and stores the server's current settings in before; putBack saves all of
 * them again after each test, so changed switches and limits do not reach the next test.
 * showSettingsOf101 selects 101 in the screen's device spinner and waits for its settings and a
 * following device refresh to settle. The third test uses screens that are only created, with no
 * profile.
 */
package evvero.mobile.modules.trace.tow;

import static evvero.mobile.FleetServerSupport.USER_ID;
import static evvero.mobile.FleetServerSupport.fetch;
import static evvero.mobile.FleetServerSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import evvero.mobile.FleetServerSupport;
import evvero.mobile.modules.trace.devicesettings.service.DeviceSettingsInfoService;
import evvero.mobile.modules.trace.devicesettings.service.DeviceSettingsInfoServiceInput;
import evvero.mobile.modules.trace.devicesettings.service.DeviceSettingsInfoServiceOutput;
import evvero.mobile.modules.trace.devicesettings.service.SaveDeviceSettingsService;
import evvero.mobile.modules.trace.devicesettings.service.SaveDeviceSettingsServiceInput;
import evvero.mobile.modules.trace.speeding.SpeedingActivity;
import evvero.mobile.sdwebtrace.R;
import evvero.mobile.sdwebtrace.TraceSharedDataProvider;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsJobsTest {

	/**
	 * Server settings of device 101 as read in setUp: expected initial values and the state
	 * putBack restores.
	 */
	DeviceSettingsInfoServiceOutput before;

	@Before
	public void setUp() throws Exception {
		FleetServerSupport.signIn();
		before = read();
	}

	@After
	public void putBack() throws Exception {
		DeviceSettingsInfoServiceOutput s = before;
		// The save input is rebuilt from every field of before, with USER_ID as the owner.
		fetch(new SaveDeviceSettingsService(new SaveDeviceSettingsServiceInput(101, s.towingEmail, s.towingSms,
				s.speedingLimit, s.speedingEmail, s.speedingSms, s.towingSettingEmail, s.towingSettingSms,
				s.speedingSettingEmail, s.speedingSettingSms, USER_ID)));
	}

	@Test
	public void towingSmsAlertSaved() throws Exception {
		ActivityController<TowCarActivity> controller = Robolectric.buildActivity(TowCarActivity.class).setup();
		Activity activity = controller.get();
		showSettingsOf101(activity);
		assertEquals(before.towingEmail, text(activity, R.id.button_email));
		// The towing SMS switch starts off; one click turns it on and saves.
		assertFalse(activity.findViewById(R.id.button_sms_on_off).isSelected());

		activity.findViewById(R.id.button_sms_on_off).performClick();
		// Each save shows one "Settings saved" toast; Robolectric resets the toast count for each
		// test, so the count marks how many saves have finished.
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
		// The new value is checked on the server, not only on screen.
		assertTrue(read().towingSettingSms);
		controller.pause().stop().destroy();
	}

	@Test
	public void speedingLimitSavedOnlyWithin80To200() throws Exception {
		ActivityController<SpeedingActivity> controller = Robolectric.buildActivity(SpeedingActivity.class).setup();
		Activity activity = controller.get();
		showSettingsOf101(activity);
		EditText limit = activity.findViewById(R.id.edit_text_speed_limit);
		assertEquals(String.valueOf(before.speedingLimit), limit.getText().toString());

		limit.setText("250");
		// Enter on the limit field submits it.
		limit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// 250 lies above 200, so a "Speeding Limit" alert appears and no save follows; the next
		// wait for a first toast confirms none was counted.
		assertEquals("Speeding Limit", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		limit.setText("120");
		limit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// 120 is within 80 to 200, so it is saved: the first toast.
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
		assertEquals(120, read().speedingLimit);

		// Typing the old limit back saves again, the second toast.
		limit.setText(String.valueOf(before.speedingLimit));
		limit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals(before.speedingLimit, read().speedingLimit);

		limit.setText(""); // an alert toggled with the limit cleared keeps the limit
		activity.findViewById(R.id.button_email_on_off).performClick();
		waitFor(() -> ShadowToast.shownToastCount() == 3);
		assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
		assertEquals(before.speedingLimit, read().speedingLimit);
		// The email click flipped the speeding email alert.
		assertEquals(!before.speedingSettingEmail, read().speedingSettingEmail);
		controller.pause().stop().destroy();
	}

	@Test
	public void alertScreensBeforeProfileAndSettingsLoaded() throws Exception {
		TraceSharedDataProvider.defaultDataProvider().profileInfo = null;
		// SpeedingActivity is created and destroyed without a profile to show that neither step
		// throws.
		Robolectric.buildActivity(SpeedingActivity.class).create().destroy();
		// Only create runs, so no start or resume and no settings loaded.
		ActivityController<TowCarActivity> controller = Robolectric.buildActivity(TowCarActivity.class).create();
		Activity activity = controller.get();
		activity.findViewById(R.id.button_email_on_off).performClick();
		activity.findViewById(R.id.button_sms_on_off).performClick();
		// With nothing loaded, clicks leave both switches unselected.
		assertFalse(activity.findViewById(R.id.button_email_on_off).isSelected());
		assertFalse(activity.findViewById(R.id.button_sms_on_off).isSelected());

		activity.findViewById(R.id.button_email).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) ask.findViewById(android.R.id.custom)).getChildAt(0)).setText("me@example.com");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main looper's pending tasks so the dialog's result reaches the email button.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("me@example.com", text(activity, R.id.button_email));
		controller.destroy();
	}

	/** Picks vehicle 101 in the screen's device spinner and waits for its settings. */
	static void showSettingsOf101(Activity activity) throws InterruptedException {
		Spinner spinner = activity.findViewById(R.id.spinner_device);
		for (int i = 0; i < spinner.getCount(); i++)
			if (spinner.getItemIdAtPosition(i) == 101) spinner.setSelection(i);
		// The SMS-remaining text is the sign that 101's settings have loaded.
		waitFor(() -> spinner.getSelectedItemId() == 101 && "20 free sms left".equals(text(activity, R.id.textview_sms_remain)));
		TraceSharedDataProvider provider = TraceSharedDataProvider.defaultDataProvider();
		Object listed = provider.deviceInfoList;
		provider.requestDeviceInfoUpdate(); // the screen's 10-s refresh
		// The refresh replaces deviceInfoList with a new object, so a reference comparison shows
		// it finished.
		waitFor(() -> provider.deviceInfoList != listed);
		// 100 ms of main-looper time lets work posted by the refresh run before the dialogs are
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(dialog.isShowing()); // no "Loading..." left over
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static DeviceSettingsInfoServiceOutput read() throws InterruptedException {
		// Only device 101 is asked for, so child 0 is its settings.
		return fetch(new DeviceSettingsInfoService(new DeviceSettingsInfoServiceInput(101, USER_ID))).getChildAtIndex(0);
	}
}
