/*
 * Screen for viewing and changing the speeding alert settings of one tracked device. A spinner
 * picks the device, a download fills in the email and SMS toggles, the alert email and phone, the
 * speed limit and the SMS credit, and each edit posts the full settings back. Device and profile
 * data come from the shared provider, which pushes device lists to a listener subscribed in
 * onResume and removed in onPause. Selecting a device or pressing refresh calls
 * downloadDeviceNotification, which stores its result in deviceSettingsInfo. saveDeviceSettings
 * does nothing until that field is set, and the editing controls stay disabled until then.
 */
package evvero.mobile.modules.trace.speeding;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import evvero.mobile.core.Action;
import evvero.mobile.core.SDLogger;
import evvero.mobile.core.ui.sidemenu.SDSideMenuLayout;
import evvero.mobile.modules.trace.device.service.DeviceListServiceOutput;
import evvero.mobile.modules.trace.devicesettings.service.DeviceSettingsInfoService;
import evvero.mobile.modules.trace.devicesettings.service.DeviceSettingsInfoServiceInput;
import evvero.mobile.modules.trace.devicesettings.service.DeviceSettingsInfoServiceOutput;
import evvero.mobile.modules.trace.devicesettings.service.SaveDeviceSettingsService;
import evvero.mobile.modules.trace.devicesettings.service.SaveDeviceSettingsServiceInput;
import evvero.mobile.modules.trace.devicesettings.service.SaveDeviceSettingsServiceOutput;
import evvero.mobile.modules.trace.profile.service.ProfileUserServiceOutput;
import evvero.mobile.sdwebtrace.R;
import evvero.mobile.sdwebtrace.TraceSharedDataProvider;
import evvero.mobile.sdwebtrace.adapter.DeviceListAdapter;
import evvero.mobile.service.SDHttpServiceOutput;

public class SpeedingActivity extends Activity {
	private SDSideMenuLayout menuLayout;
	private View sideMenuBlocker;
	private ImageButton menuButton;

	private TraceSharedDataProvider sharedDataProvider;
	private Button emailAlertToggleButton;
	private Button smsAlertToggleButton;
	private Button buttonEmail;
	private Button buttonSms;
	private EditText editTextSpeedLimit;
	/**
	 * Latest profile from the provider, possibly null; its phone is the fallback shown when the
	 * downloaded settings carry no SMS number.
	 */
	private ProfileUserServiceOutput mProfileInfo;
	private ImageButton buttonRefresh;
	private TextView textViewSpeedingDesc;

	private Spinner spinnerDevice;
	private DeviceListAdapter deviceAdapter;
	private TraceSharedDataProvider.DeviceInfoListener deviceInfoListener;

	private DeviceSettingsInfoService deviceSettingsInfoService;
	private TextView textViewSmsRemain;
	private SaveDeviceSettingsService saveDeviceSettingsService;
	/**
	 * Settings of the selected device as last downloaded; null until the first successful
	 * download. saveDeviceSettings writes the parsed speed limit into it and resends its towing
	 * fields unchanged.
	 */
	private DeviceSettingsInfoServiceOutput deviceSettingsInfo;
	private TraceSharedDataProvider.ProfileInfoListener profileInfoListener;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_speeding);

		sharedDataProvider = TraceSharedDataProvider.defaultDataProvider();

		initLayout();
		deviceAdapter = new DeviceListAdapter(this);
		spinnerDevice.setAdapter(deviceAdapter);
		initEvent();
		// The profile listener is invoked here, once, with the provider's current profile; a null
		// profile leaves the email and SMS button texts as they are.
		profileInfoListener.onReceiveProfileUpdate(sharedDataProvider, sharedDataProvider.profileInfo);
	}

	protected void onPause() {
		super.onPause();
		// Stops device list pushes and the periodic refresh while the screen is hidden, and aborts
		// any settings download still in flight.
		sharedDataProvider.unsubscribeDeviceUpdate(deviceInfoListener);
		sharedDataProvider.abortDeviceInfoUpdateTimer();
		if (deviceSettingsInfoService != null) {
			deviceSettingsInfoService.abort();
		}
	}

	protected void onResume() {
		super.onResume();
		// Subscribes first, then replays the cached list so the spinner fills at once, then asks
		// the provider for periodic refreshes with 10000 as the timer argument.
		sharedDataProvider.subscribeDeviceUpdate(deviceInfoListener);
		deviceInfoListener.onReceiveDeviceUpdate(sharedDataProvider, sharedDataProvider.deviceInfoList);
		sharedDataProvider.requestDeviceInfoUpdateWithTimer(10000);
	}

	/**
	 * The hardware menu key toggles the side menu; returning false means no options menu is shown.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		if (menuLayout.getIsMenuOpen() == true) {
			menuLayout.slideClose();
		} else {
			menuLayout.slideOpen();
		}
		return false;
	}

	/**
	 * Every activity launched from this screen, side menu items included, gets the side menu
	 * transition animation.
	 */
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(R.anim.side_menu_a, R.anim.side_menu_b);
	}

	/**
	 * The four alert buttons and the speed field start disabled and are enabled only after a
	 * settings download succeeds, because their handlers read deviceSettingsInfo.
	 */
	private void initLayout() {

		spinnerDevice = (Spinner) findViewById(R.id.spinner_device);

		menuLayout = (SDSideMenuLayout) findViewById(R.id.side_menu);
		sideMenuBlocker = findViewById(R.id.side_menu_blocker);
		menuButton = (ImageButton) findViewById(R.id.MenuButton);

		emailAlertToggleButton = (Button) findViewById(R.id.button_email_on_off);
		emailAlertToggleButton.setEnabled(false);
		smsAlertToggleButton = (Button) findViewById(R.id.button_sms_on_off);
		smsAlertToggleButton.setEnabled(false);
		buttonEmail = (Button) findViewById(R.id.button_email);
		buttonEmail.setEnabled(false);
		buttonSms = (Button) findViewById(R.id.button_sms);
		buttonSms.setEnabled(false);

		textViewSmsRemain = (TextView) findViewById(R.id.textview_sms_remain);
		editTextSpeedLimit = (EditText) findViewById(R.id.edit_text_speed_limit);
		editTextSpeedLimit.setEnabled(false);
		buttonRefresh = (ImageButton) findViewById(R.id.button_refresh);
		textViewSpeedingDesc = (TextView) findViewById(R.id.text_view_speeding_desc);
	}

	private void initEvent() {
		menuLayout.setOnSlideOpen(new Action() {
			@Override
			public void execute() {
				sideMenuBlocker.setVisibility(View.VISIBLE);
			}
		});
		menuLayout.setOnSlideClose(new Action() {
			@Override
			public void execute() {
				sideMenuBlocker.setVisibility(View.GONE);
			}
		});
		// Returning true consumes every touch on the blocker so the content underneath cannot be
		// used, while the menu layout still receives the gesture.
		sideMenuBlocker.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				menuLayout.touchExecutor(event);
				return true;
			}
		});
		// Returning false lets the touch carry on to the click listener below after the menu
		// layout has seen it.
		menuButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				menuLayout.touchExecutor(event);
				return false;
			}
		});
		menuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (menuLayout.getIsMenuOpen() == true) {
					menuLayout.slideClose();
				} else {
					menuLayout.slideOpen();
				}
			}
		});

		spinnerDevice.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The selected item id is used as the device id and stored as the provider's
				// selection, which the device list listener uses to reselect; then that device's
				// settings are downloaded.
				long deviceID = spinnerDevice.getSelectedItemId();
				sharedDataProvider.selectedMenuDeviceID = (int) deviceID;
				downloadDeviceNotification();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		profileInfoListener = new TraceSharedDataProvider.ProfileInfoListener() {

			@Override
			public void onReceiveProfileUpdate(TraceSharedDataProvider provider, ProfileUserServiceOutput profileInfo) {
				mProfileInfo = profileInfo;
				if (mProfileInfo == null) {
					return;
				}

				buttonEmail.setText(mProfileInfo.email);
				buttonSms.setText(mProfileInfo.mobilePhone);
			}

			@Override
			public void onReceiveProfileError(TraceSharedDataProvider provider) {
			}
		};

		deviceInfoListener = new TraceSharedDataProvider.DeviceInfoListener() {
			@Override
			public void onReceiveDeviceUpdate(TraceSharedDataProvider provider, ArrayList<DeviceListServiceOutput> deviceInfoList) {
				// Rebuilds the adapter from the new list, then reselects the stored device: for
				// ids 7, 12, 30 with selection 12 the spinner moves to index 1. A null list leaves
				// the spinner empty.
				deviceAdapter.clear();
				deviceAdapter.notifyDataSetChanged();

				if (deviceInfoList != null) {
					deviceAdapter.addAll(deviceInfoList);
					deviceAdapter.notifyDataSetChanged();

					int index = 0;
					for (DeviceListServiceOutput device : deviceInfoList) {
						if (device.deviceID == sharedDataProvider.selectedMenuDeviceID) {
							spinnerDevice.setSelection(index);
						}
						index++;
					}
				}
			}

			@Override
			public void onReceiveDeviceError(TraceSharedDataProvider provider) {

			}
		};

		emailAlertToggleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the selected state before saving because saveDeviceSettings reads
				// isSelected to build the request.
				v.setSelected(!v.isSelected());
				saveDeviceSettings();
			}
		});

		smsAlertToggleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turning SMS alerts on is refused with a dialog when the SMS credit is zero or
				// less; turning them off is always allowed.
				if (!smsAlertToggleButton.isSelected() && deviceSettingsInfo.smsLimit <= 0) {
					AlertDialog.Builder dlgAlert = new AlertDialog.Builder(SpeedingActivity.this);
					final AlertDialog dialog = dlgAlert.create();
					dialog.setTitle("SMS Credit Exceed");
					dialog.setMessage("You have used up the SMS Credit, To top up please call 5550 0100");

					dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					dialog.show();
				} else {
					v.setSelected(!v.isSelected());
					saveDeviceSettings();
				}
			}
		});

		buttonEmail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				createDialogWithTextView(buttonEmail, "Input your email", buttonEmail.getText().toString());

			}
		});

		buttonSms.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				createDialogWithTextView(buttonSms, "Input your phone", buttonSms.getText().toString());
			}
		});

		editTextSpeedLimit.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				// Only the Enter key-down commits the value; other keys return false so the
				// EditText handles them normally.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					int inputSpeed;
					try {
						inputSpeed = Integer.parseInt(editTextSpeedLimit.getText().toString());
					} catch (Exception e) {
						// Unparseable input falls back to 80, the lowest accepted limit, and the
						// field is reset to match.
						inputSpeed = 80;
						editTextSpeedLimit.setText("80");
					}

					// Accepts 80 to 200 inclusive; out-of-range values show a warning and are not
					// saved.
					if (inputSpeed < 80 || inputSpeed > 200) {
						AlertDialog.Builder dlgAlert = new AlertDialog.Builder(SpeedingActivity.this);
						final AlertDialog dialog = dlgAlert.create();
						dialog.setTitle("Speeding Limit");
						dialog.setMessage("Please set speeding limit between 80 km/h to 200 km/h");

						dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

						dialog.show();
					} else {
						// Saves only when the value differs from the stored limit, which
						// saveDeviceSettings updates, so pressing Enter again on the same value
						// does nothing. The description shows the limit minus 5, floored at 0:
						// entering 100 shows below 95 km/h.
						if (deviceSettingsInfo.speedingLimit != inputSpeed) {
							int speedToShow = inputSpeed - 5 > 0 ? inputSpeed - 5 : 0;
							textViewSpeedingDesc.setText("You will receive constant notifications until the car goes below " + speedToShow
									+ " km/h");
							saveDeviceSettings();
						}
					}
					// Enter is consumed whether or not anything was saved.
					result = true;
				}
				return result;
			}
		});

		buttonRefresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadDeviceNotification();
			}
		});

	}

	private void downloadDeviceNotification() {
		// Aborts a previous download before starting one for the current selection.
		if (deviceSettingsInfoService != null) {
			deviceSettingsInfoService.abort();
		}
		final ProgressDialog progress = new ProgressDialog(SpeedingActivity.this);
		progress.setMessage("Loading...");
		// Cancelling the progress dialog aborts the running request.
		progress.setCancelable(true);
		progress.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (deviceSettingsInfoService != null) {
					deviceSettingsInfoService.abort();
				}
			}
		});
		progress.show();

		int deviceID = (int) spinnerDevice.getSelectedItemId();
		deviceSettingsInfoService = new DeviceSettingsInfoService(new DeviceSettingsInfoServiceInput(deviceID, sharedDataProvider.userID)) {
			@Override
			public void onSuccess(SDHttpServiceOutput<DeviceSettingsInfoServiceOutput> output) {
				progress.dismiss();
				// An empty result leaves the controls in their current state and keeps the earlier
				// deviceSettingsInfo.
				if (output.getChildSize() > 0) {
					final DeviceSettingsInfoServiceOutput data = output.getChildAtIndex(0);
					deviceSettingsInfo = data;
					emailAlertToggleButton.setEnabled(true);
					smsAlertToggleButton.setEnabled(true);
					buttonEmail.setEnabled(true);
					buttonSms.setEnabled(true);
					editTextSpeedLimit.setEnabled(true);

					emailAlertToggleButton.setSelected(data.speedingSettingEmail);
					smsAlertToggleButton.setSelected(data.speedingSettingSms);

					// An empty stored email keeps the profile email already on the button; an
					// empty stored SMS number falls back to the profile phone when a profile is
					// known.
					if (data.speedingEmail != null && !"".equals(data.speedingEmail)) {
						buttonEmail.setText(data.speedingEmail);
					}
					if (data.speedingSms != null && !"".equals(data.speedingSms)) {
						buttonSms.setText(data.speedingSms);
					} else {
						if (mProfileInfo != null) {
							buttonSms.setText(mProfileInfo.mobilePhone);
						}
					}

					textViewSmsRemain.setText(data.smsLimit + " free sms left");
					editTextSpeedLimit.setText(String.valueOf(data.speedingLimit));
					// Same rule as the speed field: a limit of 120 shows 115, and any limit of 5
					// or less shows 0.
					int speedToShow = data.speedingLimit - 5 > 0 ? data.speedingLimit - 5 : 0;
					textViewSpeedingDesc.setText("You will receive constant notifications until the car goes below " + speedToShow
							+ " km/h");
				}
			}

			@Override
			public void onFailed(Exception exception) {
				// On failure the controls keep their previous state and no message is shown.
				SDLogger.printStackTrace(exception, "download settings failed");
				progress.dismiss();
			}
		};

		deviceSettingsInfoService.executeAsync();
	}

	private void saveDeviceSettings() {
		// Before a successful download this method does nothing at all.
		if (deviceSettingsInfo != null) {
			try {
				// Unparseable text resets the field to the stored limit, and that stored limit is
				// what gets sent.
				deviceSettingsInfo.speedingLimit = Integer.parseInt(editTextSpeedLimit.getText().toString());
			} catch (NumberFormatException e) {
				editTextSpeedLimit.setText(String.valueOf(deviceSettingsInfo.speedingLimit));
			}
			// Towing values are resent as downloaded; the speeding email and phone are whatever
			// text the buttons show, including profile fallbacks.
			saveDeviceSettingsService = new SaveDeviceSettingsService(new SaveDeviceSettingsServiceInput(
					sharedDataProvider.selectedMenuDeviceID, deviceSettingsInfo.towingEmail, deviceSettingsInfo.towingSms,
					deviceSettingsInfo.speedingLimit, buttonEmail.getText().toString(), buttonSms.getText()
							.toString(), deviceSettingsInfo.towingSettingEmail, deviceSettingsInfo.towingSettingSms,
					emailAlertToggleButton.isSelected(), smsAlertToggleButton.isSelected(), sharedDataProvider.userID)) {
				@Override
				public void onSuccess(SDHttpServiceOutput<SaveDeviceSettingsServiceOutput> output) {
					// An empty response shows no message.
					if (output.getChildSize() > 0) {
						final SaveDeviceSettingsServiceOutput data = output.getChildAtIndex(0);
						if (data.result) {
							Toast.makeText(SpeedingActivity.this, "Settings saved", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(SpeedingActivity.this, "Failed to save settings", Toast.LENGTH_LONG).show();
						}
					}
				}

				@Override
				public void onFailed(Exception exception) {
					Toast.makeText(SpeedingActivity.this, "Failed to save settings", Toast.LENGTH_LONG).show();
				}
			};
			saveDeviceSettingsService.executeAsync();
		}
	}

	/**
	 * Builds an OK/Cancel input dialog that writes the accepted text into the given button and
	 * then saves. The title string chooses the mode: the email title gives a plain text field, any
	 * other title a numeric field behind a "+" label.
	 */
	private void createDialogWithTextView(final Button button, final String title, final String initialText) {
		LinearLayout linearLayout = new LinearLayout(SpeedingActivity.this);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		TextView label = new TextView(SpeedingActivity.this);
		label.setText("+");
		label.setTextColor(Color.parseColor("#FFFFFF"));
		label.setWidth(50);
		final EditText input = new EditText(SpeedingActivity.this);

		final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:

					// Only email input is validated; a phone entry is written and saved as typed,
					// even when empty.
					if (title.equals("Input your email") && !validEmail(input.getText().toString())) {
						AlertDialog.Builder dlgAlert = new AlertDialog.Builder(SpeedingActivity.this);
						final AlertDialog warningDialog = dlgAlert.create();
						warningDialog.setTitle(title);
						warningDialog.setMessage("Invalid email");
						warningDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								warningDialog.dismiss();
							}
						});
						warningDialog.show();
					} else {
						button.setText(input.getText().toString());
						saveDeviceSettings();
					}
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					break;

				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.setTitle(title).setPositiveButton("OK", dialogClickListener)
				.setNegativeButton("Cancel", dialogClickListener).create();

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
		// Forces the soft keyboard to stay visible once the field gains focus.
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		dialog.show();
	}

	private boolean validEmail(String strEmail) {
		String regEx = "\\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}\\b";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(strEmail);
		return m.find();

	}

}
