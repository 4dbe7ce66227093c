/*
 * Robolectric shadow for PrintManager: print keeps the job name and adapter in static fields for
 * Outputs.print to run, and returns null instead of a PrintJob. The fields are shared by all tests
 * and keep the last job until the next print overwrites them.
 */
package au.com.welriza.android.activity.document;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the device's print service, which Robolectric does not have: keeps the job the app
 * hands over so a test can run its adapter as the print framework would.
 */
@Implements(PrintManager.class)
public class PrintRecorder {

    public static String jobName;
    public static PrintDocumentAdapter adapter;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        jobName = printJobName;
        adapter = documentAdapter;
        return null;
    }
}
