/*
 * Previews an image with a comment box and optional invoice and quote placement switches, then
 * passes the user's choices to the target fragment, which must implement ImageAttachable.
 * getDialogBuilder inflates the views, seeds them from the fields and starts a background decode
 * of the preview. onSaveInstanceState copies the current view values into the bundle, and onCreate
 * restores them into the fields, so the next build shows them again. For non-gallery images an
 * add-to-gallery checkbox is tied to a stored preference, and declining deletes the image file.
 */
package au.com.welriza.android.activity.dialog;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.task.ImageAttachable;
import au.com.welriza.android.model.Document;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.StorageHelper;
import au.com.welriza.android.util.bitmap.DecodeUtils;
import au.com.welriza.android.util.bitmap.ExifUtils;
import au.com.welriza.android.util.dialog.SSConfirmDialogFragment;

import java.lang.ref.WeakReference;

public class ConfirmUseImageDialog extends SSConfirmDialogFragment {

	protected Uri imageUri;
	protected String comment;
	protected EditText commentView;

	/**
	 * These view references are filled only in getDialogBuilder, and onSaveInstanceState and
	 * onPositiveClick read them, so both of those must run after the dialog has been built.
	 */
	protected TextView invoiceOptionsText = null;
	protected CompoundButton printOnInvoiceView = null;
	protected CompoundButton attachToInvoiceView = null;
	protected TextView quoteOptionsText = null;
	protected CompoundButton printOnQuoteView = null;
	protected CompoundButton attachToQuoteView = null;

	protected ImageView imageView;
	protected CheckBox addToGalleryCb;
	protected boolean isGalleryImage = false;
	protected boolean printOnInvoice = false;
	protected boolean attachToInvoice = false;
	protected boolean printOnQuote = false;
	protected boolean attachToQuote = false;
	/**
	 * Zero hides every invoice and quote option; any other value shows the invoice options, and
	 * Document.TYPE_QUOTE also shows the quote options.
	 */
	protected int documentType = 0;

	public void setDocumentType(int documentType) {
		this.documentType = documentType;
	}

	public void setImageUri(Uri imageUri) {
		this.imageUri = imageUri;
	}

	public void setGalleryImage(boolean isGalleryImage) {
		this.isGalleryImage = isGalleryImage;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read the state properly (i.e. not all state is restored)
		if (savedInstanceState != null) {
			// The comment and switch states come from the bundle only here; on a fresh start the
			// comment stays null and every switch stays false.
			comment = savedInstanceState.getString("comment");
			printOnInvoice = savedInstanceState.getBoolean("printOnInvoice");
			attachToInvoice = savedInstanceState.getBoolean("attachToInvoice");
			printOnQuote = savedInstanceState.getBoolean("printOnQuote");
			attachToQuote = savedInstanceState.getBoolean("attachToQuote");
			imageUri = Uri.parse(savedInstanceState.getString("imageUri"));
			isGalleryImage = savedInstanceState.getBoolean("isGalleryImage");
			documentType = savedInstanceState.getInt("documentType");
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		if (getDialog() != null
				&& getDialog().getWindow() != null) {
			getDialog()
					.getWindow()
					.setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
									| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Values are taken from the live views rather than the fields, so edits the user has not yet
	 * confirmed survive recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save state that will be required to restore the dialog
		savedInstanceState.putString("comment", commentView.getText().toString());
		savedInstanceState.putBoolean("printOnInvoice", printOnInvoiceView.isChecked());
		savedInstanceState.putBoolean("attachToInvoice", attachToInvoiceView.isChecked());
		savedInstanceState.putBoolean("printOnQuote", printOnQuoteView.isChecked());
		savedInstanceState.putBoolean("attachToQuote", attachToQuoteView.isChecked());
		savedInstanceState.putString("imageUri", imageUri.toString());
		savedInstanceState.putBoolean("isGalleryImage", isGalleryImage);
		savedInstanceState.putInt("documentType", documentType);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	protected AlertDialog.Builder getDialogBuilder() {
		AlertDialog.Builder builder = super.getDialogBuilder();
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.document_image_confirm_dialog, null);
		addToGalleryCb = (CheckBox)view.findViewById(R.id.add_to_gallery);
		commentView = (EditText)view.findViewById(R.id.comment);

		invoiceOptionsText = (TextView)view.findViewById(R.id.invoice_options_text);
		printOnInvoiceView = (CompoundButton)view.findViewById(R.id.print_on_invoice);
		attachToInvoiceView = (CompoundButton)view.findViewById(R.id.attach_to_invoice);
		quoteOptionsText = (TextView)view.findViewById(R.id.quote_options_text);
		printOnQuoteView = (CompoundButton)view.findViewById(R.id.print_on_quote);
		attachToQuoteView = (CompoundButton)view.findViewById(R.id.attach_to_quote);

		imageView = (ImageView)view.findViewById(R.id.image);

		if (!isGalleryImage) {
			Boolean addToGallery = PreferenceHelper.instance().getAddToGallery(getTargetFragment().getActivity());
			addToGalleryCb.setChecked(addToGallery);
			addToGalleryCb.setVisibility(View.VISIBLE);
		} else {
			addToGalleryCb.setVisibility(View.GONE);
		}

		commentView.setText(comment);

		// Everything is hidden first and then shown again by document type below, so the order of
		// these steps decides the final visibility.
		invoiceOptionsText.setVisibility(View.GONE);
		printOnInvoiceView.setVisibility(View.GONE);
		attachToInvoiceView.setVisibility(View.GONE);
		quoteOptionsText.setVisibility(View.GONE);
		printOnQuoteView.setVisibility(View.GONE);
		attachToQuoteView.setVisibility(View.GONE);

		// Checked states are applied even to hidden switches, so those values still reach
		// attachPicture when the user confirms.
		printOnInvoiceView.setChecked(printOnInvoice);
		attachToInvoiceView.setChecked(attachToInvoice);
		printOnQuoteView.setChecked(printOnQuote);
		attachToQuoteView.setChecked(attachToQuote);

		if (documentType != 0) {
			invoiceOptionsText.setVisibility(View.VISIBLE);
			printOnInvoiceView.setVisibility(View.VISIBLE);
			attachToInvoiceView.setVisibility(View.VISIBLE);
		}
		// The quote group is added independently of the invoice check above, so a quote type shows
		// both groups whenever its value is nonzero.
		if (documentType == Document.TYPE_QUOTE) {
			quoteOptionsText.setVisibility(View.VISIBLE);
			attachToQuoteView.setVisibility(View.VISIBLE);
			printOnQuoteView.setVisibility(View.VISIBLE);
		}

		// Decoding runs off the main thread: the builder returns at once and the preview appears
		// when the task finishes.
		new DecodeImageTask(imageView).execute();

		builder.setView(view);
		return builder;
	}

	@Override
	protected void onPositiveClick() {
		// The comment is trimmed before use, so an entry of only spaces becomes an empty string.
		comment = commentView.getText().toString().trim();
		printOnInvoice = printOnInvoiceView.isChecked();
		attachToInvoice = attachToInvoiceView.isChecked();
		printOnQuote = printOnQuoteView.isChecked();
		attachToQuote = attachToQuoteView.isChecked();
		// attachPicture takes the flags in the order print-on-invoice, print-on-quote,
		// attach-to-invoice, attach-to-quote, which differs from the order they are read above.
		boolean addToGallery = false;
		if (!isGalleryImage) {
			addToGallery = addToGalleryCb.isChecked();
			PreferenceHelper.instance().setAddToGallery(getTargetFragment().getActivity(), addToGallery);
		}
		((ImageAttachable) getTargetFragment()).attachPicture(imageUri, comment,
					printOnInvoice, printOnQuote, attachToInvoice, attachToQuote, addToGallery, isGalleryImage);
		super.onPositiveClick();
	}

	@Override
	protected void onNegativeClick() {
		// Declining deletes the file only for images not flagged as gallery images.
		if (!isGalleryImage) {
			StorageHelper.deleteFile(getActivity(), imageUri);
		}
		super.onNegativeClick();
	}

	/**
	 * Adds nothing to the base class's behaviour.
	 */
	@Override
	protected void onNeutralClick() {
		super.onNeutralClick();
	}

	/**
	 * Holds the ImageView weakly so a pending decode does not keep a closed dialog's views alive,
	 * and reads imageUri and getActivity from the enclosing fragment.
	 */
	protected class DecodeImageTask extends AsyncTask<Void, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;

		public DecodeImageTask(ImageView imageView) {
			// Use a WeakReference to ensure the ImageView can be garbage collected
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		// Decode image in background.
		@Override
		protected Bitmap doInBackground(Void... voids) {
			// Returns null once the fragment is detached, which leaves the preview empty.
			if (getActivity() == null) return null;
			int exifOrientation = ExifUtils.getExifOrientation(getActivity(), imageUri);
			int screenHeight = SSUtil.getWindowHeight(getActivity());
			int screenWidth = SSUtil.getWindowWidth(getActivity());
			// Here the check compares against the ExifInterface rotate-90 and rotate-270
			// constants. For those two values the bounds are the width minus 50 and then half the
			// height; any other value swaps them. A 1080 by 1920 window gives 1030 and 960, or 960
			// and 1030.
			if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90 ||
					exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
				return DecodeUtils.decode(getActivity(), imageUri, screenWidth - 50, screenHeight / 2);
			} else {
				return DecodeUtils.decode(getActivity(), imageUri, screenHeight / 2, screenWidth - 50);
			}
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// The bitmap is set only when decoding produced one and the view has not been
			// garbage-collected; a null bitmap goes to the log branch instead.
			if (imageViewReference != null && bitmap != null) {
				final ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
			} else {
				Log.e("Image", "Image view no longer around");
			}
		}
	}

}
