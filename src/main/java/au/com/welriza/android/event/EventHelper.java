/*
 * Wraps the default EventBus in static calls, so the rest of the app can post, post sticky,
 * register and unregister without holding a bus reference. Registration state is checked first,
 * under one class-wide lock, so a duplicate call from a screen lifecycle does nothing.
 */
package au.com.welriza.android.event;

import org.greenrobot.eventbus.EventBus;

/**
 * Static access to the default EventBus, which WelriZaApplication installs with EventBusIndex.
 * Screens register in onResume and unregister in onPause, and some register again while already
 * registered or unregister more than once, so register and unregister only act when the
 * subscriber is not already in that state.
 */
public class EventHelper {

    /**
     * Delivers the event to every subscriber of its type on the default bus, each on the thread
     * its ThreadMode asks for.
     */
    public static void post(Object event) {
        EventBus.getDefault().post(event);
    }

    /**
     * A sync change alias posted on its own, such as SyncError's "SyncErrorsChanged" when the log
     * is cleared, reaches the screens that watch that change as a SyncCompletedEvent holding only
     * the alias and no sync result.
     */
    public static void post(String syncChange) {
        // A new event is built for each call, so listeners see only this one alias.
        SyncCompletedEvent event = new SyncCompletedEvent();
        event.addChange(syncChange);
        // The cast picks the Object overload, which hands the event to the bus.
        post((Object) event);
    }

    /**
     * The bus keeps the last sticky event of each type and hands it to subscribers that register
     * later, until removeStickyEvent is called.
     */
    public static void postSticky(Object event) {
        EventBus.getDefault().postSticky(event);
    }

    /**
     * Synchronized so the check and the registration cannot be split by another thread, which
     * would make EventBus throw for a second registration.
     */
    public static synchronized void register(Object subscriber) {
        EventBus eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(subscriber)) {
            eventBus.register(subscriber);
        }
    }

    /**
     * Static synchronized methods share the EventHelper class lock, so a register and an
     * unregister of the same subscriber cannot interleave.
     */
    public static synchronized void unregister(Object subscriber) {
        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(subscriber)) {
            eventBus.unregister(subscriber);
        }
    }

    /**
     * Removes the event only if it is still the sticky event held for its type.
     */
    public static boolean removeStickyEvent(Object event) {
        // Returns true only when the event was removed. It returns false when no sticky event is
        // held or a newer one of that type has replaced it.
        return EventBus.getDefault().removeStickyEvent(event);
    }
}
