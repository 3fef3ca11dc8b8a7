/*
 * Lists the devices that support immobilizing and lets the user stop or start each one, sending
 * the command to a web service when Reachability reports the device online and as a hashed SMS
 * otherwise. onCreate builds the views and the back button, then initData fills mData from the
 * shared device list, hands it to StopCarAdapter and starts a timer that polls immobilize status
 * every 10 seconds. Stop asks for the password first (a server login when online, the saved
 * password when offline), while start goes straight to startCar. Each successful command writes
 * STOPPING or STARTING into the tapped StopCarCell, and a later poll overwrites it with STOPPED or
 * STARTED. onDestroy aborts the stored requests and cancels the poll timer.
 */
package evvero.mobile.modules.trace.stopcar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import evvero.mobile.core.SDPreferences;
import evvero.mobile.core.SMSManager;
import evvero.mobile.core.security.MD5Tools;
import evvero.mobile.modules.trace.device.service.DeviceImmobilizeStatusService;
import evvero.mobile.modules.trace.device.service.DeviceImmobilizeStatusServiceInput;
import evvero.mobile.modules.trace.device.service.DeviceImmobilizeStatusServiceOutput;
import evvero.mobile.modules.trace.device.service.DeviceListServiceOutput;
import evvero.mobile.modules.trace.login.LoginActivity;
import evvero.mobile.modules.trace.login.service.LoginService;
import evvero.mobile.modules.trace.login.service.LoginServiceInput;
import evvero.mobile.modules.trace.login.service.LoginServiceOutput;
import evvero.mobile.modules.trace.stopcar.service.StartCarService;
import evvero.mobile.modules.trace.stopcar.service.StartCarServiceInput;
import evvero.mobile.modules.trace.stopcar.service.StartCarServiceOutput;
import evvero.mobile.modules.trace.stopcar.service.StopCarService;
import evvero.mobile.modules.trace.stopcar.service.StopCarServiceInput;
import evvero.mobile.modules.trace.stopcar.service.StopCarServiceOutput;
import evvero.mobile.sdwebtrace.R;
import evvero.mobile.sdwebtrace.SDWebtraceVersionService;
import evvero.mobile.sdwebtrace.TraceSharedDataProvider;
import evvero.mobile.service.Reachability;
import evvero.mobile.service.SDHttpServiceOutput;

public class StopCarActivity extends Activity {

    private Button buttonBack;
    private TextView warningDescTextView;
    private ListView deviceListView;

    //Data
    private TraceSharedDataProvider sharedDataProvider;
    /**
     * One cell per device whose immobilize flag is set, in deviceInfoList order. The adapter
     * shares this list, so a status written into a cell shows after notifyDataSetChanged.
     */
    private ArrayList<StopCarCell> mData = new ArrayList<>();
    private StopCarAdapter listAdapter;

    //not authorized
    private View notAuthorizedView;

    //Service
    private LoginService loginService;
    private SDWebtraceVersionService versionService;
    /**
     * Each new request replaces its field, so onDestroy aborts only the latest request of each
     * kind.
     */
    private StopCarService stopCarService;
    private StartCarService startCarService;
    private DeviceImmobilizeStatusService immobilizeService;

    /**
     * Started in initData and cancelled only in onDestroy, because a cancelled Timer cannot be
     * scheduled again.
     */
    private Timer immobilizeStatusTimer = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trace_stop_car);

        // Must be set before initData, which reads deviceInfoList and profileInfo from it.
        sharedDataProvider = TraceSharedDataProvider.defaultDataProvider();

        // initLayout has to run first, because initEvent and initData use the views it looks up.
        initLayout();
        initEvent();
        initData();
    }

    @Override
    protected void onDestroy() {
        if (loginService != null) {
            loginService.abort();
        }

        if (stopCarService != null) {
            stopCarService.abort();
        }

        if (startCarService != null) {
            startCarService.abort();
        }

        if (immobilizeService != null) {
            immobilizeService.abort();
        }

        // Stops the 10-second status poll so no further requests start after the activity is gone;
        // purge drops the cancelled task from the queue.
        if (immobilizeStatusTimer != null) {
            immobilizeStatusTimer.cancel();
            immobilizeStatusTimer.purge();
        }

        super.onDestroy();
    }

    private void initLayout() {
        buttonBack = (Button) findViewById(R.id.button_back);

        warningDescTextView = (TextView) findViewById(R.id.DetailLabel);

        // String.format with no arguments still parses format specifiers, so a literal percent
        // sign in the resource must be written as %%.
        String text = String.format(getResources().getString(R.string.trace_stop_car_desc));
        // Renders the HTML tags in the string resource as styled text in the warning label.
        CharSequence styledText = Html.fromHtml(text);
        warningDescTextView.setText(styledText);

        deviceListView = (ListView) findViewById(R.id.ListView);

        //not authorized
        notAuthorizedView = findViewById(R.id.NotAuthorizedView);
    }

    private void initEvent() {
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initData() {
        // Polls at once (delay 0) and then every 10000 ms. Timer tasks run on the timer's own
        // thread, so the request is posted to the UI thread. Because initData is itself on the UI
        // thread, the first posted poll runs only after the loop below has filled mData.
        immobilizeStatusTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        retrieveImmobilizeStatus();
                    }
                });
            }
        }, 0, 10000);

        if (deviceListView != null) {
            boolean hasImmobilizeDevice = false;
            // Only devices with immobilize set get a cell; for example, three devices flagged
            // true, false, true give two cells.
            for (DeviceListServiceOutput deviceInfo : sharedDataProvider.deviceInfoList) {
                if (deviceInfo.immobilize) {
                    StopCarCell cellData = new StopCarCell();
                    cellData.data = deviceInfo;

                    mData.add(cellData);

                    hasImmobilizeDevice = true;
                }
            }

            // if no device need immobilize service,
            // show the not authorized view
            if (!hasImmobilizeDevice) {
                // The adapter is still set below, with an empty list, so the not-authorized view
                // is shown over an empty list.
                notAuthorizedView.setVisibility(View.VISIBLE);
            }

            listAdapter = new StopCarAdapter(StopCarActivity.this, mData);
            listAdapter.setListener(new StopCarAdapter.StopCarAdapterListener() {
                @Override
                public void onStopCarButtonClicked(StopCarCell deviceOutput, int deviceID) {
                    // Without a profile there is no mobile phone number to send with the command,
                    // so the tap ends in the failure alert.
                    if (sharedDataProvider.profileInfo == null) {
                        showStopCarFailedNotificationAlert();
                        return;
                    }
                    // Stopping needs the password to be confirmed first; starting below does not.
                    loginValidationForStopCar(deviceOutput, deviceID);
                }

                @Override
                public void onStartCarButtonClicked(StopCarCell deviceOutput, int deviceID) {
                    if (sharedDataProvider.profileInfo == null) {
                        showStartCarFailedNotificationAlert();
                        return;
                    }
                    startCar(deviceID, sharedDataProvider.userID, sharedDataProvider.profileInfo.mobilePhone, deviceOutput);
                }
            });
            deviceListView.setAdapter(listAdapter);
        }
    }

    /**
     * Sends one status request for the same devices that initData turned into cells, so each
     * returned deviceID can be matched to a cell.
     */
    private void retrieveImmobilizeStatus() {
        if (sharedDataProvider.deviceInfoList != null) {
            ArrayList<Integer> idList = new ArrayList<>();

            for (DeviceListServiceOutput deviceInfo : sharedDataProvider.deviceInfoList) {
                if (deviceInfo.immobilize) {
                    idList.add(deviceInfo.deviceID);
                }
            }

            // Copies the boxed ids into the int array the input takes; with no immobilize devices
            // the request still goes out with an empty array.
            int ids[] = new int[idList.size()];
            for (int i = 0; i < idList.size(); ++i) {
                ids[i] = idList.get(i);
            }

            DeviceImmobilizeStatusServiceInput input = new DeviceImmobilizeStatusServiceInput(ids);
            immobilizeService = new DeviceImmobilizeStatusService(input) {
                @Override
                public void onSuccess(SDHttpServiceOutput<DeviceImmobilizeStatusServiceOutput> output) {
                    super.onSuccess(output);

                    // Matches each returned status to cells by deviceID: immobilize 1 becomes
                    // STOPPED and any other value STARTED. This replaces the STOPPING or STARTING
                    // state set after a command.
                    for (DeviceImmobilizeStatusServiceOutput out : output.childs) {
                        for (StopCarCell d : mData) {
                            if (d.data.deviceID == out.deviceID) {
                                if (out.immobilize == 1) {
                                    d.immobilizeStatus = DeviceListServiceOutput.STOPPED;
                                } else {
                                    d.immobilizeStatus = DeviceListServiceOutput.STARTED;
                                }
                            }
                        }
                    }
                    // The refresh goes through runOnUiThread, so it happens on the UI thread
                    // whatever thread onSuccess runs on.
                    notifyListAdapter();
                }
            };
            immobilizeService.executeAsync();
        }
    }

    private void notifyListAdapter() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Applies the slide-back animation to every finish, including the one after a failed
        // password check.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Shows a masked password prompt; on OK with non-empty input it verifies the password and, if
     * it matches, calls stopCar for the tapped device.
     */
    private void loginValidationForStopCar(final StopCarCell deviceOutput, final int deviceID) {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Input your password");
        alertDialog.setView(input, 10, 0, 10, 0);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty entry only shows the "input your password" alert; no login is tried.
                if (input.getText().toString().length() > 0) {
                    final ProgressDialog progress = new ProgressDialog(StopCarActivity.this);
                    progress.setMessage("Loading...");
                    // Cancelling the progress dialog aborts the login request, if one was started.
                    progress.setCancelable(true);
                    progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (loginService != null)
                                loginService.abort();
                        }
                    });
                    progress.show();

                    SDPreferences sdpref = SDPreferences.getInstance();
                    // The saved username is sent to the server together with the typed password;
                    // the saved password is used only in the offline comparison below.
                    String username = sdpref.getSavedUsername("");
                    String password = sdpref.getSavedPassword("");

                    if (Reachability.isOnline(StopCarActivity.this)) {
                        loginService = new LoginService(new LoginServiceInput(username, input.getText().toString())) {
                            @Override
                            public void onSuccess(SDHttpServiceOutput<LoginServiceOutput> output) {
                                progress.dismiss();

                                // A true result stops the car. A false result or an empty response
                                // shows the failure alert, opens LoginActivity and closes this
                                // screen.
                                if (output.getChildSize() > 0) {
                                    LoginServiceOutput data = output.getChildAtIndex(0);

                                    if (data.result) {
                                        //if matched, stop car
                                        stopCar(deviceID, sharedDataProvider.userID, sharedDataProvider.profileInfo.mobilePhone, deviceOutput);
                                        input.setText("");
                                        progress.dismiss();
                                    } else {
                                        showLoginFailedNotificationAlert();

                                        Intent intent = new Intent(StopCarActivity.this, LoginActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }

                                } else {
                                    showLoginFailedNotificationAlert();

                                    Intent intent = new Intent(StopCarActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }

                            @Override
                            public void onFailed(Exception exception) {
                                // A failed request only shows the alert and keeps the user on this
                                // screen, unlike a rejected password.
                                progress.dismiss();
                                showLoginFailedNotificationAlert();
                            }
                        };
                        loginService.executeAsync();

                    } else {
                        // Offline, the typed text is compared with the saved password, and stopCar
                        // will then take its SMS path because the device is still offline.
                        if (password.equals(input.getText().toString())) {

                            stopCar(deviceID, sharedDataProvider.userID, sharedDataProvider.profileInfo.mobilePhone, deviceOutput);
                            input.setText("");
                            progress.dismiss();

                        } else {
                            progress.dismiss();
                            showLoginFailedNotificationAlert();
                        }
                    }


                } else {
                    showNotificationAlert(R.string.trace_car_stop_title, R.string.trace_car_input_password_message, R.string.trace_car_button_okay);
                }

            }
        });

        alertDialog.show();
    }

    /**
     * Sends the stop command to the web service when online and the profile has a mobile phone;
     * otherwise it builds the hashed SMS and sends that.
     */
    private void stopCar(int deviceID, int userID, String mobilePhone, final StopCarCell deviceOutput) {

        if (Reachability.isOnline(this) && sharedDataProvider.profileInfo.mobilePhone != null) {
            StopCarServiceInput stopCarInput = new StopCarServiceInput(deviceID, userID, mobilePhone);
            stopCarService = new StopCarService(stopCarInput) {
                @Override
                public void onSuccess(SDHttpServiceOutput<StopCarServiceOutput> stopCarOutput) {
                    // An empty response leaves the cell unchanged and shows nothing.
                    if (stopCarOutput.getChildSize() > 0) {
                        StopCarServiceOutput stopCarData = stopCarOutput.getChildAtIndex(0);

                        if (stopCarData.result) {
                            String message = "Your car will be immobilized once you receive our confirmation SMS and the engine is off. Confirmation SMS will be send to " + sharedDataProvider.profileInfo.mobilePhone;
                            showNotificationMessage(R.string.trace_car_stop_title, message);

                            // The cell stays STOPPING until the next status poll reports the
                            // device.
                            deviceOutput.immobilizeStatus = DeviceListServiceOutput.STOPPING;
                            notifyListAdapter();
                        } else {
                            showStopCarFailedNotificationAlert();
                        }
                    }
                }
            };

            stopCarService.executeAsync();
        } else {
            String messageText = generateStopCarSMSText(deviceID, sharedDataProvider.userID, sharedDataProvider.profileInfo.mobilePhone);
            sendSmsStop(messageText, deviceOutput);
        }
    }

    /**
     * Same flow as stopCar, except the web-service path checks only connectivity, not whether the
     * mobile phone is set.
     */
    private void startCar(int deviceID, int userID, String mobilePhone, final StopCarCell deviceOutput) {
        if (Reachability.isOnline(this)) {
            StartCarServiceInput startCarInput = new StartCarServiceInput(deviceID, userID, mobilePhone);
            startCarService = new StartCarService(startCarInput) {
                @Override
                public void onSuccess(SDHttpServiceOutput<StartCarServiceOutput> startCarOutput) {
                    if (startCarOutput.getChildSize() > 0) {
                        StartCarServiceOutput startCarData = startCarOutput.getChildAtIndex(0);

                        if (startCarData.result) {
                            String message = "Your car will be start once you receive our confirmation SMS to " + sharedDataProvider.profileInfo.mobilePhone;
                            showNotificationMessage(R.string.trace_car_start_title, message);

                            // Shown as STARTING until a poll reports the new status.
                            deviceOutput.immobilizeStatus = DeviceListServiceOutput.STARTING;
                            notifyListAdapter();
                        } else {
                            showStartCarFailedNotificationAlert();
                        }
                    }
                }
            };

            startCarService.executeAsync();
        } else {
            String messageText = generateStartCarSMSText(deviceID, sharedDataProvider.userID, sharedDataProvider.profileInfo.mobilePhone);
            sendSmsStart(messageText, deviceOutput);
        }
    }

    /**
     * Sends the start SMS and, once the send succeeds, gives the same message and STARTING status
     * as the web-service path.
     */
    private void sendSmsStart(String message, final StopCarCell deviceOutput) {
        SMSManager smsManager = new SMSManager(StopCarActivity.this) {
            @Override
            public void onSuccess() {
                showNotificationMessage(R.string.trace_car_start_title, "Your car will be start once you receive our confirmation SMS to " + sharedDataProvider.profileInfo.mobilePhone);
                deviceOutput.immobilizeStatus = DeviceListServiceOutput.STARTING;
                notifyListAdapter();
            }

            @Override
            public void onFailed() {
                showStartCarFailedNotificationAlert();
            }
        };
        // Both start and stop SMS go to this fixed number.
        smsManager.send("+6500000000", message);
    }

    /**
     * SMS counterpart of the stop web-service call; success marks the cell STOPPING.
     */
    private void sendSmsStop(String message, final StopCarCell deviceOutput) {
        SMSManager smsManager = new SMSManager(StopCarActivity.this) {
            @Override
            public void onSuccess() {
                showNotificationMessage(R.string.trace_car_stop_title, "Your car will be immobilized once you receive our confirmation SMS and the engine is off. Confirmation SMS will be send to " + sharedDataProvider.profileInfo.mobilePhone);
                deviceOutput.immobilizeStatus = DeviceListServiceOutput.STOPPING;
                notifyListAdapter();
            }

            @Override
            public void onFailed() {
                showStopCarFailedNotificationAlert();
            }
        };
        smsManager.send("+6500000000", message);
    }

    /**
     * Builds "WEBTRACE STOP <deviceID> <userID> <mobilePhone> <seconds> <hash>". For device 12 and
     * user 7 this gives "WEBTRACE STOP 12 7 <phone> <ts> <hash>". A null phone is written as the
     * text null.
     */
    private String generateStopCarSMSText(int deviceID, int userID, String mobilePhone) {
        // Dividing by 1000 turns milliseconds into whole Unix seconds.
        Long tsLong = System.currentTimeMillis() / 1000;
        String ts = tsLong.toString();

        String messageText = "WEBTRACE STOP ";
        String dataString = deviceID + " ";
        dataString += userID + " ";
        dataString += mobilePhone + " ";
        dataString += ts;

        messageText += dataString;

        String md5OriginalString = "STOP_SMS_SALT_PLACEHOLDER";
        // The hash covers the constant string followed by dataString only, so the STOP keyword is
        // outside the hashed text.
        String md5String = MD5Tools.md5(md5OriginalString + dataString);
        messageText += " " + md5String;

        return messageText;
    }

    /**
     * Same layout as the stop message, but with the START keyword and its own constant string in
     * the hash.
     */
    private String generateStartCarSMSText(int deviceID, int userID, String mobilePhone) {
        Long tsLong = System.currentTimeMillis() / 1000;
        String ts = tsLong.toString();

        String messageText = "WEBTRACE START ";
        String dataString = deviceID + " ";
        dataString += userID + " ";
        dataString += mobilePhone + " ";
        dataString += ts;

        messageText += dataString;

        String md5OriginalString = "START_SMS_SALT_PLACEHOLDER";
        String md5String = MD5Tools.md5(md5OriginalString + dataString);
        messageText += " " + md5String;

        return messageText;
    }

    private void showStartCarFailedNotificationAlert() {
        showNotificationAlert(R.string.trace_car_start_title, R.string.trace_car_start_stop_failed, R.string.trace_car_button_okay);
    }

    private void showStopCarFailedNotificationAlert() {
        showNotificationAlert(R.string.trace_car_stop_title, R.string.trace_car_start_stop_failed, R.string.trace_car_button_okay);
    }

    private void showLoginFailedNotificationAlert() {
        showNotificationAlert(R.string.trace_login_failed_connection_dialog_title, R.string.trace_login_failed_connection_dialog_message, R.string.trace_login_failed_connection_dialog_button);
    }

    /**
     * Builds an alert from string resource ids whose single button only dismisses it.
     */
    private void showNotificationAlert(int titleId, int messageId, int buttonNameId) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(titleId);
        alertBuilder.setMessage(messageId);
        alertBuilder.setPositiveButton(buttonNameId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertBuilder.show();
    }

    /**
     * Takes the message as a plain string because the success messages include the profile's phone
     * number.
     */
    private void showNotificationMessage(int titleId, String msg) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(titleId);
        alertDialog.setMessage(msg);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

}
