/*
 * Sends one SMS and reports the result through onSuccess or onFailed, which callers override. Each
 * send registers its own broadcast receiver under a unique action, passed as the sent
 * PendingIntent, so the results of overlapping sends don't cross. The receiver unregisters itself
 * on its first result.
 */
package evvero.mobile.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

/**
 * Sends a text through the phone's SMS service and reports on the main thread whether it went out.
 */
public class SMSManager {

	private static final String ACTION_SMS_SENT = "evvero.mobile.core.SMS_SENT";
	private static int _requestCode = 0;

	private Context _context;

	public SMSManager(Context context) {
		_context = context;
	}

	public void send(String phoneNumber, String text) {
		// The counter gives each send its own action string, e.g. "...SMS_SENT.3", so this filter
		// matches only this message.
		final String action = ACTION_SMS_SENT + "." + (++_requestCode);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				_context.unregisterReceiver(this);
				if (getResultCode() == Activity.RESULT_OK) {
					onSuccess();
				} else {
					onFailed();
				}
			}
		};
		try {
			_context.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
			Intent sent = new Intent(action).setPackage(_context.getPackageName());
			// The request code is always 0, but the distinct action makes each PendingIntent
			// distinct.
			PendingIntent sentIntent = PendingIntent.getBroadcast(_context, 0, sent, PendingIntent.FLAG_IMMUTABLE);

			SmsManager.getDefault().sendTextMessage(phoneNumber, null, text, sentIntent, null);
		} catch (Exception e) {
			SDLogger.printStackTrace(e, "Send SMS");
			try {
				_context.unregisterReceiver(receiver);
			} catch (Exception ignored) {
			}
			// If anything throws before the send, no broadcast will arrive, so the receiver is
			// removed and failure is reported here.
			onFailed();
		}
	}

	public void onSuccess() {
	}

	public void onFailed() {
	}
}
