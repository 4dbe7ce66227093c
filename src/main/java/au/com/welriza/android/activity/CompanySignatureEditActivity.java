/*
 * Lets the user edit the company signature in a popup, either by drawing on a capture canvas or by
 * picking an image, along with the signatory name and whether the signature prints on invoices,
 * quotes and statements. The activity only hosts the fragment, and the fragment holds all the
 * editing state. The fragment switches between drawing mode (editMode true) and image mode.
 * Picking an image goes through a permission request, then an image chooser, then an upload task;
 * an ImageUploadedEvent of type "SignatureImage" then stores the bytes and redraws. Saving writes
 * any changed values into the stored Tenant, persists and syncs it, and finishes with RESULT_OK.
 */
package au.com.welriza.android.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.task.RemoveCompanySignatureTask;
import au.com.welriza.android.activity.task.UploadCompanySignatureTask;
import au.com.welriza.android.activity.util.CaptureSignatureView;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.ImageUploadedEvent;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.util.DialogHelperOld;
import au.com.welriza.android.util.IntentHelper;
import au.com.welriza.android.util.SSComparer;
import au.com.welriza.android.util.SettingsHelper;
import au.com.welriza.android.util.TenantHelper;
import au.com.welriza.android.util.bitmap.BitmapCache;
import au.com.welriza.android.util.bitmap.BitmapUtils;
import au.com.welriza.android.util.dialog.SSConfirmDialogFragment;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Popup host whose size comes from the two percentage resources below; all editing happens in the
 * nested fragment.
 */
public class CompanySignatureEditActivity extends PopupActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentManager supportFragmentManager = getSupportFragmentManager();
		// After recreation the framework restores the fragment into the content container, so a
		// new one is added only when the container is empty; otherwise two editors would stack.
		if(supportFragmentManager.findFragmentById(android.R.id.content) == null) {
			CompanySignatureEditFragment fragment = new CompanySignatureEditFragment();
			// The intent extras become the fragment arguments unchanged.
			fragment.setArguments(getIntent().getExtras());
			FragmentTransaction transaction = supportFragmentManager.beginTransaction();
			transaction.add(android.R.id.content, fragment);
			transaction.commit();
		}
	}

	@Override
	protected int getWidthPercentRes() {
		// Returns a resource id, not a percentage; the popup base class resolves it.
		return R.integer.company_signature_edit_width_percent;
	}

	@Override
	protected int getHeightPercentRes() {
		return R.integer.company_signature_edit_height_percent;
	}

	/**
	 * Holds the edit state in editMode plus uploadedImageBytes and uploadedImageMimeType, which
	 * together decide what the screen shows and what a save writes.
	 */
	public static class CompanySignatureEditFragment extends WelriZaFragment implements Editable {
		/**
		 * True shows the drawing canvas, false shows an image; updateSignatureViews forces it to
		 * true when there is no image to show.
		 */
		protected boolean editMode = false;
		protected View signHereView;
		protected ImageView signatureImageView;
		protected LinearLayout signatureFormView;
		protected CaptureSignatureView signatureCaptureView;
		protected View redoSignatureButton;
		protected View uploadSignatureButton;
		/**
		 * Target URI from the image chooser; it is used as a fallback when the picker result
		 * carries no data URI, such as after a camera capture.
		 */
		protected Uri signatureUri;
		/**
		 * Set by onImageUploaded and saved across recreation; while not null and not in drawing
		 * mode, it takes precedence over the stored tenant image.
		 */
		public byte[] uploadedImageBytes;
		public String uploadedImageMimeType;
		protected TextView signatoryNameView;
		protected CompoundButton invoicePrintSelectionView;
		protected CompoundButton quotePrintSelectionView;
		protected CompoundButton statementPrintSelectionView;
		protected View removeSignatureButton;
		/**
		 * Static, so the task outlives a recreated fragment instance; onResume re-attaches the
		 * current fragment manager to the removal task.
		 */
		static protected UploadCompanySignatureTask uploadCompanySignatureTask;
		static protected RemoveCompanySignatureTask removeCompanySignatureTask;
		protected ConfirmRemoveCompanySignatureDialog confirmRemoveCompanySignatureDialog;
		public ActivityResultLauncher<Intent> addImageActivityResultLauncher;

		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onImageUploaded(final ImageUploadedEvent event) {
			if(getActivity() == null || getActivity().isFinishing()) {
				return;
			}

			if(event.getImageType().equals("SignatureImage")) {
				uploadedImageBytes = event.getImageBytes();
				uploadedImageMimeType = event.getMimeType();
				load();
			}
		}

		/**
		 * Registered as a field initializer because result launchers must be registered before the
		 * fragment is created. Either answer still opens the chooser; only the camera option
		 * depends on the grant.
		 */
		private ActivityResultLauncher<String> readMediaFilesPermissionLauncher =
				registerForActivityResult(
						new ActivityResultContracts.RequestPermission(),
						new ActivityResultCallback<Boolean>() {
							@Override
							public void onActivityResult(Boolean result) {
								if(result) {
									readExternalMediaFilesPermissionGranted();
								} else {
									readExternalMediaFilesPermissionDenied();
								}
							}
						}
				);

		@Override
		public void onCreate(Bundle savedInstanceState) {
			// Registered before super.onCreate for the same reason as the permission launcher:
			// registration must happen before the fragment reaches the created state.
			addImageActivityResultLauncher = registerForActivityResult(
					new ActivityResultContracts.StartActivityForResult(),
					new ActivityResultCallback<ActivityResult>() {
						@Override
						public void onActivityResult(ActivityResult result) {
							if(getActivity() == null || getActivity().isFinishing()) {
								return;
							}

							Uri selectedImageUri = null;
							if(result.getResultCode() == Activity.RESULT_OK) {
								if(result.getData() != null && result.getData().getData() != null) {
									selectedImageUri = result.getData().getData();
								}

								// A camera capture usually returns no data URI, so the URI
								// prepared by uploadSignatureAfterAllowed is used instead.
								if(selectedImageUri == null) {
									selectedImageUri = signatureUri;
								}
								// The upload only goes ahead when there is a picked or target
								// URI. Otherwise the user is told that the picture could not be
								// loaded.
								if(selectedImageUri != null) {
									// The image is checked before any upload starts; an unreadable
									// picture shows the failure message and leaves the current
									// signature untouched.
									if(!BitmapUtils.validateImage(getActivity(), selectedImageUri)) {
										DialogHelperOld.displayMessage(
												CompanySignatureEditFragment.this.getActivity(),
												getString(R.string.message_failed_to_load_picture)
										);

										return;
									}

									uploadSignature(selectedImageUri);
								} else if(getActivity() != null && !getActivity().isFinishing()) {
									DialogHelperOld.displayMessage(
											getActivity(),
											getString(R.string.message_failed_to_load_picture)
									);
								}
							} else {
								// selection cancelled
								signatureUri = null;
							}
						}
					}
			);

			super.onCreate(savedInstanceState);
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
			menuInflater.inflate(R.menu.company_signature_edit_menu, menu);
			// The menu is kept so updateOptionsMenu can toggle items later, when load or
			// redoSignature change the state.
			optionsMenu = menu;
			super.onCreateOptionsMenu(menu, menuInflater);
			updateOptionsMenu();
		}

		protected Menu optionsMenu;
		protected void updateOptionsMenu() {
			if(optionsMenu != null) {
				Tenant tenant = Tenant.getTenant(getActivity());
				if(tenant != null) {
					// Remove signature menu toggle.
					MenuItem removeSignatureMenuItem = optionsMenu.findItem(R.id.menu_remove_signature);
					// The remove item shows only when an image is being displayed, whether
					// uploaded in this session or already stored on the tenant. It is hidden in
					// drawing mode and when there is no image.
					if(uploadedImageBytes != null && !editMode) {
						if(removeSignatureMenuItem != null) {
							removeSignatureMenuItem.setVisible(true);
						}
					} else if(tenant.getCompanySignatureImage() != null && !editMode) {
						if(removeSignatureMenuItem != null) {
							removeSignatureMenuItem.setVisible(true);
						}
					} else if(removeSignatureMenuItem != null) {
						removeSignatureMenuItem.setVisible(false);
					}
				}
			}
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			if(item.getItemId() == R.id.menu_save) {
				performSave();
				return true;
			} else if(item.getItemId() == R.id.menu_redo_signature) {
				redoSignature();
				return true;
			} else if(item.getItemId() == R.id.menu_upload_signature) {
				uploadSignature();
				return true;
			} else if(item.getItemId() == R.id.menu_remove_signature) {
				confirmRemoveCompanySignature();
				return true;
			}

			return super.onOptionsItemSelected(item);
		}

		/**
		 * validate always returns true here, so a save always runs. The result intent carries the
		 * tenant id when a tenant exists, and the activity finishes either way.
		 */
		protected void performSave() {
			if(validate()) {
				DomainDBEntity entityBeingEdited = applyChanges();

				Intent data = new Intent();
				// put changes into the result intent
				if(entityBeingEdited != null) {
					data.putExtra("au.com.welriza.android.entityId", entityBeingEdited.getId());
				}
				getActivity().setResult(RESULT_OK, data);

				hideKeyboard();
				getActivity().finish();
			}
		}

		/**
		 * Returns the tenant even when nothing changed. It writes and syncs only if anyChanges
		 * reports a difference, and returns null only when there is no tenant at all.
		 */
		protected Tenant applyChanges() {
			Tenant tenant = Tenant.getTenant(getActivity());
			if(tenant == null) {
				return null;
			}
			if(anyChanges()) {
				if(editMode) {
					// A blank canvas is no drawn signature, so it never replaces the stored image.
					if(signatureCaptureView.hasNonWhitePixel()) {
					byte[] imageBytes = getSignatureBytes();
					tenant.setCompanySignatureContent(imageBytes);
					tenant.setCompanySignatureContentType("image/png");
					tenant.setCompanySignatureSize((long)imageBytes.length);
					}
				} else if(uploadedImageBytes != null) {
					tenant.setCompanySignatureContent(uploadedImageBytes);
					tenant.setCompanySignatureContentType(uploadedImageMimeType);
					tenant.setCompanySignatureSize((long)uploadedImageBytes.length);
				}

				tenant.setCompanySignatoryName(signatoryNameView.getText().toString());
				tenant.setCompanySignaturePrintOnInvoice(invoicePrintSelectionView.isChecked());
				tenant.setCompanySignaturePrintOnQuote(quotePrintSelectionView.isChecked());
				tenant.setCompanySignaturePrintOnStatement(statementPrintSelectionView.isChecked());

				// The cache is cleared so screens showing the old signature image reload it.
				BitmapCache.instance().clear();
				Tenant.updateOrAdd(getActivity(), tenant);
				performSync();
			}
			return tenant;
		}

		/**
		 * Compares the form with the stored tenant in order: name, the three print flags, then the
		 * image. A drawn signature counts only if the canvas has a non-white pixel. For example,
		 * in drawing mode with an untouched canvas and unchanged fields, bytes stay null and the
		 * result is false.
		 */
		public boolean anyChanges() {
			Tenant tenant = Tenant.getTenant(getActivity());
			if(tenant == null) {
				return false;
			}
			// The text is trimmed here but saved untrimmed in applyChanges, so a name with
			// trailing spaces can still report a change.
			if(SSComparer.isNotEqual(tenant.getCompanySignatoryName(), signatoryNameView.getText().toString().trim())) {
				return true;
			}
			if(SSComparer.isNotEqual(tenant.getCompanySignaturePrintOnInvoice(), invoicePrintSelectionView.isChecked())) {
				return true;
			}
			if(SSComparer.isNotEqual(tenant.getCompanySignaturePrintOnQuote(), quotePrintSelectionView.isChecked())) {
				return true;
			}
			if(SSComparer.isNotEqual(tenant.getCompanySignaturePrintOnStatement(), statementPrintSelectionView.isChecked())) {
				return true;
			}

			byte[] bytes = null;
			String contentType = null;
			long size = 0;
			if(editMode) {
				if(signatureCaptureView.hasNonWhitePixel()) {
					bytes = getSignatureBytes();
					contentType = "image/png";
					size = bytes.length;
				}
			} else if(uploadedImageBytes != null){
				bytes = uploadedImageBytes;
				contentType = uploadedImageMimeType;
				size = bytes.length;
			}
			// The image counts as changed on differing bytes, content type or size. For example,
			// an uploaded image identical to the stored one, with the same MIME type, yields
			// false.
			if(bytes != null && bytes.length != 0) {
				if(!Arrays.equals(tenant.getCompanySignatureContent(), bytes)) {
					return true;
				}
				if(SSComparer.isNotEqual(tenant.getCompanySignatureContentType(), contentType)) {
					return true;
				}
				if(SSComparer.isNotEqual(tenant.getCompanySignatureSize(), size)) {
					return true;
				}
			}

			return false;
		}

		/**
		 * Scales the canvas bitmap to the configured maximum logo size, then encodes it as PNG.
		 * Each call re-renders, so anyChanges and applyChanges each produce their own byte array.
		 */
		protected byte[] getSignatureBytes() {
			Bitmap bitmap = signatureCaptureView.getBitmap();
			bitmap = BitmapUtils.resizeBitmap(bitmap, SettingsHelper.instance().getMaxLogoImageSize());
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			return stream.toByteArray();
		}

		public boolean validate() {
			return true;
		}

		public void onResume() {
			// Registering here and unregistering in onPause limits upload events to the resumed
			// state.
			EventHelper.register(this);
			if(confirmRemoveCompanySignatureDialog != null) {
				// The dialog field survives a pause, so it is pointed at this fragment again
				// before it can call removeSignature.
				confirmRemoveCompanySignatureDialog.setTarget(this);
			}
			if(removeCompanySignatureTask != null) {
				removeCompanySignatureTask.setFragmentManager(getParentFragmentManager());
			}
			super.onResume();
		}

		public void onPause() {
			EventHelper.unregister(this);
			super.onPause();
		}

		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			// Calls super.onCreate here as well, inside view creation.
			super.onCreate(savedInstanceState);
			final View view = inflater.inflate(R.layout.company_signature_edit, container, false);

			TextView demoInfoView = (TextView) view.findViewById(R.id.demo_company_edit_info);
			if(TenantHelper.isDemoCompany(getActivity())) {
				demoInfoView.setVisibility(View.VISIBLE);
			} else {
				demoInfoView.setVisibility(View.GONE);
			}

			signHereView = view.findViewById(R.id.sign_here);
			signatureImageView = (ImageView) view.findViewById(R.id.company_signature_image);
			signatureFormView = (LinearLayout) view.findViewById(R.id.company_signature_form);

			// Add a capture view
			signatureCaptureView = new CaptureSignatureView(getActivity(), null);
			signatureFormView.addView(signatureCaptureView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

			redoSignatureButton = view.findViewById(R.id.redo_button);
			uploadSignatureButton = view.findViewById(R.id.upload_signature_button);
			signatoryNameView = (TextView) view.findViewById(R.id.signatory_name);
			invoicePrintSelectionView = (CompoundButton) view.findViewById(R.id.invoice_print_selection);
			quotePrintSelectionView = (CompoundButton) view.findViewById(R.id.quote_print_selection);
			statementPrintSelectionView = (CompoundButton) view.findViewById(R.id.statement_print_selection);
			removeSignatureButton = view.findViewById(R.id.remove_signature_button);

			// Restoring before load() lets updateSignatureViews pick the right mode. The canvas
			// drawing itself is not part of the saved state.
			if(savedInstanceState != null) {
				editMode = savedInstanceState.getBoolean("editMode");
				uploadedImageBytes = savedInstanceState.getByteArray("uploadedImageBytes");
				uploadedImageMimeType = savedInstanceState.getString("uploadedImageMimeType");
			}

			// load() runs before the tenant fields are filled, so the toggles and name always
			// start from the stored tenant, not from any restored view state.
			load();

			Tenant tenant = Tenant.getTenant(getActivity());
			if(tenant != null) {
				signatoryNameView.setText(tenant.getCompanySignatoryName());
				invoicePrintSelectionView.setChecked(tenant.getCompanySignaturePrintOnInvoice());
				quotePrintSelectionView.setChecked(tenant.getCompanySignaturePrintOnQuote());
				statementPrintSelectionView.setChecked(tenant.getCompanySignaturePrintOnStatement());
			}

			return view;
		}

		public void onSaveInstanceState(Bundle outState) {
			outState.putBoolean("editMode", editMode);
			outState.putByteArray("uploadedImageBytes", uploadedImageBytes);
			outState.putString("uploadedImageMimeType", uploadedImageMimeType);
			super.onSaveInstanceState(outState);
		}

		protected void load() {
			// Guards the call from onImageUploaded, which can arrive when the fragment is no
			// longer attached.
			if(!isAdded()) {
				return;
			}

			// For a demo company no listeners are attached, so the redo, upload and remove buttons
			// do nothing; the views still refresh below.
			if(!TenantHelper.isDemoCompany(getActivity())) {
				redoSignatureButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						redoSignature();
					}
				});

				uploadSignatureButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hideKeyboard();
						uploadSignature();
					}
				});

				removeSignatureButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hideKeyboard();
						confirmRemoveCompanySignature();
					}
				});
			}

			updateSignatureViews();
			updateOptionsMenu();
		}
		
		/**
		 * Picks one of three displays. An uploaded image shows when not drawing. Otherwise the
		 * stored tenant image shows when not drawing. Otherwise the canvas shows and editMode is
		 * forced to true. So with no image at all the screen always ends up in drawing mode.
		 */
		protected void updateSignatureViews() {
			Tenant tenant = Tenant.getTenant(getActivity());
			if(uploadedImageBytes != null && !editMode) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(uploadedImageBytes, 0, uploadedImageBytes.length);
				signatureImageView.setImageBitmap(bitmap);

				signHereView.setVisibility(View.GONE);
				signatureImageView.setVisibility(View.VISIBLE);
				signatureFormView.setVisibility(View.GONE);
				removeSignatureButton.setVisibility(View.VISIBLE);
			} else if(tenant != null && tenant.getCompanySignatureImage() != null && !editMode) {
				BitmapCache.instance().loadBitmap(tenant.getCompanySignatureImage(), signatureImageView);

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

		protected void redoSignature() {
			// The canvas is cleared only if it was already showing; when coming from image mode it
			// keeps its earlier strokes.
			if(editMode) {
				signatureCaptureView.clearCanvas();
			}
			// Drops any uploaded image so the canvas wins in updateSignatureViews, even when the
			// tenant has a stored image.
			uploadedImageBytes = null;
			uploadedImageMimeType = null;
			editMode = true;
			updateSignatureViews();
			updateOptionsMenu();
		}

		public void uploadSignature() {
			if(getActivity() == null) {
				return;
			}
			// Request the image read permission for this Android version.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				readMediaFilesPermissionLauncher.launch(Manifest.permission.READ_MEDIA_IMAGES);
			} else {
				readMediaFilesPermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
		}

		public void uploadSignatureAfterAllowed(boolean allowCamera) {
			if (getActivity() == null) {
				return;
			}
			IntentHelper.ImageChooserIntentWrapper imageChooserIntentWrapper = IntentHelper.getImageChooserIntent(
					getActivity(),
					allowCamera,
					"WelriZa",
					getString(R.string.title_select_or_take_new_picture),
					"WelriZa"
			);
			// Without a target URI nothing is launched and a toast is shown; otherwise the URI is
			// kept for the result callback's fallback.
			if(imageChooserIntentWrapper.imageUri != null) {
				signatureUri = imageChooserIntentWrapper.imageUri;
				addImageActivityResultLauncher.launch(imageChooserIntentWrapper.intent);
			} else if(getActivity() != null && !getActivity().isFinishing()) {
				Toast.makeText(getActivity(), R.string.message_unable_to_add_picture, Toast.LENGTH_SHORT).show();
			}
		}

		public void readExternalMediaFilesPermissionGranted() {
			if(getActivity() == null) {
				return;
			}

			uploadSignatureAfterAllowed(true);
		}

		public void readExternalMediaFilesPermissionDenied() {
			if(getActivity() == null) {
				return;
			}

			uploadSignatureAfterAllowed(false);
		}

		/**
		 * Starts the removal task and finishes the activity at once with RESULT_OK, without
		 * waiting for the task to complete.
		 */
		public void removeSignature() {
			removeCompanySignatureTask = new RemoveCompanySignatureTask();
			removeCompanySignatureTask.setMessage(getString(R.string.progress_removing_company_signature));
			removeCompanySignatureTask.execute(getParentFragmentManager());

			getActivity().setResult(RESULT_OK);
			getActivity().finish();
		}

		protected void confirmRemoveCompanySignature() {
			if(getActivity() == null || getActivity().isFinishing()) {
				return;
			}

			confirmRemoveCompanySignatureDialog = new ConfirmRemoveCompanySignatureDialog();
			confirmRemoveCompanySignatureDialog.setTarget(this);
			confirmRemoveCompanySignatureDialog.setTitle(getString(R.string.title_confirm_remove_company_signature));
			confirmRemoveCompanySignatureDialog.show(getParentFragmentManager());
		}

		public static class ConfirmRemoveCompanySignatureDialog extends SSConfirmDialogFragment {
			@Override
			protected void onPositiveClick() {
				// The target is assumed to be the edit fragment set via setTarget. removeSignature
				// runs before super so the removal starts before the dialog's own positive
				// handling.
				CompanySignatureEditFragment target = (CompanySignatureEditFragment) getTargetFragment();
				target.removeSignature();
				super.onPositiveClick();
			}
		}

		protected void uploadSignature(Uri imageUri) {
			// Switches to image mode first, so the ImageUploadedEvent handler shows the uploaded
			// picture rather than the canvas.
			editMode = false;

			uploadCompanySignatureTask = new UploadCompanySignatureTask();
			uploadCompanySignatureTask.setMessage(getString(R.string.progress_loading));
			uploadCompanySignatureTask.setExtraText(getString(R.string.progress_uploading_company_signature));
			uploadCompanySignatureTask.setImageUri(imageUri);
			// The task runs against the parent fragment manager, and its result comes back through
			// onImageUploaded rather than as a return value.
			uploadCompanySignatureTask.execute(getParentFragmentManager());
		}
	}
}
