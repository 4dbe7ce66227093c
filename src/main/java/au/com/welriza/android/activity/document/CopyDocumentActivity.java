/*
 * Copies a quote or invoice, optionally onto a different customer, and returns the new document's
 * id as the activity result. The activity adds the fragment once and passes its intent extras in
 * as arguments, and the fragment reads the document id and type from them. Picking a customer
 * launches a selection activity. The returned id is kept in customerId, saved across recreation,
 * and read by setCustomer for the label and by copyDocument for the copy. An empty customerId
 * means the copy keeps the source document's customer.
 */
package au.com.welriza.android.activity.document;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.PopupActivity;
import au.com.welriza.android.activity.SelectCustomerActivity;
import au.com.welriza.android.activity.WelriZaFragment;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.Document;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.Quote;
import au.com.welriza.android.util.SSUtil;

public class CopyDocumentActivity extends PopupActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(android.R.id.content);
		// After recreation the fragment manager has already restored the fragment, so a new one is
		// added only on first creation; without this check a duplicate would be stacked.
		if(fragment == null)
		{
			fragment = new CopyDocumentFragment();
			fragment.setArguments(getIntent().getExtras());
			fm.beginTransaction()
				.add(android.R.id.content, fragment)
				.commit();
		}
	}

	@Override
	protected int getWidthPercentRes()
	{
		// These return resource ids of integer resources, not the percentages themselves.
		return R.integer.copy_document_width_percent;
	}

	@Override
	protected int getHeightPercentRes()
	{
		return R.integer.copy_document_height_percent;
	}

	public static class CopyDocumentFragment extends WelriZaFragment
	{
		ActivityResultLauncher<Intent> selectCustomerActivityResultLauncher;
		protected View customerForm;
		protected TextView customerView;
		protected String customerId;
		protected CompoundButton copyAttachmentsView = null;
		protected CompoundButton updatePricesView = null;
		protected Button copyButton = null;

		/**
		 * Returns null when there are no arguments or no id, and getDocument then returns null.
		 */
		String getDocumentId()
		{
			if(getArguments() == null)
			{
				return null;
			}
			return getArguments().getString("au.com.welriza.android.documentId");
		}

		protected Document getDocument()
		{
			if(getDocumentId() == null)
			{
				return null;
			}
			// The document is looked up again on every call, so each caller sees the currently
			// stored entity.
			return (Document)DomainDBEntity.getEntityForId(getActivity(), getDocumentClass(), getDocumentId());
		}

		/**
		 * Reached only through getDocument after a non-null id, so the arguments exist here. Any
		 * other value, including a missing key that reads as 0, selects Invoice.
		 */
		protected Class getDocumentClass()
		{
			// document type 1 is a quote
			if(getArguments().getInt("au.com.welriza.android.documentType") == 1)
			{
				return Quote.class;
			} else
			{
				return Invoice.class;
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			// Registered in onCreate, before the fragment starts, which the result API requires.
			// Results arriving after the activity is gone or finishing are ignored.
			selectCustomerActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>()
			{
				@Override
				public void onActivityResult(ActivityResult result)
				{
					if(getActivity() != null && !getActivity().isFinishing())
					{
						if(result.getResultCode() == Activity.RESULT_OK)
						{
							Intent data = result.getData();
							// On RESULT_OK the data intent is used without a null check, so the
							// selection activity must return one.
							String selectedCustomerId = data.getStringExtra("au.com.welriza.android.activity.selectedCustomerId");
							customerId = selectedCustomerId;
							setCustomer();
						}
					}
				}
			});
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			super.onCreateView(inflater, container, savedInstanceState);

			View v = inflater.inflate(R.layout.copy_document, container, false);
			// customerId is restored here so that the setCustomer call in onActivityCreated shows
			// the chosen customer after recreation.
			if(savedInstanceState != null)
			{
				customerId = savedInstanceState.getString("customerId");
			}

			customerForm = v.findViewById(R.id.customer_form);
			customerView = v.findViewById(R.id.customer);

			copyAttachmentsView = (CompoundButton)v.findViewById(R.id.copy_attachments);
			updatePricesView = (CompoundButton)v.findViewById(R.id.update_prices);
			copyButton = (Button)v.findViewById(R.id.copy_button);

			customerForm.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final Intent intent = new Intent();
					intent.setClass(getActivity(), SelectCustomerActivity.class);
					selectCustomerActivityResultLauncher.launch(intent);
				}
			});

			copyButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					copyDocument();
				}
			});

			return v;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState)
		{
			super.onActivityCreated(savedInstanceState);

			setCustomer();

			// The attachments option is shown only when the document has images. When it is hidden
			// it stays unchecked, so copyDocument passes false for it.
			copyAttachmentsView.setChecked(false);
			updatePricesView.setChecked(false);
			if(getDocument() != null && getDocument().getHasImages(getContext()))
			{
				copyAttachmentsView.setVisibility(View.VISIBLE);
			} else
			{
				copyAttachmentsView.setVisibility(View.GONE);
			}
		}

		/**
		 * Chooses the label: with no chosen id it shows the document's customer; otherwise it
		 * shows the looked-up customer, falling back to the document's customer if the lookup
		 * gives null. With neither, the label keeps its previous text.
		 */
		protected void setCustomer()
		{
			Document document = getDocument();
			if(SSUtil.empty(customerId) && document != null)
			{
				customerView.setText(document.getCustomer().toString());
			} else
			{
				Customer customer = (Customer)Customer.getEntityForId(getActivity(), Customer.class, customerId);
				if(customer != null)
				{
					customerView.setText(customer.toString());
				} else if(document != null)
				{
					customerView.setText(document.getCustomer().toString());
				}
			}
		}

		@Override
		public void onSaveInstanceState(Bundle outState)
		{
			super.onSaveInstanceState(outState);
			outState.putString("customerId", customerId);
		}

		/**
		 * Resolves the customer as setCustomer does, but without the fallback: a chosen id that
		 * gives no customer produces no copy. In both outcomes the activity finishes. Success
		 * returns RESULT_OK with the copy's id under the same key used for the input id; otherwise
		 * it returns RESULT_CANCELED.
		 */
		protected void copyDocument()
		{
			Customer customer;
			Document copy;
			if(getDocument() != null)
			{
				if(SSUtil.empty(customerId))
				{
					customer = getDocument().getCustomer();
				} else
				{
					customer = (Customer)Customer.getEntityForId(getActivity(), Customer.class, customerId);
				}
				if(customer != null)
				{
					copy = getDocument().copy(customer, copyAttachmentsView.isChecked(), updatePricesView.isChecked());
				} else
				{
					copy = null;
				}
			} else
			{
				copy = null;
			}

			if(copy != null)
			{
				final Intent intent = new Intent();
				intent.putExtra("au.com.welriza.android.documentId", copy.getId());
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
			} else
			{
				getActivity().setResult(Activity.RESULT_CANCELED);
				getActivity().finish();
			}
		}
	}
}
