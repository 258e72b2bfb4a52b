package com.qihoo.appstore.updatelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.qh360.stubs.UpdateServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class CheckUpdateServiceTest {

    private static final String SERVER = "http://127.0.0.1:" + UpdateServer.PORT;
    /**
     * A new AndroidPart is made for each test, so results and activities start empty; tests that
     * check twice must clear results themselves.
     */
    private AndroidPart android;

    @Before
    public void setUp() throws Exception {
        // start does nothing while the server already runs, so it stays up across tests; the test
        // that stops it starts it again in its finally block.
        UpdateServer.start();
        android = new AndroidPart();
    }

    /**
     * Asserts that exactly one result arrived and that it is the final one (type 19), then returns
     * it for checks on error_code and payload.
     */
    private Bundle onlyResult() {
        assertEquals(1, android.results.size());
        Bundle result = android.results.get(0);
        assertEquals(19, result.getInt("type"));
        return result;
    }

    /**
     * Starts a check for packageName and runs services until they stop; it fails unless exactly
     * one final result was reported.
     */
    private Bundle check(String packageName, boolean notification) throws Exception {
        UpdateManager.checkUpdate(android.app, packageName, notification, android.receiver, true);
        android.runServices();
        return onlyResult();
    }

    /**
     * Builds update info for this app at version code 61, with downloadUrl pointing at /apk/<this
     * package>. The JSON given here has no package name, so it is set on the object afterwards.
     */
    private AppInfo newVersion() throws Exception {
        AppInfo appInfo = new AppInfo(new JSONObject().put("isNewVersion", true).put("versionCode", 61)
                .put("versionName", "1.0.61").put("downloadUrl", SERVER + "/apk/" + android.app.getPackageName())
                .put("appStoreDownloadUrl", SERVER + "/appstore"));
        appInfo.packageName = android.app.getPackageName();
        return appInfo;
    }

    /**
     * Download request that saves to update/new.apk under the app's files folder, with a
     * notification and auto-install turned on.
     */
    private DownloadInfo download(AppInfo appInfo) {
        DownloadInfo downloadInfo = new DownloadInfo();
        downloadInfo.updateInfo = appInfo;
        downloadInfo.downloadUrl = appInfo.downloadUrl;
        downloadInfo.file = new File(android.app.getFilesDir(), "update/new.apk").getPath();
        downloadInfo.title = "new version";
        downloadInfo.showNotification = true;
        downloadInfo.autoInstall = true;
        return downloadInfo;
    }

    /**
     * Every notification posted so far, read through the shadow NotificationManager.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) android.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    @Test
    public void checkFindsTheNewerVersionAndShowsTheDialog() throws Exception {
        // With notification false, a newer version is expected to open the dialog activity
        // directly and post nothing.
        Bundle result = check(android.app.getPackageName(), false);
        assertEquals(-1, result.getInt("error_code"));
        AppInfo appInfo = result.getParcelable("UpdateInfo");
        assertTrue(appInfo.isNewVersion);
        assertEquals("1.0.61", appInfo.versionName);
        assertEquals(CheckUpdateAcitivty.class.getName(), android.activities.get(0).getComponent().getClassName());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void checkWithoutANewerVersionOrAsANotification() throws Exception {
        // A package that the server has no APK for gets isNewVersion false, with neither a dialog
        // nor a notification.
        Bundle result = check("com.example.unknown", false);
        assertEquals(-1, result.getInt("error_code"));
        assertFalse(((AppInfo) result.getParcelable("UpdateInfo")).isNewVersion);
        assertTrue(android.activities.isEmpty());
        assertTrue(notifications().isEmpty());

        // Cleared so that onlyResult inside check sees only the second run.
        android.results.clear();
        // With notification true, the newer version is announced by a notification instead of
        // starting the dialog.
        assertEquals(-1, check(android.app.getPackageName(), true).getInt("error_code"));
        assertTrue(android.activities.isEmpty());
        // The intent saved in the notification's PendingIntent shows that a tap opens the dialog
        // activity.
        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(CheckUpdateAcitivty.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void checkFailsOnAnUnreachableServerAndIsSkippedDuringADownload() throws Exception {
        // With the server stopped the connection is refused, and error_msg carries the exception's
        // name.
        UpdateServer.stop();
        try {
            Bundle result = check(android.app.getPackageName(), false);
            assertEquals(2, result.getInt("error_code"));
            assertTrue(result.getString("error_msg").contains("ConnectException"));
        } finally {
            UpdateServer.start();
        }

        // The static download flag is set through reflection so the service acts as though a
        // download were under way. A check started then reports nothing and opens nothing.
        Field field = CheckUpdateService.class.getDeclaredField("sIsDownloading");
        field.setAccessible(true);
        AtomicBoolean downloading = (AtomicBoolean) field.get(null);
        downloading.set(true);
        try {
            android.results.clear();
            UpdateManager.checkUpdate(android.app, android.app.getPackageName(), false, android.receiver, true);
            android.runServices();
            assertTrue(android.results.isEmpty());
            assertTrue(android.activities.isEmpty());
        } finally {
            // The flag is reset in finally because it is static and would otherwise carry into
            // later tests in the same JVM.
            downloading.set(false);
        }
    }

    @Test
    public void downloadReportsProgressAndAsksToInstall() throws Exception {
        DownloadInfo downloadInfo = download(newVersion());
        CheckUpdateService.startDownload(android.app, downloadInfo, android.receiver);
        android.runServices();

        List<Integer> types = new ArrayList<>();
        for (Bundle result : android.results) {
            types.add(result.getInt("type"));
        }
        // Asserts that exactly three results came, in this order: 17 and 18 before the final 19.
        assertEquals(List.of(17, 18, 19), types);
        Bundle progress = android.results.get(1);
        // Progress equal to max shows that the download reached its end.
        assertEquals(progress.getLong("max"), progress.getLong("progress"));
        assertEquals(-1, android.results.get(2).getInt("error_code"));
        File file = new File(downloadInfo.file);
        // Parsing the saved file as an APK proves that the bytes are the served package at version
        // 61.
        PackageInfo apk = android.app.getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
        assertEquals(61, apk.versionCode);
        // The first activity is the install request, ACTION_VIEW on the file with the APK MIME
        // type. AndroidPart does not install it, because it is this app's own package.
        Intent install = android.activities.get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(file.getPath(), install.getData().getPath());
        assertEquals(Utils.APK_MIME_TYPE, install.getType());
    }

    @Test
    public void downloadWithoutAnAddressOrAFileFails() throws Exception {
        DownloadInfo downloadInfo = download(newVersion());
        // An empty download address fails with error 2 and the message checked below.
        downloadInfo.downloadUrl = "";
        CheckUpdateService.startDownload(android.app, downloadInfo, android.receiver);
        android.runServices();
        Bundle result = onlyResult();
        assertEquals(2, result.getInt("error_code"));
        assertEquals("服务器没有返回下载地址", result.getString("error_msg"));

        android.results.clear();
        // downloadUrl is still empty from the first run, so this second start has both fields
        // empty and again fails with error 2.
        downloadInfo.file = "";
        CheckUpdateService.startDownload(android.app, downloadInfo, android.receiver);
        android.runServices();
        assertEquals(2, onlyResult().getInt("error_code"));
        android.results.clear();
        // A later check still runs, so the failed downloads did not leave the download flag set.
        assertEquals(-1, check(android.app.getPackageName(), false).getInt("error_code"));  // not skipped
    }

    @Test
    public void appStoreIsDownloadedInstalledAndOpenedWhereItIsAbsent() throws Exception {
        // No package with the app store's name is installed at first. The service fetches the app
        // store APK from the server, and AndroidPart installs it because its package differs from
        // this app's.
        assertFalse(UpdateManager.isAppStoreInstalled(android.app));
        CheckUpdateService.startAppStoreToUpdate(android.app, newVersion(), true);
        android.runServices();

        assertTrue(UpdateManager.isAppStoreInstalled(android.app));
        // The last activity started is the app store, opened on this app's market details page.
        Intent open = android.activities.get(android.activities.size() - 1);
        assertEquals(UpdateManager.APPSTORE_PACKAGE_NAME, open.getPackage());
        assertEquals("market://details?id=" + android.app.getPackageName(), open.getDataString());
    }

    @Test
    public void tappedDownloadInstallsItOrOpensTheAppStore() throws Exception {
        // The folder of APKs that the build fills; its files stand directly for completed
        // downloads.
        File folder = new File(System.getProperty("update.apk.dir"));
        DownloadInfo downloadInfo = download(newVersion());
        // A completed download of another app's APK; tapping its notification should start the
        // service, which asks to install it.
        NotificationHelper.notifyDownloadComplete(android.app, downloadInfo,
                new File(folder, "air.com.yiyou.WudangFumolu-61-1.0.61.apk"));
        // Runs the service that the notification's tap would start.
        android.startService(shadowOf(notifications().get(0).contentIntent).getSavedIntent());
        assertEquals(Utils.APK_MIME_TYPE, android.activities.get(0).getType());

        // The app store is installed first, so the tap on its completed download opens the app
        // store instead of asking to install.
        File appStore = new File(folder, "com.qihoo.appstore-300-3.0.apk");
        shadowOf(android.app.getPackageManager()).installPackage(
                android.app.getPackageManager().getPackageArchiveInfo(appStore.getPath(), 0));
        NotificationHelper.notifyDownloadComplete(android.app, downloadInfo, appStore);
        android.startService(shadowOf(notifications().get(0).contentIntent).getSavedIntent());
        // Index 1, because the install request from the first tap is at index 0.
        Intent open = android.activities.get(1);
        assertEquals(UpdateManager.APPSTORE_PACKAGE_NAME, open.getPackage());
        // the app is still at 1.0.60, so the app store is asked to download the update
        assertTrue(open.getBooleanExtra("AutoDownload", false));
    }

    @Test
    public void dialogUpdatesOrCloses() throws Exception {
        // The dialog activity receives the update info and the receiver as extras.
        Intent intent = new Intent(android.app, CheckUpdateAcitivty.class).putExtra("UpdateInfo", newVersion())
                .putExtra("ResultReceiver", android.receiver);
        Robolectric.buildActivity(CheckUpdateAcitivty.class, intent).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the recorded start request is inspected; the service itself is not run here.
        Intent download = shadowOf(android.app).getNextStartedService();
        // The DownloadInfo is built from the update info, with auto-install on and the same
        // receiver passed along.
        DownloadInfo downloadInfo = download.getParcelableExtra("DownloadInfo");
        assertEquals(newVersion().downloadUrl, downloadInfo.downloadUrl);
        assertTrue(downloadInfo.autoInstall);
        assertEquals(android.receiver, download.getParcelableExtra("ResultReceiver"));

        // A second activity from the same intent; its negative button should finish it and start
        // no service.
        ActivityController<CheckUpdateAcitivty> closed = Robolectric.buildActivity(CheckUpdateAcitivty.class, intent).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(closed.get().isFinishing());
        assertEquals(null, shadowOf(android.app).getNextStartedService());
    }
}
