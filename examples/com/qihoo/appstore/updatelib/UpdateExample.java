/*
 * Drives the update library end to end as an app would, against the stub update server, with
 * AndroidPart standing in for Android. It checks for an update, runs the requested services, then
 * opens the dialog activity from the first activity intent recorded and presses its positive
 * button. It then runs the services again and starts the service that the finished download's
 * notification points at, as a tap would. After each step, print() writes only the results and
 * activity requests added since the last print, using two counters that advance through
 * AndroidPart's lists.
 */
package com.qihoo.appstore.updatelib;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;

import com.qh360.stubs.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test: the update library's entry as an app uses it, with Android's part played under
 * Robolectric (the service, the dialog and its update button, the finished download's
 * notification). It prints each result and each activity Android is asked to start.
 * Run: mvn test -Dtest=UpdateExample
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateExample {

    /**
     * Records what the library asks of Android; runServices and startService replay that work
     * inside the test.
     */
    private final AndroidPart android = new AndroidPart();
    /**
     * Index of the next result to print. Each print() starts here, so nothing is printed twice.
     */
    private int printedResults;
    /**
     * Index of the next activity request to print, kept in the same way as printedResults.
     */
    private int printedActivities;

    @Test
    public void run() throws Exception {
        UpdateServer.start();
        System.out.println("> UpdateManager.checkUpdate(" + android.app.getPackageName() + ")");
        // Passes notification false and autoShowDialogOrNotification true, and hands AndroidPart's
        // receiver in as the ResultReceiver. A newer version should therefore lead to the dialog
        // activity that the next step opens.
        UpdateManager.checkUpdate(android.app, android.app.getPackageName(), false, android.receiver, true);
        // The check runs inside a service, so its results exist only after the requested services
        // have run.
        android.runServices();
        print();

        System.out.println("> the update dialog: press 更新");
        // Builds the dialog activity from the first intent recorded, so onCreate reads that
        // intent's UpdateInfo (and ResultReceiver) extras. setup() runs onCreate, which shows the
        // dialog.
        Robolectric.buildActivity(CheckUpdateAcitivty.class, android.activities.get(0)).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted to the main looper by the click before the services it requested
        // are run.
        shadowOf(Looper.getMainLooper()).idle();
        android.runServices();
        print();

        System.out.println("> tap the finished download's notification");
        NotificationManager notifications = (NotificationManager) android.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first posted notification and starts the saved intent behind its content
        // PendingIntent as a service. For the finished download, that is the install intent built
        // by notifyDownloadComplete.
        android.startService(shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent());
        print();
    }

    private void print() {
        while (printedResults < android.results.size()) {
            Bundle result = android.results.get(printedResults++);
            // Example output: "  result 19: error_code=-1 UpdateInfo=com.example 2.0 (newer)".
            StringBuilder line = new StringBuilder("  result " + result.getInt("type") + ":");
            // Only keys present in the bundle are printed, so each result type shows just its own
            // fields.
            for (String key : new String[] {"progress", "max", "error_code", "error_msg"}) {
                if (result.containsKey(key)) {
                    line.append(' ').append(key).append('=').append(result.get(key));
                }
            }
            // getParcelable returns null when the result carries no UpdateInfo, so the suffix is
            // left off.
            AppInfo appInfo = result.getParcelable("UpdateInfo");
            if (appInfo != null) {
                line.append(" UpdateInfo=").append(appInfo.packageName).append(' ').append(appInfo.versionName)
                        .append(appInfo.isNewVersion ? " (newer)" : " (not newer)");
            }
            System.out.println(line);
        }
        while (printedActivities < android.activities.size()) {
            System.out.println("  activity asked for: " + android.activities.get(printedActivities++));
        }
    }
}
