/*
 * Previews server-generated documents such as invoices or reports, and cleans up the local files
 * this involves. A subclass calls previewDocument(String), which either syncs the tenant first or
 * starts a download task. Completion arrives through event-bus callbacks: after a sync, the
 * download starts; after a download, the file opens in a viewer app through an activity-result
 * launcher, and that launcher's callback deletes the file. The fragment receives these events only
 * between onResume and onPause. The class also handles attached pictures, adding 360 camera images
 * to the gallery after a storage-permission request and deleting cached copies after a delay.
 */
package au.com.welriza.android.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.activity.task.CustomSynchroniseTask;
import au.com.welriza.android.activity.task.ImageAttachable;
import au.com.welriza.android.activity.task.PreviewDocumentTask;
import au.com.welriza.android.event.CustomSyncCompletedEvent;
import au.com.welriza.android.event.DocumentDownloadedEvent;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.service.DatabaseSynchHelper;
import au.com.welriza.android.util.DialogHelperOld;
import au.com.welriza.android.util.GalleryHelper;
import au.com.welriza.android.util.IntentHelper;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.StorageHelper;
import au.com.welriza.android.util.dialog.DialogHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Abstract class that provides functionality for previewing a PDF invoice, report etc.
 * 
 * Classes that extend this class need to:
 *   - override the previewDocument() method and call the previewDocument(String documentId) method
 * 
 */
public abstract class DocumentPreviewFragment extends WelriZaFragment implements ImageAttachable {
	/**
	 * Action tag set on the sync task and checked in onPreviewSyncCompleted, so completions of
	 * other custom syncs do not trigger a preview.
	 */
	protected static final String PREVIEW_SYNC_COMPLETED = "PreviewSyncCompleted";
	
	/**
	 * Static, so a running task outlives a recreated fragment and is shared by every instance of
	 * every subclass; onCreate gives each non-null task the new parent fragment manager.
	 */
	protected static CustomSynchroniseTask previewSynchroniseTask;
	protected static PreviewDocumentTask previewDocumentTask;

	/**
	 * Downloaded document to delete when the viewer returns; written to the saved state so the
	 * deletion still happens after the fragment is recreated.
	 */
	protected Uri fileUriToDelete;
	/**
	 * Holds the image between launching the storage-permission request and receiving its result in
	 * writeExternalStoragePermissionGranted.
	 */
	protected Uri imageUriToAddToGallery;

	ActivityResultLauncher<Intent> previewDocumentActivityResultLauncher;

	protected abstract void previewDocument();

	/**
	 * Result 0 opens the file; result 1 deletes the file and reports the server code and message;
	 * any other result is ignored, as are events arriving after the activity is gone or finishing.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onDocumentDownloaded(DocumentDownloadedEvent event) {
		if (getActivity() != null && !getActivity().isFinishing()) {
			int result = event.getResult();
			int serverResponseCode = event.getServerResponseCode();
			String serverMessage = event.getMessage();
			Uri fileUri = event.getFileUri();
			// 0 = downloaded, 1 = error
			if (result == 0) {
				displayDocument(fileUri);
			}
			else if (result == 1) {
				StorageHelper.deleteFile(getActivity(), fileUri);
				handleServerMessages(serverResponseCode, serverMessage);
			}
		}
	}

	/**
	 * OK starts the download with a null id, matching the empty id that caused the sync;
	 * NO_CONNECTION and FAILED show a dialog; a null result or any other code does nothing.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPreviewSyncCompleted(CustomSyncCompletedEvent event) {
		if (getActivity() != null && !getActivity().isFinishing() && event.getAction().equals(PREVIEW_SYNC_COMPLETED)) {
			DatabaseSynchHelper.SyncResult syncResult = event.getSyncResult();
			if (syncResult != null) {
				// 0 = ok, 2 = unable to connect to server, 1 = failed
				if (syncResult.getResultCode() == DatabaseSynchHelper.SyncResult.OK) {
					previewDocumentAfterSuccesfulSync(null);
				}
				if (syncResult.getResultCode() == DatabaseSynchHelper.SyncResult.NO_CONNECTION) {
					DialogHelper.displayMessage(this, getString(R.string.no_connection_to_server), getString(R.string.please_check_your_connection));
				} else if (syncResult.getResultCode() == DatabaseSynchHelper.SyncResult.FAILED) {
					DialogHelper.displayMessage(this, getString(R.string.message_synchronisation_failed), syncResult.getMessage());
				}
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (previewSynchroniseTask != null) {
			previewSynchroniseTask.setFragmentManager(getParentFragmentManager());
		}
		if (previewDocumentTask != null) {
			previewDocumentTask.setFragmentManager(getParentFragmentManager());
		}
		if(savedInstanceState != null) {
			fileUriToDelete = savedInstanceState.getParcelable("fileUriToDelete");
		}
		// The callback ignores the viewer's result and deletes whatever fileUriToDelete holds,
		// then clears it; registering here in onCreate meets the rule that launchers are
		// registered before the fragment starts.
		previewDocumentActivityResultLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						StorageHelper.deleteFile(getActivity(), fileUriToDelete);
						fileUriToDelete = null;
					}
				});
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("fileUriToDelete", fileUriToDelete);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		// Unregistering on pause and registering on resume means download and sync events reach
		// this fragment only while it is resumed.
		EventHelper.unregister(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		EventHelper.register(this);
		super.onResume();
	}

	/** 
	 * Checks if the Tenant needs to sync first. If so, sync, otherwise preview the
	 * document.
	 * 
	 * @param documentId
	 */
	protected void previewDocument(String documentId) {
		// Without an attached activity neither the tenant nor the tasks can be reached, so nothing
		// starts.
		if (getActivity() == null) {
			return;
		}
		// if we are trying to preview a document that has changed locally, then
		// we need to synchronise first
		if (SSUtil.empty(documentId) && Tenant.getTenant(getActivity()).getLastModifiedLocally() != null) {
			// start the sync task
			previewSynchroniseTask = new CustomSynchroniseTask(getActivity());
			// Sync runs only when no id is given and the tenant has local changes; a non-empty id
			// skips the sync even if local changes exist.
			previewSynchroniseTask.setAction(PREVIEW_SYNC_COMPLETED);
			previewSynchroniseTask.execute(getParentFragmentManager());
		} else {
			previewDocumentAfterSuccesfulSync(documentId);
		}
	}
	
	protected void previewDocumentAfterSuccesfulSync(String documentId) {
		// Replaces the shared static task; its completion comes back as a DocumentDownloadedEvent
		// handled by onDocumentDownloaded.
		previewDocumentTask = new PreviewDocumentTask(documentId);
		previewDocumentTask.setMessage(getString(R.string.progress_retreiving_document));
		previewDocumentTask.execute(getParentFragmentManager());
	}

	/**
	 * Opens the downloaded document in a viewer app; the file is deleted once the viewer returns.
	 */
	protected void displayDocument(Uri fileUri) {
		if (getActivity() != null && fileUri != null) {
			// Stored before launching so the result callback, or a restored instance, knows which
			// file to delete.
			fileUriToDelete = fileUri;
			Intent intent = IntentHelper.createViewIntent(getActivity(), fileUriToDelete);
			try {
				previewDocumentActivityResultLauncher.launch(intent);
			} catch (ActivityNotFoundException e) {
				// With no app able to open the file, it is deleted at once and the user is asked
				// to install a viewer.
				StorageHelper.deleteFile(getActivity(), fileUriToDelete);
				DialogHelper.displayMessage(this, getString(R.string.message_no_pdf_view_application_found),
						getString(R.string.message_please_install_an_app_to_view_pdf_files));
			}
		}
	}
	
	@Override
	public void attachPicture(Uri pictureToAttachUri, String encodedPicture, boolean useSystemCamera, boolean useSystemCameraForDocument,
			boolean fromLibrary, boolean fromArchive, boolean is360Camera, boolean uriInMediaStore) {
		// Only pictures not already in MediaStore are handled: 360 camera images are offered to
		// the gallery first, then the cached file is scheduled for deletion.
		if (!uriInMediaStore) {
			if (is360Camera) {
				addToGalleryIfAllowed(pictureToAttachUri);
			}
			removedCachedImage(pictureToAttachUri);
		}
	}

	public void addToGalleryIfAllowed(Uri imageUri) {
		if (getActivity() != null) {
			// Below API 33 the Uri is kept and the write permission requested, and the permission
			// callback adds it; from API 33 a non-null Uri is added straight away.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
				this.imageUriToAddToGallery = imageUri;
				writeExternalStoragePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			// from API 33 the write permission is not requested
			else if (imageUri != null) {
				GalleryHelper.addToGalleryAsync(getActivity(), imageUri);
			}
		}
	}

	/* make sure we don't have a zillion cached images sitting around */
	protected void removedCachedImage(final Uri imageUri) {
		// Falls back to the application context; when both are null the method returns without
		// scheduling anything.
		Context context = getActivity() != null ? getActivity() : WelriZaApplication.getAppContextCanBeNull();
		if (context == null) {
			return;
		}
		// The Handler posts to the calling thread's looper; the delete runs 30000 ms (30 s) later
		// and uses whatever getActivity() returns at that time.
		final Handler handler=new Handler();
		Runnable runnable=new Runnable() {
			@Override
			public void run() {
				StorageHelper.deleteFile(getActivity(), imageUri);
			}
		};
		handler.postDelayed(runnable, 30000);
	}
	
	public void writeExternalStoragePermissionGranted() {
		// Also covers a null Uri that addToGalleryIfAllowed stored before requesting the
		// permission.
		if (getActivity() != null && imageUriToAddToGallery != null) {
			GalleryHelper.addToGalleryAsync(getActivity(), imageUriToAddToGallery);
		}
	}

	public void writeExternalStoragePermissionDenied() {
		if (getActivity() == null){
			return;
		}
		DialogHelperOld.displayMessage(getActivity(), getString(R.string.title_access_denied),
				getString(R.string.message_image_could_not_be_added_to_device));
	}

	/**
	 * Registered in a field initializer, so during construction and before onCreate, which the
	 * launcher API allows; true routes to the granted handler and false to the denied one.
	 */
	private final ActivityResultLauncher<String> writeExternalStoragePermissionLauncher = registerForActivityResult(
			new ActivityResultContracts.RequestPermission(),
			isGranted -> {
				if (isGranted) {
					writeExternalStoragePermissionGranted();
				}
				else {
					writeExternalStoragePermissionDenied();
				}
			});
}
