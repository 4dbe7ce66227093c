/*
 * Tells whether the local company is the demo company by reading the stored Tenant; a null context
 * or no tenant gives false.
 */
package au.com.welriza.android.util;

import android.content.Context;

import au.com.welriza.android.model.Tenant;

public class TenantHelper {

	protected TenantHelper() {}

	/**
	 * True when the local company is the demo company; false without a company.
	 */
	public static boolean isDemoCompany(Context context) {
		if (context == null)
			return false;

		Tenant tenant = Tenant.getTenant(context);
		return tenant != null && tenant.getIsDemoCompany();
	}
}
