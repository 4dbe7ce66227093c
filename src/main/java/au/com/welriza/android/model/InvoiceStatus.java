/*
 * Lists the states an invoice can be in, each with an English fallback label. getTranslatedName
 * picks a localised string resource for each constant when the application context is available
 * and otherwise returns the English label; toString returns the same text, so lists and adapters
 * show translated names.
 */
package au.com.welriza.android.model;

import android.content.Context;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;

import java.util.Arrays;
import java.util.List;

/**
 * Status for a Invoice
 * 
 */
public enum InvoiceStatus implements DocumentStatus
{
	/**
	 * The set of different invoice statii.
	 */
	OPEN("Open"), CLOSED("Closed"), OVERDUE("Overdue"), PART_PAID("Part Paid"), PART_PAID_OVERDUE("Part Paid Overdue"), PAID("Paid"),
	UNPAID("Unpaid"), IN_CREDIT("In Credit");

	public final String name;

	InvoiceStatus(String name)
	{
		this.name = name;
	}

	/**
	 * Returns the constant's identifier, such as PART_PAID_OVERDUE, which is stable across
	 * languages, unlike the translated text.
	 */
	@Override
	public String getName()
	{
		return name();
	}

	@Override
	public String getTranslatedName()
	{
		// Without an application context, for example before the application has started, no
		// resources can be read, so the English label is returned.
		Context c = WelriZaApplication.getAppContextCanBeNull();
		if (c == null)
		{
			return this.name;
		}
		else
		{
			if (this == OPEN)
				return c.getString(R.string.invoice_status_open);
			else if (this == CLOSED)
				return c.getString(R.string.invoice_status_closed);
			else if (this == OVERDUE)
				return c.getString(R.string.invoice_status_overdue);
			else if (this == PART_PAID)
				return c.getString(R.string.invoice_status_partpaid);
			else if (this == PART_PAID_OVERDUE)
				return c.getString(R.string.invoice_status_partpaidoverdue);
			else if (this == PAID)
				return c.getString(R.string.invoice_status_paid);
			else if (this == UNPAID)
				return c.getString(R.string.invoice_status_unpaid);
			else if (this == IN_CREDIT)
				return c.getString(R.string.invoice_status_incredit);
			else
				return this.name;
		}
	}

	/**
	 * Returns a fixed-size list of all eight constants in declaration order; adding or removing
	 * entries throws.
	 */
	public static List<InvoiceStatus> getAll()
	{
		return Arrays.asList(InvoiceStatus.class.getEnumConstants());
	}

	@Override
	public String toString()
	{
		return getTranslatedName();
	}
}
