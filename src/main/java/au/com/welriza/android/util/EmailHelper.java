/*
 * Assembles the intents for e-mails to support. Each public method reads the company from the
 * database, builds a subject and body, and passes them to createEmailIntent with the support
 * address. Both bodies start with two blank lines, leaving room for the user's message above the
 * version name, version code, Android release and device model that getVersionInfo appends.
 */
package au.com.welriza.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import au.com.welriza.android.BuildConfig;
import au.com.welriza.android.R;
import au.com.welriza.android.model.Tenant;

/**
 * Builds the e-mails the user sends to support from the app. The intents use ACTION_SENDTO with a
 * mailto: URI, so only e-mail apps answer them; starting one throws ActivityNotFoundException when
 * no e-mail app is installed, which the callers handle.
 */
public class EmailHelper {

	/**
	 * Where support e-mails go. The code holds no address of its own, so this is a placeholder on
	 * the same reserved example domain as MainActivity's help and privacy policy URLs; set the real
	 * support address here.
	 */
	public static final String SUPPORT_EMAIL_ADDRESS = "support@billingsite.example";

	/**
	 * An e-mail to support, its subject naming the app, its version and the company code (when
	 * logged in) so support knows who writes. Null without a context.
	 */
	public static Intent getEmailSupportIntent(Context context) {
		if (context == null) {
			return null;
		}
		Tenant tenant = Tenant.getTenant(context);

		String subject = getAppName(context) + " " + BuildConfig.VERSION_NAME;
		if (tenant != null && !SSUtil.empty(tenant.getCode())) {
			subject += " (" + tenant.getCode() + ")";
		}

		return createEmailIntent(SUPPORT_EMAIL_ADDRESS, subject, "\n\n" + getVersionInfo(context));
	}

	/**
	 * An e-mail asking support to register the company with VeriFactu, which the app cannot do
	 * itself (see EivoiceRegisterFragment); the subject and text name the company. Null without a
	 * context.
	 */
	public static Intent getEmailVerifactuIntent(Context context) {
		if (context == null) {
			return null;
		}
		Tenant tenant = Tenant.getTenant(context);

		// The subject is a localized title rather than the app name; the company code is appended
		// in brackets in the same way as for the support e-mail.
		String subject = context.getString(R.string.title_platform_registration_verifactu);
		StringBuilder text = new StringBuilder("\n\n");
		// Without a company, the body holds only the blank lines and the version details. The
		// company name and business number lines are each left out when the value is empty.
		if (tenant != null) {
			if (!SSUtil.empty(tenant.getCode())) {
				subject += " (" + tenant.getCode() + ")";
			}
			if (!SSUtil.empty(tenant.getName())) {
				text.append(context.getString(R.string.lbl_company_name)).append(": ").append(tenant.getName()).append("\n");
			}
			if (!SSUtil.empty(tenant.getBusinessNumber())) {
				text.append(context.getString(R.string.lbl_business_number)).append(": ").append(tenant.getBusinessNumber()).append("\n");
			}
		}
		text.append(getVersionInfo(context));

		return createEmailIntent(SUPPORT_EMAIL_ADDRESS, subject, text.toString());
	}

	protected static Intent createEmailIntent(String address, String subject, String text) {
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		// The recipient goes in EXTRA_EMAIL, not in the mailto: URI, which stays bare so that the
		// scheme alone selects the apps that can answer.
		intent.setData(Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}

	protected static String getAppName(Context context) {
		// Uses the application label as the package manager loads it, which is the same name the
		// device shows for the app.
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	protected static String getVersionInfo(Context context) {
		// The version name and code come from the build, and Build supplies the OS release, maker
		// and model, so support can tell which build and device sent the message.
		return context.getString(R.string.lbl_app_version_name_colon) + " " + BuildConfig.VERSION_NAME + "\n"
				+ context.getString(R.string.lbl_app_version_code_colon) + " " + BuildConfig.VERSION_CODE + "\n"
				+ "Android " + Build.VERSION.RELEASE + " (" + Build.MANUFACTURER + " " + Build.MODEL + ")\n";
	}
}
