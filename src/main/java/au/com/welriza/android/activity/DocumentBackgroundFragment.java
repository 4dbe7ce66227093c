/*
 * Shows the tenant's document background image and lets the user change its transparency, upload a
 * new image, pick one from a category screen, remove it or preview a document with it. An upload
 * runs as a confirm dialog, then a media permission request, then the image chooser; the chooser
 * result is checked and shown in a confirm-use dialog, and attachPicture starts the upload task.
 * Removal runs through its own confirm dialog into a remove task. load() rebuilds the views and
 * the options menu from the stored Tenant on resume and on every matching entity change event.
 * transparencyChangedTimestamp keeps those reloads from overwriting a seek bar position the user
 * is still adjusting.
 */
package au.com.welriza.android.activity;

import android.Manifest;
import android.app.Activity;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.dialog.ConfirmUseDocumentBackgroundDialog;
import au.com.welriza.android.activity.task.ImageAttachable;
import au.com.welriza.android.activity.task.RemoveDocumentBackgroundTask;
import au.com.welriza.android.activity.task.UploadDocumentBackgroundTask;
import au.com.welriza.android.event.EntityChangedEvent;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.model.DocumentBackgroundImage;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.util.DialogHelperOld;
import au.com.welriza.android.util.IntentHelper;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.SSComparer;
import au.com.welriza.android.util.TenantHelper;
import au.com.welriza.android.util.bitmap.BitmapCache;
import au.com.welriza.android.util.bitmap.BitmapUtils;
import au.com.welriza.android.util.dialog.SSConfirmDialogFragment;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DocumentBackgroundFragment extends DocumentPreviewFragment implements Editable, ImageAttachable {

    // Form fields
    protected Menu menu;
    protected TextView documentBackgroundNotFoundTextView;
    protected View imageForm;
    protected ImageView imageView;
    protected View transparencyForm;
    protected TextView transparencyPercent;
    protected SeekBar transparencyBar;
    protected Button uploadDocumentBackgroundButton;
    protected Button selectDocumentBackgroundButton;
    protected Button removeDocumentBackgroundButton;
    protected Button previewButton;

    // Upload image
    public ActivityResultLauncher<Intent> uploadBackgroundActivityResultLauncher;
    protected Uri imageUri;

    // Dialogs
    protected ConfirmUploadDocumentBackgroundDialog confirmUploadDocumentBackgroundDialog;
    protected ConfirmUseDocumentBackgroundDialog confirmUseDocumentBackgroundDialog;
    protected ConfirmRemoveDocumentBackgroundDialog confirmRemoveDocumentBackgroundDialog;

    /**
     * Zero means the user has no drag pending; otherwise it holds the millis when the user last
     * began dragging the seek bar. While it is non-zero, load() leaves the seek bar, percent text
     * and image alpha as the user set them.
     */
    protected long transparencyChangedTimestamp = 0l;

    // Tasks
    protected static UploadDocumentBackgroundTask uploadDocumentBackgroundTask;
    protected static RemoveDocumentBackgroundTask removeDocumentBackgroundTask;

    public static class ConfirmUploadDocumentBackgroundDialog extends SSConfirmDialogFragment
    {
        @Override
        protected void onPositiveClick()
        {
            // Relies on setTarget(this) having been called; confirmUploadDocumentBackground does
            // this, and onResume does it again for the recreated fragment.
            DocumentBackgroundFragment fragment = (DocumentBackgroundFragment) getTargetFragment();
            fragment.uploadDocumentBackground();

            super.onPositiveClick();
        }
    }

    public static class ConfirmRemoveDocumentBackgroundDialog extends SSConfirmDialogFragment
    {
        @Override
        protected void onPositiveClick()
        {
            // Same target contract as the upload dialog; a confirmed removal starts the static
            // remove task.
            DocumentBackgroundFragment fragment = (DocumentBackgroundFragment) getTargetFragment();
            fragment.removeDocumentBackground();

            super.onPositiveClick();
        }
    }

    /**
     * Only delivered between onResume and onPause, because the fragment registers with the event
     * bus only for that span.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEntityChanged(EntityChangedEvent e)
    {
        if (getActivity() == null || getActivity().isFinishing())
            return;

        Tenant tenant = Tenant.getTenant(getActivity());
        if (tenant == null)
            return;

        // Changes to other entities are ignored; only the current tenant's own record triggers a
        // reload.
        if (e.getEntityId().equals(tenant.getId()))
        {
            if (e.getLocalChange())
            {
                // A local change clears the drag shield once the drag began more than 3 s ago.
                // Example: drag starts at t=10000; an event at 12000 gives 2000, so the shield
                // stays and load() keeps the slider; an event at 14000 gives 4000 and clears it,
                // so load() resets the slider from the tenant.
                if (transparencyChangedTimestamp > 0 && ((System.currentTimeMillis() - transparencyChangedTimestamp) > 3000))
                    transparencyChangedTimestamp = 0;
            }
            else
            {
                // Changes arriving from elsewhere get a longer 15 s grace period before the user's
                // slider position is given up.
                if (transparencyChangedTimestamp > 0 && ((System.currentTimeMillis() - transparencyChangedTimestamp) > 15000))
                    transparencyChangedTimestamp = 0;
            }

            // Reloads in every case; whether the slider is reset depends only on whether the
            // timestamp was cleared above.
            load();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Registered during creation, as the activity result API requires, and before
        // super.onCreate.
        uploadBackgroundActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result)
                    {
                        // There are no request codes
                        if (getActivity() == null || getActivity().isFinishing())
                            return;

                        if (result.getResultCode() != Activity.RESULT_OK)
                        {
                            // Cancelled or failed: drop the camera output uri so a later result
                            // cannot reuse it.
                            imageUri = null;
                            return;
                        }

                        // A returned uri means a gallery pick, otherwise the camera wrote to imageUri
                        Uri bitmapUri = null;
                        if (result.getData() != null)
                            bitmapUri = result.getData().getData();

                        // The image is treated as from the gallery unless the chooser returned no
                        // data uri and the camera uri stored before launch has to be used.
                        boolean isGallery = true;
                        if (bitmapUri == null)
                        {
                            bitmapUri = imageUri;
                            isGallery = false;
                        }

                        // Neither a returned uri nor a stored camera uri exists, so there is
                        // nothing to load.
                        if (bitmapUri == null)
                        {
                            DialogHelperOld.displayMessage(getActivity(), getString(R.string.message_failed_to_load_picture));
                            return;
                        }

                        if (!BitmapUtils.validateImage(getActivity(), bitmapUri))
                        {
                            DialogHelperOld.displayMessage(getActivity(), getString(R.string.message_failed_to_load_picture));
                            return;
                        }

                        // The chosen image is only used after the user confirms it in the preview
                        // dialog.
                        confirmUseDocumentBackground(bitmapUri, isGallery);
                    }
                });

        super.onCreate(savedInstanceState);
    }

    /**
     * Registered as a field initializer, so it exists before the fragment is created. Both
     * outcomes continue the upload; the grant only decides whether the camera is offered.
     */
    private final ActivityResultLauncher<String> readMediaFilesPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
                @Override
                public void onActivityResult(Boolean isAllowed) {
                    if (isAllowed)
                        readExternalMediaFilesPermissionGranted();
                    else
                        readExternalMediaFilesPermissionDenied();
                }
            });

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.document_background_menu, menu);
        // Kept so load() can refresh item visibility later through updateOptionsMenu.
        this.menu = menu;

        super.onCreateOptionsMenu(menu, inflater);

        updateOptionsMenu();
    }

    protected void updateOptionsMenu()
    {
        if (menu == null)
            return;

        Tenant tenant = Tenant.getTenant(getActivity());
        if (tenant == null)
            return;

        MenuItem saveMenuItem = menu.findItem(R.id.menu_save);
        MenuItem previewMenuItem = menu.findItem(R.id.menu_preview);
        MenuItem removeDocumentBackgroundMenuItem = menu.findItem(R.id.menu_remove_background);
        MenuItem uploadDocumenBackgroundMenuItem = menu.findItem(R.id.menu_upload_background);
        MenuItem selectDocumenBackgroundMenuItem = menu.findItem(R.id.menu_select_background);

        // Save, preview and remove only make sense once the tenant has a background image.
        if (tenant.getDocumentBackgroundImage() == null)
        {
            if (saveMenuItem != null)
                saveMenuItem.setVisible(false);

            if (previewMenuItem != null)
                previewMenuItem.setVisible(false);

            if (removeDocumentBackgroundMenuItem != null)
                removeDocumentBackgroundMenuItem.setVisible(false);
        }
        else
        {
            if (saveMenuItem != null)
                saveMenuItem.setVisible(true);

            if (previewMenuItem != null)
                previewMenuItem.setVisible(true);

            if (removeDocumentBackgroundMenuItem != null)
                removeDocumentBackgroundMenuItem.setVisible(true);
        }

        // Demo company can't change the background
        if (tenant.getIsDemoCompany())
        {
            // Runs after the image check and overrides it, so a demo company never sees save,
            // remove, upload or select; preview keeps the visibility set above.
            if (saveMenuItem != null)
                saveMenuItem.setVisible(false);

            if (removeDocumentBackgroundMenuItem != null)
                removeDocumentBackgroundMenuItem.setVisible(false);

            if (uploadDocumenBackgroundMenuItem != null)
                uploadDocumenBackgroundMenuItem.setVisible(false);

            if (selectDocumenBackgroundMenuItem != null)
                selectDocumenBackgroundMenuItem.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        int id = item.getItemId();
        // Upload and remove go through a confirmation dialog first; select opens its screen
        // straight away.
        if (id == R.id.menu_save)
        {
            performSave();
            return true;
        }
        else if (id == R.id.menu_preview)
        {
            previewDocument();
            return true;
        }
        else if (id == R.id.menu_upload_background)
        {
            confirmUploadDocumentBackground();
            return true;
        }
        else if (id == R.id.menu_select_background)
        {
            selectDocumentBackground();
            return true;
        }
        else if (id == R.id.menu_remove_background)
        {
            confirmRemoveDocumentBackground();
            return true;
        }
        else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // Stops entity change delivery while paused, matching the register call in onResume.
        EventHelper.unregister(this);

        super.onPause();
    }

    @Override
    public void onResume()
    {
        EventHelper.register(this);

        // Dialogs can outlive the fragment instance, so each one is pointed back at the current
        // instance before the user can confirm it.
        if (confirmUploadDocumentBackgroundDialog != null)
            confirmUploadDocumentBackgroundDialog.setTarget(this);

        if (confirmUseDocumentBackgroundDialog != null)
            confirmUseDocumentBackgroundDialog.setTarget(this);

        if (confirmRemoveDocumentBackgroundDialog != null)
            confirmRemoveDocumentBackgroundDialog.setTarget(this);

        // Attach to in-progress tasks
        if (uploadDocumentBackgroundTask != null)
            uploadDocumentBackgroundTask.setFragmentManager(getParentFragmentManager());

        if (removeDocumentBackgroundTask != null)
            removeDocumentBackgroundTask.setFragmentManager(getParentFragmentManager());

        // Also covers the return from the select-background screen, which is started without
        // expecting a result.
        load();

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saved so a drag shield survives recreation; onCreateView reads it back.
        outState.putLong("transparencyChangedTimestamp", transparencyChangedTimestamp);

        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        View rootView = inflater.inflate(R.layout.document_background, container, false);

        TextView documentBackgroundInfoText = (TextView) rootView.findViewById(R.id.document_background_info_text);
        // The info text is formatted with the server taken from preferences.
        documentBackgroundInfoText.setText(
                getString(R.string.document_background_info_text, PreferenceHelper.instance().getServer(getActivity())));

        TextView demoCompanyEditInfoView = (TextView) rootView.findViewById(R.id.demo_company_edit_info);
        // The note explaining that a demo company can't edit is shown only for the demo company.
        if (TenantHelper.isDemoCompany(getActivity()))
            demoCompanyEditInfoView.setVisibility(View.VISIBLE);
        else
            demoCompanyEditInfoView.setVisibility(View.GONE);

        documentBackgroundNotFoundTextView = (TextView) rootView.findViewById(R.id.document_background_not_found_text);
        imageForm = rootView.findViewById(R.id.document_background_image_form);
        imageView = (ImageView) rootView.findViewById(R.id.document_background_image);
        transparencyForm = rootView.findViewById(R.id.transparency_bar_form);
        transparencyPercent = (TextView) rootView.findViewById(R.id.transparency_percent);
        transparencyBar = (SeekBar) rootView.findViewById(R.id.transparency_bar);
        uploadDocumentBackgroundButton = (Button) rootView.findViewById(R.id.upload_document_background_button);
        selectDocumentBackgroundButton = (Button) rootView.findViewById(R.id.select_document_background_button);
        removeDocumentBackgroundButton = (Button) rootView.findViewById(R.id.remove_document_background_button);
        previewButton = (Button) rootView.findViewById(R.id.preview_button);

        if (savedInstanceState != null)
        {
            // Restores the drag shield written in onSaveInstanceState.
            transparencyChangedTimestamp = savedInstanceState.getLong("transparencyChangedTimestamp");
        }

        return rootView;
    }

    @Override
    public int getActionBarTitleResource()
    {
        return R.string.title_activity_document_background;
    }

    protected void load()
    {
        // load() is also reached from event and resume callbacks, so it checks that the fragment
        // is attached before touching resources and views.
        if (!isAdded())
            return;

        // Edit listeners are only wired for a non-demo company; for a demo company the seek bar is
        // disabled instead.
        if (!TenantHelper.isDemoCompany(getActivity()))
        {
            uploadDocumentBackgroundButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    confirmUploadDocumentBackground();
                }
            });
            selectDocumentBackgroundButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    selectDocumentBackground();
                }
            });
            removeDocumentBackgroundButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    confirmRemoveDocumentBackground();
                }
            });
            transparencyBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                    // Marks the start of a user drag so reloads leave the slider alone until the
                    // timeout or a save clears the mark.
                    transparencyChangedTimestamp = System.currentTimeMillis();
                }

                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                // Also fires for the programmatic setProgress in load(), which keeps the text and
                // alpha in step with the stored value.
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    transparencyPercent.setText(progress + "%");
                    imageView.setAlpha(getAlphaFromTransparency(progress));
                }
            });
        }
        else
        {
            transparencyBar.setEnabled(false);
        }

        previewButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                previewDocument();
            }
        });

        Tenant tenant = Tenant.getTenant(getActivity());
        DocumentBackgroundImage documentBackgroundImage = null;
        if (tenant != null)
        {
            documentBackgroundImage = tenant.getDocumentBackgroundImage();
        }

        if (documentBackgroundImage != null)
        {
            BitmapCache.instance().loadBitmap(documentBackgroundImage, imageView, 400, 560, true);

            imageForm.setVisibility(View.VISIBLE);

            // With no user drag pending, show the stored opacity and transparency.
            if (transparencyChangedTimestamp == 0)
            {
                imageView.setAlpha(documentBackgroundImage.getOpacity().floatValue());

                transparencyBar.setProgress(documentBackgroundImage.getTransparency().intValue());
                transparencyPercent.setText(documentBackgroundImage.getTransparency() + "%");
            }

            // The transparency controls appear only when the tenant allows the transparency to be
            // changed; otherwise anyChanges sees a hidden bar and reports nothing.
            if (tenant != null && tenant.getDocumentBackgroundTransparencyChangeAllowed())
                transparencyForm.setVisibility(View.VISIBLE);
            else
                transparencyForm.setVisibility(View.GONE);

            removeDocumentBackgroundButton.setVisibility(View.VISIBLE);
            previewButton.setVisibility(View.VISIBLE);
            documentBackgroundNotFoundTextView.setVisibility(View.GONE);

            uploadDocumentBackgroundButton.setText(
                    getResources().getString(R.string.action_upload_new_document_background));
            selectDocumentBackgroundButton.setText(
                    getResources().getString(R.string.action_select_document_background));
        }
        else
        {
            // Clears any earlier bitmap and resets alpha so the empty state shows nothing stale.
            imageView.setImageResource(android.R.color.transparent);
            imageView.setAlpha(1f);
            imageForm.setVisibility(View.GONE);
            transparencyForm.setVisibility(View.GONE);
            removeDocumentBackgroundButton.setVisibility(View.GONE);
            previewButton.setVisibility(View.GONE);
            documentBackgroundNotFoundTextView.setVisibility(View.VISIBLE);

            uploadDocumentBackgroundButton.setText(
                    getResources().getString(R.string.action_upload_new_document_background_long));
            selectDocumentBackgroundButton.setText(
                    getResources().getString(R.string.action_select_document_background_long));
        }

        updateOptionsMenu();
    }

    /**
     * Converts a transparency percentage to a view alpha: (100 - transparency) / 100, rounded
     * half-even to two places. Example: 35 gives 65 / 100 = 0.65, 0 gives 1.00 and 100 gives 0.
     */
    protected float getAlphaFromTransparency(int transparency)
    {
        BigDecimal transparencyPercentBigDecimal = new BigDecimal(transparency);
        BigDecimal oneHundredPercentBigDecimal = new BigDecimal("100");
        BigDecimal alpha = oneHundredPercentBigDecimal.subtract(transparencyPercentBigDecimal).divide(oneHundredPercentBigDecimal,
                2, RoundingMode.HALF_EVEN);

        return alpha.floatValue();
    }

    /**
     * Writes the seek bar value into the stored tenant only when it differs. The first flag clears
     * the drag shield; the second triggers a sync after the write.
     */
    protected void applyChanges(boolean includeTransparencyChangeReset, boolean syncAfterSave)
    {
        if (includeTransparencyChangeReset)
            transparencyChangedTimestamp = 0;

        if (anyChanges())
        {
            Tenant tenant = Tenant.getTenant(getActivity());
            if (tenant != null)
                tenant.setDocumentBackgroundTransparency(transparencyBar.getProgress());

            Tenant.updateOrAdd(getActivity(), tenant);

            if (syncAfterSave)
                performSync();
        }
    }

    @Override
    public boolean anyChanges()
    {
        Tenant tenant = Tenant.getTenant(getActivity());
        if (tenant == null)
            return false;

        // A hidden or missing seek bar never counts as a change, so a value the user cannot see is
        // never saved.
        if (transparencyBar == null || transparencyBar.isShown() == false)
        {
            return false;
        }

        return (SSComparer.isNotEqual(tenant.getDocumentBackgroundTransparency(), transparencyBar.getProgress()));
    }

    protected void performSave()
    {
        // Clears the shield, stores and syncs, then reports RESULT_OK and closes the activity.
        applyChanges(true, true);

        Intent resultIntent = new Intent();
        getActivity().setResult(Activity.RESULT_OK, resultIntent);

        getActivity().finish();
    }

    public void uploadDocumentBackground()
    {
        if (getActivity() == null)
            return;

        int sdkVersion = Build.VERSION.SDK_INT;

        // API 33 and later use the image-specific media permission; older versions ask for
        // external storage read access. Either answer arrives in readMediaFilesPermissionLauncher.
        if (sdkVersion >= 33)
        {
            readMediaFilesPermissionLauncher.launch(Manifest.permission.READ_MEDIA_IMAGES);
        }
        else
        {
            readMediaFilesPermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    public void uploadDocumentBackgroundAfterAllowed(boolean permissionGranted)
    {
        if (getActivity() == null)
            return;

        // The permission result is passed on as the flag that allows the camera option in the
        // chooser.
        boolean hasCamera = permissionGranted;

        IntentHelper.ImageChooserIntentWrapper imageChooserIntentWrapper = IntentHelper.getImageChooserIntent(
                getActivity(), hasCamera, "WelriZa", getString(R.string.title_select_or_take_new_picture), "WelriZa");

        if (imageChooserIntentWrapper.imageUri != null)
        {
            // Stored before launch so the result callback can fall back to it when the camera
            // returns no data uri.
            imageUri = imageChooserIntentWrapper.imageUri;
            uploadBackgroundActivityResultLauncher.launch(imageChooserIntentWrapper.intent);
        }
        else
        {
            // The chooser could not provide an output uri, so the user only gets a short toast and
            // nothing is launched.
            if (getActivity() == null || getActivity().isFinishing())
                return;

            // Just display failed to add picture toast
            Toast.makeText(getActivity(), R.string.message_unable_to_add_picture, Toast.LENGTH_SHORT).show();
        }
    }

    public void readExternalMediaFilesPermissionGranted()
    {
        if (getActivity() == null)
            return;

        uploadDocumentBackgroundAfterAllowed(true);
    }

    public void readExternalMediaFilesPermissionDenied()
    {
        if (getActivity() == null)
            return;

        uploadDocumentBackgroundAfterAllowed(false);
    }

    public void selectDocumentBackground()
    {
        Intent intent = new Intent();
        // Started without a result callback; the new state is picked up by load() in onResume when
        // the user comes back.
        intent.setClass(getActivity(), SelectDocumentBackgroundCategoryActivity.class);

        startActivity(intent);
    }

    public void removeDocumentBackground()
    {
        // Kept in the static field so onResume can reattach it after the fragment is recreated.
        removeDocumentBackgroundTask = new RemoveDocumentBackgroundTask();
        removeDocumentBackgroundTask.setMessage(getString(R.string.progress_removing_document_background));
        removeDocumentBackgroundTask.execute(getParentFragmentManager());
    }

    @Override
    protected void previewDocument()
    {
        if (getActivity() == null)
            return;

        // Stores the current slider value without clearing the shield and without syncing, so the
        // preview reflects what the user sees.
        applyChanges(false, false);

        previewDocument(null);
    }

    protected void confirmUploadDocumentBackground()
    {
        if (getActivity() == null || getActivity().isFinishing())
            return;

        confirmUploadDocumentBackgroundDialog = new ConfirmUploadDocumentBackgroundDialog();
        confirmUploadDocumentBackgroundDialog.setTarget(this);
        confirmUploadDocumentBackgroundDialog.setTitle(getString(R.string.title_confirm_upload_document_background));
        confirmUploadDocumentBackgroundDialog.setMessage(getString(R.string.message_confirm_upload_document_background));
        confirmUploadDocumentBackgroundDialog.show(getParentFragmentManager());
    }

    protected void confirmUseDocumentBackground(Uri bitmapUri, boolean isGallery)
    {
        if (getActivity() == null || getActivity().isFinishing())
            return;

        // The dialog carries the image uri and its gallery flag, and is re-targeted in onResume if
        // the fragment is recreated.
        confirmUseDocumentBackgroundDialog = new ConfirmUseDocumentBackgroundDialog();
        confirmUseDocumentBackgroundDialog.setTarget(this);
        confirmUseDocumentBackgroundDialog.setTitle(getString(R.string.title_confirm_use_document_background));
        confirmUseDocumentBackgroundDialog.setPositiveText(getString(R.string.action_ok));
        confirmUseDocumentBackgroundDialog.setImageUri(bitmapUri);
        confirmUseDocumentBackgroundDialog.setGalleryImage(isGallery);
        confirmUseDocumentBackgroundDialog.show(getParentFragmentManager());
    }

    protected void confirmRemoveDocumentBackground()
    {
        if (getActivity() == null || getActivity().isFinishing())
            return;

        confirmRemoveDocumentBackgroundDialog = new ConfirmRemoveDocumentBackgroundDialog();
        confirmRemoveDocumentBackgroundDialog.setTarget(this);
        confirmRemoveDocumentBackgroundDialog.setTitle(getString(R.string.title_confirm_remove_document_background));
        confirmRemoveDocumentBackgroundDialog.setPositiveText(getString(R.string.action_remove_document_background));
        confirmRemoveDocumentBackgroundDialog.show(getParentFragmentManager());
    }

    @Override
    public void addPicture()
    {
        uploadDocumentBackground();
    }

    @Override
    public void attachPicture(Uri uri, String type, boolean resize, boolean compress, boolean remove, boolean showCropping, boolean isHorizontal, boolean useOriginal)
    {
        // Only the uri is handed to the upload task; the other flags are passed on to the
        // superclass call alone.
        uploadDocumentBackgroundTask = new UploadDocumentBackgroundTask();
        uploadDocumentBackgroundTask.setMessage(getString(R.string.progress_uploading_document_background));
        uploadDocumentBackgroundTask.setImageUri(uri);
        uploadDocumentBackgroundTask.execute(getParentFragmentManager());

        super.attachPicture(uri, type, resize, compress, remove, showCropping, isHorizontal, useOriginal);
    }
}
