/*
 * Checks that the help section shows HelpFragment and that its two buttons open ViewHtmlActivity
 * on pages bundled in the app's assets. For each button, showsAsset checks the intent's URI and
 * confirms the asset exists and holds HTML. It then starts the viewer to check the loaded URL and
 * the title, and that done closes it.
 */
package au.com.welriza.android.activity;

import static au.com.welriza.android.activity.DrawerTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import au.com.welriza.android.R;
import au.com.welriza.android.util.AssetHelper;

import java.io.InputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The help screen and the pages it opens from the app's assets. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void logIn() throws Exception {
        DrawerTestSupport.loggedIn(context);
    }

    @After
    public void quiet() throws Exception {
        DrawerTestSupport.quiet();
    }

    @Test
    public void helpAndDisclaimerOpenTheirPagesFromTheAppsAssets() throws Exception {
        MainActivity main = DrawerTestSupport.startMain(null);
        // no drawer entry leads here: left_menu_help is the help section's header, which folds it
        main.displaySelection(R.id.left_menu_help);
        idle();
        assertEquals(HelpFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.content_main).getClass());

        main.findViewById(R.id.help_button).performClick();
        showsAsset(shadowOf(main).getNextStartedActivity(), "WelriZa_Help.html", R.string.title_help);
        main.findViewById(R.id.disclaimer_button).performClick();
        showsAsset(shadowOf(main).getNextStartedActivity(), "disclaimer.html", R.string.title_disclaimer);
    }

    /**
     * Checks one page in three stages: the intent, the asset file the URI points to, and the
     * running viewer.
     */
    private void showsAsset(Intent intent, String file, int title) throws Exception {
        assertEquals(ViewHtmlActivity.class.getName(), intent.getComponent().getClassName());
        String uri = intent.getStringExtra(ViewHtmlActivity.URI);
        assertEquals("file:///android_asset/" + file, uri);
        // Cutting the length of AssetHelper.ASSET_URI_PREFIX from the front of the URI must leave
        // a path the AssetManager can open.
        try (InputStream page = context.getAssets().open(uri.substring(AssetHelper.ASSET_URI_PREFIX.length()))) {
            // The page is decoded as UTF-8 and needs only an "<html" tag to count as a web page.
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("<html"));
        }

        ViewHtmlActivity shown = DrawerTestSupport.start(ViewHtmlActivity.class, intent);
        idle();
        WebView web = shown.findViewById(R.id.web_view);
        // The WebView must have loaded exactly the URI from the intent.
        assertEquals(uri, shadowOf(web).getLastLoadedUrl());
        assertEquals(context.getString(title), shown.getSupportActionBar().getTitle().toString());
        shadowOf(shown).clickMenuItem(R.id.menu_done);
        assertTrue(shown.isFinishing());
    }
}
