/*
 * Filter choices for the invoice list, each carrying an English label. Display text comes from
 * string resources when an application context exists and falls back to that label otherwise.
 * Items travel in a Parcel as their ordinal.
 */
package au.com.welriza.android.activity.document.invoice;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.activity.ListFilterItem;

public enum InvoiceListFilterItem implements ListFilterItem {
    UNPAID("Unpaid"), PART_PAID("Part paid"), PAID("paid"), OVERDUE("Overdue");

    public final String name;

    InvoiceListFilterItem(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        // Returns the constant's identifier, such as PART_PAID, not the label field.
        return name();
    }

    @Override
    public String getTranslatedName() {
        Context ctxt = WelriZaApplication.getAppContextCanBeNull();

        // Without an application context, the stored label is returned untranslated.
        if (ctxt == null) {
            return name;
        } else {
            if (this == UNPAID) {
                return ctxt.getString(R.string.text_invoice_list_filter_unpaid);
            } else if (this == PART_PAID) {
                return ctxt.getString(R.string.text_invoice_list_filter_partpaid);
            } else if (this == PAID) {
                return ctxt.getString(R.string.text_invoice_list_filter_paid);
            } else if (this == OVERDUE) {
                return ctxt.getString(R.string.text_invoice_list_filter_overdue);
            }
        }

        return name;
    }

    public static InvoiceListFilterItem[] getAll() {
        return InvoiceListFilterItem.class.getEnumConstants();
    }

    /**
     * Adapters and spinners that call toString() therefore show the translated text.
     */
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
        // Only the ordinal is written, and createFromParcel indexes values() with it, so OVERDUE
        // travels as 3. Reordering the constants changes what a parcel decodes to.
        parcel.writeInt(ordinal());
    }

    public static final Parcelable.Creator<InvoiceListFilterItem> CREATOR = new Parcelable.Creator<InvoiceListFilterItem>() {
        @Override
        public InvoiceListFilterItem createFromParcel(Parcel source) {
            return InvoiceListFilterItem.values()[source.readInt()];
        }

        @Override
        public InvoiceListFilterItem[] newArray(int size) {
            return new InvoiceListFilterItem[size];
        }
    };
}
