/*
 * Posts the library's notifications through a single notify helper. A new version uses
 * ID_NEW_UPDATE, and tapping it opens the update dialog. Download progress and download completion
 * share ID_DOWNLOAD, so the completion notice replaces the progress bar in place. The completion
 * notice's tap starts CheckUpdateService with the install-or-open-app-store action, the APK file
 * as data, and the DownloadInfo.
 */
package com.qihoo.appstore.updatelib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

class NotificationHelper {

    /**
     * The two ids keep a new-version notice and a download notice visible side by side.
     */
    private static final int ID_NEW_UPDATE = 1;
    private static final int ID_DOWNLOAD = 2;

    // 新版本: 点击打开更新对话框
    static void notifyNewUpdate(Context context, AppInfo appInfo) {
        Intent intent = new Intent(context, CheckUpdateAcitivty.class);
        // The activity is started from a notification, outside any task, so it needs NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("UpdateInfo", appInfo);
        // Request code 0 with FLAG_UPDATE_CURRENT means that a later call replaces the extras of
        // the same pending intent. A tap therefore opens the most recent UpdateInfo.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notify(context, ID_NEW_UPDATE, new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("发现新版本 " + appInfo.versionName)
                .setContentText("点击更新")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true));
    }

    static void notifyDownloadProgress(Context context, String title, long cur, long total) {
        // The percentage is computed in long to avoid int overflow on large files: 5 MB of 20 MB
        // gives 25. A total of 0 or -1 gives 0, and the bar is shown as indeterminate.
        int percent = total > 0 ? (int) (cur * 100 / total) : 0;
        notify(context, ID_DOWNLOAD, new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setContentText("正在下载 " + percent + "%")
                .setProgress(100, percent, total <= 0)
                .setOngoing(true));
    }

    // 下载结束: 点击安装或者打开应用商店
    static void notifyDownloadComplete(Context context, DownloadInfo downloadInfo, File file) {
        Intent intent = new Intent(context, CheckUpdateService.class);
        intent.setAction(CheckUpdateService.ACTION_INSTALL_OR_OPEN_APPSTORE);
        // Carries the APK file and its MIME type to the service's install action.
        intent.setDataAndType(Uri.fromFile(file), Utils.APK_MIME_TYPE);
        intent.putExtra("DownloadInfo", downloadInfo);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notify(context, ID_DOWNLOAD, new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(downloadInfo.title)
                .setContentText(file.exists() ? "下载完成, 点击安装" : "下载失败")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true));
    }

    private static void notify(Context context, int id, Notification.Builder builder) {
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id that is already shown replaces that notification.
        manager.notify(id, builder.getNotification());
    }
}
