package au.com.welriza.android.util;

import java.io.Serializable;

/**
 * An address found for a location, as AddressRetriever fills it from the geocoder; any field may
 * be null. Serializable so a dialog can keep it in its saved state.
 */
public class LocationAddress implements Serializable {

	private static final long serialVersionUID = 1L;

	public String streetAddress;
	public String city;
	public String postCode;
	public String state;
	public String countryIsoCode;
	public String country;
	public String phone;

}
