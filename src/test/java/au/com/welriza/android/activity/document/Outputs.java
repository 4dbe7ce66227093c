/*
 * Helpers that read back what the app produces during a test. They cover the bytes behind a
 * content URI and PDF or JPEG signature checks. They also drive a print adapter through start,
 * layout, write and finish and return the file it wrote. For mail they read JSON records from the
 * test server's outbox and the attachment files beside them. mailTo and attachment both resolve
 * paths against TestServer.start().getOutbox(), and attachment expects a mail object returned by
 * mailTo. installChooser only registers a package-manager activity, so chooser intents resolve
 * under Robolectric.
 */
package au.com.welriza.android.activity.document;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import au.com.welriza.android.TestServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Reads what the app hands to other apps and to the server stand-in's outbox. */
public final class Outputs {

    private Outputs() {
    }

    /** Lets the device offer a share chooser, as a phone always does. */
    public static void installChooser(Context context) {
        // Registers the system chooser with an ACTION_CHOOSER filter in the default category, so
        // an intent built with Intent.createChooser resolves to an activity in Robolectric's
        // package manager. addActivityIfNotPresent keeps a second call from adding the activity
        // twice.
        ComponentName chooser = new ComponentName("android", "android.ChooserActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(chooser);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(chooser, filter);
    }

    /**
     * Returns every byte behind the URI, or null whenever opening or reading fails. If
     * openInputStream returns null, the NullPointerException from transferTo is caught as well, so
     * that case also gives null.
     */
    public static byte[] read(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isPdf(byte[] data) {
        // ISO-8859-1 maps each byte to one char, so the equals compares the first five bytes
        // exactly. The length rule means a file holding little more than the header still fails.
        return data != null && data.length > 100 && new String(data, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-");
    }

    public static boolean isJpeg(byte[] data) {
        // Masking turns the signed bytes into 0 to 255, so the stored values -1 and -40 compare as
        // 0xff and 0xd8, the JPEG start-of-image marker.
        return data != null && data.length > 100 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
    }

    /** Runs the print job's adapter as the print framework does; returns what it wrote. */
    public static byte[] print(PrintDocumentAdapter adapter, File target) throws Exception {
        // One-element arrays let the anonymous callbacks store their results, because captured
        // locals must be effectively final.
        PrintDocumentInfo[] info = new PrintDocumentInfo[1];
        adapter.onStart();
        // A null old-attributes argument marks this as the first layout. The adapter must call
        // onLayoutFinished before onLayout returns, or the check below fails.
        adapter.onLayout(null, new PrintAttributes.Builder().build(), new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo i, boolean changed) {
                        info[0] = i;
                    }
                }, new Bundle());
        if (info[0] == null) {
            throw new AssertionError("layout not finished");
        }
        PageRange[][] written = new PageRange[1][];
        // The target is created or truncated, so the bytes read at the end come only from this
        // write. The descriptor is closed before reading.
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(target,
                ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE)) {
            adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, pfd, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFinished(PageRange[] pages) {
                            written[0] = pages;
                        }
                    });
        }
        // As with layout, onWrite must report completion before it returns. The reported page
        // ranges are only checked for being non-null.
        if (written[0] == null) {
            throw new AssertionError("write not finished");
        }
        adapter.onFinish();
        return Files.readAllBytes(target.toPath());
    }

    /** The newest mail to the given address in the stand-in's outbox, or null. */
    public static JsonObject mailTo(String to) {
        // listFiles gives null when the outbox is not a readable directory, and the loop treats
        // that as no mail.
        File[] files = TestServer.start().getOutbox().toFile().listFiles((dir, name) -> name.endsWith(".json"));
        JsonObject last = null;
        String lastName = "";
        try {
            for (File f : files == null ? new File[0] : files) {
                JsonObject mail = JsonParser.parseString(Files.readString(f.toPath())).getAsJsonObject();
                // The newest mail is the matching file whose name sorts last under
                // String.compareTo, so this relies on names sorting in order of age. A mail
                // without a "to" field, or a file that fails to parse, ends in the AssertionError
                // below.
                if (to.equals(mail.get("to").getAsString()) && f.getName().compareTo(lastName) > 0) {
                    last = mail;
                    lastName = f.getName();
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return last;
    }

    public static byte[] attachment(JsonObject mail) throws Exception {
        // attachmentFile holds a path resolved against the outbox directory. Read failures
        // propagate to the test.
        return Files.readAllBytes(TestServer.start().getOutbox().resolve(mail.get("attachmentFile").getAsString()));
    }
}
