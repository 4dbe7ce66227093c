/*
 * Confirm dialog offering to share a document either as its PDF or as its images, with each radio
 * button labelled by a file name. The caller supplies the document type and file URIs through the
 * setters. These values survive recreation through onSaveInstanceState and onCreate. On confirm,
 * the JPG radio state and the URIs go to whichever target type is attached: a
 * DocumentDisplayFragment gets shareDocument, and a CustomerDisplayFragment gets
 * shareCustomerStatement.
 */
package au.com.welriza.android.activity.dialog;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.CustomerDisplayActivity;
import au.com.welriza.android.activity.document.DocumentDisplayFragment;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.dialog.SSConfirmDialogFragment;

import java.util.Arrays;

public class ShareDocumentFormatSelectionDialog extends SSConfirmDialogFragment {
	
	protected Uri pdfFileUri;
	protected Uri[] imageFileUris;
	protected RadioButton radioPDF;
	protected RadioButton radioJPG;
	protected int documentType;
	
	public int getDocumentType() {
		return documentType;
	}

	public void setDocumentType(int documentType) {
		this.documentType = documentType;
	}

	public Uri getPdfFileUri() {
		return pdfFileUri;
	}

	public void setPdfFileUri(Uri pdfFileUri) {
		this.pdfFileUri = pdfFileUri;
	}

	public Uri[] getImageFileUris() {
		return imageFileUris;
	}

	public void setImageFileUris(Uri[] imageFileUris) {
		this.imageFileUris = imageFileUris;
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		if ((getDialog() != null) && (getDialog().getWindow() != null)) {
			getDialog().getWindow().setSoftInputMode(
			    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);		
		}
        super.onActivityCreated(savedInstanceState);
    }    	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any exception while reading saved state is swallowed, leaving the fields not yet
		// restored at their defaults.
		if (savedInstanceState != null) {
			try {
				setDocumentType(savedInstanceState.getInt("documentType"));
				setPdfFileUri((Uri) savedInstanceState.getParcelable("pdfFileUri"));
				Parcelable[] savedImageFileUris = savedInstanceState.getParcelableArray("imageFileUris");
				if (savedImageFileUris != null) {
					// The bundle yields Parcelable[], so Arrays.copyOf builds a real Uri[];
					// casting the array directly would throw ClassCastException.
					setImageFileUris(Arrays.copyOf(savedImageFileUris, savedImageFileUris.length, Uri[].class));
				}
			} catch (Exception e) {
				// Unreadable saved state is ignored
			}
		}
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt("documentType", documentType);
		savedInstanceState.putParcelable("pdfFileUri", pdfFileUri);
		savedInstanceState.putParcelableArray("imageFileUris", imageFileUris);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected AlertDialog.Builder getDialogBuilder() {
		
		AlertDialog.Builder dialogBuilder = super.getDialogBuilder();
		
		View v = getActivity().getLayoutInflater().inflate(getLayout(), null);
		
		radioPDF = (RadioButton) v.findViewById(R.id.radio_pdf);
		radioJPG = (RadioButton) v.findViewById(R.id.radio_jpg);
		
		String pdfFileUriText = null;
		// The label is the last path segment, so a path ending in /docs/invoice.pdf gives
		// "invoice.pdf". A null URI or an empty path leaves the label null.
		if (getPdfFileUri() != null && !SSUtil.empty(getPdfFileUri().getPath())) {
			pdfFileUriText = getPdfFileUri().getPathSegments().get(getPdfFileUri().getPathSegments().size() - 1);
		}
		
		String imageFileUriText = null;
		// Only the first image names the JPG option, with any "(1)" removed, so "invoice(1).jpg"
		// becomes "invoice.jpg".
		if (getImageFileUris() != null && getImageFileUris().length > 0 && !SSUtil.empty(getImageFileUris()[0].getPath())) {
			imageFileUriText = getImageFileUris()[0].getPathSegments().get(getImageFileUris()[0].getPathSegments().size() - 1);
			imageFileUriText = imageFileUriText.replace("(1)", "");
		}
		
		radioPDF.setText(pdfFileUriText);
		radioJPG.setText(imageFileUriText);
		
		dialogBuilder.setView(v);
		
		return dialogBuilder;
	}

	protected int getLayout() {
		return R.layout.share_document_format_selection_dialog;		
	}
	
	@Override
	protected void onPositiveClick() {
		// The two checks are independent; a target of neither type means confirm sends nothing.
		if (getTargetFragment() instanceof DocumentDisplayFragment) {
			((DocumentDisplayFragment) getTargetFragment()).shareDocument(radioJPG.isChecked(), getDocumentType(), getPdfFileUri(), getImageFileUris());
		}
		if (getTargetFragment() instanceof CustomerDisplayActivity.CustomerDisplayFragment) {
			((CustomerDisplayActivity.CustomerDisplayFragment) getTargetFragment()).shareCustomerStatement(radioJPG.isChecked(), getPdfFileUri(), getImageFileUris());
		}
	}

}
