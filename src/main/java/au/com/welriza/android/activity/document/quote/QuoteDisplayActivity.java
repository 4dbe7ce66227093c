/*
 * Shows one quote and its detail lines in a popup, and turns the quote into an invoice. The
 * activity only hosts one QuoteDisplayFragment. The fragment gives its DocumentDisplayFragment
 * base the quote classes, resources, query, editors and download tasks. To create an invoice, the
 * menu item opens a confirm dialog. The ROT/RUT check then either opens one of two follow-up
 * dialogs or calls createInvoice. createInvoice works on the shared executor, then on the main
 * thread opens InvoiceDisplayActivity, whose result closes this popup. The dialogs call back
 * through their target fragment, which onCreate points again at the live instance.
 */
package au.com.welriza.android.activity.document.quote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.activity.NoteListActivity;
import au.com.welriza.android.activity.PopupActivity;
import au.com.welriza.android.activity.document.DocumentDisplayFragment;
import au.com.welriza.android.activity.document.invoice.InvoiceDisplayActivity;
import au.com.welriza.android.activity.task.DownloadDocumentImageTask;
import au.com.welriza.android.activity.task.DownloadQuoteTask;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.PositionListEvent;
import au.com.welriza.android.model.AppUser;
import au.com.welriza.android.model.Document;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.NoteParent;
import au.com.welriza.android.model.Quote;
import au.com.welriza.android.model.QuoteDetail;
import au.com.welriza.android.util.DialogHelperOld;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.dialog.DialogHelper;
import au.com.welriza.android.util.dialog.SSConfirmDialogFragment;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * The popup's width and height come from the two percent resources returned below.
 */
public class QuoteDisplayActivity extends PopupActivity
{
	protected QuoteDisplayFragment	displayFrag;

	@Override
	protected int getWidthPercentRes()
	{
		return R.integer.document_display_width_percent;
	}

	@Override
	protected int getHeightPercentRes()
	{
		return R.integer.document_display_height_percent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The fragment is looked up first because after recreation the FragmentManager has already
		// re-added it. Adding a new one unconditionally would put a second copy in the same
		// container.
		FragmentManager fm = getSupportFragmentManager();
		displayFrag = (QuoteDisplayFragment) fm.findFragmentById(android.R.id.content);
		if (displayFrag == null)
		{
			displayFrag = new QuoteDisplayFragment();
			// The intent extras become the fragment arguments, so whatever the caller put in the
			// intent reaches the fragment unchanged.
			displayFrag.setArguments(getIntent().getExtras());
			fm.beginTransaction().add(android.R.id.content, displayFrag).commit();
		}
	}

	public static class QuoteDisplayFragment extends DocumentDisplayFragment
	{
		/**
		 * The dialogs are kept in fields so that onCreate can set their target again and their
		 * button callbacks reach this fragment.
		 */
		protected ConfirmCreateInvoiceDialog									confirmCreateInvoiceDialog;
		protected View															invoiceNumberLabelView;
		protected TextView														invoiceNumberView;
		protected TextView														quoteDateView;
		protected TextView														validUntilView;
		protected ConfirmMissingRotRutHeaderInfoBeforeCreateInvoiceDialog		confirmMissingRotRutHeaderInfoBeforeCreateInvoiceDialog;
		protected ConfirmMissingRotRutLineBeforeCreateInvoiceDialog				confirmMissingRotRutLineBeforeCreateInvoiceDialog;
		/**
		 * Registered in onCreate and launched only from createInvoice. Its result closes the
		 * hosting popup.
		 */
		ActivityResultLauncher<Intent> createInvoiceActivityResultLauncher;

		/**
		 * Yes continues to the ROT/RUT check. It relies on the target fragment being a
		 * QuoteDisplayFragment, which setTarget guarantees for dialogs built here.
		 */
		public static class ConfirmCreateInvoiceDialog extends SSConfirmDialogFragment
		{
			@Override
			protected void onPositiveClick()
			{
				((QuoteDisplayFragment) getTargetFragment()).confirmRotRutBeforeCreateInvoice();
				super.onPositiveClick();
			}
		}

		/**
		 * Yes opens the ROT/RUT editor without creating anything. "Later" creates the invoice
		 * anyway. Cancel only dismisses.
		 */
		public static class ConfirmMissingRotRutHeaderInfoBeforeCreateInvoiceDialog extends SSConfirmDialogFragment
		{
			@Override
			protected void onPositiveClick()
			{
				((QuoteDisplayFragment) getTargetFragment()).editRotRutInfo();
				super.onPositiveClick();
			}

			@Override
			protected void onNegativeClick()
			{
				((QuoteDisplayFragment) getTargetFragment()).createInvoice();
				super.onNeutralClick();
			}

			@Override
			protected void onNeutralClick()
			{
				super.onNeutralClick();
			}
		}

		/**
		 * Only the positive button creates the invoice; the negative button, labelled cancel,
		 * keeps the base behaviour.
		 */
		public static class ConfirmMissingRotRutLineBeforeCreateInvoiceDialog extends SSConfirmDialogFragment
		{
			@Override
			protected void onPositiveClick()
			{
				((QuoteDisplayFragment) getTargetFragment()).createInvoice();
				super.onPositiveClick();
			}
		}

		public Quote getQuote()
		{
			return (Quote) getDocument();
		}

		/**
		 * A new set is built on each call. Changes to addresses, quote details, images, settings
		 * or notes are the sync events this screen cares about.
		 */
		@Override
		protected Set<String> getInterestingSyncEvents()
		{
			Set<String> ret = new HashSet<String>();
			ret.add("SyncAddressesChanged");
			ret.add("SyncQuoteDetailsChanged");
			ret.add("SyncImagesChanged");
			ret.add("SyncSettingsChanged");
			ret.add("SyncNotesChanged");
			return ret;
		}

		/**
		 * Selects only detail ids, aliased to _id as cursor adapters require, for the current
		 * quote, oldest first. Example: quote "q7" with detail "d3" being deleted gives: SELECT
		 * <ID> as _id FROM quotedetail where <QUOTE_ID> = "q7" and <ID> <> "d3" order by
		 * <CREATION_DATE>.
		 */
		@Override
		protected String buildQuery()
		{
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT ").append(QuoteDetail.COLUMNS.ID.name).append(" as ").append("_id").append(" FROM ").append("quotedetail").append(" where ").append(QuoteDetail.COLUMNS.QUOTE_ID.name).append(" = \"");
			if (
				getDocument() != null )
			{
				sb.append(getDocument().getId());
			}
			sb.append("\"");

			// Leaving out the detail whose deletion is pending hides its row at once, before the
			// deletion completes. A blank id adds no clause.
			if ( detailBeingDeletedId != null && detailBeingDeletedId.trim().length() > 0 )
			{
				sb.append(" and ").append(QuoteDetail.COLUMNS.ID.name).append(" <> \"").append(detailBeingDeletedId).append("\"");
			}
			sb.append(" order by ").append(QuoteDetail.COLUMNS.CREATION_DATE.name);
			return sb.toString();

		}

		@Override
		protected void confirmDeleteDocumentDetail(String id)
		{
			// A closed quote blocks deletion. deleteDetailCancelled tells the base the pending
			// delete is over so the row is no longer excluded.
			if ( getDocument().getIsClosed() )
			{
				DialogHelper.displayMessage(this, getString(R.string.message_quote_is_closed));
				deleteDetailCancelled(id);
			}
			else
			{
				super.confirmDeleteDocumentDetail(id);
			}
		}

		@Override
		protected Document applyChanges(boolean alertWhenChange)
		{
			Document doc = getDocument();
			// Only a quote without a number yet, i.e. a new one, takes part in the list filter
			// check.
			if ( doc != null && doc.getNumber() == null )
			{
				boolean notExpiredFilter = PreferenceHelper.instance().getBoolean(getActivity(), "QuoteList_" + QuoteListFilterItem.NOT_EXPIRED.getName());
				boolean expiredFilter = PreferenceHelper.instance().getBoolean(getActivity(), "QuoteList_" + QuoteListFilterItem.EXPIRED.getName());
				boolean invoicedFilter = PreferenceHelper.instance().getBoolean(getActivity(), "QuoteList_" + QuoteListFilterItem.INVOICED.getName());

				// The reset happens when not-expired quotes are filtered out but expired or
				// invoiced ones are shown. Example: NOT_EXPIRED false, EXPIRED true resets all
				// three keys. All three false leaves them as they are.
				if ( !notExpiredFilter && (expiredFilter || invoicedFilter) )
				{
					// new quote not being displayed in list - reset filter
					PreferenceHelper.instance().remove(getActivity(), "QuoteList_" + QuoteListFilterItem.NOT_EXPIRED.getName());
					PreferenceHelper.instance().remove(getActivity(), "QuoteList_" + QuoteListFilterItem.EXPIRED.getName());
					PreferenceHelper.instance().remove(getActivity(), "QuoteList_" + QuoteListFilterItem.INVOICED.getName());
				}
			}
			// The filter reset is done before the base applies the changes.
			return super.applyChanges(alertWhenChange);
		}

		@Override
		protected int getDeleteConfirmationMessageRes()
		{
			return 0;
		}

		@Override
		protected int getDeleteConfirmationTitleRes()
		{
			return R.string.title_confirm_delete_quote;
		}

		@Override
		protected int getDocumentType()
		{
			return 1;
		}

		@Override
		protected Class getAddActivityClass()
		{
			return QuoteDisplayActivity.class;
		}

		@Override
		protected Class getEntityClass()
		{
			return Quote.class;
		}

		@Override
		protected Class getDetailEntityClass()
		{
			return QuoteDetail.class;
		}

		@Override
		protected Class getDocumentClass()
		{
			return Quote.class;
		}

		@Override
		public QuoteDetailAdapter createAdapter()
		{
			// The adapter starts with no cursor and flags 0, so it has no rows until a cursor is
			// supplied.
			return new QuoteDetailAdapter(getActivity().getBaseContext(), R.layout.document_detail_row, null, 0);
		}

		protected void confirmCreateInvoice()
		{
			// The dialog is not shown once the activity is finishing. Without a quote nothing
			// happens at all.
			if ( getActivity() != null && !getActivity().isFinishing() )
			{
				if ( getQuote() != null )
				{
					confirmCreateInvoiceDialog = new ConfirmCreateInvoiceDialog();
					confirmCreateInvoiceDialog.setTarget(this);
					confirmCreateInvoiceDialog.setTitle(getString(R.string.title_confirm_create_invoice));
					confirmCreateInvoiceDialog.setMessage(getString(R.string.message_confirm_create_invoice));
					confirmCreateInvoiceDialog.setPositiveText(getString(R.string.action_yes_create));
					confirmCreateInvoiceDialog.show(getParentFragmentManager());
				}
			}
		}

		/**
		 * Decides whether to warn before creating the invoice. The check applies only when the
		 * quote uses ROT/RUT and has no fixed price, where null or any zero counts.
		 */
		protected void confirmRotRutBeforeCreateInvoice()
		{
			boolean requestedRotInfo = false;
			boolean requestedRotInfoForLineItem = false;
			if ( getDocument().getUseRotRut() )
			{
				// compareTo is used instead of equals so that 0.00 and 0 both count as zero. With
				// a fixed price of 1500 the check is skipped and the invoice is created at once.
				if ( getDocument().getFixedPrice() == null || getDocument().getFixedPrice().compareTo(BigDecimal.ZERO) == 0 )
				{
					boolean rotRutDetails = getDocument().countRotRutDetails(getActivity()) > 0;
					boolean rotRutHeader = !SSUtil.empty(getDocument().getRotPersonalId1()) || !SSUtil.empty(getDocument().getRotPersonalId2());
					// Only a mismatch triggers a dialog: detail lines without a personal id, or a
					// personal id without detail lines. Both present, or both absent, goes
					// straight to createInvoice.
					if ( rotRutDetails && !rotRutHeader )
					{
						// there is a ROT/RUT detail line but no header data
						requestedRotInfo = true;
					}
					else if ( !rotRutDetails && rotRutHeader )
					{
						// there is header data but no ROT/RUT detail line
						requestedRotInfoForLineItem = true;
					}
				}
			}

			if ( requestedRotInfo )
			{
				confirmMissingRotRutHeaderBeforeCreateInvoiceInfo();
			}
			else if ( requestedRotInfoForLineItem )
			{
				confirmMissingRotRutLineBeforeCreateInvoiceInfo();
			}
			else
			{
				createInvoice();
			}
		}

		protected void createInvoice()
		{	
			// The quote-to-invoice conversion and sync run on the shared executor. The Handler on
			// the main looper brings the outcome back to the UI thread whatever thread runs this.
			ExecutorService executorService = WelriZaApplication.getInstance().getExecutorService();
			Handler handler = new Handler( Looper.getMainLooper() );
			executorService.execute(new Runnable() {
			    public void run() {
					final Invoice newInvoice = getQuote().createInvoice();
			        //Background work here
					performSync();
			        handler.post(new Runnable() {
			            public void run() {
			                //UI Thread work here
							if ( getActivity() != null && !getActivity().isFinishing() )
							{
								if ( newInvoice != null )
								{
									Intent intent = new Intent();
									intent.setClass(getActivity(), InvoiceDisplayActivity.class);
									// REORDER_TO_FRONT brings an existing InvoiceDisplayActivity
									// forward instead of stacking another. The new invoice's id
									// goes under the same documentId key this screen's arguments
									// use.
									intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
									intent.putExtra("au.com.welriza.android.documentId", newInvoice.getId());
									createInvoiceActivityResultLauncher.launch(intent);
								}
								else
								{
									// A null invoice from Quote.createInvoice is reported as a
									// failed creation.
									DialogHelperOld.displayMessage(getActivity(), getString(R.string.message_invoice_creation_failed));
								}
							}
			            }
			        });		            
			    }
			});
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			// If a dialog field still holds a dialog, its target is pointed at this instance
			// before super runs, so later button clicks reach the live fragment.
			if ( confirmCreateInvoiceDialog != null )
			{
				confirmCreateInvoiceDialog.setTarget(this);
			}
			if ( confirmMissingRotRutHeaderInfoBeforeCreateInvoiceDialog != null )
			{
				confirmMissingRotRutHeaderInfoBeforeCreateInvoiceDialog.setTarget(this);
			}
			if ( confirmMissingRotRutLineBeforeCreateInvoiceDialog != null )
			{
				confirmMissingRotRutLineBeforeCreateInvoiceDialog.setTarget(this);
			}
			// registerForActivityResult has to be called before the fragment is started, which
			// onCreate satisfies.
			createInvoiceActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					// The result code is ignored. Returning from the invoice in any way closes the
					// quote popup, but only when the host is a PopupActivity.
					if ( getActivity() != null && !getActivity().isFinishing() )
					{
						if ( getActivity() instanceof PopupActivity )
						{
							getActivity().finish();
						}
					}
				}
			});
			super.onCreate(savedInstanceState);
		}

		/**
		 * Handles the return from the add or copy screen.
		 */
		@Override
		protected ActivityResultCallback<ActivityResult> getAddActivityCallback() {
			return new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					if ( getActivity() != null && !getActivity().isFinishing() )
					{
						// On cancel, the quote named by documentId is deleted off the main thread.
						// When it was a copy action on a phone, this screen closes too.
						if ( result.getResultCode() == Activity.RESULT_CANCELED )
						{
							if ( result.getData() != null )
							{
								String quoteId = result.getData().getStringExtra("au.com.welriza.android.documentId");
								if ( !TextUtils.isEmpty(quoteId) )
								{
									Quote quote = (Quote) Quote.getEntityForId(getContext(), Quote.class, quoteId);
									if ( quote != null )
									{
					    				ExecutorService executorService = WelriZaApplication.getInstance().getExecutorService();
					    				executorService.execute(new Runnable() {
											public void run() {
												quote.delete(getActivity(), false);
											}
					    				});
									}

									if ( result.getData().getBooleanExtra("isCopyAction", false) && !isTablet() )
									{
										getActivity().finish();
									}
								}
							}
						}
						else if ( result.getResultCode() == Activity.RESULT_OK )
						{
							// On success, the new entity id becomes positionOnEntity. One second
							// later a PositionListEvent carrying it is posted through the list
							// view, then phones close this screen and the balloon tips are
							// offered.
							if ( result.getData() != null )
							{
								final String id = result.getData().getStringExtra("au.com.welriza.android.entityId");
								if ( !SSUtil.empty(id) )
								{
									positionOnEntity = id;
								}
								getListView().postDelayed(new Runnable()
								{
									@Override
									public void run()
									{
										try
										{
											EventHelper.postSticky(new PositionListEvent(id));
										}
										catch (Exception e)
										{
										}
									}
								}, 1000);
							}
							if ( !isTablet() )
							{
								getActivity().finish();
							}
							maybeDisplayBalloonTips();
						}
					}
				}
			};
		}



		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			// Takes the header views from the quote_display layout, so that layout must contain
			// these ids. loadView uses them without null checks.
			View v = super.onCreateView(inflater, container, savedInstanceState);
			invoiceNumberLabelView = v.findViewById(R.id.invoice_number_label);
			invoiceNumberView = (TextView) v.findViewById(R.id.invoice_number);
			quoteDateView = (TextView) v.findViewById(R.id.quote_date);
			validUntilView = (TextView) v.findViewById(R.id.valid_until);
			return v;
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
		{
			inflater.inflate(R.menu.quote_display_menu, menu);
			super.onCreateOptionsMenu(menu, inflater);
		}

		@Override
		protected void showDocumentNotes()
		{
			// Opens the notes list with the parent type QUOTE, this document's id and the quote
			// theme, with a bottom slide animation.
			Intent intent = new Intent();
			intent.setClass(getActivity(), NoteListActivity.class);
			intent.putExtra("au.com.welriza.android.activity.noteParentType", NoteParent.QUOTE.name());
			intent.putExtra("au.com.welriza.android.activity.noteParentId", getDocumentId());
			intent.putExtra("themeName", getThemeName());
			startActivity(intent);
			getActivity().overridePendingTransition(R.animator.bottom_slide_up, R.animator.bottom_slide_down);
		}

		@Override
		protected void updateOptionsMenu()
		{
			// Nothing is done until the menu exists. The base update runs first, then the close
			// item is relabelled for quotes.
			if ( menu != null )
			{
				super.updateOptionsMenu();

				MenuItem item = menu.findItem(R.id.menu_close_document);
				if ( item != null )
				{
					item.setTitle(getString(R.string.menu_action_close_quote));
				}

				final MenuItem createInvoice = menu.findItem(R.id.menu_create_invoice);
				if ( createInvoice != null )
				{
					// The quote's invoice and the user's permission are looked up on the executor.
					// The menu item itself is changed only inside handler posts on the main
					// thread.
					ExecutorService executorService = WelriZaApplication.getInstance().getExecutorService();
					Handler handler = new Handler( Looper.getMainLooper() );
					executorService.execute(new Runnable() {
					    public void run() {
							final Quote quote = getQuote();
							if ( quote != null )
							{
								final Invoice invoice = quote.getInvoice();
								final boolean hasEditInvoicePermission = AppUser.hasPermission(getActivity(), "MAINTAIN_INVOICE");
						        handler.post(new Runnable() {
						            public void run() {
										// The item is visible only with MAINTAIN_INVOICE, a quote
										// that is ready to sync and no linked invoice. Example:
										// permission and ready, but an invoice exists, hides it. A
										// missing quote hides it as well.
										if ( hasEditInvoicePermission )
										{
											createInvoice.setVisible(true);
											if ( quote == null )
											{
												createInvoice.setVisible(false);
											}
											else if ( quote.isReadyToSync() && invoice == null )
											{
												createInvoice.setVisible(true);
											}
											else
											{
												createInvoice.setVisible(false);
											}
										}
										else
										{
											createInvoice.setVisible(false);
										}
						            }
						        });
							}
							else
					        {
					        	handler.post(new Runnable() {
						            public void run() {
										if ( createInvoice != null )
										{
											createInvoice.setVisible(false);
										}
						            }
					        	});
					        }
					    }
					});
				}
			}
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item)
		{
			if ( item.getItemId() == R.id.menu_create_invoice )
			{
				// Starts the chain of confirm dialog, ROT/RUT check and createInvoice; the item is
				// consumed here.
				confirmCreateInvoice();
				return true;
			}
			else
			{
				return super.onOptionsItemSelected(item);
			}
		}

		@Override
		public void loadView()
		{
			if ( getActivity() != null )
			{
				// The base loads first; the quote-only fields are filled after it.
				super.loadView();

				Quote quote = getQuote();
				if ( quote != null )
				{
					// Both invoice views are hidden first so a reload never keeps a stale number.
					// They are shown only for a linked invoice with a number above 0, e.g. 42
					// shows "42", while null or 0 stays hidden.
					invoiceNumberLabelView.setVisibility(View.GONE);
					invoiceNumberView.setVisibility(View.GONE);
					if ( quote.getInvoice() != null && quote.getInvoice().getNumber() != null && quote.getInvoice().getNumber().longValue() > 0 )
					{
						invoiceNumberLabelView.setVisibility(View.VISIBLE);
						invoiceNumberView.setVisibility(View.VISIBLE);
						invoiceNumberView.setText(Long.toString(quote.getInvoice().getNumber().longValue()));
					}
					quoteDateView.setText(SSUtil.formatDate(getActivity(), quote.getQuoteDate()));
					validUntilView.setText(SSUtil.formatDate(getActivity(), quote.getValidUntil()));
				}
			}
		}

		@Override
		protected void downloadDocumentHook()
		{
			// The task is stored in the base field downloadDocumentTask and runs through the
			// parent FragmentManager. The print hook below differs only in its "print" action.
			if ( getActivity() != null && !getActivity().isFinishing() )
			{
				this.downloadDocumentTask = new DownloadQuoteTask();
				this.downloadDocumentTask.setMessage(getString(R.string.progress_retreiving_document));
				this.downloadDocumentTask.setDocumentId(getDocument().getId());
				this.downloadDocumentTask.setActionWhenComplete("preview");
				this.downloadDocumentTask.execute(getParentFragmentManager());
			}
		}

		@Override
		protected void downloadDocumentForPrintHook()
		{
			if ( getActivity() != null && !getActivity().isFinishing() )
			{
				this.downloadDocumentTask = new DownloadQuoteTask();
				this.downloadDocumentTask.setMessage(getString(R.string.progress_retreiving_document));
				this.downloadDocumentTask.setDocumentId(getDocument().getId());
				this.downloadDocumentTask.setActionWhenComplete("print");
				this.downloadDocumentTask.execute(getParentFragmentManager());
			}
		}

		@Override
		protected void downloadDocumentImageHook()
		{
			// Unlike the two hooks above, this one also requires a loaded document before starting
			// the image task.
			if ( getActivity() != null && !getActivity().isFinishing() && getDocument() != null )
			{
				this.downloadDocumentImageTask = new DownloadDocumentImageTask(1, getDocumentId(), false, false);
				this.downloadDocumentImageTask.setMessage(getString(R.string.progress_retreiving_document));
				this.downloadDocumentImageTask.setDocumentId(getDocument().getId());
				this.downloadDocumentImageTask.execute(getParentFragmentManager());
			}
		}

		@Override
		public void reopen(Intent intentWhenComplete, String reopenTagParm, String... reopenParms)
		{
			// Without a quote, reopen does nothing.
			Quote quote = getQuote();
			if ( quote == null )
			{
				return;
			}
			// A quote linked to an invoice cannot be reopened. The message includes the invoice
			// number when it is above 0 and is a general message otherwise. Only an unlinked quote
			// reaches the base reopen.
			if ( quote.getInvoice() != null )
			{
				Long invoiceNumber = quote.getInvoice().getNumber();
				if ( invoiceNumber != null && invoiceNumber.longValue() > 0 )
				{
					DialogHelper.displayMessage(this, getString(R.string.message_quote_is_connected_to_invoice, Long.toString(invoiceNumber.longValue())));
				}
				else
				{
					DialogHelper.displayMessage(this, getString(R.string.message_quote_is_connected_to_an_invoice));
				}
			}
			else
			{
				super.reopen(intentWhenComplete, reopenTagParm, reopenParms);
			}
		}

		@Override
		protected int getReopenDocumentTitleRes()
		{
			return R.string.title_reopen_quote;
		}

		@Override
		protected int getReopenDocumentMessageRes()
		{
			return R.string.message_reopen_quote;
		}

		@Override
		protected Class getEditActivityClass()
		{
			return QuoteDisplayActivity.class;
		}

		@Override
		protected int getLayoutRes()
		{
			return R.layout.quote_display;
		}

		/**
		 * Each editor the base opens for a section of the document is the quote-specific activity
		 * returned here.
		 */
		@Override
		protected Class getEditDateActivityClass()
		{
			return QuoteDateEditActivity.class;
		}

		@Override
		protected Class getEditHeaderActivityClass()
		{
			return QuoteHeaderEditActivity.class;
		}

		@Override
		protected Class getEditCustomerActivityClass()
		{
			return QuoteCustomerEditActivity.class;
		}

		@Override
		protected Class getEditTextActivityClass()
		{
			return QuoteTextEditActivity.class;
		}



		@Override
		protected Class getEditDetailActivityClass()
		{
			return QuoteDetailEditActivity.class;
		}

		@Override
		protected String getThemeName()
		{
			return "quote";
		}

		@Override
		protected Class getEditRotRutActivityClass()
		{
			return QuoteRotRutEditActivity.class;
		}

		protected void confirmMissingRotRutHeaderBeforeCreateInvoiceInfo()
		{
			// Three buttons, matched by the dialog class: yes opens the ROT/RUT editor, "later"
			// creates the invoice anyway, cancel dismisses.
			if ( getActivity() != null && !getActivity().isFinishing() )
			{
				confirmMissingRotRutHeaderInfoBeforeCreateInvoiceDialog = new ConfirmMissingRotRutHeaderInfoBeforeCreateInvoiceDialog();
				confirmMissingRotRutHeaderInfoBeforeCreateInvoiceDialog.setTarget(this);
				confirmMissingRotRutHeaderInfoBeforeCreateInvoiceDialog.setTitle(getString(R.string.title_confirm_missing_rotrut_header_info));
				confirmMissingRotRutHeaderInfoBeforeCreateInvoiceDialog.setMessage(getString(R.string.message_confirm_missing_rotrut_header_info));
				confirmMissingRotRutHeaderInfoBeforeCreateInvoiceDialog.setPositiveText(getString(R.string.action_yes_please));
				confirmMissingRotRutHeaderInfoBeforeCreateInvoiceDialog.setNegativeText(getString(R.string.action_no_i_will_do_that_later));
				confirmMissingRotRutHeaderInfoBeforeCreateInvoiceDialog.setNeutralText(getString(R.string.action_cancel));
				confirmMissingRotRutHeaderInfoBeforeCreateInvoiceDialog.show(getParentFragmentManager());
			}
		}

		protected void confirmMissingRotRutLineBeforeCreateInvoiceInfo()
		{
			if ( getActivity() != null && !getActivity().isFinishing() )
			{
				// The negative button is labelled cancel and the positive one creates the invoice
				// despite the missing ROT/RUT line.
				confirmMissingRotRutLineBeforeCreateInvoiceDialog = new ConfirmMissingRotRutLineBeforeCreateInvoiceDialog();
				confirmMissingRotRutLineBeforeCreateInvoiceDialog.setTarget(this);
				confirmMissingRotRutLineBeforeCreateInvoiceDialog.setTitle(getString(R.string.title_confirm_missing_rotrut_line));
				confirmMissingRotRutLineBeforeCreateInvoiceDialog.setMessage(getString(R.string.message_confirm_missing_rotrut_line_before_create_invoice));
				confirmMissingRotRutLineBeforeCreateInvoiceDialog.setNegativeText(getString(R.string.action_cancel));
				confirmMissingRotRutLineBeforeCreateInvoiceDialog.setPositiveText(getString(R.string.action_yes_create));
				confirmMissingRotRutLineBeforeCreateInvoiceDialog.show(getParentFragmentManager());
			}
		}

		@Override
		protected String getEntityEditPermissionName()
		{
			// The permission name required for editing quotes, separate from the MAINTAIN_INVOICE
			// check used for the create-invoice item.
			return "MAINTAIN_QUOTE";
		}
	}
}
