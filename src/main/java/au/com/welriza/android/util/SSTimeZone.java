package au.com.welriza.android.util;

import android.content.Context;

import java.io.Serializable;
import java.util.Locale;
import java.util.TimeZone;

// Model class for a time zone of a country: its id (e.g. "Australia/Sydney") and display name
public class SSTimeZone implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;

	public SSTimeZone(String id) {
		this.id = id;
	}

	public String getId() {
		return id == null ? "" : id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * The name given by the server (or set), else the Java display name of the id in the context
	 * locale; an empty id gives an empty name.
	 */
	public String getName(Context context) {
		if (!SSUtil.empty(name))
			return name;

		if (SSUtil.empty(getId()))
			return "";

		Locale locale = Locale.getDefault();
		if (context != null)
			locale = LocaleHelper.instance().getLocale(context);

		// Unknown ids give GMT's display name, so the id itself is shown instead
		TimeZone tz = TimeZone.getTimeZone(getId());
		if (!tz.getID().equals(getId()))
			return getId();

		return tz.getDisplayName(locale);
	}

	public void setName(String name) {
		this.name = name;
	}

	// Shows the name, or the id when there is no name
	@Override
	public String toString() {
		return SSUtil.empty(name) ? getId() : name;
	}

}
