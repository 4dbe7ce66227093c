/*
 * Enumerates the stages of a platform registration, from not registered through documents and
 * approval to cancellation, and maps each stage to a label. getTranslatedName needs the
 * application context to read string resources. When that context is null, it returns the
 * lowercase name field instead.
 */
package au.com.welriza.android.model.gateway;

import android.content.Context;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;

public enum PlatformStatus {
	
	NOT_REGISTERED ("not_registered", "platform_status_not_registered"),
	REGISTRATION_REQUESTED("registration_requested", "platform_status_registration_requested"),
	AWAITING_DOCUMENTS("awaiting_documents", "platform_status_awaiting_documents"),
	AWAITING_APPROVAL("awaiting_approval", "platform_status_awaiting_approval"),
	REGISTERED("registered", "platform_status_registered"),
	CANCELLATION_REQUESTED("cancellation_requested", "platform_status_cancellation_requested"),
	REGISTRATION_CANCELLED("registration_cancelled", "platform_status_registration_cancelled");

	/**
	 * Lowercase key such as "awaiting_documents", distinct from the Enum.name() identifier.
	 */
	public final String name;
	public final String description;
	
	PlatformStatus(String name, String description) {
		this.name = name;
		this.description = description;
	}
	
	/**
	 * Compares this against each constant in turn and returns the matching localized resource
	 * string.
	 */
	public String getTranslatedName () {
		Context context = WelriZaApplication.getAppContextCanBeNull();
		
		// E.g. AWAITING_APPROVAL yields "awaiting_approval" when no context is available.
		if (context == null) {
			return this.name;
		}
		else {

			if (this == NOT_REGISTERED) {
				return context.getString(R.string.lbl_platform_status_not_registered);
			}

			if (this == REGISTRATION_REQUESTED) {
				return context.getString(R.string.lbl_platform_status_registration_requested);
			}

			if (this == AWAITING_DOCUMENTS) {
				return context.getString(R.string.lbl_platform_status_awaiting_documents);
			}

			if (this == AWAITING_APPROVAL) {
				return context.getString(R.string.lbl_platform_status_awaiting_approval);
			}

			if (this == REGISTERED) {
				return context.getString(R.string.lbl_platform_status_registered);
			}

			if (this == CANCELLATION_REQUESTED) {
				return context.getString(R.string.lbl_platform_status_cancellation_requested);
			}

			if (this == REGISTRATION_CANCELLED) {
				return context.getString(R.string.lbl_platform_status_registration_cancelled);
			}

			// Each of the seven constants has a branch above, so this line runs only for a
			// constant that has none.
			return this.name;
		}
	}

	/**
	 * Returns the identifier, e.g. "REGISTERED", as opposed to the name field "registered".
	 */
	public String getEnumConstant () {
		return this.name();
	}
}
