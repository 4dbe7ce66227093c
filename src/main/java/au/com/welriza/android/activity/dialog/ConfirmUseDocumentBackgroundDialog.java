/*
 * Previews a candidate document background in the confirm dialog and, on confirmation, passes it
 * to the target fragment, which must implement ImageAttachable, with a null comment and every
 * print and attach flag false. The Uri and the gallery flag round-trip through the instance-state
 * bundle, and getDialogBuilder uses them to choose whether to show the add-to-gallery checkbox and
 * how to size the decoded preview. A non-gallery image gets a checkbox tied to a stored
 * preference, and its file is deleted if the user declines.
 */
package au.com.welriza.android.activity.dialog;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.task.ImageAttachable;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.StorageHelper;
import au.com.welriza.android.util.bitmap.DecodeUtils;
import au.com.welriza.android.util.bitmap.ExifUtils;
import au.com.welriza.android.util.dialog.SSConfirmDialogFragment;

public class ConfirmUseDocumentBackgroundDialog extends SSConfirmDialogFragment {

	/**
	 * Read without a null check when the dialog is built and when state is saved, so it must be
	 * set before either happens.
	 */
	protected Uri imageUri;
	protected ImageView imageView;
	protected CheckBox addToGalleryCb;
	protected boolean isGalleryImage = false;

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
			imageUri = Uri.parse(savedInstanceState.getString("imageUri"));
			isGalleryImage = savedInstanceState.getBoolean("isGalleryImage");
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Hides the soft keyboard and lets the window resize if the keyboard opens; the null
		// checks cover a fragment that has no dialog or a dialog that has no window yet.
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

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save state that will be required to restore the dialog
		savedInstanceState.putString("imageUri", imageUri.toString());
		savedInstanceState.putBoolean("isGalleryImage", isGalleryImage);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	protected AlertDialog.Builder getDialogBuilder() {
		AlertDialog.Builder builder = super.getDialogBuilder();
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.document_background_confirm_dialog, null);
		addToGalleryCb = (CheckBox)view.findViewById(R.id.add_to_gallery);
		imageView = (ImageView)view.findViewById(R.id.image);

		if (!isGalleryImage) {
			Boolean addToGallery = PreferenceHelper.instance().getAddToGallery(getTargetFragment().getActivity());
			addToGalleryCb.setChecked(addToGallery);
			addToGalleryCb.setVisibility(View.VISIBLE);
		} else {
			addToGalleryCb.setVisibility(View.GONE);
		}

		int exifOrientation = ExifUtils.getExifOrientation(getActivity(), imageUri);
		int screenHeight = SSUtil.getWindowHeight(getActivity());
		int screenWidth = SSUtil.getWindowWidth(getActivity());
		Bitmap bitmap;
		// The preview is bounded by window width minus 50 and half the window height, passed in
		// that order unless the orientation value is 0 or 180, in which case they are swapped. For
		// example, a 1080 by 1920 window yields 1030 and 960, or 960 and 1030.
		if (exifOrientation != 0 && exifOrientation != 180) {
			bitmap = DecodeUtils.decode(getActivity(), imageUri, screenWidth - 50, screenHeight / 2);
		} else {
			bitmap = DecodeUtils.decode(getActivity(), imageUri, screenHeight / 2, screenWidth - 50);
		}

		imageView.setImageBitmap(bitmap);
		builder.setView(view);
		return builder;
	}

	@Override
	protected void onPositiveClick() {
		// Only non-gallery images show the checkbox, so only they update the stored add-to-gallery
		// preference; gallery images always pass false.
		boolean addToGallery = false;
		if (!isGalleryImage) {
			addToGallery = addToGalleryCb.isChecked();
			PreferenceHelper.instance().setAddToGallery(getTargetFragment().getActivity(), addToGallery);
		}
		((ImageAttachable) getTargetFragment()).attachPicture(imageUri, null,
					false, false, false, false, addToGallery, isGalleryImage);
		super.onPositiveClick();
	}

	@Override
	protected void onNegativeClick() {
		// Declining deletes the file only when the image is not flagged as a gallery image.
		if (!isGalleryImage) {
			StorageHelper.deleteFile(getActivity(), imageUri);
		}
		super.onNegativeClick();
	}

}
