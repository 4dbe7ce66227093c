/*
 * Shows one invoice in a popup activity whose content is a single InvoiceDisplayFragment, added
 * once and reused after recreation. The fragment extends the generic document display by giving it
 * invoice classes, edit screens, resource ids, a permission name and the SQL for the invoice's
 * detail rows, and by overriding its reopen, delete, add-result and download hooks. loadView and
 * updateOptionsMenu read payment data on the application's shared executor and post the resulting
 * view and menu changes back through a Handler on the main looper. Preview, print, share, email
 * and delete each open a confirmation dialog held in a field, and onCreate points any such dialog
 * back at the fragment. The due date is captured before a customer edit and compared afterwards so
 * a changed due date can be announced, and that captured value survives recreation through the
 * saved instance state.
 */
package au.com.welriza.android.activity.document.invoice;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.activity.NoteListActivity;
import au.com.welriza.android.activity.PopupActivity;
import au.com.welriza.android.activity.dialog.ConfirmUpdateCustomerDialog;
import au.com.welriza.android.activity.document.DocumentDisplayFragment;
import au.com.welriza.android.activity.document.EmailDocumentActivity;
import au.com.welriza.android.activity.task.DownloadDocumentImageTask;
import au.com.welriza.android.activity.task.DownloadInvoiceTask;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.PositionListEvent;
import au.com.welriza.android.model.AppUser;
import au.com.welriza.android.model.Document;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.InvoiceDetail;
import au.com.welriza.android.model.NoteParent;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.model.gateway.EinvoicePlatform;
import au.com.welriza.android.model.gateway.EinvoiceStatus;
import au.com.welriza.android.util.DialogHelperOld;
import au.com.welriza.android.util.FormattingHelper;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.dialog.DialogHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * Popup activity with no layout of its own; its whole content is the invoice fragment, and its
 * size comes from the two integer resources returned by getWidthPercentRes and
 * getHeightPercentRes.
 */
public class InvoiceDisplayActivity extends PopupActivity {

  /**
   * Set in onCreate, either to the fragment the manager restored or to a new one added to
   * android.R.id.content.
   */
  protected InvoiceDisplayFragment displayFrag;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    FragmentManager fragmentManager = getSupportFragmentManager();
    // After a configuration change the fragment manager has already restored the fragment into
    // android.R.id.content, so it is looked up first; adding unconditionally would stack a second
    // copy on top.
    displayFrag =
        (InvoiceDisplayFragment) fragmentManager.findFragmentById(android.R.id.content);

    if (displayFrag == null) {
      displayFrag = new InvoiceDisplayFragment();
      // The activity's intent extras are passed unchanged as the fragment's arguments, so the
      // fragment reads the same keys the activity was started with.
      displayFrag.setArguments(getIntent().getExtras());
      fragmentManager.beginTransaction().add(android.R.id.content, displayFrag).commit();
    }
  }

  @Override
  protected int getWidthPercentRes() {
    return R.integer.document_display_width_percent;
  }

  @Override
  protected int getHeightPercentRes() {
    return R.integer.document_display_height_percent;
  }

  /**
   * Invoice version of the document display fragment: it names the invoice entity, detail entity
   * and edit screens for the base class, and adds payment amounts, due-date tracking, RotRut
   * request details, e-invoice status and invoice-specific menu items and dialogs.
   */
  public static class InvoiceDisplayFragment extends DocumentDisplayFragment {

    /**
     * Header views bound in onCreateView and filled in loadView; loadView first hides most of them
     * and shows each only when its condition holds.
     */
    protected TextView   quoteNumberView;
    protected View       quoteNumberLabelView;
    protected TextView   invoiceDateView;
    protected TextView   dueDateView;
    protected TextView   paidAmountLabelView;
    protected TextView   paidAmountView;
    protected View       amountSeparatorView;
    protected TextView   remainingAmountLabelView;
    protected TextView   remainingAmountView;
    protected TextView   documentValuePaidAmountLabelView;
    protected TextView   documentValuePaidAmountView;
    protected TextView   paymentDateLabelView;
    protected TextView   paymentDateView;

    /**
     * RotRut payment request views; the whole form stays hidden unless the invoice reports a
     * requested payment.
     */
    protected View       rotrutPaymentRequestForm;
    protected TextView   rotrutPaymentRequestedView;
    protected TextView   rotrutPaymentRequestView;
    protected TextView   rotrutPaymentRequestDateView;

    /**
     * E-invoice status block; a tap anywhere on it opens the platform's status screen through
     * showEInvoiceStatus.
     */
    protected View       eInvoiceView;
    protected TextView   eInvoicStatusLabel;
    protected TextView   eInvoicStatusValue;
    protected ImageView eInvoiceStatusIcon;

    /**
     * Due date in epoch milliseconds captured by beforeEditCustomerInfo; null means nothing has
     * been captured yet. newCustomerSelectedHook compares against it, and it is carried across
     * recreation by onSaveInstanceState and onCreate.
     */
    protected Long savedDueDateTime;

    /**
     * Confirmation dialogs created on demand by the hook methods below; each is given this
     * fragment as its target when created and again in onCreate.
     */
    protected ConfirmUpdateCustomerDialog confirmUpdateCustomerDialog;
    protected ConfirmPreviewInvoiceDialog confirmPreviewInvoiceDialog;
    protected ConfirmPrintInvoiceDialog   confirmPrintInvoiceDialog;
    protected ConfirmEmailInvoiceDialog   confirmEmailInvoiceDialog;
    protected ConfirmShareInvoiceDialog   confirmShareInvoiceDialog;
    protected ConfirmDeleteInvoiceDialog  confirmDeleteInvoiceDialog;

    /**
     * Casts the base class's document; a null document gives null, so callers check the result
     * before use.
     */
    public Invoice getInvoice() {
      return (Invoice) getDocument();
    }

    @Override
    protected Set<String> getInterestingSyncEvents() {
      // A fresh set on every call, listing the sync event names this fragment declares interest in
      // to the base class.
      Set<String> eventNames = new HashSet<String>();

      eventNames.add("SyncAddressesChanged");
      eventNames.add("SyncInvoiceDetailsChanged");
      eventNames.add("SyncImagesChanged");
      eventNames.add("SyncSettingsChanged");
      eventNames.add("SyncPaymentsChanged");
      eventNames.add("SyncNotesChanged");

      return eventNames;
    }

    @Override
    protected String buildQuery() {
      // Builds the detail-row query. For document id A1 while detail D7 is being deleted, the
      // result is SELECT <ID> as _id FROM invoicedetail where <INVOICE_ID> = "A1" and <ID> <> "D7"
      // order by <CREATION_DATE>, where the bracketed names are the InvoiceDetail column names.
      // Aliasing the id as _id gives the cursor the column name Android cursor adapters require.
      StringBuilder result = new StringBuilder();

      result.append("SELECT ")
            .append(InvoiceDetail.COLUMNS.ID.name)
            .append(" as _id FROM invoicedetail where ")
            .append(InvoiceDetail.COLUMNS.INVOICE_ID.name)
            .append(" = \"");

      // Without a document no id is written, and the opening quote is closed immediately by the
      // next append.
      if (this.getDocument() != null) {
        result.append(this.getDocument().getId());
      }

      result.append("\"");

      // Filters out the detail currently being deleted so its row drops out of the list while
      // detailBeingDeletedId is set; a null, empty or whitespace-only id adds no filter.
      if (detailBeingDeletedId != null && detailBeingDeletedId.trim().length() > 0) {
        result.append(" and ").append(InvoiceDetail.COLUMNS.ID.name)
              .append(" <> \"")
              .append(detailBeingDeletedId)
              .append("\"");
      }

      // SQL ordering is ascending by default, so details are listed oldest first by creation date.
      result.append(" order by ").append(InvoiceDetail.COLUMNS.CREATION_DATE.name);

      return result.toString();
    }

    @Override
    protected void confirmReopenDocument(
        Intent target,
        String actionWhenComplete,
        String... actionParams) {
      // With no document loaded there is nothing to reopen, so neither the e-invoice check nor the
      // base flow runs.
      if (this.getDocument() == null) {
        return;
      }

      // An invoice with an e-invoice platform whose status is neither null nor NOT_SENT cannot
      // be reopened; the user only sees an information message and the base reopen flow is never
      // entered.
      if (this.getInvoice().getEinvoicePlatform() != null
          && this.getInvoice().getEinvoiceStatus() != null
          && this.getInvoice().getEinvoiceStatus() != EinvoiceStatus.NOT_SENT) {
        String message = this.getActivity().getString(
            R.string.message_com_ss_welriza_invoice_iseinvoice,
            this.getInvoice().getNumber() + "");

        // The click listener is empty, so acknowledging the message performs no further action and
        // the reopen request simply ends.
        DialogHelperOld.displayMessage(
            this.getActivity(),
            message,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
              }
            });
        return;
      }

      super.confirmReopenDocument(target, actionWhenComplete, actionParams);
    }

    /**
     * A detail of a closed invoice cannot be deleted: the user is told the invoice is closed and
     * the request is reported to deleteDetailCancelled with the same id, so the base class sees
     * the delete as cancelled rather than pending.
     */
    @Override
    protected void confirmDeleteDocumentDetail(String id) {
      if (this.getDocument().getIsClosed()) {
        DialogHelper.displayMessage(
            this,
            getString(R.string.message_invoice_is_closed));
        this.deleteDetailCancelled(id);
        return;
      }

      super.confirmDeleteDocumentDetail(id);
    }

    /**
     * Opens the payments list for this invoice with a slide-up transition; the invoice id travels
     * under the invoiceId extra key that the payments screen reads.
     */
    protected void editPayments() {
      Intent target = new Intent();
      target.setClass(getActivity(), InvoicePaymentsListActivity.class);
      target.putExtra("au.com.welriza.android.activity.invoiceId", this.getDocumentId());
      this.startActivity(target);
      this.getActivity().overridePendingTransition(
          R.animator.bottom_slide_up,
          R.animator.bottom_slide_down);
    }

    /**
     * Captures the current due date before the customer edit begins so newCustomerSelectedHook can
     * detect a change caused by picking a new customer. When the invoice or its due date is null
     * the field is left as it was, possibly holding an earlier value.
     */
    @Override
    protected void beforeEditCustomerInfo() {
      super.beforeEditCustomerInfo();

      if (this.getInvoice() != null && this.getInvoice().getDueDate() != null) {
        this.savedDueDateTime = this.getInvoice().getDueDate().getTime();
      }
    }

    @Override
    protected void newCustomerSelectedHook() {
      // Nothing is announced when the invoice or its new due date is null.
      if (this.getInvoice() != null && this.getInvoice().getDueDate() != null) {
        long newDueDateTime = this.getInvoice().getDueDate().getTime();

        // A toast is shown when there is no captured baseline or the milliseconds differ. Example:
        // captured 1700000000000 and new 1700000000000 gives no toast; captured null gives a toast
        // showing the new date.
        if (savedDueDateTime == null || newDueDateTime != savedDueDateTime) {
          // The date is formatted with the device's locale date format, so the toast matches how
          // dates look elsewhere on the device.
          String dueDateValue = DateFormat.getDateFormat(getActivity()).format(new Date(newDueDateTime));
          String updateMessage = this.getString(
              R.string.message_invoice_due_date_updated,
              dueDateValue);

          // The toast itself is skipped if the activity is gone or finishing by the time the hook
          // runs.
          if (getActivity() != null && !getActivity().isFinishing()) {
            Toast.makeText(this.getActivity(), updateMessage, Toast.LENGTH_LONG)
                 .show();
          }
        }
      }
    }

    @Override
    protected Document applyChanges(boolean forceSync) {
      // The filter reset below applies only to an invoice that has no number yet; numbered
      // invoices go straight to the base applyChanges.
      Document document = this.getDocument();

      if (document != null && document.getNumber() == null) {
        boolean overdueFilterSelected =
            PreferenceHelper.instance()
                               .getBoolean(
                                   this.getActivity(),
                                   "InvoiceList_" + InvoiceListFilterItem.OVERDUE.getName());
        boolean unpaidFilterSelected =
            PreferenceHelper.instance()
                               .getBoolean(
                                   this.getActivity(),
                                   "InvoiceList_" + InvoiceListFilterItem.UNPAID.getName());
        boolean paidFilterSelected =
            PreferenceHelper.instance()
                               .getBoolean(
                                   this.getActivity(),
                                   "InvoiceList_" + InvoiceListFilterItem.PAID.getName());
        boolean partiallyPaidFilterSelected =
            PreferenceHelper.instance()
                               .getBoolean(
                                   this.getActivity(),
                                   "InvoiceList_" + InvoiceListFilterItem.PART_PAID.getName());

        // The four invoice-list filter flags are all removed only when the unpaid filter is off
        // and at least one of overdue, paid or part-paid is on. Example: overdue true, unpaid
        // false clears all four; unpaid true, or all four false, leaves them untouched.
        if (!unpaidFilterSelected
            && (overdueFilterSelected
                || paidFilterSelected
                || partiallyPaidFilterSelected)) {
          PreferenceHelper.instance()
                             .remove(
                                 this.getActivity(),
                                 "InvoiceList_" + InvoiceListFilterItem.OVERDUE.getName());
          PreferenceHelper.instance()
                             .remove(
                                 this.getActivity(),
                                 "InvoiceList_" + InvoiceListFilterItem.UNPAID.getName());
          PreferenceHelper.instance()
                             .remove(
                                 this.getActivity(),
                                 "InvoiceList_" + InvoiceListFilterItem.PAID.getName());
          PreferenceHelper.instance()
                             .remove(
                                 this.getActivity(),
                                 "InvoiceList_" + InvoiceListFilterItem.PART_PAID.getName());
        }
      }

      // The base class performs the actual save and optional sync, after any filter preferences
      // have been cleared.
      return super.applyChanges(forceSync);
    }

    /**
     * Adding an invoice opens this same activity, as does editing one through
     * getEditActivityClass.
     */
    @Override
    protected Class getAddActivityClass() {
      return InvoiceDisplayActivity.class;
    }

    @Override
    protected Class getEntityClass() {
      return Invoice.class;
    }

    @Override
    protected Class getDetailEntityClass() {
      return InvoiceDetail.class;
    }

    @Override
    protected Class getDocumentClass() {
      return Invoice.class;
    }

    /**
     * Each detail row uses the document_detail_row layout, and the adapter is built on the
     * activity's base context.
     */
    @Override
    public InvoiceDetailAdapter createAdapter() {
      return new InvoiceDetailAdapter(
          getActivity().getBaseContext(),
          R.layout.document_detail_row,
          null,
          0);
    }

    @Override
    public void onResume() {
      // The held document is cleared and the menu refreshed before the base resume runs;
      // updateOptionsMenu reads getInvoice on a background thread, so it sees whatever document
      // the base provides after this reset.
      this.document = null;
      this.updateOptionsMenu();
      super.onResume();
    }

    @Override
    public void onCreate(Bundle inState) {
      if (inState != null) {
        // Bundle.getLong returns 0 when the key is absent, so after restoring a state where no due
        // date was saved this field becomes 0 rather than null.
        this.savedDueDateTime = inState.getLong("savedDueDateTime");
      }

      // Any dialog already held in a field is pointed at this fragment again before the base
      // onCreate runs, so its callbacks reach the current instance.
      if (this.confirmUpdateCustomerDialog != null) {
        this.confirmUpdateCustomerDialog.setTarget(this);
      }

      if (this.confirmPreviewInvoiceDialog != null) {
        this.confirmPreviewInvoiceDialog.setTarget(this);
      }

      if (this.confirmPrintInvoiceDialog != null) {
        this.confirmPrintInvoiceDialog.setTarget(this);
      }

      if (this.confirmEmailInvoiceDialog != null) {
        this.confirmEmailInvoiceDialog.setTarget(this);
      }

      if (this.confirmShareInvoiceDialog != null) {
        this.confirmShareInvoiceDialog.setTarget(this);
      }

      if (this.confirmDeleteInvoiceDialog != null) {
        this.confirmDeleteInvoiceDialog.setTarget(this);
      }

      super.onCreate(inState);
    }

    @Override
    protected ActivityResultCallback<ActivityResult> getAddActivityCallback() {
      // Handles the result of the add screen started by the base class.
      return new ActivityResultCallback<ActivityResult>() {

        @Override
        public void onActivityResult(ActivityResult result) {
          // A result delivered after the activity has gone or begun finishing is ignored, because
          // every branch below needs the activity.
          if (InvoiceDisplayFragment.this.getActivity() == null
              || InvoiceDisplayFragment.this.getActivity().isFinishing()) {
            return;
          }

          // A cancelled add may still send back the id of a document it created; that document is
          // loaded and deleted so it does not remain stored.
          if (result.getResultCode() == PopupActivity.RESULT_CANCELED) {
            if (result.getData() != null) {
              String tempDocId =
                  result.getData().getStringExtra("au.com.welriza.android.documentId");

              if (!TextUtils.isEmpty(tempDocId)) {
                final Invoice tempDoc = (Invoice) Invoice.getEntityForId(
                    InvoiceDisplayFragment.this.getContext(),
                    Invoice.class,
                    tempDocId);

                // Discard the document left behind by the cancelled add
                if (tempDoc != null) {
                  // Deletion runs on the application's shared executor to keep database work off
                  // the main thread.
                  ExecutorService bgThread =
                      WelriZaApplication.getInstance().getExecutorService();
                  bgThread.execute(
                      new Runnable() {
                        public void run() {
                          tempDoc.delete(InvoiceDisplayFragment.this.getActivity(), false);
                        }
                      });
                }

                // A cancelled copy on a phone also closes this display; on a tablet the display
                // stays open.
                boolean isCopyAction =
                    result.getData().getBooleanExtra("isCopyAction", false);
                if (isCopyAction && !InvoiceDisplayFragment.this.isTablet()) {
                  InvoiceDisplayFragment.this.getActivity().finish();
                  return;
                }
              }
            }
          } else if (result.getResultCode() == PopupActivity.RESULT_OK) {
            if (result.getData() != null) {
              // A successful add returns the new entity's id, which is stored in positionOnEntity
              // for the base class to scroll to.
              final String id =
                  result.getData().getStringExtra("au.com.welriza.android.entityId");

              if (!SSUtil.empty(id)) {
                InvoiceDisplayFragment.this.positionOnEntity = id;

                // The sticky PositionListEvent is posted after a one-second delay through the list
                // view's message queue; any exception while posting is swallowed, so positioning
                // may silently not happen.
                InvoiceDisplayFragment.this.getListView().postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    try {
                      EventHelper.postSticky(new PositionListEvent(id));
                    } catch (Exception e) {
                      // Fail silently
                    }
                  }
                }, 1000);
              }
            }

            // On a phone this display closes after a successful add, while a tablet keeps it open.
            if (!InvoiceDisplayFragment.this.isTablet()) {
              InvoiceDisplayFragment.this.getActivity().finish();
            }

            // Runs whether or not the activity was just asked to finish on a phone.
            InvoiceDisplayFragment.this.maybeDisplayBalloonTips();
          }
        }
      };
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState) {
      // The base class inflates the layout and binds the shared document views first; the
      // invoice-specific views are then found in the same root.
      View result = super.onCreateView(inflater, container, savedInstanceState);

      this.quoteNumberLabelView = result.findViewById(R.id.quote_number_label);
      this.quoteNumberView = (TextView) result.findViewById(R.id.quote_number);

      this.invoiceDateView = (TextView) result.findViewById(R.id.invoice_date);
      this.dueDateView = (TextView) result.findViewById(R.id.due_date);
      this.paymentDateLabelView = (TextView) result.findViewById(R.id.payment_date_label);
      this.paymentDateView = (TextView) result.findViewById(R.id.payment_date);

      this.rotrutPaymentRequestForm = result.findViewById(R.id.rotrut_payment_request_form);
      this.rotrutPaymentRequestedView =
          (TextView) result.findViewById(R.id.rotrut_payment_requested);
      this.rotrutPaymentRequestView = (TextView) result.findViewById(R.id.rotrut_payment_request);
      this.rotrutPaymentRequestDateView =
          (TextView) result.findViewById(R.id.rotrut_payment_request_date);

      this.paidAmountLabelView = (TextView) result.findViewById(R.id.paid_amount_label);
      this.paidAmountView = (TextView) result.findViewById(R.id.paid_amount);
      this.amountSeparatorView = result.findViewById(R.id.amount_separator);
      this.remainingAmountLabelView = (TextView) result.findViewById(R.id.remaining_amount_label);
      this.remainingAmountView = (TextView) result.findViewById(R.id.remaining_amount);
      this.documentValuePaidAmountLabelView = (TextView) result.findViewById(R.id.document_value_paid_amount_label);
      this.documentValuePaidAmountView = (TextView) result.findViewById(R.id.document_value_paid_amount);

      this.eInvoiceView = result.findViewById(R.id.einvoice_form);
      // The whole e-invoice block is clickable, not just its icon or value.
      this.eInvoiceView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          InvoiceDisplayFragment.this.showEInvoiceStatus();
        }
      });

      this.eInvoicStatusLabel = (TextView) result.findViewById(R.id.einvoice_value_label);
      this.eInvoicStatusValue = (TextView) result.findViewById(R.id.einvoice_value);
      this.eInvoiceStatusIcon = (ImageView) result.findViewById(R.id.invoice_status_icon);

      return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      // The invoice menu is inflated before calling the base, so its items already exist when the
      // base code adds to or adjusts the menu.
      inflater.inflate(R.menu.invoice_display_menu, menu);

      super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected void showDocumentNotes() {
      // No notes screen is started once the activity is gone or finishing.
      if (getActivity() == null || getActivity().isFinishing()) {
        return;
      }

      Intent target = new Intent();
      target.setClass(getActivity(), NoteListActivity.class);
      // Notes are scoped by the INVOICE parent type and this document's id, and the notes screen
      // is themed as an invoice.
      target.putExtra("au.com.welriza.android.activity.noteParentType", NoteParent.INVOICE.name());
      target.putExtra("au.com.welriza.android.activity.noteParentId", this.getDocumentId());
      target.putExtra("themeName", "invoice");
      this.startActivity(target);
      this.getActivity().overridePendingTransition(
          R.animator.bottom_slide_up,
          R.animator.bottom_slide_down);
    }

    /**
     * Opens the e-invoice status screen chosen by the tenant's platform. Each missing step
     * (activity finishing, no tenant, no resolved platform, no status class) ends the method
     * silently without any message.
     */
    protected void showEInvoiceStatus() {
      if (getActivity() == null || getActivity().isFinishing()) {
        return;
      }

      Tenant tenant = Tenant.getTenant(getActivity());
      if (tenant == null) {
        return;
      }

      EinvoicePlatform platform = EinvoicePlatform.resolve(tenant);
      // The status screen class is supplied by the platform itself, so different platforms can
      // open different activities.
      Class displayClass = (platform != null ? platform.getStatusClass() : null);
      if (displayClass == null) {
        return;
      }

      Intent target = new Intent();
      target.setClass(getActivity(), displayClass);
      target.putExtra("au.com.welriza.android.activity.einvoiceParentId", this.getDocumentId());
      target.putExtra("themeName", "invoice");
      this.startActivity(target);
      this.getActivity().overridePendingTransition(
          R.animator.bottom_slide_up,
          R.animator.bottom_slide_down);
    }

    @Override
    protected void updateOptionsMenu() {
      // Before onCreateOptionsMenu has run there is no menu, so the update is skipped; onResume
      // calls this early, and it must tolerate that.
      if (menu == null) {
        return;
      }

      super.updateOptionsMenu();

      // The generic close action is retitled for invoices.
      MenuItem closeItem = menu.findItem(R.id.menu_close_document);
      if (closeItem != null) {
        closeItem.setTitle(getString(R.string.menu_action_close_invoice));
      }

      // Items are looked up on the calling thread; the background task only reads invoice data,
      // and all visibility and title changes are posted back to the main thread.
      final MenuItem deleteItem = menu.findItem(R.id.menu_delete);
      final MenuItem eInvoiceStatusItem = menu.findItem(R.id.menu_einvoice);
      final MenuItem paymentsItem = menu.findItem(R.id.menu_payments);
      final MenuItem paymentsSubmenu = menu.findItem(R.id.submenu_payments);
      final MenuItem fullyPaidItem = menu.findItem(R.id.menu_mark_as_fully_paid);

      ExecutorService bg = WelriZaApplication.getInstance().getExecutorService();
      final Handler h = new Handler(Looper.getMainLooper());
      bg.execute(new Runnable() {
        @Override
        public void run() {
          final Invoice sourceInvoice = getInvoice();

          if (sourceInvoice != null) {
            // The permission check, fully-paid flag and payable amount are read in the background
            // because they may hit storage; only their results are captured for the main-thread
            // runnable.
            final boolean hasEditPermission =
                AppUser.hasPermission(
                    InvoiceDisplayFragment.this.getActivity(),
                    InvoiceDisplayFragment.this.getEntityEditPermissionName());

            final boolean alreadyFullyPaid = sourceInvoice.getIsFullyPaid();
            final BigDecimal payableAmount = sourceInvoice.getPayableAmount();

            h.post(new Runnable() {
              @Override
              public void run() {
                if (paymentsItem != null) {
                  // The payments item is shown only once the invoice is ready to sync.
                  paymentsItem.setVisible(sourceInvoice.isReadyToSync());
                }

                if (fullyPaidItem != null) {
                  if (InvoiceDisplayFragment.this.getDocument() == null
                      || !hasEditPermission) {
                    fullyPaidItem.setVisible(false);
                  } else {
                    // Mark-as-fully-paid needs edit permission, a sync-ready invoice, a non-zero
                    // payable amount and an invoice not already fully paid. Example: payable
                    // 150.00 and not fully paid shows it; payable 0.00 hides it even if unpaid.
                    fullyPaidItem.setVisible(
                        getInvoice().isReadyToSync() && payableAmount.compareTo(BigDecimal.ZERO) != 0
                            && !alreadyFullyPaid);
                  }
                }

                // The payments submenu is hidden only when the payments item exists and is hidden
                // and the fully-paid item is missing or hidden; every other combination shows it.
                if (paymentsItem != null && !paymentsItem.isVisible()
                    && (fullyPaidItem == null || !fullyPaidItem.isVisible())) {
                  paymentsSubmenu.setVisible(false);
                } else {
                  paymentsSubmenu.setVisible(true);
                }

                Tenant tenant = Tenant.getTenant(getActivity());
                // The e-invoice item is hidden unless the invoice uses e-invoicing with outbound
                // sending enabled; the rest of the block is then skipped.
                if (!sourceInvoice.useEinvoice() || !sourceInvoice.getEinvoiceOutboundEnabled()) {
                  eInvoiceStatusItem.setVisible(false);
                  return;
                }

                // A null e-invoice status counts as NOT_SENT, matching loadView.
                EinvoiceStatus eInvoiceStatus =
                    (getInvoice().getEinvoiceStatus() != null
                        ? getInvoice().getEinvoiceStatus()
                        : EinvoiceStatus.NOT_SENT);

                // Once an e-invoice has left the NOT_SENT state, delete is hidden; this block
                // never makes it visible again.
                if (!eInvoiceStatus.equals(EinvoiceStatus.NOT_SENT)) {
                  deleteItem.setVisible(false);
                }

                EinvoicePlatform einvoicePlatform = (tenant != null
                    ? tenant.getEinvoicePlatform()
                    : null);
                // If the activity went away while the background work ran, the title is blanked
                // instead of resolved, because resource lookups need the activity.
                if (getActivity() == null || getActivity().isFinishing()) {
                  eInvoiceStatusItem.setTitle("");
                  return;
                }

                // The title comes from the platform's own string key when a platform is
                // configured, falling back to the generic e-invoice status label when that key
                // cannot be resolved.
                String title = (einvoicePlatform != null
                    ? SSUtil.getStringResourceOrDefault(
                        getActivity(),
                        einvoicePlatform.lblEinvoiceStatusKey(),
                        R.string.lbl_einvoice_status)
                    : getString(R.string.lbl_einvoice_status));
                eInvoiceStatusItem.setTitle(title);
              }
            });

            return;
          }

          // With no invoice loaded, both the payments submenu and the e-invoice item are hidden.
          h.post(new Runnable() {
            @Override
            public void run() {
              if (paymentsSubmenu != null) {
                paymentsSubmenu.setVisible(false);
              }

              if (eInvoiceStatusItem != null) {
                eInvoiceStatusItem.setVisible(false);
              }
            }
          });
        }
      });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      // Handles the three invoice-only items; every other item falls through to the base class.
      int itemId = item.getItemId();

      if (itemId == R.id.menu_payments) {
        this.editPayments();
        return true;
      }

      if (itemId == R.id.menu_mark_as_fully_paid) {
        this.markFullyPaid();
        return true;
      }

      if (itemId == R.id.menu_einvoice) {
        this.showEInvoiceStatus();
        return true;
      }

      return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
      // The captured due date is saved only while the invoice still has a due date and a value was
      // captured; otherwise nothing is written and onCreate later reads 0 from the bundle.
      if (this.getInvoice() != null
          && this.getInvoice().getDueDate() != null
          && this.savedDueDateTime != null) {
        outState.putLong("savedDueDateTime", savedDueDateTime);
      }

      super.onSaveInstanceState(outState);
    }

    /**
     * Marks the invoice fully paid on the shared executor. A sync is started only when
     * markAsFullyPaid reports a change and the invoice is ready to sync, so repeating the action
     * on a paid invoice triggers no sync.
     */
    protected void markFullyPaid() {
      ExecutorService bgThread = WelriZaApplication.getInstance().getExecutorService();
      bgThread.execute(
          new Runnable() {
            public void run() {
              Invoice invoice = getInvoice();

              if (invoice == null) {
                return;
              }

              boolean modified = invoice.markAsFullyPaid(InvoiceDisplayFragment.this.getActivity());

              if (modified && invoice.isReadyToSync()) {
                InvoiceDisplayFragment.this.performSync();
              }
            }
          });
    }

    @Override
    public void loadData() {
      super.loadData();

      Invoice inv = this.getInvoice();
      if (inv == null) {
        return;
      }

      inv.getRemainingAmount();
    }

    @Override
    public void loadView() {
      // Without an activity nothing is drawn, not even the base views.
      if (getActivity() == null) {
        return;
      }

      super.loadView();

      final Invoice inv = this.getInvoice();
      if (inv == null) {
        return;
      }

      // The quote number row appears only when the invoice came from a quote whose number is
      // greater than zero; otherwise it stays hidden.
      quoteNumberLabelView.setVisibility(View.GONE);
      quoteNumberView.setVisibility(View.GONE);

      if (inv.getQuote() != null
          && inv.getQuote().getNumber() != null
          && inv.getQuote().getNumber() > 0) {
        quoteNumberLabelView.setVisibility(View.VISIBLE);
        quoteNumberView.setVisibility(View.VISIBLE);

        quoteNumberView.setText(Long.toString(inv.getQuote().getNumber()));
      }

      // Every payment view is hidden first so that one of the two branches below decides what is
      // shown, with no visibility left over from an earlier load.
      paidAmountLabelView.setVisibility(View.GONE);
      paidAmountView.setVisibility(View.GONE);
      amountSeparatorView.setVisibility(View.GONE);
      remainingAmountLabelView.setVisibility(View.GONE);
      remainingAmountView.setVisibility(View.GONE);
      documentValuePaidAmountLabelView.setVisibility(View.GONE);
      documentValuePaidAmountView.setVisibility(View.GONE);

      // A closed invoice, or a user without edit permission, sees the paid and remaining amounts.
      // Everyone else sees only the document-value paid amount, and only when something has been
      // paid.
      if (inv.getIsClosed()
          || (getEntityEditPermissionName() != null
          && !AppUser.hasPermission(getActivity(), getEntityEditPermissionName()))) {
        paidAmountView.setText(FormattingHelper.instance().formatCurrency(getInvoice().getPaidAmount(), false));

        paidAmountLabelView.setVisibility(View.VISIBLE);
        paidAmountView.setVisibility(View.VISIBLE);
        remainingAmountView.setText(FormattingHelper.instance().formatCurrency(inv.getRemainingAmount(), false));
        amountSeparatorView.setVisibility(View.VISIBLE);
        remainingAmountLabelView.setVisibility(View.VISIBLE);
        remainingAmountView.setVisibility(View.VISIBLE);
      } else {
        if (getInvoice().getPaidAmount().compareTo(BigDecimal.ZERO) != 0) {
          // The one-argument formatting is used when the payable amount is a whole number, the
          // two-argument form otherwise. Example: payable 200.00 takes the one-argument form;
          // payable 199.50 takes the form with false.
          boolean willShowWholeDollarsOnly = SSUtil.isIntegerValue(getInvoice().getPayableAmount());

          if (willShowWholeDollarsOnly) {
            this.documentValuePaidAmountView.setText(FormattingHelper.instance().formatCurrency(getInvoice().getPaidAmount()));
          } else {
            this.documentValuePaidAmountView.setText(FormattingHelper.instance().formatCurrency(getInvoice().getPaidAmount(), false));
          }


          this.documentValuePaidAmountLabelView.setVisibility(View.VISIBLE);
          this.documentValuePaidAmountView.setVisibility(View.VISIBLE);
        }
      }

      invoiceDateView.setText(SSUtil.formatDate(getActivity(), inv.getInvoiceDate()));
      dueDateView.setText(SSUtil.formatDate(getActivity(), inv.getDueDate()));

      // The payment date row starts hidden and is shown later by the background task, only when a
      // latest payment date exists.
      paymentDateLabelView.setVisibility(View.GONE);
      paymentDateView.setVisibility(View.GONE);

      // The RotRut form is shown with the request number and date only when a payment request is
      // recorded.
      if (!inv.getRotRutPaymentRequested()) {
        rotrutPaymentRequestForm.setVisibility(View.GONE);
      } else {
        rotrutPaymentRequestView.setText(inv.getRotRutPaymentRequestNumber());
        rotrutPaymentRequestDateView.setText(
            SSUtil.formatDate(getActivity(), inv.getRotRutPaymentRequestedDate()));

        rotrutPaymentRequestForm.setVisibility(View.VISIBLE);
      }

      // The e-invoice block is shown only for a numbered invoice that uses e-invoicing with
      // outbound sending enabled.
      eInvoiceView.setVisibility(View.GONE);
      if (getInvoice().useEinvoice()
          && getInvoice().getNumber() != null
          && getInvoice().getEinvoiceOutboundEnabled()) {
        eInvoiceView.setVisibility(View.VISIBLE);
        Tenant tenant = Tenant.getTenant(getActivity());
        EinvoicePlatform einvoicePlatform = (tenant != null
            ? tenant.getEinvoicePlatform()
            : null);
        String title = (einvoicePlatform != null
            ? SSUtil.getStringResourceOrDefault(
                getActivity(),
                einvoicePlatform.lblEinvoiceStatusKey(),
                R.string.lbl_einvoice_status)
            : getString(R.string.lbl_einvoice_status));

        eInvoicStatusLabel.setText(title);

        // A null status is drawn as NOT_SENT; within that state a recorded e-invoice error
        // switches the icon to red and the text to the alert colour.
        EinvoiceStatus status = (getInvoice().getEinvoiceStatus() != null
            ? getInvoice().getEinvoiceStatus()
            : EinvoiceStatus.NOT_SENT);
        // SENDING and SENT only set icon and text, while CANCELLING and CANCELLED also apply the
        // alert text colour.
        switch (status) {
          case NOT_SENT:
            boolean hasError = getInvoice().hasEinvoiceError();
            if (hasError) {
              eInvoiceStatusIcon.setImageResource(R.drawable.document_red);
              eInvoicStatusValue.setTextColor(
                  getResources().getColor(R.color.document_status_alert_color));
            } else {
              eInvoiceStatusIcon.setImageResource(R.drawable.document_blue);
            }
            eInvoicStatusValue.setText(R.string.einvoice_status_not_sent);
            break;
          case SENDING:
            eInvoiceStatusIcon.setImageResource(R.drawable.document_sending_blue);
            eInvoicStatusValue.setText(R.string.einvoice_status_sending);
            break;
          case SENT:
            eInvoiceStatusIcon.setImageResource(R.drawable.document_lock_green);
            eInvoicStatusValue.setText(R.string.einvoice_status_sent);
            break;
          case CANCELLING:
            eInvoiceStatusIcon.setImageResource(R.drawable.document_sending_red);
            eInvoicStatusValue.setText(R.string.einvoice_status_cancelling);
            eInvoicStatusValue.setTextColor(
                getResources().getColor(R.color.document_status_alert_color));
            break;
          case CANCELLED:
            eInvoiceStatusIcon.setImageResource(R.drawable.document_lock_red);
            eInvoicStatusValue.setText(R.string.einvoice_status_cancelled);
            eInvoicStatusValue.setTextColor(
                getResources().getColor(R.color.document_status_alert_color));
            break;
        }
      }

      // The latest payment date is read on the shared executor; the payment date views are changed
      // only through a runnable posted to the main looper.
      ExecutorService bg = WelriZaApplication.getInstance().getExecutorService();
      final Handler h = new Handler(Looper.getMainLooper());
      bg.execute(
          new Runnable() {
            public void run() {
              final Date latestPaymentDate = inv.getLatestPaymentDate();

              if (latestPaymentDate != null) {
                h.post(
                    new Runnable() {
                      public void run() {
                        InvoiceDisplayFragment.this.paymentDateLabelView.setVisibility(View.VISIBLE);
                        InvoiceDisplayFragment.this.paymentDateView.setVisibility(View.VISIBLE);
                        InvoiceDisplayFragment.this.paymentDateView.setText(
                            SSUtil.formatDate(InvoiceDisplayFragment.this.getActivity(), latestPaymentDate));
                      }
                    });
              }
            }
          });
    }

    @Override
    protected void downloadDocumentHook() {
      // Each download hook opens a confirmation dialog instead of downloading directly; nothing is
      // shown once the activity is gone or finishing.
      if (getActivity() == null || getActivity().isFinishing()) {
        return;
      }

      // A new dialog is built each time and kept in its field so onCreate can point it at this
      // fragment again.
      confirmPreviewInvoiceDialog = new ConfirmPreviewInvoiceDialog();
      confirmPreviewInvoiceDialog.setTarget(this);
      confirmPreviewInvoiceDialog.setTitle(getString(R.string.title_preview_invoice));
      confirmPreviewInvoiceDialog.setPositiveText(getString(R.string.action_ok));

      confirmPreviewInvoiceDialog.show(this.getParentFragmentManager());
    }

    @Override
    protected void downloadDocumentForPrintHook() {
      if (getActivity() == null || getActivity().isFinishing()) {
        return;
      }

      confirmPrintInvoiceDialog = new ConfirmPrintInvoiceDialog();
      confirmPrintInvoiceDialog.setTarget(this);
      confirmPrintInvoiceDialog.setTitle(getString(R.string.title_print_invoice));
      confirmPrintInvoiceDialog.setPositiveText(getString(R.string.action_ok));

      confirmPrintInvoiceDialog.show(this.getParentFragmentManager());
    }

    @Override
    protected void downloadDocumentImageHook() {
      // Sharing also requires an invoice, since the dialog is given its fully-paid and overdue
      // flags.
      if (getActivity() == null || getActivity().isFinishing() || getInvoice() == null) {
        return;
      }

      confirmShareInvoiceDialog = new ConfirmShareInvoiceDialog();
      confirmShareInvoiceDialog.setTarget(this);
      // Both flags are passed to the share dialog before it is shown.
      confirmShareInvoiceDialog.setInvoiceFullyPaid(getInvoice().getIsFullyPaid());
      if (getInvoice() != null && getInvoice().getIsOverdue()) {
        confirmShareInvoiceDialog.setInvoiceOverdue(true);
      } else {
        confirmShareInvoiceDialog.setInvoiceOverdue(false);
      }
      confirmShareInvoiceDialog.setTitle(getString(R.string.title_share_invoice));
      confirmShareInvoiceDialog.setPositiveText(getString(R.string.action_ok));

      confirmShareInvoiceDialog.show(this.getParentFragmentManager());
    }

    @Override
    protected void confirmDelete() {
      // Deletion is confirmed through a dialog showing the invoice number, with explicit
      // yes-delete and no-cancel labels.
      if (this.getDocument() == null
          || getActivity() == null || getActivity().isFinishing()) {
        return;
      }

      int titleId = this.getDeleteConfirmationTitleRes();

      confirmDeleteInvoiceDialog = new ConfirmDeleteInvoiceDialog();
      confirmDeleteInvoiceDialog.setInvoiceNumber(this.getDocument().getNumber());
      confirmDeleteInvoiceDialog.setTarget(this);
      confirmDeleteInvoiceDialog.setTitle(getString(titleId));
      confirmDeleteInvoiceDialog.setPositiveText(getString(R.string.action_yes_delete));
      confirmDeleteInvoiceDialog.setNegativeText(getString(R.string.action_no_cancel));

      confirmDeleteInvoiceDialog.show(this.getParentFragmentManager());
    }

    /**
     * Starts a download of the invoice for preview. When targetFormatId is 4 the invoice must have
     * payments, or a message is shown and nothing is downloaded.
     */
    protected void downloadInvoice(
        boolean includePayments,
        boolean includePaymentComments,
        int targetFormatId) {
      if (getActivity() == null || getActivity().isFinishing() || getInvoice() == null) {
        return;
      }

      if (targetFormatId == 4
          && !getInvoice().hasPayments()) {
        DialogHelperOld.displayMessage(
            this.getActivity(),
            getString(R.string.message_invoice_has_no_payments));
        return;
      }

      // The task is stored in the base class's downloadDocumentTask field, and the preview action
      // tells it what to do with the downloaded document.
      this.downloadDocumentTask =
          new DownloadInvoiceTask(includePayments, includePaymentComments, targetFormatId);
      this.downloadDocumentTask.setMessage(getString(R.string.progress_retreiving_document));
      this.downloadDocumentTask.setDocumentId(this.getDocument().getId());
      this.downloadDocumentTask.setActionWhenComplete("preview");
      downloadDocumentTask.execute(getParentFragmentManager());
    }

    /**
     * Same checks and task as downloadInvoice, except that the completion action is print instead
     * of preview.
     */
    protected void downloadInvoiceForPrint(
        boolean includePayments,
        boolean includePaymentComments,
        int targetFormatId) {
      if (getActivity() == null || getActivity().isFinishing() || getInvoice() == null) {
        return;
      }

      if (targetFormatId == 4
          && !getInvoice().hasPayments()) {
        DialogHelperOld.displayMessage(
            this.getActivity(),
            getString(R.string.message_invoice_has_no_payments));
        return;
      }

      this.downloadDocumentTask =
          new DownloadInvoiceTask(includePayments, includePaymentComments, targetFormatId);
      this.downloadDocumentTask.setMessage(getString(R.string.progress_retreiving_document));
      this.downloadDocumentTask.setDocumentId(this.getDocument().getId());
      this.downloadDocumentTask.setActionWhenComplete("print");
      downloadDocumentTask.execute(getParentFragmentManager());
    }

    /**
     * Image variant of the download; unlike the two methods above, targetFormatId comes first in
     * its parameter list, so callers must pass arguments in this order.
     */
    protected void downloadInvoiceAsImage(
        int targetFormatId,
        boolean includePayments,
        boolean includePaymentComments) {
      if (getActivity() == null || getActivity().isFinishing() || getInvoice() == null) {
        return;
      }

      if (targetFormatId == 4
          && !getInvoice().hasPayments()) {
        DialogHelperOld.displayMessage(
            this.getActivity(),
            getString(R.string.message_invoice_has_no_payments));
        return;
      }

      // The image task receives the document id twice, once in its constructor and once through
      // setDocumentId.
      this.downloadDocumentImageTask = new DownloadDocumentImageTask(
          targetFormatId,
          this.getDocumentId(),
          includePayments,
          includePaymentComments);
      this.downloadDocumentImageTask.setMessage(getString(R.string.progress_retreiving_document));
      this.downloadDocumentImageTask.setDocumentId(this.getDocument().getId());
      downloadDocumentImageTask.execute(getParentFragmentManager());
    }

    /**
     * Called once a sync succeeds; opens the email confirmation dialog with the invoice's
     * fully-paid and overdue flags.
     */
    @Override
    protected void emailDocumentAfterSuccesfulSync() {
      if (getActivity() == null || getActivity().isFinishing() || getInvoice() == null) {
        return;
      }

      confirmEmailInvoiceDialog = new ConfirmEmailInvoiceDialog();
      confirmEmailInvoiceDialog.setTarget(this);
      confirmEmailInvoiceDialog.setInvoiceFullyPaid(getInvoice().getIsFullyPaid());
      if (getInvoice() != null && getInvoice().getIsOverdue()) {
        confirmEmailInvoiceDialog.setInvoiceOverdue(true);
      } else {
        confirmEmailInvoiceDialog.setInvoiceOverdue(false);
      }
      confirmEmailInvoiceDialog.setTitle(getString(R.string.title_email_invoice));
      confirmEmailInvoiceDialog.setPositiveText(getString(R.string.action_ok));
      
      confirmEmailInvoiceDialog.show(this.getParentFragmentManager());
    }

    /**
     * Opens the email screen for this invoice. When targetFormatId is 4 the invoice must have
     * payments, just as for downloads.
     */
    protected void emailInvoice(
        boolean includePayments,
        boolean includePaymentComments,
        int targetFormatId) {
      if (getActivity() == null || getActivity().isFinishing() || getInvoice() == null) {
        return;
      }

      if (targetFormatId == 4
          && !getInvoice().hasPayments()) {
        DialogHelperOld.displayMessage(
            this.getActivity(),
            getString(R.string.message_invoice_has_no_payments));
        return;
      }

      Intent emailIntent = new Intent();
      emailIntent.setClass(getActivity(), EmailDocumentActivity.class);
      // The format id and both payment flags travel as intent extras, and the email screen uses
      // the same theme as this display.
      emailIntent.putExtra("au.com.welriza.android.documentId", this.getDocumentId());
      emailIntent.putExtra("au.com.welriza.android.documentType", targetFormatId);
      emailIntent.putExtra("INCLUDE_PAYMENTS", includePayments);
      emailIntent.putExtra("INCLUDE_PAYMENT_COMMENTS", includePaymentComments);
      emailIntent.putExtra("themeName", getThemeName());

      this.startActivity(emailIntent);
    }

    /**
     * Editing reuses this display activity, the same class that getAddActivityClass returns for
     * adding.
     */
    @Override
    protected Class getEditActivityClass() {
      return InvoiceDisplayActivity.class;
    }

    @Override
    protected int getLayoutRes() {
      return R.layout.invoice_display;
    }

    @Override
    protected int getDeleteConfirmationTitleRes() {
      return R.string.title_confirm_delete_invoice;
    }

    @Override
    protected int getDeleteConfirmationMessageRes() {
      return R.string.message_confirm_delete_invoice;
    }

    @Override
    protected int getReopenDocumentTitleRes() {
      return R.string.title_reopen_invoice;
    }

    @Override
    protected int getReopenDocumentMessageRes() {
      return R.string.message_reopen_invoice;
    }

    @Override
    public void reopen(Intent target, String actionWhenComplete, String... actionParams) {
      // Reopening is skipped without a document, the same guard as in confirmReopenDocument.
      if (this.getInvoice() == null) {
        return;
      }

      super.reopen(target, actionWhenComplete, actionParams);
    }

    @Override
    protected Class getEditDateActivityClass() {
      return InvoiceDateEditActivity.class;
    }

    @Override
    protected Class getEditHeaderActivityClass() {
      return InvoiceHeaderEditActivity.class;
    }

    @Override
    protected Class getEditCustomerActivityClass() {
      return InvoiceCustomerEditActivity.class;
    }

    @Override
    protected Class getEditTextActivityClass() {
      return InvoiceTextEditActivity.class;
    }

    @Override
    protected Class getEditDetailActivityClass() {
      return InvoiceDetailEditActivity.class;
    }

    /**
     * Also sent as the themeName extra by emailInvoice, and matches the literal theme passed to
     * the notes and e-invoice screens.
     */
    @Override
    protected String getThemeName() {
      return "invoice";
    }

    @Override
    protected Class getEditRotRutActivityClass() {
      return InvoiceRotRutEditActivity.class;
    }

    /**
     * Permission checked by loadView to choose which payment amounts to show and by
     * updateOptionsMenu to offer mark-as-fully-paid.
     */
    @Override
    protected String getEntityEditPermissionName() {
      return "MAINTAIN_INVOICE";
    }

    @Override
    protected int getDocumentType() {
      return Document.TYPE_INVOICE;
    }
  }
}
