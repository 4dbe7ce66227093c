/*
 * Lists the two places a customer address can sit on a document, with left as the default, and
 * gives each a display label from string resources.
 */
package au.com.welriza.android.model;

import android.content.Context;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;

import java.util.Arrays;
import java.util.List;

public enum DocumentCustomerAddressPosition {
	LEFT("Left"),
	RIGHT("Right"),;
	
	public final String name;
	DocumentCustomerAddressPosition(String name){
		this.name = name;
	}
	
	public String getTranslatedName() {
	       
			Context c = WelriZaApplication.getAppContextCanBeNull();
			// With no application context available, the plain English name is used instead of a
			// resource string.
			if (c == null) {
			    return name;
			}
			
	        if (this == LEFT) {
	            return c.getString(R.string.setting_document_address_position_left);
	        } else if (this == RIGHT) {
	            return c.getString(R.string.setting_document_address_position_right);
	        }
	        
	        return name;
	    }
	
	public static DocumentCustomerAddressPosition getDefault() {
	    return LEFT;
	}

	public static List<DocumentCustomerAddressPosition> getAll() {
		DocumentCustomerAddressPosition[] codes = DocumentCustomerAddressPosition.class.getEnumConstants();
		return Arrays.asList(codes);
	}
	
	/**
	 * Returns the translated label, so anything that prints the value shows the localized text.
	 */
	@Override
	public String toString() {
	    return getTranslatedName();
	}
}
