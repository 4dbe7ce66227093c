/*
 * Shows one quote or invoice style document: its header fields, amounts, ROT/RUT block, image
 * strip and a loader-backed list of detail lines. It routes the user's actions (editing, deleting,
 * closing, reopening, previewing, printing, emailing, sharing, calling, mapping, adding pictures
 * and signing) to other screens, confirm dialogs or background tasks. The document is cached in
 * the document field. getDocument rereads it from the database whenever the field is null, and
 * load, loadData, applyChanges and applyNewDiscount null it first so they work on a fresh copy.
 * Screen results come back through launchers that onCreate registers in launcherMap, and the
 * nested dialogs call back into the fragment set as their target. Database work often runs on the
 * application executor and posts view updates back to the main looper.
 */
package au.com.welriza.android.activity.document;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.activity.CustomerSignatureEditActivity;
import au.com.welriza.android.activity.Editable;
import au.com.welriza.android.activity.EntityListFragment;
import au.com.welriza.android.activity.PopupActivity;
import au.com.welriza.android.activity.WelriZaActivity;
import au.com.welriza.android.activity.dialog.ConfirmCallDialog;
import au.com.welriza.android.activity.dialog.ConfirmDeleteDocumentDetailDialog;
import au.com.welriza.android.activity.dialog.ConfirmReopenDocumentDialog;
import au.com.welriza.android.activity.dialog.ConfirmUseImageDialog;
import au.com.welriza.android.activity.dialog.DocumentDetailDeletable;
import au.com.welriza.android.activity.dialog.DocumentReopener;
import au.com.welriza.android.activity.dialog.Phonable;
import au.com.welriza.android.activity.dialog.SelectPhoneNumberDialog;
import au.com.welriza.android.activity.dialog.ShareAttachmentsWarningDialog;
import au.com.welriza.android.activity.dialog.ShareDocumentFormatSelectionDialog;
import au.com.welriza.android.activity.dialog.ShareWarningDialog;
import au.com.welriza.android.activity.document.invoice.InvoiceImagesDisplayActivity;
import au.com.welriza.android.activity.document.quote.QuoteImagesDisplayActivity;
import au.com.welriza.android.activity.task.AttachImageTask;
import au.com.welriza.android.activity.task.CustomSynchroniseTask;
import au.com.welriza.android.activity.task.DownloadDocumentImageTask;
import au.com.welriza.android.activity.task.DownloadDocumentTask;
import au.com.welriza.android.activity.task.ImageAttachable;
import au.com.welriza.android.activity.task.Loadable;
import au.com.welriza.android.event.AddingPictureErrorEvent;
import au.com.welriza.android.event.CustomSyncCompletedEvent;
import au.com.welriza.android.event.DocumentDownloadedEvent;
import au.com.welriza.android.event.DocumentImageDownloadedEvent;
import au.com.welriza.android.event.DocumentPicturesChangedEvent;
import au.com.welriza.android.event.EntityChangedEvent;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.NewCustomerVerifiedEvent;
import au.com.welriza.android.event.SyncCompletedEvent;
import au.com.welriza.android.model.Address;
import au.com.welriza.android.model.AppUser;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.Document;
import au.com.welriza.android.model.DocumentDetail;
import au.com.welriza.android.model.DocumentStandardAttachment;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Image;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.InvoiceDetail;
import au.com.welriza.android.model.InvoiceStatus;
import au.com.welriza.android.model.Note;
import au.com.welriza.android.model.Quote;
import au.com.welriza.android.model.QuoteDetail;
import au.com.welriza.android.model.QuoteStatus;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.service.DatabaseSynchHelper;
import au.com.welriza.android.util.BalloonTips;
import au.com.welriza.android.util.DialogHelperOld;
import au.com.welriza.android.util.FormattingHelper;
import au.com.welriza.android.util.GalleryHelper;
import au.com.welriza.android.util.IntentHelper;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.SettingsHelper;
import au.com.welriza.android.util.StorageHelper;
import au.com.welriza.android.util.bitmap.BitmapUtils;
import au.com.welriza.android.util.dialog.DialogHelper;
import au.com.welriza.android.util.dialog.SSConfirmDialogFragment;
import au.com.welriza.android.util.dialog.SSInfoDialogFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.skydoves.balloon.ArrowOrientation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This fragment displays a list of document detail items together with the document totals.
 * <p>
 * Subclasses must override the abstract hook methods to provide class-specific information, e.g.
 * {@link #getDocumentClass()}, {@link #getDetailEntityClass()}, {@link #getLayoutRes()},
 * {@link #getDocumentType()}, {@link #getThemeName()}, {@link #getReopenDocumentTitleRes()},
 * {@link #getReopenDocumentMessageRes()}, {@link #showDocumentNotes()},
 * {@link #getEditDetailActivityClass()}, {@link #getEditTextActivityClass()},
 * {@link #getEditCustomerActivityClass()}, {@link #getEditRotRutActivityClass()},
 * {@link #getEntityEditPermissionName()}, {@link #getDeleteConfirmationTitleRes()}, {@link #getDeleteConfirmationMessageRes()},
 * {@link #downloadDocumentHook()}, {@link #downloadDocumentForPrintHook()},
 * {@link #downloadDocumentImageHook()}
 */
abstract public class DocumentDisplayFragment extends EntityListFragment
        implements Editable, Loadable, ImageAttachable, Phonable, DocumentDetailDeletable, DocumentReopener {

    /**
     * Keys into launcherMap, one for each ActivityResultLauncher registered in onCreate.
     * confirmReopenDocument can hand a key to the reopen dialog, so reopen launches the same
     * launcher after the document has been reopened and the result is still handled by the
     * matching callback.
     */
    protected static final String ADD_DETAIL_LAUNCHER = "ADD_DETAIL_LAUNCHER";
    protected static final String EDIT_DETAIL_LAUNCHER = "EDIT_DETAIL_LAUNCHER";
    protected static final String EDIT_CUSTOMER_INFO_LAUNCHER = "EDIT_CUSTOMER_INFO_LAUNCHER";
    protected static final String ADD_IMAGE_LAUNCHER = "ADD_IMAGE_LAUNCHER";
    protected static final String EDIT_CUSTOMER_SIGNATURE_LAUNCHER = "EDIT_CUSTOMER_SIGNATURE_LAUNCHER";
    protected static final String PREVIEW_DOCUMENT_LAUNCHER = "PREVIEW_DOCUMENT_LAUNCHER";
    protected static final String SHARE_DOCUMENT_LAUNCHER = "SHARE_DOCUMENT_LAUNCHER";
    protected static final String COPY_DOCUMENT_LAUNCHER = "COPY_DOCUMENT_LAUNCHER";
    /**
     * Extra set to true by the copy launcher on the intent for the add screen. When it comes back
     * as a true fragment argument on a fresh start, onActivityCreated shows the copied message; a
     * restart with saved state skips it.
     */
    protected static final String DISPLAY_COPY_COMPLETED_MESSAGE = "DISPLAY_COPY_COMPLETED_MESSAGE";
    /**
     * Public extra that marks the add screen's intent as the continuation of a copy; the copy
     * launcher sets it together with the new document id.
     */
    public static final String IS_COPY_ACTION = "isCopyAction";

    /**
     * Cached document. Null means the next getDocument call reads it again from the database by
     * documentId, so any method that needs current stored values sets this to null first.
     */
    protected Document document;
    /**
     * Id of the displayed document. Restored from saved state or arguments in onCreate, cleared
     * when the document is deleted elsewhere, and written to saved state only while the document
     * still resolves.
     */
    protected String documentId;
    protected View view;
    protected ScrollView scroller;
    protected TextView textView;
    protected TextView addressView;
    protected TextView contactView;
    protected TextView customerView;
    protected TextView customerHintView;
    protected ImageView emailImage;
    protected TextView emailView;
    protected TextView nothingSelected;
    protected TextView extraInfoView;
    protected TextView gstSettingWarningView;
    protected TextView rotRutSettingWarningView;

    protected View notesForm;
    protected View documentAmountsForm;
    protected View documentAmountDetailsForm;
    protected TextView payableAmountLabelView;
    protected TextView payableAmountView;
    protected View documentValueForm;
    protected TextView documentValueLabelView;
    protected TextView documentValueView;

    protected View contentLayout;
    protected View textForm;
    protected View itemHeading;
    protected View contactForm;
    protected View customerForm;
    protected View rotrutForm;
    protected TextView rotInformationHintView;
    protected View rotPersonalId1LabelView;
    protected TextView rotPersonalId1View;
    protected View rotPersonalId2LabelView;
    protected TextView rotPersonalId2View;
    protected View rotMaxAmount1LabelView;
    protected TextView rotMaxAmount1View;
    protected View rotMaxAmount2LabelView;
    protected TextView rotMaxAmount2View;
    protected View rotRealEstateIdLabelView;
    protected TextView rotRealEstateIdView;
    protected View rotHousingSocietyLabelView;
    protected TextView rotHousingSocietyView;
    protected View rotApartmentNumberLabelView;
    protected TextView rotApartmentNumberView;
    protected View imagesForm;
    protected View documentInfoForm;
    protected TextView statusView;
    protected TextView lastPrintedView;
    protected TextView lastPrintedLabelView;
    protected TextView lastEmailedView;
    protected TextView lastEmailedLabelView;
    protected View phoneForm;
    protected View phone2Form;
    protected TextView phone2View;
    protected ImageView phone2Image;
    protected View phone1Form;
    protected TextView phone1View;
    protected ImageView phone1Image;
    protected View emailForm;

    /**
     * True between onPause and onResume. load returns at once while it is set, and the add and
     * edit detail callbacks check it, so a result delivered while paused does not touch the view.
     */
    protected boolean isPaused = false;
    /**
     * One-shot scroll requests consumed by onLoadFinished after the detail list loads; if both are
     * set, the top scroll wins and only that flag is cleared. onResume requests the top scroll
     * unless a bottom scroll is pending, so the bottom request made after adding a line survives
     * the return to this screen.
     */
    protected boolean scrollToTopAfterLoad = true;
    protected boolean scrollToBottomAfterLoad = false;
    /**
     * Customer id captured by beforeEditCustomerInfo just before the edit customer screen opens.
     * verifyNewCustomer compares it with the id that comes back, and it is kept in saved state so
     * a re-created fragment can still compare.
     */
    protected String savedCustomerId;
    /**
     * Output uri prepared by the image chooser. The add image callback falls back to it when the
     * result carries no data uri, which marks the image as a camera shot; a cancelled pick clears
     * it, and it survives re-creation through saved state.
     */
    protected Uri imageUri;
    /**
     * Uri waiting for the write storage permission result. It is set only on versions before
     * TIRAMISU, where addToGalleryIfAllowed asks for that permission first.
     */
    protected Uri imageUriToAddToGallery;
    /**
     * Pdf written for preview. The preview launcher deletes it when the viewer returns, and
     * previewDocument deletes it at once when no viewer exists.
     */
    protected Uri tempFileUri;
    /**
     * Files handed to the share flow, recorded by shareDocument when it builds the share intent.
     */
    protected Uri tempPdfFileUri;
    protected Uri[] tempImageFileUris;
    /**
     * Whether the current share includes the document attachments. maybeShowShareWarning sets it
     * from the user's answer, and maybeShowShareAttachmentWarning and shareDocument read it; it
     * defaults to true and is kept in saved state.
     */
    protected boolean shareAttachments = true;

    protected String phoneNumberToCall;
    /**
     * Detail line picked by a long press and waiting for the delete confirmation. It is cleared
     * when the line is deleted, when deletion is cancelled, or when the reopen needed for the
     * deletion is cancelled.
     */
    protected String detailBeingDeletedId;
    /**
     * Each dialog is held in a field so that onCreate can point any dialog still referenced here
     * back at this fragment with setTarget; the dialogs reach the fragment only through their
     * target.
     */
    protected ConfirmDeleteDialog confirmDeleteDialog;
    protected ConfirmReopenDocumentDialog confirmReopenDocumentDialog;
    protected EntityDeletedDuringDisplayDialog entityDeletedDuringDisplayDialog;
    protected ConfirmNewDiscountDialog confirmNewDiscountDialog;
    protected SelectPhoneNumberDialog selectPhoneNumberDialog;
    protected ConfirmPreviewDialog confirmPreviewDialog;
    protected ConfirmPrintDialog confirmPrintDialog;
    protected ConfirmCallDialog confirmCallDialog;
    protected ConfirmUseImageDialog confirmUseImageDialog;
    protected ConfirmDeleteDocumentDetailDialog confirmDeleteDocumentDetailDialog;
    protected ConfirmMissingRotRutHeaderInfoWhenDoneDialog confirmMissingRotRutHeaderInfoDialog;
    protected ConfirmMissingRotRutLineWhenDoneDialog confirmMissingRotRutLineDialog;
    protected ConfirmSaveBeforeEmailDialog confirmSaveBeforeEmailDialog;
    protected ConfirmSaveBeforeShareDialog confirmSaveBeforeShareDialog;
    protected ConfirmShareAttachmentsDialog confirmShareAttachmentsDialog;
    protected ShareDocumentFormatSelectionDialog shareDocumentFormatSelectionDialog;
    protected ShareDocumentWarningDialog shareDocumentWarningDialog;
    protected ShareDocumentAttachmentsWarningDialog shareDocumentAttachmentsWarningDialog;
    /**
     * One reused object that carries the customer check result from the executor thread to the
     * main thread in verifyNewCustomer, so each run must set reloadView in both branches.
     */
    protected NewCustomerVerifiedEvent newCustomerVerifiedEvent = new NewCustomerVerifiedEvent(false, null, null);
    /**
     * Static, so a task started by one fragment instance is still referenced after the fragment is
     * re-created; onCreate gives each running task the new parent fragment manager.
     */
    protected static DownloadDocumentTask downloadDocumentTask;
    protected static DownloadDocumentImageTask downloadDocumentImageTask;
    protected static AttachImageTask attachImageTask;
    protected static CustomSynchroniseTask emailSynchroniseTask;
    /**
     * Action tag given to emailSynchroniseTask; onEmailSyncCompleted acts only on completions
     * carrying this tag, so other custom syncs are ignored.
     */
    protected static final String EMAIL_SYNC_COMPLETED = "EmailSyncCompleted";
    /**
     * Launchers by key, filled in onCreate. Lookups such as launcherMap.get(key).launch assume
     * onCreate has run and the key is one of the launcher constants.
     */
    protected Map<String, ActivityResultLauncher<Intent>> launcherMap = new HashMap<>();

    /**
     * Reloads after a sync only when the sync reported a change of one of the kinds from
     * getInterestingSyncEvents.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncCompleted(SyncCompletedEvent evt) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (evt.hasAnyChange(getInterestingSyncEvents())) {
                // load clears the cache too, but it returns early while paused; dropping the
                // document here makes the next read after an image sync come from the database in
                // every case.
                if (evt.hasChange("SyncImagesChanged")) {
                    document = null;
                }
                load();
            }
        }
    }

    /**
     * Reacts only to changes that came from outside this device (getLocalChange false) and that
     * concern this fragment's entity class and the displayed document's id. Anything else returns
     * early.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEntityChanged(EntityChangedEvent evt) {
        if (evt.getLocalChange()) {
            return;
        }
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (getDocument() == null) {
            return;
        }
        if (evt.getEntityClassName() == null || evt.getEntityId() == null) {
            return;
        }

        if (!evt.isEntityClass(getEntityClass())  ||  !evt.getEntityId().equals(getDocument().getId())) {
            return;
        }

        // A deletion clears the id so getDocument returns null. While paused, a popup host is
        // closed straight away; on screen, a non-cancelable dialog explains the deletion first.
        if (evt.isDeleted()) {
            setDocumentId(null);
            if (isPaused) {
                if (getActivity() instanceof PopupActivity) {
                    getActivity().finish();
                } else {
                    load();
                }
            } else {
                entityDeletedDuringDisplay();
            }
        } else {
            // Any other remote change to this document redraws the whole view from a fresh read.
            load();
        }
    }

    /**
     * Only the image strip depends on the pictures, so this refreshes it alone instead of calling
     * load.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDocumentPicturesChanged(DocumentPicturesChangedEvent event) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        loadImages();
    }

    /**
     * Picture attach failures are only recorded to Crashlytics here; nothing is shown to the user
     * from this handler.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddImageError(AddingPictureErrorEvent event) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (event.getError() != null) {
            FirebaseCrashlytics.getInstance().recordException(event.getError());
        }
    }

    /**
     * Returns the document for the display view.
     *
     * @return document
     */
    public Document getDocument() {

        // Lazy read: the cached instance is returned if present, otherwise the entity for
        // documentId is loaded from the database and cached. The result is null when no id is set
        // or no row matches, and the read runs on whichever thread calls it, main or executor.
        if (document != null) {
            return document;
        }

        if (getDocumentId() != null) {
            document = (Document) DomainDBEntity.getEntityForId(getActivity(), getDocumentClass(), getDocumentId());
            return document;
        }

        return document;
    }

    /**
     * Returns the ID of the document being displayed.
     *
     * @return documentId
     */
    public String getDocumentId() {
        return documentId;
    }

    /**
     * Sets the id of the document to load.
     *
     * @param id of document
     */
    public void setDocumentId(String id) {
        // The cache is cleared together with the id, so the next getDocument loads the new
        // document instead of returning the old one; a null id makes getDocument return null.
        document = null;
        documentId = id;
    }

    public void setScrollToTopAfterLoad(boolean scrollToTop) {
        scrollToTopAfterLoad = scrollToTop;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Saved state takes priority over the arguments, so after re-creation the fragment keeps
        // the document it was showing even if the arguments named another one.
        if (savedInstanceState != null) {
            setDocumentId(savedInstanceState.getString("au.com.welriza.android.documentId"));
            String uri = savedInstanceState.getString("imageUri");
            // A blank stored string is treated as no uri rather than parsed into an empty Uri.
            if (uri != null && uri.trim().length() > 0) {
                imageUri = Uri.parse(uri);
            }
            savedCustomerId = savedInstanceState.getString("savedCustomerId");
            shareAttachments = savedInstanceState.getBoolean("shareAttachments");
        } else if (getArguments() != null) {
            setDocumentId(getArguments().getString("au.com.welriza.android.documentId"));
        }

        // Running static tasks get the current parent fragment manager, since the manager of a
        // destroyed fragment can no longer host their progress UI.
        if (downloadDocumentTask != null) {
            downloadDocumentTask.setFragmentManager(getParentFragmentManager());
        }
        if (downloadDocumentImageTask != null) {
            downloadDocumentImageTask.setFragmentManager(getParentFragmentManager());
        }

        // A dialog still referenced in its field is pointed back at this fragment, so its button
        // callbacks reach this fragment and not a destroyed one.
        if (confirmReopenDocumentDialog != null) {
            confirmReopenDocumentDialog.setTarget(this);
        }
        if (confirmNewDiscountDialog != null) {
            confirmNewDiscountDialog.setTarget(this);
        }
        if (selectPhoneNumberDialog != null) {
            selectPhoneNumberDialog.setTarget(this);
        }
        if (confirmPreviewDialog != null) {
            confirmPreviewDialog.setTarget(this);
        }
        if (confirmPrintDialog != null) {
            confirmPrintDialog.setTarget(this);
        }
        if (confirmCallDialog != null) {
            confirmCallDialog.setTarget(this);
        }
        if (confirmDeleteDialog != null) {
            confirmDeleteDialog.setTarget(this);
        }
        if (confirmUseImageDialog != null) {
            confirmUseImageDialog.setTarget(this);
        }
        if (entityDeletedDuringDisplayDialog != null) {
            entityDeletedDuringDisplayDialog.setTarget(this);
        }
        if (confirmDeleteDocumentDetailDialog != null) {
            confirmDeleteDocumentDetailDialog.setTarget(this);
        }
        if (confirmMissingRotRutHeaderInfoDialog != null) {
            confirmMissingRotRutHeaderInfoDialog.setTarget(this);
        }
        if (confirmMissingRotRutLineDialog != null) {
            confirmMissingRotRutLineDialog.setTarget(this);
        }
        if (confirmSaveBeforeEmailDialog != null) {
            confirmSaveBeforeEmailDialog.setTarget(this);
        }
        if (confirmSaveBeforeShareDialog != null) {
            confirmSaveBeforeShareDialog.setTarget(this);
        }
        if (confirmShareAttachmentsDialog != null) {
            confirmShareAttachmentsDialog.setTarget(this);
        }
        if (shareDocumentWarningDialog != null) {
            shareDocumentWarningDialog.setTarget(this);
        }
        if (shareDocumentAttachmentsWarningDialog != null) {
            shareDocumentAttachmentsWarningDialog.setTarget(this);
        }
        if (shareDocumentFormatSelectionDialog != null) {
            shareDocumentFormatSelectionDialog.setTarget(this);
        }
        if (attachImageTask != null) {
            attachImageTask.setFragmentManager(getParentFragmentManager());
        }
        if (emailSynchroniseTask != null) {
            emailSynchroniseTask.setFragmentManager(getParentFragmentManager());
        }

        // The Activity Result API requires launchers to be registered before the fragment is
        // started, which is why every launcher is created here before any action can use it. Edit
        // customer: with RESULT_OK and data, the selected customer id goes to verifyNewCustomer.
        ActivityResultLauncher<Intent> editCustomerInfoLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            if (result.getData() != null) {
                                String id = result.getData().getStringExtra("au.com.welriza.android.activity.selectedCustomerId");
                                verifyNewCustomer(id);
                            }
                        }
                    }
                }
        );
        launcherMap.put(EDIT_CUSTOMER_INFO_LAUNCHER, editCustomerInfoLauncher);

        // Preview returns: the temporary pdf is deleted whatever the result code, because a
        // viewer's result does not say whether the file is still needed.
        ActivityResultLauncher<Intent> previewDocumentLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        StorageHelper.deleteFile(getActivity(), tempFileUri);
                    }
                }
        );
        launcherMap.put(PREVIEW_DOCUMENT_LAUNCHER, previewDocumentLauncher);

        // Share returns: StorageHelper.clearCacheDir runs with 600000L whatever the result code.
        ActivityResultLauncher<Intent> shareDocumentLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        StorageHelper.clearCacheDir(getContext(), 600000L);
                    }
                }
        );
        launcherMap.put(SHARE_DOCUMENT_LAUNCHER, shareDocumentLauncher);

        // Add image returns. A gallery pick delivers a data uri and counts as a gallery image. A
        // camera capture writes to the prepared imageUri and returns no data uri, so the code
        // falls back to imageUri and marks it as not from the gallery. Anything other than
        // RESULT_OK clears the prepared uri.
        ActivityResultLauncher<Intent> addImageLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        if (result.getResultCode() != Activity.RESULT_OK) {
                            imageUri = null;
                            return;
                        }
                        Uri capturedImageUri = null;
                        if (result.getData() != null) {
                            capturedImageUri = result.getData().getData();
                        }
                        // check if the image is from the camera or the gallery
                        boolean galleryImage = true;
                        if (capturedImageUri == null) {
                            capturedImageUri = imageUri;
                            galleryImage = false;
                        }
                        // With neither a picked uri nor a prepared target, the pick is reported as
                        // a failure.
                        if (capturedImageUri == null) {
                            DialogHelperOld.displayMessage(getActivity(), getString(R.string.message_failed_to_load_picture));
                            return;
                        }
                        // validate image
                        if (!BitmapUtils.validateImage(getActivity(), capturedImageUri)) {
                            DialogHelperOld.displayMessage(getActivity(), getString(R.string.message_failed_to_load_picture));
                            return;
                        }
                        confirmUseImage(capturedImageUri, galleryImage);
                    }
                }
        );
        launcherMap.put(ADD_IMAGE_LAUNCHER, addImageLauncher);

        // A new line was added. The bottom scroll is requested even while paused, so the next load
        // scrolls down to where the line was added.
        ActivityResultLauncher<Intent> addDetailLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            scrollToBottomAfterLoad = true;
                            if (!isPaused) {
                                load();
                            }
                        }
                    }
                }
        );
        launcherMap.put(ADD_DETAIL_LAUNCHER, addDetailLauncher);

        // Edit detail returns. A top scroll is requested for any result code, but only RESULT_OK
        // with the fragment active reloads.
        ActivityResultLauncher<Intent> editDetailLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        scrollToTopAfterLoad = true;
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            if (!isPaused) {
                                load();
                            }
                        }
                    }
                }
        );
        launcherMap.put(EDIT_DETAIL_LAUNCHER, editDetailLauncher);

        // Copy returns RESULT_OK with the new document's id. The add screen is then opened through
        // the addActivityResultLauncher inherited from the parent fragment, with the copy flag and
        // the completed message flag set; the callback reads the result data without a null check.
        ActivityResultLauncher<Intent> copyDocumentLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            if (getActivity() == null) {
                                return;
                            }
                            String copyDocumentId = result.getData().getStringExtra("au.com.welriza.android.documentId");
                            Intent intent = new Intent();
                            intent.putExtra(IS_COPY_ACTION, true);
                            intent.putExtra("au.com.welriza.android.documentId", copyDocumentId);
                            intent.putExtra(DISPLAY_COPY_COMPLETED_MESSAGE, true);
                            intent.setClass(getActivity(), getAddActivityClass());
                            addActivityResultLauncher.launch(intent);
                        }
                    }
                }
        );
        launcherMap.put(COPY_DOCUMENT_LAUNCHER, copyDocumentLauncher);

        // Signature returns. The four signature fields are written onto the cached document and
        // saved. A sync starts only if the document was already ready to sync, so a document with
        // unsaved edits is not pushed by signing it.
        ActivityResultLauncher<Intent> editCustomerSignatureLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            if (getActivity() == null) {
                                return;
                            }
                            byte[] signatureContent = result.getData().getByteArrayExtra("SignatureContent");
                            String signatureContentType = result.getData().getStringExtra("signatureContentType");
                            long signatureSize = result.getData().getLongExtra("signatureSize", 0L);
                            String signatoryName = result.getData().getStringExtra("signatoryName");
                            Document updatedDoc = getDocument();
                            updatedDoc.setCustomerSignatureContent(signatureContent);
                            updatedDoc.setCustomerSignatureContentType(signatureContentType);
                            updatedDoc.setCustomerSignatureSize(signatureSize);
                            updatedDoc.setCustomerSignatoryName(signatoryName);
                            DomainDBEntity.updateOrAdd(getActivity(), updatedDoc);
                            if (updatedDoc.isReadyToSync()) {
                                performSync();
                            }
                        }
                    }
                }
        );
        launcherMap.put(EDIT_CUSTOMER_SIGNATURE_LAUNCHER, editCustomerSignatureLauncher);

        // The parent's onCreate runs after the launchers and restored state are in place.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {

        // The flag is set before unregistering, so a callback arriving in between already sees the
        // fragment as paused.
        isPaused = true;
        EventHelper.unregister(this);
        hideKeyboard();
        super.onPause();
    }

    @Override
    public void onResume() {

        // Event subscriptions are active only while resumed; a change made in another screen is
        // picked up by reloads triggered later, not by events missed while paused.
        isPaused = false;
        EventHelper.register(this);
        // A pending bottom scroll from adding a line keeps priority; otherwise returning to the
        // screen starts at the top.
        if (!scrollToBottomAfterLoad) {
            setScrollToTopAfterLoad(true);
        }
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // A long press on a line hides its row and asks whether to delete it.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // The id is recorded before load so the redrawn list reflects the pending deletion,
            // then the confirmation dialog decides through deleteDetail or deleteDetailCancelled.
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                detailBeingDeletedId = getIdForPosition(position);
                load();
                confirmDeleteDocumentDetail(detailBeingDeletedId);
                return true;
            }
        });

        // The pending deletion id is restored only on re-creation. The copied message is shown
        // only on a fresh start, so rotating the screen does not repeat it.
        if (savedInstanceState != null) {
            detailBeingDeletedId = savedInstanceState.getString("detailBeingDeletedId");
        } else if (getArguments() != null) {
            if (getArguments().getBoolean(DISPLAY_COPY_COMPLETED_MESSAGE)) {
                displayCopyCompletedMessage();
            }
        }
    }

    protected void displayCopyCompletedMessage() {
        // Quotes get the quote wording; every other document type gets the invoice wording.
        if (getDocumentType() == Document.TYPE_QUOTE) {
            DialogHelper.displayMessage(this,
                    getString(R.string.text_quote_copied_title).toString(),
                    getString(R.string.text_quote_copied_message).toString());
        } else {
            DialogHelper.displayMessage(this,
                    getString(R.string.text_invoice_copied_title).toString(),
                    getString(R.string.text_invoice_copied_message).toString());
        }
    }

    /**
     * Verifies the new customer after the user returns from the edit customer screen.
     */
    protected void verifyNewCustomer(final String customerId) {
        // The line count and both customers are read on the executor; the decision runs on the
        // main thread. With no document or zero lines the view just reloads. Otherwise a changed
        // customer id calls newCustomerSelectedHook, and a differing discount asks whether to
        // apply it. Example: old discount 10, new customer discount null gives 10 against 0, so
        // the dialog opens; 5.0 against 5.00 compares equal with compareTo and just reloads.
        ExecutorService executor = WelriZaApplication.getInstance().getExecutorService();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            public void run() {
                if (getDocument() == null  ||  getDocument().getLineCount(getActivity()) == 0) {
                    // This event object is a field created once and reused, so reloadView is
                    // cleared again in the other branch.
                    newCustomerVerifiedEvent.setReloadView(true);
                }
                else {
                    newCustomerVerifiedEvent.setReloadView(false);
                    Customer oldCustomer = (Customer)DomainDBEntity.getEntityForId(getActivity(), Customer.class, savedCustomerId);
                    Customer newCustomer = (Customer)DomainDBEntity.getEntityForId(getActivity(), Customer.class, customerId);
                    newCustomerVerifiedEvent.setOldCustomer(oldCustomer);
                    newCustomerVerifiedEvent.setNewCustomer(newCustomer);
                }
                handler.post(new Runnable() {
                    public void run() {
                        // The activity may have finished while the executor was reading, so the
                        // main-thread part checks it again.
                        if (getActivity() == null || getActivity().isFinishing()) { return; }
                        if (newCustomerVerifiedEvent.getReloadView()) {
                            load();
                        }
                        else {
                            // Ids are compared ignoring case, so the hook runs only for a
                            // different customer, and only when both customers were found.
                            if (newCustomerVerifiedEvent.getOldCustomer() != null  &&  newCustomerVerifiedEvent.getNewCustomer() != null  &&
                                    !newCustomerVerifiedEvent.getOldCustomer().getId().equalsIgnoreCase(newCustomerVerifiedEvent.getNewCustomer().getId())) {
                                newCustomerSelectedHook();
                            }
                            BigDecimal oldDiscount = BigDecimal.ZERO;
                            if (newCustomerVerifiedEvent.getOldCustomer() != null  &&  newCustomerVerifiedEvent.getOldCustomer().getDiscount() != null) {
                                oldDiscount = newCustomerVerifiedEvent.getOldCustomer().getDiscount();
                            }
                            BigDecimal newDiscount = BigDecimal.ZERO;
                            if (newCustomerVerifiedEvent.getNewCustomer() != null  &&  newCustomerVerifiedEvent.getNewCustomer().getDiscount() != null) {
                                newDiscount = newCustomerVerifiedEvent.getNewCustomer().getDiscount();
                            }
                            if (oldDiscount.compareTo(newDiscount) != 0) {
                                confirmNewDiscount(oldDiscount, newDiscount);
                            }
                            else {
                                load();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Empty default, called on the main thread only when the document has lines and the customer
     * id really changed; subclasses can override it.
     */
    protected void newCustomerSelectedHook() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A non-positive resource id means no menu is inflated, but optionsMenu is still stored so
        // updateOptionsMenu can run.
        if (getOptionsMenuRes() > 0) {
            inflater.inflate(getOptionsMenuRes(), menu);
        }
        optionsMenu = menu;
        updateOptionsMenu();
    }

    /**
     * Menu items are looked up on the main thread; the document and the edit permission are read
     * on the executor; visibility is set back on the main thread. No document hides every item.
     * Delete and copy need a saved document (ready to sync). Call needs phone ability and a
     * callable number. Close shows only for a saved, open document. Without edit permission,
     * editing items are hidden. Save shows only in a popup host, and the more submenu hides when
     * call, map and close are all hidden.
     */
    @Override
    protected void updateOptionsMenu() {
        if (optionsMenu == null) {
            return;
        }

        final MenuItem save = optionsMenu.findItem(R.id.menu_save);
        final MenuItem addDetail = optionsMenu.findItem(R.id.menu_add_detail);
        final MenuItem delete = optionsMenu.findItem(R.id.menu_delete);
        final MenuItem preview = optionsMenu.findItem(R.id.menu_preview);
        final MenuItem print = optionsMenu.findItem(R.id.menu_print);
        final MenuItem call = optionsMenu.findItem(R.id.menu_call_customer);
        final MenuItem email = optionsMenu.findItem(R.id.menu_email);
        final MenuItem share = optionsMenu.findItem(R.id.menu_share);
        final MenuItem showOnMap = optionsMenu.findItem(R.id.menu_show_on_map);
        final MenuItem addPicture = optionsMenu.findItem(R.id.menu_add_picture);
        final MenuItem customerSignature = optionsMenu.findItem(R.id.menu_customer_signature);
        final MenuItem closeDoc = optionsMenu.findItem(R.id.menu_close_document);
        final MenuItem copy = optionsMenu.findItem(R.id.menu_copy);
        final MenuItem notes = optionsMenu.findItem(R.id.menu_notes);

        ExecutorService executor = WelriZaApplication.getInstance().getExecutorService();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            public void run() {
                // Captured on the executor. The posted runnable uses this value, except for the
                // delete and copy check, which reads getDocument again on the main thread.
                Document document = getDocument();
                boolean editAllowed = AppUser.hasPermission(getActivity(), getEntityEditPermissionName());
                handler.post(new Runnable() {
                    public void run() {
                        if (document == null) {
                            save.setVisible(false);
                            addDetail.setVisible(false);
                            delete.setVisible(false);
                            preview.setVisible(false);
                            print.setVisible(false);
                            call.setVisible(false);
                            share.setVisible(false);
                            email.setVisible(false);
                            showOnMap.setVisible(false);
                            addPicture.setVisible(false);
                            customerSignature.setVisible(false);
                            if (closeDoc != null) {
                                closeDoc.setVisible(false);
                            }
                            copy.setVisible(false);
                            notes.setVisible(false);
                        } else {
                            save.setVisible(true);
                            addDetail.setVisible(true);
                            preview.setVisible(true);
                            print.setVisible(true);
                            email.setVisible(true);
                            if (getDocument() != null && getDocument().isReadyToSync()) {
                                delete.setVisible(true);
                                copy.setVisible(true);
                            } else {
                                copy.setVisible(false);
                                delete.setVisible(false);
                            }
                            if (SSUtil.hasPhoneAbility(getActivity())) {
                                if (document.canCall()) {
                                    call.setVisible(true);
                                } else {
                                    call.setVisible(false);
                                }
                            } else {
                                call.setVisible(false);
                            }
                            share.setVisible(true);
                            if (document.canShowOnMap(getActivity())) {
                                showOnMap.setVisible(true);
                            } else {
                                showOnMap.setVisible(false);
                            }
                            addPicture.setVisible(true);
                            customerSignature.setVisible(true);
                            notes.setVisible(true);
                            if (closeDoc != null) {
                                if (document.getIsClosed()) {
                                    closeDoc.setVisible(false);
                                } else {
                                    closeDoc.setVisible(document.isReadyToSync());
                                }
                            }

                            // Lack of edit permission is applied last so it overrides the
                            // visibility chosen above.
                            if (!editAllowed) {
                                addDetail.setVisible(false);
                                delete.setVisible(false);
                                addPicture.setVisible(false);
                                customerSignature.setVisible(false);
                                copy.setVisible(false);
                                if (closeDoc != null) {
                                    closeDoc.setVisible(false);
                                }
                            }
                        }
                        // Outside a popup host there is nothing to return a result to, so save is
                        // hidden whether or not a document exists.
                        if (!(getActivity() instanceof PopupActivity)) {
                            save.setVisible(false);
                        }
                        MenuItem submenu = optionsMenu.findItem(R.id.submenu_more);
                        if (submenu != null) {
                            if (!call.isVisible()  &&  !showOnMap.isVisible() && !closeDoc.isVisible()) {
                                submenu.setVisible(false);
                            }
                            else {
                                submenu.setVisible(true);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // Runs after the parent has bound the detail cursor. A null scroller means the view is not
        // inflated, so nothing is resized or scrolled.
        super.onLoadFinished(loader, data);

        if (scroller == null) {
            return;
        }

        // The list sits inside the ScrollView, so it is not focusable and is resized by SSUtil to
        // fit its rows. The scroll is posted 200 ms later, after the resized list has been laid
        // out, and its flag is cleared so it happens once per request.
        ListView list = getListView();
        if (list != null) {
            list.setFocusable(false);
            SSUtil.setListViewHeightBasedOnChildren(list, false);
            if (scrollToTopAfterLoad) {
                scroller.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scroller.fullScroll(View.FOCUS_UP);
                    }
                }, 200);
                scrollToTopAfterLoad = false;
            } else if (scrollToBottomAfterLoad) {
                scroller.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scroller.fullScroll(View.FOCUS_DOWN);
                    }
                }, 200);
                scrollToBottomAfterLoad = false;
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Tapping a line opens it for editing; the same method with a null id adds a line.
        editDetail(getIdForPosition(position));
    }

    /**
     * Saves the document - this method is called by the action Done in the action bar. If ROT/RUT information or
     * ROT/RUT lines are missing the user is asked for confirmation first.
     */
    protected void confirmDone() {
        // With no document the host is simply closed. ROT/RUT is checked only when the document
        // uses it and has no fixed price. Header info counts as present if either personal id is
        // non-empty. Lines without header info asks for the header; header info without any
        // ROT/RUT line asks about the missing line; both present or both absent saves directly.
        // Example: two ROT/RUT lines and both ids empty gives the header dialog.
        if (getDocument() == null) {
            finishActivity();
            return;
        }
        boolean missingRotRutHeaderInfo = false;
        boolean missingRotRutLine = false;
        if (getDocument().getUseRotRut()  &&  getDocument().getFixedPrice() == null) {
            long rotRutLineCount = getDocument().countRotRutDetails(getActivity());
            boolean documentHasRotRutLines = rotRutLineCount > 0;
            boolean documentHasRotRutInfo = !(SSUtil.empty(getDocument().getRotPersonalId1())  &&  SSUtil.empty(getDocument().getRotPersonalId2()));
            if (documentHasRotRutLines  &&  !documentHasRotRutInfo) {
                missingRotRutHeaderInfo = true;
            }
            else if (!documentHasRotRutLines  &&  documentHasRotRutInfo) {
                missingRotRutLine = true;
            }
        }
        if (missingRotRutHeaderInfo) {
            confirmMissingRotRutHeaderInfo();
        }
        else if (missingRotRutLine) {
            confirmMissingRotRutLineInfo();
        }
        else {
            done();
        }
    }

    /**
     * Saves the document without checking the ROT/RUT information.
     */
    protected void done() {
        // Saving needs a customer (validate). The host is closed first, and an unsaved document is
        // then written and synced on the executor. A document that is already ready to sync is
        // just closed without another save.
        if (!validate()) {
            return;
        }
        finishActivity();
        if (!getDocument().isReadyToSync()) {
            ExecutorService executor = WelriZaApplication.getInstance().getExecutorService();
            executor.execute(new Runnable() {
                public void run() {
                    applyChanges();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each handled item returns true; anything else goes to the parent fragment.
        int id = item.getItemId();

        if (id == R.id.menu_save) {
            confirmDone();
            return true;
        } else if (id == R.id.menu_add_detail) {
            editDetail(null);
            return true;
        } else if (id == R.id.menu_copy) {
            copyDocument();
            return true;
        } else if (id == R.id.menu_delete) {
            confirmDelete();
            return true;
        } else if (id == R.id.menu_preview) {
            confirmSaveBeforePreview();
            return true;
        } else if (id == R.id.menu_print) {
            confirmSaveBeforePrint();
            return true;
        } else if (id == R.id.menu_call_customer) {
            confirmCallCustomer();
            return true;
        } else if (id == R.id.menu_share) {
            confirmSaveBeforeShare();
            return true;
        } else if (id == R.id.menu_email) {
            confirmSaveBeforeEmail();
            return true;
        } else if (id == R.id.menu_show_on_map) {
            showOnMap();
            return true;
        } else if (id == R.id.menu_add_picture) {
            addPicture();
            return true;
        } else if (id == R.id.menu_customer_signature) {
            editCustomerSignature();
            return true;
        } else if (id == R.id.menu_notes) {
            showDocumentNotes();
            return true;
        } else if (id == R.id.menu_close_document) {
            closeDocument();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void finishActivity() {

        // Only a popup host is closed, with RESULT_OK and the document id; in any other host this
        // does nothing.
        if (getActivity() instanceof PopupActivity) {
            Intent intent = new Intent();
            intent.putExtra("au.com.welriza.android.entityId", getDocumentId());
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    /**
     * Displays the edit view for the document.
     */
    protected void expand() {
        // Opens the full edit screen for an existing document; nothing happens while no document
        // resolves.
        if (getDocumentId() == null  ||  getDocument() == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setClass(getActivity(), getEditActivityClass());
        intent.putExtra("au.com.welriza.android.documentId", getDocumentId());
        startActivity(intent);
    }

    /**
     * Deletes the documents with the id passed to the fragment as argument or set to the fragment explicitly.
     */
    public void delete() {
        // The delete runs on the executor, then a sync starts and the host activity finishes, in a
        // popup or not. The document is checked again on the executor because it may have been
        // removed since the tap.
        if (getDocument() == null || getActivity() == null) {
            return;
        }
        ExecutorService executor = WelriZaApplication.getInstance().getExecutorService();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            public void run() {
                if (getDocument() != null) {
                    getDocument().delete(getActivity());
                    performSync();
                }
                handler.post(new Runnable() {
                    public void run() {
                        if (getActivity() == null || getActivity().isFinishing()) { return; }
                        getActivity().finish();
                    }
                });
            }
        });
    }

    /**
     * Marks the document closed and saves it. A sync starts only for a saved document, so closing
     * an unsaved one stores the flag without pushing other pending edits, and a popup host is then
     * closed.
     */
    protected void closeDocument() {
        if (getDocument() == null) {
            return;
        }
        getDocument().setIsClosed(true);
        DomainDBEntity.updateOrAdd(getActivity(), getDocument());
        if (getDocument().isReadyToSync()) {
            performSync();
        }
        finishActivity();
    }

    /**
     * Displays a form for editing the document amounts.
     */
    protected void editAmounts() {
        // Same gate as the other editors: a null permission name skips the permission check. A
        // document that is closed and already saved must be reopened first, so the intent goes to
        // the reopen dialog and is started after confirmation; a closed but unsaved document opens
        // directly.
        if (getDocument() == null) {
            return;
        }
        if (getEntityEditPermissionName() != null && !AppUser.hasPermission(getActivity(), getEntityEditPermissionName())) {
            return;
        }

        Intent intent = new Intent();
        intent.setClass(getActivity(), getEditHeaderActivityClass());
        intent.putExtra("au.com.welriza.android.entityId", getDocumentId());
        if (getDocument().getIsClosed()  &&  getDocument().isReadyToSync()) {
            confirmReopenDocument(intent);
        }
        else {
            startActivity(intent);
        }
    }

    /**
     * Displays a form for editing the document dates.
     */
    protected void editDocumentInfo() {
        // Opens the date editor under the same permission and reopen rules as editAmounts.
        if (getDocument() == null) {
            return;
        }
        if (getEntityEditPermissionName() != null && !AppUser.hasPermission(getActivity(), getEntityEditPermissionName())) {
            return;
        }

        Intent intent = new Intent();
        intent.setClass(getActivity(), getEditDateActivityClass());
        intent.putExtra("au.com.welriza.android.entityId", getDocumentId());
        if (getDocument().getIsClosed()  &&  getDocument().isReadyToSync()) {
            confirmReopenDocument(intent);
        }
        else {
            startActivity(intent);
        }
    }

    /**
     * Displays a form for editing the list of document images.
     */
    protected void editImages() {

        // The image screen is chosen by the document class: quotes and invoices get their own
        // screens, others the generic one. Unlike the other editors this does not ask to reopen a
        // closed document.
        if (getEntityEditPermissionName() != null && !AppUser.hasPermission(getActivity(), getEntityEditPermissionName())) {
            return;
        }

        if (getDocument() == null) {
            return;
        }

        Intent intent = new Intent();

        if (getDocumentClass() == Quote.class) {
            intent.setClass(getActivity(), QuoteImagesDisplayActivity.class);
        } else if (getDocumentClass() == Invoice.class) {
            intent.setClass(getActivity(), InvoiceImagesDisplayActivity.class);
        } else {
            intent.setClass(getActivity(), DocumentImagesDisplayActivity.class);
        }

        intent.putExtra("au.com.welriza.android.documentClassName", getDocument().getClass().getName());
        intent.putExtra("au.com.welriza.android.documentId", getDocumentId());
        startActivity(intent);
    }

    /**
     * Displays a form for editing the header text.
     */
    protected void editDocumentText() {

        // Opens the header text editor under the same permission and reopen rules as editAmounts.
        if (getEntityEditPermissionName() != null && !AppUser.hasPermission(getActivity(), getEntityEditPermissionName())) {
            return;
        }

        if (getDocument() == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setClass(getActivity(), getEditTextActivityClass());
        intent.putExtra("au.com.welriza.android.entityId", getDocumentId());
        if (getDocument().getIsClosed()  &&  getDocument().isReadyToSync()) {
            confirmReopenDocument(intent);
        }
        else {
            startActivity(intent);
        }
    }

    /**
     * Displays the edit form for the document details.
     *
     * @param id of detail to edit
     */
    protected void editDetail(String id) {

        // A null id means a new line through the add launcher, whose result scrolls to the bottom;
        // an id edits that line through the edit launcher. When a reopen is needed, a new line
        // keeps the add launcher key so its result is still handled, while an edit passes no key
        // and is started with startActivity, so it has no result callback.
        if (getEntityEditPermissionName() != null  &&  !AppUser.hasPermission(getActivity(), getEntityEditPermissionName())) {
            return;
        }

        if (getDocument() == null || getActivity() == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setClass(getActivity(), getEditDetailActivityClass());
        intent.putExtra("au.com.welriza.android.documentId", getDocumentId());
        intent.putExtra("au.com.welriza.android.entityId", id);
        if (getDocument().getIsClosed()  &&  getDocument().isReadyToSync()) {
            if (id == null) {
                confirmReopenDocument(intent, ADD_DETAIL_LAUNCHER);
            }
            else {
                confirmReopenDocument(intent);
            }
        }
        else {
            if (id == null) {
                launcherMap.get(ADD_DETAIL_LAUNCHER).launch(intent);
            }
            else {
                launcherMap.get(EDIT_DETAIL_LAUNCHER).launch(intent);
            }
        }
    }

    /**
     * Displays the edit customer screen.
     */
    protected void editCustomerInfo() {
        // Clears any error left on the customer field by validate, and records the current
        // customer before launching so verifyNewCustomer can compare it with the returned one.
        if (getEntityEditPermissionName() != null  &&  !AppUser.hasPermission(getActivity(), getEntityEditPermissionName())) {
            return;
        }
        if (getDocument() == null) {
            return;
        }
        customerView.setError(null);

        Intent intent = new Intent();
        intent.putExtra("themeName", getThemeName());
        intent.setClass(getActivity(), getEditCustomerActivityClass());
        intent.putExtra("au.com.welriza.android.entityId", getDocumentId());
        beforeEditCustomerInfo();
        if (getDocument().getIsClosed()  &&  getDocument().isReadyToSync()) {
            confirmReopenDocument(intent, EDIT_CUSTOMER_INFO_LAUNCHER);
        }
        else {
            launcherMap.get(EDIT_CUSTOMER_INFO_LAUNCHER).launch(intent);
        }
    }

    /**
     * Called just before the edit customer screen opens; subclasses can override it to capture
     * more state, keeping the saved customer id.
     */
    protected void beforeEditCustomerInfo() {
        savedCustomerId = getDocument().getCustomerId();
    }

    /**
     * Displays a form for editing information related to ROT/RUT.
     */
    protected void editRotRutInfo() {
        // Opens the ROT/RUT editor; besides starting from the optional permission check, it also
        // reads the document's closed and saved state to decide on a reopen.
        if (getEntityEditPermissionName() != null  &&  !AppUser.hasPermission(getActivity(), getEntityEditPermissionName())) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(getActivity(), getEditRotRutActivityClass());
        intent.putExtra("au.com.welriza.android.entityId", getDocumentId());
        if (getDocument().getIsClosed()  &&  getDocument().isReadyToSync()) {
            confirmReopenDocument(intent);
        }
        else {
            startActivity(intent);
        }
    }

    /**
     * Deletes a document item, asking to reopen the document first if it is closed.
     *
     * @param id of detail
     */
    @Override
    public void deleteDetail(final String id) {
        // A detail id that no longer exists is ignored. A closed, saved document must be reopened
        // first: the reopen dialog carries "deleteDetail" and the id, and reopen calls this method
        // again once the document is open, which then takes the direct path. The direct path
        // deletes on the executor and reloads on the main thread.
        final DocumentDetail documentDetail = (DocumentDetail) DomainDBEntity.getEntityForId(getActivity(), getDetailEntityClass(), id);
        if (documentDetail == null) {
            return;
        }
        if (getDocument().getIsClosed()  &&  getDocument().isReadyToSync()) {
            confirmReopenDocument(null, null, "deleteDetail", id);
        }
        else {
            ExecutorService executor = WelriZaApplication.getInstance().getExecutorService();
            Handler handler = new Handler(Looper.getMainLooper());
            executor.execute(new Runnable() {
                public void run() {
                    if (documentDetail != null) {
                        documentDetail.delete(getActivity());
                        detailBeingDeletedId = null;
                    }
                    handler.post(new Runnable() {
                        public void run() {
                            if (getActivity() == null || getActivity().isFinishing()) { return; }
                            load();
                        }
                    });
                }
            });
        }
    }

    /**
     * This method is called after the user cancelled deletion of a document detail from the confirm dialog.
     *
     * @param id of detail
     */
    @Override
    public void deleteDetailCancelled(String id) {

        // Clearing the pending id before reloading redraws the list with no line marked for
        // deletion.
        detailBeingDeletedId = null;
        load();
    }

    /**
     * Displays the document preview (pdf file) using an external application.
     *
     * @param uri to pdf document file
     */
    protected void previewDocument(Uri uri) {

        // The uri is kept so the preview launcher can delete the file when the viewer returns. If
        // no app can view pdf files, the file is deleted at once and the user is told to install
        // one.
        if (getActivity() == null || uri == null) {
            return;
        }

        // hold onto the file uri so that we can delete it when the viewer returns
        tempFileUri = uri;

        Intent intent = IntentHelper.createViewIntent(getActivity(), uri);

        try {
            launcherMap.get(PREVIEW_DOCUMENT_LAUNCHER).launch(intent);
        } catch (ActivityNotFoundException ex) {
            // no pdf view application found
            StorageHelper.deleteFile(getActivity(), tempFileUri);
            DialogHelper.displayMessage(this,
                    getString(R.string.message_no_pdf_view_application_found),
                    getString(R.string.message_please_install_an_app_to_view_pdf_files));
        }
    }

    /**
     * Prints the PDF document.
     *
     * @param uri to pdf document file
     */
    protected void printDocument(final Uri uri) {

        if (getActivity() == null || uri == null) {
            return;
        }

        // The adapter passes an existing pdf through unchanged. onLayout reports one document
        // named after the file, onWrite copies the bytes into the print destination, and onFinish
        // deletes the file once the print job is done with it.
        PrintDocumentAdapter pda = new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                 CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
                // A cancelled layout must be reported to the print framework instead of finishing
                // it.
                if (cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                    return;
                }
                // Return print information to print framework
                File file = new File(uri.getPath());
                PrintDocumentInfo pdi = new PrintDocumentInfo.Builder(file.getName())
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .build();
                // Passing true tells the framework that the layout changed, so it asks for
                // onWrite.
                callback.onLayoutFinished(pdi, true);
            }

            @Override
            public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination,
                                CancellationSignal cancellationSignal, WriteResultCallback callback) {
                InputStream input = null;
                OutputStream output = null;
                try {
                    // The name comes from the uri path, but the bytes are read through the content
                    // resolver, which also works for content uris.
                    input = getActivity().getContentResolver().openInputStream(uri);
                    output = new FileOutputStream(destination.getFileDescriptor());
                    byte[] buf = new byte[1024];
                    int bytesRead;
                    // Copies 1024 bytes at a time until read returns -1 at the end of the stream.
                    while ((bytesRead = input.read(buf)) > 0) {
                        output.write(buf, 0, bytesRead);
                    }
                    // The whole pdf is copied regardless of the requested ranges, so all pages are
                    // reported as written.
                    PageRange[] writtenPages = new PageRange[]{PageRange.ALL_PAGES};
                    callback.onWriteFinished(writtenPages);
                } catch (FileNotFoundException ee) {
                } catch (Exception e) {
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException ignore) {
                        }
                    }
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException ignore) {
                        }
                    }
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                StorageHelper.deleteFile(getActivity(), uri);
            }
        };

        // The print service is taken from the primary base context when the host is a
        // WelriZaActivity, otherwise from the activity itself.
        PrintManager printManager = (PrintManager) (getActivity() instanceof WelriZaActivity ? ((WelriZaActivity) getActivity()).getPrimaryBaseContext() : getActivity()).getSystemService(Context.PRINT_SERVICE);
        // A null print manager means no print service was available, and nothing happens; errors
        // from print are shown to the user as text.
        if (printManager != null) {
            String jobName = getString(R.string.app_name) + " Document";
            try {
                printManager.print(jobName, pda, null);
            } catch (Exception ex) {
                DialogHelper.displayMessage(this,ex.toString());
            }
        }
    }

    /**
     * Starts the pdf download for the document.
     */
    protected void downloadDocument() {
        // An unsaved document is stored first without a sync, so the subclass hook works from the
        // stored data; the hook does the actual download.
        if (getDocument() == null) {
            return;
        }
        if (!getDocument().isReadyToSync()) {
            applyChanges(false);
        }
        downloadDocumentHook();
    }

    /**
     * Starts the pdf download of the document in order to display the print dialog.
     */
    protected void downloadDocumentForPrint() {
        // Same save-then-hook order as downloadDocument, using the print hook.
        if (getDocument() == null) {
            return;
        }
        if (!getDocument().isReadyToSync()) {
            applyChanges(false);
        }
        downloadDocumentForPrintHook();
    }

    /**
     * Starts the download of the quote/invoice image file for the document.
     */
    public void downloadDocumentImage() {
        // Same save-then-hook order, using the image hook; it is the last step of the share flow.
        if (getActivity() == null || getDocument() == null) {
            return;
        }
        if (!getDocument().isReadyToSync()) {
            applyChanges(false);
        }
        downloadDocumentImageHook();
    }

    protected void confirmDelete() {

        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // A non-positive title resource falls back to the generic delete question, and a
        // non-positive message resource leaves the dialog without a message.
        int titleRes = getDeleteConfirmationTitleRes();
        int messageRes = getDeleteConfirmationMessageRes();

        if (titleRes <= 0) {
            titleRes = R.string.message_confirm_delete;
        }
        confirmDeleteDialog = new ConfirmDeleteDialog();
        confirmDeleteDialog.setTarget(this);
        confirmDeleteDialog.setTitle(getString(titleRes));
        if (messageRes > 0) {
            confirmDeleteDialog.setMessage(getString(messageRes));
        }
        confirmDeleteDialog.setPositiveText(getString(R.string.action_yes_delete));
        confirmDeleteDialog.setNegativeText(getString(R.string.action_no_cancel));
        confirmDeleteDialog.show(getParentFragmentManager());
    }

    protected void confirmReopenDocument(Intent intent) {
        confirmReopenDocument(intent, null, null);
    }

    /**
     * The intent, launcher key and extra data ride along in the dialog and are handed back to
     * reopen or reopenCancelled, so the action that needed the reopen can continue afterwards.
     */
    protected void confirmReopenDocument(Intent intent, String launcher, String... data) {

        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        confirmReopenDocumentDialog = new ConfirmReopenDocumentDialog();
        confirmReopenDocumentDialog.setTarget(this);
        confirmReopenDocumentDialog.setTitle(getString(getReopenDocumentTitleRes()));
        confirmReopenDocumentDialog.setMessage(getString(getReopenDocumentMessageRes()));
        confirmReopenDocumentDialog.setPositiveText(getString(R.string.action_yes_reopen));
        confirmReopenDocumentDialog.setIntent(intent);
        confirmReopenDocumentDialog.setData(data);
        confirmReopenDocumentDialog.setLauncher(launcher);
        confirmReopenDocumentDialog.show(getParentFragmentManager());
    }

    /**
     * Both discounts are shown as percentages; yes applies the new discount to every line, and no
     * just reloads.
     */
    protected void confirmNewDiscount(BigDecimal oldDiscount, BigDecimal newDiscount) {

        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        confirmNewDiscountDialog = new ConfirmNewDiscountDialog();
        confirmNewDiscountDialog.setTarget(this);
        confirmNewDiscountDialog.setTitle(getString(R.string.title_confirm_new_discount));
        Object[] args = {
                SSUtil.formatPercent(getActivity(), oldDiscount, false, false),
                SSUtil.formatPercent(getActivity(), newDiscount, false, false)
        };
        confirmNewDiscountDialog.setMessage(getString(R.string.message_confirm_new_discount, args));
        confirmNewDiscountDialog.setPositiveText(getString(R.string.action_yes_please));
        confirmNewDiscountDialog.setNegativeText(getString(R.string.action_no_thanks));
        confirmNewDiscountDialog.show(getParentFragmentManager());
    }

    protected void entityDeletedDuringDisplay() {

        // Events are unregistered first, so no further changes reach a fragment whose document is
        // gone; onResume registers again.
        EventHelper.unregister(this);

        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        String message = getString(R.string.message_entity_was_deleted_during_display);
        // A popup host will be closed after the dialog, so it gets the message that says so; other
        // hosts stay and reload.
        if (getActivity() instanceof PopupActivity) {
            message = getString(R.string.message_entity_was_deleted_during_display_finish_activity);
        }
        entityDeletedDuringDisplayDialog = new EntityDeletedDuringDisplayDialog();
        entityDeletedDuringDisplayDialog.setTarget(this);
        entityDeletedDuringDisplayDialog.setMessage(message);
        entityDeletedDuringDisplayDialog.setCancelable(false);
        entityDeletedDuringDisplayDialog.show(getParentFragmentManager());
    }

    /**
     * On the executor: the closed flag is cleared and saved. When the data is "deleteDetail" plus
     * an id, deleteDetail runs again on the now open document and schedules its own deletion. On
     * the main thread: a launcher key launches that launcher, otherwise a non-null intent is
     * started; with neither, as in the delete case, nothing is opened.
     */
    @Override
    public void reopen(final Intent intent, final String launcher, final String... data) {
        ExecutorService executor = WelriZaApplication.getInstance().getExecutorService();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            public void run() {
                Document reopenedDoc = getDocument();
                if (reopenedDoc == null) {
                    return;
                }
                reopenedDoc.setIsClosed(false);
                DomainDBEntity.updateOrAdd(getActivity(), reopenedDoc);
                if (data != null && data.length > 1 && data[0].equalsIgnoreCase("deleteDetail")) {
                    deleteDetail(data[1]);
                }
                handler.post(new Runnable() {
                    public void run() {
                        if (getActivity() == null || getActivity().isFinishing()) { return; }
                        if (launcher != null) {
                            launcherMap.get(launcher).launch(intent);
                        } else if (intent != null) {
                            startActivity(intent);
                        }
                    }
                });
            }
        });
    }

    /**
     * Only a cancelled delete needs cleanup: the pending id is cleared and the list redrawn; other
     * cancelled actions just leave the document closed.
     */
    @Override
    public void reopenCancelled(Intent intent, final String launcher, String... data) {
        if (data != null && data.length > 1 && data[0].equalsIgnoreCase("deleteDetail")) {
            detailBeingDeletedId = null;
            load();
        }
    }

    /**
     * With both numbers the user picks one; with only a landline (phone1) or only a mobile
     * (phone2) that number goes straight to the call confirmation.
     */
    protected void confirmCallCustomer() {
        if (getDocument() == null) {
            return;
        }
        if (!getDocument().canCall()) {
            return;
        }
        if (getDocument().hasPhoneNumber() && getDocument().hasMobilePhoneNumber()) {
            selectPhoneNumber();
        }
        else if (getDocument().hasPhoneNumber()) {
            confirmCall(getDocument().getAddress().getPhone1());
        } else if (getDocument().hasMobilePhoneNumber()) {
            confirmCall(getDocument().getAddress().getPhone2());
        }
    }

    /**
     * Needs a customer on the document; the list comes from getPhoneNumbers and its first entry is
     * preselected.
     */
    protected void selectPhoneNumber() {

        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (getDocument().getCustomer() == null) {
            return;
        }

        selectPhoneNumberDialog = new SelectPhoneNumberDialog();
        selectPhoneNumberDialog.setTarget(this);
        selectPhoneNumberDialog.setTitle(getString(R.string.message_select_customer_phonenumber));
        selectPhoneNumberDialog.setPositiveText(getString(R.string.action_call));
        selectPhoneNumberDialog.setSelectionItems(getDocument().getPhoneNumbers());
        selectPhoneNumberDialog.setSelectedItem(0);
        selectPhoneNumberDialog.show(getParentFragmentManager());
    }

    /**
     * Requires a document with a customer; the number is carried by the dialog and comes back
     * through callPhoneIfAllowed.
     */
    protected void confirmCall(String phoneNumber) {

        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (getDocument() == null || getDocument().getCustomer() == null) {
            return;
        }

        confirmCallDialog = new ConfirmCallDialog();
        confirmCallDialog.setTarget(this);
        confirmCallDialog.setTitle(getString(R.string.message_call_customer));
        confirmCallDialog.setMessage(getString(R.string.message_confirm_call_customer));
        confirmCallDialog.setPositiveText(getString(R.string.action_call));
        confirmCallDialog.setPhoneNumber(phoneNumber);
        confirmCallDialog.show(getParentFragmentManager());
    }

    /**
     * canCall is checked again because the document may have changed while the dialog was open; a
     * failed call is only logged.
     */
    @Override
    public void callPhoneIfAllowed(String phoneNumber) {
        if (!getDocument().canCall()) {
            return;
        }
        if (phoneNumber != null) {
            try {
                callPhone(phoneNumber);
            }
            catch (Exception e) {
                Log.e("WelriZa", "Calling phone failed", e);
            }
        }
    }

    /**
     * Permission answer for reading media; the picture flow continues with access granted.
     */
    public void readExternalMediaFilesPermissionGranted() {
        if (getDocument() == null  ||  getActivity() == null) {
            return;
        }
        addPictureAfterAllowed(true);
    }

    /**
     * Denial does not stop the flow: the chooser is built with the flag false.
     */
    public void readExternalMediaFilesPermissionDenied() {
        if (getDocument() == null  ||  getActivity() == null) {
            return;
        }
        // User has not given permission to read from the external storage.
        addPictureAfterAllowed(false);
    }

    /**
     * Uses the uri stored by addToGalleryIfAllowed before the permission request; without it there
     * is nothing to add.
     */
    public void writeExternalStoragePermissionGranted() {
        if (getDocument() == null  ||  getActivity() == null  ||  imageUriToAddToGallery == null) {
            return;
        }
        GalleryHelper.addToGalleryAsync(getActivity(), imageUriToAddToGallery);
    }

    public void writeExternalStoragePermissionDenied() {
        if (getDocument() == null  ||  getActivity() == null) {
            return;
        }
        // User has not given permission to store in the external storage - so report back that the
        // image could not be added to the gallery.
        DialogHelperOld.displayMessage(getActivity(),
                getString(R.string.title_access_denied),
                getString(R.string.message_image_could_not_be_added_to_device));
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in; the user still places the call.
     * Failures are logged, not shown.
     */
    public void callPhone(String phoneNumber) {
        if (getDocument() == null  ||  !getDocument().canCall()) {
            return;
        }
        if (phoneNumber != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            catch (Exception e) {
                Log.e("WelriZa", "Calling customer failed", e);
            }
        }
    }

    /**
     * Three choices: positive opens the ROT/RUT editor, negative saves anyway through done, and
     * neutral only closes the dialog.
     */
    protected void confirmMissingRotRutHeaderInfo() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        confirmMissingRotRutHeaderInfoDialog = new ConfirmMissingRotRutHeaderInfoWhenDoneDialog();
        confirmMissingRotRutHeaderInfoDialog.setTarget(this);
        confirmMissingRotRutHeaderInfoDialog.setTitle(getString(R.string.title_confirm_missing_rotrut_header_info));
        confirmMissingRotRutHeaderInfoDialog.setMessage(getString(R.string.message_confirm_missing_rotrut_header_info));
        confirmMissingRotRutHeaderInfoDialog.setPositiveText(getString(R.string.action_yes_please));
        confirmMissingRotRutHeaderInfoDialog.setNegativeText(getString(R.string.action_no_i_will_do_that_later));
        confirmMissingRotRutHeaderInfoDialog.setNeutralText(getString(R.string.action_cancel));
        confirmMissingRotRutHeaderInfoDialog.show(getParentFragmentManager());
    }

    /**
     * Positive saves anyway through done; the cancel button only closes the dialog.
     */
    protected void confirmMissingRotRutLineInfo() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        confirmMissingRotRutLineDialog = new ConfirmMissingRotRutLineWhenDoneDialog();
        confirmMissingRotRutLineDialog.setTarget(this);
        confirmMissingRotRutLineDialog.setTitle(getString(R.string.title_confirm_missing_rotrut_line));
        confirmMissingRotRutLineDialog.setMessage(getString(R.string.message_confirm_missing_rotrut_line));
        confirmMissingRotRutLineDialog.setNegativeText(getString(R.string.action_cancel));
        confirmMissingRotRutLineDialog.setPositiveText(getString(R.string.action_yes_save));
        confirmMissingRotRutLineDialog.show(getParentFragmentManager());
    }

    /**
     * Opens the screen for copying the document.
     */
    protected void copyDocument() {
        // The condition groups as no activity, or a permission name that the user lacks. An
        // unsaved document is stored without a sync before copying, so the copy screen reads
        // current data.
        if (getActivity() == null || getEntityEditPermissionName() != null &&
                !AppUser.hasPermission(getActivity(), getEntityEditPermissionName())) {
            return;
        }
        if (getDocument() == null) {
            return;
        }
        if (!getDocument().isReadyToSync()) {
            applyChanges(false);
        }

        Intent intent = new Intent();
        intent.setClass(getActivity(), CopyDocumentActivity.class);
        intent.putExtra("au.com.welriza.android.documentId", getDocumentId());
        intent.putExtra("au.com.welriza.android.documentType", getDocumentType());
        intent.putExtra("themeName", getThemeName());
        launcherMap.get(COPY_DOCUMENT_LAUNCHER).launch(intent);
    }


    /**
     * Saves the document if needed and opens the email screen, synchronising first if the document has no number yet.
     */
    protected void emailDocument() {
        // An unsaved document is stored first. A document without a number is synced first, and
        // the email screen opens from onEmailSyncCompleted once the sync reports OK; a numbered
        // document opens it straight away.
        if (getDocument() == null) {
            return;
        }
        if (!getDocument().isReadyToSync()) {
            applyChanges(false);
        }
        if (getDocument().getNumber() == null) {
            // if the document is missing a number, sync first to obtain a new number.
            emailSynchroniseTask = new CustomSynchroniseTask(getActivity());
            emailSynchroniseTask.setAction(EMAIL_SYNC_COMPLETED);
            emailSynchroniseTask.execute(getParentFragmentManager());
        } else {
            // the document already has a number
            emailDocumentAfterSuccesfulSync();
        }
    }

    /**
     * Opens the email screen for the document. The method is called after a successful sync
     * or when the document already has a number.
     */
    protected void emailDocumentAfterSuccesfulSync() {
        // Opens the email screen with the document id, type and theme; the email screen does the
        // rest.
        if (getActivity() == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(getActivity(), EmailDocumentActivity.class);
        intent.putExtra("au.com.welriza.android.documentId", getDocumentId());
        intent.putExtra("au.com.welriza.android.documentType", getDocumentType());
        intent.putExtra("themeName", getThemeName());
        startActivity(intent);
    }

    /**
     * Lets the user select the format in which the document is shared.
     */
    protected void selectDocumentFormatToShare(int documentType, Uri pdfFileUri, Uri[] imageFileUris) {
        // The title follows the document type; an unknown type keeps the generic share title. The
        // dialog carries the uris and hands them on to shareDocument when the user picks a format.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        int titleRes = R.string.menu_action_share;
        if (documentType == Document.TYPE_QUOTE) {
            titleRes = R.string.title_share_quote;
        }
        else if (documentType == Document.TYPE_INVOICE) {
            titleRes = R.string.title_share_invoice;
        }
        else if (documentType == Document.TYPE_INVOICE_FACTURX) {
            titleRes = R.string.title_share_invoice_facturx;
        }
        else if (documentType == Document.TYPE_INVOICE_RECEIPT) {
            titleRes = R.string.title_share_invoice_receipt;
        }
        else if (documentType == Document.TYPE_INVOICE_REMINDER) {
            titleRes = R.string.title_share_invoice_reminder;
        }
        shareDocumentFormatSelectionDialog = new ShareDocumentFormatSelectionDialog();
        shareDocumentFormatSelectionDialog.setTarget(this);
        shareDocumentFormatSelectionDialog.setTitle(getString(titleRes));
        shareDocumentFormatSelectionDialog.setPositiveText(getString(R.string.action_ok));
        shareDocumentFormatSelectionDialog.setDocumentType(documentType);
        shareDocumentFormatSelectionDialog.setPdfFileUri(pdfFileUri);
        shareDocumentFormatSelectionDialog.setImageFileUris(imageFileUris);
        shareDocumentFormatSelectionDialog.show(getParentFragmentManager());
    }

    /**
     * Creates a intent for sharing the document and launches the intent.
     * @param shareFormatPdf  -  whether the document is shared in pdf format
     * @param documentType -  the type of the document
     * @param pdfFileUri -  uri of the pdf file to share
     * @param imageFileUris - uris of the document image files
     */
    public void shareDocument(boolean shareFormatPdf, int documentType, Uri pdfFileUri, Uri[] imageFileUris) {
        // Builds the share intent from the document's contact data and the settings, and launches
        // it only if some app can handle it. A null pdf uri or missing document stops it before
        // anything is built.
        if (getActivity() == null || getDocument() == null || pdfFileUri == null) {
            return;
        }
        tempPdfFileUri = pdfFileUri;
        tempImageFileUris = imageFileUris;

        // recipient phone number and email
        String recipient = null;
        // The mobile number (phone2) is preferred and the landline is the fallback. Example:
        // phone2 empty and phone1 "123" gives "123"; both empty leaves whatever phone1 holds.
        if (!SSUtil.empty(getDocument().getAddress().getPhone2())) {
            recipient = getDocument().getAddress().getPhone2();
        } else {
            recipient = null;
        }
        if (SSUtil.empty(recipient)) {
            recipient = getDocument().getAddress().getPhone1();
        }
        // getAddress is read without a null check.
        String email = getDocument().getAddress().getEmail();

        // subject
        String subject = SettingsHelper.instance().getDocumentEmailSubject(getActivity(), getDocument(), documentType);

        // emailText
        String emailText = SettingsHelper.instance().getDocumentEmailText(getActivity(), getDocument(), documentType);

        // add newline after email text
        if (!emailText.endsWith("\n")) {
            // The body is made to end with a newline.
            emailText += "\n";
        }

        // cc
        String cc = null;
        // The tenant's own email is copied in only when the setting for this type asks for it: the
        // quote setting for quotes, the invoice setting for every other type.
        Tenant tenant = Tenant.getTenant(getActivity());
        if (tenant != null) {
            if ((documentType == Document.TYPE_QUOTE && SettingsHelper.instance().getCCMeOnQuoteEmail())
                    ||
                (documentType != Document.TYPE_QUOTE && SettingsHelper.instance().getCCMeOnInvoiceEmail())) {
                cc = tenant.getEmail();
            }
        }

        // attachment uris
        Uri[] clonedImageFileUris = null;
        // Each attachment is copied into the cache through addToCacheDir, keeping the sorted
        // order. A null image leaves a null entry at its index, because the index still advances.
        // With no attachments, or when attachments are not shared, the array stays null.
        if (shareAttachments) {
            List<Image> imageList = getDocument().getAttachmentsSorted(getContext());
            if (imageList != null  &&  imageList.size() > 0) {
                clonedImageFileUris = new Uri[imageList.size()];
                int i = 0;
                for (Image image : imageList) {
                    if (image != null) {
                        clonedImageFileUris[i] = image.addToCacheDir(getContext(), null);
                    }
                    i++;
                }
            }
        }

        Intent shareIntent = IntentHelper.getShareIntent(getActivity(), shareFormatPdf, recipient, email, cc, subject, emailText, pdfFileUri, imageFileUris, clonedImageFileUris);
        if (shareIntent != null) {
            // The launcher is used only when some activity resolves the intent; otherwise the
            // share ends silently.
            if (shareIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                launcherMap.get(SHARE_DOCUMENT_LAUNCHER).launch(shareIntent);
            }
        }
    }

    /**
     * Displays the the document address on the map by sending an intent to the map app.
     */
    protected void showOnMap() {

        // Does nothing unless the document has an address that can be shown on a map.
        if (getDocument() == null) {
            return;
        }

        if (!getDocument().canShowOnMap(getActivity())) {
            return;
        }

        try {
            // geo:0,0?q= asks the map app to search for the address text.
            String uri = "geo:0,0?q=" + getDocument().getAddressString(getActivity());
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException ex) {
            if (getActivity() != null) {
                DialogHelperOld.displayMessage(getActivity(), getString(R.string.message_no_installed_app_could_be_found_to_handle_the_request));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // The id is stored only while the document still resolves, so a deleted document is not
        // restored.
        if (getDocument() != null) {
            outState.putString("au.com.welriza.android.documentId", getDocumentId());
        }
        if (imageUri != null) {
            outState.putString("imageUri", imageUri.toString());
        }
        if (savedCustomerId != null) {
            outState.putString("savedCustomerId", savedCustomerId);
        }
        if (detailBeingDeletedId != null) {
            outState.putString("detailBeingDeletedId", detailBeingDeletedId);
        }
        // Stored unconditionally so onCreate's getBoolean reads the user's last choice, not its
        // false default.
        outState.putBoolean("shareAttachments", shareAttachments);
        super.onSaveInstanceState(outState);
    }

    /**
     * Inflates the document fragments view and associates the view fields with the corresponding variables.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout comes from the subclass and is inflated without a parent.
        view = inflater.inflate(getLayoutRes(), null);

        notesForm = view.findViewById(R.id.notes_form);
        documentAmountsForm = view.findViewById(R.id.document_amounts_form);
        documentAmountDetailsForm = view.findViewById(R.id.document_amount_details_form);
        payableAmountLabelView = (TextView)view.findViewById(R.id.payable_amount_label);
        payableAmountView = (TextView)view.findViewById(R.id.payable_amount);
        documentValueForm = view.findViewById(R.id.document_value_form);
        documentValueLabelView = (TextView)view.findViewById(R.id.document_value_label);
        documentValueView = (TextView)view.findViewById(R.id.document_value);

        scroller = (ScrollView) view.findViewById(R.id.scroller);
        contentLayout = view.findViewById(R.id.content_layout);
        // Content stays hidden until loadView has filled it, so empty fields are never shown.
        contentLayout.setVisibility(View.GONE);
        gstSettingWarningView = (TextView) view.findViewById(R.id.gst_setting_warning);
        rotRutSettingWarningView = (TextView) view.findViewById(R.id.rotrut_setting_warning);
        nothingSelected = (TextView) view.findViewById(R.id.nothing_selected);

        imagesForm = view.findViewById(R.id.images_form);
        documentInfoForm = view.findViewById(R.id.document_info_form);
        lastPrintedLabelView = (TextView)view.findViewById(R.id.last_printed_label);
        lastPrintedView = (TextView)view.findViewById(R.id.last_printed);
        lastEmailedLabelView = (TextView)view.findViewById(R.id.last_emailed_label);
        lastEmailedView = (TextView)view.findViewById(R.id.last_emailed);
        statusView = (TextView)view.findViewById(R.id.status);
        customerForm = view.findViewById(R.id.customer_form);
        customerHintView = (TextView)view.findViewById(R.id.customer_hint);
        customerView = (TextView)view.findViewById(R.id.customer);
        contactForm = view.findViewById(R.id.contact_form);
        contactView = (TextView)view.findViewById(R.id.contact_person);
        addressView = (TextView)view.findViewById(R.id.address);
        extraInfoView = (TextView)view.findViewById(R.id.extra_info);
        rotrutForm = view.findViewById(R.id.rotrut_form);
        rotInformationHintView = (TextView)view.findViewById(R.id.rot_information_hint);
        rotPersonalId1LabelView = view.findViewById(R.id.rot_personal_id1_label);
        rotPersonalId1View = (TextView)view.findViewById(R.id.rot_personal_id1);
        rotPersonalId2LabelView = view.findViewById(R.id.rot_personal_id2_label);
        rotPersonalId2View = (TextView)view.findViewById(R.id.rot_personal_id2);
        rotMaxAmount1LabelView = view.findViewById(R.id.rot_max_amount1_label);
        rotMaxAmount1View = (TextView)view.findViewById(R.id.rot_max_amount1);
        rotMaxAmount2LabelView = view.findViewById(R.id.rot_max_amount2_label);
        rotMaxAmount2View = (TextView)view.findViewById(R.id.rot_max_amount2);
        rotRealEstateIdLabelView = view.findViewById(R.id.rot_real_estate_id_label);
        rotRealEstateIdView = (TextView)view.findViewById(R.id.rot_real_estate_id);
        rotHousingSocietyLabelView = view.findViewById(R.id.rot_housing_society_label);
        rotHousingSocietyView = (TextView)view.findViewById(R.id.rot_housing_society);
        rotApartmentNumberLabelView = view.findViewById(R.id.rot_apartment_id_label);
        rotApartmentNumberView = (TextView)view.findViewById(R.id.rot_apartment_id);
        phoneForm = view.findViewById(R.id.phone_form);
        phone2Form = view.findViewById(R.id.phone2_form);
        phone2View = (TextView)view.findViewById(R.id.phone2);
        phone2Image = (ImageView)view.findViewById(R.id.phone2_image);
        phone1Form = view.findViewById(R.id.phone1_form);
        phone1View = (TextView)view.findViewById(R.id.phone1);
        phone1Image = (ImageView)view.findViewById(R.id.phone1_image);
        emailForm = view.findViewById(R.id.email_form);
        emailView = (TextView)view.findViewById(R.id.email);
        emailImage = (ImageView)view.findViewById(R.id.email_image);
        textForm = view.findViewById(R.id.text_form);
        textView = (TextView)view.findViewById(R.id.text);
        itemHeading = view.findViewById(R.id.item_heading);

        // Each header region opens its own editor; the editors apply their own permission and
        // reopen checks.
        notesForm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDocumentNotes();
            }
        });

        documentAmountsForm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editAmounts();
            }
        });

        imagesForm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editImages();
            }
        });

        documentInfoForm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editDocumentInfo();
            }
        });

        customerForm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                customerView.setError(null);
                editCustomerInfo();
            }
        });

        rotrutForm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editRotRutInfo();
            }
        });

        textForm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editDocumentText();
            }
        });

        itemHeading.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editDetail(null);
            }
        });

        return view;
    }

    protected abstract int getLayoutRes();

    protected abstract void showDocumentNotes();

    protected abstract int getReopenDocumentTitleRes();

    protected abstract int getReopenDocumentMessageRes();

    @Override
    protected abstract Class getEditActivityClass();

    protected abstract Class getDetailEntityClass();

    protected abstract Class getDocumentClass();

    /**
     * Compared with constants such as Document.TYPE_QUOTE to pick wording and share titles, and
     * passed to the copy, email, attach and image dialog screens.
     */
    protected abstract int getDocumentType();

    protected abstract String getThemeName();

    protected abstract Class getEditHeaderActivityClass();

    protected abstract Class getEditDetailActivityClass();

    protected abstract Class getEditCustomerActivityClass();

    protected abstract Class getEditDateActivityClass();

    protected abstract Class getEditTextActivityClass();

    protected abstract Class getEditRotRutActivityClass();

    /**
     * Most edit entry points skip the permission check when this returns null; updateOptionsMenu
     * and maybeDisplayBalloonTips pass it to AppUser.hasPermission unchanged.
     */
    protected abstract String getEntityEditPermissionName();

    /**
     * A non-positive value means the default title; for the message, no message.
     */
    protected abstract int getDeleteConfirmationTitleRes();

    protected abstract int getDeleteConfirmationMessageRes();

    protected abstract void downloadDocumentHook();

    protected abstract void downloadDocumentForPrintHook();

    protected abstract void downloadDocumentImageHook();

    /**
     * Reloads the document and refreshes the fragment view.
     */
    @Override
    public void load() {
        // Ignored while paused or detached. The cache is cleared so loadView draws a fresh read,
        // then tips are considered.
        if (getActivity() == null || isPaused) {
            return;
        }

        document = null;
        loadView();
        maybeDisplayBalloonTips();
    }

    /**
     * Do not use this method!
     *
     * @param id of entity to load
     */
    @Override
    public void display(String id) {
    }

    @Override
    public void loadData() {
        // Clears the cache so the amounts are computed on a fresh instance. The getters are called
        // only for their effect on the object; their values are not used here.
        document = null;
        Document document = getDocument();
        if (document == null) {
            return;
        }
        // Load data into objects - not into fields
        document.getFixedPrice();
        document.getAmount();
        document.getGSTAmount();
        document.getTotalAmount();
        document.getPayableAmount();
        document.getRotRutAmount();
    }

    @Override
    public void loadView() {
        // Fills the views from the document, or shows the nothing selected placeholder when there
        // is none, then refreshes the menu and restarts the detail loader.
        if (getActivity() == null) {
            return;
        }

        Document document = getDocument();
        if (document == null) {
            // A popup host is closed when there is no document, but the rest of the method still
            // runs and shows the placeholder.
            if (getActivity() instanceof PopupActivity) {
                getActivity().finish();
            }
        }

        contentLayout.setVisibility(View.VISIBLE);

        notesForm.setVisibility(View.GONE);
        if (document != null && document.hasNotes()) {
            notesForm.setVisibility(View.VISIBLE);
        }

        if (document == null) {
            documentAmountsForm.setVisibility(View.GONE);
        } else {
            documentAmountsForm.setVisibility(View.VISIBLE);
            payableAmountView.setText(FormattingHelper.instance().formatCurrency(document.getPayableAmount(), false));
            // A fixed price of zero counts as no fixed price, so the label says payable amount.
            if (document.getFixedPrice() != null  &&  document.getFixedPrice().compareTo(BigDecimal.ZERO) != 0) {
                payableAmountLabelView.setText(getText(R.string.lbl_fixed_price_colon));
                documentValueLabelView.setText(getText(R.string.lbl_fixed_price_colon));
            }
            else {
                payableAmountLabelView.setText(getText(R.string.lbl_payable_amount_colon));
                documentValueLabelView.setText(getText(R.string.lbl_payable_amount_colon));
            }
            documentValueView.setText(FormattingHelper.instance().formatCurrency(document.getPayableAmount()));
            // An open document the user may edit shows only the compact value row. A closed
            // document, or one without edit permission, shows the detailed amounts form.
            if (!document.getIsClosed()  &&
                    (getEntityEditPermissionName() == null  ||  AppUser.hasPermission(getActivity(), getEntityEditPermissionName()))) {
                documentAmountDetailsForm.setVisibility(View.GONE);
                documentValueForm.setVisibility(View.VISIBLE);
            }
            else {
                documentAmountDetailsForm.setVisibility(View.VISIBLE);
                documentValueForm.setVisibility(View.GONE);
            }
        }

        if (document != null) {

            // create an empty address if the document has none, so the code below can use it without null checks
            if (document.getAddress() == null) {
                document.setAddress(new Address());
            }

            contentLayout.setVisibility(View.VISIBLE);
            nothingSelected.setVisibility(View.GONE);

            // show a warning if the document does not use GST while the current setting does
            gstSettingWarningView.setVisibility(View.GONE);
            // Warns when the document was made without GST while the current settings use it, with
            // invoice or quote wording.
            if (!document.getUseGst()  &&  SettingsHelper.instance().getUseGst()) {
                gstSettingWarningView.setVisibility(View.VISIBLE);
                if (document instanceof Invoice) {
                    gstSettingWarningView.setText(R.string.lbl_invoice_gst_setting_warning);
                }
                else {
                    gstSettingWarningView.setText(R.string.lbl_quote_gst_setting_warning);
                }
            }

            // show a warning if the document's ROT/RUT use differs from the current setting
            rotRutSettingWarningView.setVisibility(View.GONE);
            // The two ROT/RUT warnings cover opposite mismatches between the document and the
            // current setting; at most one can apply.
            if (document.getUseRotRut()  &&  !SettingsHelper.instance().getUseRotRut()) {
                rotRutSettingWarningView.setVisibility(View.VISIBLE);
                if (document instanceof Invoice) {
                    rotRutSettingWarningView.setText(R.string.lbl_invoice_rotrut_setting_warning1);
                }
                else {
                    rotRutSettingWarningView.setText(R.string.lbl_quote_rotrut_setting_warning1);
                }
            }
            if (!document.getUseRotRut()  &&  SettingsHelper.instance().getUseRotRut()) {
                rotRutSettingWarningView.setVisibility(View.VISIBLE);
                if (document instanceof Invoice) {
                    rotRutSettingWarningView.setText(R.string.lbl_invoice_rotrut_setting_warning2);
                }
                else {
                    rotRutSettingWarningView.setText(R.string.lbl_quote_rotrut_setting_warning2);
                }
            }

            // The image strip decides its own visibility on the executor, after the rest of the
            // view is set.
            loadImages();

            // Without a customer the hint invites the user to choose one; validate later relies on
            // the customer text being empty in that case.
            if (document != null && document.getCustomer() != null) {
                customerHintView.setVisibility(View.GONE);
                customerView.setVisibility(View.VISIBLE);
                customerView.setText(document.getCustomerString());
            } else {
                customerHintView.setVisibility(View.VISIBLE);
                customerView.setVisibility(View.GONE);
            }

            if (SSUtil.empty(document.getAddress().getReference())) {
                contactForm.setVisibility(View.GONE);
            } else {
                contactForm.setVisibility(View.VISIBLE);
                contactView.setText(document.getAddress().getReference());
            }

            addressView.setText(document.getAddressString(getActivity()));
            if (document != null && document.getCustomer() != null
                    && !SSUtil.empty(document.getCustomer().getExtraInfo())) {
                extraInfoView.setVisibility(View.VISIBLE);
                extraInfoView.setText(document.getCustomer().getExtraInfo());
            } else {
                extraInfoView.setVisibility(View.GONE);
            }

            // All ROT/RUT rows are hidden first, then only the relevant ones are shown. A closed
            // document the user may edit shows each field that is set; a maximum amount counts as
            // set only when it differs from the current setting. Example: setting 50000, document
            // 50000 hides that row, document 75000 shows it. If nothing counts, only the hint
            // shows.
            if (!document.getUseRotRut()) {
                rotrutForm.setVisibility(View.GONE);
            } else {
                rotrutForm.setVisibility(View.VISIBLE);
                if (SSUtil.empty(document.getRotPersonalId1())) {
                    rotPersonalId1View.setText("");
                } else {
                    rotPersonalId1View.setText(document.getRotPersonalId1());
                }
                if (SSUtil.empty(document.getRotPersonalId2())) {
                    rotPersonalId2View.setText("");
                } else {
                    rotPersonalId2View.setText(document.getRotPersonalId2());
                }
                rotMaxAmount1View.setText(FormattingHelper.instance().formatCurrency(document.getRotMaximumAmount1()));
                rotMaxAmount2View.setText(FormattingHelper.instance().formatCurrency(document.getRotMaximumAmount2()));
                if (SSUtil.empty(document.getRotRealEstateId())) {
                    rotRealEstateIdView.setText("");
                } else {
                    rotRealEstateIdView.setText(document.getRotRealEstateId());
                }
                if (SSUtil.empty(document.getRotHousingSociety())) {
                    rotHousingSocietyView.setText("");
                } else {
                    rotHousingSocietyView.setText(document.getRotHousingSociety());
                }
                if (SSUtil.empty(document.getRotApartmentId())) {
                    rotApartmentNumberView.setText("");
                } else {
                    rotApartmentNumberView.setText(document.getRotApartmentId());
                }
                rotInformationHintView.setVisibility(View.GONE);
                rotPersonalId1LabelView.setVisibility(View.GONE);
                rotPersonalId1View.setVisibility(View.GONE);
                rotPersonalId2LabelView.setVisibility(View.GONE);
                rotPersonalId2View.setVisibility(View.GONE);
                rotMaxAmount1LabelView.setVisibility(View.GONE);
                rotMaxAmount1View.setVisibility(View.GONE);
                rotMaxAmount2LabelView.setVisibility(View.GONE);
                rotMaxAmount2View.setVisibility(View.GONE);
                rotRealEstateIdLabelView.setVisibility(View.GONE);
                rotRealEstateIdView.setVisibility(View.GONE);
                rotHousingSocietyLabelView.setVisibility(View.GONE);
                rotHousingSocietyView.setVisibility(View.GONE);
                rotApartmentNumberLabelView.setVisibility(View.GONE);
                rotApartmentNumberView.setVisibility(View.GONE);
                if (document.getIsClosed()  &&
                        (getEntityEditPermissionName() == null  ||  AppUser.hasPermission(getActivity(), getEntityEditPermissionName()))) {
                    boolean maxAmount1Changed = document.getRotMaximumAmount1() != null  &&
                            (document.getRotMaximumAmount1().compareTo(SettingsHelper.instance().getMaxAmountForRotRut()) != 0);
                    boolean maxAmount2Changed = document.getRotMaximumAmount2() != null  &&
                            (document.getRotMaximumAmount2().compareTo(SettingsHelper.instance().getMaxAmountForRotRut()) != 0);
                    if (SSUtil.empty(document.getRotPersonalId1()) &&
                            (SSUtil.empty(document.getRotPersonalId2())) &&
                            (!maxAmount1Changed) &&
                            (!maxAmount2Changed) &&
                            SSUtil.empty(document.getRotRealEstateId()) &&
                            SSUtil.empty(document.getRotHousingSociety()) &&
                            SSUtil.empty(document.getRotApartmentId())) {
                        rotInformationHintView.setVisibility(View.VISIBLE);
                    }
                    else {
                        if (!SSUtil.empty(document.getRotPersonalId1())) {
                            rotPersonalId1LabelView.setVisibility(View.VISIBLE);
                            rotPersonalId1View.setVisibility(View.VISIBLE);
                        }
                        if (!SSUtil.empty(document.getRotPersonalId2())) {
                            rotPersonalId2LabelView.setVisibility(View.VISIBLE);
                            rotPersonalId2View.setVisibility(View.VISIBLE);
                        }
                        if (maxAmount1Changed) {
                            rotMaxAmount1LabelView.setVisibility(View.VISIBLE);
                            rotMaxAmount1View.setVisibility(View.VISIBLE);
                        }
                        if (maxAmount2Changed) {
                            rotMaxAmount2LabelView.setVisibility(View.VISIBLE);
                            rotMaxAmount2View.setVisibility(View.VISIBLE);
                        }
                        if (!SSUtil.empty(document.getRotRealEstateId())) {
                            rotRealEstateIdLabelView.setVisibility(View.VISIBLE);
                            rotRealEstateIdView.setVisibility(View.VISIBLE);
                        }
                        if (!SSUtil.empty(document.getRotHousingSociety())) {
                            rotHousingSocietyLabelView.setVisibility(View.VISIBLE);
                            rotHousingSocietyView.setVisibility(View.VISIBLE);
                        }
                        if (!SSUtil.empty(document.getRotApartmentId())) {
                            rotApartmentNumberLabelView.setVisibility(View.VISIBLE);
                            rotApartmentNumberView.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // Open or read-only documents show only the personal id rows, or the hint when
                    // both ids are empty.
                    if (SSUtil.empty(document.getRotPersonalId1()) && (SSUtil.empty(document.getRotPersonalId2()))) {
                        rotInformationHintView.setVisibility(View.VISIBLE);
                    }
                    else {
                        if (!SSUtil.empty(document.getRotPersonalId1())) {
                            rotPersonalId1LabelView.setVisibility(View.VISIBLE);
                            rotPersonalId1View.setVisibility(View.VISIBLE);
                        }
                        if (!SSUtil.empty(document.getRotPersonalId2())) {
                            rotPersonalId2LabelView.setVisibility(View.VISIBLE);
                            rotPersonalId2View.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            // Last printed and emailed dates show only for closed documents or users without edit
            // permission, and only when the date exists.
            lastPrintedLabelView.setVisibility(View.GONE);
            lastPrintedView.setVisibility(View.GONE);
            lastEmailedLabelView.setVisibility(View.GONE);
            lastEmailedView.setVisibility(View.GONE);
            statusView.setText(document.getStatus().getTranslatedName());
            // Overdue, part paid overdue and expired statuses use the alert colour; every other
            // status uses the normal colour.
            if (document.getStatus() == InvoiceStatus.OVERDUE || document.getStatus() == InvoiceStatus.PART_PAID_OVERDUE ||
                    document.getStatus() == QuoteStatus.EXPIRED) {
                statusView.setTextColor(getActivity().getResources().getColor(R.color.document_status_alert_color));
            } else {
                statusView.setTextColor(getActivity().getResources().getColor(R.color.document_status_color));
            }
            if (document.getIsClosed()  ||  (getEntityEditPermissionName() != null  &&
                    !AppUser.hasPermission(getActivity(), getEntityEditPermissionName()))) {
                if (document.getLastPrintedDate() != null) {
                    lastPrintedLabelView.setVisibility(View.VISIBLE);
                    lastPrintedView.setVisibility(View.VISIBLE);
                    lastPrintedView.setText(SSUtil.formatDateTime(getActivity(), document.getLastPrintedDate()));
                }
                if (document.getLastEmailedDate() != null) {
                    lastEmailedLabelView.setVisibility(View.VISIBLE);
                    lastEmailedView.setVisibility(View.VISIBLE);
                    lastEmailedView.setText(SSUtil.formatDateTime(getActivity(), document.getLastEmailedDate()));
                }
            }

            // Phone rows get fresh listeners on every load. A long press edits the customer, and a
            // tap asks to call only on a device that can make calls; otherwise the tap listener is
            // removed and the phone icon hidden.
            if (document.hasPhoneNumber()  ||  document.hasMobilePhoneNumber()) {
                phoneForm.setVisibility(View.VISIBLE);
                if (document.hasMobilePhoneNumber()) {
                    phone2Form.setVisibility(View.VISIBLE);
                    phone2View.setText(document.getAddress().getPhone2());
                    phone2Form.setOnLongClickListener(new View.OnLongClickListener() {
                        public boolean onLongClick(View v) {
                            editCustomerInfo();
                            return true;
                        }
                    });
                    if (SSUtil.hasPhoneAbility(getActivity())) {
                        phone2Image.setVisibility(View.VISIBLE);
                        phone2Form.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                confirmCall(phone2View.getText().toString());
                            }
                        });
                    } else {
                        phone2Form.setOnClickListener(null);
                        phone2Image.setVisibility(View.GONE);
                    }
                } else {
                    phone2Form.setVisibility(View.GONE);
                }
                if (document.hasPhoneNumber()) {
                    phone1Form.setVisibility(View.VISIBLE);
                    phone1View.setText(document.getAddress().getPhone1());
                    phone1Form.setOnLongClickListener(new View.OnLongClickListener() {
                        public boolean onLongClick(View v) {
                            editCustomerInfo();
                            return true;
                        }
                    });
                    if (SSUtil.hasPhoneAbility(getActivity())) {
                        phone1Image.setVisibility(View.VISIBLE);
                        phone1Form.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                confirmCall(phone1View.getText().toString());
                            }
                        });
                    } else {
                        phone1Form.setOnClickListener(null);
                        phone1Image.setVisibility(View.GONE);
                    }
                } else {
                    phone1Form.setVisibility(View.GONE);
                }
            } else {
                phoneForm.setVisibility(View.GONE);
            }
            // The email row follows canEmail. A tap goes through the save-before-email check, and
            // the row's text and tap listener are cleared when it is hidden.
            if (document.canEmail()) {
                emailForm.setVisibility(View.VISIBLE);
                emailView.setText(document.getAddress().getEmail());
                emailForm.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        editCustomerInfo();
                        return true;
                    }
                });
                emailForm.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        confirmSaveBeforeEmail();
                    }
                });
            } else {
                emailForm.setVisibility(View.GONE);
                emailView.setText("");
                emailForm.setOnClickListener(null);
            }
            textView.setText(document.getReferenceAndText());
        } else {
            contentLayout.setVisibility(View.GONE);
            nothingSelected.setVisibility(View.VISIBLE);
            // The placeholder fills the window below the action bar. The action bar size comes
            // from the theme, with 56 used as pixels if the attribute is missing. Example: window
            // 1920 and action bar 168 gives a height of 1752.
            TypedValue tv = new TypedValue();
            int actionBarHeight = 56;  // defaults to 56
            if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            nothingSelected.setHeight(SSUtil.getWindowHeight(getActivity()) - actionBarHeight);
        }

        if (document != null) {
            ActionBar actionBar = getAppCompatActivity().getSupportActionBar();
            // A positive number becomes the title; a missing or non-positive number leaves the
            // title blank.
            if (document.getNumber() != null && (document.getNumber() > 0)) {
                actionBar.setTitle(document.getNumber().toString());
            } else {
                actionBar.setTitle("");
            }
        }

        // The menu is refreshed before the details, because the menu depends on the document state
        // shown here.
        updateOptionsMenu();
        loadDetails();
    }

    protected void loadImages() {
        // Works only when the layout contains the image strip fragment. Whether images exist is
        // checked on the executor, and the strip is shown and loaded, or hidden, on the main
        // thread.
        DocumentImageScrollerFragment imageFrag = (DocumentImageScrollerFragment) getChildFragmentManager().findFragmentById(R.id.images_fragment);
        if (imageFrag != null) {
            ExecutorService executor = WelriZaApplication.getInstance().getExecutorService();
            Handler handler = new Handler(Looper.getMainLooper());
            executor.execute(new Runnable() {
                public void run() {
                    Document document = getDocument();
                    if (document != null) {
                        if (document.hasImages(getActivity())) {
                            handler.post(new Runnable() {
                                public void run() {
                                    imagesForm.setVisibility(View.VISIBLE);
                                    try {
                                        // commitAllowingStateLoss lets the posted transaction run
                                        // even if the state was saved in the meantime; any failure
                                        // here is ignored and the strip keeps its previous state.
                                        getChildFragmentManager().beginTransaction().show(imageFrag).commitAllowingStateLoss();
                                        imageFrag.setDocumentId(getDocumentId());
                                        imageFrag.setDocumentClass(getDocumentClass());
                                        imageFrag.setHeight((int) getResources().getDimension(R.dimen.image_scroller_height));
                                        imageFrag.load();
                                    } catch (Exception e) {
                                        // ignore
                                    }
                                }
                            });
                        } else {
                            handler.post(new Runnable() {
                                public void run() {
                                    imagesForm.setVisibility(View.GONE);
                                    try {
                                        getChildFragmentManager().beginTransaction().hide(imageFrag).commitAllowingStateLoss();
                                    } catch (Exception e) {
                                        // ignore
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    protected void loadDetails() {
        Document document = getDocument();
        if (document == null) {
            return;
        }
        // Loader id 0 is restarted once it exists, so the cursor is requery'd with current data;
        // the first call creates it instead.
        if (loader != null) {
            LoaderManager.getInstance(this).restartLoader(0, null, this);
        } else {
            loader = LoaderManager.getInstance(this).initLoader(0, null, this);
        }
        maybeDisplayBalloonTips();
    }

    /**
     * Validates the header information in the document.
     */
    protected boolean validate() {
        // Only the customer is required. The check reads the shown text, so it depends on loadView
        // having filled customerView.
        customerView.setError(null);
        if (SSUtil.empty(customerView.getText())) {
            DialogHelper.displayMessage(this,getString(R.string.error_customer_required));
            customerView.setError(getString(R.string.error_customer_required));
            return false;
        }
        return true;
    }

    /**
     * Saves and syncs; applyChanges(false) saves without syncing.
     */
    protected Document applyChanges() {
        return applyChanges(true);
    }

    protected Document applyChanges(boolean startSync) {

        // The document is reloaded first. Without a document or address nothing is saved and null
        // is returned. Otherwise it and its address are marked ready to sync and written together
        // with its images, standard attachments, details and notes, the address being written
        // before the document.
        document = null;
        Document document = getDocument();
        if (document == null || document.getAddress() == null) {
            return null;
        }

        document.setReadyToSync(true);
        document.getAddress().setReadyToSync(true);

        DomainDBEntity.updateOrAdd(getActivity(), document.getAddress());
        DomainDBEntity.updateOrAdd(getActivity(), document);
        Collection<? extends Image> images = document.getImages();
        if (images != null) {
            for (Image image : images) {
                DomainDBEntity.updateOrAdd(getActivity(), image);
            }
        }
        Collection<? extends DocumentStandardAttachment> standardAttachments = document.getStandardAttachments();
        if (standardAttachments != null) {
            for (DocumentStandardAttachment attachment : standardAttachments) {
                DomainDBEntity.updateOrAdd(getActivity(), attachment);
            }
        }
        List<? extends DocumentDetail> details = document.getDetails();
        if (details != null) {
            for (DocumentDetail detail : details) {
                DomainDBEntity.updateOrAdd(getActivity(), detail);
            }
        }
        List<Note> notes = document.getNotes();
        if (notes != null) {
            for (Note note : notes) {
                DomainDBEntity.updateOrAdd(getActivity(), note);
            }
        }

        // Callers that go on to download, copy or email pass false and leave syncing to later
        // steps.
        if (startSync) {
            performSync();
        }
        return document;
    }

    /**
     * Checks if there are unsaved changes for the current document.
     */
    @Override
    public boolean anyChanges() {
        // Unsaved changes are defined as a document not yet marked ready to sync.
        return getDocument() != null && !getDocument().isReadyToSync();
    }

    @Override
    protected String getIdForPosition(int position) {
        // Reads the id from the adapter's cursor at that position; a cursor without an _id column
        // gives null.
        Cursor documentCursor = (Cursor) adapter.getItem(position);
        int idColumn = documentCursor.getColumnIndex("_id");
        if (idColumn >= 0) {
            return documentCursor.getString(idColumn);
        }
        return null;
    }

    @Override
    protected int getOptionsMenuRes() {
        return R.menu.document_display_menu;
    }

    /**
     * Null disables searching the detail list.
     */
    @Override
    protected String[] getSearchColumnNames() {
        return null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDocumentDownloaded(DocumentDownloadedEvent evt) {
        // Download result 0 hands the file to preview or print according to the action, and an
        // empty action means preview. Result 1 deletes the partial file and shows the server's
        // message; other results and actions are ignored.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        int result = evt.getResult();
        int serverResponseCode = evt.getServerResponseCode();
        String serverMessage = evt.getMessage();
        Uri fileUri = evt.getFileUri();
        String action = evt.getAction();

        if (SSUtil.empty(action)) {
            action = "preview";
        }

        switch (result) {
            case 0:
                if (action.equalsIgnoreCase("preview")) {
                    previewDocument(fileUri);
                }
                if (action.equalsIgnoreCase("print")) {
                    printDocument(fileUri);
                }
                break;

            case 1:
                // delete any temp files already created as they will be stale
                StorageHelper.deleteFile(getActivity(), fileUri);
                handleServerMessages(serverResponseCode, serverMessage);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDocumentImageDownloaded(DocumentImageDownloadedEvent evt) {
        // Same result codes as onDocumentDownloaded. On success the downloaded file goes in as the
        // pdf uri of the format selection together with the image files; on failure all of them
        // are deleted.
        if (getActivity() == null  ||  getActivity().isFinishing()) {
            return;
        }
        int result = evt.getResult();
        int serverResponseCode = evt.getServerResponseCode();
        String serverMessage = evt.getMessage();
        Uri imageFileUri = evt.getFileUri();
        Uri[] imageFileUris = evt.getImageFileUris();
        int documentType = evt.getDocumentType();

        switch (result) {
            case 0:
                selectDocumentFormatToShare(documentType, imageFileUri, imageFileUris);
                break;

            case 1:
                // delete any temp files already created as they will be stale
                StorageHelper.deleteFile(getActivity(), imageFileUri);
                StorageHelper.deleteFiles(getActivity(), imageFileUris);
                handleServerMessages(serverResponseCode, serverMessage);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEmailSyncCompleted(CustomSyncCompletedEvent evt) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // Only the email sync started by emailDocument is handled. OK opens the email screen; no
        // connection and failure show a message, and other result codes are silent.
        if (evt.getAction().equals(EMAIL_SYNC_COMPLETED)) {
            DatabaseSynchHelper.SyncResult syncResult = evt.getSyncResult();
            if (syncResult != null) {
                if (syncResult.getResultCode() == DatabaseSynchHelper.SyncResult.OK) {
                    emailDocumentAfterSuccesfulSync();
                }
                if (syncResult.getResultCode() == DatabaseSynchHelper.SyncResult.NO_CONNECTION) {
                    DialogHelper.displayMessage(
                            this,
                            getString(R.string.no_connection_to_server),
                            getString(R.string.please_check_your_connection));
                } else if (syncResult.getResultCode() == DatabaseSynchHelper.SyncResult.FAILED) {
                    DialogHelper.displayMessage(
                            this,
                            getString(R.string.message_synchronisation_failed),
                            syncResult.getMessage());
                }
            }
        }
    }

    /**
     * Checks the image limit and requests permission to read images before adding a picture.
     */
    @Override
    public void addPicture() {
        if (getDocument() == null || getActivity() == null) {
            return;
        }
        // The limit counts images already attached. Example: a limit of 10 with 10 attached shows
        // the message and stops.
        int maxImagesPerDocument = SettingsHelper.instance().getMaxImagesPerDocument();
        int imagesAlreadyAttachedCount = getDocument().getImageCount(getActivity(), false);
        if (imagesAlreadyAttachedCount >= maxImagesPerDocument) {
            DialogHelper.displayMessage(this,
                    getString(R.string.message_max_attached_images_reached,
                            Integer.toString(maxImagesPerDocument)));
            return;
        }
        // the permission result continues in addPictureAfterAllowed()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On TIRAMISU and later, image access is the READ_MEDIA_IMAGES permission; earlier
            // versions use READ_EXTERNAL_STORAGE.
            readMediaFilesPermissionLauncher.launch(Manifest.permission.READ_MEDIA_IMAGES);
        }
        else {
            readMediaFilesPermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * Created in a field initializer, so it is registered while the fragment is constructed,
     * before it starts, as the Activity Result API requires.
     */
    private ActivityResultLauncher<String> readMediaFilesPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
        @Override
        public void onActivityResult(Boolean isGranted) {
            if (isGranted) {
                readExternalMediaFilesPermissionGranted();
            } else {
                readExternalMediaFilesPermissionDenied();
            }
        }
    });

    protected void addPictureAfterAllowed(boolean readExternalMediaFilesPermissionGranted) {
        if (getDocument() == null || getActivity() == null) {
            return;
        }
        // The chooser is built with or without gallery access according to the permission result.
        // A null target uri means no file could be prepared, so a short toast is shown and nothing
        // is launched.
        IntentHelper.ImageChooserIntentWrapper intentWrapper = IntentHelper.getImageChooserIntent(getActivity(), readExternalMediaFilesPermissionGranted, "WelriZa", getString(R.string.title_select_or_take_new_picture), "WelriZa");
        if (intentWrapper.imageUri == null) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                Toast.makeText(getActivity(), R.string.message_unable_to_add_picture, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        imageUri = intentWrapper.imageUri;  // validated after returning in ADD_IMAGE_LAUNCHER
        launcherMap.get(ADD_IMAGE_LAUNCHER).launch(intentWrapper.intent);
    }

    /**
     * Attaches the image to the document.
     *
     * @param uri of the image file to attach to the document
     */
    @Override
    public void attachPicture(Uri uri, String comment, boolean printOnInvoice, boolean printOnQuote,
                              boolean attachToInvoice, boolean attachToQuote, boolean addToGallery,
                              boolean keepImageFile) {

        // The attach runs as a static task with the current document's id and options. Unless the
        // file is to be kept, it may be offered to the gallery and is scheduled for deletion.
        attachImageTask = new AttachImageTask();
        attachImageTask.setMessage(getString(R.string.progress_attaching_image));
        attachImageTask.setDocumentType(getDocumentType());
        attachImageTask.setDocumentId(getDocument().getId());
        attachImageTask.setImageUri(uri);
        attachImageTask.setComment(comment);
        attachImageTask.setPrintOnInvoice(printOnInvoice);
        attachImageTask.setAttachToInvoice(attachToInvoice);
        attachImageTask.setPrintOnQuote(printOnQuote);
        attachImageTask.setAttachToQuote(attachToQuote);
        attachImageTask.execute(getParentFragmentManager());
        if (!keepImageFile) {
            if (addToGallery) {
                addToGalleryIfAllowed(uri);
            }
            removedCachedImage(uri);
        }
    }

    public void addToGalleryIfAllowed(Uri imageUriToAddToGallery) {
        if (getActivity() != null) {
            // Before TIRAMISU, writing to the gallery needs WRITE_EXTERNAL_STORAGE, so the uri is
            // stored for the permission callback; later versions add it directly when the uri is
            // present.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                this.imageUriToAddToGallery = imageUriToAddToGallery;
                writeExternalStoragePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            else {
                if (imageUriToAddToGallery != null) {
                    GalleryHelper.addToGalleryAsync(getActivity(), imageUriToAddToGallery);
                }
            }
        }
    }

    /**
     * Also registered at construction, like the read permission launcher.
     */
    private ActivityResultLauncher<String> writeExternalStoragePermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
        @Override
        public void onActivityResult(Boolean isGranted) {
            if (isGranted) {
                writeExternalStoragePermissionGranted();
            } else {
                writeExternalStoragePermissionDenied();
            }
        }
    });

    protected void removedCachedImage(final Uri imageUri) {

        // Falls back to the application context only to decide whether to go on; the delayed
        // delete itself calls getActivity again when it runs.
        Context context = (getActivity() != null ? getActivity() : WelriZaApplication.getAppContextCanBeNull());
        if (context == null) {
            return;
        }
        // Handler with no looper argument uses the calling thread's looper, the main one here, and
        // deletes the file 20000 ms later.
        Handler handler = new Handler();
        final Runnable deleteFileRunnable = new Runnable() {
            @Override
            public void run() {
                StorageHelper.deleteFile(getActivity(), imageUri);
            }
        };
        handler.postDelayed(deleteFileRunnable, 20000);
    }

    protected void editCustomerSignature() {
        // Needs a document with an address and, when a permission name is set, edit permission.
        if (getDocument() == null  ||  getDocument().getAddress() == null  ||  getActivity() == null) {
            return;
        }
        if (getEntityEditPermissionName() != null  &&  !AppUser.hasPermission(getActivity(), getEntityEditPermissionName())) {
            return;
        }

        Intent intent = new Intent();
        intent.setClass(getActivity(), CustomerSignatureEditActivity.class);
        intent.putExtra("SignatureContent", getDocument().getCustomerSignatureContent());
        intent.putExtra("signatureContentType", getDocument().getCustomerSignatureContentType());
        intent.putExtra("signatureSize", getDocument().getCustomerSignatureSize());
        // The signatory name falls back in order: the saved name, the document address reference,
        // the customer address reference, then the customer name. Example: none saved, an empty
        // document reference and a customer named "Acme Pty" gives "Acme Pty".
        String signatoryName = getDocument().getCustomerSignatoryName();
        if (SSUtil.empty(signatoryName)  &&  getDocument().getAddress() != null) {
            signatoryName = getDocument().getAddress().getReference();
            if (SSUtil.empty(signatoryName)  &&  getDocument().getCustomer() != null  &&  getDocument().getCustomer().getAddress() != null) {
                signatoryName = getDocument().getCustomer().getAddress().getReference();
            }
            if (SSUtil.empty(signatoryName)  &&  getDocument().getCustomer() != null) {
                signatoryName = getDocument().getCustomer().getName();
            }
        }
        intent.putExtra("signatoryName", signatoryName);
        intent.putExtra("themeName", getThemeName());
        launcherMap.get(EDIT_CUSTOMER_SIGNATURE_LAUNCHER).launch(intent);
        // The signature screen slides up from the bottom and down again when it closes.
        getActivity().overridePendingTransition(R.animator.bottom_slide_up, R.animator.bottom_slide_down);
    }

    protected void confirmSaveBeforePreview() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // An unsaved document needs confirmation, and its yes button goes to downloadDocument,
        // which saves before the hook; a saved document downloads at once.
        if (getDocument() != null && !getDocument().isReadyToSync()) {
            confirmPreviewDialog = new ConfirmPreviewDialog();
            confirmPreviewDialog.setTarget(this);
            confirmPreviewDialog.setTitle(getString(R.string.title_confirm_save_before_preview));
            confirmPreviewDialog.setMessage(getString(R.string.message_confirm_save_before_preview));
            confirmPreviewDialog.setPositiveText(getString(R.string.action_yes_save));
            confirmPreviewDialog.show(getParentFragmentManager());
        }
        else {
            downloadDocument();
        }
    }

    protected void confirmSaveBeforePrint() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // Same as preview, but the confirmation leads to the print download.
        if (getDocument() != null && !getDocument().isReadyToSync()) {
            confirmPrintDialog = new ConfirmPrintDialog();
            confirmPrintDialog.setTarget(this);
            confirmPrintDialog.setTitle(getString(R.string.title_confirm_save_before_print));
            confirmPrintDialog.setMessage(getString(R.string.message_confirm_save_before_print));
            confirmPrintDialog.setPositiveText(getString(R.string.action_yes_save));
            confirmPrintDialog.show(getParentFragmentManager());
        }
        else {
            downloadDocumentForPrint();
        }
    }

    protected void confirmSaveBeforeEmail() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (getDocument() == null) {
            return;
        }
        // The dialog's yes goes to emailDocument, which saves the document before emailing.
        if (!getDocument().isReadyToSync()) {
            confirmSaveBeforeEmailDialog = new ConfirmSaveBeforeEmailDialog();
            confirmSaveBeforeEmailDialog.setTarget(this);
            confirmSaveBeforeEmailDialog.setTitle(getString(R.string.title_confirm_save_before_email));
            confirmSaveBeforeEmailDialog.setMessage(getString(R.string.message_confirm_save_before_email));
            confirmSaveBeforeEmailDialog.setPositiveText(getString(R.string.action_yes_save));
            confirmSaveBeforeEmailDialog.show(getParentFragmentManager());
        }
        else {
            emailDocument();
        }
    }

    protected void confirmSaveBeforeShare() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (getDocument() == null) {
            return;
        }
        // The share flow runs as a chain of optional steps: save confirmation, the attachments
        // question, the share warning, the attachments warning, downloadDocumentImage, the image
        // downloaded event, the format selection and finally shareDocument.
        if (!getDocument().isReadyToSync()) {
            confirmSaveBeforeShareDialog = new ConfirmSaveBeforeShareDialog();
            confirmSaveBeforeShareDialog.setTarget(this);
            confirmSaveBeforeShareDialog.setTitle(getString(R.string.title_confirm_save_before_share));
            confirmSaveBeforeShareDialog.setMessage(getString(R.string.message_confirm_save_before_share));
            confirmSaveBeforeShareDialog.setPositiveText(getString(R.string.action_yes_save));
            confirmSaveBeforeShareDialog.show(getParentFragmentManager());
        }
        else {
            maybeShowConfirmShareAttachments();
        }
    }

    protected void maybeShowConfirmShareAttachments() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (getDocument() == null) {
            return;
        }
        // The attachments question is asked only when the document has attachments; otherwise
        // sharing goes on without them.
        if (getDocument().hasAttachments(getActivity())) {
            confirmShareAttachmentsDialog = new ConfirmShareAttachmentsDialog();
            confirmShareAttachmentsDialog.setTarget(this);
            confirmShareAttachmentsDialog.setTitle(getString(R.string.title_share_attachments));
            confirmShareAttachmentsDialog.setMessage(getString(R.string.message_confirm_share_attachments));
            confirmShareAttachmentsDialog.setPositiveText(getString(R.string.action_yes_please));
            confirmShareAttachmentsDialog.setNegativeText(getString(R.string.action_no_thanks));
            confirmShareAttachmentsDialog.show(getParentFragmentManager());
        }
        else {
            maybeShowShareWarning(false);
        }
    }

    protected void maybeShowShareWarning(boolean includeAttachments) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // The answer is stored before any dialog so the later steps and shareDocument read it. The
        // warning shows only while its preference is on.
        shareAttachments = includeAttachments;
        if (PreferenceHelper.instance().getShowShareDocumentWarning(getActivity())) {
            shareDocumentWarningDialog = new ShareDocumentWarningDialog();
            shareDocumentWarningDialog.setTarget(this);
            if (getDocumentType() == Document.TYPE_QUOTE) {
                shareDocumentWarningDialog.setTitle(getString(R.string.title_share_quote));
            }
            else {
                shareDocumentWarningDialog.setTitle(getString(R.string.title_share_invoice));
            }
            shareDocumentWarningDialog.setPositiveText(getString(R.string.action_ok));
            shareDocumentWarningDialog.setNegativeText(null);
            shareDocumentWarningDialog.show(getParentFragmentManager());
        }
        else {
            maybeShowShareAttachmentWarning();
        }
    }

    protected void maybeShowShareAttachmentWarning() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // The attachments warning needs attachments chosen for sharing, its preference on and
        // attachments present; otherwise the share download starts.
        if (shareAttachments  &&
                PreferenceHelper.instance().getShowShareAttachmentsWarning(getActivity())  &&
                getDocument().hasAttachments(getActivity())) {
            shareDocumentAttachmentsWarningDialog = new ShareDocumentAttachmentsWarningDialog();
            shareDocumentAttachmentsWarningDialog.setTarget(this);
            shareDocumentAttachmentsWarningDialog.setTitle(getString(R.string.title_share_attachments));
            shareDocumentAttachmentsWarningDialog.setPositiveText(getString(R.string.action_ok));
            shareDocumentAttachmentsWarningDialog.setNegativeText(null);
            shareDocumentAttachmentsWarningDialog.show(getParentFragmentManager());
        }
        else {
            downloadDocumentImage();
        }
    }

    /**
     * The dialog gets the uri, its source and the document type. showAllowingStateLoss lets it
     * open even if the fragment state was already saved.
     */
    protected void confirmUseImage(Uri uri, boolean isGalleryImage) {
        confirmUseImageDialog = new ConfirmUseImageDialog();
        confirmUseImageDialog.setTarget(this);
        confirmUseImageDialog.setTitle(getString(R.string.title_confirm_use_image));
        confirmUseImageDialog.setImageUri(uri);
        confirmUseImageDialog.setGalleryImage(isGalleryImage);
        confirmUseImageDialog.setDocumentType(getDocumentType());
        confirmUseImageDialog.showAllowingStateLoss(getParentFragmentManager());
    }

    protected void confirmDeleteDocumentDetail(String detailId) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // The dialog answers through deleteDetail or deleteDetailCancelled with the same id.
        confirmDeleteDocumentDetailDialog = new ConfirmDeleteDocumentDetailDialog();
        confirmDeleteDocumentDetailDialog.setTarget(this);
        confirmDeleteDocumentDetailDialog.setTitle(getString(R.string.title_confirm_delete_document_detail));
        confirmDeleteDocumentDetailDialog.setDetailId(detailId);
        confirmDeleteDocumentDetailDialog.show(getParentFragmentManager());
    }

    protected void applyNewDiscount() {
        // The document is reloaded; without it the view just reloads. The customer's discount is
        // copied onto every line, each line is saved, and the view is redrawn.
        document = null;
        Document doc = getDocument();
        if (doc == null) {
            load();
            return;
        }
        BigDecimal discount = doc.getCustomer().getDiscount();
        for (DocumentDetail detail : getDocument().getDetails()) {
            detail.setDiscount(discount);
            DomainDBEntity.updateOrAdd(getActivity(), detail, false);
        }
        load();
    }

    /**
     * Shows the balloon tips for the document screen that have not been displayed yet.
     */
    @Override
    protected void maybeDisplayBalloonTips() {
        try {
            // Tips are only for users who may edit. The tips are built 600 ms later, and any
            // exception there is ignored.
            if (!AppUser.hasPermission(getActivity(), getEntityEditPermissionName())) {
                return;
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        int orientation = getResources().getConfiguration().orientation;
                        BalloonTips tips = new BalloonTips(getContext());

                        // Each tip is offered only if not yet marked displayed, and only to a user
                        // who has not done that thing. A user who has, for example one with any
                        // quote or invoice detail, gets the tip marked displayed so it is never
                        // checked again.
                        if (!BalloonTips.isTipDisplayed(getContext(), "document_add_item")) {
                            if (QuoteDetail.getCount(getActivity()) == 0 && InvoiceDetail.getCount(getActivity()) == 0) {
                                BalloonTips.BalloonProperties properties = new BalloonTips.BalloonProperties("document_add_item", itemHeading);
                                properties.setText(getText(R.string.balloon_tip_document_add_item));
                                properties.setLifecycleOwner(getViewLifecycleOwner());
                                properties.setAlignment(BalloonTips.BalloonProperties.BalloonAlignment.BOTTOM);
                                properties.setArrowOrientation(ArrowOrientation.TOP);
                                tips.addBallonProperties(properties);
                            }
                            else {
                                BalloonTips.setTipDisplayed(getContext(), "document_add_item");
                            }
                        }

                        if (!BalloonTips.isTipDisplayed(getContext(), "document_fixed_price")) {
                            // The fixed price and dates tips are offered while there are at most
                            // two matching quotes and at most two matching invoices. Example: 2
                            // and 1 still qualify, 3 quotes does not.
                            if (Quote.getFixedPriceQuotesCount(getActivity()) <= 2 && Invoice.getFixedPriceInvoicesCount(getActivity()) <= 2) {
                                BalloonTips.BalloonProperties properties = new BalloonTips.BalloonProperties("document_fixed_price", documentAmountsForm);
                                properties.setText(getText(R.string.balloon_tip_document_fixed_price));
                                properties.setLifecycleOwner(getViewLifecycleOwner());
                                properties.setAlignment(BalloonTips.BalloonProperties.BalloonAlignment.BOTTOM);
                                properties.setArrowOrientation(ArrowOrientation.TOP);
                                tips.addBallonProperties(properties);
                            }
                            else {
                                BalloonTips.setTipDisplayed(getContext(), "document_fixed_price");
                            }
                        }

                        if (!BalloonTips.isTipDisplayed(getContext(), "document_edit_dates")) {
                            if (Quote.getCount(getActivity()) <= 2 && Invoice.getCount(getActivity()) <= 2) {
                                BalloonTips.BalloonProperties properties = new BalloonTips.BalloonProperties("document_edit_dates", documentInfoForm);
                                properties.setText(getText(R.string.balloon_tip_document_dates));
                                properties.setLifecycleOwner(getViewLifecycleOwner());
                                properties.setAlignment(BalloonTips.BalloonProperties.BalloonAlignment.BOTTOM);
                                properties.setArrowOrientation(ArrowOrientation.TOP);
                                tips.addBallonProperties(properties);
                            }
                            else {
                                BalloonTips.setTipDisplayed(getContext(), "document_edit_dates");
                            }
                        }

                        // The ROT/RUT tip is considered only when this document uses ROT/RUT.
                        if (getDocument() != null && getDocument().getUseRotRut()
                                && !BalloonTips.isTipDisplayed(getContext(), "document_edit_rotrutinfo")) {
                            if (Quote.getRotRutCount(getActivity()) == 0 && Invoice.getRotRutCount(getActivity()) == 0) {
                                BalloonTips.BalloonProperties properties = new BalloonTips.BalloonProperties("document_edit_rotrutinfo", rotrutForm);
                                properties.setText(getText(R.string.balloon_tip_document_rotrut));
                                properties.setLifecycleOwner(getViewLifecycleOwner());
                                properties.setAlignment(BalloonTips.BalloonProperties.BalloonAlignment.BOTTOM);
                                properties.setArrowOrientation(ArrowOrientation.TOP);
                                tips.addBallonProperties(properties);
                            }
                            else {
                                BalloonTips.setTipDisplayed(getContext(), "document_edit_rotrutinfo");
                            }
                        }

                        if (!BalloonTips.isTipDisplayed(getContext(), "document_edit_text")) {
                            if (Quote.getTextCount(getActivity()) == 0 && Invoice.getTextCount(getActivity()) == 0) {
                                BalloonTips.BalloonProperties properties = new BalloonTips.BalloonProperties("document_edit_text", textForm);
                                properties.setText(getText(R.string.balloon_tip_document_text));
                                properties.setLifecycleOwner(getViewLifecycleOwner());
                                properties.setAlignment(BalloonTips.BalloonProperties.BalloonAlignment.BOTTOM);
                                properties.setArrowOrientation(ArrowOrientation.TOP);
                                properties.setAlignment(BalloonTips.BalloonProperties.BalloonAlignment.BOTTOM);
                                properties.setArrowOrientation(ArrowOrientation.TOP);
                                tips.addBallonProperties(properties);
                            }
                            else {
                                BalloonTips.setTipDisplayed(getContext(), "document_edit_text");
                            }
                        }

                        // Shows the tips that were collected; with none added there is nothing to
                        // show.
                        tips.show();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }, 600);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * The nested dialogs reach the fragment through their target and cast it to this class, so
     * they need setTarget to have been called with a DocumentDisplayFragment.
     */
    public static class ConfirmNewDiscountDialog extends SSConfirmDialogFragment {
        @Override
        protected void onPositiveClick() {
            ((DocumentDisplayFragment) getTargetFragment()).applyNewDiscount();
            super.onPositiveClick();
        }

        @Override
        protected void onNegativeClick() {
            ((DocumentDisplayFragment) getTargetFragment()).load();
            super.onNegativeClick();
        }
    }

    /**
     * Yes goes to downloadDocument, which saves the unsaved document before previewing.
     */
    public static class ConfirmPreviewDialog extends SSConfirmDialogFragment {
        @Override
        protected void onPositiveClick() {
            ((DocumentDisplayFragment) getTargetFragment()).downloadDocument();
            super.onPositiveClick();
        }
    }

    /**
     * Yes goes to the print download, which saves the document first.
     */
    public static class ConfirmPrintDialog extends SSConfirmDialogFragment {
        @Override
        protected void onPositiveClick() {
            ((DocumentDisplayFragment) getTargetFragment()).downloadDocumentForPrint();
            super.onPositiveClick();
        }
    }

    /**
     * Yes deletes the document, which also finishes the host activity.
     */
    public static class ConfirmDeleteDialog extends SSConfirmDialogFragment {
        @Override
        protected void onPositiveClick() {
            ((DocumentDisplayFragment) getTargetFragment()).delete();
            super.onPositiveClick();
        }
    }

    /**
     * Its one button closes a popup host, or reloads the fragment, which then shows the nothing
     * selected state.
     */
    public static class EntityDeletedDuringDisplayDialog extends SSInfoDialogFragment {
        @Override
        protected void onPositiveClick() {
            Activity activity = getTargetFragment().getActivity();
            if (activity instanceof PopupActivity) {
                activity.finish();
            } else {
                ((DocumentDisplayFragment)getTargetFragment()).load();
            }
        }
    }

    /**
     * Yes opens the ROT/RUT editor; the negative button saves anyway through done.
     */
    public static class ConfirmMissingRotRutHeaderInfoWhenDoneDialog extends SSConfirmDialogFragment {
        @Override
        protected void onPositiveClick() {
            ((DocumentDisplayFragment) getTargetFragment()).editRotRutInfo();
            super.onPositiveClick();
        }

        @Override
        protected void onNegativeClick() {
            ((DocumentDisplayFragment) getTargetFragment()).done();
            super.onNeutralClick();
        }

        @Override
        protected void onNeutralClick() {
            super.onNeutralClick();
        }
    }

    /**
     * Yes saves even though no ROT/RUT line exists.
     */
    public static class ConfirmMissingRotRutLineWhenDoneDialog extends SSConfirmDialogFragment {
        @Override
        protected void onPositiveClick() {
            ((DocumentDisplayFragment) getTargetFragment()).done();
            super.onPositiveClick();
        }
    }

    /**
     * Yes goes to emailDocument, which saves before emailing.
     */
    public static class ConfirmSaveBeforeEmailDialog extends SSConfirmDialogFragment {
        @Override
        protected void onPositiveClick() {
            ((DocumentDisplayFragment) getTargetFragment()).emailDocument();
            super.onPositiveClick();
        }
    }

    /**
     * Yes continues the share chain at the attachments question.
     */
    public static class ConfirmSaveBeforeShareDialog extends SSConfirmDialogFragment {
        @Override
        protected void onPositiveClick() {
            ((DocumentDisplayFragment) getTargetFragment()).maybeShowConfirmShareAttachments();
            super.onPositiveClick();
        }
    }

    /**
     * Yes shares with attachments and no shares without them; both continue to the share warning.
     */
    public static class ConfirmShareAttachmentsDialog extends SSConfirmDialogFragment {
        @Override
        protected void onPositiveClick() {
            ((DocumentDisplayFragment) getTargetFragment()).maybeShowShareWarning(true);
            super.onPositiveClick();
        }

        @Override
        protected void onNegativeClick() {
            ((DocumentDisplayFragment) getTargetFragment()).maybeShowShareWarning(false);
            super.onPositiveClick();
        }
    }

    /**
     * Its OK button continues to the attachments warning step.
     */
    public static class ShareDocumentWarningDialog extends ShareWarningDialog {
        @Override
        protected void onPositiveClick() {
            ((DocumentDisplayFragment) getTargetFragment()).maybeShowShareAttachmentWarning();
            super.onPositiveClick();
        }
    }

    /**
     * Its OK button starts the download that leads to the format selection.
     */
    public static class ShareDocumentAttachmentsWarningDialog extends ShareAttachmentsWarningDialog {
        @Override
        protected void onPositiveClick() {
            ((DocumentDisplayFragment) getTargetFragment()).downloadDocumentImage();
            super.onPositiveClick();
        }
    }
}
