/*
 * Background job that reads the installed app's version name, sends it to the version service and,
 * for returned entries that carry both an update message and a link, posts a status-bar
 * notification that opens that link. onHandleIntent runs webtraceAppVersion on the service's
 * worker thread, the request itself is started on the main thread, and its onSuccess callback
 * feeds showNotificationBar. The only state kept between these steps is the request object in
 * mVersionAppService.
 */
package evvero.mobile.sdwebtrace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import evvero.mobile.core.SDLogger;
import evvero.mobile.service.SDHttpServiceOutput;

public class AppVersionBackgroundService extends IntentService {

    /**
     * Holds the request so the Runnable posted to the main thread can reach it; each handled
     * intent replaces it with a new request.
     */
    private SDWebtraceVersionService mVersionAppService;

    public AppVersionBackgroundService() {
        super("AppVersionBackgroundService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        webtraceAppVersion();
    }

    private void webtraceAppVersion() {
        String version = null;
        try {
            // Flag 0 asks for no extra package details, since only versionName is read; if the
            // lookup fails, version stays null and no request is sent.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            SDLogger.debug("App Version : "+version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if(version != null) {
            SDWebtraceVersionServiceInput input = new SDWebtraceVersionServiceInput(version);
            mVersionAppService = new SDWebtraceVersionService(input) {
                @Override
                public void onSuccess(SDHttpServiceOutput<SDWebtraceVersionServiceOutput> output) {
                    super.onSuccess(output);
                    // Entries are handled in order and the loop stops at the first one missing
                    // umsg or uurl, so entries after it are never looked at even when they are
                    // complete.
                    for(SDWebtraceVersionServiceOutput out : output.childs) {
                        SDLogger.debug("Webtrace Version : ver = "+out.ver);
                        if(out.umsg == null || out.uurl == null) {
                            break;
                        } else {
                            showNotificationBar(out.umsg,out.uurl);
                        }
                    }
                }
            };
            // The request is started from the main looper rather than this worker thread;
            // onHandleIntent returns right after posting, without waiting for the response.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mVersionAppService.executeAsync();
                }
            });
        }
    }

    /**
     * Every call uses notification id 1, so a later update notice replaces the one already shown
     * instead of adding a second.
     */
    private void showNotificationBar(String text, String url) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("Silent Car Alarm")
                        .setContentText(text);
        mBuilder.setAutoCancel(true);
        mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        SDLogger.debug("Updating new app version");
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        stackBuilder.addNextIntent(intent);

        // FLAG_ONE_SHOT lets this pending intent be sent only once; tapping opens the URL with
        // ACTION_VIEW in whatever app handles it, and auto-cancel then removes the notification.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_ONE_SHOT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(1, mBuilder.build());

    }

    private void showUpdateAppNotificationMessage(String msg, String url, Activity context) {
        if(context != null) {

            AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.setTitle("Update app version");
            dialog.setMessage(msg);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Update", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Later", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }
}
