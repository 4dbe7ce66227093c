/*
 * Shows the document background images of one category in a swipeable pager and lets the user pick
 * one as the tenant's document background. The outer fragment reads the category from its
 * arguments and looks up the matching image ids, with "All" meaning every background. It hands
 * those ids to a FragmentStatePagerAdapter that builds one PageFragment per id and records each
 * page it instantiates by position. Bitmaps are drawn lazily: the first page draws itself, and the
 * page-change listener loads the selected page and preloads its neighbour in the direction of
 * travel. Tapping an image opens a confirmation dialog; confirming copies the image onto the
 * tenant, starts a custom sync, and the page finishes the activity with RESULT_OK when that sync's
 * completion event arrives.
 */
package au.com.welriza.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.task.CustomSynchroniseTask;
import au.com.welriza.android.event.CustomSyncCompletedEvent;
import au.com.welriza.android.event.EntityChangedEvent;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.SyncCompletedEvent;
import au.com.welriza.android.model.DocumentBackgroundImage;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Image;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.bitmap.BitmapCache;
import au.com.welriza.android.util.dialog.SSConfirmDialogFragment;
import au.com.welriza.android.util.dialog.SSInfoDialogFragment;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DocumentBackgroundImageViewerFragment extends DocumentPreviewFragment {

	/**
	 * Argument key for the category name, read back in onCreate.
	 */
	public static final String CATEGORY_NAME = "categoryName";
	/**
	 * Ids in pager order; replaced on every reload and handed to the adapter, which keeps the same
	 * list.
	 */
	protected List<String> imageIds;
	protected String categoryName;
	protected PagerAdapter pagerAdapter;
	protected ViewPager viewPager;
	protected View previewButton;
	/**
	 * Held so that onCreate can point an existing dialog back at this fragment as its target.
	 */
	protected ImageDeletedDuringDisplayDialog imageDeletedDuringDisplayDialog;

	/**
	 * Receives events only between onResume and onPause. A sync that changed backgrounds triggers
	 * a non-forced load, which first checks whether the image on screen still exists.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSyncCompleted(SyncCompletedEvent event) {
		//Only respond to sync events when displaying.
		if (getActivity() != null && (!getActivity().isFinishing())) {
			if (event.hasChange("SyncDocumentBackgroundImagesChanged")) {
				load(false);
			}
		}
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	/**
	 * Unregisters from the event bus first, so further sync events cannot stack more dialogs while
	 * the message is up; registration returns at the next onResume. The dialog cannot be
	 * cancelled, so the user must press OK, which calls loadInternal to refresh the list.
	 */
	protected void imageDeletedDuringDisplay() {
		EventHelper.unregister(this);
		if (getActivity() != null && (!getActivity().isFinishing())) {
			String message = getString(R.string.message_image_was_deleted_during_display);
			imageDeletedDuringDisplayDialog = new ImageDeletedDuringDisplayDialog();
			imageDeletedDuringDisplayDialog.setTarget(this);
			imageDeletedDuringDisplayDialog.setMessage(message);
			imageDeletedDuringDisplayDialog.setCancelable(false);
			imageDeletedDuringDisplayDialog.show(getParentFragmentManager());

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (imageDeletedDuringDisplayDialog != null) {
			imageDeletedDuringDisplayDialog.setTarget(this);
		}
		// The arguments carry the hosting activity's intent extras.
		if (getArguments() != null) {
			setCategoryName(getArguments().getString(CATEGORY_NAME));
		}
		super.onCreate(savedInstanceState);
	}

	public static class ImageDeletedDuringDisplayDialog extends SSInfoDialogFragment {

		@Override
		protected void onPositiveClick() {
			((DocumentBackgroundImageViewerFragment)this.getTargetFragment()).loadInternal();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.document_background_image_pager, null);

		// The comparison ignores case, so "all" or "ALL" also selects every background.
		if (getCategoryName().equalsIgnoreCase("All")) {
			imageIds = DocumentBackgroundImage.getAllBackgroundIds(getActivity());
		} else {
			imageIds = DocumentBackgroundImage.getBackgroundIdsForCategoryName(getActivity(), getCategoryName());
		}

		viewPager = (ViewPager) rootView.findViewById(R.id.pager);
		// Keeps every page alive off screen so getExistingFragment can reach it: with 5 images the
		// limit is 4.
		viewPager.setOffscreenPageLimit(imageIds.size() - 1);

		previewButton = rootView.findViewById(R.id.preview_button);

		pagerAdapter = new PagerAdapter(getParentFragmentManager(), imageIds);

		viewPager.setAdapter(pagerAdapter);


		//Load the selected page and preload the next page in the direction of travel, if any.
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			// Starts at -1 so the first selection loads only its own page, because no direction of
			// travel is known yet.
			int mPreviousPosition = -1;

			@Override
			public void onPageSelected(int position) {
				//Load the current image.
				PageFragment pageFragment = pagerAdapter.getExistingFragment(position);
				if (pageFragment != null) {
					pageFragment.load();
				}

				//Preload an image ahead.
				if (mPreviousPosition > -1) {
					if (mPreviousPosition < position) {
						pageFragment = pagerAdapter.getExistingFragment(position + 1);
						if (pageFragment != null) {
							pageFragment.load();
						}
					} else {
						pageFragment = pagerAdapter.getExistingFragment(position - 1);
						if (pageFragment != null) {
							pageFragment.load();
						}
					}
				}
				mPreviousPosition = position;
			}
		});

		TabLayout indicator = (TabLayout) rootView.findViewById(R.id.view_pager_indicator);
		// Passing true makes the tab indicator refresh itself when the adapter's data set changes.
		indicator.setupWithViewPager(viewPager, true);

		previewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				previewDocument();
			}
		});


		return rootView;
	}

	/**
	 * With force true, the deletion check is skipped and the list reloads at once. Otherwise the
	 * id at the current pager position is looked up in the database. If the image is gone, the
	 * deleted-image dialog is shown instead of reloading, and the reload happens when the user
	 * acknowledges it.
	 */
	protected void load(boolean force) {
		if (pagerAdapter == null) {
			//Can be called loading on a task thread that has been detached after orientation change.
			return;
		}
		boolean finished = false;
		if (!force) {
			int current = viewPager.getCurrentItem();
			// Guards the list lookup, since the current item can be outside the range of the
			// present id list.
			if (current >= 0 && current < pagerAdapter.getCount()) {
				String imageId = pagerAdapter.getImageIdForPosition(current);
				if (imageId != null) {
					DocumentBackgroundImage image = (DocumentBackgroundImage) DomainDBEntity.getEntityForId(getActivity(), DocumentBackgroundImage.class, imageId);
					if (image == null) {
						imageDeletedDuringDisplay();
						finished = true;
					}
				}
			}
		}
		if (!finished) {
			loadInternal();
		}
	}

	/**
	 * Re-reads the id list and rebuilds the pages; with no ids left, the hosting activity is
	 * finished.
	 */
	protected void loadInternal() {
		if (pagerAdapter == null) {
			//Can be called loading on a task thread that has been detached after orientation change.
			return;
		}
		// Like onCreateView, this reload treats "All" as every background.
		if (getCategoryName().equalsIgnoreCase("All")) {
			imageIds = DocumentBackgroundImage.getAllBackgroundIds(getActivity());
		} else {
			imageIds = DocumentBackgroundImage.getBackgroundIdsForCategoryName(getActivity(), getCategoryName());
		}
		if (imageIds == null || imageIds.size() == 0) {
			//All images were removed - nothing left to display.
			getActivity().finish();
		} else {
			// Keeps the off-screen limit in step with the new count.
			viewPager.setOffscreenPageLimit(imageIds.size() - 1);
			pagerAdapter.setImageIds(imageIds);
			// Because getItemPosition returns POSITION_NONE, this recreates every page against the
			// new ids.
			pagerAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPause() {
		// Pairs with the registration in onResume, so events are handled only while this fragment
		// is in the foreground.
		EventHelper.unregister(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		EventHelper.register(this);
		super.onResume();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.document_background_image_pager_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_preview) {
			previewDocument();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void previewDocument() {
		if (getActivity() != null && viewPager != null) {
			int position = viewPager.getCurrentItem();
			//Only preview the current image.
			PageFragment pageFragment = pagerAdapter.getExistingFragment(position);
			if (pageFragment != null) {
				String imageId = pageFragment.getImageId();
				if (!SSUtil.empty(imageId)) {
					previewDocument(imageId);
				}
			}
		}
	}

	/**
	 * Does nothing in this viewer.
	 */
	@Override
	public void addPicture() {
	}

	/**
	 * Builds a PageFragment for each id and records each page it instantiates by position, so the
	 * viewer can reach the live pages.
	 */
	public static class PagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * The same list the viewer fragment holds; setImageIds swaps it on reload.
		 */
		private List<String> imageIds;
		//These are the ones that have been instantiated.
		private SparseArray<PageFragment> existingFragments = new SparseArray<>();

		public PagerAdapter(FragmentManager fragmentManager, List<String> imageIds) {
			super(fragmentManager);
			this.imageIds = imageIds;
		}

		public List<String> getImageIds() {
			return this.imageIds;
		}

		public void setImageIds(List<String> imageIds) {
			this.imageIds = imageIds;
		}

		/**
		 * Throws for a position outside the list, so load checks the range before calling it.
		 */
		public String getImageIdForPosition(int position) {
			return imageIds.get(position);
		}

		@Override
		public int getCount() {
			return imageIds.size();
		}

		@Override
		public Fragment getItem(int position) {
			return PageFragment.newInstance(imageIds.get(position), position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass either restores a saved page or calls getItem; in either case the
			// page is recorded here, replacing any earlier entry at that position.
			PageFragment newFragment = (PageFragment) super.instantiateItem(container, position);
			existingFragments.put(position, newFragment);
			return newFragment;
		}

		public PageFragment getExistingFragment(int position) {
			return existingFragments.get(position);
		}

		@Override
		public int getItemPosition(Object object) {
			//Indicate that all fragments may have changed (need to be redrawn).
			return POSITION_NONE;
		}
	}

	/**
	 * Confirmation dialog that previews the chosen background; OK passes its id to the target
	 * PageFragment.
	 */
	public static class ConfirmUsePredefinedDocumentBackgroundDialog extends SSConfirmDialogFragment {
		protected ImageView imageView;
		protected String backgroundImageId;

		public String getBackgroundImageId() {
			return backgroundImageId;
		}

		public void setBackgroundImageId(String backgroundImageId) {
			this.backgroundImageId = backgroundImageId;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			// Restores the id saved in onSaveInstanceState, because a dialog recreated by the
			// framework has not had its setter called.
			if (savedInstanceState != null) {
				backgroundImageId = savedInstanceState.getString("backgroundImageId");
			}
			super.onCreate(savedInstanceState);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			if (getDialog() != null && getDialog().getWindow() != null) {
				// Keeps the soft keyboard hidden and lets the window resize.
				getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
			super.onActivityCreated(savedInstanceState);
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			outState.putString("backgroundImageId", backgroundImageId);
			super.onSaveInstanceState(outState);
		}

		@Override
		protected AlertDialog.Builder getDialogBuilder() {
			// Inflates the dialog body and draws the image at its opacity; when the id no longer
			// matches an image, the view is left empty.
			AlertDialog.Builder builder = super.getDialogBuilder();

			LayoutInflater inflater = getActivity().getLayoutInflater();
			View scrollView = inflater.inflate(R.layout.predefined_document_background_confirm_dialog, null);
			imageView = (ImageView) scrollView.findViewById(R.id.image);

			DocumentBackgroundImage image = DocumentBackgroundImage.getDocumentBackgroundImage(getActivity(), getBackgroundImageId());
			if (image != null) {
				BitmapCache.instance().loadBitmap(image, imageView);
				imageView.setAlpha(image.getOpacity().floatValue());
			}

			// Inflate and set the layout for the dialog
			// Pass null as the parent view because its going in the dialog layout
			builder.setView(scrollView);

			return builder;
		}

		@Override
		protected void onPositiveClick() {
			// The target is the PageFragment that opened the dialog. That fragment sets itself as
			// target when it shows the dialog and sets it again in its onCreate. The selection
			// runs before the superclass handles the click.
			PageFragment fragment = (PageFragment) getTargetFragment();
			fragment.selectImage(getBackgroundImageId());
			super.onPositiveClick();
		}
	}

	/**
	 * One pager page that shows a single background image, opens the confirmation dialog when
	 * tapped, and ends the activity once a selection sync completes.
	 */
	public static class PageFragment extends WelriZaFragment {
		private static final String IMAGE_ID = "imageId";
		private static final String POSITION = "position";
		private static final String VISIBLE = "visible";
		/**
		 * Action tag set on the sync task in selectImage and matched on completion, so sync events
		 * with any other action are ignored.
		 */
		protected static final String IMAGE_SELECTED_SYNC_COMPLETED = "ImageSelectedSyncCompleted";

		protected String imageId;
		protected ImageView imageView;
		protected ConfirmUsePredefinedDocumentBackgroundDialog confirmUseDocumentBackgroundDialog;

		/**
		 * Watch for this image being changed.
		 */
		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onEntityChanged(EntityChangedEvent event) {
			if (getActivity() != null && (!getActivity().isFinishing())) {
				if (getImageId() != null) {
					if (getImageId().equalsIgnoreCase(event.getEntityId())) {
						load();
					}
				}
			}
		}

		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onImageSelectedSyncCompleted(CustomSyncCompletedEvent event) {
			if (getActivity() != null && (!getActivity().isFinishing())) {
				String action = event.getAction();
				if (action.equals(IMAGE_SELECTED_SYNC_COMPLETED)) {
					endActivityAfterSync();
				}
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			if (confirmUseDocumentBackgroundDialog != null) {
				confirmUseDocumentBackgroundDialog.setTarget(this);
			}
			super.onCreate(savedInstanceState);
		}

		/**
		 * Falls back to the id stored in the arguments by newInstance whenever the field is null.
		 */
		public String getImageId() {
			//Just in case for some reason it was not set (re-created fragment)
			if (imageId == null) {
				if (getArguments() != null) {
					imageId = getArguments().getString(IMAGE_ID);
				} else {
					imageId = null;
				}
			}
			return imageId;
		}

		public void setImageId(String imageId) {
			this.imageId = imageId;
		}

		/**
		 * Returns null when there is no id or no stored image with that id.
		 */
		public DocumentBackgroundImage getImage() {
			if (getImageId() == null) {
				return null;
			}
			return (DocumentBackgroundImage) DomainDBEntity.getEntityForId(getActivity(), DocumentBackgroundImage.class, getImageId());
		}

		/**
		 * Create a new instance of PageFragment, providing the image id
		 * and position as arguments.
		 */
		static PageFragment newInstance(String imageId, int position) {
			PageFragment fragment = new PageFragment();

			//Arguments are a good place because they are retained on RotationChange.
			Bundle arguments = new Bundle();
			arguments.putString(IMAGE_ID, imageId);
			arguments.putInt(POSITION, position);
			fragment.setArguments(arguments);

			return fragment;
		}

		@Override
		public void onResume() {
			EventHelper.register(this);
			//Just in case for some reason it was not set (re-created fragment)
			imageId = getArguments() != null ? getArguments().getString(IMAGE_ID) : null;
			super.onResume();
		}

		@Override
		public void onPause() {
			EventHelper.unregister(this);
			super.onPause();
		}

		@Override
		public void setUserVisibleHint(boolean isVisibleToUser) {
			super.setUserVisibleHint(isVisibleToUser);
			if (imageView != null) {
				if (!isVisible() || !isVisibleToUser) {
					imageView.setImageResource(android.R.color.transparent);
				}
			}
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			// Records whether the page was visible, so onCreateView after recreation can decide
			// whether to draw it at once.
			if (getUserVisibleHint()) {
				outState.putBoolean(VISIBLE, true);
			} else {
				outState.putBoolean(VISIBLE, false);
			}

			super.onSaveInstanceState(outState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.document_background_image_display, container, false);
			imageView = (ImageView) rootView.findViewById(R.id.image);

			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					confirmUseDocumentBackground(getImageId());
				}
			});

			boolean visible = false;

			if (savedInstanceState != null) {
				visible = savedInstanceState.getBoolean(VISIBLE);
			} else {
				//If the savedInstanceState is null, just draw the image for the first page in the category.
				if (getArguments() != null && getArguments().getInt(POSITION) == 0) {
					visible = true;
				}
			}

			if (visible) {
				load();
			}

			return rootView;
		}

		/**
		 * Copies the image's id, name, content, type, size and transparency settings onto the
		 * tenant and saves it. It then clears cached bitmaps under the tenant id so the old
		 * background is not reused, and starts a sync tagged with the selection action. Nothing
		 * happens when the image or the tenant is missing.
		 */
		protected void selectImage(String backgroundImageId) {
			if (getActivity() != null) {
				DocumentBackgroundImage image = (DocumentBackgroundImage) Image.getEntityForId(getActivity(), DocumentBackgroundImage.class, backgroundImageId);
				if (image != null) {
					Tenant tenant = Tenant.getTenant(getActivity());
					if (tenant != null) {
						tenant.setSelectedDocumentBackgroundId(image.getId());
						tenant.setDocumentBackgroundName(image.getName());
						tenant.setDocumentBackgroundContent(image.getContent());
						tenant.setDocumentBackgroundContentType(image.getContentType());
						tenant.setDocumentBackgroundSize(image.getSize());
						// A missing or zero transparency becomes 50: an image with transparency 0
						// gives the tenant 50, while 30 stays 30.
						if (image.getTransparency() == null || image.getTransparency() == 0) {
							tenant.setDocumentBackgroundTransparency(50);
						} else {
							tenant.setDocumentBackgroundTransparency(image.getTransparency());
						}
						tenant.setDocumentBackgroundTransparencyChangeAllowed(image.getTransparencyChangeAllowed());

						DomainDBEntity.updateOrAdd(getActivity(), tenant);

						BitmapCache.instance().clear(tenant.getId());

						previewSynchroniseTask = new CustomSynchroniseTask(getActivity());
						previewSynchroniseTask.setAction(IMAGE_SELECTED_SYNC_COMPLETED);
						previewSynchroniseTask.execute(getParentFragmentManager());

					}
				}
			}
		}

		protected void endActivityAfterSync() {
			// Sets RESULT_OK so the caller receives that result when the selection is finished.
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		}

		/**
		 * Does nothing while the fragment is not attached. Otherwise it draws the image through
		 * the bitmap cache at 400 by 560 with the image's opacity.
		 */
		protected void load() {
			if (isAdded()) {
				DocumentBackgroundImage image = getImage();
				if (image != null) {
					BitmapCache.instance().loadBitmap(image, imageView, 400, 560, true);
					imageView.setAlpha(image.getOpacity().floatValue());
				}
			}
		}

		protected void confirmUseDocumentBackground(String backgroundImageId) {
			// Ignores the tap when the activity is gone or finishing.
			if (getActivity() == null || getActivity().isFinishing()) {
				return;
			}

			confirmUseDocumentBackgroundDialog = new ConfirmUsePredefinedDocumentBackgroundDialog();

			confirmUseDocumentBackgroundDialog.setTarget(this);
			confirmUseDocumentBackgroundDialog.setTitle(getString(R.string.title_confirm_use_document_background));
			confirmUseDocumentBackgroundDialog.setPositiveText(getString(R.string.action_ok));
			confirmUseDocumentBackgroundDialog.setBackgroundImageId(backgroundImageId);

			confirmUseDocumentBackgroundDialog.show(getParentFragmentManager());
		}
	}
}
