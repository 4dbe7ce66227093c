/*
 * Lists the four quote states, each with an English label, and resolves a display name from app
 * resources when an application context exists. `getName` returns the constant name that `Quote`
 * caches and later parses with `valueOf`.
 */
package au.com.welriza.android.model;

import android.content.Context;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;

import java.util.Arrays;
import java.util.List;

public enum QuoteStatus implements DocumentStatus {
    OPEN("Open"), CLOSED("Closed"), EXPIRED("Expired"), INVOICED("Invoiced");

    @Override
    public String getName() {
        return name();
    }

    /**
     * Without an application context, the English label is returned. Example: CLOSED gives
     * "Closed".
     */
    @Override
    public String getTranslatedName() {
        Context context = WelriZaApplication.getAppContextCanBeNull();
        if (context == null) return name;

        if (this == OPEN) return context.getString(R.string.quote_status_open);
        if (this == CLOSED) return context.getString(R.string.quote_status_closed);
        if (this == EXPIRED) return context.getString(R.string.quote_status_expired);
        if (this == INVOICED) return context.getString(R.string.quote_status_invoiced);
        return name;
    }

    public final String name;

    QuoteStatus(String name) {
        this.name = name;
    }

    /**
     * All constants, in declaration order.
     */
    public static List<QuoteStatus> getAll() {
        return Arrays.asList(QuoteStatus.class.getEnumConstants());
    }

    /**
     * Display text is the translated name, so string conversion depends on the current resources.
     */
    @Override
    public String toString() {
        return getTranslatedName();
    }
}
