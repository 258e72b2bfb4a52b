/*
 * Runs update work for a package in a MultiIntentService subclass, picking one of four jobs by
 * intent action. It checks a package for updates over HTTP and shows an activity or notification,
 * hands an update to the app store, or downloads an APK with progress reports. When a download
 * finishes, it opens the store or an installer. Static helpers build the intents, carrying the
 * package name as a package: URI and the rest as extras. Results reach an optional ResultReceiver
 * as codes 17 (download start), 18 (progress) and 19 (finished), with error_code -1 for success
 * and 2 for failure. A static AtomicBoolean marks a running download, and check requests are
 * dropped while it is set.
 */
package com.qihoo.appstore.updatelib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AndroidRuntimeException;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class CheckUpdateService extends MultiIntentService {
    private static final String TAG = "CheckUpdateService";

    // 检测更新，包名=Data
    private static final String ACTION_CHECKUPDATE = "com.qihoo.checkupdate.sdk.ACTION_CHECKUPDATE";
    // 启动应用商店更新，包名=Data，更新信息=Extra:UpdateInfo
    private static final String ACTION_START_APPSTORE = "com.qihoo.checkupdate.sdk.ACTION_START_APPSTORE";
    // 下载APK，使用downloadurl
    private static final String ACTION_DOWNLOAD = "com.qihoo.checkupdate.sdk.ACTION_DOWNLOAD";
    // 下载完成后安装或者打开应用商店
    static final String ACTION_INSTALL_OR_OPEN_APPSTORE = "com.qihoo.checkupdate.sdk.ACTION_INSTALL_OR_OPEN_APPSTORE";

    /**
     * Static, so it is shared by every instance; doDownload sets it first and clears it on each of
     * its exit paths, and it only gates ACTION_CHECKUPDATE.
     */
    private static AtomicBoolean sIsDownloading = new AtomicBoolean(false);

    /**
     * Extra keys shared by the intent builders and the handlers that read them back; both sides
     * must use the same constant.
     */
    private static final String EXTRA_NOTIFICATION = "notification";
    private static final String EXTRA_AUTO_DOWNLOAD = "AutoDownload";
    private static final String EXTRA_RESULT_RECEIVER = "ResultReceiver";
    private static final String EXTRA_AUTO_SHOW_DIALOG_OR_NOTIFICATION = "autoShowDialogOrNotification";

    public CheckUpdateService() {
        super("CheckUpdateService");
    }

    public CheckUpdateService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (ACTION_START_APPSTORE.equals(action)) {
            doStartAppStore(intent);
        } else if (ACTION_DOWNLOAD.equals(action)) {
            doDownload(intent);
        } else if (ACTION_CHECKUPDATE.equals(action)) {
            // 正在下载时忽略检测请求
            if (!sIsDownloading.get()) {
                doCheckupdate(intent);
            } else if (UpdateManager.isDebug()) {
                Log.d(TAG, "onStart doCheckupdate downloading. skip");
            }
        } else if (ACTION_INSTALL_OR_OPEN_APPSTORE.equals(action)) {
            // Only this branch wraps its handler in a catch here; the other handlers catch their
            // own errors inside.
            try {
                doNotifyDownloadComplete(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (UpdateManager.isDebug()) {
                Log.d(TAG, "onStart intent=" + intent.toUri(0) + ",fail,no action...");
            }
        }
    }

    /**
     * Reads the APK path from the intent's data URI; getPackageArchiveInfo is only tried when the
     * file exists, and info stays null if the file is missing or does not parse.
     */
    protected void doNotifyDownloadComplete(Intent intent) {
        Uri uri = intent != null ? intent.getData() : null;

        String path = uri != null ? uri.getPath() : null;
        PackageInfo info = null;
        if (path != null && new File(path).exists()) {
            info = getPackageManager().getPackageArchiveInfo(path, 0);
        }
        
        // 本地已经存在应用商店,打开应用商店去更新

        if (info != null && "com.qihoo.appstore".equals(info.packageName)) {
            if (UpdateManager.isAppStoreInstalled(CheckUpdateService.this)) {
                DownloadInfo downloadInfo = intent
                        .getParcelableExtra("DownloadInfo");
                if (downloadInfo != null && downloadInfo.updateInfo != null) {
                    boolean autoDownload = !Utils.isMyNewVersion(CheckUpdateService.this,
                            downloadInfo.updateInfo);
                    Utils.startAppStoreToUpdate(CheckUpdateService.this, downloadInfo.updateInfo,
                            downloadInfo.updateInfo.packageName, autoDownload);
                }
            } else if (path != null && new File(path).exists()) {
                try {
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The installer is opened with the intent's own MIME type; NEW_TASK is
                    // required because a Service has no activity task to start into.
                    viewIntent
                            .setDataAndType(uri,
                                    intent.getType());
                    startActivity(viewIntent);
                } catch (Exception e) {
                    if (UpdateManager.isDebug())
                        e.printStackTrace();
                }
            }
        } else {
            // For any other archive the installer opens only when the file exists, DownloadInfo is
            // present, the archive parsed, and Utils.isMyNewPackage returns true for its package
            // name and version code.
            DownloadInfo downloadInfo = intent.getParcelableExtra("DownloadInfo");
            if (path != null && new File(path).exists() && downloadInfo != null && info != null) {
                // 目标APK已经有新版在手机上了
                if (Utils.isMyNewPackage(CheckUpdateService.this, info.packageName,
                        info.versionCode)) {
                    try {
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        viewIntent.setDataAndType(uri,
                                intent.getType());
                        startActivity(viewIntent);
                    } catch (Exception e) {
                        if (UpdateManager.isDebug())
                            e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * resultReceiver is put even when null; doDownload's sendResult calls then do nothing.
     */
    static void startDownload(Context context, DownloadInfo downloadInfo,
            ResultReceiver resultReceiver) {
        Intent checkupdateIntent = new Intent(context, CheckUpdateService.class);
        checkupdateIntent.setAction(ACTION_DOWNLOAD);
        checkupdateIntent.putExtra("DownloadInfo", downloadInfo);
        checkupdateIntent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
        context.startService(checkupdateIntent);
    }

    static void checkUpdate(Context context, String packageName, boolean notification,
            ResultReceiver resultReceiver, boolean autoShowDialogOrNotification) {
        Intent checkupdateIntent = new Intent(context, CheckUpdateService.class);
        checkupdateIntent.setAction(ACTION_CHECKUPDATE);
        checkupdateIntent.putExtra(EXTRA_NOTIFICATION, notification);
        checkupdateIntent.putExtra(EXTRA_AUTO_SHOW_DIALOG_OR_NOTIFICATION,
                autoShowDialogOrNotification);
        if (resultReceiver != null)
            checkupdateIntent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);

        // The package name rides as opaque URI data: "com.example.app" becomes
        // "package:com.example.app", and getEncodedSchemeSpecificPart gives back
        // "com.example.app".
        checkupdateIntent.setData(Uri.parse("package:" + packageName));
        context.startService(checkupdateIntent);
    }

    static void startAppStoreToUpdate(Context context, AppInfo appInfo, boolean autoDownload) {
        Intent startAppStoreIntent = new Intent(context, CheckUpdateService.class);
        startAppStoreIntent.setAction(ACTION_START_APPSTORE);
        startAppStoreIntent.setData(Uri.parse("package:" + appInfo.packageName));
        startAppStoreIntent.putExtra(EXTRA_AUTO_DOWNLOAD, autoDownload);
        startAppStoreIntent.putExtra("UpdateInfo", appInfo);

        context.startService(startAppStoreIntent);
    }

    private void doStartAppStore(Intent intent) {
        try {
            Uri packagenameUri = intent.getData();
            String packagename = packagenameUri != null ? packagenameUri
                    .getEncodedSchemeSpecificPart() : null;
            // 这里才传递需要的更新信息
            if (!TextUtils.isEmpty(packagename)) {
                AppInfo updateInfo = intent.getParcelableExtra("UpdateInfo");
                Utils.startAppStoreToUpdate(CheckUpdateService.this, updateInfo, packagename,
                        intent.getBooleanExtra(EXTRA_AUTO_DOWNLOAD, true));
            } else {
                if (UpdateManager.isDebug())
                    Log.e(TAG, "doStartAppStore packagename is null");
            }
        } catch (Exception e) {
            if (UpdateManager.isDebug())
                Log.e(TAG, "doStartAppStore", e);
        }
    }

    /**
     * Synchronized on the instance, so two check intents handled by the same instance run one
     * after the other. errorCode starts at 2, so every path that does not set -1 reports failure.
     */
    private synchronized void doCheckupdate(Intent intent) {
        ResultReceiver resultReceiver = null;
        if (intent != null) {
            resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
        }
        Bundle bundle = new Bundle();
        int errorCode = 2;
        try {
            Uri uri = intent.getData();
            String packageName = uri != null ? uri.getEncodedSchemeSpecificPart() : null;
            boolean notification = intent.getBooleanExtra(EXTRA_NOTIFICATION, false);
            boolean autoShowDialogOrNotification = intent.getBooleanExtra(
                    EXTRA_AUTO_SHOW_DIALOG_OR_NOTIFICATION, true);

            if (!TextUtils.isEmpty(packageName)) {
                // 检测更新
                String url = Utils.getCheckUpdateUrl(this, packageName);
                String strJson = HttpHelper.get(this, url);
                if (!TextUtils.isEmpty(strJson)) {
                    // The AppInfo's packageName is overwritten with the requested name, so later
                    // steps use the name from the intent.
                    AppInfo appInfo = new AppInfo(new JSONObject(strJson));
                    appInfo.packageName = packageName;
                    bundle.putParcelable("UpdateInfo", appInfo);

                    // 如果是没有新版本或者不需要自动显示对话框或者下载,就当做成功
                    if (!appInfo.isNewVersion || !autoShowDialogOrNotification) {
                        errorCode = -1;
                    } else {
                        errorCode = -1;
                        if (!notification) {
                            // The receiver is handed on to the activity, which is started with
                            // NEW_TASK because this is a Service.
                            Intent checkupdateAcIntent = new Intent(this, CheckUpdateAcitivty.class);
                            checkupdateAcIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            checkupdateAcIntent.putExtra("UpdateInfo", appInfo);
                            checkupdateAcIntent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
                            startActivity(checkupdateAcIntent);
                        } else {
                            // 通知需要后台系列，这样不保证是否成功
                            errorCode = -1;
                            NotificationHelper.notifyNewUpdate(this, appInfo);
                        }
                    }
                } else {
                    errorCode = 2;
                    if (UpdateManager.isDebug()) {
                        Log.e(TAG, "doCheckupdate HTTP response is null");
                    }
                    bundle.putString("error_msg", "HTTP response is null");
                }
            } else {
                if (UpdateManager.isDebug())
                    Log.w(TAG, "doCheckupdate packageName is null,return");
                bundle.putString("error_msg",
                        "doCheckupdate packageName is null,return");
            }
        } catch (Throwable ex) {
            if (UpdateManager.isDebug())
                Log.e(TAG, "doCheckupdate", ex);

            // The stack trace is stored under both error_msg and ExceptionStackTrace, and the
            // class name goes under Exception; doDownload uses ExceptionClassName for the same
            // value.
            errorCode = 2;
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            bundle.putString("error_msg", sw.toString());
            bundle.putString("Exception", ex.getClass().getName());
            bundle.putString("ExceptionStackTrace", sw.toString());
        } finally {
            // Type 19 is sent exactly once per check, from finally, and only when the caller
            // supplied a receiver.
            if (resultReceiver != null) {
                try {
                    bundle.putInt("error_code", errorCode);
                } catch (Exception e) {

                }
                sendResult(resultReceiver, 19, bundle);
            }
        }
    }

    private void sendResult(ResultReceiver resultReceiver, int type, Bundle bundle) {
        if (resultReceiver != null) {
            resultReceiver.send(type, bundle);
        }
    }

    private void doDownload(Intent intent) {
        // The flag is set before any checks, so every later path must clear it, including the
        // invalid-input branch at the end.
        sIsDownloading.set(true);
        Bundle bundle = new Bundle();
        ResultReceiver resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
        DownloadInfo downloadInfo = intent.getParcelableExtra("DownloadInfo");

        if (downloadInfo != null)
            bundle.putParcelable("UpdateInfo", downloadInfo.updateInfo);
            
        // The receiver's bundle therefore also carries every original intent extra, such as
        // DownloadInfo and the receiver itself.
        bundle.putAll(intent.getExtras());
        

        String destFile = downloadInfo != null ? downloadInfo.file : null;

        if (downloadInfo != null && !TextUtils.isEmpty(destFile)) {
            File tempFile = null;
            File file = new File(destFile);
            // Starts as failure; only the branch where the destination file exists sets -1.
            int errorCode = 2;
            try {
                String downloadUrl = downloadInfo.downloadUrl;
                if (TextUtils.isEmpty(downloadUrl)) {
                    // This return still passes through finally, which sends type 19 with
                    // error_code 2 unless autoInstallAndOpen is set, and clears the download flag.
                    bundle.putString("error_msg", "服务器没有返回下载地址");
                    return;
                }

                if (downloadInfo.showNotification) {
                    NotificationHelper.notifyDownloadProgress(this, downloadInfo.title, 0L, 0L);
                }

                bundle.putLong("progress", 0L);
                bundle.putLong("max", 0L);

                // Type 17 tells the receiver the download is starting, with progress and max both
                // 0.
                sendResult(resultReceiver, 17, bundle);

                // When the URL is the store's own download URL, the temp-file name comes from
                // HttpHelper.getReslUrl's result instead of the URL itself.
                if (!TextUtils.isEmpty(downloadUrl)
                        && downloadUrl.equals(downloadInfo.updateInfo.appStoreDownloadUrl)) {
                    tempFile = new File(Utils.getUpdateTempFile(this,
                            HttpHelper.getReslUrl(this, downloadUrl)));
                } else {
                    tempFile = new File(Utils.getUpdateTempFile(this, downloadUrl));
                }
                
                File dir = file.getParentFile();
                if(!dir.exists()){
                	dir.mkdirs();
                }
                
                // Removing an old destination file means the later exists check can only pass for
                // the file renamed from this download.
                if (file.exists()) {
                    file.delete();
                }

                
                String tempDownloadedFilePath = HttpHelper.get(this, downloadUrl, tempFile,
                        new HttpHelper.ProgressListener() {
                            private int mLastProgress = -1;

                            @Override
                            public void onProgressChanged(long cur, long total) {
                                // Integer percent from floats, for example cur 512 and total 2048
                                // gives 25. Notifications and type 18 go out only when this value
                                // changes. With total 0 the division yields infinity or NaN, which
                                // the cast turns into Integer.MAX_VALUE or 0.
                                final int per = (int) (cur * 100.0f / total);
                                if (mLastProgress != per) {
                                	
                                    if (downloadInfo.showNotification) {
                                        NotificationHelper.notifyDownloadProgress(
                                                CheckUpdateService.this, downloadInfo.title, cur,
                                                total);
                                    }
                                    mLastProgress = per;

                                    // The same bundle is updated in place and re-sent for each
                                    // progress step.
                                    bundle.putLong("progress", cur);
                                    bundle.putLong("max", total);
                                 
                                    sendResult(resultReceiver, 18,
                                            bundle);
                                }
                            }
                        });

                File tempDownloadedFile = new File(tempDownloadedFilePath);
                // renameTo's boolean is ignored; the exists check below decides success.
                tempDownloadedFile.renameTo(file);
                if (file.exists()) {
                    // Sets mode 755 on the APK and its folder through a shell command, waiting for
                    // each process to finish.
                    Runtime.getRuntime().exec("chmod 755 " + file.getPath()).waitFor();
                    Runtime.getRuntime().exec("chmod 755 " + file.getParent()).waitFor();
                 
                    // 自动下载程序本身,立刻安装,或者跳转去更新应用
                    if (downloadInfo != null && downloadInfo.autoInstall) {
                        Utils.installApk(CheckUpdateService.this, file.getPath());
                    } else if (downloadInfo != null && downloadInfo.autoInstallAndOpen) {
                        // In autoInstallAndOpen mode this branch clears the flag and sends the
                        // type 19 success itself before the install wait, because finally skips
                        // this mode.
                        sIsDownloading.set(false);

                        if (downloadInfo.showNotification) {
                            NotificationHelper.notifyDownloadComplete(CheckUpdateService.this,
                                    downloadInfo, file);
                        }
                        errorCode = -1;
                        try {
                            bundle.putInt("error_code", errorCode);
                        } catch (Exception e) {
                        }
                        sendResult(resultReceiver, 19, bundle);

                        String dstPackageName = (downloadInfo.updateInfo != null ? downloadInfo.updateInfo.packageName
                                : null);
                        // Waits up to DateUtils.MINUTE_IN_MILLIS * 4, which is 240000 ms, for the
                        // install; the store is started to update the target only if the package
                        // is installed by then.
                        if (installAndWaitComplete(this, file.getPath(),
                                DateUtils.MINUTE_IN_MILLIS * 4)) {
                            Utils.startAppStoreToUpdate(CheckUpdateService.this,
                                    downloadInfo.updateInfo, dstPackageName, true);
                        }
                    }
                    errorCode = -1;
                } else {
                    errorCode = 2;
                    bundle.putString("error_msg", "Dest file not exists");
                }

            } catch (Throwable e) {
                // The partial destination file is deleted on any failure.
                if (file != null) {
                    file.delete();
                }
                if (UpdateManager.isDebug())
                    Log.e(TAG, "doDownload", e);

                errorCode = 2;
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                bundle.putString("error_msg", sw.toString());
                bundle.putString("ExceptionClassName", e.getClass().getName());
                bundle.putString("ExceptionStackTrace", sw.toString());

                // The catch sends its own type 19 in autoInstallAndOpen mode, since finally does
                // not send in that mode. If the exception is thrown after the success result
                // already went out, such as from installAndWaitComplete, a second type 19 with
                // error_code 2 follows.
                if (downloadInfo != null && downloadInfo.autoInstallAndOpen) {
                    if (downloadInfo.showNotification) {
                        NotificationHelper.notifyDownloadComplete(CheckUpdateService.this,
                                downloadInfo, file);
                    }

                    try {
                        bundle.putInt("error_code", errorCode);
                    } catch (Exception e1) {
                    }
                    sendResult(resultReceiver, 19, bundle);
                }
            } finally {
                // downloadInfo is non-null here because of the enclosing check, so this sends for
                // autoInstall and plain downloads alike.
                if (downloadInfo == null
                        || downloadInfo.autoInstallAndOpen == false) {
                    if (downloadInfo.showNotification) {
                        NotificationHelper.notifyDownloadComplete(CheckUpdateService.this,
                                downloadInfo, file);
                    }
                    try {
                        bundle.putInt("error_code", errorCode);
                    } catch (Exception e) {

                    }
                    sendResult(resultReceiver, 19, bundle);
                }

                sIsDownloading.set(false);
            }
        } else {
            // Invalid input still produces a type 19 failure and clears the flag that was set on
            // entry.
            bundle.putString("error_msg", "DownloadInfo or file path is null");
            bundle.putInt("error_code", 2);
            sendResult(resultReceiver, 19, bundle);
            sIsDownloading.set(false);
        }
    }

    /**
     * Returns whether the archive's package is installed once an install broadcast arrives or the
     * timeout passes. It throws AndroidRuntimeException when the file does not parse as an APK.
     */
    private static boolean installAndWaitComplete(Context context, String installFile,
            long timeout) {
        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(installFile, 0);
        if (packageInfo == null) {
            throw new AndroidRuntimeException("Can not parse the file " + installFile + " as apk");
        }

        final String packageName = packageInfo.packageName;
        // A lock object made per call, so concurrent waits do not wake each other.
        final Object sLock = new Object();

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synchronized (sLock) {
                    // Matches the broadcast's package name case-insensitively. It unregisters
                    // right away, and the later unregister call's failure is swallowed.
                    if (packageName.equalsIgnoreCase(intent.getData().getSchemeSpecificPart())) {
                        sLock.notifyAll();
                        try {
                            context.getApplicationContext().unregisterReceiver(this);
                        } catch (Exception e1) {

                        }
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        // The receiver is registered before the installer starts, so a quick install's broadcast
        // is not missed.
        context.getApplicationContext().registerReceiver(receiver, filter);

        Utils.installApk(context, installFile);

        synchronized (sLock) {
            try {
                // If the broadcast comes before this wait begins, the notify is lost and the full
                // timeout passes. The result below is still correct because it checks the
                // installed state.
                sLock.wait(timeout);
            } catch (Throwable e) {

            }
        }

        try {
            context.getApplicationContext().unregisterReceiver(receiver);
        } catch (Throwable e) {

        }

        // The return reflects the installed state, not whether the broadcast arrived, so an
        // install that finished just after the timeout can still return true.
        return Utils.isPackageInstalled(context, packageName);
    }
}
