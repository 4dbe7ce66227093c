/*
 * Lets the user view, replace or remove the current tenant's company logo and toggle whether its
 * transparency is adjusted. An upload starts in uploadLogo, which asks for a media read
 * permission; either answer leads to uploadLogoAfterAllowed, which opens an image chooser. The
 * result callback picks a URI, validates it and shows a confirmation dialog, and attachPicture
 * starts the upload task. Removal goes through a confirmation dialog whose positive click calls
 * removeLogo. The load method rebuilds the view and menu from the stored Tenant; it runs when the
 * activity is created and whenever an EntityChangedEvent for this tenant arrives while the
 * fragment is resumed.
 */
package au.com.welriza.android.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.dialog.ConfirmUseCompanyLogoDialog;
import au.com.welriza.android.activity.task.ImageAttachable;
import au.com.welriza.android.activity.task.RemoveCompanyLogoTask;
import au.com.welriza.android.activity.task.UploadCompanyLogoTask;
import au.com.welriza.android.event.EntityChangedEvent;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.util.DialogHelperOld;
import au.com.welriza.android.util.IntentHelper;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.TenantHelper;
import au.com.welriza.android.util.bitmap.BitmapCache;
import au.com.welriza.android.util.bitmap.BitmapUtils;
import au.com.welriza.android.util.dialog.SSConfirmDialogFragment;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CompanyLogoFragment extends DocumentPreviewFragment implements Editable, ImageAttachable {

	/**
	 * Registered in a field initializer because registerForActivityResult must be called before
	 * the fragment is created. Both a grant and a denial continue to the chooser; only the
	 * checkStorage flag passed on differs.
	 */
	private ActivityResultLauncher<String> readMediaFilesPermissionLauncher = registerForActivityResult(
			new ActivityResultContracts.RequestPermission(),
			new ActivityResultCallback<Boolean>() {
				@Override
				public void onActivityResult(Boolean isGranted) {
					if (isGranted) {
						readExternalMediaFilesPermissionGranted();
					} else {
						readExternalMediaFilesPermissionDenied();
					}
				}
			});

	/**
	 * Assigned in onCreate and must be set before uploadLogoAfterAllowed launches it.
	 */
	public ActivityResultLauncher<Intent> uploadCompanyLogoActivityResultLauncher;

	/**
	 * URI the chooser was prepared with; the result callback falls back to it when the result
	 * carries no data, and clears it on cancel.
	 */
	protected Uri imageUri;

	View imageForm;
	ImageView imageView;
	View uploadLogoButton;
	View removeLogoButton;
	View previewButton;
	TextView companyLogoNotFoundTextView;
	CheckBox adjustLogoTransparencyCheckbox;

	protected Menu menu;

	/**
	 * Static, so a running task outlives this fragment instance; onResume hands each task the
	 * current parent fragment manager.
	 */
	protected static UploadCompanyLogoTask uploadCompanyLogoTask;
	protected static RemoveCompanyLogoTask removeCompanyLogoTask;

	// this is stored in a field so resuming after suspend doesn't revert back to prompt
	protected ConfirmUseCompanyLogoDialog confirmUseCompanyLogoDialog;

	/**
	 * Kept in a field so onResume can point an open dialog back at this fragment.
	 */
	protected ConfirmRemoveCompanyLogoDialog confirmRemoveCompanyLogoDialog;
	public static class ConfirmRemoveCompanyLogoDialog extends SSConfirmDialogFragment {

		public ConfirmRemoveCompanyLogoDialog() {

		}

		@Override
		protected void onPositiveClick() {
			// Relies on the target set through setTarget being a CompanyLogoFragment; the cast
			// fails otherwise.
			CompanyLogoFragment f = (CompanyLogoFragment)this.getTargetFragment();
			f.removeLogo();
			super.onPositiveClick();
		}

	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEntityChanged(EntityChangedEvent event) {
		// Tenant lookup needs a live Activity, so events that arrive while detached or finishing
		// are dropped.
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}

		final Tenant tenant = Tenant.getTenant(getActivity());
		// Reloads only for this tenant's id; a null tenant or an event for any other entity is
		// ignored.
		if (!(tenant != null && event.getEntityId().equals(tenant.getId()))) {
			// we only care about changes to our Tenant
			return;
		}
		this.load();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		// Registered before super.onCreate, so the launcher exists before any upload can start.
		this.uploadCompanyLogoActivityResultLauncher = this.registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult activityResult) {
						if (CompanyLogoFragment.this.getActivity() == null ||
								CompanyLogoFragment.this.getActivity().isFinishing()) {
							return;
						}

						// On cancel, the prepared URI is cleared so a later result cannot fall
						// back to a stale one.
						if (activityResult.getResultCode() != AppCompatActivity.RESULT_OK) {
							CompanyLogoFragment.this.imageUri = null;
							return;
						}

						// If the result intent carries a URI, it is used and isGalleryImage
						// becomes true; with no data, the URI stored before launch is used and the
						// flag stays false.
						Uri imageUri = (activityResult.getData() != null)
								? activityResult.getData().getData() : null;
						boolean isGalleryImage = false;

						if (imageUri == null) {
							imageUri = CompanyLogoFragment.this.imageUri;
						} else {
							isGalleryImage = true;
						}

						// Neither source gave a URI, so there is nothing to validate or confirm.
						if (imageUri == null) {
							DialogHelperOld.displayMessage(
									CompanyLogoFragment.this.getActivity(),
									CompanyLogoFragment.this.getString(
											R.string.message_failed_to_load_picture));
							return;
						}

						// An image that fails validation gets the same message as a missing URI.
						if (!BitmapUtils.validateImage(CompanyLogoFragment.this.getActivity(), imageUri)) {
							DialogHelperOld.displayMessage(
									CompanyLogoFragment.this.getActivity(),
									CompanyLogoFragment.this.getString(
											R.string.message_failed_to_load_picture));
							return;
						}

						CompanyLogoFragment.this.confirmUseCompanyLogo(imageUri, isGalleryImage);
					}
				}
		);

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.company_logo_menu, menu);

		// Kept so updateOptionsMenu can run again from load after the tenant changes.
		this.menu = menu;

		super.onCreateOptionsMenu(menu, inflater);

		this.updateOptionsMenu();
	}

	/**
	 * Does nothing until the menu exists and a tenant is found. Save, preview and remove follow
	 * whether a logo is set; a demo company then hides save, remove and upload. Example: a demo
	 * company with a logo shows only preview.
	 */
	protected void updateOptionsMenu() {
		if (this.menu == null) {
			return;
		}

		final Tenant tenant = Tenant.getTenant(getActivity());
		if (tenant == null) {
			return;
		}

		MenuItem saveItem = this.menu.findItem(R.id.menu_save);
		MenuItem previewItem = this.menu.findItem(R.id.menu_preview);
		MenuItem removeLogoItem = menu.findItem(R.id.menu_remove_logo);
		MenuItem uploadLogoItem = menu.findItem(R.id.menu_upload_logo);

		if (tenant.getCompanyLogoImage() == null) {
			// no company logo set
			if (saveItem != null) {
				saveItem.setVisible(false);
			}

			if (previewItem != null) {
				previewItem.setVisible(false);
			}

			if (removeLogoItem != null) {
				removeLogoItem.setVisible(false);
			}

		} else {
			// company logo set
			if (saveItem != null) {
				saveItem.setVisible(true);
			}

			if (previewItem != null) {
				previewItem.setVisible(true);
			}

			if (removeLogoItem != null) {
				removeLogoItem.setVisible(true);
			}
		}

		// This check runs last, so for a demo company it overrides the logo-based visibility set
		// above.
		if (tenant.getIsDemoCompany()) {
			if (saveItem != null) {
				saveItem.setVisible(false);
			}
			if (removeLogoItem != null) {
				removeLogoItem.setVisible(false);
			}
			if (uploadLogoItem != null) {
				uploadLogoItem.setVisible(false);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_save) {
			this.performSave();
			return true;
		} else if (itemId == R.id.menu_preview) {
			this.previewDocument();
			return true;
		} else if (itemId == R.id.menu_upload_logo) {
			this.uploadLogo();
			return true;
		} else if (itemId == R.id.menu_remove_logo) {
			this.confirmRemoveCompanyLogo();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		// Unregistering here and registering in onResume means entity events arrive only while the
		// fragment is resumed.
		EventHelper.unregister(this);

		super.onPause();
	}

	@Override
	public void onResume() {
		EventHelper.register(this);

		// Re-points any dialog this instance created at it before it can call back.
		if (this.confirmUseCompanyLogoDialog != null) {
			this.confirmUseCompanyLogoDialog.setTarget(this);
		}
		if (this.confirmRemoveCompanyLogoDialog != null) {
			this.confirmRemoveCompanyLogoDialog.setTarget(this);
		}

		if (uploadCompanyLogoTask != null) {
			uploadCompanyLogoTask.setFragmentManager(getParentFragmentManager());
		}

		if (removeCompanyLogoTask != null) {
			removeCompanyLogoTask.setFragmentManager(getParentFragmentManager());
		}

		super.onResume();
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		// Called before super.onActivityCreated; the views it uses were already found in
		// onCreateView.
		this.load();

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View root = inflater.inflate(R.layout.company_logo, container, false);

		TextView infoText = (TextView)root.findViewById(R.id.company_logo_info_text);
		// The info text is formatted with the server value from PreferenceHelper.
		infoText.setText(getString(R.string.company_logo_info_text, PreferenceHelper.instance().getServer(this.getActivity())));

		TextView demoCompanyEditInfo = (TextView)root.findViewById(R.id.demo_company_edit_info);
		// The demo notice is shown only for a demo company.
		if (TenantHelper.isDemoCompany(this.getActivity())) {
			demoCompanyEditInfo.setVisibility(View.VISIBLE);
		} else {
			demoCompanyEditInfo.setVisibility(View.GONE);
		}

		this.companyLogoNotFoundTextView = root.findViewById(R.id.company_logo_not_found_text);
		this.adjustLogoTransparencyCheckbox = root.findViewById(R.id.adjust_logo_transparency);

		this.imageForm = root.findViewById(R.id.company_logo_image_form);
		this.imageView = (ImageView) root.findViewById(R.id.company_logo_image);
		this.uploadLogoButton = root.findViewById(R.id.upload_logo_button);
		this.removeLogoButton = root.findViewById(R.id.remove_logo_button);
		this.previewButton = root.findViewById(R.id.preview_button);

		return root;
	}

	protected void load() {
		// Guards calls from the event handler that arrive while the fragment is not added.
		if (!this.isAdded()) {
			return;
		}

		// For a demo company the upload and remove buttons get no listeners, so tapping them does
		// nothing; preview is always wired.
		if (!TenantHelper.isDemoCompany(this.getActivity())) {
			this.uploadLogoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CompanyLogoFragment.this.uploadLogo();
				}
			});

			this.removeLogoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CompanyLogoFragment.this.confirmRemoveCompanyLogo();
				}
			});
		}

		this.previewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CompanyLogoFragment.this.previewDocument();
			}
		});

		Tenant tenant = Tenant.getTenant(this.getActivity());
		// With a logo, the image, remove and preview buttons and the checkbox are shown, and the
		// checkbox is set from the tenant; without one, only the not-found text is shown.
		if (tenant != null && tenant.getCompanyLogoImage() != null) {

			BitmapCache.instance().loadBitmap(tenant.getCompanyLogoImage(), this.imageView);

			this.imageForm.setVisibility(View.VISIBLE);
			this.removeLogoButton.setVisibility(View.VISIBLE);
			this.previewButton.setVisibility(View.VISIBLE);
			this.companyLogoNotFoundTextView.setVisibility(View.GONE);
			this.adjustLogoTransparencyCheckbox.setVisibility(View.VISIBLE);
			this.adjustLogoTransparencyCheckbox.setChecked(tenant.getCompanyLogoAdjustTransparency());
		} else {
			this.imageForm.setVisibility(View.GONE);
			this.removeLogoButton.setVisibility(View.GONE);
			this.previewButton.setVisibility(View.GONE);
			this.companyLogoNotFoundTextView.setVisibility(View.VISIBLE);
			this.adjustLogoTransparencyCheckbox.setVisibility(View.GONE);
		}

		this.updateOptionsMenu();
	}

	protected void applyChanges() {
		Tenant tenant = Tenant.getTenant(this.getActivity());
		// Writes only when the checkbox differs from the stored value; it then persists the tenant
		// and calls performSync.
		if (tenant != null && this.anyChanges()) {
			tenant.setCompanyLogoAdjustTransparency(this.adjustLogoTransparencyCheckbox.isChecked());

			Tenant.updateOrAdd(this.getActivity(), tenant);

			this.performSync();
		}
	}

	@Override
	public boolean anyChanges() {
		Tenant tenant = Tenant.getTenant(this.getActivity());
		if (tenant == null) {
			return false;
		}

		// isShown is false while the checkbox is hidden (no logo), so hidden state never counts as
		// a change. Example: the stored value is true and a visible checkbox is unchecked, so the
		// result is true.
		return ((this.adjustLogoTransparencyCheckbox != null && this.adjustLogoTransparencyCheckbox.isShown() && tenant.getCompanyLogoAdjustTransparency().booleanValue() != this.adjustLogoTransparencyCheckbox.isChecked()));
	}

	protected void performSave() {

		// Finishes with RESULT_OK whether or not anything changed.
		this.applyChanges();

		Intent intent = new Intent();
		this.getActivity().setResult(AppCompatActivity.RESULT_OK, intent);
		this.getActivity().finish();
	}

	@Override
	protected void previewDocument() {
		this.previewDocument(null);
	}

	public void uploadLogo() {
		if (this.getActivity() == null) {
			return;
		}

		// Android 13 (TIRAMISU) and newer use READ_MEDIA_IMAGES; older versions use
		// READ_EXTERNAL_STORAGE.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.readMediaFilesPermissionLauncher.launch(
					Manifest.permission.READ_MEDIA_IMAGES);
		} else {
			this.readMediaFilesPermissionLauncher.launch(
					Manifest.permission.READ_EXTERNAL_STORAGE);
		}
	}

	public void uploadLogoAfterAllowed(boolean checkStorage) {
		if (this.getActivity() == null) {
			return;
		}

		IntentHelper.ImageChooserIntentWrapper imageChooserIntentWrapper =
				IntentHelper.getImageChooserIntent(this.getActivity(), checkStorage,
						"WelriZa",
						getString(R.string.title_select_or_take_new_picture),
						"WelriZa");
		// A null imageUri means the chooser could not be prepared, so the user gets a toast and
		// nothing launches.
		if (imageChooserIntentWrapper.imageUri == null) {
			if (this.getActivity() != null && !this.getActivity().isFinishing()) {
				Toast.makeText(this.getActivity(),
						R.string.message_unable_to_add_picture,
						Toast.LENGTH_SHORT).show();
			}
			return;
		}

		// Stored before launching so the result callback can fall back to it when the result has
		// no data.
		this.imageUri = imageChooserIntentWrapper.imageUri;
		try {
			this.uploadCompanyLogoActivityResultLauncher.launch(imageChooserIntentWrapper.intent);
		} catch (ActivityNotFoundException anfe) {
			if (this.getActivity() != null && !this.getActivity().isFinishing()) {
				Toast.makeText(this.getActivity(),
						R.string.message_unable_to_add_picture,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void readExternalMediaFilesPermissionGranted() {
		if (this.getActivity() == null) {
			return;
		}
		this.uploadLogoAfterAllowed(true);
	}

	public void readExternalMediaFilesPermissionDenied() {
		if (this.getActivity() == null) {
			return;
		}
		// A denial still opens the chooser, but with checkStorage false.
		this.uploadLogoAfterAllowed(false);
	}

	public void removeLogo() {
		// Replaces the static reference, so onResume only rebinds the newest removal task.
		CompanyLogoFragment.removeCompanyLogoTask = new RemoveCompanyLogoTask();
		CompanyLogoFragment.removeCompanyLogoTask.setMessage(this.getString(R.string.progress_removing_company_logo));
		CompanyLogoFragment.removeCompanyLogoTask.execute(this.getParentFragmentManager());
	}

	protected void confirmUseCompanyLogo(final Uri imageUri, final boolean isGalleryImage) {
		if (this.getActivity() == null || this.getActivity().isFinishing()) {
			return;
		}

		// A new dialog is built on each call and kept in the field so it survives suspend. It
		// carries the URI and the isGalleryImage flag.
		this.confirmUseCompanyLogoDialog = new ConfirmUseCompanyLogoDialog();
		this.confirmUseCompanyLogoDialog.setTarget(this);
		this.confirmUseCompanyLogoDialog.setTitle(getString(R.string.title_confirm_use_company_logo));
		this.confirmUseCompanyLogoDialog.setPositiveText(getString(R.string.action_ok));
		this.confirmUseCompanyLogoDialog.setImageUri(imageUri);
		this.confirmUseCompanyLogoDialog.setGalleryImage(isGalleryImage);
		this.confirmUseCompanyLogoDialog.show(this.getParentFragmentManager());
	}

	protected void confirmRemoveCompanyLogo() {
		if (this.getActivity() == null || this.getActivity().isFinishing()) {
			return;
		}

		this.confirmRemoveCompanyLogoDialog = new ConfirmRemoveCompanyLogoDialog();
		// Set before show so the positive click can reach removeLogo on this fragment.
		this.confirmRemoveCompanyLogoDialog.setTarget(this);
		this.confirmRemoveCompanyLogoDialog.setPositiveText(getString(R.string.action_remove_company_logo));
		this.confirmRemoveCompanyLogoDialog.setTitle(getString(R.string.title_confirm_remove_company_logo));
		this.confirmRemoveCompanyLogoDialog.show(this.getParentFragmentManager());
	}

	@Override
	public void addPicture() {
		// Goes through the same permission and chooser flow as the upload button.
		this.uploadLogo();
	}

	@Override
	public void attachPicture(Uri imageUri, String name, boolean isGalleryImage,
							  boolean autoSaveToDocument, boolean promptAttachToDocument,
							  boolean removeExistingImages, boolean adjustTransparency,
							  boolean reSave) {

		// Starts the upload with only the URI, then passes every argument on to the superclass
		// version.
		CompanyLogoFragment.uploadCompanyLogoTask = new UploadCompanyLogoTask();
		CompanyLogoFragment.uploadCompanyLogoTask.setMessage(this.getString(R.string.progress_uploading_company_logo));
		CompanyLogoFragment.uploadCompanyLogoTask.setImageUri(imageUri);
		CompanyLogoFragment.uploadCompanyLogoTask.execute(this.getParentFragmentManager());

		super.attachPicture(imageUri, name, isGalleryImage, autoSaveToDocument, promptAttachToDocument,
				removeExistingImages, adjustTransparency, reSave);
	}
}
