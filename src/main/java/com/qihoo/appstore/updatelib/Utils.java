/*
 * Provides the update library's package helpers. It builds the check URL from the server address
 * stored in the application's meta-data. It looks up installed version codes, using -1 for a
 * package that is not installed, and compares offered versions against them. It also chooses files
 * under files/update, starts the system installer for an APK, and sends the user to the app store,
 * or downloads the app store first when it is not installed.
 */
package com.qihoo.appstore.updatelib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

class Utils {

    /**
     * The MIME type that the system installer answers for APK files.
     */
    static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
    // 更新服务器地址: the application's meta-data
    private static final String SERVER_META_DATA = "com.qihoo.appstore.updatelib.SERVER";

    static String getCheckUpdateUrl(Context context, String packageName)
            throws PackageManager.NameNotFoundException {
        String server = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString(SERVER_META_DATA);
        return server + "checkupdate?pkg=" + Uri.encode(packageName) + "&vc="
                + getInstalledVersionCode(context, packageName);
    }

    // 已安装的版本号, 未安装时为 -1
    private static int getInstalledVersionCode(Context context, String packageName) {
        try {
            // Only the package's own versionCode is read. Flags 0 ask for nothing more.
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    static boolean isPackageInstalled(Context context, String packageName) {
        // Relies on -1 meaning "not installed", because getInstalledVersionCode returns -1 only on
        // NameNotFoundException.
        return getInstalledVersionCode(context, packageName) != -1;
    }

    // 手机上已经是更新信息里的版本(或更新)
    static boolean isMyNewVersion(Context context, AppInfo appInfo) {
        // Installed 60 against offered 60 gives true. A package that is not installed (-1) gives
        // false for any offered code of 0 or higher.
        return getInstalledVersionCode(context, appInfo.packageName) >= appInfo.versionCode;
    }

    // 该版本比手机上安装的新
    static boolean isMyNewPackage(Context context, String packageName, int versionCode) {
        // Offered 61 against installed 60 gives true. A package that is not installed counts as
        // older than any code of 0 or higher.
        return versionCode > getInstalledVersionCode(context, packageName);
    }

    static File getUpdateDir(Context context) {
        // Both downloads and temp files live here, inside the app's private files directory.
        return new File(context.getFilesDir(), "update");
    }

    static String getUpdateTempFile(Context context, String url) {
        // The same URL always maps to the same name, the hex of its hashCode plus ".tmp".
        return new File(getUpdateDir(context), Integer.toHexString(url.hashCode()) + ".tmp").getPath();
    }

    static void installApk(Context context, String file) {
        // ACTION_VIEW with the APK MIME type hands the file to the system installer. NEW_TASK lets
        // a service or application context start it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(file)), APK_MIME_TYPE);
        context.startActivity(intent);
    }

    // 打开应用商店更新packageName; 没有应用商店时先下载安装应用商店, 然后打开它
    static void startAppStoreToUpdate(Context context, AppInfo updateInfo, String packageName,
            boolean autoDownload) {
        if (UpdateManager.isAppStoreInstalled(context)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            intent.setPackage(UpdateManager.APPSTORE_PACKAGE_NAME);
            intent.putExtra("AutoDownload", autoDownload);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            // Without the app store, it downloads the app store's own APK from appStoreDownloadUrl
            // and installs and opens it afterwards. No ResultReceiver is passed, so this download
            // reports to no caller.
            DownloadInfo downloadInfo = new DownloadInfo();
            downloadInfo.updateInfo = updateInfo;
            downloadInfo.downloadUrl = updateInfo.appStoreDownloadUrl;
            downloadInfo.file = new File(getUpdateDir(context),
                    UpdateManager.APPSTORE_PACKAGE_NAME + ".apk").getPath();
            downloadInfo.title = "应用商店";
            downloadInfo.showNotification = true;
            downloadInfo.autoInstallAndOpen = true;
            CheckUpdateService.startDownload(context, downloadInfo, null);
        }
    }
}
