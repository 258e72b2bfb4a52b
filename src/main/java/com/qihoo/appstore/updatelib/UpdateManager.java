package com.qihoo.appstore.updatelib;

import android.content.Context;
import android.os.ResultReceiver;
import android.util.Log;

/**
 * The library's entry. The update server's address is the application's meta-data
 * com.qihoo.appstore.updatelib.SERVER; debug logs are on when the tag UpdateManager is loggable
 * at DEBUG.
 */
public class UpdateManager {

    private static final String TAG = "UpdateManager";
    /**
     * Used both for the installed check and as the package the store intent targets.
     */
    static final String APPSTORE_PACKAGE_NAME = "com.qihoo.appstore";

    /**
     * Checks for a newer version of packageName. With autoShowDialogOrNotification a newer version
     * shows the update dialog, or a notification when notification is set. The result (19, with
     * error_code -1 for success and the UpdateInfo) goes to resultReceiver.
     */
    public static void checkUpdate(Context context, String packageName, boolean notification,
            ResultReceiver resultReceiver, boolean autoShowDialogOrNotification) {
        CheckUpdateService.checkUpdate(context, packageName, notification, resultReceiver,
                autoShowDialogOrNotification);
    }

    public static boolean isDebug() {
        // Enabled with the system property log.tag.UpdateManager set to DEBUG or lower.
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static boolean isAppStoreInstalled(Context context) {
        return Utils.isPackageInstalled(context, APPSTORE_PACKAGE_NAME);
    }
}
