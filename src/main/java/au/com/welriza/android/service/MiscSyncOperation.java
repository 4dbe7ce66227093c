/*
 * Fills local reference data from the server: countries, time zones and currencies are each
 * fetched only when their local store is empty. Each fetch is independent, so one failing does not
 * stop the others. A result with an error message, a null result or holder, or any exception
 * leaves that store unchanged. execute returns true in every case, so the return value does not
 * tell whether anything was loaded.
 */
package au.com.welriza.android.service;

import android.content.Context;

import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.util.Country;
import au.com.welriza.android.util.CurrencyHelper;

public class MiscSyncOperation {

    protected Context context;
    
    public MiscSyncOperation(Context context) {
    	this.context = context;
    }
    
    public boolean execute() {
    	if (Country.hasNoCountries(context)) {
	    	try {
	    		NetworkResult result = NetworkUtilitiesSpring.instance().getAllCountries(context, false);
	    		if (result != null) {
	    			if (!result.hasErrorMessage()) {
	    				// Each result is cast to the holder type matching its request; a different
	    				// type would throw ClassCastException, which the surrounding catch
	    				// swallows.
	    				NetworkUtilitiesSpring.CountryMapHolder holder = (NetworkUtilitiesSpring.CountryMapHolder)result.getResult();
	    				if (holder != null) {
	    					Country.setCountries(context, holder.countryMap);
	    				}
	    			}
	    		}
	    	} catch (Exception ex) {}
    	}
    	if (Country.hasNoTimeZones(context)) {
	    	try {
	    		NetworkResult result = NetworkUtilitiesSpring.instance().getAllTimeZones(context, false);
	    		if (result != null) {
	    			if (!result.hasErrorMessage()) {
	    				NetworkUtilitiesSpring.CountryTimeZonesHolder holder = (NetworkUtilitiesSpring.CountryTimeZonesHolder)result.getResult();
	    				if (holder != null) {
	    					Country.setCountryTimeZones(context, holder.timeZoneMap);
	    				}
	    			}
	    		}
	    	} catch (Exception ex) {}
    	}
    	if (CurrencyHelper.hasNoCurrencies(context)) {
    		try {
    			NetworkResult result = NetworkUtilitiesSpring.instance().getAllCurrencies(context, false);
    			if (result != null) {
    				if (!result.hasErrorMessage()) {
    					NetworkUtilitiesSpring.CurrencyMapHolder holder = (NetworkUtilitiesSpring.CurrencyMapHolder)result.getResult();
    					if (holder != null) {
    						CurrencyHelper.setCurrencyMap(context, holder.currencyMap);
    					}
    				}
    			}
    		} catch (Exception ex) {}
    	}
    	return true;
    }
}
