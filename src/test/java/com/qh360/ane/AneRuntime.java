package com.qh360.ane;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.garvotor.insdk.activity.ContainerActivity;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the AIR runtime's part, for the tests and the example: it loads Qh360Extension, gives the
 * context the game's Activity, calls functions by name and keeps the status events it receives.
 */
public class AneRuntime {

    /**
     * The context is given this Activity, so the pages it starts are queued on this Activity's
     * shadow, where startPages and the tests find them.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final List<String[]> events = new ArrayList<>();
    public final FREContext context;
    private final Map<String, FREFunction> functions;
    private int read;

    public AneRuntime() {
        FREExtension extension = new Qh360Extension();
        extension.initialize();
        context = extension.createContext("");
        context.setActivity(activity);
        // Every access to events holds its lock, in the listener, in await's check and in next, so
        // an event added while the test reads is neither lost nor half seen.
        context.setStatusEventListener((code, level) -> {
            synchronized (events) {
                events.add(new String[] {code, level});
            }
        });
        functions = context.getFunctions();
    }

    /** Calls a function by name; each argument is a String or a Boolean. */
    public void call(String name, Object... args) {
        FREObject[] objects = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            // Any argument that is not a Boolean is cast to String, so another type fails here
            // with ClassCastException.
            objects[i] = args[i] instanceof Boolean
                    ? FREObject.newObject((Boolean) args[i]) : FREObject.newObject((String) args[i]);
        }
        // A name the context does not offer gives null from the map, and so a
        // NullPointerException.
        functions.get(name).call(context, objects);
    }

    /** Android's part: starts each SDK page that was asked for; returns their intents. */
    public List<Intent> startPages() {
        List<Intent> pages = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            // Only ContainerActivity intents are started and returned. Other started activities
            // are taken off the queue and dropped.
            if (ContainerActivity.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildActivity(ContainerActivity.class, intent).setup();
                pages.add(intent);
            }
        }
        return pages;
    }

    /** Runs the main looper, where answers from the network arrive, until done holds. */
    public void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            // 500 rounds of 20 ms is about 10 s before the wait fails.
            if (i == 500) {
                throw new AssertionError("timed out; events: " + events.size());
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The next status event, in order, as code and level. */
    public String[] next() throws InterruptedException {
        // Idling first delivers what is already posted to the main looper before the wait starts.
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> {
            synchronized (events) {
                return events.size() > read;
            }
        });
        synchronized (events) {
            // read moves past each event once, so each event is returned once, in the order it
            // arrived.
            return events.get(read++);
        }
    }
}
