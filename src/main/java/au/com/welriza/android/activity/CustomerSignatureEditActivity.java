/*
 * Shows a customer's signature in a popup window docked at the bottom of the screen and lets the
 * user keep it, draw a new one or remove it, returning the outcome to the caller as activity
 * result extras. The activity copies its intent extras into the fragment's arguments, so the four
 * key constants name both the input and the result. The fragment switches between a display mode,
 * showing the stored image, and an edit mode, showing a drawing canvas; editMode records which is
 * active and survives recreation through the saved state. Saving or removing ends in finishEdit,
 * which sets RESULT_OK and closes the activity.
 */
package au.com.welriza.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.util.CaptureSignatureView;
import au.com.welriza.android.model.Image;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.util.SSComparer;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.SettingsHelper;
import au.com.welriza.android.util.bitmap.BitmapCache;
import au.com.welriza.android.util.bitmap.BitmapUtils;
import au.com.welriza.android.util.dialog.SSConfirmDialogFragment;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

public class CustomerSignatureEditActivity extends PopupActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FragmentManager supportFragmentManager = getSupportFragmentManager();
		Fragment contentFragment = supportFragmentManager.findFragmentById(android.R.id.content);

		// After recreation the fragment manager restores the fragment itself, so one is created
		// only on first start; adding another would stack two copies in the content container.
		if (contentFragment == null) {
			contentFragment = new CustomerSignatureEditFragment();
			Bundle args = getIntent().getExtras();
			contentFragment.setArguments(args);
			supportFragmentManager.beginTransaction().add(android.R.id.content, contentFragment).commit();
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		int widthPercents = getResources().getInteger(R.integer.customer_signature_width);
		int heightPercents = getResources().getInteger(R.integer.customer_signature_height);

		int windowWidth = SSUtil.getWindowWidth(this);
		int windowHeight = SSUtil.getWindowHeight(this);

		// The window size in pixels is scaled by the percentage resources to get the popup's width
		// and height.
		int wParam = SSUtil.reduceByPercent(windowWidth, widthPercents);
		int hParam = SSUtil.reduceByPercent(windowHeight, heightPercents);

		View decorView = getWindow().getDecorView();
		ViewGroup.LayoutParams layoutParams = decorView.getLayoutParams();
		if (layoutParams != null) {
			// Any failure while relaying out is swallowed, leaving the window at its default size.
			try {
				if (layoutParams instanceof WindowManager.LayoutParams) {
					WindowManager.LayoutParams params = (WindowManager.LayoutParams) layoutParams;

					// Docks the popup at the bottom centre; the x and y offsets are set only in
					// the WindowManager.LayoutParams branch.
					params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
					params.x = 10; // x position
					params.y = 10; // y position

					params.width = wParam;
					params.height = hParam;

					getWindowManager().updateViewLayout(decorView, params);
				} else if (layoutParams instanceof FrameLayout.LayoutParams) {
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutParams;

					params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
					params.width = wParam;
					params.height = hParam;

					getWindowManager().updateViewLayout(decorView, params);
				} else {
					layoutParams.width = wParam;
					layoutParams.height = hParam;

					getWindowManager().updateViewLayout(decorView, layoutParams);
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected int getWidthPercentRes() {
		return R.integer.customer_signature_width;
	}

	@Override
	protected int getHeightPercentRes() {
		return R.integer.customer_signature_height;
	}

	@Override
	public void finish() {
		super.finish();
		// Called after super.finish so the slide animation replaces the default exit transition.
		overridePendingTransition(R.animator.bottom_slide_up, R.animator.bottom_slide_down);
	}


	public static class CustomerSignatureEditFragment extends WelriZaFragment implements Editable {

		public static final String SIGNATURE_CONTENT = "SignatureContent";
		public static final String SIGNATURE_CONTENT_TYPE = "signatureContentType";
		public static final String SIGNATURE_SIZE = "signatureSize";
		public static final String SIGNATORY_NAME = "signatoryName";

		/**
		 * False means the stored signature is shown; true means the capture canvas is shown.
		 * updateSignatureViews forces it to true whenever there is no stored signature.
		 */
		protected boolean editMode = false;
		protected Menu menu;
		protected ConfirmRemoveCustomerSignatureDialog confirmRemoveCustomerSignatureDialog;

		/**
		 * Result fields, filled by applyChanges or cleared by removeSignature and then sent by
		 * finishEdit; null until one of those runs.
		 */
		private String newSignatoryName;
		private byte[] newSignatureContent;
		private String newSignatureContentType;
		private Long newSignatureSize;

		protected View signHereView;
		protected ImageView signatureImageView;
		protected LinearLayout signatureFormView;
		protected CaptureSignatureView signatureCaptureView;
		protected View redoSignatureButton;
		protected TextView signatoryNameView;
		protected View removeSignatureButton;

		/**
		 * These getters read the caller's values from the arguments; getSignatureSize yields 0
		 * when the key is absent.
		 */
		protected byte[] getSignatureContent() {
			return getArguments().getByteArray(SIGNATURE_CONTENT);
		}

		protected String getSignatureContentType() {
			return getArguments().getString(SIGNATURE_CONTENT_TYPE);
		}

		protected long getSignatureSize() {
			return getArguments().getLong(SIGNATURE_SIZE);
		}

		protected String getSignatoryName() {
			return getArguments().getString(SIGNATORY_NAME);
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			inflater.inflate(R.menu.customer_signature_edit_menu, menu);
			this.menu = menu;
			super.onCreateOptionsMenu(menu, inflater);
			updateOptionsMenu();
		}

		/**
		 * The remove item is shown only when the current tenant has a company signature image and
		 * the fragment is in display mode; with no menu yet or no tenant, visibility is left as
		 * inflated.
		 */
		protected void updateOptionsMenu() {
			if (menu != null) {
				Tenant tenant = Tenant.getTenant(getActivity());
				if (tenant != null) {
					MenuItem removeMenuItem = menu.findItem(R.id.menu_remove_signature);

					if (tenant.getCompanySignatureImage() != null && !editMode) {
						if (removeMenuItem != null) {
							removeMenuItem.setVisible(true);
						}
					} else {
						if (removeMenuItem != null) {
							removeMenuItem.setVisible(false);
						}
					}
				}
			}
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int itemId = item.getItemId();
			if (itemId == R.id.menu_save) {
				performSave();
				return true;
			} else if (itemId == R.id.menu_redo_signature) {
				redoSignature();
				return true;
			} else if (itemId == R.id.menu_remove_signature) {
				confirmRemoveCustomerSignature();
				return true;
			}
			return super.onOptionsItemSelected(item);
		}

		protected void performSave() {
			if (validate()) {
				// A save without changes returns no result, so the caller keeps its signature.
				if (!anyChanges()) {
					hideKeyboard();
					getActivity().finish();
					return;
				}
				applyChanges();
				finishEdit();
			}
		}

		protected void finishEdit() {
			Intent intent = new Intent();
			// Unset fields are sent as null extras, as a removal sends them.
			intent.putExtra(SIGNATURE_CONTENT, newSignatureContent);
			intent.putExtra(SIGNATURE_CONTENT_TYPE, newSignatureContentType);
			intent.putExtra(SIGNATURE_SIZE, newSignatureSize);
			intent.putExtra(SIGNATORY_NAME, newSignatoryName);
			getActivity().setResult(Activity.RESULT_OK, intent);
			hideKeyboard();
			getActivity().finish();
		}

		/**
		 * In edit mode the drawn canvas becomes the new PNG and its size is its byte count; in
		 * display mode the original content, type and size are carried over unchanged, so only the
		 * name can differ.
		 */
		protected void applyChanges() {
			if (anyChanges()) {
				if (editMode) {
					newSignatureContent = getSignatureBytes();
					newSignatureContentType = "image/png";
					newSignatureSize = (long) newSignatureContent.length;
				} else {
					newSignatureContent = getSignatureContent();
					newSignatureContentType = getSignatureContentType();
					newSignatureSize = getSignatureSize();
				}

				newSignatoryName = signatoryNameView.getText().toString();

				// Clears cached bitmaps once the signature may have changed.
				BitmapCache.instance().clear();
			}
		}

		@Override
		public boolean anyChanges() {
			String oldSignatoryName = null;
			byte[] oldSignatureContent = null;
			String oldSignatureContentType = null;
			Long oldSignatureSize = null;

			if (getArguments() != null) {
				oldSignatoryName = getArguments().getString(SIGNATORY_NAME);
				oldSignatureContent = getArguments().getByteArray(SIGNATURE_CONTENT);
				oldSignatureContentType = getArguments().getString(SIGNATURE_CONTENT_TYPE);
				oldSignatureSize = getArguments().getLong(SIGNATURE_SIZE);
			}

			if (SSComparer.isNotEqual(oldSignatoryName, signatoryNameView.getText().toString().trim())) {
				return true;
			}

			byte[] signatureContent = null;
			String signatureContentType = null;
			long signatureSize = 0;
			if (editMode && signatureCaptureView.hasNonWhitePixel()) {
				signatureContent = getSignatureBytes();
				signatureContentType = "image/png";
				signatureSize = signatureContent.length;
			}

			if (signatureContent != null && signatureContent.length != 0) {
				if (!Arrays.equals(oldSignatureContent, signatureContent)) {
					return true;
				}

				if (SSComparer.isNotEqual(oldSignatureContentType, signatureContentType)) {
					return true;
				}

				if (SSComparer.isNotEqual(oldSignatureSize, Long.valueOf(signatureSize))) {
					return true;
				}
			}

			return false;
		}

		protected byte[] getSignatureBytes() {
			// The drawing is downscaled to the configured maximum logo size before encoding; PNG
			// is lossless, so the quality value 100 has no effect.
			Bitmap b = BitmapUtils.resizeBitmap(signatureCaptureView.getBitmap(), SettingsHelper.instance().getMaxLogoImageSize());
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			b.compress(Bitmap.CompressFormat.PNG, 100, stream);
			return stream.toByteArray();
		}


		@Override
		public void onCreate(Bundle savedInstanceState) {
			// An existing confirm dialog is pointed back at this fragment so its positive click
			// reaches the current instance.
			if (this.confirmRemoveCustomerSignatureDialog != null) {
				this.confirmRemoveCustomerSignatureDialog.setTarget(this);
			}
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			View mainView = inflater.inflate(R.layout.customer_signature_edit, container, false);

			signHereView = mainView.findViewById(R.id.sign_here);
			signatureImageView = (ImageView) mainView.findViewById(R.id.company_signature_image);
			signatureFormView = (LinearLayout) mainView.findViewById(R.id.company_signature_form);
			signatureCaptureView = new CaptureSignatureView(getActivity(), null);
			// The canvas is created in code and added to fill the form container, -1 being
			// MATCH_PARENT for both width and height.
			signatureFormView.addView(signatureCaptureView, -1, -1);
			redoSignatureButton = mainView.findViewById(R.id.redo_button);
			signatoryNameView = (TextView) mainView.findViewById(R.id.signatory_name);
			removeSignatureButton = mainView.findViewById(R.id.remove_signature_button);

			// Restoring editMode before load lets updateSignatureViews keep the capture canvas on
			// screen after recreation instead of falling back to the stored image.
			if (savedInstanceState != null) {
				editMode = savedInstanceState.getBoolean("editMode");
			}

			load();
			signatoryNameView.setText(getSignatoryName());

			return mainView;
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			outState.putBoolean("editMode", editMode);
			super.onSaveInstanceState(outState);
		}

		protected void load() {
			// Does nothing unless the fragment is attached to an activity.
			if(!isAdded()) {
				return;
			}
			redoSignatureButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					redoSignature();
				}
			});
			removeSignatureButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideKeyboard();
					confirmRemoveCustomerSignature();
				}
			});
			updateSignatureViews();
			updateOptionsMenu();
		}

		protected void updateSignatureViews() {
			// Example: with stored content and editMode false the image is loaded and the remove
			// button shown; with no content, or with editMode already true, the canvas and
			// sign-here hint are shown instead.
			Image image = getSignatureImage();
			if (image != null && !editMode) {
				BitmapCache.instance().loadBitmap(image, signatureImageView);
				signHereView.setVisibility(View.GONE);
				signatureImageView.setVisibility(View.VISIBLE);
				signatureFormView.setVisibility(View.GONE);
				removeSignatureButton.setVisibility(View.VISIBLE);
				editMode = false;
			} else {
				signHereView.setVisibility(View.VISIBLE);
				signatureImageView.setVisibility(View.GONE);
				signatureFormView.setVisibility(View.VISIBLE);
				removeSignatureButton.setVisibility(View.GONE);
				editMode = true;
			}
		}

		public Image getSignatureImage() {
			if (getSignatureContent() == null) {
				return null;
			}

			Image image = new Image();
			// A fresh random id is assigned on every call, so each Image built here is distinct.
			image.setId(UUID.randomUUID().toString());

			image.setContent(getSignatureContent());
			image.setContentType(getSignatureContentType());
			image.setSize(getSignatureSize());

			return image;
		}

		protected void redoSignature() {
			// Clears strokes only when the canvas is already showing; from display mode it just
			// switches to the canvas.
			if (editMode) {
				signatureCaptureView.clearCanvas();
			}

			editMode = true;
			updateSignatureViews();
			updateOptionsMenu();
		}

		/**
		 * Nulls every result field so the caller receives RESULT_OK with empty signature extras.
		 */
		public void removeSignature() {
			newSignatureContent = null;
			newSignatureContentType = null;
			newSignatureSize = null;
			newSignatoryName = null;
			finishEdit();
		}

		protected void confirmRemoveCustomerSignature() {
			// Skips showing a dialog on an activity that is gone or closing.
			if (getActivity() == null || getActivity().isFinishing()) {
				return;
			}

			confirmRemoveCustomerSignatureDialog = new ConfirmRemoveCustomerSignatureDialog();
			confirmRemoveCustomerSignatureDialog.setTarget(this);
			confirmRemoveCustomerSignatureDialog.setTitle(getString(R.string.title_confirm_remove_customer_signature));
			confirmRemoveCustomerSignatureDialog.show(getParentFragmentManager());
		}

		/**
		 * Always passes, so performSave goes straight to the change check.
		 */
		public boolean validate() {
			return true;
		}

		public static class ConfirmRemoveCustomerSignatureDialog extends SSConfirmDialogFragment {

			/**
			 * The target fragment is set to the owning CustomerSignatureEditFragment by
			 * confirmRemoveCustomerSignature and onCreate; removing finishes the activity with the
			 * cleared result.
			 */
			@Override
			protected void onPositiveClick() {
				((CustomerSignatureEditFragment) getTargetFragment()).removeSignature();
				super.onPositiveClick();
			}

		}

	}

}
