/*
 * Holds the update server's answer for a single package and travels between components as a
 * Parcelable, for example as the "UpdateInfo" extra. The JSON constructor fills every field except
 * packageName. The private Parcel constructor and writeToParcel read and write all six fields in
 * one fixed order, and CREATOR ties the two together for Android.
 */
package com.qihoo.appstore.updatelib;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The update server's answer for one package.
 */
public class AppInfo implements Parcelable {

    public String packageName;
    public boolean isNewVersion;
    public int versionCode;
    public String versionName;
    public String downloadUrl;
    public String appStoreDownloadUrl;

    /**
     * optBoolean, optInt and optString give false, 0 and "" for missing keys, so a sparse answer
     * still builds. packageName stays null unless it is set afterwards.
     */
    public AppInfo(JSONObject json) {
        isNewVersion = json.optBoolean("isNewVersion");
        versionCode = json.optInt("versionCode");
        versionName = json.optString("versionName");
        downloadUrl = json.optString("downloadUrl");
        appStoreDownloadUrl = json.optString("appStoreDownloadUrl");
    }

    private AppInfo(Parcel in) {
        packageName = in.readString();
        // Booleans travel as ints, 1 for true and 0 for false, matching writeToParcel.
        isNewVersion = in.readInt() != 0;
        versionCode = in.readInt();
        versionName = in.readString();
        downloadUrl = in.readString();
        appStoreDownloadUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor field for field. Swapping two writes would
        // shift every field read after them.
        dest.writeString(packageName);
        dest.writeInt(isNewVersion ? 1 : 0);
        dest.writeInt(versionCode);
        dest.writeString(versionName);
        dest.writeString(downloadUrl);
        dest.writeString(appStoreDownloadUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel in) {
            return new AppInfo(in);
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };
}
