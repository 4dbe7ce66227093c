/*
 * Runs a content reset as a chain of background tasks linked by EventBus events: the OK button
 * checks that the server can be reached, then validates the tenant, then resets the content, then
 * checks purchased products, and finally shows a success dialog. Each task, when it finishes,
 * posts the event whose handler here starts the next step. Failures end the chain with a message
 * dialog. The tasks are held in static fields, so onCreate can give a recreated fragment's manager
 * to tasks that are still running.
 */
package au.com.welriza.android.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.task.CheckReachabilityTask;
import au.com.welriza.android.activity.task.ResetContentTask;
import au.com.welriza.android.activity.task.ValidateTenantTask;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.PurchasedProductsCheckedEvent;
import au.com.welriza.android.event.ReachabilityCheckCompletedEvent;
import au.com.welriza.android.event.ResetContentCompletedEvent;
import au.com.welriza.android.event.TenantValidatedEvent;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.util.CheckPurchasedProducts;
import au.com.welriza.android.util.dialog.DialogHelper;
import au.com.welriza.android.util.dialog.SSDialogFragment;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ResetContentFragment extends WelriZaFragment {

	/**
	 * Static so a running task can still be reached after the fragment is recreated; each start
	 * method replaces the stored task.
	 */
	protected static ResetContentTask resetContentTask;
	protected static CheckReachabilityTask checkReachabilityTask;
	protected static ValidateTenantTask validateTenantTask;
	
	/**
	 * Kept so onCreate can point the dialog back at this fragment.
	 */
	protected SSDialogFragment resetSuccessfulDialog;
	
	@Subscribe(threadMode = ThreadMode.MAIN)
    public void onPurchasedProdutsChecked(PurchasedProductsCheckedEvent event) {
		// Every handler first checks for an activity that is present and not finishing, because
		// the event can arrive after the screen has gone and the dialogs need a live activity.
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
        if (event.getAnyChanges()) {
        	// A sync runs only when the product check reports changes, but the success dialog is
        	// shown either way.
        	performSync();
        }
        resetSuccessful();
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
    public void onResetContentCompleted(ResetContentCompletedEvent event) {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
        int resultCode = event.getSyncResult().getResultCode();
        int messageCode = event.getSyncResult().getMessageCode();
        String message = event.getSyncResult().getMessage();
    	// Result 0 moves on to the purchased-products check, whose event finishes the chain.
    	// Result 1 passes the server's message code and text to handleServerMessages. Any other
    	// code ends the chain with nothing shown.
    	switch (resultCode) {
    	case 0:
    		CheckPurchasedProducts checkPurchasedProducts = new CheckPurchasedProducts(getActivity()); 
    		checkPurchasedProducts.check();
    		break;
    	case 1:
    		handleServerMessages(messageCode, message);
    		break;
    	}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
    public void onReachabilityChecked(ReachabilityCheckCompletedEvent event) {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
        if (event.getServerReachable()) {
        	validateTenant();
        } else {
        	DialogHelper.displayMessage(this, getString(R.string.no_connection_to_server), getString(R.string.please_check_your_connection));
        }
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
    public void onTenantValidated(TenantValidatedEvent event) {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
        // An empty message means the tenant is valid; any text is the reason it is not and is
        // shown to the user.
        if (TextUtils.isEmpty(event.getMessage())) {
        	resetContent();
        } else {
        	DialogHelper.displayMessage(this, null, event.getMessage());
        }
	}

	@Override
	public void onPause() {
		// Handlers receive events only between onResume and onPause, when register and unregister
		// are called.
		EventHelper.unregister(this);
		hideKeyboard();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		EventHelper.register(this);
		super.onResume();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	// Static tasks from an earlier instance still hold the old fragment manager, so they get
    	// the current one before the fragment is created.
    	if (resetContentTask != null) {
    		resetContentTask.setFragmentManager(getParentFragmentManager());
    	}
    	if (checkReachabilityTask != null) {
    		checkReachabilityTask.setFragmentManager(getParentFragmentManager());
    	}
    	if (validateTenantTask != null) {
    		validateTenantTask.setFragmentManager(getParentFragmentManager());
    	}
    	if (resetSuccessfulDialog != null) {
    		resetSuccessfulDialog.setTarget(this);
    	}
        super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.reset_content, container, false);
        View ok = view.findViewById(R.id.ok_button);
        ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				startResetContent();
			}
		});
        return view;
	}

	protected void startResetContent() {
		checkReachabilityTask = new CheckReachabilityTask();
		checkReachabilityTask.setMessage(getString(R.string.progress_checking_with_server));
		// The reachability task is set to non-global; the validate and reset tasks keep their
		// default.
		checkReachabilityTask.setGlobal(false);
		checkReachabilityTask.execute(getParentFragmentManager());
	}
	
	protected void validateTenant() {
		Tenant tenant = Tenant.getTenant(getContext());
		// With no stored tenant there is nothing to validate, and the chain stops without a
		// message.
		if (tenant == null) {
			return;
		}
		validateTenantTask = new ValidateTenantTask();
		validateTenantTask.setTenant(tenant);
		validateTenantTask.setMessage(getString(R.string.progress_checking_with_server));
		validateTenantTask.execute(getParentFragmentManager());
	}
	
    public void resetContent() {
		resetContentTask = new ResetContentTask();
		resetContentTask.setMessage(getString(R.string.progress_resetting_content));
		resetContentTask.setExtraText(getString(R.string.message_we_are_loading_the_data));
		// Runs the reset with the parent fragment manager, with false as the second argument.
		resetContentTask.execute(getParentFragmentManager(), false);
	}
	
	protected void resetSuccessful() {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		resetSuccessfulDialog = new SSDialogFragment();
		resetSuccessfulDialog.setTarget(this);
		resetSuccessfulDialog.setTitle(getString(R.string.title_reset_content));
		resetSuccessfulDialog.setMessage(getString(R.string.message_reset_content_successful));
		resetSuccessfulDialog.setPositiveText(getString(R.string.action_ok));	
		resetSuccessfulDialog.show(getParentFragmentManager());
	}

	@Override
	public int getActionBarTitleResource() {
		return R.string.title_reset_content;
	}

}
