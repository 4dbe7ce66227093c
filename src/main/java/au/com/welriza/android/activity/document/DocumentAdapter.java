/*
 * Fills rows in a document list. newView finds the row's views once and tags the row with a
 * ViewHolder, and bindDocument reads that tag back and sets the number, customer, an address
 * summary, the emailed icon, extra info, reference, amount and status. The row for the document
 * whose id equals the selected id is highlighted. Subclasses can widen the holder by overriding
 * getViewHolder.
 */
package au.com.welriza.android.activity.document;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.EntityListNonIndexingAdapter;
import au.com.welriza.android.model.Address;
import au.com.welriza.android.model.Document;
import au.com.welriza.android.model.InvoiceStatus;
import au.com.welriza.android.model.QuoteStatus;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.util.AddressFormatter;
import au.com.welriza.android.util.FormattingHelper;
import au.com.welriza.android.util.SSUtil;

/**
 * Base adapter for document lists. Subclasses supply the document class, and bindDocument fills a
 * row that newView has tagged with a ViewHolder.
 */
public abstract class DocumentAdapter extends EntityListNonIndexingAdapter
{
	static public class ViewHolder
	{
		public TextView number;
		public TextView customerName;
		public TextView amount;
		public ImageView emailedIcon;
		public TextView address;
		public View row3Form;
		public TextView extraInfo;
		public TextView date;
		public TextView reference;
		public TextView status;
		public ImageView selected_arrow;
		public ImageView invoiceStatusIcon;

		protected ViewHolder()
		{
		}
	}

	abstract protected Class getDocumentClass();

	/**
	 * Override this to return a ViewHolder subclass; newView still fills the base fields into
	 * whatever this returns.
	 */
	protected ViewHolder getViewHolder()
	{
		return new ViewHolder();
	}

	public DocumentAdapter(Context context, int layout, Cursor c, int flags)
	{
		super(context, layout, c, flags);
	}

	/**
	 * The view must come from newView so that its tag is a ViewHolder. A null document leaves the
	 * row unchanged.
	 */
	public void bindDocument(View view, Context context, Document document)
	{
		if(document == null)
		{
			return;
		}
		ViewHolder holder = (ViewHolder)view.getTag();

		// Styles are reset to the unselected look first because rows are reused; otherwise a
		// reused row could keep an earlier highlight.
		holder.selected_arrow.setVisibility(View.GONE);
		holder.number.setTypeface(null, Typeface.BOLD);
		holder.number.setTextColor(view.getResources().getColor(R.color.list_item_text_color));
		holder.customerName.setTypeface(null, Typeface.BOLD);
		holder.customerName.setTextColor(view.getResources().getColor(R.color.list_item_text_color));
		if(this.selectedId != null && this.selectedId.trim().length() > 0)
		{
			if(document.getId().equals(getSelectedId()))
			{
				holder.selected_arrow.setVisibility(View.VISIBLE);
				holder.number.setTypeface(null, Typeface.BOLD_ITALIC);
				holder.number.setTextColor(view.getResources().getColor(R.color.list_item_selected_text_color));
				holder.customerName.setTypeface(null, Typeface.BOLD_ITALIC);
				holder.customerName.setTextColor(view.getResources().getColor(R.color.list_item_selected_text_color));
			}
		}

		Long number = document.getNumber();
		// A null, zero or negative number shows as blank.
		if(number != null && number > 0)
		{
			holder.number.setText(Long.toString(number));
		} else
		{
			holder.number.setText("");
		}

		if(document.getCustomer() != null)
		{
			holder.customerName.setText(document.getCustomer().getName());
		} else
		{
			holder.customerName.setText("");
		}
		holder.amount.setText("");

		Address shippingAddress = document.getAddress();
		if(shippingAddress != null)
		{
			String streetAddress = shippingAddress.getStreetAddress();
			String city = shippingAddress.getCity();
			String postCode = shippingAddress.getPostCode();
			String stateOrTerritory = shippingAddress.getStateOrTerritory();
			String countryIsoCode = shippingAddress.getCountryIsoCode();

			String address;
			Tenant tenant = Tenant.getTenant(getContext());
			// The country name is added only when the tenant is known, the address has a country
			// code, and that code differs from the tenant's. For example, a tenant in AU with a
			// shipping address in NZ includes the country; an AU address does not.
			if(tenant != null && !SSUtil.empty(countryIsoCode) && !TextUtils.equals(tenant.getCountryIsoCode(), countryIsoCode))
			{
				String countryName = shippingAddress.getCountryName(context);
				address = AddressFormatter.formatAddress(getContext(), streetAddress, city, postCode, stateOrTerritory, countryName, true, true,
					countryIsoCode);
			} else
			{
				address = AddressFormatter.formatAddress(getContext(), streetAddress, city, postCode, stateOrTerritory, "", false, true,
					countryIsoCode);
			}
			// If formatting gives nothing, phone2 is used, then phone1 is appended with ", ". For
			// example, phone2 "555" and phone1 "123" give "555, 123". The email is the next
			// fallback, and if that is empty too the line is hidden.
			if(SSUtil.empty(address))
			{
				String phone1 = shippingAddress.getPhone1();
				String phone2 = shippingAddress.getPhone2();
				if(!SSUtil.empty(phone2))
				{
					address = phone2;
				}
				if(!SSUtil.empty(phone1))
				{
					if(!SSUtil.empty(address))
					{
						address += ", ";
					}
					address += phone1;
				}
			}
			if(SSUtil.empty(address))
			{
				address = shippingAddress.getEmail();
			}
			if(SSUtil.empty(address))
			{
				holder.address.setVisibility(View.GONE);
			} else
			{
				holder.address.setVisibility(View.VISIBLE);
				holder.address.setText(address);
			}
		} else
		{
			holder.address.setText("");
			holder.address.setVisibility(View.GONE);
		}

		// Rows with no shipping address hide the address line.
		if(document.getLastEmailedDate() != null)
		{
			// The icon shows only for documents that have a last-emailed date.
			holder.emailedIcon.setVisibility(View.VISIBLE);
		} else
		{
			holder.emailedIcon.setVisibility(View.GONE);
		}

		String extraInfo = document.getCustomerExtraInfo();
		// The third row is hidden entirely when there is no extra customer info.
		if(SSUtil.empty(extraInfo))
		{
			holder.row3Form.setVisibility(View.GONE);
		} else
		{
			holder.row3Form.setVisibility(View.VISIBLE);
			holder.extraInfo.setText(extraInfo);
		}

		holder.reference.setText(document.getReference());
		holder.amount.setText(FormattingHelper.instance().formatCurrency(document.getPayableAmount()));
		holder.status.setText(document.getStatus().getTranslatedName());
		// Overdue, part-paid-overdue and expired statuses use the alert colour. The status is
		// checked against both invoice and quote values, so one adapter serves both kinds of
		// document.
		if(document.getStatus().equals(InvoiceStatus.OVERDUE) || document.getStatus().equals(InvoiceStatus.PART_PAID_OVERDUE) || document.getStatus().equals(
			QuoteStatus.EXPIRED))
		{
			holder.status.setTextColor(getContext().getResources().getColor(R.color.document_status_alert_color));
		} else
		{
			holder.status.setTextColor(getContext().getResources().getColor(R.color.document_status_color));
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{

		final ViewHolder holder = getViewHolder();
		// super.newView inflates the row layout; the lookups below run once per new row rather
		// than on every bind.
		View v = super.newView(context, cursor, parent);
		holder.number = (TextView)v.findViewById(R.id.number);
		holder.customerName = (TextView)v.findViewById(R.id.customer_name);
		holder.amount = (TextView)v.findViewById(R.id.amount);
		holder.emailedIcon = (ImageView)v.findViewById(R.id.emailed_icon);
		holder.address = (TextView)v.findViewById(R.id.address);
		holder.row3Form = v.findViewById(R.id.row3);
		holder.extraInfo = (TextView)v.findViewById(R.id.extra_info);
		holder.date = (TextView)v.findViewById(R.id.date);
		holder.reference = (TextView)v.findViewById(R.id.reference);
		holder.status = (TextView)v.findViewById(R.id.status);
		holder.selected_arrow = (ImageView)v.findViewById(R.id.selected_arrow);
		holder.invoiceStatusIcon = (ImageView)v.findViewById(R.id.invoice_status_icon);
		v.setTag(holder);
		return v;
	}
}
