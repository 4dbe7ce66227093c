/*
 * Lists the three platform registration actions, each pairing a name with a description key.
 */
package au.com.welriza.android.model.gateway;

public enum PlatformAction {

	REGISTER("register", "platform_registration"),
	CANCEL("verifyCancel", "cancel_platform_registration"),
	QUERY("query", "query_platform_registration");

	public final String name;
	public final String description;

	PlatformAction(String name, String description) {
		this.name = name;
		this.description = description;
	}

	/**
	 * Returns the identifier, e.g. "CANCEL", whereas the name field holds "verifyCancel".
	 */
	public String getEnumConstant() {
		return name();
	}
}
