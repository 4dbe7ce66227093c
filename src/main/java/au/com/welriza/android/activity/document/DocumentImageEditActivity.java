/*
 * Edits the comment and the invoice and quote print and attach flags of one Image entity inside a
 * popup. onCreateView binds the layout widgets, load() copies the image's values into them and
 * decides which options are visible, and anyChanges() compares the widgets against the image.
 * applyChanges() writes the widgets back only when anyChanges() reports a difference, saves
 * through Image.updateOrAdd, and starts a sync when the image says it is ready. Subclasses supply
 * the document type, which decides whether the quote options appear.
 */
package au.com.welriza.android.activity.document;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.EntityEditFragment;
import au.com.welriza.android.activity.PopupActivity;
import au.com.welriza.android.model.Document;
import au.com.welriza.android.model.Image;
import au.com.welriza.android.util.SSComparer;
import au.com.welriza.android.util.bitmap.BitmapCache;

/**
 * Declares no members of its own; it carries the abstract edit fragment that concrete document
 * activities extend.
 */
public abstract class DocumentImageEditActivity extends PopupActivity {

    public static abstract class DocumentImageEditFragment extends EntityEditFragment {
        TextView fileNameView;
        EditText commentView = null;
        TextView invoiceOptionsText = null;
        CheckBox printOnInvoiceView = null;
        CheckBox attachToInvoiceView = null;
        TextView quoteOptionsText = null;
        CheckBox printOnQuoteView = null;
        CheckBox attachToQuoteView = null;
        ImageView imageView = null;

        public Image getImage() {
            return (Image) getEntity();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);

            fileNameView = view.findViewById(R.id.file_name);
            commentView = view.findViewById(R.id.comment);
            invoiceOptionsText = view.findViewById(R.id.invoice_options_text);
            printOnInvoiceView = view.findViewById(R.id.print_on_invoice);
            attachToInvoiceView = view.findViewById(R.id.attach_to_invoice);
            quoteOptionsText = view.findViewById(R.id.quote_options_text);
            printOnQuoteView = view.findViewById(R.id.print_on_quote);
            attachToQuoteView = view.findViewById(R.id.attach_to_quote);
            imageView = view.findViewById(R.id.image);

            return view;
        }

        /**
         * Compared with Document.TYPE_QUOTE in load() to decide whether the quote heading and
         * quote check boxes are shown.
         */
        protected abstract int getDocumentType();

        @Override
        public void load() {
            // The entity field is cleared before the first getImage() call, so the views show
            // whatever getEntity() yields at this point.
            this.entity = null;
            if (getImage() != null) {
                // A null name, or one that is blank after trimming such as three spaces, hides the
                // file name row.
                if ((getImage().getFilename() == null) || (getImage().getFilename().trim().length() <= 0)) {
                    fileNameView.setVisibility(View.GONE);
                } else {
                    fileNameView.setVisibility(View.VISIBLE);
                    fileNameView.setText(getImage().getFilename());
                }

                commentView.setText(getImage().getComment());
                // The optional controls are hidden first and only the ones that apply are shown
                // again below, so a reload never keeps visibility from an earlier image; the
                // invoice attach box and its heading are left as the layout sets them.
                printOnInvoiceView.setVisibility(View.GONE);
                quoteOptionsText.setVisibility(View.GONE);
                printOnQuoteView.setVisibility(View.GONE);
                attachToQuoteView.setVisibility(View.GONE);

                // Every box, visible or hidden, is set from the image, so a hidden box keeps the
                // stored value and never makes anyChanges() report a difference or applyChanges()
                // alter that flag.
                printOnInvoiceView.setChecked(getImage().getPrintOnInvoice());
                attachToInvoiceView.setChecked(getImage().getAttachToInvoice());
                printOnQuoteView.setChecked(getImage().getPrintOnQuote());
                attachToQuoteView.setChecked(getImage().getAttachToQuote());

                // Printing on an invoice is offered only for images the model marks as supported,
                // while attaching is offered for any image.
                if (getImage().getIsSupportedImage()) {
                    printOnInvoiceView.setVisibility(View.VISIBLE);
                }

                // document type 1 also gets the quote options
                if (getDocumentType() == Document.TYPE_QUOTE) {
                    quoteOptionsText.setVisibility(View.VISIBLE);
                    attachToQuoteView.setVisibility(View.VISIBLE);

                    if (getImage().getIsSupportedImage()) {
                        printOnQuoteView.setVisibility(View.VISIBLE);
                    }
                }

                // The preview is fetched through the shared BitmapCache straight into imageView.
                BitmapCache.instance().loadBitmap(getImage(), imageView);
            }

            // super.load() runs after the widgets are filled, whether or not an image was found.
            super.load();
        }

        @Override
        protected Image applyChanges() {
            Image image = getImage();
            // With no image there is nothing to save, so null is returned.
            if (image == null) {
                return null;
            }
            // An unchanged image is returned as it is, with no save and no sync.
            if (anyChanges()) {
                image.setComment(commentView.getText().toString());
                image.setPrintOnInvoice(printOnInvoiceView.isChecked());
                image.setAttachToInvoice(attachToInvoiceView.isChecked());
                image.setPrintOnQuote(printOnQuoteView.isChecked());
                image.setAttachToQuote(attachToQuoteView.isChecked());

                // The image is saved before the readiness check, so a sync starts only after the
                // new values are stored.
                Image.updateOrAdd(getActivity(), image);
                if (image.isReadyToSync()) {
                    performSync();
                }
            }
            return image;
        }

        @Override
        public boolean anyChanges() {
            Image image = getImage();
            if (image == null) {
                return false;
            }

            // Each stored value is checked against its widget in turn and true is returned at the
            // first difference; the result is false only when all five match.
            if (SSComparer.isNotEqual(image.getComment(), commentView.getText().toString())) {
                return true;
            }
            if (SSComparer.isNotEqual(image.getPrintOnInvoice(), printOnInvoiceView.isChecked())) {
                return true;
            }
            if (SSComparer.isNotEqual(image.getAttachToInvoice(), attachToInvoiceView.isChecked())) {
                return true;
            }
            if (SSComparer.isNotEqual(image.getPrintOnQuote(), printOnQuoteView.isChecked())) {
                return true;
            }
            if (SSComparer.isNotEqual(image.getAttachToQuote(), attachToQuoteView.isChecked())) {
                return true;
            }

            return false;
        }

        @Override
        protected boolean validate() {
            // No field is checked, so any entry is accepted.
            return true;
        }

        @Override
        protected Class getEntityClass() {
            return Image.class;
        }

        @Override
        protected int getLayoutRes() {
            return R.layout.document_image_edit;
        }

        protected void initViewHelp() {
        }

        /**
         * Adding and editing use the same title.
         */
        @Override
        protected int getAddTitleRes() {
            return R.string.title_edit_document_image;
        }

        @Override
        protected int getEditTitleRes() {
            return R.string.title_edit_document_image;
        }

        @Override
        protected int getOptionsMenuRes() {
            return R.menu.document_image_edit_menu;
        }
    }

}
