/*
 * Screen for the towing alert settings of one device, which is chosen in a spinner filled from the
 * shared device list. Choosing a device, or pressing refresh, fetches that device's settings into
 * deviceSettingsInfo and shows them: the email and SMS on/off toggles, the email and phone
 * targets, and the SMS credit left. Pressing a toggle flips it and sends the full settings back,
 * reusing the stored speeding values so that only the towing fields change. The email and phone
 * buttons open an edit dialog whose value is also copied into the shared profile. Device list
 * updates reach the screen through a listener that is subscribed in onResume and unsubscribed in
 * onPause.
 */
package evvero.mobile.modules.trace.tow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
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

public class TowCarActivity extends Activity {
    private Spinner spinnerDevice;
    private TraceSharedDataProvider sharedDataProvider;
    private View sideMenuBlocker;
    private SDSideMenuLayout menuLayout;
    private ImageButton menuButton;
    private DeviceListAdapter deviceAdapter;
    private TraceSharedDataProvider.ProfileInfoListener profileInfoListener;
    private TraceSharedDataProvider.DeviceInfoListener deviceInfoListener;
    private ProfileUserServiceOutput mProfileInfo;

    // Button
    private Button emailAlertToggleButton;
    private Button smsAlertToggleButton;
    private Button buttonEmail;
    private Button buttonSms;
    private TextView textViewSmsRemain;
    private ImageButton buttonRefresh;

    // Webservice
    private DeviceSettingsInfoService deviceSettingsInfoService;
    private SaveDeviceSettingsService saveDeviceSettingsService;
    /**
     * Last settings fetched for the selected device, null until the first fetch succeeds. The
     * toggle handlers do nothing while it is null, because saveDeviceSettings reads the speeding
     * values from it.
     */
    private DeviceSettingsInfoServiceOutput deviceSettingsInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_towcar);

        sharedDataProvider = TraceSharedDataProvider.defaultDataProvider();

        // Views must be looked up first: the adapter is attached to spinnerDevice next, and
        // initEvent registers listeners on all of these views.
        initLayout();

        deviceAdapter = new DeviceListAdapter(this);
        spinnerDevice.setAdapter(deviceAdapter);

        initEvent();

        // Must come after initEvent, which creates profileInfoListener. Calling it directly with
        // the cached profile fills the email and phone buttons at once, before any device settings
        // arrive.
        profileInfoListener.onReceiveProfileUpdate(sharedDataProvider, sharedDataProvider.profileInfo);

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops device list updates, the periodic refresh and any settings fetch still running, so
        // that no callback touches this screen while it is in the background.
        sharedDataProvider.unsubscribeDeviceUpdate(deviceInfoListener);
        sharedDataProvider.abortDeviceInfoUpdateTimer();
        if (deviceSettingsInfoService != null) deviceSettingsInfoService.abort();

    }

    @Override
    protected void onResume() {
        super.onResume();

        sharedDataProvider.subscribeDeviceUpdate(deviceInfoListener);
        // Pushes the cached device list into the spinner immediately, instead of waiting for the
        // first timed update.
        deviceInfoListener.onReceiveDeviceUpdate(sharedDataProvider, sharedDataProvider.deviceInfoList);
        sharedDataProvider.requestDeviceInfoUpdateWithTimer(10000);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The hardware menu key toggles the side menu. Returning false means no options menu is
        // shown.
        if (menuLayout.getIsMenuOpen()) {
            menuLayout.slideClose();
        } else {
            menuLayout.slideOpen();
        }

        return false;
    }

    @Override
    public void startActivity(Intent intent) {
        // Every activity started from here, including those opened from side menu items, gets the
        // side-menu transition animations.
        super.startActivity(intent);
        overridePendingTransition(R.anim.side_menu_a, R.anim.side_menu_b);
    }

    private void initLayout() {
        spinnerDevice = (Spinner) findViewById(R.id.spinner_device);
        menuLayout = (SDSideMenuLayout) findViewById(R.id.side_menu);
        sideMenuBlocker = findViewById(R.id.side_menu_blocker);
        menuButton = (ImageButton) findViewById(R.id.MenuButton);
        emailAlertToggleButton = (Button) findViewById(R.id.button_email_on_off);
        smsAlertToggleButton = (Button) findViewById(R.id.button_sms_on_off);
        buttonEmail = (Button) findViewById(R.id.button_email);
        buttonSms = (Button) findViewById(R.id.button_sms);
        textViewSmsRemain = (TextView) findViewById(R.id.textview_sms_remain);
        buttonRefresh = (ImageButton) findViewById(R.id.button_refresh);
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

        // While the menu is open, the blocker covers the content. It forwards touches to the menu
        // and consumes them, so the views underneath receive none.
        sideMenuBlocker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                menuLayout.touchExecutor(event);
                return true;
            }
        });

        // Returns false so the touch is not consumed and the click listener below still fires.
        menuButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                menuLayout.touchExecutor(event);
                return false;
            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuLayout.getIsMenuOpen()) {
                    menuLayout.slideClose();
                } else {
                    menuLayout.slideOpen();
                }
            }
        });

        spinnerDevice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item ID is used as the device ID. It is stored in the shared
                // provider so that the selection survives list refreshes, and is then used to
                // fetch that device's settings.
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
                if (mProfileInfo == null) return;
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
                // The adapter is rebuilt from scratch on each update. If the list is null, the
                // spinner is left empty.
                deviceAdapter.clear();
                deviceAdapter.notifyDataSetChanged();

                if (deviceInfoList != null) {
                    deviceAdapter.addAll(deviceInfoList);
                    deviceAdapter.notifyDataSetChanged();
                    int index = 0;
                    // Reselects the previously chosen device by its ID. For example, with devices
                    // whose IDs are 5 and 9 and a stored ID of 9, position 1 is selected. If no
                    // device matches, no selection is made here.
                    for (DeviceListServiceOutput device : deviceInfoList) {
                        if (device.deviceID == sharedDataProvider.selectedMenuDeviceID) spinnerDevice.setSelection(index);
                        index++;
                    }
                }
            }

            @Override
            public void onReceiveDeviceError(TraceSharedDataProvider provider) {

            }
        };

        emailAlertToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current toggle state is the value that gets sent, so it is flipped before
                // saving.
                if (deviceSettingsInfo == null) return;
                v.setSelected(!v.isSelected());
                saveDeviceSettings();
            }
        });

        smsAlertToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deviceSettingsInfo == null) return;

                // Only turning SMS alerts on is blocked when smsLimit is 0 or below: the dialog is
                // shown and the toggle stays off. Turning alerts off is always allowed, whatever
                // the credit.
                if (!smsAlertToggleButton.isSelected()&&deviceSettingsInfo.smsLimit <= 0){
                    AlertDialog alertDialog = new AlertDialog.Builder(TowCarActivity.this).create();
                    alertDialog.setTitle("SMS Credit Exceed");
                    alertDialog.setMessage("You have used up the SMS Credit, To top up please call 5550 0100");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,"OK",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
                else {
                    v.setSelected(!v.isSelected());
                    saveDeviceSettings();
                }

            }
        });

        buttonEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edited text only changes the button label and the shared profile. It reaches
                // the server with the next saveDeviceSettings call, which is made when a toggle is
                // pressed.
                createDialogWithTextView(buttonEmail, "Input your email", buttonEmail.getText().toString());
            }
        });

        buttonSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDialogWithTextView(buttonSms, "Input your phone", buttonSms.getText().toString());
            }
        });

        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadDeviceNotification();
            }
        });

    }

    private void downloadDeviceNotification() {

        // Aborts any fetch still running, so that a reply for an earlier device selection cannot
        // overwrite this one.
        if (deviceSettingsInfoService!= null) deviceSettingsInfoService.abort();
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("Loading...");
        progress.setCancelable(true);
        // Cancelling the progress dialog with back also aborts the fetch.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (deviceSettingsInfoService!= null) deviceSettingsInfoService.abort();
            }
        });
        progress.show();

        int deviceID = (int) spinnerDevice.getSelectedItemId();

        // The new service is stored in the field so that onPause, the cancel listener and the next
        // call abort this latest request.
        deviceSettingsInfoService = new DeviceSettingsInfoService(new DeviceSettingsInfoServiceInput(deviceID, sharedDataProvider.userID)) {
            @Override
            public void onSuccess(SDHttpServiceOutput<DeviceSettingsInfoServiceOutput> output) {
                progress.dismiss();
                // Only the first child of the reply is used. An empty reply only closes the
                // progress dialog and leaves the screen unchanged.
                if (output.getChildSize() > 0) {
                    DeviceSettingsInfoServiceOutput data = output.getChildAtIndex(0);

                    deviceSettingsInfo = data;
                    emailAlertToggleButton.setSelected(data.towingSettingEmail);
                    smsAlertToggleButton.setSelected(data.towingSettingSms);
                    // An empty or missing towing email keeps the current button text. An empty
                    // towing SMS number falls back to the profile's mobile phone instead.
                    if (data.towingEmail != null && !"".equals(data.towingEmail)) buttonEmail.setText(data.towingEmail);
                    if (data.towingSms != null && !"".equals(data.towingSms)) {
                        buttonSms.setText(data.towingSms);
                    }
                    else {
                        if (mProfileInfo != null) buttonSms.setText(mProfileInfo.mobilePhone);
                    }
                    // For example, an smsLimit of 3 shows "3 free sms left".
                    textViewSmsRemain.setText(data.smsLimit + " free sms left");
                }
            }

            @Override
            public void onFailed(Exception exception) {
                progress.dismiss();
            }
        };
        deviceSettingsInfoService.executeAsync();
    }

    private void saveDeviceSettings() {
        // Called only after a toggle handler has checked that deviceSettingsInfo is not null. The
        // towing targets come from the button labels and the on/off flags from the toggles'
        // selected states. The speeding limit, targets and flags are passed back unchanged from
        // the last fetch.
        saveDeviceSettingsService = new SaveDeviceSettingsService(new SaveDeviceSettingsServiceInput(
                                                                        sharedDataProvider.selectedMenuDeviceID,
                                                                        buttonEmail.getText().toString(),
                                                                        buttonSms.getText().toString(),
                                                                        deviceSettingsInfo.speedingLimit,
                                                                        deviceSettingsInfo.speedingEmail,
                                                                        deviceSettingsInfo.speedingSms,
                                                                        emailAlertToggleButton.isSelected(),
                                                                        smsAlertToggleButton.isSelected(),
                                                                        deviceSettingsInfo.speedingSettingEmail,
                                                                        deviceSettingsInfo.speedingSettingSms,
                                                                        sharedDataProvider.userID
        )) {
            @Override
            public void onSuccess(SDHttpServiceOutput<SaveDeviceSettingsServiceOutput> output) {
                // Shows "Settings saved" only when the first child's result is true. An empty
                // reply shows no message.
                if (output.getChildSize() > 0) {
                    SaveDeviceSettingsServiceOutput data = output.getChildAtIndex(0);
                    if (data.result) {
                        Toast.makeText(TowCarActivity.this, "Settings saved", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(TowCarActivity.this, "Failed to save settings", Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailed(Exception exception) {
                Toast.makeText(TowCarActivity.this, "Failed to save settings", Toast.LENGTH_LONG).show();
            }
        };
        saveDeviceSettingsService.executeAsync();
    }

    /**
     * The title doubles as a mode switch. "Input your email" gives a plain text field that is
     * checked by validEmail. Any other title gives a numeric field with a "+" label in front of
     * it.
     */
    private void createDialogWithTextView(final Button button, final String title, String initialText){
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        final TextView label = new TextView(this);
        label.setText("+");
        label.setTextColor(Color.parseColor("#FFFFFF"));
        label.setWidth(50);
        final EditText input = new EditText(this);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // An invalid email closes the edit dialog and shows an error, leaving the
                        // button and the profile unchanged.
                        if (title.equals("Input your email") && !validEmail(input.getText().toString())) {

                            final AlertDialog alertDialog = new AlertDialog.Builder(TowCarActivity.this).create();
                            alertDialog.setTitle(title);
                            alertDialog.setMessage("Invalid email");
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    alertDialog.dismiss();
                                }
                            });
                            alertDialog.show();
                            break;
                        }
                        button.setText(input.getText().toString());
                        sharedDataProvider= TraceSharedDataProvider.defaultDataProvider();
                        // Without a cached profile only the button label changes. Otherwise the
                        // phone or email is copied into the profile, depending on the title, and
                        // profile listeners are notified.
                        if (sharedDataProvider.profileInfo == null) break;
                        if(title.equals("Input your phone")) {
                            sharedDataProvider.profileInfo.mobilePhone = input.getText().toString();
                        }
                        else {
                            sharedDataProvider.profileInfo.email = input.getText().toString();
                        }

                        sharedDataProvider.notifyProfileInfoUpdate();
                        break;

                }
            }

        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog dialog =  builder.setTitle(title).setPositiveButton("OK", dialogClickListener)
                .setNegativeButton("Cancel", dialogClickListener).create();



        if(title.equals("Input your email"))
        {
            linearLayout.removeView(input);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setText(initialText);
            // In email mode the field alone is the dialog content. In phone mode, below, it sits
            // in a horizontal row after the "+" label.
            dialog.setView(input, 10, 0, 10, 0);
        }
        else
        {
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setText(initialText);
            linearLayout.addView(label);
            linearLayout.addView(input);
            dialog.setView(linearLayout, 10, 0, 10, 0);
        }

        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Forces the soft keyboard to open as soon as the field gains focus inside the
                // dialog.
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        dialog.show();

    }

    private boolean validEmail(String address) {
        String emailPattern = "\\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}\\b";

        Pattern p = Pattern.compile(emailPattern);
        Matcher m = p.matcher(address);
        return m.find();
    }
}
