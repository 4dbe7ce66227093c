/*
 * A list filter entry that is Parcelable, with raw and translated names.
 */
package au.com.welriza.android.activity;

import android.os.Parcelable;

public interface ListFilterItem extends Parcelable {
    public String getName();

    public String getTranslatedName();
}
