/*
 * Drives the arm and disarm flows through MapActivity and ArmCarActivity under Robolectric. Setup
 * signs in, selects device 101 and copies the internal assets to internal storage before any
 * activity starts. The online test walks map, vehicle picker, arm screen, confirmation, result
 * back to the map, then disarm. Along the way it checks the SDPreferences arm record and which map
 * button is shown. The offline tests clear the active network and read the outgoing SMS from
 * ShadowSmsManager. The last test checks that the email saved from the arm screen is sent with the
 * in-memory profile's postal code.
 */
package evvero.mobile.modules.trace.armcar;

import static evvero.mobile.FleetServerSupport.USER_ID;
import static evvero.mobile.FleetServerSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import evvero.mobile.FleetServerSupport;
import evvero.mobile.core.SDPreferences;
import evvero.mobile.core.security.MD5Tools;
import evvero.mobile.core.storage.AssetsUtil;
import evvero.mobile.core.storage.InternalStorage;
import evvero.mobile.gis.maps.MapView;
import evvero.mobile.modules.map.MapActivity;
import evvero.mobile.modules.trace.geofence.service.GeofenceListService;
import evvero.mobile.modules.trace.geofence.service.GeofenceListServiceInput;
import evvero.mobile.modules.trace.geofence.service.GeofenceListServiceOutput;
import evvero.mobile.modules.trace.profile.service.ProfileUserEditService;
import evvero.mobile.modules.trace.profile.service.ProfileUserEditServiceInput;
import evvero.mobile.modules.trace.profile.service.ProfileUserService;
import evvero.mobile.modules.trace.profile.service.ProfileUserServiceInput;
import evvero.mobile.modules.trace.profile.service.ProfileUserServiceOutput;
import evvero.mobile.sdwebtrace.R;
import evvero.mobile.sdwebtrace.TraceSharedDataProvider;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArmCarJobsTest {

	/**
	 * Set by each test before mapView is used.
	 */
	private ActivityController<MapActivity> map;

	@Before
	public void setUp() throws Exception {
		FleetServerSupport.signIn().selectedMenuDeviceID = 101;
		AssetsUtil.copy("internal", InternalStorage.getStorageDirectory(), true);
	}

	private View mapView(int id) {
		return map.get().findViewById(id);
	}

	/** The alert with that title once it shows (callbacks of other screens may show theirs after it). */
	private static AlertDialog confirmLatest(String title) throws Exception {
		// A one-element array lets the lambda record its result, since a captured local must be
		// effectively final. The loop keeps the last matching dialog in the shown list, and
		// found[0] is never cleared once set.
		AlertDialog[] found = new AlertDialog[1];
		waitFor(() -> {
			for (Dialog dialog : ShadowDialog.getShownDialogs())
				if (dialog instanceof AlertDialog && dialog.isShowing()
						&& title.equals(shadowOf((AlertDialog) dialog).getTitle().toString()))
					found[0] = (AlertDialog) dialog;
			return found[0] != null;
		});
		return found[0];
	}

	@Test
	public void armThenDisarmFromTheMap() throws Exception {
		TraceSharedDataProvider provider = TraceSharedDataProvider.defaultDataProvider();
		provider.selectedMenuDeviceID = -2; // first sign-in: no vehicle chosen, none listed yet
		provider.deviceInfoList = null;
		map = Robolectric.buildActivity(MapActivity.class).setup();
		// The map preset and the device list both arrive asynchronously; nothing below can run
		// before both are present.
		waitFor(() -> ((MapView) mapView(R.id.MapView)).getPreset() != null && provider.deviceInfoList != null);
		assertEquals(View.GONE, mapView(R.id.button_disarm_car).getVisibility());
		mapView(R.id.button_arm_car).performClick();
		// The picker is taken to list vehicles in deviceInfoList order, so the index of device 101
		// there is the item clicked. If 101 is absent, get throws.
		int index = 0;
		while (provider.deviceInfoList.get(index).deviceID != 101) index++;
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index); // the vehicle asked for
		// Robolectric records the started activity but does not run it. The test pauses the map
		// and builds ArmCarActivity from the captured intent, mirroring a screen switch.
		ShadowActivity.IntentForResult started = shadowOf(map.get()).getNextStartedActivityForResult();
		map.pause();
		ActivityController<ArmCarActivity> arm = Robolectric.buildActivity(ArmCarActivity.class, started.intent).setup();
		assertEquals("SGX 1234 A", ((TextView) arm.get().findViewById(R.id.textview_title)).getText().toString());
		TextView description = arm.get().findViewById(R.id.textview_description);
		// Waits until the description is laid out at full height before its text is compared.
		waitFor(() -> description.getLayout() != null && description.getHeight() >= description.getLayout().getHeight());
		String range = description.getText().toString();
		arm.get().findViewById(R.id.button_submit).performClick();
		confirmLatest("Arm Car").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming must store a local arm record for user and device 101.
		assertNotNull(SDPreferences.getInstance().getArmCarInfo(USER_ID, 101, null));
		GeofenceListServiceOutput armed = null;
		// The last zone of device 101 whose name starts with "Arm car" supplies the radius that
		// the description must quote. If none matches, armed stays null and the assertion throws.
		for (GeofenceListServiceOutput g : FleetServerSupport.fetch(new GeofenceListService(new GeofenceListServiceInput(101))).childs)
			if (g.geofenceName.startsWith("Arm car")) armed = g;
		assertEquals("If car moves " + armed.radius + " meters from my current location, alert me by:", range);

		// Hands the arm screen's result code and intent to the map as onActivityResult would, then
		// resumes it so the buttons are refreshed.
		shadowOf(map.get()).receiveResult(started.intent, shadowOf(arm.get()).getResultCode(), shadowOf(arm.get()).getResultIntent());
		map.resume();
		assertEquals(View.VISIBLE, mapView(R.id.button_disarm_car).getVisibility());
		assertEquals(View.GONE, mapView(R.id.button_arm_car).getVisibility());

		mapView(R.id.button_disarm_car).performClick();
		// Confirms the disarm, then waits for the "Un-arm Car" alert to report Success before
		// checking that the local record is gone.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Success", shadowOf(confirmLatest("Un-arm Car")).getMessage().toString());
		assertNull(SDPreferences.getInstance().getArmCarInfo(USER_ID, 101, null));
		assertEquals(View.VISIBLE, mapView(R.id.button_arm_car).getVisibility());
		arm.destroy();
		map.pause().stop().destroy();
	}

	@Test
	public void disarmOfflineSendsTheSmsCommand() throws Exception {
		// A local arm record for device 101 makes the map offer disarm without asking the server.
		// The "0" and the phone number are passed as they stand.
		SDPreferences.getInstance().setArmCar(USER_ID, 101, 103.8, 1.3, "0", "+6591234567");
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app treat itself as offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		map = Robolectric.buildActivity(MapActivity.class).setup();
		mapView(R.id.button_disarm_car).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main-looper work queued by the confirmation so the SMS is sent before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("+6500000000", sms.getDestinationAddress());
		// The text is the command "DISARM 101 1001" after a WEBTRACE prefix, followed by the MD5
		// of a fixed phrase ending in that same command.
		assertEquals("WEBTRACE DISARM 101 1001 " + MD5Tools.md5("SD SMS to disarm | DISARM 101 1001"), sms.getText());
		map.pause().stop().destroy();
	}

	@Test
	public void armOfflineBeforeTheProfileLoaded() throws Exception {
		// With no profile and no network, arming must still produce an SMS using only the email
		// typed here.
		TraceSharedDataProvider.defaultDataProvider().profileInfo = null;
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		ActivityController<ArmCarActivity> arm = Robolectric.buildActivity(ArmCarActivity.class).setup();
		arm.get().findViewById(R.id.button_email).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) ask.findViewById(android.R.id.custom)).getChildAt(0)).setText("me@example.com");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		arm.get().findViewById(R.id.button_submit).performClick();
		String sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
		// The SMS text is passed as the failure message so a mismatch shows what was sent.
		assertTrue(sms, sms.startsWith("WEBTRACE ARM ") && sms.contains(" 101 1001 me@example.com "));
		arm.destroy();
	}

	@Test
	public void emailEnteredOnArmKeepsTheProfilesPostalCode() throws Exception {
		// Keeps the server's postal code and email for restoring, then changes only the in-memory
		// postal code. The saved profile can then show which value the edit sent.
		ProfileUserServiceOutput profile = TraceSharedDataProvider.defaultDataProvider().profileInfo;
		String postalCode = profile.postalCode, email = profile.email;
		profile.postalCode = "018956";
		ActivityController<ArmCarActivity> arm = Robolectric.buildActivity(ArmCarActivity.class).setup();
		arm.get().findViewById(R.id.button_email).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) ask.findViewById(android.R.id.custom)).getChildAt(0)).setText("me@example.com");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The toast marks the end of the asynchronous profile save.
		waitFor(() -> "Settings saved".equals(ShadowToast.getTextOfLatestToast()));
		ProfileUserServiceOutput saved = FleetServerSupport.fetch(new ProfileUserService(new ProfileUserServiceInput())).getChildAtIndex(0);
		assertEquals("018956", saved.postalCode);
		assertEquals("me@example.com", saved.email);
		// Restores the original postal code and email on the server.
		FleetServerSupport.fetch(new ProfileUserEditService(new ProfileUserEditServiceInput(saved.companyName, saved.country,
				saved.address, postalCode, saved.officePhone, saved.mobilePhone, email, saved.mapID, saved.longitude,
				saved.latitude, saved.x, saved.y)));
		arm.destroy();
	}
}
