/*
 * Shows the "new version" dialog for the AppInfo passed as the "UpdateInfo" extra. Dismissing the
 * dialog, whichever way it happens, finishes the activity, so the activity lives only as long as
 * the dialog. Pressing 更新 calls startUpdate. If the app store is installed, startUpdate hands the
 * update to it. Otherwise it builds a DownloadInfo with install after download and starts that
 * download, giving it the ResultReceiver from the intent if there is one.
 */
package com.qihoo.appstore.updatelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.File;

/**
 * 更新对话框: 更新 opens the app store when it is installed, else downloads the new version and
 * installs it, with its results to the check's ResultReceiver; 取消 closes the dialog.
 */
public class CheckUpdateAcitivty extends Activity {

    private AppInfo mAppInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry UpdateInfo, because the title reads its versionName at once.
        mAppInfo = getIntent().getParcelableExtra("UpdateInfo");
        new AlertDialog.Builder(this)
                .setTitle("发现新版本 " + mAppInfo.versionName)
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startUpdate();
                    }
                })
                .setNegativeButton("取消", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }

    private void startUpdate() {
        if (UpdateManager.isAppStoreInstalled(this)) {
            CheckUpdateService.startAppStoreToUpdate(this, mAppInfo, true);
        } else {
            DownloadInfo downloadInfo = new DownloadInfo();
            downloadInfo.updateInfo = mAppInfo;
            downloadInfo.downloadUrl = mAppInfo.downloadUrl;
            // The file goes into files/update under the package name, for example
            // files/update/com.example.game.apk.
            downloadInfo.file = new File(Utils.getUpdateDir(this), mAppInfo.packageName + ".apk").getPath();
            // For an app labelled "Game" and version 2.0, the title reads "Game 2.0".
            downloadInfo.title = getApplicationInfo().loadLabel(getPackageManager()) + " " + mAppInfo.versionName;
            downloadInfo.showNotification = true;
            downloadInfo.autoInstall = true;
            // getParcelableExtra returns null when the intent has no ResultReceiver, for example
            // the intent NotificationHelper.notifyNewUpdate builds.
            CheckUpdateService.startDownload(this, downloadInfo,
                    (ResultReceiver) getIntent().getParcelableExtra("ResultReceiver"));
        }
    }
}
