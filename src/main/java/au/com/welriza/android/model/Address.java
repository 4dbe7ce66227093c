/*
 * Stores one postal and contact record as an ORMLite table row and offers display and contact
 * checks over it. setCountryIsoCode normalises the code and fills the country name from Country,
 * so the stored name follows the code. getCountryName prefers a fresh lookup from the code.
 * getAddressString feeds AddressFormatter, and canShowOnMap builds on its result. copyValuesFrom
 * goes through the setters, so a copied code recomputes the country name.
 */
package au.com.welriza.android.model;

import android.content.Context;

import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.util.AddressFormatter;
import au.com.welriza.android.util.Country;
import au.com.welriza.android.util.SSUtil;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Locale;

@DatabaseTable()
public class Address extends DomainDBEntity {
    @DatabaseField(width=100)
    private String reference;
    @DatabaseField(width=100)
    private String streetAddress;
    @DatabaseField(width=50)
    private String city;
    @DatabaseField(width=60)
    private String postCode;
    @DatabaseField(width=25)
    private String stateOrTerritory;
    @DatabaseField(width = 3)
    private String countryIsoCode;
    @DatabaseField(width=100)
    private String country;
    @DatabaseField(width=60)
    private String email;
    @DatabaseField(width=25)
    private String phone1;
    @DatabaseField(width=25)
    private String phone2;
    @DatabaseField
    private transient boolean isReadyToSync = true;

    public Address() {

    }

    public Address(final String addressId) {
        this.setId(addressId);
    }

    /**
     * Never returns null: a missing reference reads as an empty string, which copyValuesFrom then
     * stores in the target.
     */
    public String getReference() {
        return reference == null ? "" : reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getStreetAddress() {
        return streetAddress;
    }

    public void setStreetAddress(String streetAddress) {
        this.streetAddress = streetAddress;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public String getStateOrTerritory() {
        return stateOrTerritory;
    }

    public void setStateOrTerritory(String stateOrTerritory) {
        this.stateOrTerritory = stateOrTerritory;
    }

    public String getCountryIsoCode() {
        return countryIsoCode;
    }

    public void setCountryIsoCode(final String countryIsoCode) {
        // Null stays null, blank or whitespace-only input becomes null, and anything else is
        // upper-cased with the UK locale so the result does not depend on the device locale, e.g.
        // "nz" becomes "NZ".
        String countryIsoCodeToUse = countryIsoCode;
        if (countryIsoCode != null) {
            if(countryIsoCode.trim().length() == 0) {
                countryIsoCodeToUse = null;
            } else {
                countryIsoCodeToUse = countryIsoCode.toUpperCase(Locale.UK);
            }
        }
        this.countryIsoCode = countryIsoCodeToUse;
        // in case we are going from: country set / country not set
        this.country = null;
        // The name is filled only when an application context exists and Country returns a match;
        // otherwise country stays null even though a code is stored.
        if (countryIsoCodeToUse != null) {
            Context context = WelriZaApplication.getAppContextCanBeNull();
            if (context != null) {
                Country countryDisplay = Country.getCountry(context, countryIsoCodeToUse);
                if(countryDisplay != null) {
                    this.country = countryDisplay.getName();
                }
            }
        }
    }


  public String getCountry() {
        return country;
    }

    /**
     * Looks the name up with the caller's context on each call, so it works even if no application
     * context existed when the code was set; it falls back to the stored country when the code is
     * empty or unknown.
     */
    public String getCountryName(final Context context) {
        if (! SSUtil.empty(this.getCountryIsoCode())) {
            final Country country = Country.getCountry(context, this.getCountryIsoCode());
            if (country != null) {
                return country.getName();
            }
        }
        return this.getCountry();
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone1() {
        return phone1;
    }

    public void setPhone1(String phone1) {
        this.phone1 = phone1;
    }

    public String getPhone2() {
        return phone2;
    }

    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }

    @Override
    public boolean isReadyToSync() {
        return isReadyToSync;
    }

    public void setReadyToSync(boolean readyToSync) {
        isReadyToSync = readyToSync;
    }

    /**
     * && binds tighter than ||, so the third flag is true when there is no tenant, or when this
     * address has a non-blank code different, ignoring case, from the tenant's: with tenant code
     * AU, "NZ" gives true, while "au" or a blank code gives false.
     */
    public String getAddressString(Context context) {
        Tenant tenant = Tenant.getTenant(context);
        return AddressFormatter.formatAddress(context, this
                , tenant == null || getCountryIsoCode() != null && getCountryIsoCode().trim().length() > 0 && (! getCountryIsoCode().equalsIgnoreCase(tenant.getCountryIsoCode()))
                , true);
    }

    /**
     * True only when the formatted text has non-whitespace content, so the result follows
     * AddressFormatter's output for this address and tenant.
     */
    public boolean canShowOnMap(Context context) {
        return this.getAddressString(context).trim().length() > 0;
    }

    public boolean canEmail() {
        return hasEmail();
    }

    public boolean hasEmail() {
        return (!SSUtil.empty(this.getEmail()));
    }

    public boolean canCall() {
        return hasPhoneNumber() || hasMobilePhoneNumber();
    }

    public boolean hasPhoneNumber() {
        return (!SSUtil.empty(this.getPhone1()));
    }

    public boolean hasMobilePhoneNumber() {
        return (!SSUtil.empty(this.getPhone2()));
    }

    /**
     * Gives phone1 then phone2 when both are non-empty by SSUtil.empty, a one-element array
     * holding whichever is set, or an empty array when neither is.
     */
    public String[] getPhoneNumbers() {
        if (hasPhoneNumber() || hasMobilePhoneNumber()) {
            if (hasPhoneNumber() && hasMobilePhoneNumber()) {
                return new String[]{this.getPhone1(), this.getPhone2()};
            } else {
                String[] numbers = new String[1];
                if (hasPhoneNumber()) {
                    numbers[0] = this.getPhone1();
                }
                if (hasMobilePhoneNumber()) {
                    numbers[0] = this.getPhone2();
                }
                return numbers;
            }
        } else {
            return new String[]{};
        }

    }

    /**
     * A null source leaves this address unchanged. The country name is not copied directly but
     * recomputed by setCountryIsoCode, and isReadyToSync is not copied.
     */
    public void copyValuesFrom(final Address from) {
        if (from == null) {return;}
        this.setEmail(from.getEmail());
        this.setReference(from.getReference());
        this.setStreetAddress(from.getStreetAddress());
        this.setCity(from.getCity());
        this.setPostCode(from.getPostCode());
        this.setStateOrTerritory(from.getStateOrTerritory());
        this.setCountryIsoCode(from.getCountryIsoCode());
        this.setPhone1(from.getPhone1());
        this.setPhone2(from.getPhone2());
    }

    /**
     * Each constant holds a column name string; ID, VERSION, LAST_MODIFIED_LOCALLY and
     * LAST_MODIFIED_BY name columns that are not declared in Address.
     */
    public enum COLUMNS {
        ID("id")
        , VERSION("version")
        , LAST_MODIFIED_LOCALLY("lastModifiedLocally")
        , LAST_MODIFIED_BY("lastModifiedBy")
        , REFERENCE("reference")
        , STREET_ADDRESS("streetAddress")
        , CITY("city")
        , POST_CODE("postCode")
        , STATE("stateOrTerritory")
        , COUNTRY_ISO_CODE("countryIsoCode")
        , COUNTRY("country")
        , EMAIL("email")
        , PHONE1("phone1")
        , PHONE2("phone2")
        ;

        public final String name;

        COLUMNS(final String name) {
            this.name = name;
        }
    }
}
