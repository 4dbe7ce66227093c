/*
 * A screen that lists the tenant's in-app subscription products with their store prices and walks
 * the user through buying one. Opening the list starts a chain of background tasks whose
 * completion events lead to each next step: server reachability check, tenant validation, a
 * purchased-products check, a sync that includes products, and a store product-details query whose
 * results feed a loader and then the list adapter. A purchase button leads to an optional
 * confirmation dialog and then the store billing flow. A successful purchase runs a sync,
 * sometimes followed by a content reset, then offers an app-store review before the activity
 * finishes. Events reach the fragment only between onResume and onPause, and dialogs report back
 * through fragment results keyed by request strings.
 */
package au.com.welriza.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import au.com.welriza.android.BillingHelper;
import au.com.welriza.android.R;
import au.com.welriza.android.activity.dialog.WelriZaConfirmDialogFragment;
import au.com.welriza.android.activity.dialog.WelriZaDialogFragment;
import au.com.welriza.android.activity.task.CheckReachabilityTask;
import au.com.welriza.android.activity.task.CustomSynchroniseTask;
import au.com.welriza.android.activity.task.ResetContentTask;
import au.com.welriza.android.activity.task.ValidateTenantTask;
import au.com.welriza.android.event.CustomSyncCompletedEvent;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.PurchaseCompletedEvent;
import au.com.welriza.android.event.PurchasedProductsCheckedEvent;
import au.com.welriza.android.event.QueryProductsCompletedEvent;
import au.com.welriza.android.event.ReachabilityCheckCompletedEvent;
import au.com.welriza.android.event.ResetContentCompletedEvent;
import au.com.welriza.android.event.TenantValidatedEvent;
import au.com.welriza.android.model.AppUser;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Product;
import au.com.welriza.android.model.ProductProvider;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.model.TenantProduct;
import au.com.welriza.android.util.CheckPurchasedProducts;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.TenantHelper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Hosts the purchase list fragment in the content container; the fragment sets RESULT_OK or
 * RESULT_CANCELED on this activity before finishing it.
 */
public class PurchaseProductActivity extends PopupActivity {

	protected PurchaseListFragment purchaseListFragment;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);
        
        FragmentManager fragmentManager = getSupportFragmentManager();
    	
        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only when the container is empty; otherwise two lists would be stacked.
        if (fragmentManager.findFragmentById(android.R.id.content) == null) {
        	PurchaseListFragment purchaseListFragment = new PurchaseListFragment();
        	// The launching intent's extras become the fragment's arguments.
        	purchaseListFragment.setArguments(getIntent().getExtras());
        	fragmentManager.beginTransaction().add(android.R.id.content, purchaseListFragment, "purchaseListFragment").commit();
        }
    }
	
	/**
	 * Pairs a locally stored Product with the store's ProductDetails for it; the tenant's matching
	 * TenantProduct is looked up lazily and cached in tenantProduct.
	 */
	public static class ProductEntry {
	    protected Context context;
		protected Product product;
		protected ProductDetails productDetails;
		protected TenantProduct tenantProduct;
		
		public ProductEntry(Context context, Product product, ProductDetails productDetails) {
			this.context = context;
			this.product = product;
			this.productDetails = productDetails;
		}
		
		public Product getProduct() {
			return product;
		}
		
		public ProductDetails getProductDetails() {
			return productDetails;
		}
		
		public String getTitle(Context context) {
			return product.getCurrentProductTitle(context);
		}
		
		public String getDescription(Context context) {
			return product.getCurrentProductDescription(context);
		}
		
		/**
		 * Uses the first subscription offer's first pricing phase, so the shown price is that
		 * phase's formatted text; with no details the price is the empty string, which also takes
		 * part in sorting.
		 */
		public String getPrice() {
			if (productDetails != null) {
				return productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
			}
			return "";
		}
		
		/**
		 * Scans the product's tenant products in list order and keeps the first that is not
		 * cancelled and whose expiry date is after now. Once found it is cached for later calls,
		 * even if it expires later; when nothing matches, tenantProduct stays null and the next
		 * call scans again.
		 */
		public TenantProduct getBestTenantProduct() {
			if (tenantProduct == null) {
				List<TenantProduct> tenantProducts = TenantProduct.getAllForProduct(getProduct());
				if (tenantProducts != null && tenantProducts.size() > 0) {
					for (TenantProduct currentTenantProduct: tenantProducts) {
						if (currentTenantProduct.getCancelled())
							continue;
						if (currentTenantProduct.getExpiryDate().compareTo(new Date()) > 0) {
							tenantProduct = currentTenantProduct;
							break;
						}
					}
				}
			}
			return tenantProduct;
		}
		
		/**
		 * Owned means a best tenant product exists, is not cancelled, and either has no expiry
		 * date or expires after the current time.
		 */
		public boolean isAlreadyOwned() {
			TenantProduct tenantProduct = getBestTenantProduct();
			if (tenantProduct == null)
				return false;
			
			if (tenantProduct.getCancelled())
				return false;
			
			if (tenantProduct.getExpiryDate() == null)
				return true;
			
			return tenantProduct.getExpiryDate().compareTo(new Date()) > 0; 
		}
	}
	
	/**
	 * Drives the whole screen: it runs the setup and purchase task chains, reacts to their events,
	 * shows dialogs and builds the list through a loader and adapter.
	 */
	public static class PurchaseListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<ProductEntry>> {
		/**
		 * These action strings tag each CustomSynchroniseTask so that onSyncCompleted can tell
		 * which sync has just finished.
		 */
		protected static final String AFTER_PURCHASE_SYNC_WITH_NO_RESET_COMPLETED = "AfterPurchaseSyncWithNoResetCompleted";
		protected static final String AFTER_PURCHASE_SYNC_COMPLETED = "AfterPurchaseSyncCompleted";
		protected static final String BEFORE_PURCHASE_SYNC_COMPLETED = "BeforePurchaseSyncCompleted";

		protected ConfirmPurchaseDialog confirmPurchaseDialog;
		protected AlertDialog alertDialog;
		protected PurchaseSuccessfulRequestReviewDialog purchaseSuccessfulRequestReviewDialog;

		/**
		 * The task references are static so that a fragment recreated after a configuration change
		 * can attach the still-running tasks to its new fragment manager in onCreate.
		 */
		protected static CustomSynchroniseTask synchroniseTaskBefore;
		protected static CustomSynchroniseTask synchroniseTaskAfter;
		protected static ResetContentTask resetContentTask;
		protected static CustomSynchroniseTask synchroniseTaskAfterWithNoReset;
		protected static CheckReachabilityTask checkReachabilityTask;
		protected static ValidateTenantTask validateTenantTask;

		protected ProductAdapter mAdapter;
		/**
		 * Filled in onQueryProductsCompleted, keyed by store product id, and read by the loader
		 * and by purchaseProduct; it stays null until the store query succeeds.
		 */
		protected Map<String, ProductDetails> productDetailsMap;
		
		/**
		 * Inflated in onCreateView and added to the list in onViewCreated, so onCreateView must
		 * run first, as the fragment lifecycle ensures.
		 */
		protected View headerView;
		
		/**
		 * Keeps the product id across recreation through saved state; a positive click sends that
		 * id to the parent fragment manager, where the listener set in the fragment's onCreate
		 * starts the purchase.
		 */
		public static class ConfirmPurchaseDialog extends WelriZaConfirmDialogFragment {
            public final static String CONFIRM_PURCHASE_REQUEST_KEY = "ConfirmPurchaseRequestKey";
            public final static String CONFIRM_PURCHASE_PURCHASE_CONFIRMED = "ConfirmPurchaseConfirmed";
            public final static String CONFIRM_PURCHASE_PRODUCT_ID = "ConfirmPurchaseProductId";

		    protected String productId;

		    public String getProductId() {
		        return this.productId;
            }

            public void setProductId(String productId) {
		        this.productId = productId;
            }

            @Override
            public void onSaveInstanceState(Bundle outState) {
                // Saved under the same key that the result bundle uses, so onCreate can restore
                // the id before the base class builds the dialog.
                outState.putString(CONFIRM_PURCHASE_PRODUCT_ID, this.productId);
                super.onSaveInstanceState(outState);
            }

            @Override
            public void onCreate(Bundle savedInstanceState) {
                if (savedInstanceState != null) {
                    this.setProductId(savedInstanceState.getString(CONFIRM_PURCHASE_PRODUCT_ID));
                }
                super.onCreate(savedInstanceState);
            }

            @Override
            protected void onPositiveClick() {
                Bundle bundle = new Bundle();
                bundle.putBoolean(CONFIRM_PURCHASE_PURCHASE_CONFIRMED, true);
                bundle.putString(CONFIRM_PURCHASE_PRODUCT_ID, this.getProductId());
                // The result is set before the base click handling runs, so the listener gets the
                // product id whatever the base class does next.
                this.getParentFragmentManager().setFragmentResult(CONFIRM_PURCHASE_REQUEST_KEY, bundle);
                super.onPositiveClick();
            }
        }

		/**
		 * Its OK button sends finishAfter and purchaseSuccessful back to the list fragment, which
		 * finishes the activity only when finishAfter is true.
		 */
		public static class AlertDialog extends WelriZaDialogFragment {
		    public final static String ALERT_REQUEST_KEY = "AlertRequestKey";
		    public final static String ALERT_FINISH_AFTER = "AlertFinishAfter";
		    /**
		     * Both flags are saved and restored so that a dialog recreated after rotation still
		     * reports what it was created with.
		     */
		    public final static String ALERT_PURCHASE_SUccessful = "AlertPurchaseSuccessful";

            protected boolean finishAfter = false;
            protected boolean purchaseSuccessful = false;

            public void setFinishAfter(boolean finishAfter) {
                this.finishAfter = finishAfter;
            }

            public void setPurchaseSuccessful(boolean purchaseSuccessful) {
                this.purchaseSuccessful = purchaseSuccessful;
            }

            @Override
            public void onSaveInstanceState(Bundle outState) {
                outState.putBoolean(ALERT_FINISH_AFTER, this.finishAfter);
                outState.putBoolean(ALERT_PURCHASE_SUccessful, this.purchaseSuccessful);
                super.onSaveInstanceState(outState);
            }

            @Override
            public void onCreate(Bundle savedInstanceState) {
                if (savedInstanceState != null) {
                    this.setFinishAfter(savedInstanceState.getBoolean(ALERT_FINISH_AFTER));
                    this.setPurchaseSuccessful(savedInstanceState.getBoolean(ALERT_PURCHASE_SUccessful));
                }
                super.onCreate(savedInstanceState);
            }

            @Override
            protected void onNeutralClick() {
                Bundle bundle = new Bundle();
                bundle.putBoolean(ALERT_FINISH_AFTER, this.finishAfter);
                bundle.putBoolean(ALERT_PURCHASE_SUccessful, this.purchaseSuccessful);
                this.getParentFragmentManager().setFragmentResult(ALERT_REQUEST_KEY, bundle);
                super.onNeutralClick();
            }
        }

		/**
		 * Reports the user's answer to the review prompt as a boolean: true leads the fragment to
		 * open the app store, false finishes with a successful result.
		 */
		public static class PurchaseSuccessfulRequestReviewDialog extends WelriZaConfirmDialogFragment {
            public final static String REQUEST_REVIEW_REQUEST_KEY = "RequestReviewRequestKey";
            public final static String REQUEST_REVIEW_RESPONSE = "RequestReviewResponse";

            public PurchaseSuccessfulRequestReviewDialog() {
                super();
            }

            @Override
            protected void onPositiveClick() {
                Bundle bundle = new Bundle();
                bundle.putBoolean(REQUEST_REVIEW_RESPONSE, true);
                this.getParentFragmentManager().setFragmentResult(REQUEST_REVIEW_REQUEST_KEY, bundle);
                super.onPositiveClick();
            }

            @Override
            protected void onNegativeClick() {
                Bundle bundle = new Bundle();
                bundle.putBoolean(REQUEST_REVIEW_RESPONSE, false);
                this.getParentFragmentManager().setFragmentResult(REQUEST_REVIEW_REQUEST_KEY, bundle);
                super.onPositiveClick();
            }
        }

		/**
		 * An inner class rather than a static one, so that getView can call the fragment's
		 * confirmPurchase and getActivity.
		 */
		public class ProductAdapter extends ArrayAdapter<ProductEntry> {
			private final LayoutInflater mInflater;

			public ProductAdapter(Context context) {
				super(context, android.R.layout.simple_list_item_2);
				mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}

			/**
			 * A tenant with a valid non-Android subscription gets no product rows, because the
			 * loader returns null. Reporting the adapter as not empty keeps the list's "no
			 * products" text hidden, so the header with the current subscription is shown instead.
			 */
			@Override
			public boolean isEmpty() {
				Tenant tenant = Tenant.getTenant(getContext());

				if (tenant != null && tenant.hasValidNonAndroidSubscription())
					return false;

				return super.isEmpty();
			}

			/**
			 * Replaces all rows; null leaves the adapter empty, which onLoaderReset uses to drop
			 * its entries.
			 */
			public void setData(List<ProductEntry> data) {
				clear();
				if (data != null) {
					for (ProductEntry appEntry : data) {
						add(appEntry);
					}
				}
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// When convertView is not null, we can reuse it directly, there is no need
				// to re-inflate it. We only inflate a new View when the convertView supplied
				// by ListView is null.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.purchase_product_row, parent, false);
				}

				// Recycled rows may carry another item's state, so every branch below sets
				// visibility explicitly.
				ProductEntry item = getItem(position);

				TextView currentProductTitle = (TextView) convertView.findViewById(R.id.product_title);
                View titleDescriptionDivider = (View) convertView.findViewById(R.id.title_description_divider);
				TextView currentProductDescription = (TextView) convertView.findViewById(R.id.product_description);
                TextView currentProductPrice = (TextView) convertView.findViewById(R.id.product_price);
				View alreadyOwned = (View) convertView.findViewById(R.id.already_owned);
				Button purchaseButton = (Button) convertView.findViewById(R.id.purchase_button);

				String title = item.getTitle(getActivity());
                String description = item.getDescription(getActivity());
				currentProductTitle.setText(title);
				// The description and its divider are hidden when the description is empty or
				// matches the title ignoring case and outer spaces; for example, title "Pro Plan "
				// and description "pro plan" hide both.
				if (SSUtil.empty(description) || description.trim().equalsIgnoreCase(title.trim())) {
                    currentProductDescription.setVisibility(View.GONE);
                    titleDescriptionDivider.setVisibility(View.GONE);
                } else {
                    currentProductDescription.setVisibility(View.VISIBLE);
                    titleDescriptionDivider.setVisibility(View.VISIBLE);
                    currentProductDescription.setText(item.getDescription(getActivity()));
                }
				currentProductPrice.setText(item.getPrice());

				// Owned rows show the owned marker instead of a button. Other rows store their
				// entry as the button's tag, which is how confirmPurchase finds the chosen
				// product.
				if (item.isAlreadyOwned()) {
					alreadyOwned.setVisibility(View.VISIBLE);
					purchaseButton.setVisibility(View.GONE);
				} else {
					alreadyOwned.setVisibility(View.GONE);
					purchaseButton.setVisibility(View.VISIBLE);
					purchaseButton.setTag(item);
					purchaseButton.setOnClickListener(new View.OnClickListener() {
			            public void onClick(View v) {
			            	confirmPurchase(v);
			            }
			        });
				}
                // Demo company tenants see the purchase button but cannot press it.
                if (TenantHelper.isDemoCompany(getContext()))
                    purchaseButton.setEnabled(false);
				return convertView;
			}
		}

		/**
		 * A static class, so it does not hold a reference to the fragment. It builds the rows on a
		 * background thread from the product-details map it was given when created.
		 */
		public static class ProductListLoader extends AsyncTaskLoader<List<ProductEntry>> {
			
			protected List<ProductEntry> productsEntries;
			protected Map<String, ProductDetails> productDetailsMap;

			public ProductListLoader(Context context, Map<String, ProductDetails> productDetailsMap) {
				super(context);
				
				this.productDetailsMap = productDetailsMap;
			}

			@Override
			public List<ProductEntry> loadInBackground() {
				
				// Returning null here makes onLoadFinished empty the adapter; the adapter's
				// isEmpty override then keeps the empty text hidden.
				Tenant tenant = Tenant.getTenant(getContext());
				if (tenant != null && tenant.hasValidNonAndroidSubscription())
					return null;
				
				List<ProductEntry> productEntries = new ArrayList<PurchaseProductActivity.ProductEntry>();

				// Only Android-provider products that the store returned details for become rows;
				// products missing from the map are left out.
				List<Product> products = Product.getProducts(ProductProvider.ANDROID, null);
				if (products != null) {
					for(Product product: products) {
						ProductDetails productDetails = null;
						if (productDetailsMap != null)
							productDetails = productDetailsMap.get(product.getProductId());
						if (productDetails != null) {
							ProductEntry productEntry = new ProductEntry(getContext(), product, productDetails);
							productEntries.add(productEntry);
						}
					}
				}
				// Rows are ordered by comparing their formatted price strings as text, not as
				// numbers.
				Collections.sort(productEntries, new Comparator<ProductEntry>() {
					@Override
					public int compare(ProductEntry lhs, ProductEntry rhs) {
						return lhs.getPrice().compareTo(rhs.getPrice());
					}
				});
				return productEntries;
			}

			@Override
			public void deliverResult(List<ProductEntry> apps) {
				if (isReset()) {
					// An async query came in while the loader is stopped.  We
					// don't need the result.
					if (apps != null) {
						onReleaseResources(apps);
					}
				}
				// The result is cached so that onStartLoading can hand it out again without
				// another background load.
				productsEntries = apps;

				// Results are passed to the fragment only while the loader is started; otherwise
				// they stay cached until the next start.
				if (isStarted()) {
					super.deliverResult(apps);
				}

				if (apps != null) {
					onReleaseResources(apps);
				}
			}

			/**
			 * Cached rows are delivered at once, and a new background load runs when content has
			 * changed or nothing is cached yet.
			 */
			@Override
			protected void onStartLoading() {
				if (productsEntries != null) {
					deliverResult(productsEntries);
				}
				if (takeContentChanged() || productsEntries == null) {
					forceLoad();
				}
			}


			@Override
			protected void onStopLoading() {
				cancelLoad();
			}


			@Override
			public void onCanceled(List<ProductEntry> apps) {
				super.onCanceled(apps);
				onReleaseResources(apps);
			}


			/**
			 * Clearing the cache here means the next start always runs a fresh load.
			 */
			@Override
			protected void onReset() {
				super.onReset();

				// Ensure the loader is stopped
				onStopLoading();

				if (productsEntries != null) {
					onReleaseResources(productsEntries);
					productsEntries = null;
				}
			}

			protected void onReleaseResources(List<ProductEntry> apps) {
				// For a simple List<> there is nothing to do.  For something
				// like a Cursor, we would close it here.
			}
		}
		
		/**
		 * The step after CheckPurchasedProducts: a sync before purchase that also fetches
		 * products, and whose completion triggers the store query.
		 */
		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onPurchasedProdutsChecked(PurchasedProductsCheckedEvent event) {
			if (getActivity() == null || getActivity().isFinishing())
				return;

			performSync(true, false);
		}
		
		/**
		 * Sticky delivery means an event posted while the fragment was paused, for example during
		 * the billing flow, arrives when onResume registers again. Removing it first ensures it is
		 * handled only once.
		 */
		@Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
		public void onPurchaseCompleted(PurchaseCompletedEvent event) {
			EventHelper.removeStickyEvent(event);
			if (getActivity() == null || getActivity().isFinishing())
				return;

			// An error message shows an alert that leaves the screen open; OK starts the
			// after-purchase sync; a user cancel does nothing; any other billing code shows the
			// store's debug message.
			if (!TextUtils.isEmpty(event.getErrorMessage())) {
				alert(getString(R.string.message_inapp_purchase_problem_arg, event.getErrorMessage()), false, false);
			} else {
				BillingResult billingResult = event.getBillingResult();
				if (billingResult.getResponseCode() == BillingResponseCode.OK) {
					performSync(false, event.getNeedsResetData());
				} else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
					// no problem
				} else {
					alert(getString(R.string.message_inapp_purchase_problem_arg, billingResult.getDebugMessage()), false, false);
				}
			}
		}

		/**
		 * Routes by the action set in performSync: the before-purchase sync leads to the store
		 * query, the plain after-purchase sync leads to the review prompt, and the sync made when
		 * a reset is needed leads to a content reset.
		 */
		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onSyncCompleted(CustomSyncCompletedEvent event) {
			if (getActivity() == null || getActivity().isFinishing())
				return;

			if (event.getAction().equals(BEFORE_PURCHASE_SYNC_COMPLETED))
				queryInventory();
			else if (event.getAction().equals(AFTER_PURCHASE_SYNC_COMPLETED))
				purchaseSuccessfulRequestReview();
			else if (event.getAction().equals(AFTER_PURCHASE_SYNC_WITH_NO_RESET_COMPLETED)) {
				// Its ResetContentCompletedEvent is handled in onResetContentAfterPurchase, which
				// then offers the review.
				resetContentTask = new ResetContentTask();
				resetContentTask.setMessage(getString(R.string.progress_synchronising));
				resetContentTask.setExtraText(getString(R.string.message_we_are_loading_the_data));
				resetContentTask.execute(getParentFragmentManager());
			}
		}

		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onResetContentAfterPurchase(ResetContentCompletedEvent event) {
			if (getActivity() == null || getActivity().isFinishing())
				return;

			purchaseSuccessfulRequestReview();
		}
		
		/**
		 * If the server cannot be reached, the alert finishes the activity with a cancelled
		 * result; otherwise the setup chain goes on to tenant validation.
		 */
		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onReachabilityChecked(ReachabilityCheckCompletedEvent event) {
			if (getActivity() == null || getActivity().isFinishing())
				return;
			
			boolean serverReachable = event.getServerReachable();
			if (serverReachable)
				validateTenant();
			else
				alert(getString(R.string.no_connection_to_server), getString(R.string.please_check_your_connection), true, false);
		}

		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onTenantValidated(TenantValidatedEvent event) {
			if (getActivity() == null || getActivity().isFinishing())
				return;

			// An empty message means the tenant is valid and the purchased-products check runs
			// next; any message is shown and then finishes the activity as cancelled.
			if (TextUtils.isEmpty(event.getMessage())) {
				CheckPurchasedProducts checkPurchases = new CheckPurchasedProducts();
				checkPurchases.check();
			} else {
				alert(null, event.getMessage(), true, false);
			}
		}
		
		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onQueryProductsCompleted(QueryProductsCompletedEvent event) {
			if (getActivity() == null || getActivity().isFinishing())
				return;

			// Each store response replaces the map, so only products from the latest query can be
			// listed or bought.
			productDetailsMap = new HashMap<>();
			BillingResult billingResult = event.getBillingResult();
			if (billingResult.getResponseCode() == BillingResponseCode.OK) {
				for (ProductDetails productDetails : event.getProductDetailsList()) {
					productDetailsMap.put(productDetails.getProductId(), productDetails);
				}
				// With id 0, LoaderManager reuses an existing loader instead of calling
				// onCreateLoader again.
				setupListLoader();
			} else {
				// A failed store query shows the debug message and finishes as cancelled, because
				// without product details nothing can be listed.
				alert(getString(R.string.message_inapp_purchase_problem_arg, billingResult.getDebugMessage()), true, false);
			}
		}
		
		/**
		 * Runs only after a purchase has gone through, so both the no-store path and any exception
		 * end with a successful result.
		 */
		protected void purchaseSuccessfulRequestReview() {
			try {
				if (!hasAccessToAppStore()) {
					alert(getString(R.string.title_in_app_purchase_successful), getString(R.string.message_inapp_purchase_thank_you), true, true);
					return;
				}

				if (getActivity() == null || getActivity().isFinishing())
					return;

				// Not cancelable, so the user has to choose an answer, and one of the two
				// fragment-result paths always runs.
				purchaseSuccessfulRequestReviewDialog = new PurchaseSuccessfulRequestReviewDialog();
				purchaseSuccessfulRequestReviewDialog.setCancelable(false);
				purchaseSuccessfulRequestReviewDialog.setTitle(getString(R.string.title_in_app_purchase_successful));
				purchaseSuccessfulRequestReviewDialog.setMessage(getString(R.string.message_purchase_successful_five_star_review));
				purchaseSuccessfulRequestReviewDialog.setPositiveText(getString(R.string.action_rate_now));
				purchaseSuccessfulRequestReviewDialog.setNegativeText(getString(R.string.action_no_thanks));
				purchaseSuccessfulRequestReviewDialog.show(getParentFragmentManager());
			} catch (Exception e) {
				terminate(true);
			}
		}
		
		/**
		 * The activity is finished with RESULT_OK whether or not the store opened, since the
		 * purchase already succeeded.
		 */
		protected void openAppStoreForReview() {
			try {
				if (hasAccessToAppStore()) {
					Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
			        Intent appStoreIntent = new Intent(Intent.ACTION_VIEW, uri); 
			        startActivity(appStoreIntent);
				}
			} catch(Exception e) {
				
			}
			terminate(true);
		}
		
		/**
		 * True when at least one installed activity can handle the store's details link for this
		 * package; any exception counts as no access.
		 */
		protected boolean hasAccessToAppStore() {
			try {
		        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
		        Intent appStoreIntent = new Intent(Intent.ACTION_VIEW, uri); 
		        return getActivity().getPackageManager().queryIntentActivities(appStoreIntent, 0).size() > 0;
			} catch(Exception e) {
				
			}
			return false;
		}
		
		/**
		 * Picks one of three syncs. Before purchase, it includes products and uses the given reset
		 * flag. After purchase with needsReset, it syncs without reset and then runs a separate
		 * ResetContentTask. Otherwise it runs a plain after-purchase sync. Each sync has its own
		 * static field so onCreate can reattach it.
		 */
		protected void performSync(boolean isBefore, boolean needsReset) {
			if (getActivity() == null)
				return;
			
			if (isBefore) {
				synchroniseTaskBefore = new CustomSynchroniseTask(getActivity());
				synchroniseTaskBefore.setAction(BEFORE_PURCHASE_SYNC_COMPLETED);
				synchroniseTaskBefore.setReset(needsReset);
                HashMap<String, Object> extraParameters = new HashMap<>();
                extraParameters.put("includeProducts", true);
                synchroniseTaskBefore.setExtraParameters(extraParameters);
				synchroniseTaskBefore.setMessage(getString(R.string.progress_checking_with_server));
				synchroniseTaskBefore.execute(getParentFragmentManager());
			} else if (needsReset) {
				synchroniseTaskAfterWithNoReset = new CustomSynchroniseTask(getActivity());
				synchroniseTaskAfterWithNoReset.setAction(AFTER_PURCHASE_SYNC_WITH_NO_RESET_COMPLETED);
				synchroniseTaskAfterWithNoReset.setReset(false);
				synchroniseTaskAfterWithNoReset.execute(getParentFragmentManager());
			} else {
				synchroniseTaskAfter = new CustomSynchroniseTask(getActivity());
				synchroniseTaskAfter.setAction(AFTER_PURCHASE_SYNC_COMPLETED);
				synchroniseTaskAfter.setReset(needsReset);
				synchroniseTaskAfter.execute(getParentFragmentManager());
			}
		}
		
		/**
		 * The first task in the setup chain; its completion event arrives in
		 * onReachabilityChecked.
		 */
		protected void startSetup() {
			checkReachabilityTask = new CheckReachabilityTask();
			checkReachabilityTask.setMessage(getString(R.string.progress_checking_with_server));
			checkReachabilityTask.setGlobal(false);
			checkReachabilityTask.execute(getParentFragmentManager()); 
		}
		
        /**
         * With no tenant stored, nothing further starts and the list keeps showing its progress
         * indicator.
         */
        protected void validateTenant() {
        	Tenant tenant = Tenant.getTenant(getContext());
        	if (tenant == null)
        		return;
        	validateTenantTask = new ValidateTenantTask();
        	validateTenantTask.setTenant(tenant);
			validateTenantTask.setMessage(getString(R.string.progress_checking_with_server));
			validateTenantTask.execute(getParentFragmentManager());
		}

		protected Map<String, ProductDetails> getProductDetailsMap() {
			return productDetailsMap;
	    }
		
	    /**
	     * Running tasks are first attached to this instance's parent fragment manager. Then one
	     * result listener is registered per dialog request key, with this fragment as lifecycle
	     * owner, so results are delivered once the fragment is started.
	     */
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
            if (synchroniseTaskBefore != null)
                synchroniseTaskBefore.setFragmentManager(getParentFragmentManager());
            if (synchroniseTaskAfter != null)
                synchroniseTaskAfter.setFragmentManager(getParentFragmentManager());
            if (synchroniseTaskAfterWithNoReset != null)
                synchroniseTaskAfterWithNoReset.setFragmentManager(getParentFragmentManager());
            if (resetContentTask != null)
                resetContentTask.setFragmentManager(getParentFragmentManager());
			if (checkReachabilityTask != null)
				checkReachabilityTask.setFragmentManager(getParentFragmentManager());
            if (validateTenantTask != null)
                validateTenantTask.setFragmentManager(getParentFragmentManager());

            // Starts the purchase only when the confirmation flag is present and true; it uses the
            // product id that the dialog kept through recreation.
            FragmentResultListener confirmPurchase = new FragmentResultListener() {
                @Override
                public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                    boolean confirmPurchaseConfirmed = result.getBoolean(ConfirmPurchaseDialog.CONFIRM_PURCHASE_PURCHASE_CONFIRMED, false);
                    if (confirmPurchaseConfirmed) {
                        String productId = result.getString(ConfirmPurchaseDialog.CONFIRM_PURCHASE_PRODUCT_ID);
                        purchaseProduct(productId);
                    }
                }
            };
            getParentFragmentManager().setFragmentResultListener(ConfirmPurchaseDialog.CONFIRM_PURCHASE_REQUEST_KEY, this, confirmPurchase);

			FragmentResultListener alertResultListener = new FragmentResultListener() {
				@Override
				public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
					// finishAfter is false for problem alerts that should leave the list open;
					// purchaseSuccessful decides between RESULT_OK and RESULT_CANCELED.
					boolean finishAfter = result.getBoolean(AlertDialog.ALERT_FINISH_AFTER, false);
					boolean purchaseSuccessful = result.getBoolean(AlertDialog.ALERT_PURCHASE_SUccessful, false);
					if (finishAfter)
						terminate(purchaseSuccessful);
				}
			};
			getParentFragmentManager().setFragmentResultListener(AlertDialog.ALERT_REQUEST_KEY, this, alertResultListener);

			FragmentResultListener requestReview = new FragmentResultListener() {
				@Override
				public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
					boolean requestReview = result.getBoolean(PurchaseSuccessfulRequestReviewDialog.REQUEST_REVIEW_RESPONSE, false);
					if (requestReview)
						openAppStoreForReview();
					else
						terminate(true);
				}
			};
			getParentFragmentManager().setFragmentResultListener(PurchaseSuccessfulRequestReviewDialog.REQUEST_REVIEW_REQUEST_KEY, this, requestReview);

			super.onCreate(savedInstanceState);
	    }

		/**
		 * Collects the distinct ids of Android-provider subscription products, since a product id
		 * may appear on more than one product, and asks the store for their details as
		 * subscriptions.
		 */
		protected void queryInventory() {
			List<String> subIds = new ArrayList<>();
			
			List<Product> products = Product.getProducts(ProductProvider.ANDROID, null);
			if (products != null) {
				for(Product product: products) {
					if (!product.getProductType().getIsSubscription())
						continue;
					if (!subIds.contains(product.getProductId()))
						subIds.add(product.getProductId());
				}
			}
			
			List<QueryProductDetailsParams.Product> extendedProductIdList = new ArrayList<>();
			for(String productId : subIds) {
				extendedProductIdList.add(QueryProductDetailsParams.Product.newBuilder()
						.setProductId(productId)
						.setProductType(BillingClient.ProductType.SUBS)
						.build());
			}

			ImmutableList<QueryProductDetailsParams.Product> pr2 = ImmutableList.copyOf(extendedProductIdList);
			
			QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
					.setProductList(pr2)
					.build();
			
			BillingClient billingClient = BillingHelper.getInstance().getBillingClient();
			// The callback only wraps the result in an event. Posting it through EventHelper lets
			// onQueryProductsCompleted run on the main thread whatever thread the callback uses.
			billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
				@Override
				public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
					QueryProductsCompletedEvent event = new QueryProductsCompletedEvent();
					event.setBillingResult(billingResult);
					event.setProductDetailsList(queryProductDetailsResult.getProductDetailsList());

					EventHelper.post(event);
				}
			});
		}

	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        View view = super.onCreateView(inflater, container, savedInstanceState);
			// Every optional header view is hidden first, so the header stays blank when there is
			// no tenant or no current subscription product.
			headerView =  inflater.inflate(R.layout.purchase_product_list_header, null);
			TextView currentSubscriptionTextView = (TextView) headerView.findViewById(R.id.current_subscription);
			TextView currentSubscriptionMaxUsersLabelTextView = (TextView) headerView.findViewById(R.id.current_subscription_max_users_label);
			TextView currentSubscriptionMaxUsersTextView = (TextView) headerView.findViewById(R.id.current_subscription_max_users);
			TextView renewTextView = (TextView) headerView.findViewById(R.id.renew_text);
			TextView demoCompanyText = (TextView) headerView.findViewById(R.id.demo_company_text);
			View demoCompanyDivider = (View) headerView.findViewById(R.id.demo_company_divider);
			
			currentSubscriptionTextView.setVisibility(View.GONE);
			currentSubscriptionMaxUsersLabelTextView.setVisibility(View.GONE);
			currentSubscriptionMaxUsersTextView.setVisibility(View.GONE);
			renewTextView.setVisibility(View.GONE);
			demoCompanyText.setVisibility(View.GONE);
			demoCompanyDivider.setVisibility(View.GONE);
			
			Tenant tenant = Tenant.getTenant(getActivity());
			if (tenant == null)
				return view;
			
			if (tenant.getIsDemoCompany()) {
				demoCompanyText.setVisibility(View.VISIBLE);
				demoCompanyDivider.setVisibility(View.VISIBLE);
			}
			
			// The subscription found by getBestSubscription(false) is preferred; if there is none
			// or it has expired, the plain getBestSubscription() result is used instead.
			TenantProduct tenantProduct = tenant.getBestSubscription(false);
			if (tenantProduct == null || tenantProduct.getIsExpired())
				tenantProduct = tenant.getBestSubscription();
			
			if (tenantProduct == null || tenantProduct.getProduct() == null)
				return view;
			
			currentSubscriptionTextView.setVisibility(View.VISIBLE);
			renewTextView.setVisibility(View.VISIBLE);
			try {
				currentSubscriptionTextView.setText(tenantProduct.getProduct().getProductType().getProductProvider().getName() + ": " + tenantProduct.getProduct().getCurrentProductTitle(getActivity()));
				// The user limit appears only when the product sets a positive number; for
				// example, 5 shows the label and "5".
				if (tenantProduct.getProduct().getNumberOfUsers() != null && tenantProduct.getProduct().getNumberOfUsers() > 0) {
					currentSubscriptionMaxUsersTextView.setText(tenantProduct.getProduct().getNumberOfUsers().toString());
					currentSubscriptionMaxUsersLabelTextView.setVisibility(View.VISIBLE);
					currentSubscriptionMaxUsersTextView.setVisibility(View.VISIBLE);
				}
				// With zero or more days left, the text is chosen in this order: trial end date,
				// then expired for expired or cancelled subscriptions, then a cancellation date
				// for ones ending at period end or matching the second flag, then an automatic
				// renewal date. A negative count always shows expired.
				int daysRemaining = tenantProduct.getSubscriptionDaysRemaining();
				if (daysRemaining >= 0) {
					String expirationDate = SSUtil.formatDate(getActivity(), tenantProduct.getExpiryDate());
					if (tenantProduct.getIsTrial()) 
						renewTextView.setText(getString(R.string.text_trial_subscription_valid_until_text, expirationDate));
					else if (tenantProduct.getIsExpired() || tenantProduct.getCancelled()) 
						renewTextView.setText(R.string.text_subscription_expired_text);
					else if (tenantProduct.getCancelAtPeriodEnd() || tenantProduct.getIsPayPal())
						renewTextView.setText(getString(R.string.text_subscription_will_be_cancelled_on, expirationDate));
					else
						renewTextView.setText(getString(R.string.text_subscription_will_automatically_renew_text, expirationDate));
				} else
					renewTextView.setText(R.string.text_subscription_expired_text);
			} catch (Exception e) {
			}
			
			return view;
		}
		
		@Override
		public void onPause() {
			// Events reach this fragment only while it is resumed; the purchase result is sticky
			// so it is not missed across the billing flow.
			EventHelper.unregister(this);
			super.onPause();
		}

		@Override
		public void onResume() {
			EventHelper.register(this);
			super.onResume();
		}

	    /**
	     * Adds the subscription header and adapter to the list, then starts
	     * checking with the server.
	     */
	    @Override
	    public void onViewCreated(View view, Bundle savedInstanceState) {
	        super.onViewCreated(view, savedInstanceState);

	        setEmptyText(getString(R.string.lbl_no_products_available_for_purchase));
	        
	        getListView().setDivider(null);
	        getListView().setDividerHeight(0);
	        
	        // The header is added before the adapter is set, an order that older ListView versions
	        // require.
	        getListView().addHeaderView(headerView, null, false);

	        mAdapter = new ProductAdapter(getActivity());
	        setListAdapter(mAdapter);

	        // Start out with a progress indicator.
	        setListShown(false);

			// Starts the setup chain; the list appears only after the store query and the loader
			// finish.
			startSetup();
	    }
	    
	    /**
	     * Called only after the store query succeeds, so onCreateLoader sees a filled
	     * product-details map.
	     */
	    protected void setupListLoader() {
	    	LoaderManager.getInstance(this).initLoader(0, null, this);
	    }
	    
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
				case android.R.id.home: {
					// Leaving through the home button sets no result, so the caller receives the
					// default cancelled result.
					getActivity().finish();
					return true;
				}
				default:
					return super.onOptionsItemSelected(item);
			}
		}
		
		/**
		 * A finishing or detached activity is left alone, so calls arriving from several paths
		 * finish it only once.
		 */
		protected void terminate(boolean purchaseComplete) {
			if (getActivity() == null || getActivity().isFinishing())
				return;
			
			if (purchaseComplete) 
				getActivity().setResult(Activity.RESULT_OK);
			else
				getActivity().setResult(Activity.RESULT_CANCELED);
				
			getActivity().finish();
		}

		@Override
		public Loader<List<ProductEntry>> onCreateLoader(int id, Bundle args) {
			// The loader receives the map as it is now; it is read later on the loader's
			// background thread.
			return new ProductListLoader(getActivity(), getProductDetailsMap());
		}

		@Override
		public void onLoadFinished(Loader<List<ProductEntry>> loader, List<ProductEntry> data) {
			mAdapter.setData(data);

			// The list appears with an animation only while the fragment is resumed; otherwise it
			// is shown at once.
			if (isResumed()) {
				setListShown(true);
			} else {
				setListShownNoAnimation(true);
			}

		}

		@Override
		public void onLoaderReset(Loader<List<ProductEntry>> loader) {
			mAdapter.setData(null);
		}

		/**
		 * The id passed in is the Product entity id, as both callers use getId(); the store
		 * product id for the details lookup comes from getProductId(). A null or empty id, or an
		 * unknown product or product type, returns without any message.
		 */
		protected void purchaseProduct(String productId) {
	    	
	    	if (productId == null || productId.length() == 0)
	    		return;
	    	
	    	Product product = (Product)DomainDBEntity.getEntityForId(getActivity(), Product.class, productId);

	    	if (product == null || product.getProductType() == null)
	    		return;

			BillingClient billingClient = BillingHelper.getInstance().getBillingClient();
			// Devices whose billing client does not support subscriptions get an alert, and the
			// screen stays open.
			if (product.getProductType().getIsSubscription()) {
				BillingResult result = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
				if (result == null || result.getResponseCode() != BillingResponseCode.OK) {
					alert(getString(R.string.message_inapp_billing_subscriptions_not_supported), false, false);
					return;
				}
			}
			String obfuscatedProfileId = Tenant.getTenant(getActivity()).getCode();
			String obfuscatedAccountId = AppUser.getCurrentUser(getActivity()).getUsername();

			ProductDetails productDetails = getProductDetailsMap().get(product.getProductId());
			// The billing flow starts only when store details exist for the product, and it uses
			// the first offer's token. launchBillingFlow returns straight away; nothing here waits
			// for the outcome.
			if (productDetails != null) {
				String offerToken =  productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
				ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(
						BillingFlowParams.ProductDetailsParams.newBuilder()
								.setProductDetails(productDetails)
								.setOfferToken(offerToken)
								.build()
				);
				BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList)
						.setObfuscatedAccountId(obfuscatedProfileId)
						.setObfuscatedProfileId(obfuscatedAccountId)
						.build();

				billingClient.launchBillingFlow(getActivity(), billingFlowParams);
			}
	    }
	    
	    /**
	     * A tenant whose best subscription is a paid one with more days left than the product's
	     * grace period is asked to confirm first. For example, 30 days left with 7 grace days
	     * shows the dialog quoting 30, while 5 days left, no product or a trial goes straight to
	     * purchaseProduct.
	     */
	    protected void confirmPurchase(View v) {
	    	ProductEntry productEntry = (ProductEntry)v.getTag();
	    	
	    	if (productEntry != null) {
		    	Tenant tenant = Tenant.getTenant(getActivity());
		    	
		    	int daysRemaining = 0;
		    	boolean confirm = false;
		    	
		    	TenantProduct tenantProduct = tenant.getBestSubscription();
		    	if (tenantProduct != null && !tenantProduct.getIsTrial()) {
		    		daysRemaining = tenantProduct.getSubscriptionDaysRemaining();
		    		if (tenantProduct.getProduct() != null) {
		    			long graceDays = tenantProduct.getProduct().getGracePeriodDays();
		    			if (daysRemaining > 0 && daysRemaining > graceDays)
			    			confirm = true;
		    		}
		    	}
		    	
		    	if (!confirm) {
		    		purchaseProduct(productEntry.getProduct().getId());
		    		return;
		    	}

				if (getActivity() == null || getActivity().isFinishing())
					return;

				confirmPurchaseDialog = new ConfirmPurchaseDialog();
		    	confirmPurchaseDialog.setTitle(getString(R.string.title_confirm_new_purchase));
		    	confirmPurchaseDialog.setMessage(getString(R.string.message_confirm_new_purchase, daysRemaining));
		    	confirmPurchaseDialog.setPositiveText(getString(R.string.action_yes_please));
		    	confirmPurchaseDialog.setNegativeText(getString(R.string.action_no_thanks));
		    	confirmPurchaseDialog.setProductId(productEntry.getProduct().getId());
				confirmPurchaseDialog.show(getParentFragmentManager());
	    	}
	    }
	    
	    /**
	     * A title that is null or empty is replaced with the in-app purchase problem title.
	     */
	    protected void alert(String message, boolean finishAfter, boolean purchaseSuccessful) {
	    	alert(null, message, finishAfter, purchaseSuccessful);
	   	}
	    
	    protected void alert(String title, String message, boolean finishAfter, boolean purchaseSuccessful) {
			if (getActivity() == null || getActivity().isFinishing())
				return;

	    	alertDialog = new AlertDialog();
	    	alertDialog.setFinishAfter(finishAfter);
	    	alertDialog.setPurchaseSuccessful(purchaseSuccessful);
	    	
	    	if (SSUtil.empty(title))
		    	alertDialog.setTitle(getString(R.string.title_in_app_purchase_problem));
	    	else
		    	alertDialog.setTitle(title);

	    	alertDialog.setMessage(message);
	    	alertDialog.setNeutralText(getString(R.string.action_ok));
	    	// Not cancelable, so it closes only through its OK button, which sends the result that
	    	// may finish the activity.
	    	alertDialog.setCancelable(false);
	    	alertDialog.show(getParentFragmentManager());
	    }
	}
}
