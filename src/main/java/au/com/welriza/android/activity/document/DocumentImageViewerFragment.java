/*
 * Shows a document's attached images in a swipeable pager and lets the user add, edit, open
 * externally and delete them. The outer fragment resolves the document from its arguments (class
 * name and id) and builds a PagerAdapter over the document's sorted image ids. Each PageFragment
 * reads one Image from the database and renders its bitmap, text and flags. Event-bus callbacks
 * for syncs, entity changes and edit requests drive reloads, and a page asks its host to edit by
 * posting an ImageEditRequestEvent that the host acts on only for its current page. Adding runs
 * through a media-read permission request, an image chooser launcher, a confirm dialog and
 * AttachImageTask, after which positionOnLast makes the next reload jump to the last page.
 */
package au.com.welriza.android.activity.document;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.activity.PopupActivity;
import au.com.welriza.android.activity.WelriZaFragment;
import au.com.welriza.android.activity.dialog.ConfirmUseImageDialog;
import au.com.welriza.android.activity.dialog.DocumentReopener;
import au.com.welriza.android.activity.document.invoice.InvoiceImageEditActivity;
import au.com.welriza.android.activity.document.quote.QuoteImageEditActivity;
import au.com.welriza.android.activity.task.AttachImageTask;
import au.com.welriza.android.activity.task.ImageAttachable;
import au.com.welriza.android.event.EntityChangedEvent;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.ImageEditRequestEvent;
import au.com.welriza.android.event.SyncCompletedEvent;
import au.com.welriza.android.model.Document;
import au.com.welriza.android.model.DocumentStandardAttachment;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Image;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.Quote;
import au.com.welriza.android.util.DialogHelperOld;
import au.com.welriza.android.util.GalleryHelper;
import au.com.welriza.android.util.IntentHelper;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.SettingsHelper;
import au.com.welriza.android.util.StorageHelper;
import au.com.welriza.android.util.bitmap.BitmapCache;
import au.com.welriza.android.util.bitmap.BitmapUtils;
import au.com.welriza.android.util.dialog.DialogHelper;
import au.com.welriza.android.util.dialog.SSConfirmDialogFragment;
import au.com.welriza.android.util.dialog.SSInfoDialogFragment;

import com.google.android.material.tabs.TabLayout;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DocumentImageViewerFragment extends WelriZaFragment implements ImageAttachable, DocumentReopener
{
    /**
     * Argument key for the id of the image to show first; onCreateView looks it up in the sorted
     * id list and scrolls there only when it is found.
     */
    public static final String IMAGE_ID_START = "imageIdStart";

    /**
     * Entity class resolved from the "documentClassName" argument; it selects the edit activity
     * and the type code from getDocumentType (1 quote, 2 invoice, -1 anything else or unset).
     */
    protected Class     documentClazz;
    protected String    documentId;
    /**
     * Lazily loaded copy of the document; setDocumentId clears it so that getDocument reads it
     * from the database again.
     */
    protected Document  document;
    protected PagerAdapter pagerAdapter;
    /**
     * The document's image ids in page order; loadInternal replaces it on every reload and hands
     * the same list to pagerAdapter.
     */
    protected List<String> imageIds;
    /**
     * Camera output URI prepared by the image chooser. It is used as the picked image when the
     * chooser result carries no data, and it survives recreation through onSaveInstanceState.
     */
    protected Uri       imageUri;

    protected Menu      menu;

    /**
     * Set when an attach starts so that the next loadInternal moves to the last page, where the
     * new image is expected, and is cleared there.
     */
    protected boolean positionOnLast = false;
    /**
     * True between onPause and onResume; onEntityChanged uses it to choose between a quiet finish
     * or reload and the deleted-document dialog.
     */
    protected boolean isPaused = false;
    protected ViewPager  viewPager;

    protected static final String ADD_IMAGE_LAUNCHER = "ADD_IMAGE_LAUNCHER";
    protected static final int ADD_IMAGE_REQUEST_CODE = 195;
    protected static final String VIEW_IMAGE_LAUNCHER = "VIEW_IMAGE_LAUNCHER";

    /**
     * Result launchers keyed by ADD_IMAGE_LAUNCHER or VIEW_IMAGE_LAUNCHER, filled in onCreate;
     * reopen can launch an intent through either of them by key.
     */
    protected Map<String, ActivityResultLauncher<Intent>> launcherMap = new HashMap<String, ActivityResultLauncher<Intent>>();

    /**
     * Static, so onCreate of a recreated instance can hand the running task the new parent
     * fragment manager.
     */
    protected static AttachImageTask attachImageTask;

    protected ConfirmDeleteDialog confirmDeleteDialog;
    protected ConfirmUseImageDialog confirmUseImageDialog;
    protected ImageDeletedDuringDisplayDialog imageDeletedDuringDisplayDialog;
    protected DocumentDeletedDuringDisplayDialog documentDeletedDuringDisplayDialog;

    /**
     * Temporary cache copy written by viewFile, deleted by the view launcher's callback when the
     * viewer returns.
     */
    protected Uri fileUriToDelete;

    /**
     * URI parked while the write-storage permission is requested on older platforms;
     * writeExternalStoragePermissionGranted reads it.
     */
    protected Uri imageUriToAddToGallery;

    /**
     * Runs on the main thread after each sync. It reloads only when the sync reports image, quote
     * or invoice changes, and it passes false so that load first checks whether the image on
     * screen still exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncCompleted(SyncCompletedEvent event)
    {
        if (getActivity() != null && !getActivity().isFinishing())
        {
            Set<String> entityClassNames = new HashSet<String>();
            entityClassNames.add("SyncImagesChanged");
            entityClassNames.add("SyncQuotesChanged");
            entityClassNames.add("SyncInvoicesChanged");

            if (event.hasAnyChange(entityClassNames))
            {
                load(false);
            }
        }
    }

    /**
     * Reacts only to changes of this fragment's own document, matched by class and id. Any change
     * other than a delete reloads, and load skips the existing-image check when the change was
     * local.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEntityChanged(EntityChangedEvent event)
    {
        if (getActivity() != null && !getActivity().isFinishing() &&
                getDocument() != null &&
                event.getEntityClassName() != null &&
                event.getEntityId() != null &&
                event.isEntityClass(getDocumentClass()) &&
                event.getEntityId().equals(getDocument().getId()))
        {
            if (event.isDeleted())
            {
                // Clearing the id also drops the cached document, so getDocument returns null
                // afterwards and loadInternal returns without changing the pager.
                setDocumentId(null);

                if (isPaused)
                {
                    // In the background a popup host simply closes; any other host reloads, which
                    // finds no document and leaves the pager as it is.
                    if (getActivity() instanceof PopupActivity)
                    {
                        getActivity().finish();
                    }
                    else
                    {
                        load(event.getLocalChange());
                    }
                }
                else
                {
                    // While the fragment is on screen the user gets a non-cancelable dialog
                    // instead of a silent change.
                    documentDeletedDuringDisplay();
                }
            }
            else
            {
                load(event.getLocalChange());
            }
        }
    }

    /**
     * Pages post this event when their file name, comment or options area is tapped. Several pages
     * exist at once, so edit starts only when the requested id matches the page now shown,
     * compared ignoring case.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onImageEditRequest(ImageEditRequestEvent event)
    {
        if (getActivity() != null && !getActivity().isFinishing() &&
                getDocument() != null)
        {
            String imageId = event.getImageId();

            if (!SSUtil.empty(imageId))
            {
                String currentImageId = pagerAdapter.getImageIdForPosition(viewPager.getCurrentItem());

                if (currentImageId != null &&
                        !SSUtil.empty(imageId) &&
                        currentImageId.equalsIgnoreCase(imageId))
                {
                    edit();
                }
            }
        }
    }

    /**
     * Returns the cached document or, on first use after setDocumentId, loads it by class and id.
     * It returns null when no id is set or the lookup finds nothing, and callers throughout check
     * for that.
     */
    public Document getDocument()
    {
        if (document != null)
        {
            return document;
        }

        if (getDocumentId() != null)
        {
            document = (Document) DomainDBEntity.getEntityForId(getActivity(), getDocumentClass(), getDocumentId());
        }

        return document;
    }

    public String getDocumentId()
    {
        return this.documentId;
    }

    public void setDocumentId(String documentId)
    {
        document = null; //get from db again next time it is required

        this.documentId = documentId;
    }
    
    public Class getDocumentClass()
    {
        return documentClazz;
    }

    public void setDocumentClass(Class documentClazz)
    {
        this.documentClazz = documentClazz;
    }

    /**
     * Stops event delivery before showing the dialog, so later sync or change events cannot reload
     * into the deleted document. The dialog's button finishes the activity.
     */
    protected void documentDeletedDuringDisplay()
    {
        EventHelper.unregister(this);

        if (getActivity() != null && !getActivity().isFinishing())
        {
            String message = getString(R.string.message_entity_was_deleted_during_display_finish_activity);
            documentDeletedDuringDisplayDialog = new DocumentDeletedDuringDisplayDialog();
            documentDeletedDuringDisplayDialog.setTarget(this);
            documentDeletedDuringDisplayDialog.setMessage(message);
            documentDeletedDuringDisplayDialog.setCancelable(false);
            documentDeletedDuringDisplayDialog.show(getParentFragmentManager());
        }
    }

    /**
     * Same pattern for the image on screen: events stop, and the dialog's button calls
     * loadInternal to rebuild the pager from the images that remain.
     */
    protected void imageDeletedDuringDisplay()
    {
        EventHelper.unregister(this);

        if (getActivity() != null && !getActivity().isFinishing())
        {
            String message = getString(R.string.message_image_was_deleted_during_display);
            imageDeletedDuringDisplayDialog = new ImageDeletedDuringDisplayDialog();
            imageDeletedDuringDisplayDialog.setTarget(this);
            imageDeletedDuringDisplayDialog.setMessage(message);
            imageDeletedDuringDisplayDialog.setCancelable(false);
            imageDeletedDuringDisplayDialog.show(getParentFragmentManager());
        }
    }

    /**
     * The positive button of ConfirmDeleteDialog calls delete on this fragment, which acts on
     * whichever page is current at that moment.
     */
    protected void confirmDelete()
    {
        if (getActivity() != null && !getActivity().isFinishing())
        {
            confirmDeleteDialog = new ConfirmDeleteDialog();
            confirmDeleteDialog.setTarget(this);
            confirmDeleteDialog.setTitle(getString(R.string.message_confirm_delete_document_image));
            confirmDeleteDialog.show(getParentFragmentManager());
        }
    }

    //1 = quote, 2 = invoice, -1 = unknown
    protected int getDocumentType()
    {
        // Compares class objects by identity, so a subclass of Quote or Invoice falls through to
        // -1.
        if (getDocumentClass() == Quote.class)
        {
            return 1;
        }
        else if (getDocumentClass() == Invoice.class)
        {
            return 2;
        }

        return -1;
    }

    /**
     * Re-points any dialog references this instance holds and the static attach task at the
     * current instance. It then reads the document class and id from the arguments and registers
     * both result launchers. Registration happens before super.onCreate because
     * registerForActivityResult must be called before the fragment is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        if (documentDeletedDuringDisplayDialog != null)
        {
            documentDeletedDuringDisplayDialog.setTarget(this);
        }

        if (imageDeletedDuringDisplayDialog != null)
        {
            imageDeletedDuringDisplayDialog.setTarget(this);
        }

        if (confirmDeleteDialog != null)
        {
            confirmDeleteDialog.setTarget(this);
        }

        if (confirmUseImageDialog != null)
        {
            confirmUseImageDialog.setTarget(this);
        }

        if (attachImageTask != null)
        {
            attachImageTask.setFragmentManager(getParentFragmentManager());
        }

        if (getArguments() != null)
        {
            String className = getArguments().getString("au.com.welriza.android.documentClassName");

            // A missing or unknown class name throws and is swallowed, leaving documentClazz
            // unset; getDocumentType then gives -1 and edit falls back to
            // DocumentImageEditActivity.
            try
            {
                setDocumentClass(Class.forName(className));
            }
            catch (Exception e) {
            }

            setDocumentId(getArguments().getString("au.com.welriza.android.documentId"));
        }

        // Handles the chooser result. With RESULT_OK, data in the returned intent means an
        // existing image was picked (isGalleryUri true); otherwise the prepared camera URI is
        // used. The image must pass validation before the confirm dialog opens, and any other
        // result code forgets imageUri.
        ActivityResultLauncher<Intent> addImageLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result)
            {
                if (getActivity() != null && !getActivity().isFinishing())
                {
                    Intent intent = null;

                    if (result.getData() != null)
                    {
                        intent = result.getData();
                    }

                    Uri selectedImageUri = null;

                    if (result.getResultCode() == Activity.RESULT_OK)
                    {
                        boolean isGalleryUri = false;

                        if (intent != null && intent.getData() != null)
                        {
                            selectedImageUri = intent.getData();
                            isGalleryUri = true;
                        }

                        if (selectedImageUri == null)
                        {
                            selectedImageUri = imageUri;
                        }

                        // A gallery pick still goes ahead when the prepared camera URI was lost.
                        if (selectedImageUri == null || 
                                !BitmapUtils.validateImage(getActivity(), selectedImageUri))
                        {
                            DialogHelperOld.displayMessage(getActivity(), getString(R.string.message_failed_to_load_picture));
                            return;
                        }

                        confirmUseImage(selectedImageUri, isGalleryUri);
                    }
                    else
                    {
                        imageUri = null;
                    }
                }
            }
        });

        launcherMap.put(ADD_IMAGE_LAUNCHER, addImageLauncher);

        // Runs whenever the external viewer returns, whatever its result code, and removes the
        // temporary copy that viewFile wrote.
        ActivityResultLauncher<Intent> viewImageLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result)
                    {
                        StorageHelper.deleteFile(getActivity(), fileUriToDelete);
                        fileUriToDelete = null;
                    }
                });
        launcherMap.put(VIEW_IMAGE_LAUNCHER, viewImageLauncher);

        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the pager layout. If there is no document or its id list is null, the bare layout
     * is returned and viewPager and pagerAdapter stay null; load, loadInternal, updateOptionsMenu
     * and edit all check for that.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.document_image_pager, null);

        if (getDocument() != null)
        {
            imageIds = getDocument().getImageIdStringsSorted();
        }

        if (imageIds == null)
        {
            return view;
        }

        viewPager = (ViewPager) view.findViewById(R.id.pager);
        // Keeps every page alive (the image count minus one on each side), so existingFragments
        // can hold a fragment for each position. With a single image the value is 0, which
        // ViewPager raises to its minimum of 1.
        viewPager.setOffscreenPageLimit(imageIds.size() - 1);

        // The adapter carries the document type so that each page can decide whether to show the
        // quote-only rows.
        pagerAdapter = new PagerAdapter(getParentFragmentManager(), getDocumentType(), imageIds);
        viewPager.setAdapter(pagerAdapter);

        // Restores the camera URI saved in onSaveInstanceState, so a chooser result that arrives
        // after recreation can still fall back to the photo.
        if (savedInstanceState != null)
        {
            String savedImageUri = savedInstanceState.getString("imageUri");

            if (savedImageUri != null && savedImageUri.trim().length() > 0)
            {
                imageUri = Uri.parse(savedImageUri);
            }
        }

        if (getArguments() != null)
        {
            String startImageId = getArguments().getString(IMAGE_ID_START);

            // indexOf gives -1 for a missing or null start id, and the pager then stays on page 0.
            // For example, ids [a, b, c] with start id c give index 2.
            int index = imageIds.indexOf(startImageId);

            if (index > -1)
            {
                final int finalIndex = index;
                // The switch waits 100 ms, giving the freshly set adapter time to attach its pages
                // before the jump.
                viewPager.postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        viewPager.setCurrentItem(finalIndex); //trigger onPageSelected
                    }
                }, 100);
            }
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
                // Fires repeatedly during a swipe, so the edit item's visibility keeps following
                // the page that is current.
                updateOptionsMenu();
            }

            @Override
            public void onPageSelected(int i)
            {
                // Pages other than the first do not load in onCreateView unless they were restored
                // as visible, so selecting a page loads it here. The entry is null if that
                // position has not been instantiated yet.
                final PageFragment pageFragment = pagerAdapter.getExistingFragment(i);

                if (pageFragment != null)
                {
                    pageFragment.load();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.view_pager_indicator);
        // With the second argument true, the tabs follow adapter changes, so the indicator count
        // updates after notifyDataSetChanged.
        tabLayout.setupWithViewPager(viewPager, true);

        return view;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Only a pending camera URI is saved; everything else is rebuilt from the arguments and
        // the database.
        if (imageUri != null)
        {
            outState.putString("imageUri", imageUri.toString());
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * For a change that is not local, the image on screen may have been removed elsewhere, so it
     * is read again first. If it is gone, the deleted-image dialog appears and the reload waits
     * for its button. Local changes skip this check and reload at once.
     */
    protected void load(boolean isForLocalChange)
    {
        if (pagerAdapter == null)
        {
            return;
        }

        if (!isForLocalChange)
        {
            int currentIndex = viewPager.getCurrentItem();

            if (currentIndex >= 0)
            {
                // getImageIdForPosition returns null for a position past the end of the list, and
                // the existence check is then skipped.
                String currentImageId = pagerAdapter.getImageIdForPosition(currentIndex);

                if (currentImageId != null)
                {
                    Image image = (Image) DomainDBEntity.getEntityForId(getActivity(),
                            Image.class,
                            currentImageId);

                    if (image == null)
                    {
                        //the image being shown was deleted elsewhere
                        imageDeletedDuringDisplay();
                        return;
                    }
                }
            }
        }

        loadInternal();
    }

    /**
     * Reads the sorted id list again and gives it to the adapter. Because getItemPosition returns
     * POSITION_NONE, notifyDataSetChanged rebuilds every page. When the document has no images
     * left, the activity finishes.
     */
    protected void loadInternal()
    {
        if (pagerAdapter == null || getDocument() == null)
        {
            return;
        }

        imageIds = getDocument().getImageIdStringsSorted();

        if (imageIds == null || imageIds.size() == 0)
        {
            getActivity().finish();
            return;
        }
        else
        {
            // For example, with 4 images the limit is 3, so all four pages stay instantiated.
            viewPager.setOffscreenPageLimit(imageIds.size() - 1);
        }

        pagerAdapter.setImageIds(imageIds);
        pagerAdapter.notifyDataSetChanged();

        // For example, after a fourth image is attached the list has 4 ids and the pager moves to
        // index 3.
        if (positionOnLast)
        {
            viewPager.setCurrentItem(imageIds.size() - 1);
            positionOnLast = false;
        }
    }

    /**
     * Marks the fragment as in the background. register is called here as well, so events can
     * still reach onEntityChanged, which checks isPaused to pick the quiet path.
     */
    @Override
    public void onPause()
    {
        isPaused = true;
        EventHelper.register(this);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        // Back in front, a later document deletion leads to the dialog instead of a silent finish.
        isPaused = false;
        EventHelper.register(this);
        super.onResume();
    }

    /**
     * Keeps a reference to the menu so that updateOptionsMenu can toggle the edit item when pages
     * scroll.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.document_image_menu, menu);

        this.menu = menu;

        super.onCreateOptionsMenu(menu, inflater);

        updateOptionsMenu();
    }

    /**
     * Hides the edit item for standard attachments and shows it for ordinary images. It leaves the
     * item unchanged when the menu, pager, item, image id or image is missing.
     */
    protected void updateOptionsMenu()
    {
        if (menu == null || viewPager == null)
        {
            return;
        }

        MenuItem menuItem = menu.findItem(R.id.menu_edit);

        if (menuItem == null)
        {
            return;
        }

        String imageId = pagerAdapter.getImageIdForPosition(viewPager.getCurrentItem());

        if (imageId == null)
        {
            return;
        }

        Image image = (Image) Image.getEntityForId(getActivity(),
                Image.class,
                imageId);

        if (image == null)
        {
            return;
        }

        if (image.getIsStandardAttachment())
        {
            menuItem.setVisible(false);
        }
        else
        {
            menuItem.setVisible(true);
        }

    }

    /**
     * Dispatches the delete, edit, add and view items; anything else goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        if (itemId == R.id.menu_delete)
        {
            confirmDelete();
            return true;
        }
        else if (itemId == R.id.menu_edit)
        {
            edit();
            return true;
        }
        else if (itemId == R.id.menu_add)
        {
            addPicture();
            return true;
        }
        else if (itemId == R.id.menu_view)
        {
            viewFile();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Marks the document not closed and saves it. A first argument of "delete", compared ignoring
     * case, then deletes the current image, and any intent is launched through the keyed launcher
     * or started directly. Nothing happens when the document cannot be loaded.
     */
    @Override
    public void reopen(Intent intent, String launcherKey, String... args)
    {
        Document document = getDocument();

        if (document != null)
        {
            document.setIsClosed(false);
            DomainDBEntity.updateOrAdd(getActivity(), document);

            if (args != null && args.length > 0 && args[0].equalsIgnoreCase("delete"))
            {
                delete();
            }

            if (intent != null)
            {
                if (launcherKey != null)
                {
                    // The keys stored in launcherMap are the two put there in onCreate.
                    launcherMap.get(launcherKey).launch(intent);
                }
                else
                {
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Cancelling a reopen leaves everything as it was.
     */
    public void reopenCancelled(Intent intent, String launcherKey, String... args)
    {

    }

    /**
     * Enforces the per-document image limit before asking for media-read permission. For example,
     * with a limit of 10 and 10 images counted, a message shows and no permission is requested.
     * API 33 and later ask for READ_MEDIA_IMAGES, earlier versions for READ_EXTERNAL_STORAGE, and
     * both outcomes continue in addPictureAfterAllowed.
     */
    public void addPicture()
    {
        Document document = getDocument();

        if (document == null || getActivity() == null)
        {
            return;
        }

        int maxPictures = SettingsHelper.instance().getMaxImagesPerDocument();
        int currentPictures = document.getImageCount(getActivity(), false);

        if (currentPictures >= maxPictures)
        {
            DialogHelper.displayMessage(this,
                    getString(R.string.message_max_attached_images_reached, Integer.toString(maxPictures)));
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            readMediaFilesPermissionLauncher.launch(Manifest.permission.READ_MEDIA_IMAGES);
        }
        else
        {
            readMediaFilesPermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * Builds a chooser intent whose wrapper also carries a prepared camera URI. Without that URI
     * nothing is launched and a toast is shown; otherwise the URI is kept in imageUri, so the
     * result callback can fall back to it when no image was picked.
     */
    protected void addPictureAfterAllowed(boolean readExternalMediaAllowed)
    {
        Document document = getDocument();

        if (document == null || getActivity() == null)
        {
            return;
        }

        IntentHelper.ImageChooserIntentWrapper imageChooserIntentWrapper =
                IntentHelper.getImageChooserIntent(getActivity(),
                        readExternalMediaAllowed,
                        "WelriZa",
                        getString(R.string.title_select_or_take_new_picture),
                        "WelriZa");

        if (imageChooserIntentWrapper.imageUri == null)
        {
            if (getActivity() != null && !getActivity().isFinishing())
            {
                Toast.makeText(getActivity(),
                        R.string.message_unable_to_add_picture,
                        Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            imageUri = imageChooserIntentWrapper.imageUri;
            launcherMap.get(ADD_IMAGE_LAUNCHER).launch(imageChooserIntentWrapper.intent);
        }
    }

    /**
     * Deletes the image on the current page on the application's executor. A standard attachment
     * is unlinked through its link record for this invoice or quote, and an ordinary image is
     * removed from the document directly; a sync follows. The activity then finishes on the main
     * thread.
     */
    protected void delete()
    {
        // The id is captured here, before the background task starts, and the task uses this
        // value.
        final String imageId = pagerAdapter.getImageIdForPosition(viewPager.getCurrentItem());

        if (imageId == null)
        {
            return;
        }

        ExecutorService executorService = WelriZaApplication.getInstance().getExecutorService();
        // A handler on the main looper brings the finish step back to the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                Image image = (Image) DomainDBEntity.getEntityForId(getActivity(),
                        Image.class,
                        imageId);

                if (image != null)
                {
                    if (image.getIsStandardAttachment())
                    {
                        DocumentStandardAttachment documentStandardAttachment = null;

                        if (getDocumentType() == Document.TYPE_INVOICE)
                        {
                            documentStandardAttachment = DocumentStandardAttachment.getForImageAndInvoice(
                                    getActivity(), imageId, getDocumentId());
                        }
                        else if (getDocumentType() == Document.TYPE_QUOTE)
                        {
                            documentStandardAttachment = DocumentStandardAttachment.getForImageAndQuote(
                                    getActivity(), imageId, getDocumentId());
                        }

                        // No link record is found when the type matches neither invoice nor quote,
                        // and the image is then left in place.
                        if (documentStandardAttachment != null)
                        {
                            documentStandardAttachment.removeFromDocument(
                                    getActivity(), getDocument(), true);
                        }
                    }
                    else
                    {
                        image.removeFromDocument(getActivity(), getDocument(), true);
                    }

                    performSync();
                }

                // Posted whether or not the image was found, so the screen closes after every
                // delete attempt that reaches this point.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null && !getActivity().isFinishing())
                        {
                            getActivity().finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Opens the edit screen that matches the document class for the current page's image and
     * passes its id as the "entityId" extra; an unknown class uses DocumentImageEditActivity.
     */
    protected void edit()
    {
        if (pagerAdapter == null || viewPager == null)
        {
            return;
        }

        String imageId = pagerAdapter.getImageIdForPosition(viewPager.getCurrentItem());

        if (imageId != null)
        {
            Intent intent = new Intent();

            if (getDocumentClass() == Quote.class)
            {
                intent.setClass(getActivity(), QuoteImageEditActivity.class);
            }
            else if (getDocumentClass() == Invoice.class)
            {
                intent.setClass(getActivity(), InvoiceImageEditActivity.class);
            }
            else
            {
                intent.setClass(getActivity(), DocumentImageEditActivity.class);
            }

            intent.putExtra("au.com.welriza.android.entityId", imageId);

            startActivity(intent);
        }
    }

    /**
     * Writes the image bytes to a new cache file named with a random UUID plus the image's file
     * name, so repeated views never share a file, then opens it in an external viewer. A failed
     * write ends silently. If no app can show the file it is deleted at once and a message
     * appears; otherwise the view launcher's callback deletes it on return.
     */
    protected void viewFile()
    {
        String imageId = pagerAdapter.getImageIdForPosition(viewPager.getCurrentItem());

        if (imageId == null)
        {
            return;
        }

        Image image = (Image) Image.getEntityForId(getActivity(),
                Image.class,
                imageId);

        if (image != null)
        {
            Uri contentUri = null;
            OutputStream out = null;

            try
            {
                contentUri = StorageHelper.getCacheUriForFile(getActivity(), UUID.randomUUID().toString() + "_" + image.getFilename());
                out = getActivity().getContentResolver().openOutputStream(contentUri);

                out.write(image.getContent());
                out.close();
            }
            catch (Exception e)
            {
                return;
            }
            finally
            {
                try
                {
                    if (out != null)
                    {
                        out.close();
                    }
                }
                catch (Exception e)
                {
                    //do nothing
                }
            }

            Intent intent = IntentHelper.createViewIntent(getActivity(), contentUri);

            try
            {
                // Set before the launch so that the result callback knows which file to delete.
                fileUriToDelete = contentUri;
                launcherMap.get(VIEW_IMAGE_LAUNCHER).launch(intent);
            }
            catch (ActivityNotFoundException e)
            {
                StorageHelper.deleteFile(getActivity(), contentUri);
                DialogHelper.displayMessage(this, getString(R.string.message_no_app_found_to_display_file));
            }
        }
    }

    /**
     * Opens the confirm dialog with the image URI, whether it came from another app, and the
     * document type. The dialog targets this fragment, which implements ImageAttachable.
     */
    protected void confirmUseImage(Uri contentUri, boolean imageSelectedFromExternalApp)
    {
        if (getActivity() == null || getActivity().isFinishing())
        {
            return;
        }

        confirmUseImageDialog = new ConfirmUseImageDialog();
        confirmUseImageDialog.setTarget(this);
        confirmUseImageDialog.setTitle(getString(R.string.title_confirm_use_image));
        confirmUseImageDialog.setImageUri(contentUri);
        confirmUseImageDialog.setGalleryImage(imageSelectedFromExternalApp);
        confirmUseImageDialog.setDocumentType(getDocumentType());
        confirmUseImageDialog.show(getParentFragmentManager());
    }

    /**
     * Starts AttachImageTask for the current document with the chosen comment and flags, then sets
     * positionOnLast so that the reload after the attach lands on the new image. When
     * addToGalleryLocally is false, a requested gallery copy starts here and the source file is
     * scheduled for removal; when it is true, neither happens here.
     */
    @Override
    public void attachPicture(Uri contentUri,
                              String comment,
                              boolean printOnInvoice,
                              boolean printOnQuote,
                              boolean attachToInvoice,
                              boolean attachToQuote,
                              boolean addToGallery,
                              boolean addToGalleryLocally) {

        attachImageTask = new AttachImageTask();
        attachImageTask.setMessage(getString(R.string.progress_attaching_image));
        attachImageTask.setDocumentType(getDocumentType());
        attachImageTask.setDocumentId(getDocument().getId());
        attachImageTask.setImageUri(contentUri);
        attachImageTask.setComment(comment);
        attachImageTask.setPrintOnInvoice(printOnInvoice);
        attachImageTask.setAttachToInvoice(attachToInvoice);
        attachImageTask.setPrintOnQuote(printOnQuote);
        attachImageTask.setAttachToQuote(attachToQuote);
        attachImageTask.execute(getParentFragmentManager());

        positionOnLast = true;

        if (!addToGalleryLocally)
        {
            if (addToGallery)
            {
                addToGalleryIfAllowed(contentUri);
            }

            // Runs even when no gallery copy was requested; the delay inside removedCachedImage
            // gives the task time to read the file.
            removedCachedImage(contentUri);
        }
    }

    /**
     * Field initializer, so the launcher is registered during construction, before the fragment is
     * created, as the launcher API requires. The boolean grant result picks the granted or denied
     * path.
     */
    private ActivityResultLauncher<String> readMediaFilesPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
                @Override
                public void onActivityResult(Boolean readExternalMediaFilesAllowed)
                {
                    if (readExternalMediaFilesAllowed)
                    {
                        readExternalMediaFilesPermissionGranted();
                    }
                    else
                    {
                        readExternalMediaFilesPermissionDenied();
                    }
                }
            });

    /**
     * Below API 33 the write-storage permission is requested first, with the URI parked in
     * imageUriToAddToGallery for the callback. From API 33 the gallery add starts directly, and it
     * is skipped for a null URI.
     */
    public void addToGalleryIfAllowed(Uri contentUri)
    {
        if (getActivity() == null)
        {
            return;
        }

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU)
        {
            this.imageUriToAddToGallery = contentUri;
            writeExternalStoragePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        else if (contentUri != null)
        {
            GalleryHelper.addToGalleryAsync(getActivity(), contentUri);
        }
    }

    /**
     * Uses the activity or, when detached, the application context, and deletes the file 20
     * seconds later (1000 * 20 ms). For example, an attach confirmed at t = 0 s removes its source
     * file at t = 20 s.
     */
    protected void removedCachedImage(final Uri contentUri)
    {
        final Context context = getActivity() != null ? getActivity() : WelriZaApplication.getAppContextCanBeNull();

        if (context == null)
        {
            return;
        }

        //delay so the attach task has time to read the image first
        Handler myHandler = new Handler();
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                StorageHelper.deleteFile(context, contentUri);
            }
        }, 1000 * 20);
    }

    /**
     * Both permission outcomes still open the chooser; the grant result is passed on as
     * readExternalMediaAllowed.
     */
    public void readExternalMediaFilesPermissionGranted()
    {
        if (getDocument() == null || getActivity() == null)
        {
            return;
        }

        addPictureAfterAllowed(true);
    }

    public void readExternalMediaFilesPermissionDenied()
    {
        if (getDocument() == null || getActivity() == null)
        {
            return;
        }

        addPictureAfterAllowed(false);
    }

    /**
     * Same registration pattern as the read launcher, serving the gallery copy on older platforms.
     */
    private ActivityResultLauncher<String> writeExternalStoragePermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
                @Override
                public void onActivityResult(Boolean writeExternalStorageGranted)
                {
                    if (writeExternalStorageGranted)
                    {
                        writeExternalStoragePermissionGranted();
                    }
                    else
                    {
                        writeExternalStoragePermissionDenied();
                    }
                }
            });

    /**
     * Adds the URI parked by addToGalleryIfAllowed, and does nothing if none is waiting.
     */
    public void writeExternalStoragePermissionGranted()
    {
        if (getDocument() == null || getActivity() == null	|| imageUriToAddToGallery == null)
        {
            return;
        }

        GalleryHelper.addToGalleryAsync(getActivity(), imageUriToAddToGallery);
    }

    /**
     * Denial only shows a message; the attach task already started in attachPicture is unaffected.
     */
    public void writeExternalStoragePermissionDenied()
    {
        if (getDocument() == null || getActivity() == null)
        {
            return;
        }

        DialogHelperOld.displayMessage(getActivity(),
                getString(R.string.title_access_denied),
                getString(R.string.message_image_could_not_be_added_to_device));
    }

    /**
     * One pager page showing a single image: its bitmap, file name, comment, standard-attachment
     * note, and yes or no values for the attach and print flags. Type, id and position come from
     * the arguments set in newInstance, and the image is read from the database on every load. The
     * page listens for events while resumed and reloads when its image changes remotely.
     */
    public static class PageFragment extends WelriZaFragment
    {
        protected TextView fileNameView;
        protected TextView commentView;
        protected TextView standardAttachmentInfoView;
        protected View optionsForm;
        protected TextView invoiceAttachTextView;
        protected TextView invoiceAttachSelectionView;
        protected TextView invoicePrintTextView;
        protected TextView invoicePrintSelectionView;
        protected TextView quoteAttachTextView;
        protected TextView quoteAttachSelectionView;
        protected TextView quotePrintTextView;
        protected TextView quotePrintSelectionView;

        protected ImageView imageView;

        //set to zero/null to force lookup from arguments first time
        protected int    documentType;
        protected String imageId;

        /**
         * Cache copy opened in an external viewer. It is saved in onSaveInstanceState so that the
         * result callback can still delete it after recreation.
         */
        protected Uri fileUriToDelete;

        ActivityResultLauncher<Intent> viewImageActivityResultLauncher;

        private final static String DOCUMENT_TYPE = "documentType";
        private final static String IMAGE_ID      = "imageId";
        private final static String POSITION      = "position";
        private final static String VISIBLE       = "visible";

        /**
         * Only remote changes to this page's image reload it. getImage must still find the image,
         * so a deletion never reaches load.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEntityChanged(EntityChangedEvent event)
        {
            if (!event.getLocalChange() && getActivity() != null && !getActivity().isFinishing() &&
                    getImage() != null &&
                    event.getEntityClassName() != null &&
                    event.getEntityId() != null &&
                    event.isEntityClass(Image.class) &&
                    event.getEntityId().equals(getImageId()))
            {
                load();
            }
        }

        /**
         * Zero means not yet read, so the argument is looked up and cached on first use. A missing
         * argument keeps it 0, and the lookup then repeats on each call.
         */
        public int getDocumentType()
        {
            if (documentType == 0)
            {
                documentType = getArguments() != null ? getArguments().getInt(DOCUMENT_TYPE) : 0;
            }

            return documentType;
        }

        public void setDocumentType(int documentType)
        {
            this.documentType = documentType;
        }

        /**
         * Reads the id argument once; it stays null without arguments, and getImage then returns
         * null.
         */
        public String getImageId()
        {
            if (imageId == null)
            {
                imageId = getArguments() != null ? getArguments().getString(IMAGE_ID) : null;
            }

            return imageId;
        }

        public void setImageId(String imageId)
        {
            this.imageId = imageId;
        }

        /**
         * Not cached: each call queries the database, so load always sees the current values.
         */
        public Image getImage()
        {
            if (getImageId() == null)
            {
                return null;
            }

            return (Image) DomainDBEntity.getEntityForId(
                    getActivity(), Image.class, getImageId());
        }

        /**
         * Stores type, id and position in the arguments so that the framework can rebuild the page
         * after recreation. Position 0 makes the first page load right away in onCreateView.
         */
        static PageFragment newInstance(int documentType, String imageId, int position)
        {
            PageFragment pageFragment = new PageFragment();

            Bundle args = new Bundle();

            args.putInt(DOCUMENT_TYPE, documentType);
            args.putString(IMAGE_ID, imageId);
            args.putInt(POSITION, position);

            pageFragment.setArguments(args);

            return pageFragment;
        }

        /**
         * Registers and then loads, so the page shows the current database state each time it
         * returns to the front.
         */
        @Override
        public void onResume()
        {
            EventHelper.register(this);
            load();
            super.onResume();
        }

        /**
         * Stops event delivery while the page is in the background.
         */
        @Override
        public void onPause()
        {
            EventHelper.unregister(this);
            super.onPause();
        }

        /**
         * Called by the state pager adapter as pages change. A hidden page gets a transparent
         * image, and its bitmap returns through load on selection or resume.
         */
        @Override
        public void setUserVisibleHint(boolean isVisibleToUser)
        {
            super.setUserVisibleHint(isVisibleToUser);

            //no load here; only clear the image while the page is not visible
            if (imageView != null && !(isVisible() && isVisibleToUser))
            {
                imageView.setImageResource(android.R.color.transparent);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState)
        {
            // Records whether this page was the visible one, so onCreateView can load it straight
            // away after recreation.
            if (getUserVisibleHint())
            {
                outState.putBoolean(VISIBLE, true);
            }
            else
            {
                outState.putBoolean(VISIBLE, false);
            }

            outState.putParcelable("fileUriToDelete", fileUriToDelete);

            super.onSaveInstanceState(outState);
        }

        /**
         * The launcher is registered before super.onCreate, as in the host; its callback removes
         * the viewed cache file whatever the result.
         */
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            viewImageActivityResultLauncher = registerForActivityResult(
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
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = inflater.inflate(R.layout.document_image_display, container, false);

            standardAttachmentInfoView = (TextView) view.findViewById(R.id.standard_attachment_info);
            fileNameView = (TextView) view.findViewById(R.id.file_name);
            commentView = (TextView) view.findViewById(R.id.comment);
            optionsForm = view.findViewById(R.id.options_form);

            invoiceAttachTextView = (TextView) view.findViewById(R.id.invoice_attach_text);
            invoiceAttachSelectionView = (TextView) view.findViewById(R.id.invoice_attach_selection);
            invoicePrintTextView = (TextView) view.findViewById(R.id.invoice_print_text);
            invoicePrintSelectionView = (TextView) view.findViewById(R.id.invoice_print_selection);
            quoteAttachTextView = (TextView) view.findViewById(R.id.quote_attach_text);
            quoteAttachSelectionView = (TextView) view.findViewById(R.id.quote_attach_selection);
            quotePrintTextView = (TextView) view.findViewById(R.id.quote_print_text);
            quotePrintSelectionView = (TextView) view.findViewById(R.id.quote_print_selection);

            imageView = (ImageView) view.findViewById(R.id.image);

            // Edit tap handlers are added only for ordinary images; a standard attachment can
            // still be opened in a viewer by tapping the picture.
            Image image = getImage();

            if (image != null && !image.getIsStandardAttachment())
            {
                fileNameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        edit();
                    }
                });

                commentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        edit();
                    }
                });

                optionsForm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        edit();
                    }
                });
            }

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewFile();
                }
            });

            // A fresh page loads only at position 0, and a restored page loads only if it was
            // visible. For example, position 1 of a new pager waits for onPageSelected or
            // onResume.
            boolean visible = false;

            if (savedInstanceState != null)
            {
                visible = savedInstanceState.getBoolean(VISIBLE);
                fileUriToDelete = (Uri) savedInstanceState.getParcelable("fileUriToDelete");
            }
            else if (getArguments() != null)
            {
                visible = getArguments().getInt(POSITION) == 0;
            }

            if (visible)
            {
                load();
            }

            return view;
        }

        /**
         * Posts an event instead of calling the host; the host edits only when the id matches its
         * current page.
         */
        protected void edit()
        {
            EventHelper.post(new ImageEditRequestEvent(imageId));
        }

        /**
         * The cache copy comes from Image.addToCacheDir under a random UUID name, and a null URI
         * ends quietly. The copy is deleted on return from the viewer, or at once when no viewer
         * app exists.
         */
        protected void viewFile()
        {
            Image image = (Image) Image.getEntityForId(getActivity(),
                    Image.class,
                    imageId);

            if (image == null)
            {
                return;
            }

            Uri contentUri = image.addToCacheDir(getActivity(), UUID.randomUUID().toString());

            if (contentUri == null)
            {
                return;
            }

            Intent intent = IntentHelper.createViewIntent(getActivity(), contentUri);

            try
            {
                fileUriToDelete = contentUri;
                viewImageActivityResultLauncher.launch(intent);
            }
            catch (ActivityNotFoundException e)
            {
                StorageHelper.deleteFile(getActivity(), contentUri);
                DialogHelper.displayMessage(this, getString(R.string.message_no_app_found_to_display_file));
            }
        }

        /**
         * Does nothing when the page is detached or the image no longer exists. It fills the
         * standard-attachment note, comment and file name (hiding blank ones), then sets each flag
         * row to yes or no.
         */
        protected void load()
        {
            if (!isAdded() || getActivity() == null)
            {
                return;
            }

            Image image = getImage();

            if (image == null)
            {
                return;
            }

            if (image.getIsStandardAttachment())
            {
                standardAttachmentInfoView.setVisibility(View.VISIBLE);
                standardAttachmentInfoView.setText(getString(R.string.lbl_standard_attachment_info_text));
            }
            else
            {
                standardAttachmentInfoView.setVisibility(View.GONE);
            }

            if (image.getComment() == null || image.getComment().trim().length() <= 0)
            {
                commentView.setVisibility(View.GONE);
            }
            else
            {
                commentView.setVisibility(View.VISIBLE);
                commentView.setText(image.getComment());
            }

            if (image.getFilename() == null || image.getFilename().trim().length() <= 0)
            {
                fileNameView.setVisibility(View.GONE);
            }
            else
            {
                fileNameView.setVisibility(View.VISIBLE);
                fileNameView.setText(image.getFilename());
            }

            // All eight flag rows are reset to hidden first, and only the rows chosen below become
            // visible again, so a reloaded page never keeps stale rows.
            invoiceAttachTextView.setVisibility(View.GONE);
            invoiceAttachSelectionView.setVisibility(View.GONE);
            invoicePrintTextView.setVisibility(View.GONE);
            invoicePrintSelectionView.setVisibility(View.GONE);
            quoteAttachTextView.setVisibility(View.GONE);
            quoteAttachSelectionView.setVisibility(View.GONE);
            quotePrintTextView.setVisibility(View.GONE);
            quotePrintSelectionView.setVisibility(View.GONE);

            if (image.getAttachToInvoice())
            {
                invoiceAttachSelectionView.setText(getString(R.string.yes));
            }
            else
            {
                invoiceAttachSelectionView.setText(getString(R.string.no));
            }

            if (image.getPrintOnInvoice())
            {
                invoicePrintSelectionView.setText(getString(R.string.yes));
            }
            else
            {
                invoicePrintSelectionView.setText(getString(R.string.no));
            }

            if (image.getAttachToQuote())
            {
                quoteAttachSelectionView.setText(getString(R.string.yes));
            }
            else
            {
                quoteAttachSelectionView.setText(getString(R.string.no));
            }

            if (image.getPrintOnQuote())
            {
                quotePrintSelectionView.setText(getString(R.string.yes));
            }
            else
            {
                quotePrintSelectionView.setText(getString(R.string.no));
            }

            // The invoice attach row shows for every image and every document type.
            invoiceAttachTextView.setVisibility(View.VISIBLE);
            invoiceAttachSelectionView.setVisibility(View.VISIBLE);

            //document type 1 is a quote
            if (image.getIsSupportedImage())
            {
                // Print rows appear only for supported images, and the quote print row also needs
                // a quote. For example, a supported image on an invoice shows only the invoice
                // attach and invoice print rows.
                invoicePrintTextView.setVisibility(View.VISIBLE);
                invoicePrintSelectionView.setVisibility(View.VISIBLE);

                if (getDocumentType() == Document.TYPE_QUOTE)
                {
                    quotePrintTextView.setVisibility(View.VISIBLE);
                    quotePrintSelectionView.setVisibility(View.VISIBLE);
                }
            }

            // The quote attach row depends only on the document type, not on the image kind.
            if (getDocumentType() == Document.TYPE_QUOTE)
            {
                quoteAttachTextView.setVisibility(View.VISIBLE);
                quoteAttachSelectionView.setVisibility(View.VISIBLE);
            }

            // The bitmap is loaded through the shared cache into imageView, after the text rows
            // are set.
            BitmapCache.instance().loadBitmap(image, imageView);
        }
    }

    /**
     * State pager adapter over the image id list, where each position is the index into that list.
     * existingFragments records each instantiated page by position so that the host can load it
     * when it is selected.
     */
    public static class PagerAdapter extends FragmentStatePagerAdapter
    {
        private List<String> imageIds;
        private SparseArray<PageFragment> existingFragments = new SparseArray<PageFragment>();
        private int documentType;

        public PagerAdapter(FragmentManager fragmentManager, int documentType, List<String> imageIds)
        {
            super(fragmentManager);

            this.documentType = documentType;
            this.imageIds = imageIds;
        }

        public int getDocumentType()
        {
            return documentType;
        }

        public void setDocumentType(int documentType)
        {
            this.documentType = documentType;
        }

        public List<String> getImageIds()
        {
            return imageIds;
        }

        public void setImageIds(List<String> imageIds)
        {
            this.imageIds = imageIds;
        }

        /**
         * Returns null for a null list or an index at or past the end. For example, with 3 ids,
         * position 3 gives null.
         */
        public String getImageIdForPosition(int position)
        {
            if (imageIds == null || imageIds.size() <= position)
            {
                return null;
            }

            return imageIds.get(position);
        }

        @Override
        public int getCount()
        {
            return imageIds.size();
        }

        @Override
        public Fragment getItem(int position)
        {
            // Every new page gets the adapter's current document type along with its id and
            // position.
            return PageFragment.newInstance(getDocumentType(), imageIds.get(position), position);
        }

        /**
         * Records the page for its position; after notifyDataSetChanged, the new instance
         * overwrites the old entry at that position.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            PageFragment pageFragment = (PageFragment) super.instantiateItem(container, position);

            existingFragments.put(position, pageFragment);

            return pageFragment;
        }

        public PageFragment getExistingFragment(int pageIndex)
        {
            return existingFragments.get(pageIndex);
        }

        @Override
        public int getItemPosition(Object object) {

            //all pages are recreated on notifyDataSetChanged
            return POSITION_NONE;
        }
    }

    /**
     * The confirm button calls delete on the host that confirmDelete set as target, then leaves
     * the rest of the click handling to the superclass.
     */
    public static class ConfirmDeleteDialog extends SSConfirmDialogFragment
    {
        @Override
        protected void onPositiveClick()
        {
            ((DocumentImageViewerFragment) getTargetFragment()).delete();
            super.onPositiveClick();
        }
    }

    /**
     * The button rebuilds the pager from the remaining images, and loadInternal finishes the
     * activity if none remain.
     */
    public static class ImageDeletedDuringDisplayDialog extends SSInfoDialogFragment
    {
        @Override
        protected void onPositiveClick()
        {
            ((DocumentImageViewerFragment) getTargetFragment()).loadInternal();
        }
    }

    /**
     * Shown non-cancelable by documentDeletedDuringDisplay, so this button is the only way out,
     * and it finishes the host's activity.
     */
    public static class DocumentDeletedDuringDisplayDialog extends SSInfoDialogFragment
    {
        @Override
        protected void onPositiveClick()
        {
            ((DocumentImageViewerFragment) getTargetFragment()).getActivity().finish();
        }
    }
}
