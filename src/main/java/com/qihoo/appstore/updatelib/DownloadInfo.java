/*
 * Carries one download request: the AppInfo it belongs to, the source URL, the target path, the
 * notification title, and what to do when the download finishes. It is a Parcelable, so it can
 * travel in intents and in the completion notification. The Parcel constructor and writeToParcel
 * keep one fixed field order.
 */
package com.qihoo.appstore.updatelib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What to download, where to, and what to do once it is done.
 */
public class DownloadInfo implements Parcelable {

    public AppInfo updateInfo;
    public String downloadUrl;
    public String file;
    public String title;
    public boolean showNotification;
    // 下载完成后安装
    public boolean autoInstall;
    // 下载的是应用商店: 安装后打开它去更新
    public boolean autoInstallAndOpen;

    public DownloadInfo() {
    }

    private DownloadInfo(Parcel in) {
        // The nested AppInfo is read with AppInfo's class loader so that its CREATOR can be found.
        // A null written by writeToParcel reads back as null.
        updateInfo = in.readParcelable(AppInfo.class.getClassLoader());
        downloadUrl = in.readString();
        file = in.readString();
        title = in.readString();
        showNotification = in.readInt() != 0;
        autoInstall = in.readInt() != 0;
        autoInstallAndOpen = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the Parcel constructor: the AppInfo first, then the three
        // strings, then the three flags as ints, 1 for true and 0 for false.
        dest.writeParcelable(updateInfo, flags);
        dest.writeString(downloadUrl);
        dest.writeString(file);
        dest.writeString(title);
        dest.writeInt(showNotification ? 1 : 0);
        dest.writeInt(autoInstall ? 1 : 0);
        dest.writeInt(autoInstallAndOpen ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DownloadInfo> CREATOR = new Creator<DownloadInfo>() {
        @Override
        public DownloadInfo createFromParcel(Parcel in) {
            return new DownloadInfo(in);
        }

        @Override
        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };
}
