/*
 * Login screen. It pre-fills saved credentials and checks both fields on the button press, then
 * runs LoginService asynchronously under a cancelable progress dialog. When the first response
 * record reports success, it stores the user id and login, starts the shared data loads and
 * replaces the task with MapActivity. Every other outcome shows the same alert. loginService is
 * kept so that cancelling the dialog or destroying the activity can abort the request in flight.
 */
package evvero.mobile.modules.trace.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import evvero.mobile.core.SDPreferences;
import evvero.mobile.modules.map.MapActivity;
import evvero.mobile.modules.trace.login.service.LoginService;
import evvero.mobile.modules.trace.login.service.LoginServiceInput;
import evvero.mobile.modules.trace.login.service.LoginServiceOutput;
import evvero.mobile.sdwebtrace.R;
import evvero.mobile.sdwebtrace.TraceSharedDataProvider;
import evvero.mobile.service.SDHttpServiceOutput;

public class LoginActivity extends Activity {

	private EditText usernameText;
	private EditText passwordText;
	private Button loginButton;

	private LoginService loginService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		initLayout();
		initEvent();
	}

	@Override
	protected void onDestroy() {
		// Abort the request still running, if any, when the screen goes away.
		if (loginService != null) {
			loginService.abort();
		}

		super.onDestroy();
	}

	private void initLayout() {
		usernameText = (EditText) findViewById(R.id.edit_text_username);
		passwordText = (EditText) findViewById(R.id.edit_text_password);
		loginButton = (Button) findViewById(R.id.button_login);

		SDPreferences sdpref = SDPreferences.getInstance();
		// Fields start from the values in SDPreferences, where onLoginSuccess stores the
		// credentials of the last successful login.
		usernameText.setText(sdpref.getSavedUsername(""));
		passwordText.setText(sdpref.getSavedPassword(""));
	}

	private void initEvent() {
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The username is trimmed but the password is not, so spaces in a password are
				// sent as typed.
				login(usernameText.getText().toString().trim(), passwordText.getText().toString());
			}
		});
	}

	private void login(final String username, final String password) {
		// A username of only spaces trims to empty and gets the toast; no request is made.
		if (username.length() == 0 || password.length() == 0) {
			Toast.makeText(this, R.string.trace_login_empty_field_message, Toast.LENGTH_SHORT).show();
			return;
		}

		final ProgressDialog progress = new ProgressDialog(this);
		progress.setMessage("Loading...");
		progress.setCancelable(true);
		// Back press or touch outside cancels the dialog, which aborts the request.
		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (loginService != null)
					loginService.abort();
			}
		});
		progress.show();

		// Each press replaces loginService; this field is what the cancel listener and onDestroy
		// abort.
		loginService = new LoginService(new LoginServiceInput(username, password)) {
			@Override
			public void onSuccess(SDHttpServiceOutput<LoginServiceOutput> output) {
				progress.dismiss();

				// Success needs at least one record whose result flag is true; the size check
				// comes first because getChildAtIndex returns null on an empty list.
				if (output.getChildSize() > 0 && output.getChildAtIndex(0).result) {
					onLoginSuccess(username, password, output.getChildAtIndex(0));
				} else {
					showLoginFailedNotificationAlert();
				}
			}

			@Override
			public void onFailed(Exception exception) {
				progress.dismiss();
				showLoginFailedNotificationAlert();
			}
		};
		loginService.executeAsync();
	}

	private void onLoginSuccess(String username, String password, LoginServiceOutput data) {
		// The user id goes on the shared provider before the cache preload and profile update are
		// requested.
		TraceSharedDataProvider sharedDataProvider = TraceSharedDataProvider.defaultDataProvider();
		sharedDataProvider.userID = data.userID;
		SDPreferences.getInstance().saveLogin(username, password);
		sharedDataProvider.preloadCacheData();
		sharedDataProvider.requestProfileInfoUpdate();

		Intent intent = new Intent(this, MapActivity.class);
		// NEW_TASK with CLEAR_TASK empties the back stack, so Back from the map does not return
		// here.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	private void showLoginFailedNotificationAlert() {
		// The null listener means the button only dismisses the dialog.
		new AlertDialog.Builder(this)
				.setTitle(R.string.trace_login_failed_connection_dialog_title)
				.setMessage(R.string.trace_login_failed_connection_dialog_message)
				.setPositiveButton(R.string.trace_login_failed_connection_dialog_button, null)
				.show();
	}
}
