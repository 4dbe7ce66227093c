/*
 * Lists the display statuses an incoming e-invoice can have, as returned by
 * IncomingInvoice.getStatus. Each constant carries an English label, which is used when no
 * application context exists and string resources are therefore out of reach.
 */
package au.com.welriza.android.model;

import android.content.Context;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;

import java.util.Arrays;
import java.util.List;

/**
 * Status for a incoming eInvoice
 * 
 */
public enum IncomingInvoiceStatus implements DocumentStatus
{
	/**
	 * The set of different incoming invoice statii.
	 */
	OPEN("Open"), OVERDUE("Overdue"), PAID("Paid"), PART_PAID_OVERDUE("Prepaid overdue"), PART_PAID("Prepaid");
	
	public final String name;

	IncomingInvoiceStatus(String name)
	{
		this.name = name;
	}

	/**
	 * Returns the constant's identifier, such as PART_PAID, not the English label held in the name
	 * field.
	 */
	@Override
	public String getName()
	{
		return name();
	}

	/**
	 * PART_PAID and PART_PAID_OVERDUE use the same resources as the invoice part-paid statuses,
	 * while the fallback labels read "Prepaid".
	 */
	@Override
	public String getTranslatedName()
	{
		Context c = WelriZaApplication.getAppContextCanBeNull();
		if (c == null)
		{
			return this.name;
		}
		else
		{
			if (this == OPEN)
				return c.getString(R.string.invoice_status_open);
			else if (this == OVERDUE)
				return c.getString(R.string.invoice_status_overdue);
			else if (this == PAID)
				return c.getString(R.string.invoice_status_paid);
			else if (this == PART_PAID)
				return c.getString(R.string.invoice_status_partpaid);
			else if (this == PART_PAID_OVERDUE)
				return c.getString(R.string.invoice_status_partpaidoverdue);
			else
				return this.name;
		}
	}

	/**
	 * Returns a fixed-size list in declaration order; adding or removing entries throws.
	 */
	public static List<IncomingInvoiceStatus> getAll()
	{
		return Arrays.asList(IncomingInvoiceStatus.class.getEnumConstants());
	}

	@Override
	public String toString()
	{
		return getTranslatedName();
	}
}
