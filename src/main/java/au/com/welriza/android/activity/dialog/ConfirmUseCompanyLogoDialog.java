/*
 * Shows a preview of an image inside the confirm dialog and, when confirmed, hands it to the
 * target fragment, which must implement ImageAttachable, as a plain picture with no comment and
 * all four print and attach flags off. The image Uri and the gallery flag are saved and restored
 * across recreation, and getDialogBuilder reads both to decide whether to offer the add-to-gallery
 * checkbox and how to bound the decoded preview. For non-gallery images the checkbox starts from a
 * stored preference and writes back to it, and declining deletes the image file.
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

public class ConfirmUseCompanyLogoDialog extends SSConfirmDialogFragment {

	/**
	 * Must be set before the dialog is built or its state is saved, because both read it directly.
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
		// Keeps the soft keyboard hidden and lets the window resize if the keyboard appears; the
		// dialog and its window are both checked first because either may be null at this point.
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
		View view = inflater.inflate(R.layout.company_logo_confirm_dialog, null);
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
		// The bounds are the window width minus 50 and half the window height; when the
		// orientation value is anything other than 0 or 180 they are passed in that order, and
		// otherwise swapped. For a 1080 by 1920 window that gives 1030 then 960, or 960 then 1030.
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
		// Only images not flagged as gallery images are deleted when the user declines; gallery
		// images are left in place.
		if (!isGalleryImage) {
			StorageHelper.deleteFile(getActivity(), imageUri);
		}
		super.onNegativeClick();
	}

}
