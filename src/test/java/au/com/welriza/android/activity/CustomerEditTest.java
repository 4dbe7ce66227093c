/*
 * Robolectric tests that drive the customer edit screen the way a user would. Each test starts
 * from a device reset by freshDevice with a logged-in test company, fills form views by id and
 * presses the done menu item. It then reads the stored Customer back through the id carried in the
 * result intent. Screens the form opens (country, language, contact picker, participant
 * verification, location settings) are checked through the next started intent and answered with
 * receiveResult. A contacts content provider, a Geocoder shadow and a temporary ProxySelector
 * replace the device's contacts, geocoder and network route to googleapis.com.
 */
package au.com.welriza.android.activity;

import static au.com.welriza.android.activity.CustomerTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import au.com.welriza.android.R;
import au.com.welriza.android.TestCompany;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Language;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;

import au.com.welriza.android.activity.einvoice.ParticipantVerifyActivity;
import au.com.welriza.android.activity.einvoice.ParticipantVerifyCreateActivity;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CustomerEditTest {

    /**
     * Set in setUp after freshDevice, so each test reads and writes through the application of its
     * own fresh device.
     */
    private Application app;

    @After
    public void tearDown() {
        // Runs after every test, pass or fail, so screens and dialogs opened by one test do not
        // remain for the next.
        closeAll();
    }

    @Before
    public void setUp() throws Exception {
        // Must come before getApplication and loggedIn so the login is applied to the reset device
        // rather than a previous test's state.
        freshDevice();
        app = RuntimeEnvironment.getApplication();
        TestCompany.loggedIn(app);
    }

    /**
     * Sets the view's text directly, which is enough for the screen's validation and save because
     * they read the text when done is pressed, not as keys arrive.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns the error set on the field by validation, or null when the field passed, so callers
     * that call toString expect the field to have failed.
     */
    private static CharSequence error(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getError();
    }

    @Test
    public void addedCustomerIsSavedReturnedToTheCallerAndSyncedToTheServer() {
        // An empty intent carries no entity id, so the screen opens in add mode.
        CustomerEditActivity activity = start(CustomerEditActivity.class, new Intent());
        type(activity, R.id.name, "Harbour Cafe");
        type(activity, R.id.email, "cafe@example.com");
        type(activity, R.id.phone1, "02 9999 0000");
        type(activity, R.id.street, "1 Quay St");
        type(activity, R.id.city, "Sydney");
        type(activity, R.id.discount, "5");
        type(activity, R.id.payment_terms, "14");

        // Done triggers validation and the save; the screen finishes only when the save succeeds,
        // hence the wait on isFinishing rather than an immediate check.
        shadowOf(activity).clickMenuItem(R.id.menu_done);
        waitFor(activity::isFinishing);

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        String id = shadow.getResultIntent().getStringExtra(ENTITY_ID);
        Customer saved = (Customer) DomainDBEntity.getEntityForId(app, Customer.class, id);
        assertEquals("Harbour Cafe", saved.getName());
        assertEquals("cafe@example.com", saved.getAddress().getEmail());
        assertEquals("Sydney", saved.getAddress().getCity());
        // No country was typed, yet AU is stored: a new customer gets the default country that the
        // country picker is later handed as its current selection.
        assertEquals("AU", saved.getAddress().getCountryIsoCode());
        // compareTo ignores scale, so a stored 5.00 still matches the typed 5, where equals would
        // not.
        assertEquals(0, saved.getDiscount().compareTo(new java.math.BigDecimal("5")));
        assertEquals(Integer.valueOf(14), saved.getPaymentTerms());
        // the save starts a sync: the server numbers the new customer
        waitFor(() -> {
            // Reloads on each poll, because the sync writes the server's number into the database
            // and the saved object read above does not change.
            Customer c = (Customer) DomainDBEntity.getEntityForId(app, Customer.class, id);
            return c.getNumber() != null && c.getNumber() > 0;
        });
    }

    @Test
    public void editChangesTheStoredCustomer() {
        // Stores a customer directly, so the edit screen must load it by id and prefill the name
        // and city asserted next.
        Customer customer = customer(app, "Old Name", "Perth", null, null, null);
        CustomerEditActivity activity = start(CustomerEditActivity.class, entity(customer.getId()));
        assertEquals("Old Name", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        assertEquals("Perth", ((TextView) activity.findViewById(R.id.city)).getText().toString());

        type(activity, R.id.name, "New Name");
        type(activity, R.id.city, "Fremantle");
        shadowOf(activity).clickMenuItem(R.id.menu_done);
        waitFor(activity::isFinishing);

        Customer saved = (Customer) DomainDBEntity.getEntityForId(app, Customer.class, customer.getId());
        assertEquals("New Name", saved.getName());
        assertEquals("Fremantle", saved.getAddress().getCity());
    }

    @Test
    public void invalidInputIsRefusedFieldByField() {
        CustomerEditActivity activity = start(CustomerEditActivity.class, new Intent());
        // Whitespace only counts as no name, so the required-field error appears just as it would
        // for an empty field.
        type(activity, R.id.name, "   ");
        type(activity, R.id.email, "not-an-address");
        // The discount and payment terms are one step past their limits: 100.5 exceeds 100 and
        // 1000 exceeds 999, the values accepted further down.
        type(activity, R.id.discount, "100.5");
        type(activity, R.id.payment_terms, "1000");

        shadowOf(activity).clickMenuItem(R.id.menu_done);
        // Settles rather than waits: a refused save never finishes the screen, so a wait on
        // isFinishing would not end.
        settle();

        assertFalse(activity.isFinishing());
        assertEquals(app.getString(R.string.error_field_required), error(activity, R.id.name).toString());
        assertEquals(app.getString(R.string.error_invalid_email), error(activity, R.id.email).toString());
        assertEquals(app.getString(R.string.error_invalid_discount), error(activity, R.id.discount).toString());
        assertEquals(app.getString(R.string.error_payment_terms_not_within_range), error(activity, R.id.payment_terms).toString());

        // the boundary values are accepted
        type(activity, R.id.name, "Edge Pty Ltd");
        // An empty e-mail passes validation, so the address is optional and only a malformed one
        // is rejected.
        type(activity, R.id.email, "");
        type(activity, R.id.discount, "100");
        type(activity, R.id.payment_terms, "999");
        shadowOf(activity).clickMenuItem(R.id.menu_done);
        waitFor(activity::isFinishing);
    }

    @Test
    public void countryAndLanguageComeFromTheirSelectionScreens() {
        CustomerEditActivity activity = start(CustomerEditActivity.class, new Intent());
        type(activity, R.id.name, "Kiwi Ltd");

        // The country row opens the country picker with the current code as the extra, AU for a
        // new customer; the picker's returned code, NZ here, is shown as the country's name.
        activity.findViewById(R.id.country_form).performClick();
        Intent select = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectCountryActivity.class.getName(), select.getComponent().getClassName());
        assertEquals("AU", select.getStringExtra("au.com.welriza.android.activity.selectedItemCode"));
        shadowOf(activity).receiveResult(select, Activity.RESULT_OK,
                new Intent().putExtra("au.com.welriza.android.activity.selectedItemCode", "NZ"));
        settle();
        assertEquals("New Zealand", ((TextView) activity.findViewById(R.id.country)).getText().toString());

        // Read from the database because loggedIn's company load is what stores the languages; the
        // picker is answered with a real language id so the screen can look up its display text.
        List<Language> languages = DomainDBEntity.getAll(Language.class);
        assertFalse("the company's load brings the languages", languages.isEmpty());
        Language language = languages.get(0);
        activity.findViewById(R.id.language_form).performClick();
        select = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectLanguageActivity.class.getName(), select.getComponent().getClassName());
        shadowOf(activity).receiveResult(select, Activity.RESULT_OK,
                new Intent().putExtra("au.com.welriza.android.activity.selectedItemCode", language.getId()));
        settle();
        assertEquals(language.toString(), ((TextView) activity.findViewById(R.id.language)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_done);
        waitFor(activity::isFinishing);
        Customer saved = (Customer) DomainDBEntity.getEntityForId(app, Customer.class,
                shadowOf(activity).getResultIntent().getStringExtra(ENTITY_ID));
        // Both chosen values reach the stored customer, not only the labels on screen.
        assertEquals("NZ", saved.getAddress().getCountryIsoCode());
        assertEquals(language.getId(), saved.getLanguageId());
    }

    /** The device's contacts as ContactsContract serves them: one contact with an address, two phones and an e-mail. */
    public static class Contacts extends ContentProvider {
        /**
         * Returning true lets Robolectric's setupContentProvider finish creating the provider.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Chooses the rows by URI path, so any contacts query the screen makes is answered from
         * fixed data. The contact row gives id 7, which the postal query below must pass back as
         * its first selection argument.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c;
            String path = uri.getPath();
            if (path.startsWith("/contacts/")) {
                c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.HAS_PHONE_NUMBER});
                c.addRow(new Object[] {7, "Dana Contact", 1});
            } else if (path.equals("/data/phones")) {
                c = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE});
                c.addRow(new Object[] {"02 5550 1000", ContactsContract.CommonDataKinds.Phone.TYPE_WORK});
                c.addRow(new Object[] {"0400 555 100", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE});
            } else if (path.equals("/data/emails")) {
                c = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Email.DATA});
                c.addRow(new Object[] {"dana@example.com"});
            } else {
                // The postal branch builds its cursor from the caller's projection, so the six
                // values below fill whatever columns the screen asked for, position by position.
                c = new MatrixCursor(projection);
                // Returns an address only for contact 7 and the postal item type; any other
                // selection gets an empty cursor with the same columns.
                if ("7".equals(args[0]) && ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(args[1])) {
                    c.addRow(new Object[] {"9 Contact Rd", "Hobart", "7000", "", "Battery Point", "New Zealand"});
                }
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void importFromContactsPicksAContactAndFillsTheForm() {
        // Registers the provider under ContactsContract.AUTHORITY, so the screen's contacts
        // queries reach it instead of the device's real contacts.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        CustomerEditActivity activity = start(CustomerEditActivity.class, new Intent());

        activity.findViewById(R.id.import_from_contacts_button).performClick();
        settle();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());

        // Builds the URI a contact picker returns, contacts content URI plus id 7, which matches
        // the id the provider answers for.
        Uri picked = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        settle();

        assertEquals("Dana Contact", text(activity, R.id.name));
        // Street, city, post code, an empty region, a neighbourhood and a country come from one
        // postal row; the state field shows the neighbourhood because the region is empty.
        assertEquals("9 Contact Rd", text(activity, R.id.street));
        assertEquals("Hobart", text(activity, R.id.city));
        assertEquals("7000", text(activity, R.id.post_code));
        // an empty region gives way to the neighbourhood
        assertEquals("Battery Point", text(activity, R.id.state));
        assertEquals("New Zealand", text(activity, R.id.country));
        // the mobile goes to the mobile field, the other number to the phone field
        assertEquals("0400 555 100", text(activity, R.id.phone2));
        assertEquals("02 5550 1000", text(activity, R.id.phone1));
        assertEquals("dana@example.com", text(activity, R.id.email));

        // the contact's country is saved, not only shown
        shadowOf(activity).clickMenuItem(R.id.menu_done);
        waitFor(activity::isFinishing);
        Customer saved = (Customer) DomainDBEntity.getEntityForId(app, Customer.class,
                shadowOf(activity).getResultIntent().getStringExtra(ENTITY_ID));
        assertEquals("NZ", saved.getAddress().getCountryIsoCode());
    }

    @Test
    public void importFromContactsWithoutPermissionExplainsWhy() {
        // With the permission denied, the menu item must show the explanation dialog and must not
        // start the contact picker, as the final assertion checks.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        CustomerEditActivity activity = start(CustomerEditActivity.class, new Intent());
        shadowOf(activity).clickMenuItem(R.id.menu_import_from_contacts);
        settle();
        // a denied permission request comes back at once under Robolectric
        Intent request = shadowOf(activity).getNextStartedActivity();
        if (request != null) {
            // Answers the permission request in the form the androidx multiple-permissions
            // contract reads: the permission names and their grant results, where -1 is
            // PackageManager.PERMISSION_DENIED.
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                    .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", new String[] {Manifest.permission.READ_CONTACTS})
                    .putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS", new int[] {-1}));
            settle();
        }
        assertEquals(app.getString(R.string.message_could_not_add_customer_from_contacts), shadowOf(dialog()).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Reads a field's current text as a String for assertEquals; used where the helpers above only
     * write or read errors.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Get address: the location comes from Robolectric's location manager; the Google geocoding call is
     * routed to a socket on this machine that refuses it, so the app falls back to the platform geocoder.
     */
    /** The device's geocoder: every Geocoder the app makes answers with the address set here. */
    @Implements(Geocoder.class)
    public static class PlatformGeocoder {
        /**
         * Static so the test can set it before the screen creates its Geocoder; it starts as an
         * empty list and is replaced by each test that needs an address.
         */
        static List<android.location.Address> found = Collections.emptyList();

        /**
         * Ignores the coordinates and maxResults and returns the preset list, so the result does
         * not depend on where the simulated location lies.
         */
        @Implementation
        protected List<android.location.Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return found;
        }
    }

    @Test
    @Config(shadows = PlatformGeocoder.class)
    public void addressFromCurrentLocationFillsTheAddressOnConfirmation() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.Address found = new android.location.Address(Locale.ENGLISH);
        found.setAddressLine(0, "4 Geo Pde");
        found.setLocality("Darwin");
        found.setPostalCode("0800");
        found.setAdminArea("NT");
        found.setCountryCode("AU");
        // Sets the preset address before the screen starts, so the geocoder the screen creates
        // already has it.
        PlatformGeocoder.found = Collections.singletonList(found);

        AtomicReference<URI> asked = new AtomicReference<>();
        // Kept so the finally block can restore the JVM-wide selector and all other URIs go
        // through it meanwhile.
        ProxySelector original = ProxySelector.getDefault();
        // Port 0 picks any free port, and binding to the loopback address keeps the socket local;
        // closing the socket at the end of the try also ends the closer thread.
        try (ServerSocket refuse = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread closer = new Thread(() -> {
                try {
                    while (true) {
                        // Accepts and closes each connection at once, so a request sent through
                        // this proxy fails quickly instead of hanging until a timeout.
                        Socket s = refuse.accept();
                        s.close();
                    }
                } catch (IOException e) {
                    // closed
                }
            });
            closer.start();
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    // Only googleapis.com hosts are diverted and recorded, so the later check on
                    // asked proves the screen tried the geocoding service before using the
                    // platform geocoder.
                    if (uri.getHost() != null && uri.getHost().endsWith("googleapis.com")) {
                        asked.set(uri);
                        return Collections.singletonList(new Proxy(Proxy.Type.HTTP, refuse.getLocalSocketAddress()));
                    }
                    return original.select(uri);
                }

                @Override
                public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                }
            });

            CustomerEditActivity activity = start(CustomerEditActivity.class, new Intent());
            // the screen's own location manager, the one its LocationRetriever listens to
            LocationManager lm = (LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE);
            // Enabling GPS on this manager lets the get-address action go ahead; the test further
            // down disables it to reach the settings dialog.
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            shadowOf(activity).clickMenuItem(R.id.menu_get_address);
            settle();
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(-12.46);
            here.setLongitude(130.84);
            here.setAccuracy(10);
            // The location is stamped with the current time, so it is reported as just taken.
            here.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(here);
            // The address is shown for confirmation before it is filled in, so the test waits for
            // a showing dialog whose message names Darwin, the preset locality.
            waitFor(() -> {
                android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d.isShowing() && shadowOf(d).getMessage() != null
                        && shadowOf(d).getMessage().toString().contains("Darwin");
            });
            assertNotNull("the geocoding service was asked first", asked.get());
            // Only the positive button copies the address into the form; before it the fields stay
            // empty.
            click(android.app.AlertDialog.BUTTON_POSITIVE);

            assertEquals("4 Geo Pde", text(activity, R.id.street));
            assertEquals("Darwin", text(activity, R.id.city));
            assertEquals("0800", text(activity, R.id.post_code));
            assertEquals("NT", text(activity, R.id.state));
        } finally {
            // Restores the default selector whether the test passed or failed, so later tests
            // reach the network normally.
            ProxySelector.setDefault(original);
        }
    }

    @Test
    public void participantIdIsVerifiedFromTheEditScreen() {
        Customer customer = customer(app, "Peppol Pty", "Perth", null, null, null);
        CustomerEditActivity existing = start(CustomerEditActivity.class, entity(customer.getId()));
        existing.findViewById(R.id.participant_form).performClick();
        // An existing customer opens the verify screen with its id as the parent; a new one,
        // below, opens the create screen with the name typed so far, since it has no stored id
        // yet.
        Intent verify = shadowOf(existing).getNextStartedActivity();
        assertEquals(ParticipantVerifyActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals(customer.getId(), verify.getStringExtra("au.com.welriza.android.activity.einvoiceParentId"));

        CustomerEditActivity added = start(CustomerEditActivity.class, new Intent());
        type(added, R.id.name, "New Peppol");
        added.findViewById(R.id.participant_form).performClick();
        verify = shadowOf(added).getNextStartedActivity();
        assertEquals(ParticipantVerifyCreateActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals("New Peppol", verify.getStringExtra("au.com.welriza.android.activity.einvoiceCustomerName"));
        // The verify screen returns the participant id in the peppolid extra; the form shows it
        // and the save stores it on the new customer.
        shadowOf(added).receiveResult(verify, Activity.RESULT_OK, new Intent().putExtra("peppolid", "0151:12345678901"));
        settle();
        assertEquals("0151:12345678901", text(added, R.id.participant_value));

        // the new customer is saved with the verified id
        shadowOf(added).clickMenuItem(R.id.menu_done);
        waitFor(added::isFinishing);
        String id = shadowOf(added).getResultIntent().getStringExtra(ENTITY_ID);
        assertEquals("0151:12345678901", ((Customer) DomainDBEntity.getEntityForId(app, Customer.class, id)).getPeppolId());
    }

    @Test
    public void getAddressWithGpsOffOffersTheLocationSettings() {
        CustomerEditActivity activity = start(CustomerEditActivity.class, new Intent());
        LocationManager lm = (LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE);
        // With GPS disabled, get address shows the GPS-disabled message, and the positive button
        // opens the system location settings.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(activity).clickMenuItem(R.id.menu_get_address);
        settle();
        assertEquals(app.getString(R.string.message_gps_disabled), shadowOf(dialog()).getMessage().toString());
        click(android.app.AlertDialog.BUTTON_POSITIVE);
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
