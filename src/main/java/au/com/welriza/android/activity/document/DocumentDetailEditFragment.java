/*
 * Edits a single line of a document: picks an item, takes quantity, price, discount, GST and
 * tax-regime inputs, shows a live amount preview, validates the inputs and writes them into a
 * DocumentDetail. The document and item are held as ids and loaded lazily. The itemChanged flag,
 * set when an item is picked, decides whether load copies values from the item or from the saved
 * detail. onCreate registers both result launchers before onActivityCreated may launch item
 * selection, and onCreateView binds every view that load, updateAmounts and validate later read.
 * Subclasses supply the document class, a temporary detail for the preview and a theme name.
 */
package au.com.welriza.android.activity.document;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.activity.EntityEditFragment;
import au.com.welriza.android.activity.SelectItemActivity;
import au.com.welriza.android.activity.document.invoice.InvoiceHeaderEditActivity;
import au.com.welriza.android.activity.document.quote.QuoteHeaderEditActivity;
import au.com.welriza.android.activity.util.SoftKeyboardHandledLinearLayout;
import au.com.welriza.android.model.Document;
import au.com.welriza.android.model.DocumentDetail;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.GSTRate;
import au.com.welriza.android.model.GlobalSetting;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.Item;
import au.com.welriza.android.model.ItemType;
import au.com.welriza.android.model.Quote;
import au.com.welriza.android.util.FormattingHelper;
import au.com.welriza.android.util.SSComparer;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.dialog.DialogHelper;
import au.com.welriza.android.util.dialog.SSConfirmDialogFragment;

import java.math.BigDecimal;
import java.util.Date;
import java.util.concurrent.ExecutorService;

public abstract class DocumentDetailEditFragment extends EntityEditFragment
{
	/**
	 * Set to true once an item selection returns RESULT_OK and never cleared in this class. After
	 * that, a header-edit reload re-applies the item's prices, and anyChanges reports a change no
	 * matter what the fields hold.
	 */
	protected boolean itemChanged = false;

	protected String documentId;
	/**
	 * Cache for getDocument. It is cleared by setDocumentId and by a successful header edit, so
	 * the next call reloads the document from the store.
	 */
	protected Document document;
	/**
	 * Returns null while no document id is set, and callers such as load and validate stop early
	 * on null. Otherwise the document is loaded once by id and kept until the cache is cleared.
	 */
	public Document getDocument()
	{
		if (document == null)
		{
			if (getDocumentId() != null)
				document = (Document) DomainDBEntity.getEntityForId(getActivity(), getDocumentClass(), getDocumentId());
		}
		return document;
	}
	public String getDocumentId()
	{
		return documentId;
	}
	/**
	 * Clears the cached document first, so getDocument cannot return a document that belongs to
	 * the previous id.
	 */
	public void setDocumentId(String documentId)
	{
		this.document = null;
		this.documentId = documentId;
	}

	protected String itemId;
	protected Item item;
	/**
	 * Loads the Item for itemId on first use and caches it. setItemId drops the cache, which is
	 * how confirmChangeItemToLabour forces a fresh read.
	 */
	public Item getItem()
	{
		if (item == null)
		{
			if (getItemId() != null)
				item = (Item) DomainDBEntity.getEntityForId(getActivity(), Item.class, getItemId());
		}
		return item;
	}
	public String getItemId()
	{
		return itemId;
	}
	public void setItemId(String itemId)
	{
		this.item = null;
		this.itemId = itemId;
	}
	/**
	 * The edited entity held by the base class, cast to a detail. For a line that has not been
	 * saved yet this is null, and load, updateOptionsMenu and onActivityCreated each branch on
	 * that.
	 */
	public DocumentDetail getDocumentDetail()
	{
		return (DocumentDetail) getEntity();
	}

	protected View fixedPriceInfoForm;
	protected TextView fixedPriceInfoText;
	protected View itemForm;
	protected TextView itemView;
	protected TextView itemTypeView;
	protected EditText quantityView;
	protected TextView priceLabelView;
	protected EditText priceView;
	protected TextView costPriceLabelView;
	protected EditText costPriceView;
	protected TextView discountLabelView;
	protected EditText discountView;
	protected TextView rotRutLabelView;
	protected CheckBox rotRutCheckbox;
	protected View gstFormDivider;
	protected TextView gstRateLabelView;
	protected EditText gstRateView;
	protected TextView gstDescriptionLabelView;
	protected EditText gstDescriptionView;
	/* Use Tax Regim code */
	protected View taxRegimeForm;
	protected TextView taxRegimeLabelView;
	protected EditText taxRegimeView;
	protected TextView taxOperationLabelView;
	protected EditText taxOperationView;
	protected TextView taxExemptLabelView;
	protected EditText taxExemptView;
	/**
	 * Refreshed from the global setting on every load. If the setting does not exist, the previous
	 * value is kept. validate, applyChanges and anyChanges consult the tax fields only while this
	 * is true.
	 */
	boolean useTaxregim = false;
	protected TextView surchargeLabelView;
	protected EditText surchargeView;
	protected View amountForm;
	protected TextView discountAmountLabelView;
	protected TextView discountAmountView;
	protected TextView totalAmountLabelView;
	protected TextView totalAmountView;
	protected TextView amountView;
	protected TextView gstIsReversedView;
	protected TextView gstAmountLabelView;
	protected TextView gstAmountView;
	protected EditText textView;

	/**
	 * Opens item selection right away for a brand new line: no detail exists and there is no saved
	 * state. A recreated fragment has saved state, so rotation does not reopen the picker. The
	 * launcher used here was registered in onCreate, which runs earlier.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// Open the select item activity if necessary
		if (!(getDocumentDetail() != null || savedInstanceState != null))
		{
			Intent intent = new Intent();
			intent.setClass(getActivity(), SelectItemActivity.class);
			selectItemActivityResultLauncher.launch(intent);
		}

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Dialogs that survived a recreation still point at the old fragment, so they are
		// re-targeted at this instance before they can call back into it.
		if (confirmDeleteDialog != null)
			confirmDeleteDialog.setTarget(this);

		if (confirmChangeItemToLabourDialog != null)
			confirmChangeItemToLabourDialog.setTarget(this);

		// Registration has to happen in onCreate, before the fragment is started. On RESULT_OK the
		// selected id replaces the current item and load(true) copies the item's values into the
		// form. On any other result, if no item was attached at all, the activity finishes, so a
		// line is never left open without an item.
		selectItemActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>()
		{
			@Override
			public void onActivityResult(ActivityResult result)
			{
				// Results can arrive while the activity is closing. Touching views or finishing
				// again then would be pointless, so such results are dropped.
				if (getActivity() == null || getActivity().isFinishing())
					return;

				if (result.getResultCode() == Activity.RESULT_OK)
				{
					// An item was selected
					setItemId(result.getData().getStringExtra("au.com.welriza.android.activity.selectedItemId"));
					itemChanged = true;
					load(true);
				}
				else
				{
					if (DocumentDetailEditFragment.this.getItemId() == null)
					{
						// We didn't get an item and there wasn't one attached already
						getActivity().finish();
					}
				}
			}
		});

		editDocumentHeaderActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>()
		{
			@Override
			public void onActivityResult(ActivityResult result)
			{
				if (getActivity() == null || getActivity().isFinishing())
					return;

				if (result.getResultCode() == Activity.RESULT_OK)
				{
					// The header editor may change the fixed price or the GST flags, so the cached
					// document is dropped and reloaded. Passing itemChanged keeps a freshly picked
					// item's values rather than falling back to the saved detail's.
					document = null;
					load(itemChanged);
				}
			}
		});

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = super.onCreateView(inflater, container, savedInstanceState);

		fixedPriceInfoForm = v.findViewById(R.id.fixed_price_info_form);
		fixedPriceInfoText = (TextView) v.findViewById(R.id.fixed_price_info_text);
		itemForm = v.findViewById(R.id.item_form);
		itemView = (TextView) v.findViewById(R.id.item);
		itemTypeView = (TextView) v.findViewById(R.id.item_type);
		quantityView = (EditText) v.findViewById(R.id.quantity);
		priceLabelView = (TextView) v.findViewById(R.id.price_label);
		priceView = (EditText) v.findViewById(R.id.price);
		costPriceLabelView = (TextView) v.findViewById(R.id.cost_price_label);
		costPriceView = (EditText) v.findViewById(R.id.cost_price);
		surchargeLabelView = (TextView) v.findViewById(R.id.surcharge_label);
		surchargeView = (EditText) v.findViewById(R.id.surcharge);
		discountLabelView = (TextView) v.findViewById(R.id.discount_label);
		discountView = (EditText) v.findViewById(R.id.discount);
		rotRutLabelView = (TextView) v.findViewById(R.id.rot_rut_label);
		rotRutCheckbox = (CheckBox) v.findViewById(R.id.rot_rut);
		gstFormDivider = v.findViewById(R.id.gst_form_divider);
		gstRateLabelView = (TextView) v.findViewById(R.id.gst_rate_label);
		gstRateView = (EditText) v.findViewById(R.id.gst_rate);
		gstDescriptionLabelView = (TextView) v.findViewById(R.id.gst_description_label);
		gstDescriptionView = (EditText) v.findViewById(R.id.gst_description);

		// Use TaxRegime Code
		taxRegimeForm = v.findViewById(R.id.tax_regime_form);
		taxRegimeLabelView = (TextView) v.findViewById(R.id.tax_regime_label);
		taxRegimeView = (EditText) v.findViewById(R.id.tax_regime);
		taxOperationLabelView = (TextView) v.findViewById(R.id.tax_operation_label);
		taxOperationView = (EditText) v.findViewById(R.id.tax_operation);
		taxExemptLabelView = (TextView) v.findViewById(R.id.tax_exempt_label);
		taxExemptView = (EditText) v.findViewById(R.id.tax_exempt);

		amountForm = v.findViewById(R.id.amount_form);
		gstIsReversedView = (TextView) v.findViewById(R.id.gst_is_reversed);
		amountView = (TextView) v.findViewById(R.id.amount);
		discountAmountLabelView = (TextView) v.findViewById(R.id.discount_amount_label);
		discountAmountView = (TextView) v.findViewById(R.id.discount_amount);
		gstAmountLabelView = (TextView) v.findViewById(R.id.gst_amount_label);
		gstAmountView = (TextView) v.findViewById(R.id.gst_amount);
		totalAmountLabelView = (TextView) v.findViewById(R.id.total_amount_label);
		totalAmountView = (TextView) v.findViewById(R.id.total_amount);
		textView = (EditText) v.findViewById(R.id.text);

		// Saved state wins over the fragment arguments. Both paths go through the setters, so the
		// cached document and item are reset.
		if (savedInstanceState != null)
		{
			setDocumentId(savedInstanceState.getString("au.com.welriza.android.documentId"));
			setItemId(savedInstanceState.getString("au.com.welriza.android.itemId"));
		}
		else if (getArguments() != null)
		{
			setDocumentId(getArguments().getString("au.com.welriza.android.documentId"));
			setItemId(getArguments().getString("au.com.welriza.android.itemId"));
		}

		SoftKeyboardHandledLinearLayout softKeyboardLayout = (SoftKeyboardHandledLinearLayout) v.findViewById(R.id.main_view);
		softKeyboardLayout.setOnSoftKeyboardVisibilityChangeListener(new SoftKeyboardHandledLinearLayout.SoftKeyboardVisibilityChangeListener()
		{
			@Override
			public void onSoftKeyboardShow()
			{
			}

			@Override
			public void onSoftKeyboardHide()
			{
				quantityView.clearFocus();
				priceView.clearFocus();
				costPriceView.clearFocus();
				discountView.clearFocus();
				surchargeView.clearFocus();
				gstRateView.clearFocus();
			}
		});

		// Tapping the fixed-price notice opens the header editor for this document. Only Invoice
		// and Quote have an editor; for any other class the tap does nothing.
		fixedPriceInfoForm.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.putExtra("au.com.welriza.android.entityId", getDocumentId());
				if (getDocumentClass() == Invoice.class)
				{
					intent.setClass(getActivity(), InvoiceHeaderEditActivity.class);
				}
				else if (getDocumentClass() == Quote.class)
				{
					intent.setClass(getActivity(), QuoteHeaderEditActivity.class);
				}
				else
				{
					return;
				}
				editDocumentHeaderActivityResultLauncher.launch(intent);
			}
		});
		itemForm.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				itemView.setError(null);
				Intent intent = new Intent();
				intent.setClass(getActivity(), SelectItemActivity.class);
				selectItemActivityResultLauncher.launch(intent);
			}
		});
		// Only checking the box asks whether to turn the item into labour. Unchecking needs no
		// confirmation.
		rotRutCheckbox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Display the confirmation dialog to change an item to labour
				if (((CheckBox) view).isChecked())
				{
					confirmChangeItemToLabour();
				}
			}
		});

		// Select all text in the numeric fields when they get focus
		SSUtil.setSelectAllOnFocus(quantityView);
		SSUtil.setSelectAllOnFocus(priceView);
		SSUtil.setSelectAllOnFocus(costPriceView);
		SSUtil.setSelectAllOnFocus(discountView);
		SSUtil.setSelectAllOnFocus(surchargeView);
		SSUtil.setSelectAllOnFocus(gstRateView);

		// When any of these fields change, update the amounts
		TextWatcher amountWatcher = new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				updateAmounts();
			}
		};

		quantityView.addTextChangedListener(amountWatcher);
		priceView.addTextChangedListener(amountWatcher);
		discountView.addTextChangedListener(amountWatcher);
		surchargeView.addTextChangedListener(amountWatcher);
		gstDescriptionView.addTextChangedListener(amountWatcher);
		// A rate change first rewrites the numbers inside the GST description, then recalculates.
		// Setting the description text also fires amountWatcher, so updateAmounts runs twice per
		// rate edit.
		gstRateView.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				attemptGstDescriptionUpdate();
				updateAmounts();
			}
		});

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle saveInstanceState)
	{
		// Only the two ids are saved. The document and item are reloaded from them after
		// recreation through the lazy getters.
		saveInstanceState.putString("au.com.welriza.android.documentId", getDocumentId());
		saveInstanceState.putString("au.com.welriza.android.itemId", getItemId());
		super.onSaveInstanceState(saveInstanceState);
	}

	ActivityResultLauncher<Intent> editDocumentHeaderActivityResultLauncher;
	ActivityResultLauncher<Intent> selectItemActivityResultLauncher;

	protected Menu menu;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Kept so updateOptionsMenu can hide the delete entry later, when load completes after the
		// menu was built.
		this.menu = menu;
		super.onCreateOptionsMenu(menu, inflater);
		updateOptionsMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		if (item.getItemId() == R.id.menu_delete)
		{
			confirmDelete(R.string.message_confirm_delete_document_detail);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void load()
	{
		load(false);
	}

	/**
	 * Hides all optional views, then shows them again based on the document. With a fixed price
	 * only the fixed-price notice shows. Otherwise the price, cost and discount fields and the
	 * amount form show, plus ROT/RUT when enabled and GST and tax fields when GST is used and
	 * charged. The form is then filled from one of three sources: a newly picked item, defaults
	 * for a new line, or the saved detail.
	 */
	public void load(boolean itemChanged)
	{
		// A document must be set
		if (getDocument() == null)
		{
			return;
		}

		// Reset the cached entity
		this.entity = null;

		// Set visibility
		fixedPriceInfoForm.setVisibility(View.GONE);
		priceLabelView.setVisibility(View.GONE);
		priceView.setVisibility(View.GONE);
		costPriceLabelView.setVisibility(View.GONE);
		costPriceView.setVisibility(View.GONE);
		discountLabelView.setVisibility(View.GONE);
		discountView.setVisibility(View.GONE);
		rotRutLabelView.setVisibility(View.GONE);
		rotRutCheckbox.setVisibility(View.GONE);
		gstFormDivider.setVisibility(View.GONE);
		gstRateLabelView.setVisibility(View.GONE);
		gstRateView.setVisibility(View.GONE);
		gstDescriptionLabelView.setVisibility(View.GONE);
		gstDescriptionView.setVisibility(View.GONE);
		amountForm.setVisibility(View.GONE);

		// Query for use Tax Regim code setting
		GlobalSetting userTaxRegim = GlobalSetting.getSettingForName("USE_TAX_REGIME_CODE");
		if (userTaxRegim != null)
			// A global setting for use TAX Regim code is defined
			useTaxregim = userTaxRegim.getBooleanValue();
		taxRegimeForm.setVisibility(View.GONE);
		taxRegimeLabelView.setVisibility(View.GONE);
		taxRegimeView.setVisibility(View.GONE);
		taxOperationLabelView.setVisibility(View.GONE);
		taxOperationView.setVisibility(View.GONE);
		taxExemptLabelView.setVisibility(View.GONE);
		taxExemptView.setVisibility(View.GONE);

		boolean fixedPrice = getDocument().getFixedPrice() != null;
		if (!fixedPrice)
		{
			priceLabelView.setVisibility(View.VISIBLE);
			priceView.setVisibility(View.VISIBLE);
			costPriceLabelView.setVisibility(View.VISIBLE);
			costPriceView.setVisibility(View.VISIBLE);
			discountLabelView.setVisibility(View.VISIBLE);
			discountView.setVisibility(View.VISIBLE);
			amountForm.setVisibility(View.VISIBLE);

			if (getDocument().getUseRotRut())
			{
				rotRutLabelView.setVisibility(View.VISIBLE);
				rotRutCheckbox.setVisibility(View.VISIBLE);
			}

			if (getDocument().getUseGst() && getDocument().getChargeGST())
			{
				gstFormDivider.setVisibility(View.VISIBLE);
				gstRateLabelView.setVisibility(View.VISIBLE);
				gstRateView.setVisibility(View.VISIBLE);
				gstDescriptionLabelView.setVisibility(View.VISIBLE);
				gstDescriptionView.setVisibility(View.VISIBLE);

				/* Use Tax Regim */
				if (useTaxregim)
				{
					taxRegimeForm.setVisibility(View.VISIBLE);
					taxRegimeLabelView.setVisibility(View.VISIBLE);
					taxRegimeView.setVisibility(View.VISIBLE);
					taxOperationLabelView.setVisibility(View.VISIBLE);
					taxOperationView.setVisibility(View.VISIBLE);
					taxExemptLabelView.setVisibility(View.VISIBLE);
					taxExemptView.setVisibility(View.VISIBLE);

					if (getDocumentDetail() != null)
					{
						if (getDocumentDetail().getTaxRegimeCode() != null)
							taxRegimeView.setText(getDocumentDetail().getTaxRegimeCode());
						if (getDocumentDetail().getTaxOperationCode() != null)
							taxOperationView.setText(getDocumentDetail().getTaxOperationCode());
						if (getDocumentDetail().getTaxExemptCode() != null)
							taxExemptView.setText(getDocumentDetail().getTaxExemptCode());
					}
				}
				/* End Use Tax Regim */
			}
		}
		else
		{
			fixedPriceInfoForm.setVisibility(View.VISIBLE);
		}
		// Surcharge starts hidden and is shown only for a newly picked item or a new line without
		// a fixed price. getPrice applies a surcharge only while the field is visible, so editing
		// a saved line never adds one.
		surchargeLabelView.setVisibility(View.GONE);
		surchargeView.setVisibility(View.GONE);

		// Load the screen
		DocumentDetail detail = getDocumentDetail();

		// If the item id has changed
		if (itemChanged && getItem() != null)
		{
			itemView.setText(getItem().toString());
			itemTypeView.setText(getItem().getItemTypeName());
			priceView.setText(SSUtil.formatNumberForInput(getActivity(), getItem().getPrice()));
			costPriceView.setText(SSUtil.formatNumberForInput(getActivity(), getItem().getCostPrice()));
			if (!fixedPrice)
			{
				surchargeLabelView.setVisibility(View.VISIBLE);
				surchargeView.setVisibility(View.VISIBLE);
			}
			GSTRate rate = getItem().getGstRate();
			if (rate != null)
			{
				gstRateView.setText(SSUtil.formatNumberForInput(getActivity(), rate.getRate()));
				gstDescriptionView.setText(rate.getDescription());
			}
			if (!SSUtil.empty(getItem().getLongDescription()))
			{
				textView.setText(copyItemText());
			}
			if (!getItem().isLabour())
				rotRutCheckbox.setChecked(false);
		}
		// If there is no detail, fill in the defaults
		else if (detail == null)
		{
			quantityView.setText("1");

			Document document = getDocument();

			if (!fixedPrice)
			{
				surchargeLabelView.setVisibility(View.VISIBLE);
				surchargeView.setVisibility(View.VISIBLE);
			}

			if (document != null && document.getCustomer() != null && document.getCustomer().getDiscount() != null)
			{
				discountView.setText(SSUtil.formatNumberForInput(getActivity(), document.getCustomer().getDiscount()));
			}
		}
		else
		{
			itemView.setText("");
			itemTypeView.setText("");
			if (detail.getItem() != null)
			{
				if (getItemId() == null)
					setItemId(detail.getItemId());
				itemView.setText(detail.getItemString());
				itemTypeView.setText(detail.getItem().getItemTypeName());
			}
			quantityView.setText(SSUtil.formatNumberForInput(getActivity(), detail.getQuantity()));
			priceView.setText(SSUtil.formatNumberForInput(getActivity(), detail.getPrice()));
			costPriceView.setText(SSUtil.formatNumberForInput(getActivity(), detail.getCostPrice()));
			discountView.setText(SSUtil.formatNumberForInput(getActivity(), detail.getDiscount()));
			gstRateView.setText(SSUtil.formatNumberForInput(getActivity(), detail.getGSTRate()));
			gstDescriptionView.setText(detail.getGSTDescription());
			rotRutCheckbox.setChecked(detail.getRotRut());
			textView.setText(detail.getText());
		}
		// Runs after the fields are filled, so the preview reflects the values just loaded.
		updateAmounts();

		// Update the item type
		if (getItem() != null)
		{
			itemView.setText(getItem().toString());
			itemTypeView.setText(getItem().getItemTypeName());
		}

		// Update the views that depend on the item type
		updateItemTypeRelatedViews();

		// The base load runs last, after this class has filled its own views.
		super.load();
	}

	/**
	 * Text copied into the line's text field when an item with a long description is picked.
	 */
	protected String copyItemText()
	{
		return getItem().getLongDescriptionExpanded(getActivity(), false);
	}

	/**
	 * Trims the description and replaces the numbers in it using the parsed rate from the rate
	 * field.
	 */
	protected void attemptGstDescriptionUpdate()
	{
		// Replace values in the GST Description
		String description = gstDescriptionView.getText().toString().trim();
		BigDecimal rate = SSUtil.parseNumberFromInputNoException(gstRateView);
		description = FormattingHelper.instance().replaceNumbersInString(getActivity(), description, rate);
		gstDescriptionView.setText(description);
	}

	/**
	 * Builds a temporary detail from the current inputs through the subclass and fills the summary
	 * from it. A null temporary detail leaves the summary untouched. The discount is negated for
	 * display. When it is null or zero, the plain amount shows and the discount row is hidden;
	 * otherwise the amount before discount shows next to the discount row.
	 */
	protected void updateAmounts()
	{
		if (getActivity() == null)
			return;

		Document document = getDocument();
		if (document != null)
		{
			DocumentDetail temp = getTemporaryDetail();
			if (temp != null)
			{
				boolean isGSTReverse = document.getReverseGst();
				if (isGSTReverse)
				{
					gstIsReversedView.setVisibility(View.VISIBLE);
				}
				else
				{
					gstIsReversedView.setVisibility(View.GONE);
				}

				// Set the fixed price text
				if (getDocumentClass() == Invoice.class)
				{
					fixedPriceInfoText.setText(R.string.text_fixed_price_invoice_information);
				}
				else if (getDocumentClass() == Quote.class)
				{
					fixedPriceInfoText.setText(R.string.text_fixed_price_quote_information);
				}
				else
				{
					fixedPriceInfoText.setText("");
				}

				// Update the amounts summary
				BigDecimal discountAmount = SSUtil.negate(temp.getDiscountAmount());
				discountAmountView.setText(FormattingHelper.instance().formatCurrency(discountAmount, false));
				if (discountAmount == null || discountAmount.compareTo(BigDecimal.ZERO) == 0)
				{
					amountView.setText(FormattingHelper.instance().formatCurrency(temp.getAmount(), false));
					discountAmountLabelView.setVisibility(View.GONE);
					discountAmountView.setVisibility(View.GONE);
				}
				else
				{
					amountView.setText(FormattingHelper.instance().formatCurrency(temp.getAmountBeforeDiscount(document.getFixedPrice()), false));
					discountAmountLabelView.setVisibility(View.VISIBLE);
					discountAmountView.setVisibility(View.VISIBLE);
				}

				gstAmountLabelView.setVisibility(View.GONE);
				gstAmountView.setVisibility(View.GONE);
				// The GST row appears only when GST is used and charged and there is no fixed
				// price. An empty description falls back to a standard label. An inclusive
				// document prefixes the description with the "including" text, and the result is
				// shortened to 25 characters.
				if (document.getUseGst() && document.getChargeGST() && document.getFixedPrice() == null)
				{
					gstAmountLabelView.setVisibility(View.VISIBLE);
					gstAmountView.setVisibility(View.VISIBLE);
					gstAmountView.setText(FormattingHelper.instance().formatCurrency(temp.getGSTAmount(), false));
					String gstDescription = temp.getGSTDescription();
					if (SSUtil.empty(gstDescription))
					{
						gstDescription = document.getGstInclusive() ? getString(R.string.lbl_including_gst_amount_colon) : getString(R.string.lbl_gst_amount_colon);
					}
					else
					{
						gstDescription = document.getGstInclusive() ? (getString(R.string.lbl_including) + " " + gstDescription) : gstDescription;
					}
					gstDescription = SSUtil.shorten(gstDescription, 25);
					gstAmountLabelView.setText(gstDescription);
				}

				totalAmountView.setText(FormattingHelper.instance().formatCurrency(temp.getTotalAmount(), false));
			}
		}
	}

	/**
	 * Raises the price by the surcharge percentage, but only while the surcharge field is visible
	 * and both values are non-zero. Example: price 200 with surcharge 15 gives 200 × (15 / 100 +
	 * 1) = 200 × 1.15 = 230.00. Dividing by 100 always terminates, so the exact BigDecimal divide
	 * does not throw.
	 */
	protected BigDecimal getPrice(BigDecimal price)
	{
		// Check for the surcharge
		if (surchargeView.getVisibility() == View.VISIBLE)
		{
			BigDecimal surcharge = SSUtil.parseNumberFromInputNoException(surchargeView);
			if (surcharge != null && surcharge.compareTo(BigDecimal.ZERO) != 0 && price != null && price.compareTo(BigDecimal.ZERO) != 0)
			{
				price = price.multiply((surcharge.divide(new BigDecimal("100"))).add(new BigDecimal("1")));
			}
		}
		return price;
	}

	@Override
	protected void updateAfterLoad()
	{
		// Refreshes the menu after the base class finishes loading, because whether a saved detail
		// exists may have changed.
		super.updateAfterLoad();
		updateOptionsMenu();
	}

	@Override
	protected void updateOptionsMenu()
	{
		// Hides delete only while there is no saved detail, since a new line has nothing to
		// delete. Nothing here shows the entry again.
		if (menu != null && getDocumentDetail() == null)
		{
			MenuItem delete = menu.findItem(R.id.menu_delete);
			if (delete != null)
				delete.setVisible(false);
		}
	}

	/**
	 * A message id of zero or less falls back to the generic delete prompt. The dialog is stored
	 * in a field so onCreate can re-target it after recreation.
	 */
	protected void confirmDelete(int messageId)
	{
		if (getActivity() != null && !getActivity().isFinishing())
		{
			if (messageId <= 0)
				messageId = R.string.message_confirm_delete;

			confirmDeleteDialog = new ConfirmDeleteDialog();
			confirmDeleteDialog.setTarget(this);
			confirmDeleteDialog.setTitle(getString(messageId));
			confirmDeleteDialog.show(getParentFragmentManager());
		}
	}

	/**
	 * A static nested class, so the fragment manager can recreate it. It reaches this fragment
	 * through its target fragment.
	 */
	public static class ConfirmDeleteDialog extends SSConfirmDialogFragment
	{
		@Override
		protected void onPositiveClick()
		{
			((DocumentDetailEditFragment) getTargetFragment()).delete();
			super.onPositiveClick();
		}
	}

	protected ConfirmDeleteDialog confirmDeleteDialog;

	/**
	 * Deletes the detail and runs performSync on the shared executor, off the main thread. It then
	 * posts back to the main thread to return RESULT_OK, with the deleted entity's id when it is
	 * still available, and close the activity. Nothing happens when there is no entity.
	 */
	protected void delete()
	{
		if (getEntity() == null)
			return;

		// Delete the detail on a background thread
		ExecutorService pool = WelriZaApplication.getInstance().getExecutorService();
		final Handler handler = new Handler(Looper.getMainLooper());
		pool.execute(new Runnable()
		{
			@Override
			public void run()
			{
				DocumentDetail detail = getDocumentDetail();
				if (detail != null)
				{
					detail.delete(getActivity());

					performSync();
				}

				// Move back to the UI thread to finally close and return the result
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// The activity may have gone away while the background work ran, and
						// setting a result on it then is skipped.
						if (getActivity() == null || getActivity().isFinishing())
							return;

						// Return the id of the deleted detail
						Intent data = new Intent();
						if (getEntity() != null)
						{
							data.putExtra("au.com.welriza.android.entityId", getEntity().getId());
						}
						getActivity().setResult(Activity.RESULT_OK, data);
						getActivity().finish();
					}
				});
			}
		});
	}

	/**
	 * Decides which entity type getDocument loads, which header editor opens and which fixed-price
	 * message appears.
	 */
	protected abstract Class getDocumentClass();

	/**
	 * Hook that runs at the end of load. Empty by default; subclasses adjust views that depend on
	 * the item type.
	 */
	protected void updateItemTypeRelatedViews()
	{
	}

	/**
	 * Should return a detail that reflects the current inputs, used only for the amount preview.
	 * Returning null skips the preview update.
	 */
	protected abstract DocumentDetail getTemporaryDetail();

	protected ConfirmChangeItemToLabourDialog confirmChangeItemToLabourDialog;

	/**
	 * Yes changes the item's type to labour; No unchecks the ROT/RUT box.
	 */
	public static class ConfirmChangeItemToLabourDialog extends SSConfirmDialogFragment
	{
		@Override
		protected void onPositiveClick()
		{
			((DocumentDetailEditFragment) getTargetFragment()).changeItemToLabour();
			super.onPositiveClick();
		}

		@Override
		protected void onNegativeClick()
		{
			((DocumentDetailEditFragment) getTargetFragment()).resetRotRutCheckbox();
			super.onPositiveClick();
		}
	}

	/**
	 * Re-setting the item id drops the cached item, so the labour check reads the item's stored
	 * type. No dialog appears when there is no item or it is already labour, and the box stays
	 * checked in that case.
	 */
	protected void confirmChangeItemToLabour()
	{
		if (getActivity() == null || getActivity().isFinishing())
			return;

		// Check if the currently selected item is of type Labor
		Item item = getItem();
		if (item == null)
			return;
		setItemId(item.getId());
		if (getItem() == null || getItem().isLabour())
			return;

		confirmChangeItemToLabourDialog = new ConfirmChangeItemToLabourDialog();
		confirmChangeItemToLabourDialog.setTarget(this);
		confirmChangeItemToLabourDialog.setTitle(getString(R.string.title_confirm_change_item_to_labour));
		confirmChangeItemToLabourDialog.setMessage(getString(R.string.message_confirm_change_item_to_labour));
		confirmChangeItemToLabourDialog.setPositiveText(getString(R.string.action_yes_please));
		confirmChangeItemToLabourDialog.setNegativeText(getString(R.string.action_no_cancel));
		confirmChangeItemToLabourDialog.show(getParentFragmentManager());
	}

	/**
	 * Changes the shared item record itself, not just this line, and saves it through
	 * Item.updateOrAdd.
	 */
	protected void changeItemToLabour()
	{
		Item item = getItem();
		if (item == null)
			return;

		// Change the item to labour
		item.setItemType(ItemType.LABOUR);
		Item.updateOrAdd(getActivity(), item);
	}

	protected void resetRotRutCheckbox()
	{
		// Cancelled
		if (rotRutCheckbox != null)
			rotRutCheckbox.setChecked(false);
	}

	/**
	 * Clears earlier errors, then checks every field. A missing item or a fractional quantity for
	 * a unit that disallows decimals returns false at once; other failures are collected. Focus
	 * goes to the first failing field because later fields request focus only when no error was
	 * found yet. Quantity, price and cost price must lie within ±9999999999.99, discount within 0
	 * to 100 and the GST rate within 0 to 99.99.
	 */
	@Override
	protected boolean validate()
	{
		// Cannot validate without a document
		Document document = getDocument();
		if (document == null)
			return false;

		boolean hasError = false;
		itemView.setError(null);
		quantityView.setError(null);
		priceView.setError(null);
		costPriceView.setError(null);
		discountView.setError(null);
		rotRutCheckbox.setError(null);
		gstRateView.setError(null);

		String quantity = quantityView.getText().toString().trim();
		String price = priceView.getText().toString().trim();
		String costPrice = costPriceView.getText().toString().trim();
		String discount = discountView.getText().toString().trim();
		String gst = gstRateView.getText().toString().trim();

		// Validate the item
		if (SSUtil.empty(getItemId()))
		{
			DialogHelper.displayMessage(this, getString(R.string.error_item_required));
			itemView.setError(getString(R.string.error_item_required));
			return false;
		}

		// Validate the quantity
		if (SSUtil.empty(quantity))
		{
			quantityView.setError(getString(R.string.error_field_required));
			quantityView.requestFocus();
			hasError = true;
		}
		else
		{
			try
			{
				BigDecimal quantityNumber = SSUtil.parseNumberFromInput(quantityView);
				if (quantityNumber.compareTo(new BigDecimal("-9999999999.99")) < 0 || quantityNumber.compareTo(new BigDecimal("9999999999.99")) > 0)
					throw new Exception();
				// Example: quantity 2.5 for a unit without decimals has integer part 2 and
				// remainder 0.5, which is not zero, so the error is shown.
				if (item.getUnit() != null && !item.getUnit().getAllowDecimals())
				{
					BigDecimal integerQuantity = new BigDecimal(quantityNumber.toBigInteger());
					if (quantityNumber.subtract(integerQuantity).compareTo(BigDecimal.ZERO) != 0)
					{
						quantityView.setError(getString(R.string.error_decimals_not_allowed_for_unit));
						quantityView.requestFocus();
						return false;
					}
				}
			}
			catch (Exception e)
			{
				quantityView.setError(getString(R.string.error_invalid_quantity));
				quantityView.requestFocus();
				hasError = true;
			}
		}

		// Validate the price
		if (!SSUtil.empty(price))
		{
			try
			{
				BigDecimal priceNumber = SSUtil.parseNumberFromInput(priceView);
				if (priceNumber.compareTo(new BigDecimal("-9999999999.99")) < 0 || priceNumber.compareTo(new BigDecimal("9999999999.99")) > 0)
					throw new Exception();
			}
			catch (Exception e)
			{
				priceView.setError(getString(R.string.error_invalid_price));
				if (!hasError)
					priceView.requestFocus();
				hasError = true;
			}
		}

		// Validate the cost price
		if (!SSUtil.empty(costPrice))
		{
			try
			{
				BigDecimal costPriceNumber = SSUtil.parseNumberFromInput(costPriceView);
				if (costPriceNumber.compareTo(new BigDecimal("-9999999999.99")) < 0 || costPriceNumber.compareTo(new BigDecimal("9999999999.99")) > 0)
					throw new Exception();
			}
			catch (Exception e)
			{
				costPriceView.setError(getString(R.string.error_invalid_cost_price));
				if (!hasError)
					costPriceView.requestFocus();
				hasError = true;
			}
		}

		// Validate the discount
		if (!SSUtil.empty(discount))
		{
			try
			{
				BigDecimal discountNumber = SSUtil.parseNumberFromInput(discountView);
				if (discountNumber.compareTo(BigDecimal.ZERO) < 0 || discountNumber.compareTo(new BigDecimal("100")) > 0)
					throw new Exception();
			}
			catch (Exception e)
			{
				discountView.setError(getString(R.string.error_invalid_discount));
				if (!hasError)
					discountView.requestFocus();
				hasError = true;
			}
		}

		// If everything so far is fine, perform an additional validation
		if (!hasError && getDocument().getUseRotRut())
		{
			if (rotRutCheckbox.isChecked() && getDocument().getFixedPrice() != null)
			{
				// Rot / Rut is not allowed with fixed price
				DialogHelper.displayMessage(this, getString(R.string.error_rotrut_not_allowed_with_fixed_price));
				rotRutCheckbox.requestFocus();
				hasError = true;
			}
			else if (rotRutCheckbox.isChecked() && !getItem().isLabour())
			{
				// Rot / Rut is only allowed on labour items
				DialogHelper.displayMessage(this, getString(R.string.error_rotrut_only_allowed_on_labour));
				rotRutCheckbox.requestFocus();
				hasError = true;
			}
		}

		// Validate the GST Rate
		if (!SSUtil.empty(gst))
		{
			try
			{
				BigDecimal gstNumber = SSUtil.parseNumberFromInput(gstRateView);
				if (gstNumber.compareTo(BigDecimal.ZERO) < 0 || gstNumber.compareTo(new BigDecimal("99.99")) > 0)
					throw new Exception();
			}
			catch (Exception e)
			{
				gstRateView.setError(getString(R.string.error_invalid_rate));
				if (!hasError)
					gstRateView.requestFocus();
				hasError = true;
			}
		}

		/* Use Tax Regim code field */
		if (useTaxregim)
		{
			String taxRegim = taxRegimeView.getText().toString();
			String taxOperation = taxOperationView.getText().toString();
			String taxExempt = taxExemptView.getText().toString();
			// check taxRegim range from 1 to 20
			if (!SSUtil.empty(taxRegim))
			{
				try
				{
					int tax = Integer.parseInt(taxRegim);
					if (tax < 1 || tax > 20)
						throw new Exception();
				}
				catch (Exception e)
				{
					taxRegimeView.setError(getString(R.string.message_invalid_tax_regime));
					if (!hasError)
						taxRegimeView.requestFocus();
					hasError = true;
				}
			}
			if (!SSUtil.empty(taxOperation))
			{
				if (!(taxOperation.equalsIgnoreCase("S1") || taxOperation.equalsIgnoreCase("S2") || taxOperation.equalsIgnoreCase("N1") || taxOperation.equalsIgnoreCase("N2")))
				{
					taxOperationView.setError(getString(R.string.message_invalid_tax_operation));
					if (!hasError)
						taxOperationView.requestFocus();
					hasError = true;
				}
			}
			if (!SSUtil.empty(taxExempt))
			{
				if (!(taxExempt.equalsIgnoreCase("E1") || taxExempt.equalsIgnoreCase("E2") || taxExempt.equalsIgnoreCase("E3") || taxExempt.equalsIgnoreCase("E4") || taxExempt.equalsIgnoreCase("E5") || taxExempt
						.equalsIgnoreCase("E6")))
				{
					taxExemptView.setError(getString(R.string.message_invalid_tax_exempt));
					if (!hasError)
						taxExemptView.requestFocus();
					hasError = true;
				}
			}
		}
		/* End use TaxRegim code */

		return !hasError;
	}

	/**
	 * Writes the form into the given detail and clears its cache so values derived from the old
	 * fields are recomputed. Returns false only for a null detail. The price goes through
	 * getPrice, so a visible surcharge is included, and tax codes are stored in upper case.
	 */
	protected boolean applyChanges(DocumentDetail detail)
	{
		// Store the information
		if (detail != null)
		{
			// Set the date and default the price and cost price if they were null
			if (detail.getCreationDate() == null)
			{
				detail.setCreationDate(new Date());
				try
				{
					if (detail.getPrice() == null && detail.getItem() != null)
						detail.setPrice(getItem().getPrice());
					if (detail.getCostPrice() == null && detail.getItem() != null)
						detail.setCostPrice(getItem().getCostPrice());
				}
				catch (Exception e)
				{
					// Ignore
				}
			}

			// Set the attributes onto the current document detail
			detail.setItem(getItem());
			detail.setQuantity(SSUtil.parseNumberFromInputNoException(quantityView));
			detail.setPrice(getPrice(SSUtil.parseNumberFromInputNoException(priceView)));
			detail.setCostPrice(SSUtil.parseNumberFromInputNoException(costPriceView));
			detail.setDiscount(SSUtil.parseNumberFromInputNoException(discountView));
			detail.setRotRut(rotRutCheckbox.isChecked());
			detail.setGSTRate(SSUtil.parseNumberFromInputNoException(gstRateView));
			detail.setGSTDescription(gstDescriptionView.getText().toString());
			detail.setText(textView.getText().toString());

			/* Tax regim info */
			if (useTaxregim)
			{
				detail.setTaxRegimeCode(taxRegimeView.getText().toString().toUpperCase());
				detail.setTaxOperationCode(taxOperationView.getText().toString().toUpperCase());
				detail.setTaxExemptCode(taxExemptView.getText().toString().toUpperCase());
			}
			detail.clearCache();
			return true;
		}
		return false;
	}

	/**
	 * Reports a change when an item was picked, when the detail was never saved, or when any field
	 * differs from the stored value. The price is compared with the raw field, without surcharge,
	 * and tax codes without upper-casing, so typing a stored code in lower case counts as a
	 * change. A null detail reports no change.
	 */
	protected boolean anyChanges(DocumentDetail detail)
	{
		// Check for any changes
		if (detail != null)
		{
			// If the item has changed in the selection, return true
			if (itemChanged)
			{
				return true;
			}

			// No date set yet
			if (detail.getCreationDate() == null)
			{
				return true;
			}

			// Item
			Item savedItem = detail.getItem();
			Item editedItem = getItem();
			// editedItem comes from getItem() and is not checked for null. Item ids are compared, not
			// object references.
			if (savedItem == null || SSComparer.isNotEqual(savedItem.getId(), editedItem.getId()))
				return true;

			if (SSComparer.isNotEqual(detail.getQuantity(), SSUtil.parseNumberFromInputNoException(quantityView)))
				return true;

			if (SSComparer.isNotEqual(detail.getPrice(), SSUtil.parseNumberFromInputNoException(priceView)))
				return true;

			if (SSComparer.isNotEqual(detail.getCostPrice(), SSUtil.parseNumberFromInputNoException(costPriceView)))
				return true;

			if (SSComparer.isNotEqual(detail.getDiscount(), SSUtil.parseNumberFromInputNoException(discountView)))
				return true;

			if (SSComparer.isNotEqual(detail.getRotRut(), rotRutCheckbox.isChecked()))
				return true;

			if (SSComparer.isNotEqual(detail.getGSTRate(), SSUtil.parseNumberFromInputNoException(gstRateView)))
				return true;

			if (SSComparer.isNotEqual(detail.getGSTDescription(), gstDescriptionView.getText().toString()))
				return true;

			if (SSComparer.isNotEqual(detail.getText(), textView.getText().toString()))
				return true;

			/* Use TaxRegim code */
			if (useTaxregim)
			{
				if (SSComparer.isNotEqual(detail.getTaxRegimeCode(), taxRegimeView.getText().toString()))
					return true;

				if (SSComparer.isNotEqual(detail.getTaxOperationCode(), taxOperationView.getText().toString()))
					return true;

				if (SSComparer.isNotEqual(detail.getTaxExemptCode(), taxExemptView.getText().toString()))
					return true;
			}
			/* End use TaxRegim code */
			return false;
		}

		return false;
	}

	/**
	 * Supplied by each subclass.
	 */
	protected abstract String getThemeName();

	/**
	 * Layout whose view ids onCreateView looks up, so every id bound there must exist in it.
	 */
	@Override
	protected int getLayoutRes()
	{
		return R.layout.document_detail_edit;
	}

	/**
	 * Menu that must contain the delete entry handled in onOptionsItemSelected and hidden by
	 * updateOptionsMenu.
	 */
	@Override
	protected int getOptionsMenuRes()
	{
		return R.menu.document_detail_edit_menu;
	}
}
