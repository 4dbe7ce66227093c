/*
 * Plays the outside apps in the image-picking flow. It writes a small blue JPEG behind a content
 * URI and opens a screen's add-picture chooser. It then answers that chooser as a gallery or a
 * camera would, and fills and confirms the app's ConfirmUseImageDialog. openChooser must come
 * first: the intent it returns is the request that pickFromGallery or takeWithCamera answers. Both
 * answers bring the screen back to the foreground before the result is delivered, because
 * nextStarted moved it to the background.
 */
package au.com.welriza.android.activity.document;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.dialog.ConfirmUseImageDialog;
import au.com.welriza.android.util.StorageHelper;

import java.io.OutputStream;

/** A picture picked in the gallery or taken with the camera, as the picture chooser hands it back. */
public final class Pictures {

    private Pictures() {
    }

    /**
     * A small JPEG shared as a gallery shares it: a content URI that tells its display name. The
     * app's own file provider serves it here.
     */
    public static Uri galleryPicture(Activity activity, String name) throws Exception {
        // The JPEG is written through the content resolver into the app's own URI, so the app
        // later reads the picked picture the same way it reads any shared URI.
        Uri uri = StorageHelper.getCacheUriForFile(activity, "gallery/" + name);
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
            bitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return uri;
    }

    private static Bitmap bitmap() {
        // Every call builds a new 64 by 48 bitmap filled with one colour. The gallery and camera
        // paths both compress it as JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        return bitmap;
    }

    /**
     * The screen's add picture action with the read permission granted: returns the chooser the
     * app starts (gallery pick, with the camera as an extra choice).
     */
    public static Intent openChooser(FragmentActivity screen, int menuId) {
        // The permission is granted before the menu click so the action runs with it already held.
        // nextStarted then returns the chooser intent and sends the screen to the background.
        shadowOf(screen).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        shadowOf(screen).clickMenuItem(menuId);
        return Screens.nextStarted(screen);
    }

    /** The gallery's answer to the chooser, then the app's confirm dialog with a comment. */
    public static void pickFromGallery(FragmentActivity screen, Intent chooser, Uri picture, String comment, int... ticked) {
        Screens.back(screen);
        // The gallery's answer carries the picture's URI as the result data.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
        Screens.idle();
        confirm(screen, comment, ticked);
    }

    /** The camera writes to the file the app prepared and answers without data. */
    public static void takeWithCamera(FragmentActivity screen, Intent chooser, String comment) throws Exception {
        // The camera is the first intent among the chooser's EXTRA_INITIAL_INTENTS. Its
        // EXTRA_OUTPUT is the URI the app prepared, and writing the JPEG there plays the camera's
        // part.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = screen.getContentResolver().openOutputStream(output)) {
            bitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Screens.back(screen);
        // The result data is null, as a camera gives when it has written to EXTRA_OUTPUT.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, null);
        Screens.idle();
        confirm(screen, comment);
    }

    /**
     * Each id in ticked must name a CompoundButton in the dialog, and each one is checked. The
     * camera path passes none. The positive button then confirms the picture with the typed
     * comment.
     */
    private static void confirm(FragmentActivity screen, String comment, int... ticked) {
        ConfirmUseImageDialog confirm = Screens.dialog(screen, ConfirmUseImageDialog.class);
        ((EditText) confirm.getDialog().findViewById(R.id.comment)).setText(comment);
        for (int id : ticked) {
            ((android.widget.CompoundButton) confirm.getDialog().findViewById(id)).setChecked(true);
        }
        Screens.click(confirm, DialogInterface.BUTTON_POSITIVE);
    }
}
