/*
 * Runs a screen for arming a tracked car: it centres a map on the selected device and lets the
 * user pick an alert distance by zooming. The user also toggles and edits an email and phone
 * contact. On submit, a connection check made once at start-up decides the route. When online, a
 * geofence request goes out through an HTTP service; when offline, a signed text is built and sent
 * as an SMS. Either success stores the arm settings in SDPreferences and, once the user confirms,
 * returns the map centre as the activity result. Contact edits are pushed back to the shared
 * profile through a separate profile-edit call.
 */
package evvero.mobile.modules.trace.armcar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import evvero.mobile.core.SDPreferences;
import evvero.mobile.core.SMSManager;
import evvero.mobile.core.security.MD5Tools;
import evvero.mobile.core.ui.FillRatioRelativeLayout;
import evvero.mobile.core.ui.LockableScrollView;
import evvero.mobile.gis.maps.MapView;
import evvero.mobile.gis.maps.MapView.OnDragListener;
import evvero.mobile.gis.maps.MapView.OnFinishUpdateMapListener;
import evvero.mobile.gis.maps.configs.MapPresetCollection;
import evvero.mobile.gis.maps.configs.MapPresetCollection.OnLoadPresetCompleteListener;
import evvero.mobile.modules.trace.device.service.DeviceListServiceOutput;
import evvero.mobile.modules.trace.devicesettings.service.DeviceSettingsInfoService;
import evvero.mobile.modules.trace.devicesettings.service.DeviceSettingsInfoServiceInput;
import evvero.mobile.modules.trace.devicesettings.service.DeviceSettingsInfoServiceOutput;
import evvero.mobile.modules.trace.geofence.service.GeofenceSmsApiAddService;
import evvero.mobile.modules.trace.geofence.service.GeofenceSmsApiAddServiceInput;
import evvero.mobile.modules.trace.geofence.service.GeofenceSmsApiAddServiceOutput;
import evvero.mobile.modules.trace.profile.service.ProfileUserEditService;
import evvero.mobile.modules.trace.profile.service.ProfileUserEditServiceInput;
import evvero.mobile.modules.trace.profile.service.ProfileUserEditServiceOutput;
import evvero.mobile.sdwebtrace.R;
import evvero.mobile.sdwebtrace.SDBlackboard;
import evvero.mobile.sdwebtrace.TraceSharedDataProvider;
import evvero.mobile.service.Reachability;
import evvero.mobile.service.SDHttpServiceOutput;

/**
 * Contact values and the on/off toggles live only in the buttons' text and selected state, which
 * the submit, SMS and save steps all read back.
 */
public class ArmCarActivity extends Activity {

	private TextView mTitleLabel, mRangeLabel, mSmsRemainLabel;
	private Button mBackButton, mCarPositionButton, mZoomInButton,
			mZoomOutButton, mEmailButton, mEmailOnOffButton, mSmsButton,
			mSmsOnOffButton, mSubmitButton;

	/**
	 * Read once in initLayout and never refreshed, so both the submit button label and the online
	 * or SMS route are fixed for the life of the screen.
	 */
	private boolean isOnline;
	private FillRatioRelativeLayout mMapLayout;
	private MapView mMapView;
	private LockableScrollView mScrollView;
	/**
	 * Distance in map-layout pixels that is multiplied by the map scale to give the alert
	 * distance. The default of 70 matches the layout formula only for a 160-pixel-high layout
	 * until the first layout pass replaces it.
	 */
	private int mDistanceRadius = 70;
	private GeofenceSmsApiAddService mArmCarService;
	private ProfileUserEditService mProfileEditService;
	private DeviceSettingsInfoService mDeviceSettingsInfoService;
	private TraceSharedDataProvider mSharedDataProvider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trace_arm_car);
		initialize();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	private void initialize() {

		initLayout();
		initData();
		initEvent();

	}

	private void initLayout() {

		mTitleLabel = (TextView) findViewById(R.id.textview_title);
		mBackButton = (Button) findViewById(R.id.button_back);

		mScrollView = (LockableScrollView) findViewById(R.id.scrollview_content);

		mMapLayout = (FillRatioRelativeLayout) findViewById(R.id.layout_map);
		// The layout height is only known after the first layout pass, so the radius is derived
		// from inside a global-layout callback.
		final ViewTreeObserver treeObserver = mMapLayout.getViewTreeObserver();
		treeObserver.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				ViewTreeObserver observer = mMapLayout.getViewTreeObserver();
				// Removing the listener first makes the calculation run once; left attached, it
				// would rerun on every later layout pass of the tree.
				observer.removeGlobalOnLayoutListener(this);

				// Scales the 70-per-160 ratio to the real height. For example, a 320-pixel layout
				// gives round(320 / 160 * 70) = 140, and the label is refreshed straight away with
				// that value.
				mDistanceRadius = Math.round(((float) mMapLayout
						.getHeight()) / 160f * 70f);
				calculateCarDistance();
			}
		});

		mMapView = (MapView) findViewById(R.id.view_mapview);

		// The map's built-in controls are hidden because this screen supplies its own zoom buttons
		// and a car-position button.
		mMapView.getZoomInButton().setVisibility(View.GONE);
		mMapView.getZoomOutButton().setVisibility(View.GONE);
		mMapView.getGpsButton().setVisibility(View.GONE);

		mCarPositionButton = (Button) findViewById(R.id.ButtonCarPosition);

		mZoomInButton = (Button) findViewById(R.id.button_zoom_in);
		mZoomOutButton = (Button) findViewById(R.id.button_zoom_out);

		mRangeLabel = (TextView) findViewById(R.id.textview_description);

		mEmailButton = (Button) findViewById(R.id.button_email);
		mEmailOnOffButton = (Button) findViewById(R.id.button_email_on_off);
		mSmsButton = (Button) findViewById(R.id.button_sms);
		mSmsOnOffButton = (Button) findViewById(R.id.button_sms_on_off);

		mSmsRemainLabel = (TextView) findViewById(R.id.textview_sms_remain);

		mSubmitButton = (Button) findViewById(R.id.button_submit);

		isOnline = Reachability.isOnline(this);

		// Offline, the submit label gains a second line, which formatString styles separately from
		// the first.
		if (!isOnline) {
			String okLabel = getResources().getString(
					R.string.trace_arm_car_ok_label);
			mSubmitButton
					.setText(formatString(okLabel
							+ "\nA SMS will be sent to your car GPS"));
		}

		mEmailOnOffButton.setSelected(true);
		mSmsOnOffButton.setSelected(true);

	}

	/**
	 * Styles everything from the first newline to the end with the second-line appearance. Callers
	 * must pass text that contains a newline; otherwise indexOf returns -1 and the span start is
	 * invalid.
	 */
	private Spannable formatString(String str) {

		int startSpan = str.indexOf("\n");
		int endSpan = str.length();

		Spannable spanString = new SpannableString(str);
		spanString.setSpan(
				new TextAppearanceSpan(this,
						R.style.TraceArmCarSubmitButtonSecondLine), startSpan,
				endSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return spanString;
	}

	private void initData() {

		Intent intent = getIntent();
		// Falls back to a fixed title when the launching intent carries no "title" extra.
		String title = intent.getStringExtra("title");
		if (title != null) {
			mTitleLabel.setText(title);
		} else {
			mTitleLabel.setText("Arm Car");
		}

		mSharedDataProvider = TraceSharedDataProvider.defaultDataProvider();

		// Prefills the contact buttons from the shared profile; a missing profile or null field
		// leaves the layout's default button text in place.
		if (mSharedDataProvider.profileInfo != null) {
			if (mSharedDataProvider.profileInfo.email != null) {
				mEmailButton.setText(mSharedDataProvider.profileInfo.email);
			}
			if (mSharedDataProvider.profileInfo.mobilePhone != null) {
				mSmsButton.setText(mSharedDataProvider.profileInfo.mobilePhone);
			}
		}

		MapPresetCollection.loadOfflineInBackground(new OnLoadPresetCompleteListener() {

			@Override
			public void onLoadPresetFailed() {
				// Do nothing
			}

			@Override
			public void onLoadPresetComplete(MapPresetCollection collection) {

				// Only the first preset of the loaded collection is used, and it is also stored on
				// SDBlackboard for other code. A load failure leaves the map without a preset.
				SDBlackboard.preset = collection.get(0);
				mMapView.setPreset(SDBlackboard.preset);

				// Centres on the device whose ID equals the selected menu device ID, at the map's
				// best scale. If no device matches, the map is not moved.
				for (DeviceListServiceOutput deviceInfo : mSharedDataProvider.deviceInfoList) {
					if (mSharedDataProvider.selectedMenuDeviceID == deviceInfo.deviceID) {
						mMapView.goToAnimate(deviceInfo.longitude,
								deviceInfo.latitude, mMapView.getBestScale(),
								false);
						break;
					}
				}
			}

		});

		// Runs last, after mSharedDataProvider has been assigned above, because it reads the
		// selected device and user IDs from it.
		downloadDeviceNotification();
	}

	private void initEvent() {

		mMapView.setOnAfterUpdateListener(new OnFinishUpdateMapListener() {

			@Override
			public void onFinishUpdateMap(MapView mapView) {

				// After each map update, the custom zoom buttons follow the level ordinal: zoom-in
				// is disabled at 12 or above and zoom-out at 0 or below. The distance label is
				// then recomputed because the scale may have changed.
				int levelOrdinal = mMapView.getCurrentLevelOrdinal();
				if (levelOrdinal >= 12) {
					mZoomInButton.setEnabled(false);
				} else {
					mZoomInButton.setEnabled(true);
				}

				if (levelOrdinal <= 0) {
					mZoomOutButton.setEnabled(false);
				} else {
					mZoomOutButton.setEnabled(true);
				}

				calculateCarDistance();
			}

		});

		mMapView.setOnDragListener(new OnDragListener() {

			@Override
			public void onStartDrag(MapView mapView) {
				// Do nothing.
			}

			@Override
			public void onEndDrag(MapView mapView) {
				// Do nothing.
			}
		});

		mMapView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// While a finger is down on the map the enclosing scroll view stops scrolling,
					// so a drag pans the map instead of the page. Returning false still lets the
					// MapView handle the touch.
					mScrollView.setScrollingEnabled(false);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					mScrollView.setScrollingEnabled(true);
					break;
				}
				return false;
			}
		});

		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});

		mCarPositionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				for (DeviceListServiceOutput deviceInfo : mSharedDataProvider.deviceInfoList) {
					if (mSharedDataProvider.selectedMenuDeviceID == deviceInfo.deviceID) {
						// Recentres on the selected device but keeps the current mapScale, so the
						// chosen alert distance does not change.
						mMapView.goToAnimate(deviceInfo.longitude,
								deviceInfo.latitude, mMapView.mapScale, true);
						break;
					}
				}
			}
		});

		mZoomInButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				mMapView.zoomIn();

				// Checked right after zoomIn, so zoom-in is disabled as soon as the new level is
				// 11 or more; a zoom-in always makes zoom-out usable again.
				if (mMapView.getCurrentLevelOrdinal() >= 11) {
					mZoomInButton.setEnabled(false);
				}
				mZoomOutButton.setEnabled(true);
			}

		});

		mZoomOutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				mMapView.zoomOut();

				// Mirrors zoom-in: once the level after zoomOut is 1 or less, zoom-out is
				// disabled, and zoom-in is re-enabled.
				if (mMapView.getCurrentLevelOrdinal() <= 1) {
					mZoomOutButton.setEnabled(false);
				}
				mZoomInButton.setEnabled(true);
			}

		});

		mEmailButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				createDialogWithTextView(mEmailButton, "Input your email",
						mEmailButton.getText().toString());
			}
		});

		mSmsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				createDialogWithTextView(mSmsButton, "Input your phone",
						mSmsButton.getText().toString());
			}
		});

		mEmailOnOffButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// The selected state is the on/off flag for email alerts; submit, SMS text and
				// save all send "0" for the email when it is off.
				mEmailOnOffButton.setSelected(!mEmailOnOffButton.isSelected());

			}
		});

		mSmsOnOffButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				mSmsOnOffButton.setSelected(!mSmsOnOffButton.isSelected());
			}
		});

		mSubmitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				armCarButtonClicked();
			}
		});
	}

	/**
	 * The title string also chooses the mode. "Input your email" gives a text field with email
	 * validation, and any other title gives the numeric phone layout with a "+" prefix label.
	 * Callers must pass exactly one of the two literal titles used below.
	 */
	private void createDialogWithTextView(final Button button,
			final String title, String initialText) {

		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);

		TextView label = new TextView(this);
		label.setText("+");
		label.setTextColor(Color.parseColor("#FFFFFF"));
		label.setWidth(50);

		final EditText input = new EditText(this);
		// If it's phone dialog
		if (title.equals("Input your phone")) {

			// Phone input is capped at 20 characters; email input has no length cap.
			input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					20) });
		}
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:

					// Check if email pattern is valid
					if (title.equals("Input your email")
							&& !validEmail(input.getText().toString())) {
						final AlertDialog warningDialog = new AlertDialog.Builder(
								ArmCarActivity.this).create();
						warningDialog.setTitle(title);
						warningDialog.setMessage("Invalid email");
						warningDialog.setButton(AlertDialog.BUTTON_POSITIVE,
								"OK", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										warningDialog.dismiss();
									}
								});
						warningDialog.show();
						break;
					}

					// The button text is updated even when there is no profile; only the profile
					// write and server update are skipped when profileInfo is null.
					button.setText(input.getText().toString());
					if (mSharedDataProvider.profileInfo == null) {
						break;
					}

					if (title.equals("Input your email")) {
						mSharedDataProvider.profileInfo.email = input.getText()
								.toString();
					} else {
						mSharedDataProvider.profileInfo.mobilePhone = input
								.getText().toString();
					}

					// Runs only after the matching profile field has been overwritten, so the
					// request carries the newly entered value.
					updateProfileInfo();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.setTitle(title)
				.setPositiveButton("OK", dialogClickListener)
				.setNegativeButton("Cancel", dialogClickListener).create();

		// Email mode puts the bare field in the dialog; phone mode puts the "+" label and the
		// field side by side in the horizontal layout.
		if (title.equals("Input your email")) {
			linearLayout.removeView(input);
			input.setInputType(InputType.TYPE_CLASS_TEXT);
			input.setText(initialText);

			dialog.setView(input, 10, 0, 10, 0);
		} else {
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			input.setText(initialText);

			linearLayout.addView(label);
			linearLayout.addView(input);

			dialog.setView(linearLayout, 10, 0, 10, 0);
		}

		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {

				if (hasFocus) {
					// Forces the soft keyboard open while the field has focus, since a dialog does
					// not always show it on its own.
					dialog.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}

			}
		});

		dialog.show();

	}

	private boolean validEmail(String email) {
		String regEx = "\\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}\\b";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(email);
		return m.find();
	}

	private void armCarButtonClicked() {

		// At least one of email or SMS must be switched on; otherwise a warning is shown and
		// nothing is sent.
		if (!mEmailOnOffButton.isSelected() && !mSmsOnOffButton.isSelected()) {
			final AlertDialog warningDialog = new AlertDialog.Builder(
					ArmCarActivity.this).create();
			warningDialog.setTitle("No contact selected");
			warningDialog
					.setMessage("Please enable email or sms alert to continue");
			warningDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							warningDialog.dismiss();
						}
					});
			warningDialog.show();
			return;
		}

		if (this.isOnline) {

			String emailString;
			if (mEmailOnOffButton.isSelected()) {
				emailString = mEmailButton.getText().toString();
			} else {
				// A disabled channel is sent as the literal "0" rather than left empty.
				emailString = "0";
			}

			String phoneString;
			if (mSmsOnOffButton.isSelected()) {
				phoneString = mSmsButton.getText().toString();
			} else {
				phoneString = "0";
			}

			// The request carries the device ID, user ID, phone, email, alert distance and the map
			// centre's longitude and latitude, taken at the moment of submission.
			mArmCarService = new GeofenceSmsApiAddService(
					new GeofenceSmsApiAddServiceInput(
							mSharedDataProvider.selectedMenuDeviceID,
							mSharedDataProvider.userID, phoneString,
							emailString, calculateDistanceInMeter(),
							mMapView.center.longitude, mMapView.center.latitude)) {

				@Override
				public void onSuccess(
						SDHttpServiceOutput<GeofenceSmsApiAddServiceOutput> output) {

					// Only the first child is read; an empty result shows no dialog at all.
					if (output.getChildSize() > 0) {
						GeofenceSmsApiAddServiceOutput armCarData = output
								.getChildAtIndex(0);
						// Settings are saved locally only when the server reports success.
						if (armCarData.result) {
							// Store in SharedPreference
							showAlert(true, null);
							saveArmCarInfo();
						} else {
							showAlert(false, "no data available");
						}
					}
				}

				@Override
				public void onFailed(Exception exception) {

					showAlert(false, exception.getMessage());
				}
			};

			mArmCarService.executeAsync();
		} else {

			sendSms(generateArmCarSMSText());
		}
	}

	private void sendSms(String message) {

		// Success and failure of the send come back through the SMSManager callbacks, which reuse
		// the same alert and save steps as the online route.
		new SMSManager(this) {
			@Override
			public void onSuccess() {

				showAlert(true, null);
				saveArmCarInfo();
			}

			@Override
			public void onFailed() {

				showAlert(false, "failed to send sms");
			}
		}.send("+6500000000", message);
	}

	/**
	 * Failure shows the given message or a default text and stays on the screen. Success only
	 * finishes the activity when its OK button is pressed.
	 */
	private void showAlert(boolean success, String message) {
		if (!success) {
			AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle("Arm Car");
			if (message != null) {
				dialog.setMessage(message);
			} else {
				dialog.setMessage("Failed, please try again...");
			}

			dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();
						}

					});

			dialog.show();
		} else {
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle("Arm Car");
			dialog.setMessage("Your car will be armed once you receive our confirmation SMS");

			dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface,
								int which) {

							dialog.dismiss();

							// The map centre is read at this point, so it is the current centre
							// rather than a copy taken at submission.
							returnIntent(mMapView.center.longitude,
									mMapView.center.latitude);
						}
					});
			dialog.show();
		}
	}

	/**
	 * Builds the offline message as a fixed header followed by space-separated longitude,
	 * latitude, distance, device ID, user ID, email and phone. An MD5 of a fixed prefix plus those
	 * same fields is then appended without a separator. For example, 10.5, 20.25, 1400, device 5,
	 * user 9, email off and phone 12345 give the data "10.5 20.25 1400 5 9 0 12345".
	 */
	private String generateArmCarSMSText() {

		String emailString;
		if (mEmailOnOffButton.isSelected()) {
			emailString = mEmailButton.getText().toString();
		} else {
			emailString = "0";
		}

		String phoneString;
		if (mSmsOnOffButton.isSelected()) {
			phoneString = mSmsButton.getText().toString();
		} else {
			phoneString = "0";
		}

		String messageText = "WEBTRACE ARM ";

		// Uses the same distance formula as the online request and the on-screen label, so all
		// three agree.
		int distanceInMeter = calculateDistanceInMeter();

		String dataString = mMapView.center.longitude + " ";
		dataString += mMapView.center.latitude + " ";
		dataString += distanceInMeter + " ";
		dataString += mSharedDataProvider.selectedMenuDeviceID + " ";
		dataString += mSharedDataProvider.userID + " ";
		dataString += emailString + " ";
		dataString += phoneString;

		messageText += dataString;

		String md5OriginalString = "SD SMS to arm | ARM ";
		String md5String = MD5Tools.md5(md5OriginalString + dataString);
		messageText += md5String;

		return messageText;
	}

	private int calculateDistanceInMeter() {

		// Pixel radius times the map scale, rounded. For example, a radius of 140 at mapScale 10
		// gives 1400, which the label shows as 1.4 km.
		return (int) Math.round(mDistanceRadius * mMapView.mapScale);
	}

	private void calculateCarDistance() {

		// Show car distance in "x meters" or "y km"
		int distanceInMeter = calculateDistanceInMeter();

		String text;
		// At 1000 or more the value is shown in km with a fraction (1400 gives "1.4 km"); below
		// that it is shown as whole meters. Html.fromHtml turns the <b> tags into bold text.
		if (distanceInMeter >= 1000) {

			float distanceInKiloMeter = (float) (distanceInMeter / 1000.0);

			text = "If car moves <b>" + distanceInKiloMeter
					+ " km</b> from my current location, alert me by:";

		} else {
			text = "If car moves <b>" + distanceInMeter
					+ " meters</b> from my current location, alert me by:";
		}

		CharSequence styledText = Html.fromHtml(text);

		mRangeLabel.setText(styledText);
	}

	private void saveArmCarInfo() {

		// Repeats the "0" rule used for the request and the SMS text, so the stored values match
		// what was sent.
		String emailString;
		if (mEmailOnOffButton.isSelected()) {
			emailString = mEmailButton.getText().toString();
		} else {
			emailString = "0";
		}

		String phoneString;
		if (mSmsOnOffButton.isSelected()) {
			phoneString = mSmsButton.getText().toString();
		} else {
			phoneString = "0";
		}

		SDPreferences sdpref = SDPreferences.getInstance();
		// Stored against both the user ID and the selected device ID, together with the map centre
		// at the time of saving.
		sdpref.setArmCar(mSharedDataProvider.userID,
				mSharedDataProvider.selectedMenuDeviceID,
				mMapView.center.longitude, mMapView.center.latitude,
				emailString, phoneString);
	}

	private void returnIntent(double longitude, double latitude) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("longitude", longitude);
		returnIntent.putExtra("latitude", latitude);

		// The result is set before finish so the caller receives the coordinates; finish also
		// plays the slide-out animation from the override above.
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	private void downloadDeviceNotification() {

		int deviceID = mSharedDataProvider.selectedMenuDeviceID;

		// The cached SMS limit is shown at once, and the label is then refreshed when the settings
		// call returns.
		int smsRemain = mSharedDataProvider.getDeviceSmsLimit();
		mSmsRemainLabel.setText(smsRemain + " free sms left");

		mDeviceSettingsInfoService = new DeviceSettingsInfoService(
				new DeviceSettingsInfoServiceInput(deviceID,
						mSharedDataProvider.userID)) {

			@Override
			public void onSuccess(
					SDHttpServiceOutput<DeviceSettingsInfoServiceOutput> output) {

				if (output.getChildSize() > 0) {
					DeviceSettingsInfoServiceOutput data = output
							.getChildAtIndex(0);
					// The fetched limit is written back to the shared provider, so later screens
					// see the refreshed count.
					mSharedDataProvider.updateDeviceSmsLimit(data.smsLimit);
					mSmsRemainLabel.setText(data.smsLimit + " free sms left");
				}
			}

			@Override
			public void onFailed(Exception exception) {

				// Failure only defers to the service's default handling, which leaves the cached
				// count on screen.
				super.onFailed(exception);
			}
		};
		mDeviceSettingsInfoService.executeAsync();
	}

	private void updateProfileInfo() {

		// Resends the whole profile with the edited email or phone. A null postal code is sent as
		// an empty string, and profileInfo must be non-null, which the dialog checks before
		// calling.
		ProfileUserEditServiceInput input = new ProfileUserEditServiceInput(
				mSharedDataProvider.profileInfo.companyName,
				mSharedDataProvider.profileInfo.country,
				mSharedDataProvider.profileInfo.address,
				mSharedDataProvider.profileInfo.postalCode != null ? mSharedDataProvider.profileInfo.postalCode : "",
				mSharedDataProvider.profileInfo.officePhone,
				mSharedDataProvider.profileInfo.mobilePhone,
				mSharedDataProvider.profileInfo.email,
				mSharedDataProvider.profileInfo.mapID,
				mSharedDataProvider.profileInfo.longitude,
				mSharedDataProvider.profileInfo.latitude,
				mSharedDataProvider.profileInfo.x,
				mSharedDataProvider.profileInfo.y);

		mProfileEditService = new ProfileUserEditService(input) {

			@Override
			public void onSuccess(
					SDHttpServiceOutput<ProfileUserEditServiceOutput> output) {

				if (output.getChildSize() > 0) {
					ProfileUserEditServiceOutput data = output
							.getChildAtIndex(0);
					if (data.result) {
						// Other listeners of the shared profile are notified only when the server
						// confirms the save.
						mSharedDataProvider.notifyProfileInfoUpdate();
						Toast.makeText(ArmCarActivity.this,
								"Settings saved", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(ArmCarActivity.this,
								"Failed to save settings", Toast.LENGTH_LONG)
								.show();
					}
				}
			}

			@Override
			public void onFailed(Exception exception) {

				Toast.makeText(ArmCarActivity.this, "Failed to save settings",
						Toast.LENGTH_LONG).show();
			}
		};
		mProfileEditService.executeAsync();
	}

}
