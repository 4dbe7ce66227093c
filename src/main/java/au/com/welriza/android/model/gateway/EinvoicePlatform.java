/*
 * Chooses and describes the e-invoicing platform for a company. resolve prefers the platform
 * stored on the tenant and otherwise asks getDefaultForCountry, which maps the country code to a
 * platform or to null. Each constant then answers per-platform questions: whether it uses the
 * Peppol network, whether exchange is two-way, whether use is mandatory, and which status screen
 * applies. key builds string resource names by combining a purpose with the lowercase constant
 * name.
 */
package au.com.welriza.android.model.gateway;

import au.com.welriza.android.activity.einvoice.peppol.EInvoiceActivityPeppol;
import au.com.welriza.android.activity.einvoice.verifactu.EInvoiceActivityVerifactu;
import au.com.welriza.android.model.Tenant;

import java.util.Locale;
import java.util.Set;

/**
 * The e-invoicing platforms a company can register with through the gateway. The label is the
 * platform name shown to the user and serviceQualifier names the network the gateway uses
 * ("peppol" for platforms reached over Peppol).
 *
 * The ...Key methods return names of string resources for texts that differ per platform. Each
 * name is the purpose followed by "_" and the lowercase constant, e.g.
 * title_platform_registration_peppol. Callers look the names up at runtime and fall back to a
 * general text when a platform has no string of its own.
 */
public enum EinvoicePlatform {

	/**
	 * Peppol and the French PPF share the "peppol" qualifier, so isPeppol is true for both.
	 */
	PEPPOL("Peppol", "peppol"),
	FRANCEPPF("PPF", "peppol"),
	VERIFACTU("Verifactu", "verifactu");

	/**
	 * Countries whose businesses exchange e-invoices over Peppol, so Peppol is offered there when
	 * the company has not chosen a platform yet.
	 */
	private static final Set<String> PEPPOL_COUNTRIES = Set.of("AU", "NZ", "SE", "BE");

	/**
	 * Shown to the user only; resource names come from the constant name, not from this label.
	 */
	public final String label;
	public final String serviceQualifier;

	EinvoicePlatform(String label, String serviceQualifier) {
		this.label = label;
		this.serviceQualifier = serviceQualifier;
	}

	/**
	 * The company's chosen platform, or the default for its country when none is chosen. Null for
	 * a null tenant or a country without a platform.
	 */
	public static EinvoicePlatform resolve(Tenant tenant) {
		if (tenant == null) {
			return null;
		}
		// A stored choice wins over the country default, even when it differs from what the
		// country would give.
		if (tenant.getEinvoicePlatform() != null) {
			return tenant.getEinvoicePlatform();
		}
		return getDefaultForCountry(tenant.getCountryIsoCode());
	}

	/**
	 * The platform used for e-invoices in the given country (ISO 3166 alpha-2, any case), or null
	 * when there is none.
	 */
	public static EinvoicePlatform getDefaultForCountry(String isoCode) {
		if (isoCode == null) {
			return null;
		}
		// Trimmed and upper-cased with Locale.US, so " fr" becomes "FR" and gives FRANCEPPF, "es"
		// gives VERIFACTU, and "DE" falls through to null.
		String country = isoCode.trim().toUpperCase(Locale.US);
		// France and Spain are checked by name before the Peppol set, so adding them to that set
		// would have no effect.
		if (country.equals("FR")) {
			return FRANCEPPF;
		}
		if (country.equals("ES")) {
			return VERIFACTU;
		}
		if (PEPPOL_COUNTRIES.contains(country)) {
			return PEPPOL;
		}
		return null;
	}

	public boolean isPeppol() {
		// Compared by qualifier rather than by constant, so any platform on the "peppol" network
		// counts.
		return "peppol".equalsIgnoreCase(serviceQualifier);
	}

	/**
	 * Whether invoices are exchanged with other businesses in both directions, so incoming
	 * invoices can be received. Verifactu only records the company's own invoices with the tax
	 * agency.
	 */
	public boolean canSendAndReceiveInvoice() {
		return this != VERIFACTU;
	}

	/**
	 * Whether the company's invoices are sent out through the platform.
	 */
	public boolean outboundInvoiceEnabled() {
		// True for every platform; no constant overrides it.
		return true;
	}

	/**
	 * Whether every new invoice has to go through the platform. Sending over Peppol is the user's
	 * choice, while the French reform and Verifactu cover all invoices.
	 */
	public boolean einvoiceRequired() {
		return this == FRANCEPPF || this == VERIFACTU;
	}

	/**
	 * The activity that shows an invoice's e-invoice status on this platform.
	 */
	public Class<?> getStatusClass() {
		// Only Verifactu has its own status screen; both Peppol platforms, FRANCEPPF included, use
		// the Peppol activity.
		if (this == VERIFACTU) {
			return EInvoiceActivityVerifactu.class;
		}
		return EInvoiceActivityPeppol.class;
	}

	public String titlePlatformRegistrationKey() {
		return key("title_platform_registration");
	}

	public String titleConfirmCancelPlatformRegistrationKey() {
		return key("title_confirm_cancel_platform_registration");
	}

	public String lblEinvoiceStatusKey() {
		return key("lbl_einvoice_status");
	}

	public String registrationSubscriptionRequiredInfoKey() {
		return key("registration_subscription_required_info");
	}

	public String registrationSelfInfoKey() {
		return key("registration_self_info");
	}

	public String registrationSupportInfoKey() {
		return key("registration_support_info");
	}

	public String registrationRequestedInfoKey() {
		return key("registration_requested_info");
	}

	public String registrationAwaitingDocumentsInfoKey() {
		return key("registration_awaiting_documents_info");
	}

	public String registrationAwaitingApprovalInfoKey() {
		return key("registration_awaiting_approval_info");
	}

	public String registrationCancelInfoKey() {
		return key("registration_cancel_info");
	}

	/**
	 * The string is formatted with the invoice number.
	 */
	public String confirmSendEinvoiceInfoKey() {
		return key("confirm_send_einvoice_info");
	}

	/**
	 * The string is formatted with the invoice number.
	 */
	public String confirmQueryEinvoiceInfoKey() {
		return key("confirm_query_einvoice_info");
	}

	/**
	 * The string is formatted with the invoice number.
	 */
	public String confirmCancelEinvoiceInfoKey() {
		return key("confirm_cancel_einvoice_info");
	}

	protected String key(String purpose) {
		// Uses name(), not label, so FRANCEPPF.key("lbl_einvoice_status") gives
		// "lbl_einvoice_status_franceppf"; renaming a constant changes every resource name it
		// looks up.
		return purpose + "_" + name().toLowerCase(Locale.US);
	}
}
