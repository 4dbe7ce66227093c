/*
 * A set of static helpers whose only shared state is the list of screens started through open.
 * recreate searches that list, and endTest closes and empties it. A test must call newTest first
 * and endTest last. Both use forgetStatics, which clears the default event bus, the cached
 * preferences and FileProvider's roots by reflection. Waiting is done by polling through
 * TestServer.waitFor on executor counts and the sync flag. Answers from other screens are handed
 * back with Robolectric's receiveResult, and the main looper is idled afterwards.
 */
package au.com.welriza.android.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import au.com.welriza.android.TestServer;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * Steps the company screens' tests share: a clean start for each test, waiting for the app's
 * background work, picker popups run for the screen that started them, gallery pictures, and
 * reading the PDFs the screens hand to a viewer.
 */
public final class CompanyScreenSupport {

    /**
     * Only static helpers, so no instances are made.
     */
    private CompanyScreenSupport() {
    }

    /**
     * Robolectric gives every test a new app, but static fields live for the whole run, and some
     * of the app's statics hold on to an earlier test's app: the event bus the app installs once
     * (with that test's main-thread poster and its screens registered), the preferences
     * PreferenceHelper keeps (that test's file, with its choices in it), and FileProvider's roots
     * (that test's cache folder, so later files get no URI). A test starts with new ones, once an
     * earlier test's sync or task has ended.
     */
    public static void newTest() throws Exception {
        // At this point only the AsyncTask pool and the sync flag are checked; the app's own
        // executor is drained by waitForBackgroundWork inside endTest.
        java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        TestServer.waitFor(() -> tasks.getActiveCount() == 0 && !au.com.welriza.android.service.DatabaseSynchHelper.isSyncRunning());
        // The old default bus is cleared first, because EventBus refuses to install a default bus
        // when one already exists.
        forgetStatics();
        org.greenrobot.eventbus.EventBus.builder().addIndex(new au.com.welriza.android.event.EventBusIndex()).installDefaultEventBus();
    }

    /**
     * Ends a test: its background work finishes, and the next test's app installs its own event
     * bus (the app installs one only when there is none) and reads its own preferences.
     */
    public static void endTest() throws Exception {
        // Closes every screen started through open, so its lifecycle ends before the next test
        // begins.
        for (org.robolectric.android.controller.ActivityController<?> screen : opened) {
            screen.close();
        }
        // Emptying the list keeps recreate from matching a screen from an earlier test, and stops
        // the list from growing over the run.
        opened.clear();
        // Work still running is drained before the statics are cleared, so the reset does not
        // happen while a task is still using them.
        waitForBackgroundWork();
        forgetStatics();
    }

    /**
     * A static list that lives for the whole run. Only endTest empties it.
     */
    private static final java.util.List<org.robolectric.android.controller.ActivityController<?>> opened = new java.util.ArrayList<>();

    /**
     * Opens a screen that endTest leaves as the user leaves it (stopped), so timers it runs while
     * shown (the e-invoice screens' status polling) do not sync during a later test.
     */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        org.robolectric.android.controller.ActivityController<T> screen = Robolectric.buildActivity(type, intent);
        // The controller is recorded before setup, so endTest still closes it if setup throws.
        opened.add(screen);
        return screen.setup().get();
    }

    /** Rebuilds an opened screen as the system does on a rotation, and returns the new one. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T recreate(T screen) {
        // Screens are matched by identity. After recreate the controller holds the new activity,
        // so the returned screen can be recreated again.
        for (org.robolectric.android.controller.ActivityController<?> opening : opened) {
            if (opening.get() == screen) {
                return (T) opening.recreate().get();
            }
        }
        throw new IllegalArgumentException("the screen was not opened by open()");
    }

    private static void forgetStatics() throws Exception {
        // Private library and app fields are reached by name. A renamed field makes this throw
        // NoSuchFieldException instead of leaving old state in place.
        Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);

        Field preferences = au.com.welriza.android.util.AbstractPreferenceHelper.class.getDeclaredField("preferences");
        preferences.setAccessible(true);
        // preferences is an instance field, so it is cleared on the PreferenceHelper singleton.
        preferences.set(au.com.welriza.android.util.PreferenceHelper.instance(), null);

        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        // The lock is taken on the map itself, the same object FileProvider locks when it fills
        // the map.
        synchronized (cache.get(null)) {
            ((Map<?, ?>) cache.get(null)).clear();
        }
    }

    /**
     * Waits until the app's background work is done: its executor (saves, syncs, list loads) and
     * the AsyncTask pool (the screens' tasks) have nothing running or queued, and no sync runs.
     */
    public static void waitForBackgroundWork() {
        // Both executors are cast to ThreadPoolExecutor to read their counts; any other executor
        // type would throw ClassCastException.
        java.util.concurrent.ThreadPoolExecutor executor =
                (java.util.concurrent.ThreadPoolExecutor) au.com.welriza.android.WelriZaApplication.getInstance().getExecutorService();
        java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        // The queues are checked as well as the active counts, because a task that is queued but
        // not started has an active count of zero.
        TestServer.waitFor(() -> executor.getActiveCount() == 0 && executor.getQueue().isEmpty()
                && tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()
                && !au.com.welriza.android.service.DatabaseSynchHelper.isSyncRunning());
    }

    /**
     * Loads the company's content again from the server (the app's ResetContent) once the app's
     * background work is done, for checking what reached the server. A save's sync that found
     * another sync running was skipped, as the app skips it (the next sync sends the change), so
     * one more sync runs first.
     */
    public static void reloadFromServer(android.content.Context context) throws Exception {
        waitForBackgroundWork();
        // The || stops early, so ResetContent runs only when the sync reported no error. Either
        // error fails the test.
        if (au.com.welriza.android.service.DatabaseSynchHelper.instance().runSync(context).hasError()
                || new au.com.welriza.android.activity.task.ResetContent().resetContent(context).hasError()) {
            throw new AssertionError("the server could not be reached");
        }
        // Called after the reload, so a later Tenant.getTenant builds the tenant again.
        au.com.welriza.android.model.Tenant.reset();
    }

    /**
     * A picture as a gallery app hands it back: a PNG file of the given size, passed by URI.
     */
    public static android.net.Uri galleryPicture(android.content.Context context, int width, int height) throws Exception {
        // RGB with no alpha: a white canvas with a blue oval centred in it. For 1400 by 600 the
        // oval starts at (350, 150) and is 700 by 300.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(java.awt.Color.BLUE);
        g.fillOval(width / 4, height / 4, width / 2, height / 2);
        g.dispose();
        // The nanoTime suffix keeps the names of repeated pictures within one test apart.
        java.io.File file = new java.io.File(context.getFilesDir(), "gallery-" + System.nanoTime() + ".png");
        javax.imageio.ImageIO.write(image, "png", file);
        return android.net.Uri.fromFile(file);
    }

    /** The text of the PDF a viewer intent shows, and the number of images on its first page. */
    public static String pdfText(android.content.Context context, Intent view) throws Exception {
        // Reads the whole stream the viewer's URI opens into memory, then parses it with PDFBox.
        try (java.io.InputStream in = context.getContentResolver().openInputStream(view.getData());
                org.apache.pdfbox.pdmodel.PDDocument pdf = org.apache.pdfbox.Loader.loadPDF(in.readAllBytes())) {
            return new org.apache.pdfbox.text.PDFTextStripper().getText(pdf);
        }
    }

    /**
     * Counts only image XObjects listed directly in page 0's resources. Images drawn inside form
     * XObjects are not counted, and a page with none gives 0.
     */
    public static int pdfImages(android.content.Context context, Intent view) throws Exception {
        try (java.io.InputStream in = context.getContentResolver().openInputStream(view.getData());
                org.apache.pdfbox.pdmodel.PDDocument pdf = org.apache.pdfbox.Loader.loadPDF(in.readAllBytes())) {
            int images = 0;
            org.apache.pdfbox.pdmodel.PDResources resources = pdf.getPage(0).getResources();
            for (org.apache.pdfbox.cos.COSName name : resources.getXObjectNames()) {
                if (resources.getXObject(name) instanceof org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject) {
                    images++;
                }
            }
            return images;
        }
    }

    /** Clicks the positive button of the dialog fragment of the given class that the screen shows. */
    public static void confirm(androidx.fragment.app.FragmentActivity screen, Class<?> dialogClass) {
        // Takes the first fragment of the given class. It fails with an AssertionError naming the
        // class when there is none, and it needs the dialog to be a framework AlertDialog.
        androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment) screen.getSupportFragmentManager().getFragments()
                .stream().filter(dialogClass::isInstance).findFirst()
                .orElseThrow(() -> new AssertionError(dialogClass.getSimpleName() + " is not shown"));
        ((android.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work the click posted before the caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the screen to start an activity and returns its intent. */
    public static Intent startedBy(Activity screen) {
        // peek leaves the intent in place while polling; getNext then takes it.
        TestServer.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity();
    }

    /**
     * Runs the single-select popup the screen started, taps the row shown as the given text and
     * hands the popup's result back to the screen.
     */
    public static void pick(Activity screen, Intent started, String row) throws Exception {
        // The popup class is loaded from the component named in the started intent, and it is
        // built with that intent so its extras reach it.
        Activity popup = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started)
                .setup().get();
        ListView list = popup.findViewById(android.R.id.list);
        // Waits until the list's adapter has rows, since they may be loaded in the background.
        TestServer.waitFor(() -> list.getAdapter() != null && list.getCount() > 0);
        int position = -1;
        // Every row's view must be a TextView. With no break, the last row whose text matches is
        // the one chosen.
        for (int i = 0; i < list.getCount(); i++) {
            android.widget.TextView shown = (android.widget.TextView) list.getAdapter().getView(i, null, list);
            if (row.equals(shown.getText().toString())) {
                position = i;
            }
        }
        if (position < 0) {
            throw new AssertionError(row + " is not offered by " + popup.getClass().getSimpleName());
        }
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        // The popup's result code and data intent are handed to the screen as the answer to the
        // intent that started the popup.
        shadowOf(screen).receiveResult(started, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
