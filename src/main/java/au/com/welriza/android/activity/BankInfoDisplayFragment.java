/*
 * A read-only screen for the current tenant's bank details and the invoice payment text. When no
 * entity id is set, the fragment uses the current tenant's id. load clears the cached entity and
 * id so that each load shows the current tenant, fills the bank views, and then lets the base
 * display fragment load the rest. The edit menu item opens the bank-info edit activity.
 */
package au.com.welriza.android.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.welriza.android.R;
import au.com.welriza.android.model.SystemSetting;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.util.SSUtil;

/**
 * Tenant Bank info:
 */
public class BankInfoDisplayFragment extends EntityDisplayFragment
{
    protected TextView bankAccountNameView;
    protected TextView bankAccountNumberView;
    protected TextView bankSwiftBicCodeView;
    protected TextView bankBranchIdentifierView;
    protected TextView bankBranchDetailsView;
    protected TextView invoicePaymentInfoView;
    
    //region *** lifecycle ***
    public Tenant getTenant()
    {
        return (Tenant) getEntity();
    }

    @Override
    public String getEntityId()
    {
        // Lazily falls back to the current tenant's id; if there is no tenant, the id stays null.
        if (entityId == null && Tenant.getTenant(getActivity()) != null)
        {
            entityId = Tenant.getTenant(getActivity()).getId();
        }
        return entityId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // use material theme in this activity:
        getActivity().setTheme(R.style.AppMaterialTheme);

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // bank info:
        bankAccountNameView = (TextView) view.findViewById(R.id.bank_account_name);
        bankAccountNumberView = (TextView) view.findViewById(R.id.bank_account_number);
        bankSwiftBicCodeView = (TextView) view.findViewById(R.id.bank_swift_bic_code);
        bankBranchIdentifierView = (TextView) view.findViewById(R.id.bank_branch_identifier);
        bankBranchDetailsView = (TextView) view.findViewById(R.id.bank_branch_details);

        invoicePaymentInfoView = (TextView) view.findViewById(R.id.invoice_payment_info);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int i = item.getItemId();
        // Only the edit item is handled here; every other item goes to the base fragment.
        if (i == R.id.menu_edit)
        {
            edit();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //endregion

    //region *** Loading ***

    @Override
    public void load()
    {
        // clear the underlying entity, so EntityDisplayFragment will reload it:
        entity = null;
        // With entityId cleared, getEntityId takes the current tenant's id again, so a tenant that
        // changed since the last load is picked up.
        entityId = null;

        // With no tenant, the bank views and the payment text keep whatever they showed before.
        if (getTenant() != null)
        {
            bankAccountNameView.setText(getTenant().getBankAccountName());
            bankAccountNumberView.setText(getTenant().getBankAccountNumber());
            bankSwiftBicCodeView.setText(getTenant().getBankSwiftBicCode());
            bankBranchIdentifierView.setText(getTenant().getBankBranchIdentifier());
            bankBranchDetailsView.setText(getTenant().getBankBranchDetails());

            // The payment text comes from a named system setting, not from a tenant field; a
            // missing setting or an empty value shows as blank.
            SystemSetting invoicePaymentInfo = SystemSetting.getSystemSettingForName(getActivity(), "invoicePaymentInformation");
            if(invoicePaymentInfo == null || SSUtil.empty(invoicePaymentInfo.getStringValue()))
            {
                invoicePaymentInfoView.setText("");
            }
            else
            {
                invoicePaymentInfoView.setText(invoicePaymentInfo.getStringValue());
            }
        }

        // let EntityDisplayFragment load the rest:
        super.load();
    }

    @Override
    protected Class getEntityClass()
    {
        return Tenant.class;
    }

    @Override
    protected Class getEditActivityClass()
    {
        return BankInfoEditActivity.class;
    }

    @Override
    protected int getLayoutRes()
    {
        return R.layout.bank_info_display;
    }

    @Override
    protected int getOptionsMenuRes()
    {
        return R.menu.bank_info_display_menu;
    }

    @Override
    protected String getEntityEditPermissionName()
    {
        // Returned to the base fragment as the permission name for editing this tenant's
        // information.
        return "UPDATE_MYTENANT_INFO";
    }

    //endregion

    @Override
    public int getActionBarTitleResource()
    {
        return R.string.title_bank_info;
    }
}
