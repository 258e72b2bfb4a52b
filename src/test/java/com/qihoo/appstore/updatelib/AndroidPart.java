package com.qihoo.appstore.updatelib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part for the update library, for the tests and the example: it runs the services
 * that were started, keeps the activities that were asked for, and installs an APK that another app
 * asks to install (with its ACTION_PACKAGE_ADDED broadcast). Its receiver keeps each result.
 */
public class AndroidPart {

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Intent> activities = new ArrayList<>();
    public final List<Bundle> results = new ArrayList<>();   // each with its type under "type"
    /**
     * With a null handler, onReceiveResult runs on the thread that sends. results is therefore
     * locked, because the service may send off the test thread.
     */
    public final ResultReceiver receiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // The copy keeps "type" out of the sender's bundle. The type is the result code.
            Bundle result = new Bundle(resultData);
            result.putInt("type", resultCode);
            synchronized (results) {
                results.add(result);
            }
        }
    };

    /** Runs each service start that was asked for, until every service has stopped. */
    public void runServices() throws InterruptedException {
        Intent intent;
        // A service may start further services, so starting continues until the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startService(intent);
        }
    }

    public void startService(Intent intent) throws InterruptedException {
        CheckUpdateService service = Robolectric.buildService(CheckUpdateService.class, intent)
                .create().startCommand(0, 1).get();
        // 1000 rounds of 20 ms is about 20 s before the test fails.
        for (int i = 0; !shadowOf(service).isStoppedBySelf(); i++) {
            if (i == 1000) {
                throw new AssertionError("the service did not stop: " + intent);
            }
            Thread.sleep(20);
            // Activities are taken while the service still runs. An install can then happen while
            // the service waits for its broadcast.
            takeActivities();
        }
        takeActivities();
    }

    private void takeActivities() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            activities.add(started);
            // An ACTION_VIEW with the APK MIME type is an install request.
            if (Utils.APK_MIME_TYPE.equals(started.getType())) {
                install(started.getData().getPath());
            }
        }
    }

    // The package installer: another app's APK is installed; this app's own is only asked for.
    private void install(String apk) throws InterruptedException {
        PackageInfo info = app.getPackageManager().getPackageArchiveInfo(apk, 0);
        // null means the file is not a readable APK.
        if (info == null || info.packageName.equals(app.getPackageName())) {
            return;
        }
        shadowOf(app.getPackageManager()).installPackage(info);
        Thread.sleep(300);  // the service waits for the broadcast once it has asked
        // The "package:" data is where a package name is read from.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + info.packageName)));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
