/*
 * Moves app screens through their lifecycle under Robolectric. start builds and sets up an
 * activity from an explicit intent and keeps its controller in a weak map. leave, back and
 * returnResult look that controller up to pause, stop, restart or resume the same activity.
 * nextStarted waits for the intent an activity starts and backgrounds it, and pick and
 * returnResult feed a finished popup's result back to its launcher. The dialog helpers search
 * fragment managers recursively for a showing dialog fragment and press its buttons. Most steps
 * end with idle, so posted main-looper work runs before the test checks anything.
 */
package au.com.welriza.android.activity.document;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import au.com.welriza.android.TestServer;
import au.com.welriza.android.activity.EntityListFragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app's screens as their callers start them, and walks the steps between them. */
public final class Screens {

    private Screens() {
    }

    /**
     * Weak keys let finished activities be collected. An activity not started through start has no
     * entry, and the lifecycle calls in leave, back and returnResult are then skipped.
     */
    private static final java.util.Map<Activity, ActivityController<?>> CONTROLLERS = new java.util.WeakHashMap<>();

    public static <T extends Activity> T start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup takes the activity through create, start, post-create and resume and makes it
            // visible, the state a screen is in when its caller has started it.
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
            CONTROLLERS.put(controller.get(), controller);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen goes to the background, as when it starts another screen. */
    public static void leave(Activity activity) {
        ActivityController<?> c = CONTROLLERS.get(activity);
        // A finishing activity is left alone, so a screen that closed itself is not paused again.
        if (c != null && !activity.isFinishing()) {
            c.pause().stop();
            idle();
        }
    }

    /** The screen comes back to the front, as when the screen it started closes. */
    public static void back(Activity activity) {
        ActivityController<?> c = CONTROLLERS.get(activity);
        if (c != null && !activity.isFinishing()) {
            // This mirrors a return from the stopped state that leave produces.
            c.restart().resume().postResume();
            idle();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next activity the given one starts. */
    public static Intent nextStarted(Activity from) {
        Intent[] next = new Intent[1];
        // The lambda fetches and tests in one step, so the intent seen when the wait ends is the
        // one kept. getNextStartedActivity consumes the intent, so each started intent is returned
        // only once.
        TestServer.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        leave(from);
        return next[0];
    }

    /** The fragment a popup activity hosts in android.R.id.content. */
    @SuppressWarnings("unchecked")
    public static <F extends Fragment> F content(FragmentActivity activity) {
        // The cast is unchecked, so a fragment of another type fails only where the caller uses
        // it.
        return (F) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Opens the selection screen the launcher started, clicks the row with the given id, and hands
     * the selection screen's result back to the launcher.
     */
    public static void pick(Activity launcher, Intent selectIntent, String id) {
        FragmentActivity select = start(selectIntent);
        EntityListFragment list = content(select);
        // Waits until the list has loaded at least one row, since the cursor may arrive after
        // setup.
        TestServer.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        ListView lv = list.getListView();
        int position = -1;
        // Compares each row's _id column as a string against the id. If the id appears twice, the
        // last match wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor c = (Cursor) list.getAdapter().getItem(i);
            if (id.equals(c.getString(c.getColumnIndex("_id")))) {
                position = i;
            }
        }
        if (position < 0) {
            throw new AssertionError("row " + id + " not in the list");
        }
        // ListView positions count header views first. For example, with one header, the row at
        // adapter position 2 is clicked at position 3, and the adapter position is passed as the
        // item id.
        lv.performItemClick(lv, position + lv.getHeaderViewsCount(), position);
        idle();
        // Clicking a row must finish the selection screen, or there is no result to return.
        if (!select.isFinishing()) {
            throw new AssertionError("selection screen did not close");
        }
        returnResult(launcher, selectIntent, select);
    }

    /** Waits for a dialog fragment of the given class to show in the activity. */
    public static <D extends androidx.fragment.app.DialogFragment> D dialog(FragmentActivity activity, Class<D> cls) {
        Object[] found = new Object[1];
        // find runs again on every check, so a dialog that shows after a delay is still found.
        TestServer.waitFor(() -> (found[0] = find(activity.getSupportFragmentManager(), cls)) != null);
        @SuppressWarnings("unchecked")
        D d = (D) found[0];
        return d;
    }

    private static Object find(androidx.fragment.app.FragmentManager fm, Class<?> cls) {
        for (Fragment f : fm.getFragments()) {
            // A fragment matches only when it has the class, a dialog and that dialog is showing.
            // Otherwise the search goes depth first into the child managers of added fragments and
            // returns the first match.
            if (cls.isInstance(f) && ((androidx.fragment.app.DialogFragment) f).getDialog() != null
                    && ((androidx.fragment.app.DialogFragment) f).getDialog().isShowing()) {
                return f;
            }
            Object inner = f.isAdded() ? find(f.getChildFragmentManager(), cls) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** Clicks a button (DialogInterface.BUTTON_POSITIVE etc.) of a shown dialog fragment. */
    public static void click(androidx.fragment.app.DialogFragment dialog, int which) {
        ((android.app.AlertDialog) dialog.getDialog()).getButton(which).performClick();
        idle();
    }

    /** The message of a dialog fragment's alert dialog. */
    public static String message(androidx.fragment.app.DialogFragment dialog) {
        android.widget.TextView v = dialog.getDialog().findViewById(android.R.id.message);
        // Gives null when the dialog has no message view.
        return v == null ? null : v.getText().toString();
    }

    /** The message of the newest plain alert dialog the app showed (not a dialog fragment). */
    public static String latestAlertMessage() {
        // getLatestDialog is null when no dialog has been shown, and the message is then null as
        // well.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.TextView v = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return v == null ? null : v.getText().toString();
    }

    /** Sets the date picker of a shown date dialog and confirms it. */
    public static void pickDate(androidx.fragment.app.DialogFragment dialog, int year, int month, int day) {
        android.widget.DatePicker picker = findView(dialog.getDialog().getWindow().getDecorView(), android.widget.DatePicker.class);
        // The month is zero-based, as in Calendar. The date is set before the click, so the
        // positive button reads the new value.
        picker.updateDate(year, month, day);
        click(dialog, android.content.DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Depth-first search that tests the root before its children and returns the first match in
     * child order, or null.
     */
    public static <V extends android.view.View> V findView(android.view.View root, Class<V> cls) {
        if (cls.isInstance(root)) {
            return cls.cast(root);
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                V v = findView(g.getChildAt(i), cls);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** Hands a finished popup's result back to the activity that started it. */
    public static void returnResult(Activity launcher, Intent started, Activity finished) {
        // On Android a returning result arrives before onResume, so the launcher is restarted,
        // given the result and only then resumed.
        ActivityController<?> c = CONTROLLERS.get(launcher);
        if (c != null && !launcher.isFinishing()) {
            c.restart();
        }
        // The result code and data come from what the finished activity set with setResult.
        shadowOf(launcher).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        if (c != null && !launcher.isFinishing()) {
            c.resume().postResume();
        }
        idle();
    }
}
