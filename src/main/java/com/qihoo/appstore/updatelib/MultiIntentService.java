/*
 * Works like IntentService, except that each start command's intent runs at once on a cached
 * thread pool instead of one after another. A counter of running tasks and the last startId are
 * guarded by the service instance. The task that brings the counter to zero calls stopSelf with
 * the last startId. Android stops a service on stopSelf(id) only when that id is the latest start,
 * so a start that arrives later keeps the service alive.
 */
package com.qihoo.appstore.updatelib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Like IntentService, but the intents are handled at once, each on a thread of its own; the
 * service stops when all of them are done.
 */
public abstract class MultiIntentService extends Service {

    private final String mName;
    private ExecutorService mExecutor;
    /**
     * Number of tasks started but not yet finished. Guarded by this.
     */
    private int mRunning;
    /**
     * Guarded by this, and read when the last running task finishes.
     */
    private int mLastStartId;

    public MultiIntentService(String name) {
        mName = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mExecutor = Executors.newCachedThreadPool();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // The counter goes up before the task is submitted, so a task that finishes quickly cannot
        // bring it to zero while another start is still being queued.
        synchronized (this) {
            mRunning++;
            mLastStartId = startId;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The pool reuses threads, so each task sets the name again when it begins.
                Thread.currentThread().setName(mName);
                try {
                    if (intent != null) {
                        onHandleIntent(intent);
                    }
                } finally {
                    synchronized (MultiIntentService.this) {
                        if (--mRunning == 0) {
                            // Example: starts 1 and 2 are both running. Task 1 finishes and leaves
                            // the count at 1. Task 2 finishes, the count reaches 0, and
                            // stopSelf(2) is called.
                            stopSelf(mLastStartId);
                        }
                    }
                }
            }
        });
        // A killed service is not restarted, and its pending intents are not redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown() accepts no new tasks but lets the running ones finish.
        mExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected abstract void onHandleIntent(Intent intent);
}
