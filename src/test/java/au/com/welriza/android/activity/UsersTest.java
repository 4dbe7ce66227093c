/*
 * Drives the user screens against TestServer after a DrawerTestSupport login. It adds a user
 * through UserEditActivity and its SelectRolesActivity popup. It opens one from the users list
 * through UserDisplayActivity into the editor, and it deletes one. It also shows the rules under
 * which the editor refuses a save or delete. After a save or delete, syncDone brings the server up
 * to date, so NetworkUtilitiesSpring.validateCredentials shows whether the server accepts the
 * user's login. A further test stores a one-user subscription. It shows the add button blocked
 * while the user limit is reached or the subscription has expired, and opening the editor once
 * both allow it.
 */
package au.com.welriza.android.activity;

import static au.com.welriza.android.activity.DrawerTestSupport.assertMessage;
import static au.com.welriza.android.activity.DrawerTestSupport.idle;
import static au.com.welriza.android.activity.DrawerTestSupport.press;
import static au.com.welriza.android.activity.DrawerTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import au.com.welriza.android.R;
import au.com.welriza.android.TestCompany;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.model.AppRole;
import au.com.welriza.android.model.AppUser;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Product;
import au.com.welriza.android.model.ProductProvider;
import au.com.welriza.android.model.ProductType;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.model.TenantProduct;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.service.DatabaseSynchHelper;
import au.com.welriza.android.util.PreferenceHelper;

import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The users' list, display and edit screens, and the rules a user's save and delete keep. */
@RunWith(RobolectricTestRunner.class)
public class UsersTest {

    /**
     * 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void quiet() throws Exception {
        // There is no @Before here; each test logs in itself through DrawerTestSupport.loggedIn.
        DrawerTestSupport.quiet();
    }

    @Test
    public void addedUserIsSavedWithItsRoleAndCanLogInAfterSync() throws Exception {
        TestCompany company = DrawerTestSupport.loggedIn(context);

        // A null id starts the editor for a new user.
        UserEditActivity edit = startEdit(null);
        type(edit, R.id.username, "clerk");
        type(edit, R.id.password, "pass99");
        type(edit, R.id.name, "Clara Clerk");
        type(edit, R.id.email, "clara@example.com");
        // The role goes through the popup and its result is handed back, after which the roles
        // field shows the chosen name.
        pickRole(edit, "User");
        assertEquals("User", ((TextView) edit.findViewById(R.id.roles)).getText().toString());

        shadowOf(edit).clickMenuItem(R.id.menu_done);
        TestServer.waitFor(edit::isFinishing);
        // The saved user is found by username once the editor has finished.
        AppUser saved = AppUser.getByUsername(context, "clerk");
        assertEquals("Clara Clerk", saved.getName());
        assertEquals("User", saved.getRolesString());

        // The server learns of the new user only through sync.
        syncDone();
        // No error message means the server accepted this username and password under the
        // company's code.
        assertFalse(NetworkUtilitiesSpring.instance().validateCredentials(context, "clerk", "pass99", company.code).hasErrorMessage());
    }

    @Test
    public void listOpensTheTappedUserWhoseDisplayOpensTheEditorThatSavesTheNewName() throws Exception {
        DrawerTestSupport.loggedIn(context);
        MainActivity main = DrawerTestSupport.startMain(null);
        DrawerTestSupport.click(main, R.id.left_menu_list_users);
        WorkWithUsersFragment work = (WorkWithUsersFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_main);
        UserListFragment list = (UserListFragment) work.getCurrentListFragment();
        // Only the logged-in owner exists, so the list shows a single row.
        TestServer.waitFor(() -> list.getListView().getCount() == 1);
        // Clears earlier started intents so the next one is the display the row click starts.
        shadowOf(main).clearNextStartedActivities();
        shadowOf(list.getListView()).performItemClick(0);
        Intent display = shadowOf(main).getNextStartedActivity();
        assertEquals(UserDisplayActivity.class.getName(), display.getComponent().getClassName());
        String ownerId = AppUser.getByUsername(context, TestCompany.USER).getId();
        // The id travels under the extra key "au.com.welriza.android.entityId", the same key
        // startEdit puts it under.
        assertEquals(ownerId, display.getStringExtra("au.com.welriza.android.entityId"));

        UserDisplayActivity shown = DrawerTestSupport.start(UserDisplayActivity.class, display);
        idle();
        assertEquals(TestCompany.USER, ((TextView) shown.findViewById(R.id.username)).getText().toString());
        // The owner is shown with the Administrator role.
        assertEquals("Administrator", ((TextView) shown.findViewById(R.id.roles)).getText().toString());
        shadowOf(shown).clickMenuItem(R.id.menu_edit);
        Intent editIntent = shadowOf(shown).getNextStartedActivity();
        assertEquals(UserEditActivity.class.getName(), editIntent.getComponent().getClassName());

        UserEditActivity edit = DrawerTestSupport.start(UserEditActivity.class, editIntent);
        idle();
        // Editing an existing user hides the password form and shows the username only as display
        // text.
        assertEquals(View.GONE, edit.findViewById(R.id.user_password_form).getVisibility());
        assertEquals(TestCompany.USER, ((TextView) edit.findViewById(R.id.username_display)).getText().toString());
        type(edit, R.id.name, "Olive Owner");
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        TestServer.waitFor(edit::isFinishing);
        assertEquals("Olive Owner", AppUser.getByUsername(context, TestCompany.USER).getName());
    }

    @Test
    public void deletedUserIsGoneAndNoLongerAcceptedByTheServer() throws Exception {
        TestCompany company = DrawerTestSupport.loggedIn(context);
        // addUser syncs at once, so the server accepts clerk2 before the delete.
        AppUser clerk = addUser("clerk2", "clerk2@example.com", "User");
        NetworkUtilitiesSpring net = NetworkUtilitiesSpring.instance();
        assertFalse(net.validateCredentials(context, "clerk2", "pass99", company.code).hasErrorMessage());

        UserEditActivity edit = startEdit(clerk.getId());
        // Delete asks first; the positive button confirms.
        shadowOf(edit).clickMenuItem(R.id.menu_delete);
        idle();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        TestServer.waitFor(edit::isFinishing);
        // The row is gone locally as soon as the editor finishes, but the server refuses the login
        // only after syncDone.
        assertNull(DomainDBEntity.getEntityForId(context, AppUser.class, clerk.getId()));
        syncDone();
        assertTrue(net.validateCredentials(context, "clerk2", "pass99", company.code).hasErrorMessage());
    }

    @Test
    public void theCurrentUserCanNeitherBeDeletedNorDisabled() throws Exception {
        DrawerTestSupport.loggedIn(context);
        AppUser owner = AppUser.getByUsername(context, TestCompany.USER);

        UserEditActivity edit = startEdit(owner.getId());
        ((CheckBox) edit.findViewById(R.id.disabled)).setChecked(true);
        // Saving with the logged-in user marked disabled is refused with a message.
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        idle();
        assertMessage(context, R.string.error_user_cannot_disable_the_current_user);
        ((CheckBox) edit.findViewById(R.id.disabled)).setChecked(false);

        // The box was unchecked again, so this delete is refused for the current-user rule alone.
        shadowOf(edit).clickMenuItem(R.id.menu_delete);
        idle();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        idle();
        assertMessage(context, R.string.message_cannot_delete_current_user);
        // The refused delete keeps the editor open and the owner stored.
        assertFalse(edit.isFinishing());
        assertTrue(DomainDBEntity.getEntityForId(context, AppUser.class, owner.getId()) != null);
    }

    @Test
    public void saveRefusesMissingFieldsATakenNameOrEmailABadEmailNoRoleAndLosingTheLastAdministrator() throws Exception {
        DrawerTestSupport.loggedIn(context);
        UserEditActivity edit = startEdit(null);
        // On an empty form, username, password and email are each flagged as required.
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        idle();
        String required = edit.getString(R.string.error_field_required);
        assertEquals(required, error(edit, R.id.username));
        assertEquals(required, error(edit, R.id.password));
        assertEquals(required, error(edit, R.id.email));

        // The owner's username and a malformed email give two field errors from one save.
        type(edit, R.id.username, TestCompany.USER);
        type(edit, R.id.password, "pass99");
        type(edit, R.id.email, "not-an-email");
        // Field errors are read straight after the click with no idle, so the save sets them while
        // the click is handled.
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        assertEquals(edit.getString(R.string.error_user_username_already_used), error(edit, R.id.username));
        assertEquals(edit.getString(R.string.error_invalid_email), error(edit, R.id.email));

        type(edit, R.id.username, "newbie");
        // A free username with the owner's email clears the username error but flags the email.
        type(edit, R.id.email, AppUser.getByUsername(context, TestCompany.USER).getEmail());
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        assertNull(error(edit, R.id.username));
        assertEquals(edit.getString(R.string.error_user_email_already_used), error(edit, R.id.email));

        // With every field valid but no role picked, the save is refused with a message rather
        // than a field error.
        type(edit, R.id.email, "newbie@example.com");
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        idle();
        assertMessage(context, R.string.message_user_at_least_one_role_required);

        // the owner, the only administrator, loses the role
        UserEditActivity owner = startEdit(AppUser.getByUsername(context, TestCompany.USER).getId());
        pickRole(owner, "User");
        shadowOf(owner).clickMenuItem(R.id.menu_done);
        idle();
        assertMessage(context, R.string.message_at_least_one_user_must_have_the_adminstrator_role);
        assertFalse(owner.isFinishing());
        // The refused save leaves the stored owner's role unchanged.
        assertEquals("Administrator", AppUser.getByUsername(context, TestCompany.USER).getRolesString());
    }

    @Test
    public void addingAUserNeedsALiveSubscriptionWithRoomForAnotherUser() throws Exception {
        DrawerTestSupport.loggedIn(context);
        MainActivity main = DrawerTestSupport.startMain(null);
        DrawerTestSupport.click(main, R.id.left_menu_list_users);
        // Clears intents started so far, so each assertNull below sees only what the add button
        // started.
        shadowOf(main).clearNextStartedActivities();

        // a one-user subscription the company bought, as the purchase screen records it
        ProductType type = new ProductType(UUID.randomUUID().toString());
        type.setName("subscription");
        type.setProductProvider(ProductProvider.ANDROID);
        type.setIsSubscription(true);
        DomainDBEntity.updateOrAdd(context, type);
        Product product = new Product(UUID.randomUUID().toString());
        product.setProductId("one_user_yearly");
        product.setProductType(type);
        product.setProductTitle("One user");
        // One user allowed, and the owner already exists, so adding is refused.
        product.setNumberOfUsers(1);
        DomainDBEntity.updateOrAdd(context, product);
        TenantProduct bought = new TenantProduct(UUID.randomUUID().toString());
        bought.setTenant(Tenant.getTenant(context));
        bought.setProduct(product);
        // Thirty days ahead keeps the subscription live, so the user limit is the only refusal.
        bought.setExpiryDate(new Date(System.currentTimeMillis() + 30 * DAY));
        DomainDBEntity.updateOrAdd(context, bought);

        View add = main.findViewById(R.id.floatingAddButton);
        add.performClick();
        idle();
        assertMessage(context, R.string.message_max_users_reached);
        assertNull(shadowOf(main).getNextStartedActivity());

        // Two days past expiry gives the expired-subscription message with the server filled in,
        // although the limit is still reached too.
        bought.setExpiryDate(new Date(System.currentTimeMillis() - 2 * DAY));
        DomainDBEntity.updateOrAdd(context, bought);
        add.performClick();
        idle();
        assertEquals(context.getString(R.string.message_subscription_expired, PreferenceHelper.instance().getServer(context)),
                DrawerTestSupport.message());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Room for two users and a live subscription again, so the editor opens.
        product.setNumberOfUsers(2);
        DomainDBEntity.updateOrAdd(context, product);
        bought.setExpiryDate(new Date(System.currentTimeMillis() + 30 * DAY));
        DomainDBEntity.updateOrAdd(context, bought);
        add.performClick();
        idle();
        assertEquals(UserEditActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Waits for the sync the save started, then syncs once more as the app does from time to time,
     * in case a sync that was already running made the save's own sync step aside.
     */
    private void syncDone() {
        // Polls until no sync is running before starting the extra one.
        TestServer.waitFor(() -> !DatabaseSynchHelper.isSyncRunning());
        assertEquals(DatabaseSynchHelper.SyncResult.OK, DatabaseSynchHelper.instance().runSync(context).getResultCode());
    }

    private UserEditActivity startEdit(String id) {
        // Without an id the editor starts empty, for a new user.
        Intent intent = new Intent(context, UserEditActivity.class);
        if (id != null) intent.putExtra("au.com.welriza.android.entityId", id);
        UserEditActivity edit = DrawerTestSupport.start(UserEditActivity.class, intent);
        // Lets the editor's setup finish on the main looper before it is returned.
        idle();
        return edit;
    }

    /** Picks one role in the roles popup the editor starts, and hands the popup's result back. */
    private void pickRole(UserEditActivity edit, String roleName) {
        edit.findViewById(R.id.roles_form).performClick();
        // The click starts SelectRolesActivity for a result; its intent, taken from the shadow,
        // builds the popup.
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(SelectRolesActivity.class.getName(), pick.intent.getComponent().getClassName());
        SelectRolesActivity select = DrawerTestSupport.start(SelectRolesActivity.class, pick.intent);
        ListView list = select.findViewById(android.R.id.list);
        // The role list loads asynchronously, so rows are read only once it has an adapter.
        TestServer.waitFor(() -> list.getAdapter() != null);
        for (int i = 0; i < list.getCount(); i++) {
            AppRole role = (AppRole) list.getItemAtPosition(i);
            // A row is clicked only where its checked state differs from whether it is the wanted
            // role, so exactly that role ends checked: with Administrator checked and User wanted,
            // both rows are clicked.
            if (list.isItemChecked(i) != roleName.equals(role.getName())) shadowOf(list).performItemClick(i);
        }
        select.findViewById(R.id.ok_button).performClick();
        // The popup's result code and intent are handed to the editor by hand, since the two
        // activities were built separately.
        shadowOf(edit).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    /**
     * Stores a user with password pass99 and the role named roleName if one exists, then runs a
     * sync that must return OK, so the server knows the user before this returns.
     */
    private AppUser addUser(String username, String email, String roleName) {
        AppUser user = new AppUser();
        user.setUsername(username);
        user.setPassword("pass99");
        user.setName(username);
        user.setEmail(email);
        user.setDisabled(false);
        AppUser.updateOrAdd(context, user);
        for (AppRole role : DomainDBEntity.<AppRole>getAll(AppRole.class)) {
            if (roleName.equals(role.getName())) user.updateRoles(Collections.singletonList(role));
        }
        assertEquals(DatabaseSynchHelper.SyncResult.OK, DatabaseSynchHelper.instance().runSync(context, false).getResultCode());
        return user;
    }

    /**
     * Returns the field's error text, or null when it has none, so assertNull can check that an
     * error was cleared.
     */
    private static String error(android.app.Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }
}
