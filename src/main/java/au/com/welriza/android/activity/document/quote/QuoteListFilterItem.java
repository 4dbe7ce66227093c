/*
 * Defines the three quote-list filter choices, each with an English fallback label, and makes them
 * parcelable so the whole set can travel in an Intent extra. getName gives the constant
 * identifier, which callers join to a prefix to form preference keys. getTranslatedName and
 * toString give a localized label whenever an application context exists. Parceling stores only
 * the ordinal, so writer and reader must share the same constant order.
 */
package au.com.welriza.android.activity.document.quote;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.activity.ListFilterItem;

public enum QuoteListFilterItem implements ListFilterItem {

    NOT_EXPIRED("Open"),
    EXPIRED("Expired"),
    INVOICED("Invoiced");

    /**
     * English label used when no context is available; getName does not return it.
     */
    public final String name;

    QuoteListFilterItem(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        // Returns the constant identifier, for example "NOT_EXPIRED", not the label field "Open",
        // so stored keys stay stable whatever the language.
        return name();
    }

    @Override
    public String getTranslatedName() {
        // The context can be null, for example before the application is set up, so the plain
        // label is returned then.
        Context context = WelriZaApplication.getAppContextCanBeNull();

        if (context == null)
            return name;

        if (this == NOT_EXPIRED)
            return context.getString(R.string.text_quote_list_filter_notexpired);
        else if (this == EXPIRED)
            return context.getString(R.string.text_quote_list_filter_expired);
        else if (this == INVOICED)
            return context.getString(R.string.text_quote_list_filter_invoiced);

        return name;
    }


    public static QuoteListFilterItem[] getAll() {
        return QuoteListFilterItem.class.getEnumConstants();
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
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is written; createFromParcel maps it back through values().
        dest.writeInt(this.ordinal());
    }

    public static final Parcelable.Creator<QuoteListFilterItem> CREATOR = new Parcelable.Creator<QuoteListFilterItem>() {
        public QuoteListFilterItem createFromParcel(Parcel in) {
            // The ordinal indexes values(); an int outside 0 to 2 throws
            // ArrayIndexOutOfBoundsException.
            return QuoteListFilterItem.values()[in.readInt()];
        }

        public QuoteListFilterItem[] newArray(int size) {
            return new QuoteListFilterItem[size];
        }
    };

}
