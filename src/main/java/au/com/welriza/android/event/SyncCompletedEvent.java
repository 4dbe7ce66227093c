/*
 * Reports the end of a sync run with its SyncResult and a set of change tags naming which kinds of
 * data changed. Senders add tags from the constants below through addChange, and listeners test
 * them with hasChange or hasAnyChange. The set is created on first use, so every accessor works on
 * an event whose changes were never set.
 */
package au.com.welriza.android.event;

import androidx.collection.ArraySet;

import au.com.welriza.android.service.DatabaseSynchHelper;

import java.util.Collections;
import java.util.Set;

public class SyncCompletedEvent {
    protected DatabaseSynchHelper.SyncResult syncResult;
    /**
     * Stays null until first use; getChanges replaces null with an empty ArraySet, and
     * setChanges(null) returns the event to that state.
     */
    protected Set<String> changes = null;

    /**
     * Each constant is a tag stored in the changes set; matching uses string equality on the
     * values, so sender and listener must use the same values.
     */
    public static final String SYNC_CUSTOMERS_CHANGED = "SyncCustomersChanged";
    public static final String SYNC_PAYMENTS_CHANGED = "SyncPaymentsChanged";
    public static final String SYNC_INVOICES_CHANGED = "SyncInvoicesChanged";
    public static final String SYNC_INCOMING_INVOICES_CHANGED = "SyncIncomingChanged";
    public static final String SYNC_QUOTES_CHANGED = "SyncQuotesChanged";
    public static final String SYNC_INVOICE_DETAILS_CHANGED = "SyncInvoiceDetailsChanged";
    public static final String SYNC_QUOTE_DETAILS_CHANGED = "SyncQuoteDetailsChanged";
    public static final String SYNC_PRODUCTS_CHANGED = "SyncProductsChanged";
    public static final String SYNC_ITEMS_CHANGED = "SyncItemsChanged";
    public static final String SYNC_PRODUCT_TYPES_CHANGED = "SyncProductTypesChanged";
    public static final String SYNC_SETTINGS_CHANGED = "SyncSettingsChanged";
    public static final String SYNC_USERS_CHANGED = "SyncUsersChanged";
    public static final String SYNC_NOTES_CHANGED = "SyncNotesChanged";
    public static final String SYNC_ADDRESSES_CHANGED = "SyncAddressesChanged";
    public static final String SYNC_IMAGES_CHANGED = "SyncImagesChanged";
    public static final String SYNC_DOCUMENT_BACKGROUND_IMAGES_CHANGED = "SyncDocumentBackgroundImagesChanged";
    public static final String SYNC_GSTRATES_CHANGED = "SyncGSTRatesChanged";
    public static final String SYNC_LANGUAGE_CHANGED = "SyncLanguageChanged";
    public static final String SYNC_TENANT_PRODUCTS_CHANGED = "SyncTenantProductsChanged";
    public static final String SYNC_UNITS_CHANGED = "SyncUnitsChanged";
    public static final String SYNC_SYNC_ERRORS_CHANGED = "SyncErrorsChanged";
    public static final String SYNC_LANGUAGES_CHANGED = "SyncLanguagesChanged";

    public Set<String> getChanges() {
        if (changes == null) {
            changes = new ArraySet<>();
        }
        return changes;
    }

    public void setChanges(Set<String> changes) {
        this.changes = changes;
    }


    /**
     * Returns false when the tag is already present, since the set keeps one copy of each.
     */
    public boolean addChange(String alias) {
        return getChanges().add(alias);
    }

    public boolean hasChange(String alias) {
        return getChanges().contains(alias);
    }

    /**
     * True when the two sets share at least one tag; for example, changes {SyncNotesChanged}
     * against {SyncNotesChanged, SyncUsersChanged} gives true, and an empty argument gives false.
     */
    public boolean hasAnyChange(Set<String> list) {
        return !Collections.disjoint(getChanges(), list);
    }

    public DatabaseSynchHelper.SyncResult getSyncResult() {
        return syncResult;
    }

    public void setSyncResult(final DatabaseSynchHelper.SyncResult syncResult) {
        this.syncResult = syncResult;
    }
}
