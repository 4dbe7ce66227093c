/*
 * Lists customers, each with a summary of its linked address, and opens the chosen one for
 * display. buildQuery joins every customer to its address and sorts by name, and CustomerAdapter
 * turns each row into a view. Each row shows one contact line: the formatted address, or else the
 * phone numbers, or else the email. display either starts a separate display activity or, when a
 * display fragment is present, marks the row as selected and reloads that fragment in place.
 */
package au.com.welriza.android.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.welriza.android.R;
import au.com.welriza.android.model.Address;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.util.AddressFormatter;
import au.com.welriza.android.util.SSUtil;

import java.util.HashSet;
import java.util.Set;

public class CustomerListFragment extends EntityListFragment {
	@Override
	public EntityListAdapter createAdapter() {
		// The adapter starts with no cursor, and its index column is the same NAME column that
		// buildQuery sorts by.
		return new CustomerAdapter(this.getActivity().getBaseContext(), R.layout.customer_row, null, Customer.COLUMNS.NAME.name, 0);
	}

    @Override
    protected int getOptionsMenuRes() {
        return 0;
    }

    @Override
	protected Class getEntityClass() {
		return Customer.class;
	}

	@Override
	protected Class getAddActivityClass() {
		return CustomerEditActivity.class;
	}

	@Override
	protected Class getEditActivityClass() {
		return CustomerEditActivity.class;
	}

	@Override
	protected Set<String> getInterestingSyncEvents() {
		// Address events are included because each row shows columns joined from the address
		// table.
		Set<String> events = new HashSet<String>();
		events.add("SyncCustomersChanged");
		events.add("SyncAddressesChanged");

		return events;
	}

	@Override
	protected String buildQuery() {
		StringBuilder sb = new StringBuilder();

		// CursorAdapter needs a column named _id; the customer. prefix is needed because the
		// address table has its own ID column used in the join.
		sb.append("SELECT customer.");
		sb.append(Customer.COLUMNS.ID.name).append(" as _id, ");
		sb.append(Customer.COLUMNS.NUMBER.name).append(", ");
		sb.append(Customer.COLUMNS.NAME.name).append(", ");
		sb.append(Customer.COLUMNS.EXTRA_INFO.name).append(", ");
		sb.append(Customer.COLUMNS.DISABLED.name).append(", ");
		sb.append("customer.").append(Customer.COLUMNS.LAST_MODIFIED_LOCALLY.name).append(", ");
		// Both tables have this column, so the address copy gets an alias to keep the two apart in
		// the cursor.
		sb.append("address.").append(Address.COLUMNS.LAST_MODIFIED_LOCALLY.name).append(" as address_last_modified_locally, ");
		sb.append(Address.COLUMNS.REFERENCE.name).append(", ");
		sb.append(Address.COLUMNS.STREET_ADDRESS.name).append(", ");
		sb.append(Address.COLUMNS.CITY.name).append(", ");
		sb.append(Address.COLUMNS.POST_CODE.name).append(", ");
		sb.append(Address.COLUMNS.STATE.name).append(", ");
		sb.append(Address.COLUMNS.COUNTRY_ISO_CODE.name).append(", ");
		sb.append(Address.COLUMNS.COUNTRY.name).append(", ");
		sb.append(Address.COLUMNS.EMAIL.name).append(", ");
		sb.append(Address.COLUMNS.PHONE1.name).append(", ");
		sb.append(Address.COLUMNS.PHONE2.name);
		sb.append(" FROM customer");
		// A left outer join keeps customers that have no address; their address columns come back
		// null, and bindView copes with that.
		sb.append(" left outer join address on(customer.").append(Customer.COLUMNS.ADDRESS_ID.name).append(" = address.").append(Address.COLUMNS.ID.name).append(")");

        if(onlyActive()) {
            sb.append(" where customer.").append(Customer.COLUMNS.DISABLED.name).append(" = 0");
        }

        // LOCALIZED is the collation Android's SQLite provides for sorting by the device locale.
        sb.append(" order by ").append(Customer.COLUMNS.NAME.name).append(" COLLATE LOCALIZED");

        return sb.toString();
	}

    protected boolean onlyActive() {
        // Subclasses can return true to add the DISABLED = 0 filter; with false, disabled
        // customers are listed and marked in their rows.
        return false;
    }

	@Override
	protected String[] getSearchColumnNames() {
		// Both customer and address columns are listed, all of them taken from buildQuery's select
		// list.
		return new String[] {
			Customer.COLUMNS.NUMBER.name,
			Customer.COLUMNS.NAME.name,
			Customer.COLUMNS.EXTRA_INFO.name,
			Address.COLUMNS.STREET_ADDRESS.name,
			Address.COLUMNS.CITY.name,
			Address.COLUMNS.POST_CODE.name,
			Address.COLUMNS.CITY.name,
			Address.COLUMNS.COUNTRY.name,
			Address.COLUMNS.EMAIL.name,
			Address.COLUMNS.PHONE1.name,
			Address.COLUMNS.PHONE2.name
		};
	}

	@Override
	protected void display(String id) {
		// Guards against repeated taps; the flag is set before the activity starts or the fragment
		// loads.
		if (getPreventInput() || id == null) {
			return;
		}
		setPreventInput(true);

        CustomerDisplayActivity.CustomerDisplayFragment displayFragment = (CustomerDisplayActivity.CustomerDisplayFragment) getDisplayFragment();
        // With no display fragment in this layout, the customer is shown in its own activity and
        // its id is passed as an extra.
        if (displayFragment == null) {
            Intent i = new Intent();
            i.setClass(getActivity(), CustomerDisplayActivity.class);
            i.putExtra("au.com.welriza.android.entityId", id);
            startActivity(i);
        }
        else {
            adapter.setSelectedId(id);

            displayFragment.setEntityId(id);

            displayFragment.load();
        }
	}

	@Override
	protected int getListEmptyTextRes(boolean filtered, boolean isSearching) {
		return R.string.list_empty_text_customer;
	}

    public static class CustomerAdapter extends EntityListIndexingAdapter {

        public CustomerAdapter(Context context, int layout, Cursor c, String indexColName, int flags) {
            super(context, layout, c, indexColName, flags);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The holder caches the child views once per created view, so bindView does no view
            // lookups.
            ViewHolder holder = new ViewHolder();

            View v = super.newView(context, cursor, parent);

            holder.number = (TextView) v.findViewById(R.id.number);
            holder.name = (TextView) v.findViewById(R.id.name);
            holder.address = (TextView) v.findViewById(R.id.address);
            holder.bottomRowForm = v.findViewById(R.id.bottom_row);
            holder.contactPerson = (TextView) v.findViewById(R.id.contact_person);
            holder.extraInfo = (TextView) v.findViewById(R.id.extra_info);
            holder.disabled = (TextView) v.findViewById(R.id.disabled);
            holder.selected_arrow = (ImageView) v.findViewById(R.id.selected_arrow);

            v.setTag(holder);

            return v;
        }

        @Override
        public void bindView(View v, Context context, Cursor cursor) {

            // A closed cursor cannot be read, so the recycled view is left as it was.
            if (cursor.isClosed()) {
                return;
            }

            ViewHolder holder = (ViewHolder) v.getTag();

            // Views are recycled, so the plain style is reset on every bind; without this a reused
            // row would keep the selected arrow and italic text.
            holder.selected_arrow.setVisibility(View.GONE);

            holder.number.setTypeface(null, Typeface.BOLD);
            holder.number.setTextColor(v.getResources().getColor(R.color.list_item_text_color));

            holder.name.setTypeface(null, Typeface.BOLD);
            holder.name.setTextColor(v.getResources().getColor(R.color.list_item_text_color));

            // A blank selected id highlights no row; otherwise the row whose _id string equals it
            // is styled as selected.
            if (selectedId != null && selectedId.trim().length() > 0 && cursor.getString(cursor.getColumnIndex("_id")).equals(getSelectedId())) {
                holder.selected_arrow.setVisibility(View.VISIBLE);

                holder.number.setTypeface(null, Typeface.BOLD_ITALIC);
                holder.number.setTextColor(v.getResources().getColor(R.color.list_item_selected_text_color));

                holder.name.setTypeface(null, Typeface.BOLD_ITALIC);
                holder.name.setTextColor(v.getResources().getColor(R.color.list_item_selected_text_color));
            }

            String tmp = "";

            int number = cursor.getInt(cursor.getColumnIndex(Customer.COLUMNS.NUMBER.name));
            // Zero or negative numbers show as blank text.
            if (number > 0) {
                tmp = Integer.toString(number);
            }

            holder.number.setText(tmp);

            tmp = cursor.getString(cursor.getColumnIndex(Customer.COLUMNS.NAME.name));
            holder.name.setText(tmp);

            int disabledInt = cursor.getInt(cursor.getColumnIndex(Customer.COLUMNS.DISABLED.name));
            if (disabledInt == 0) {
                holder.disabled.setVisibility(View.GONE);
            }
            else {
                holder.disabled.setVisibility(View.VISIBLE);
            }

            String street = cursor.getString(cursor.getColumnIndex(Address.COLUMNS.STREET_ADDRESS.name));
            String city = cursor.getString(cursor.getColumnIndex(Address.COLUMNS.CITY.name));
            String postCode = cursor.getString(cursor.getColumnIndex(Address.COLUMNS.POST_CODE.name));
            String state = cursor.getString(cursor.getColumnIndex(Address.COLUMNS.STATE.name));
            String countryIsoCode = cursor.getString(cursor.getColumnIndex(Address.COLUMNS.COUNTRY_ISO_CODE.name));
            String country = cursor.getString(cursor.getColumnIndex(Address.COLUMNS.COUNTRY.name));

            Tenant tenant = Tenant.getTenant(context);
            // && binds tighter than ||, so the country is shown when there is no tenant, or when
            // the ISO code is non-blank and differs, ignoring case, from the tenant's. For
            // example, with tenant AU a row coded NZ shows the country, while a row coded au or
            // with no code does not.
            boolean includeCountry = (tenant == null || (countryIsoCode != null && countryIsoCode.trim().length() > 0) && !countryIsoCode.equalsIgnoreCase(tenant.getCountryIsoCode()));

            tmp = AddressFormatter.formatAddress(this.getContext(), street, city, postCode, state, country, includeCountry, true, countryIsoCode);

            // With no address, the phones are shown instead, phone2 first: phone1 555 and phone2
            // 777 give "777, 555".
            if (SSUtil.empty(tmp)) {
                String phone1 = cursor.getString(cursor.getColumnIndex(Address.COLUMNS.PHONE1.name));
                String phone2 = cursor.getString(cursor.getColumnIndex(Address.COLUMNS.PHONE2.name));

                if (!SSUtil.empty(phone2)) {
                    tmp = phone2;
                }

                if (!SSUtil.empty(phone1)) {
                    if (!SSUtil.empty(tmp)) {
                        tmp += ", ";
                    }

                    tmp += phone1;
                }
            }

            // The email is the last fallback, and a null result becomes empty so that the address
            // view is hidden.
            if (SSUtil.empty(tmp)) {
                tmp = cursor.getString(cursor.getColumnIndex(Address.COLUMNS.EMAIL.name));
            }

            if (tmp == null) {
                tmp = "";
            }

            if (SSUtil.empty(tmp)) {
                holder.address.setVisibility(View.GONE);
            }
            else {
                holder.address.setVisibility(View.VISIBLE);
                holder.address.setText(tmp);
            }

            tmp = cursor.getString(cursor.getColumnIndex(Address.COLUMNS.REFERENCE.name));
            // The address REFERENCE column is shown in the contact-person view.
            if (SSUtil.empty(tmp)) {
                holder.contactPerson.setVisibility(View.GONE);
            }
            else {
                holder.contactPerson.setVisibility(View.VISIBLE);
                holder.contactPerson.setText(tmp);
            }

            tmp = cursor.getString(cursor.getColumnIndex(Customer.COLUMNS.EXTRA_INFO.name));
            // The whole bottom row is hidden when there is no extra info.
            if (SSUtil.empty(tmp)) {
                holder.bottomRowForm.setVisibility(View.GONE);
            }
            else {
                holder.bottomRowForm.setVisibility(View.VISIBLE);
                if (SSUtil.empty(tmp)) {
                    holder.extraInfo.setVisibility(View.GONE);
                }
                else {
                    holder.extraInfo.setVisibility(View.VISIBLE);
                    holder.extraInfo.setText(tmp);
                }
            }
        }

        static class ViewHolder {
            /**
             * Holds the row's child views, stored as the row view's tag by newView and read back
             * in bindView.
             */
            protected TextView number;
            protected TextView name;
            protected TextView address;
            protected TextView contactPerson;
            protected TextView extraInfo;
            protected TextView disabled;
            protected View bottomRowForm;
            protected ImageView selected_arrow;
        }
    }
}
