/*
 * A fixed set of incoming-invoice list filters, each with a built-in English label and a
 * translated label taken from string resources when an application context exists. toString
 * returns the translated label, and getName returns the constant name. Filters cross parcels as
 * their ordinal and are rebuilt through values().
 */
package au.com.welriza.android.activity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;

/**
 * Incoming invoice list filters; parcelled by ordinal, so reordering constants changes what a
 * parcel decodes to.
 */
public enum IncomingInvoiceListFilterItem implements ListFilterItem {
    /**
     * The string passed to each constant is only the fallback label; getName() never returns it.
     */
    OPEN("Open"), OVERDUE("Overdue"), PAID("Paid"), UNPAID("Unpaid");

    public final String name;

    IncomingInvoiceListFilterItem(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        // The constant name, such as OVERDUE, which is also the key suffix of the stored filter.
        return name();
    }

    @Override
    public String getTranslatedName() {
        // The context can be null, for example before the application object is ready, so
        // resources may not be available.
        Context ctxt = WelriZaApplication.getAppContextCanBeNull();

        // Without an application context the built-in label is used.
        if (ctxt == null) {
            return name;
        } else {
            if (this == OPEN) {
                return ctxt.getString(R.string.invoice_status_open);
            } else if (this == OVERDUE) {
                return ctxt.getString(R.string.text_invoice_list_filter_overdue);
            } else if (this == PAID) {
                return ctxt.getString(R.string.text_invoice_list_filter_paid);
            } else if (this == UNPAID) {
                return ctxt.getString(R.string.text_invoice_list_filter_unpaid);
            }
        }

        // Reached only if a constant is added without a branch above, in which case the built-in
        // label is returned.
        return name;
    }

    /**
     * Returns the constants in declaration order, the same array content as values().
     */
    public static IncomingInvoiceListFilterItem[] getAll() {
        return IncomingInvoiceListFilterItem.class.getEnumConstants();
    }

    @Override
    public String toString() {
        return getTranslatedName();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Only the ordinal is written, so writer and reader must agree on the constant order.
        parcel.writeInt(ordinal());
    }

    public static final Parcelable.Creator<IncomingInvoiceListFilterItem> CREATOR = new Parcelable.Creator<IncomingInvoiceListFilterItem>() {
        @Override
        public IncomingInvoiceListFilterItem createFromParcel(Parcel source) {
            // An ordinal outside the current constants, such as 4 with four constants, throws
            // ArrayIndexOutOfBoundsException.
            return IncomingInvoiceListFilterItem.values()[source.readInt()];
        }

        @Override
        public IncomingInvoiceListFilterItem[] newArray(int size) {
            return new IncomingInvoiceListFilterItem[size];
        }
    };
}
