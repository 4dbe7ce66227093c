/*
 * Turns a device Location into postal addresses by reverse geocoding. It first queries the Google
 * Maps Geocoding web service, parsing the JSON response into android.location.Address objects.
 * Only when that attempt throws does it fall back to the platform Geocoder. Either way the results
 * are copied into LocationAddress objects holding street line, city, post code, state, country
 * name, ISO code and phone.
 */
package au.com.welriza.android.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressRetriever {
    public static final String GOOGLE_MAPS_API_KEY = "YOUR_GOOGLE_MAPS_API_KEY";

    /**
     * Returns null only for a null location; otherwise the list may be empty, because failures
     * from both lookups are swallowed rather than thrown.
     */
    public static List<LocationAddress> getAddressFromLocation(Context context, Location location, int maxWays)
    throws IOException {

        List<Address> theAddresses = null;
        List<LocationAddress> theLocationAddresses = null;

        if (location == null) {
            return theLocationAddresses;
        }

        // maxWays of 0 means "use the default" of 3 results; it limits only the Geocoder fallback,
        // since the web path returns every result it receives.
        if (maxWays == 0) {
            maxWays = 3;
        }

        double lat = location.getLatitude();
        double lng = location.getLongitude();

        theLocationAddresses = new ArrayList<LocationAddress>();

        // An exception leaves theAddresses null, which triggers the fallback; a successful call
        // with no usable results returns an empty list and the Geocoder is not tried.
        try {
            theAddresses = getFromLocation(lat, lng, maxWays, LocaleHelper.instance().getLocale(context));
        } catch (Exception ex) {
            //
        }

        if (theAddresses == null) {

            try {
                theAddresses = new Geocoder(context,
                                            LocaleHelper.instance().getLocale(context))
                                            .getFromLocation(lat, lng, maxWays);
            } catch (Exception ex2) {
                //
            }
        }

        if (theAddresses != null ) {

            for (Address address: theAddresses) {
                LocationAddress theLocationAddress = new LocationAddress();
                theLocationAddress.streetAddress = address.getAddressLine(0);
                theLocationAddress.city = address.getLocality();
                theLocationAddress.postCode = address.getPostalCode();
                theLocationAddress.state = address.getAdminArea();
                theLocationAddress.countryIsoCode = address.getCountryCode();
                theLocationAddress.country = address.getCountryName();
                theLocationAddress.phone = address.getPhone();
                theLocationAddresses.add(theLocationAddress);
            }
        }
        return theLocationAddresses;
    }

    /**
     * Reverse geocodes a location using the Google Maps Geocoding API.
     */
    public static List<Address> getFromLocation(double latitude, double longitude, int maxResults, Locale locale)
            throws IOException {

        // Coordinates are formatted with Locale.ENGLISH so the decimal separator is always a dot,
        // e.g. "-33.868820,151.209290", whatever the device locale; the response language follows
        // the given locale.
        String address = String.format(Locale.ENGLISH,
                "https://maps.googleapis.com/maps/api/geocode/json?latlng=%1$f,%2$f&sensor=true&key=" + GOOGLE_MAPS_API_KEY
                + "&language=" + locale.getLanguage(), latitude, longitude);
        URL url = new URL(address);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        StringBuilder jsonBuilder = new StringBuilder();
        try {
            // The whole body is read line by line into one string before parsing, so the line
            // breaks in the JSON are dropped.
            BufferedInputStream bufferedInputStream = new BufferedInputStream(connection.getInputStream());
            // We need a reader for reading the data with some specific encoding.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(bufferedInputStream, "UTF-8"));
            String line;
            // Reading all the lines.
            while ((line = bufferedReader.readLine()) != null) {
                jsonBuilder.append(line);
            }
            JSONObject json = new JSONObject();
            // Converting the string to a JSON object.
            json = new JSONObject(jsonBuilder.toString());
            // Creating the list of addresses that shall be returned.
            List<Address> addressList = new ArrayList<Address>();
            /*
             * This loop is for parsing the JSON response and filling all the addresses. The JSON response consists of several other JSON Objects. Most of the Fields can
             * be retrieved directly but for the address components it is a little different.
             */
            // Check first, if the request was successful.
            if ("OK".equalsIgnoreCase(json.getString("status"))) {

                JSONObject jsonResult;
                JSONArray jsonArray = json.getJSONArray("results");

                for (int i = 0; i < jsonArray.length(); i++) {
                    /*
                     * Every result is a separate entry in the results array. We create a new Address for every result
                     */

                    jsonResult = jsonArray.getJSONObject(i);
                    JSONArray addressComponents = jsonResult
                            .getJSONArray("address_components");
                    String streetName = null;
                    String streetNumber = null;
                    String locality = null;
                    String postalCode = null;
                    String administrativeArea = null;
                    String countryName = null;
                    String countryCode = null;
                    boolean gotAddressInfo = false;

                    // Components come in no fixed order, so each one's types array is checked
                    // against every field of interest, and one component can fill several fields.
                    for (int n = 0; n < addressComponents.length(); n++) {

                        JSONObject addressComponent = addressComponents.getJSONObject(n);
                        JSONArray types = addressComponent.getJSONArray("types");
                        //Iterate all components of an address, for example :
                        // [Apartment name, 111, Street, Locality, City, State, Country, Pincode] (These are the value of long_name attribute).
                        //There will different types array for each one of them, for example :
                        // [[premise], [street_number],[route],[sub_locality,political],[locality,political],[City],[administrative_area_level_1,political],[postal_code]]
                        //Responses don't have a fixed order, so we need to loop through all the components and check every type
                        for (int m = 0; m < types.length(); m++) {
                            //Save the address component in a variable according to the type.
                            String type = types.getString(m);
                            if (type.equals("route")) {
                                streetName = addressComponent.getString("long_name");
                                gotAddressInfo = true;
                            }
                            if (type.equals("street_number")) {
                                streetNumber = addressComponent.getString("long_name");
                                gotAddressInfo = true;
                            }
                            if (type.equals("locality")) {
                                locality = addressComponent.getString("long_name");
                                gotAddressInfo = true;
                            }
                            if (type.equals("postal_code")) {
                                postalCode = addressComponent.getString("long_name");
                                gotAddressInfo = true;
                            }
                            if (type.equals("administrative_area_level_1")) {
                                // The short name is used for the first-level administrative area,
                                // so states come back in their abbreviated form where the service
                                // supplies one.
                                administrativeArea = addressComponent.getString("short_name");
                                gotAddressInfo = true;
                            }
                            if (type.equals("country")) {
                                countryName = addressComponent.getString("long_name");
                                // The country component supplies both the full name and the
                                // two-letter code used below to order the street line.
                                countryCode = addressComponent.getString("short_name");
                                gotAddressInfo = true;
                            }
                        }
                    }
                    // Results containing none of the recognised component types are skipped
                    // entirely.
                    if (gotAddressInfo) {
                        Address addr = new Address(locale);
                        // For countries listed in Country.countriesWithStreetNumberOnLeft, number
                        // "12" and route "Main St" give "12 Main St"; elsewhere they give "Main St
                        // 12", and trim removes the gap when either part is missing.
                        if (countryCode != null
                            && Arrays.asList(Country.countriesWithStreetNumberOnLeft)
                                .contains(countryCode.trim().toUpperCase(Locale.getDefault()))) {
                            addr.setAddressLine(0, ((streetNumber == null ? "" : streetNumber) + " " + (streetName == null ? "" : streetName)).trim());
                        } else {
                            addr.setAddressLine(0, ((streetName == null ? "" : streetName) + " " + (streetNumber == null ? "" : streetNumber)).trim());
                        }
                        addr.setLocality(locality);
                        addr.setPostalCode(postalCode);
                        addr.setAdminArea(administrativeArea);
                        addr.setCountryName(countryName);
                        addr.setCountryCode(countryCode);
                        addressList.add(addr);
                    }
                }
            }
            //Return the address list.
            return addressList;
        } catch (Exception e) {
            // IOExceptions pass through unchanged; anything else, such as a JSON parsing error, is
            // rewrapped as an IOException that keeps only the message.
            if (e instanceof IOException) {
                throw ((IOException) e);
            } else {
                throw new IOException(e.getMessage());
            }
        }
    }
}
