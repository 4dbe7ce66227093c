/*
 * Renders an address as one string by filling a template whose fields are tokens such as |name|,
 * |street| and |country|. The template comes from a GlobalSetting found by name, then by country,
 * and otherwise from a built-in multi-line or single-line default. The overloads only gather
 * fields from an Address, a LocationAddress or loose strings and all funnel into the
 * eleven-argument formatAddress. Empty fields become empty text, then runs of line breaks are
 * collapsed and the result trimmed, so missing lines disappear in multi-line output.
 */
package au.com.welriza.android.util;

import android.content.Context;

import au.com.welriza.android.model.Address;
import au.com.welriza.android.model.GlobalSetting;

import java.util.Locale;

public class AddressFormatter {

    public static String formatAddress(Context app, Address theAddress, boolean countryLast,
                                       boolean singleLineFormatting) {

        return formatAddress(app, null, theAddress, countryLast, singleLineFormatting);
    }

    /**
     * The Address's reference fills the contact slot, so in the multi-line default it appears on
     * the line after the name.
     */
    public static String formatAddress(Context app, String aName, Address theAddress, boolean countryLast,
                                       boolean singleLineFormatting) {

        return formatAddress(app, aName, theAddress.getReference(), theAddress.getStreetAddress(),
                             theAddress.getCity(), theAddress.getPostCode(), theAddress.getStateOrTerritory(),
                             theAddress.getCountryName(app), countryLast, singleLineFormatting,
                             theAddress.getCountryIsoCode());
    }

    /**
     * A LocationAddress has no name or contact, so those tokens are always blanked for it.
     */
    public static String formatAddress(Context app, LocationAddress theAddress, boolean countryLast,
                                       boolean singleLineFormatting) {

        return formatAddress(app, theAddress.streetAddress, theAddress.city, theAddress.postCode,
                             theAddress.state, theAddress.country, countryLast, singleLineFormatting,
                             theAddress.countryIsoCode);
    }

    public static String formatAddress(Context app, String aStreetAddress, String aCity, String aPostCode,
                                       String aState, String aCountry, boolean countryLast,
                                       boolean singleLineFormatting) {

        return formatAddress(app, aStreetAddress, aCity, aPostCode, aState, aCountry, countryLast,
                             singleLineFormatting, null);
    }

    public static String formatAddress(Context app, String aStreetAddress, String aCity, String aPostCode,
                                       String aState, String aCountry, boolean countryLast,
                                       boolean singleLineFormatting, String aCountryCode) {

        return formatAddress(app, null, null, aStreetAddress, aCity, aPostCode, aState, aCountry, countryLast,
                             singleLineFormatting, aCountryCode);
    }

    public static String formatAddress(Context app, String aName, String aContact, String aStreetAddress,
                                       String aCity, String aPostCode, String aState, String aCountry,
                                       boolean countryLast, boolean singleLineFormatting, String aCountryCode) {
        
        // A setting that exists but holds a null string value yields an empty result instead of
        // falling back to the default template.
        String theFormattingString = getFormattingString(app, singleLineFormatting, aCountryCode);
        
        if (theFormattingString == null) {
        	return "";
        }
        
        // Each token is replaced with the value or removed, so no placeholder text can reach the
        // output whatever the template contains.
        if (!SSUtil.empty(aName)) {
        	theFormattingString = theFormattingString.replace("|name|", aName);
        } else {
        	theFormattingString = theFormattingString.replace("|name|", "");
        }
        
        if (!SSUtil.empty(aContact)) {
        	theFormattingString = theFormattingString.replace("|contact|", aContact);
        } else {
        	theFormattingString = theFormattingString.replace("|contact|", "");
        }
        
        if (!SSUtil.empty(aStreetAddress)) {
        	theFormattingString = theFormattingString.replace("|street|", aStreetAddress);
        } else {
        	theFormattingString = theFormattingString.replace("|street|", "");
        }
        
        if (!SSUtil.empty(aCity)) {
        	theFormattingString = theFormattingString.replace("|city|", aCity);
        } else {
        	theFormattingString = theFormattingString.replace("|city|", "");
        }
        
        if (!SSUtil.empty(aState)) {
        	theFormattingString = theFormattingString.replace("|state|", aState);
        } else {
        	theFormattingString = theFormattingString.replace("|state|", "");
        }
        
        if (!SSUtil.empty(aPostCode)) {
        	theFormattingString = theFormattingString.replace("|postcode|", aPostCode);
        } else {
        	theFormattingString = theFormattingString.replace("|postcode|", "");
        }
        
        // The country is written only when countryLast is true and a name or code is present;
        // otherwise the token is removed.
        if (countryLast && (!SSUtil.empty(aCountry) || !SSUtil.empty(aCountryCode))) {
            // If there is a country code, look for a matching country to get the name.
            if (!SSUtil.empty(aCountryCode)) {
                // A country code that resolves through Country overrides the country name passed
                // in, so the displayed name follows the code; an unknown code keeps the given
                // name.
                Country theCountry = Country.getCountry(app, aCountryCode);
                if (theCountry != null) {
                    aCountry = theCountry.getName();
                }
            }
            theFormattingString = theFormattingString.replace("|country|", aCountry != null ? aCountry : "");
        } else {
            theFormattingString = theFormattingString.replace("|country|", "");
        }

        // Example with the multi-line default, name "Acme", no contact and no country: "Acme\n\n12
        // Main St\nSydney NSW 2000\n" collapses to "Acme\n12 Main St\nSydney NSW 2000" after
        // trimming; the single-line format has no line breaks, so its spaces are left as they are.
        return removeDoubleLineBreaks(theFormattingString).trim();
    }

    /**
     * Reports whether the template for these options contains a name token, checked
     * case-insensitively on a lower-cased copy.
     */
    public static boolean hasName(Context context, boolean singleLineFormatting, String countryCode) {

        boolean rtnHasName = false;

        String theFormattingString = getFormattingString(context, singleLineFormatting, countryCode);

        if (theFormattingString != null && theFormattingString.toLowerCase(Locale.US).contains("|name|")) {
            rtnHasName = true;
        }
        return rtnHasName;
    }

    /**
     * Retrieves the saved formatting setting, by name first and then by country. If none can be found, a default
     * format is used with the fields Name, Contact (multi-line only), Street Address, City, State, Postcode, Country.
     */
    protected static String getFormattingString(Context context, boolean singleLineFormatting, String countryCode) {

        String returnString;
        String theDefaultString;
        String theSettingName;

        if (singleLineFormatting) {
            theDefaultString = "|name| |street| |city| |state| |postcode| |country|";
            theSettingName = "ADDRESS_FORMATTING_SINGLE_LINE";
        } else {
            theDefaultString = "|name|\n|contact|\n|street|\n|city| |state| |postcode|\n|country|";
            theSettingName = "ADDRESS_FORMATTING_MULTI_LINE";
        }

        // Look for the setting by name first.
        GlobalSetting theSetting = GlobalSetting.getSettingForName(context, theSettingName);
        // Then look for one associated with a specified country.
        if (theSetting == null && !SSUtil.empty(countryCode)) {
            // The country-specific lookup is only tried when no setting exists under the plain
            // name, so the named setting always takes precedence.
            theSetting = GlobalSetting.getSettingForCountry(context, theSettingName, countryCode);
        }

        if (theSetting != null) {
            returnString = theSetting.getStringValue();
        } else {
            returnString = theDefaultString;
        }
        return returnString;
    }

    protected static String removeDoubleLineBreaks(String theString) {

    	// Any run of CR and LF characters, including Windows "\r\n" pairs, becomes a single "\n",
    	// which also removes the blank lines left by empty fields.
    	return theString.replaceAll("[\r\n]+", "\n");
    }
}
