/*
 * Lists the three e-invoice actions, each pairing a lowercase result name with a description key.
 */
package au.com.welriza.android.model.gateway;

public enum EinvoiceAction {

	SEND("sent", "send_action"),
	CANCEL("cancelled", "cancel_action"),
	QUERY("found", "query_action");

	public final String name;
	public final String description;

	EinvoiceAction(String name, String description) {
		this.name = name;
		this.description = description;
	}

	/**
	 * Returns the constant's identifier, e.g. "SEND", not the name field, which holds "sent".
	 */
	public String getEnumConstant() {
		return name();
	}
}
