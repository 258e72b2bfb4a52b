// Stand-in for the AIR runtime's Java API (no registry serves it). The runtime gives each context
// its Activity and receives its status events; here whoever plays the runtime does both.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext {

    /** Receives what the context dispatches, as the game's status-event listener would. */
    public interface StatusEventListener {
        void onStatusEvent(String code, String level);
    }

    private Activity activity;
    private StatusEventListener listener;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        return activity;
    }

    /**
     * Calls the listener at once on this thread; AIR queues the event.
     */
    public void dispatchStatusEventAsync(String code, String level) {
        if (listener != null) {
            listener.onStatusEvent(code, level);
        }
    }

    /** The runtime's part: the Activity that hosts the game. */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /** The runtime's part: where status events go. */
    public void setStatusEventListener(StatusEventListener listener) {
        this.listener = listener;
    }
}
