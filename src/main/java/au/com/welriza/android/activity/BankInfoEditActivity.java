/*
 * A popup screen for editing the current tenant's five bank fields. The activity hosts a single
 * edit fragment, which loads the tenant into text fields and decides whether anything changed by
 * comparing the fields with the tenant. On save, changed fields are validated, written to the
 * tenant and stored, the tenant cache is cleared and a sync is started. When nothing changed, the
 * screen closes with a success result. The invoice payment text is shown but is kept in a system
 * setting; its end icon opens that setting's own editor, and the save path never reads it.
 */
package au.com.welriza.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.settings.SystemSettingEditActivity;
import au.com.welriza.android.model.SystemSetting;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.util.SSComparer;
import au.com.welriza.android.util.SSUtil;

import com.google.android.material.textfield.TextInputLayout;

/**
 * Edit Bank Info:
 */
public class BankInfoEditActivity extends PopupActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // add Fragment:
        FragmentManager fm = getSupportFragmentManager();
        // After recreation, the fragment manager already holds the restored fragment, so a new one
        // is added only on first creation; the launching intent's extras become its arguments.
        if (fm.findFragmentById(android.R.id.content) == null)
        {
            BankInfoEditFragment companyFragment = new BankInfoEditFragment();
            companyFragment.setArguments(getIntent().getExtras());
            fm.beginTransaction().add(android.R.id.content, companyFragment).commit();
        }
    }

    // fragment which provides the UI for editing the bank info
    public static class BankInfoEditFragment extends EntityEditFragment
    {
        /**
         * These are assigned in onCreateView, and load, anyChanges and applyChanges read them, so
         * those methods rely on the view having been created.
         */
        protected TextView bankAccountNameView;
        protected TextView bankAccountNumberView;
        protected TextView bankSwiftBicCodeView;
        protected TextView bankBranchIdentifierView;
        protected TextView bankBranchDetailsView;
        protected TextView invoicePaymentInfoView;
        protected TextInputLayout tilInvoicePaymentInfo;
        
        //region *** lifecycle ***
        public Tenant getTenant()
        {
            return (Tenant) getEntity();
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
            tilInvoicePaymentInfo = view.findViewById(R.id.tilInvoicePaymentInfo);

            tilInvoicePaymentInfo.setEndIconOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The setting is looked up when the icon is tapped; if it does not exist the
                    // tap does nothing, otherwise its id goes to the system-setting editor under
                    // the entityId extra key.
                    SystemSetting invoicePaymentInfo = SystemSetting.getSystemSettingForName(getActivity(), "invoicePaymentInformation");
                    if(invoicePaymentInfo != null)
                    {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), SystemSettingEditActivity.class);
                        intent.putExtra("au.com.welriza.android.entityId", invoicePaymentInfo.getId());
                        startActivity(intent);
                    }
                }
            });

            return view;
        }
        //endregion

        //region *** Loading ***

        @Override
        public void load()
        {
            // clear the underlying entity, so it will be reloaded:
            entity = null;

            // With no tenant, load returns before super.load, so the base fragment's controls are
            // not loaded either.
            if (getTenant() == null)
            {
                return;
            }

            bankAccountNameView.setText(getTenant().getBankAccountName());
            bankAccountNumberView.setText(getTenant().getBankAccountNumber());
            bankSwiftBicCodeView.setText(getTenant().getBankSwiftBicCode());
            bankBranchIdentifierView.setText(getTenant().getBankBranchIdentifier());
            bankBranchDetailsView.setText(getTenant().getBankBranchDetails());

            SystemSetting invoicePaymentInfo = SystemSetting.getSystemSettingForName(getActivity(), "invoicePaymentInformation");
            // Same rule as on the display screen: a missing setting or an empty value leaves the
            // field blank.
            if(invoicePaymentInfo == null || SSUtil.empty(invoicePaymentInfo.getStringValue()))
            {
                invoicePaymentInfoView.setText("");
            }
            else
            {
                invoicePaymentInfoView.setText(invoicePaymentInfo.getStringValue());
            }

            // let EntityEditFragment load the remaining controls:
            super.load();
        }
        //endregion

        //region *** Handling Actions ***

        @Override
        protected Tenant applyChanges()
        {
            // nothing to save if tenant is null
            Tenant tenant = getTenant();
            // A null tenant gives null and nothing is written.
            if (tenant == null)
            {
                return null;
            }

            // apply and save changes:
            if (anyChanges())
            {
                // All five fields are copied even if only one differs; the tenant is returned
                // whether or not anything was written.
                tenant.setBankAccountName(bankAccountNameView.getText().toString());
                tenant.setBankAccountNumber(bankAccountNumberView.getText().toString());
                tenant.setBankSwiftBicCode(bankSwiftBicCodeView.getText().toString());
                tenant.setBankBranchIdentifier(bankBranchIdentifierView.getText().toString());
                tenant.setBankBranchDetails(bankBranchDetailsView.getText().toString());

                // insert or update the tenant in the DB
                Tenant.updateOrAdd(getActivity(), tenant);

                // the tenant is cached, so clear the cache so it will be reloaded the next time it's requested
                Tenant.reset();
                performSync();
            }

            return tenant;
        }

        @Override
        public boolean anyChanges()
        {
            // Compares the five bank fields with the text in their views in a fixed order and
            // returns true at the first difference; with no tenant it reports no changes, and the
            // payment info view is never compared.
            Tenant tenant = getTenant();
            if(tenant == null)
            {
                return false;
            }

            if (SSComparer.isNotEqual(tenant.getBankAccountName(), bankAccountNameView.getText().toString()))
            {
                return true;
            }
            else if (SSComparer.isNotEqual(tenant.getBankAccountNumber(), bankAccountNumberView.getText().toString()))
            {
                return true;
            }
            else if (SSComparer.isNotEqual(tenant.getBankSwiftBicCode(), bankSwiftBicCodeView.getText().toString()))
            {
                return true;
            }
            else if (SSComparer.isNotEqual(tenant.getBankBranchIdentifier(), bankBranchIdentifierView.getText().toString()))
            {
                return true;
            }
            else if (SSComparer.isNotEqual(tenant.getBankBranchDetails(), bankBranchDetailsView.getText().toString()))
            {
                return true;
            }

            return false;
        }

        @Override
        protected void performSave()
        {
            // only save if anything has changed:
            if (anyChanges() == true)
            {
                // Changes must pass validate before the base save runs; if validation fails, the
                // base save is skipped and nothing is written.
                if (true == validate())
                {
                    super.performSave();
                }
            }
            else
            {
                // With nothing changed there is nothing to write, so a popup host is closed with
                // RESULT_OK, as a finished save would be; a null activity means the fragment is
                // detached and there is nothing to close.
                if (getActivity() == null)
                {
                    return;
                }

                if (getActivity() instanceof PopupActivity)
                {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            }
        }
        //endregion

        //region *** Events ***

        @Override
        protected Class getEntityClass()
        {
            return Tenant.class;
        }

        @Override
        protected int getLayoutRes()
        {
            return R.layout.bank_info_edit;
        }

        @Override
        protected int getEditTitleRes()
        {
            return R.string.title_edit_bank_info;
        }

        @Override
        protected int getAddTitleRes()
        {
            return 0;
        }

        @Override
        protected int getOptionsMenuRes()
        {
            return R.menu.bank_info_edit_menu;
        }

        @Override
        protected boolean validate()
        {
            // todo: validate
            return true;
        }
        //endregion
    }
}
