/*
 * Enumerates the states an e-invoice passes through and turns each into a user-facing label.
 * getTranslatedName reads the application context, which may be null, and picks a string resource
 * for the state. Without a context, or for a state that has no branch, it falls back to the
 * lowercase name field.
 */
package au.com.welriza.android.model.gateway;

import android.content.Context;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;

public enum EinvoiceStatus {
	
	NOT_SENT ("not_sent", "einvoice_status_not_sent"),
	SENDING ("sending", "einvoice_status_sending"),
	SENT("sent", "einvoice_status_sent"),
	CANCELLING ("cancelling", "einvoice_status_cancelling"),
	CANCELLED ("cancelled", "einvoice_status_cancelled"),
	REFUSED ("refused", "einvoice_status_refused"),
	CREDITED ("credited", "einvoice_status_credited");

	/**
	 * Lowercase key such as "sent", which differs from what Enum.name() returns.
	 */
	public final String name;
	public final String description;
	
	EinvoiceStatus (String name, String description) {
		this.name = name;
		this.description = description;
	}
	
	public String getTranslatedName () {
		Context context = WelriZaApplication.getAppContextCanBeNull();
		
		// No context means no resources can be read, so e.g. SENDING yields "sending".
		if (context == null) {
			return this.name;
		}
		else {

			if (this == NOT_SENT) {
				return context.getString(R.string.einvoice_status_not_sent);
			}

			if (this == EinvoiceStatus.SENDING) {
				return context.getString(R.string.einvoice_status_sending);
			}

			if (this == EinvoiceStatus.SENT) {
				return context.getString(R.string.einvoice_status_sent);
			}

			if (this == EinvoiceStatus.CANCELLING) {
				return context.getString(R.string.lbl_platform_status_cancellation_requested);
			}

			if (this == CANCELLED) {
				return context.getString(R.string.einvoice_status_cancelled);
			}

			// REFUSED and CREDITED have no resource branch and end here, returning "refused" and
			// "credited".
			return this.name;
		}
	}

	/**
	 * Returns the identifier, e.g. "NOT_SENT", whereas the name field holds "not_sent".
	 */
	public String getEnumConstant () {
		return this.name();
	}
}
