/*
 * Runs a multi-step setup wizard in a ViewPager whose pages come from a wizard model and end in a
 * review step; confirming on that step starts a background task that creates a new company from
 * the model's collected values. The model's saved Bundle goes to preferences after each validated
 * Next press and is reloaded in onCreate, so progress survives restarts, while the instance Bundle
 * carries it across recreation along with flags for open confirmation dialogs. Picking a new
 * language on the "languageId" page sets a temporary locale, downloads country, time zone,
 * currency and language data in a background task, and recreates the activity when a main-thread
 * event reports back. A cut-off position, taken from the first required page that is not
 * completed, limits how far the pager can go.
 */
package au.com.welriza.android.setup.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.activity.WelriZaActivity;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.LoadSetupDataCompletedEvent;
import au.com.welriza.android.event.SetupNewCompanyCompletedEvent;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Language;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkTaskResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.setup.wizard.model.AbstractWizardModel;
import au.com.welriza.android.setup.wizard.model.Choice;
import au.com.welriza.android.setup.wizard.model.ModelCallbacks;
import au.com.welriza.android.setup.wizard.model.NumberAndTextPage;
import au.com.welriza.android.setup.wizard.model.Page;
import au.com.welriza.android.setup.wizard.model.SingleTextPage;
import au.com.welriza.android.setup.wizard.ui.PageFragmentCallbacks;
import au.com.welriza.android.setup.wizard.ui.ReviewCallbacks;
import au.com.welriza.android.setup.wizard.ui.ReviewFragment;
import au.com.welriza.android.setup.wizard.ui.StepPagerStrip;
import au.com.welriza.android.util.Country;
import au.com.welriza.android.util.CurrencyHelper;
import au.com.welriza.android.util.DialogHelperOld;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.WelriZaLocaleHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SetupWizardActivity extends WelriZaActivity
	implements PageFragmentCallbacks, ReviewCallbacks, ModelCallbacks {
	/**
	 * Locale waiting for confirmation in the language dialog, kept so that dialog can be shown
	 * again after recreation or a resume.
	 */
	protected Locale pendingNewLocale = null;
	/**
	 * True when the open dialogs were rebuilt in onCreate or stayed attached through a pause, so
	 * the next onResume skips showing them again; onResume clears it afterwards.
	 */
	protected boolean dialogsRestored = false;
	/**
	 * Each show or confirm method sets its own flag and that dialog's button handler clears it;
	 * onSaveInstanceState stores these flags so onCreate can rebuild the dialogs.
	 */
	protected boolean confirmExitDialogShowing = false;
	protected boolean confirmRestartAppDialogShowing = false;
	protected boolean confirmSetupNewCompanyDialogShowing = false;
	protected boolean setupSuccessfulDialogShowing = false;
	protected boolean setupFailedDialogShowing = false;
	/**
	 * Message of the open failure dialog, kept so the same text can be shown again after
	 * recreation or resume.
	 */
	protected String setupFailedDialogMessage;
	/**
	 * Progress view shown while LoadSetupDataTask runs; onLoadSetupDataCompleted dismisses it and
	 * sets it back to null.
	 */
	protected AlertDialog downloadDataDialog;
	/**
	 * Returned from onRetainCustomNonConfigurationInstance so a running task outlives a
	 * configuration change, then given the new fragment manager in onCreate.
	 */
	protected SetupNewCompanyTask setupNewCompanyTask;

	private ViewPager mPager;
	private MyPagerAdapter mPagerAdapter;
	private StepPagerStrip mStepPagerStrip;
	/**
	 * True after the user jumps from the review step to edit a page; Next then reads OK and goes
	 * straight back to the last reachable step.
	 */
	private boolean mEditingAfterReview;
	private Button mNextButton;
	/**
	 * Original Next background, put back on every non-review step because the review step replaces
	 * it with the finish background.
	 */
	private Drawable baseNextButtonBackground;
	private Button mPrevButton;
	/**
	 * Pager positions 0 to size-1 map to these pages, and position size is the review step.
	 */
	private List<Page> mCurrentPageSequence;
	/**
	 * Set just before a jump made from the review step, so the onPageSelected it causes keeps
	 * mEditingAfterReview instead of clearing it.
	 */
	private boolean mConsumePageSelectedEvent;
	/**
	 * Created on first use by getWizardModel; subclasses can supply another model through
	 * setWizardModel.
	 */
	protected AbstractWizardModel mWizardModel;

	/**
	 * Delivered on the main thread, and only while the activity is registered between onResume and
	 * onPause.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLoadSetupDataCompleted(LoadSetupDataCompletedEvent event) {
		if (!isFinishing()) {
			try {
				// Any error while dismissing is ignored, and the finally block nulls the field in
				// every case so an old dialog is never dismissed twice.
				if (downloadDataDialog != null && downloadDataDialog.isShowing()) {
					downloadDataDialog.dismiss();
				}
			} catch (Exception e) {
				// Do nothing
			} finally {
				downloadDataDialog = null;
			}
			int resultCode = event.getResult();
			// Code 0 swaps the default info texts for the new language and recreates the activity;
			// code 1 shows the event's message, or a generic network error when it has none; other
			// codes do nothing.
			switch (resultCode) {
				case 0:
					updateDefaultTexts();
					recreateWizard();
					break;
				case 1:
					if (event.getMessage() != null)
						DialogHelperOld.displayMessage(this, event.getMessage(), getString(R.string.message_new_language_could_not_be_applied));
					else
						DialogHelperOld.displayMessage(this, getString(R.string.message_network_error), getString(R.string.message_new_language_could_not_be_applied));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Code 0 wipes the stored wizard data and shows the success dialog; code 1 shows the failure
	 * dialog with the event message or a network error fallback; other codes are ignored.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSetupNewCompanyCompleted(SetupNewCompanyCompletedEvent event) {
		if (!isFinishing()) {
			int resultCode = event.getResult();
			String message = event.getMessage();
			switch (resultCode) {
				case 0:
					clearSetupData();
					showSetupSuccessfulDialog();
					break;
				case 1:
					if (message != null)
						showSetupFailedDialog(message);
					else
						showSetupFailedDialog(getString(R.string.message_network_error));
					break;
				default:
					break;
			}
		}
	}

	protected AbstractWizardModel getWizardModel() {
		if (mWizardModel == null) {
			mWizardModel = new WelriZaWizardModel(this);
		}
		return mWizardModel;
	}

	protected void setWizardModel(AbstractWizardModel mWizardModel) {
		this.mWizardModel = mWizardModel;
	}

	/**
	 * Yes sends the model's "code" and "email" values to a background removal of the temporary
	 * tenant, deletes the stored wizard data, and finishes with RESULT_CANCELED; No only closes
	 * the dialog.
	 */
	protected void confirmExitWizard() {
		final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				try {
					dialogInterface.dismiss();
				} catch (Exception e) {
					// Do nothing
				}
				if (i == DialogInterface.BUTTON_POSITIVE) {
					Map<String, String> valueMap = new HashMap<>();
					getWizardModel().getValueMap(valueMap);
					String code = valueMap.get("code");
					String email = valueMap.get("email");
					RemoveTemporaryTenantTask removeTemporaryTenantTask = new RemoveTemporaryTenantTask();
					removeTemporaryTenantTask.execute(code, email);
					// Wizard data is removed at once here, while RemoveTemporaryTenantTask clears
					// the stored company code and email as well only when its network call
					// succeeds.
					PreferenceHelper.instance().removeSetupWizardData(SetupWizardActivity.this);
					SetupWizardActivity.this.setResult(Activity.RESULT_CANCELED);
					finish();
				}
				// Cleared for either button so a later recreation does not show the dialog again.
				confirmExitDialogShowing = false;
			}
		};

		if (!isFinishing()) {
			AlertDialog mDialog = new AlertDialog.Builder(this).create();
			mDialog.setCancelable(false);
			mDialog.setTitle(getString(R.string.setup_wizard_exit_title));
			mDialog.setMessage(getString(R.string.setup_wizard_exit_message));
			mDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.action_yes_quit), onClickListener);
			mDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.action_no), onClickListener);
			mDialog.show();
		}
		confirmExitDialogShowing = true;
	}

	/**
	 * Asks before creating the company; only the positive button calls setupNewCompany, and
	 * nothing runs once the activity is finishing.
	 */
	protected void confirmSetupNewCompany() {
		final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				if (!isFinishing()) {
					dialogInterface.dismiss();
					if (i == DialogInterface.BUTTON_POSITIVE) {
						setupNewCompany();
					}
				}
				confirmSetupNewCompanyDialogShowing = false;
			}
		};

		if (!isFinishing()) {
			AlertDialog mDialog = new AlertDialog.Builder(this).create();
			mDialog.setCancelable(false);
			mDialog.setTitle(getString(R.string.setup_complete_title));
			mDialog.setMessage(getString(R.string.setup_complete_message));
			mDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.action_create_company), onClickListener);
			mDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.action_cancel), onClickListener);
			mDialog.show();
		}
		confirmSetupNewCompanyDialogShowing = true;
	}

	/**
	 * A null locale is ignored. On OK the temporary locale is applied, currency and language
	 * caches are reset, a download progress dialog opens, and LoadSetupDataTask runs; its result
	 * comes back through onLoadSetupDataCompleted.
	 */
	protected void confirmApplyNewLanguage(final Locale locale) {
		if (locale == null) {
			return;
		}
		pendingNewLocale = locale;
		final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				if (!isFinishing()) {
					dialogInterface.dismiss();
				}
				// The dialog has only an OK button and cannot be cancelled, so this branch runs
				// each time the user closes it.
				if (i == DialogInterface.BUTTON_POSITIVE) {
					setNewLocale(locale);
					// Caches are reset before the download so values loaded under the old locale
					// are not kept.
					CurrencyHelper.reset();
					Language.reset();
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SetupWizardActivity.this);
					dialogBuilder.setView(getLayoutInflater().inflate(R.layout.download_setup_data_dialog, null));
					downloadDataDialog = dialogBuilder.create();
					downloadDataDialog.show();
					LoadSetupDataTask loadSetupDataTask = new LoadSetupDataTask();
					loadSetupDataTask.execute();
				}
				confirmRestartAppDialogShowing = false;
			}
		};

		if (!isFinishing()) {
			AlertDialog mDialog = new AlertDialog.Builder(this).create();
			mDialog.setCancelable(false);
			mDialog.setTitle(getString(R.string.title_language_changed));
			mDialog.setMessage(getString(R.string.message_language_changed));
			mDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.action_ok), onClickListener);
			mDialog.show();
		}
		confirmRestartAppDialogShowing = true;
	}

	/**
	 * OK returns the model's "username" and "password" values to the caller in the result Intent
	 * with RESULT_OK, then finishes.
	 */
	protected void showSetupSuccessfulDialog() {
		final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				if (!isFinishing()) {
					try {
						dialogInterface.dismiss();
					} catch (Exception e) {
						// Do nothing
					}
				}
				if (i == DialogInterface.BUTTON_POSITIVE) {
					Map<String, String> valueMap = new HashMap<>();
					getWizardModel().getValueMap(valueMap);
					Intent intent = new Intent();
					intent.putExtra("username", valueMap.get("username"));
					intent.putExtra("password", valueMap.get("password"));
					SetupWizardActivity.this.setResult(Activity.RESULT_OK, intent);
					finish();
				}
				setupSuccessfulDialogShowing = false;
			}
		};

		if (!isFinishing()) {
			AlertDialog mDialog = new AlertDialog.Builder(this).create();
			mDialog.setCancelable(false);
			mDialog.setTitle(getString(R.string.setup_successful_title));
			mDialog.setMessage(getString(R.string.setup_successful_message));
			mDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.action_ok), onClickListener);
			mDialog.show();
		}
		setupSuccessfulDialogShowing = true;
	}

	/**
	 * The message is stored after showing so onSaveInstanceState and onResume can show it again;
	 * OK clears both the message and the flag.
	 */
	protected void showSetupFailedDialog(String setupFailedDialogMessage) {
		final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				SetupWizardActivity.this.setupFailedDialogMessage = null;
				setupFailedDialogShowing = false;
				dialogInterface.dismiss();
			}
		};

		if (!isFinishing()) {
			AlertDialog mDialog = new AlertDialog.Builder(this).create();
			mDialog.setCancelable(false);
			mDialog.setTitle(getString(R.string.setup_failed_title));
			mDialog.setMessage(setupFailedDialogMessage);
			mDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.action_ok), onClickListener);
			mDialog.show();
		}
		setupFailedDialogShowing = true;
		this.setupFailedDialogMessage = setupFailedDialogMessage;
	}

	/**
	 * Copies the model's current values into a new map and runs SetupNewCompanyTask with a
	 * starting message and the support fragment manager.
	 */
	protected void setupNewCompany() {
		HashMap<String, String> valueMap = new HashMap<>();
		getWizardModel().getValueMap(valueMap);
		setupNewCompanyTask = new SetupNewCompanyTask();
		setupNewCompanyTask.setMessage(getString(R.string.progress_starting_company_setup));
		setupNewCompanyTask.setValueMap(valueMap);
		setupNewCompanyTask.execute(getSupportFragmentManager(), new Void[0]);
	}

	@Override
	protected void onPause() {
		// Unregistering here means events posted while paused are not delivered to this activity.
		EventHelper.unregister(this);
		// Open dialogs stay attached while paused, so onResume must not show them again.
		dialogsRestored = true;
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setup_wizard);

		if (savedInstanceState != null) {
			getWizardModel().load(savedInstanceState.getBundle("model"));
		} else {
			getWizardModel().load(PreferenceHelper.instance().getSetupWizardData(this));
		}

		// After a configuration change the running task is picked up again and pointed at the new
		// fragment manager.
		if (setupNewCompanyTask == null && getLastCustomNonConfigurationInstance() instanceof SetupNewCompanyTask) {
			setupNewCompanyTask = (SetupNewCompanyTask) getLastCustomNonConfigurationInstance();
		}
		if (setupNewCompanyTask != null) {
			setupNewCompanyTask.setFragmentManager(this.getSupportFragmentManager());
		}

		getWizardModel().registerListener(this);

		mPagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
		mPager = findViewById(R.id.pager);
		mPager.setAdapter(mPagerAdapter);
		mStepPagerStrip = findViewById(R.id.strip);
		mStepPagerStrip.setOnPageSelectedListener(new StepPagerStrip.OnPageSelectedListener() {
			@Override
			public void onPageStripSelected(int position) {
				// Taps past the reachable pages are clamped to the last one; with a count of 3,
				// tapping step 5 selects position 2.
				position = Math.min(mPagerAdapter.getCount() - 1, position);
				if (mPager.getCurrentItem() != position) {
					mPager.setCurrentItem(position);
				}
			}
		});

		mNextButton = findViewById(R.id.next_button);
		if (mNextButton != null) {
			baseNextButtonBackground = mNextButton.getBackground();
		}
		mPrevButton = findViewById(R.id.prev_button);

		mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mStepPagerStrip.setCurrentPage(position);

				if (mConsumePageSelectedEvent) {
					mConsumePageSelectedEvent = false;
					return;
				}

				// Any ordinary page change ends edit-after-review mode, so Next goes back to
				// stepping forward one page.
				mEditingAfterReview = false;
				updateBottomBar();
			}
		});

		mNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Position equal to the sequence size is the review step, where Next opens the
				// create-company confirmation through finishWizard.
				if (mPager.getCurrentItem() == mCurrentPageSequence.size()) {
					finishWizard();
				} else {
					Page currentPage = mCurrentPageSequence.get(mPager.getCurrentItem());
					// A page that fails validation keeps the pager where it is and saves nothing.
					if (currentPage.validate()) {
						if (mEditingAfterReview) {
							// Jumps to the last reachable page, which is the review step when no
							// required page is still incomplete.
							mPager.setCurrentItem(mPagerAdapter.getCount() - 1);
						} else {
							mPager.setCurrentItem(mPager.getCurrentItem() + 1);
						}
						// Saving after each validated step lets a wizard started without instance
						// state resume from these stored values in onCreate.
						Bundle bundle = getWizardModel().save();
						PreferenceHelper.instance().setSetupWizardData(SetupWizardActivity.this, bundle);
						// Leaving the language page with a chosen language may start the locale
						// change; setNewLanguage asks only when the locale differs.
						if (currentPage.getId().equals("languageId")) {
							Choice choice = currentPage.getSavedChoice();
							if (choice != null) {
								Language language = (Language) Language.getEntityForId(Language.class, choice.getCode());
								if (language != null) {
									setNewLanguage(language);
								}
							}
						}
					}
				}
			}
		});

		mPrevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The Previous button is hidden on position 0 by updateBottomBar, so this never
				// goes below the first page.
				mPager.setCurrentItem(mPager.getCurrentItem() - 1);
			}
		});

		onPageTreeChanged();
		// Check previous configuration for any open dialogs
		if (savedInstanceState != null) {
			// The dialogs re-shown below are already on screen when onResume runs, so this flag
			// stops them from appearing twice.
			dialogsRestored = true;
			if (savedInstanceState.getBoolean("confirmExitDialogShowing", false)) {
				confirmExitWizard();
			}
			if (savedInstanceState.getBoolean("confirmRestartAppDialogShowing", false)) {
				// The locale is read from the Bundle first so the language dialog is rebuilt with
				// the same pending choice.
				pendingNewLocale = (Locale) savedInstanceState.getSerializable("pendingNewLocale");
				confirmApplyNewLanguage(pendingNewLocale);
			}
			if (savedInstanceState.getBoolean("confirmSetupNewCompanyDialogShowing", false)) {
				confirmSetupNewCompany();
			}
			if (savedInstanceState.getBoolean("setupSuccessfulDialogShowing", false)) {
				showSetupSuccessfulDialog();
			}
			if (savedInstanceState.getBoolean("setupFailedDialogShowing", false)) {
				showSetupFailedDialog(savedInstanceState.getString("setupFailedDialogMessage"));
			}
		}
	}

	/**
	 * Subclasses can override what the final Next press does; here it only asks for confirmation.
	 */
	protected void finishWizard() {
		confirmSetupNewCompany();
	}

	@Override
	public void onResume() {
		// Registered before any dialog is re-shown so completion events that follow reach this
		// activity.
		EventHelper.register(this);
		// Re-show open dialogs unless they are already on screen
		if (!dialogsRestored) {
			if (confirmRestartAppDialogShowing && pendingNewLocale != null) {
				confirmApplyNewLanguage(pendingNewLocale);
			}
			if (confirmSetupNewCompanyDialogShowing) {
				confirmSetupNewCompany();
			}
			if (setupSuccessfulDialogShowing) {
				showSetupSuccessfulDialog();
			}
			// The failure dialog is shown again only when a non-empty message was kept.
			if (setupFailedDialogShowing && !SSUtil.empty(setupFailedDialogMessage)) {
				showSetupFailedDialog(setupFailedDialogMessage);
			}
		}
		// Cleared so that only a later pause or restore sets it again.
		dialogsRestored = false;
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.setup_wizard_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		confirmExitWizard();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Both the cancel menu item and the home button ask for exit confirmation.
		if (itemId == R.id.menu_cancel) {
			confirmExitWizard();
			return true;
		} else if (itemId == android.R.id.home) {
			confirmExitWizard();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPageTreeChanged() {
		mCurrentPageSequence = getWizardModel().getCurrentPageSequence();
		recalculateCutOffPage();
		mStepPagerStrip.setPageCount(mCurrentPageSequence.size() + 1); // + 1 = review step
		mPagerAdapter.notifyDataSetChanged();
		updateBottomBar();
	}

	/**
	 * On the review step Next shows the finish label and background; on other steps it shows OK or
	 * Next, is disabled on the cut-off page, and gets its original background back.
	 */
	private void updateBottomBar() {
		int position = mPager.getCurrentItem();
		if (position == mCurrentPageSequence.size()) {
			mNextButton.setText(getFinishWizardButtonTextRes());
			mNextButton.setBackgroundResource(R.drawable.finish_background);
		} else {
			mNextButton.setText(mEditingAfterReview
				? R.string.action_ok
				: R.string.next);

			// The cut-off page is the first incomplete required page, so Next stays disabled there
			// until it is completed.
			mNextButton.setEnabled(position != mPagerAdapter.getCutOffPage());
			if (baseNextButtonBackground != null) {
				mNextButton.setBackground(baseNextButtonBackground);
			}
		}

		mPrevButton.setVisibility(position <= 0 ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Subclasses can change the label of the final button.
	 */
	protected int getFinishWizardButtonTextRes() {
		return R.string.action_create_company;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Keeps the setup task across a configuration change; with no task the superclass decides
		// what to retain.
		return setupNewCompanyTask != null ? setupNewCompanyTask : super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the listener stops the model from calling back into a destroyed activity.
		getWizardModel().unregisterListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle("model", getWizardModel().save());
		outState.putBoolean("confirmRestartAppDialogShowing", confirmRestartAppDialogShowing);
		outState.putBoolean("confirmSetupNewCompanyDialogShowing", confirmSetupNewCompanyDialogShowing);
		outState.putBoolean("confirmExitDialogShowing", confirmExitDialogShowing);
		outState.putBoolean("setupSuccessfulDialogShowing", setupSuccessfulDialogShowing);
		outState.putBoolean("setupFailedDialogShowing", setupFailedDialogShowing);
		outState.putString("setupFailedDialogMessage", setupFailedDialogMessage);
		// Locale is Serializable, so it can be stored directly; onCreate reads it back before
		// re-showing the language dialog.
		outState.putSerializable("pendingNewLocale", pendingNewLocale);
	}

	@Override
	public AbstractWizardModel onGetModel() {
		return getWizardModel();
	}

	@Override
	public void onEditScreenAfterReview(String key) {
		for (int i = mCurrentPageSequence.size() - 1; i >= 0; i--) {
			if (mCurrentPageSequence.get(i).getKey().equals(key)) {
				mConsumePageSelectedEvent = true;
				mEditingAfterReview = true;
				mPager.setCurrentItem(i);
				updateBottomBar();
				break;
			}
		}
	}

	@Override
	public void onPageDataChanged(Page page) {
		if (page.isRequired()) {
			if (recalculateCutOffPage()) {
				mPagerAdapter.notifyDataSetChanged();
				updateBottomBar();
			}
		}
	}

	@Override
	public Page onGetPage(String key) {
		return getWizardModel().findByKey(key);
	}

	/**
	 * Returns true when the cut-off changed. The default size+1 means no limit: with 3 pages
	 * getCount is min(5, 4) = 4, all pages plus review. If page 1 is required and incomplete, the
	 * cut-off is 1 and getCount is min(2, 4) = 2.
	 */
	private boolean recalculateCutOffPage() {
		// Cut off the pager adapter at first required page that isn't completed
		int cutOffPage = mCurrentPageSequence.size() + 1;
		for (int i = 0; i < mCurrentPageSequence.size(); i++) {
			Page page = mCurrentPageSequence.get(i);
			if (page.isRequired() && !page.isCompleted()) {
				cutOffPage = i;
				break;
			}
		}

		if (mPagerAdapter.getCutOffPage() != cutOffPage) {
			mPagerAdapter.setCutOffPage(cutOffPage);
			return true;
		}

		return false;
	}

	/**
	 * Also called on a background thread from RemoveTemporaryTenantTask once the removal succeeds.
	 */
	protected void clearSetupData() {
		PreferenceHelper.instance().setSetupWizardCompanyCode(this, null);
		PreferenceHelper.instance().setSetupWizardCompanyEmail(this, null);
		PreferenceHelper.instance().removeSetupWizardData(this);
	}

	/**
	 * The active locale is compared with the new language's locale, or with the current locale
	 * (default when unset) if no language is given; confirmation is asked only when they differ.
	 */
	protected void setNewLanguage(Language newLanguage) {
		Locale currentLocale = WelriZaLocaleHelper.instance().getLocale(this);
		if (currentLocale == null) {
			currentLocale = Locale.getDefault();
		}
		Locale currentActiveLocale = WelriZaLocaleHelper.instance().getLocale(this);
		Locale newLocale = currentLocale;
		if (newLanguage != null) {
			newLocale = newLanguage.getLocale();
		}
		if (!SSUtil.compareLocale(currentActiveLocale, newLocale)) {
			confirmApplyNewLanguage(newLocale);
		}
	}

	/**
	 * A null locale is ignored; the temporary locale is what later resource lookups use after
	 * recreation.
	 */
	protected void setNewLocale(Locale locale) {
		if (locale != null) {
			WelriZaLocaleHelper.instance().setTempLocale(locale);
		}
	}

	/**
	 * Replaces the default text choices of the three pages with these ids by strings loaded in the
	 * new language; the casts depend on each id belonging to that page type.
	 */
	protected void updateDefaultTexts() {
		if (mCurrentPageSequence != null) {
			for (Page page : mCurrentPageSequence) {
				if (page.getId().equalsIgnoreCase("quoteInfo")) {
					((NumberAndTextPage) page).setTextChoice(new Choice("quoteInformation", getString(R.string.default_quote_information)));
				} else if (page.getId().equalsIgnoreCase("invoiceInfo")) {
					((NumberAndTextPage) page).setTextChoice(new Choice("invoicePaymentInformation", getString(R.string.default_payment_information)));
				} else if (page.getId().equalsIgnoreCase("rotrutInformation")) {
					((SingleTextPage) page).setChoice(new Choice("rotrutInfo", getString(R.string.default_rotrut_information)));
				}
			}
		}
	}

	/**
	 * Recreating reloads resources under the new locale; subclasses can override this step.
	 */
	protected void recreateWizard() {
		this.recreate();
	}

	/**
	 * The page count is capped by the cut-off, and any position at or beyond the sequence size
	 * gets a ReviewFragment.
	 */
	public class MyPagerAdapter extends FragmentStatePagerAdapter {
		private int mCutOffPage;
		private Fragment mPrimaryItem;

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			if (i >= mCurrentPageSequence.size()) {
				return new ReviewFragment();
			}

			return mCurrentPageSequence.get(i).createFragment();
		}

		@Override
		public int getItemPosition(Object object) {
			if (object == mPrimaryItem) {
				// Re-use the current fragment (its position never changes)
				return POSITION_UNCHANGED;
			}

			return POSITION_NONE;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			// Remembers the visible fragment so getItemPosition can keep it during a rebuild.
			mPrimaryItem = (Fragment) object;
		}

		@Override
		public int getCount() {
			if (mCurrentPageSequence == null) {
				// Before the sequence is known the adapter shows at most one page.
				return Math.min(mCutOffPage + 1, 1);
			}
			return Math.min(mCutOffPage + 1, mCurrentPageSequence.size() + 1);
		}

		public void setCutOffPage(int cutOffPage) {
			// A negative value means no limit and is stored as Integer.MAX_VALUE.
			if (cutOffPage < 0) {
				cutOffPage = Integer.MAX_VALUE;
			}
			mCutOffPage = cutOffPage;
		}

		public int getCutOffPage() {
			return mCutOffPage;
		}
	}

	@Override
	public Context getContext() {
		return this;
	}

	/**
	 * Expects the code then the email as parameters; the stored setup data is cleared only when a
	 * result comes back with no error message.
	 */
	protected class RemoveTemporaryTenantTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... values) {
			String code = values[0];
			String email = values[1];
			Context appContextCanBeNull = WelriZaApplication.getAppContextCanBeNull();
			NetworkResult networkResult = NetworkUtilitiesSpring.instance().removeTemporaryTenant(appContextCanBeNull, code, email);
			if (networkResult != null && !networkResult.hasErrorMessage()) {
				clearSetupData();
			}
			return null;
		}
	}

	/**
	 * Five downloads run in order (countries, time zones, currencies, languages, default language
	 * per country); the first result with an error message stops the task with FAILURE and that
	 * result, and each non-null holder is stored before the next call.
	 */
	protected class LoadSetupDataTask extends AsyncTask<String, Void, NetworkTaskResult> {
		@Override
		protected NetworkTaskResult doInBackground(String... values) {
			Context context = SetupWizardActivity.this;

			NetworkResult networkResult = NetworkUtilitiesSpring.instance().getAllCountries(context, true);
			if (networkResult != null && networkResult.hasErrorMessage()) {
				return new NetworkTaskResult(NetworkTaskResult.FAILURE, networkResult);
			}
			NetworkUtilitiesSpring.CountryMapHolder countryMapHolder = (NetworkUtilitiesSpring.CountryMapHolder) networkResult.getResult();
			if (countryMapHolder != null) {
				Country.setCountries(context, countryMapHolder.countryMap);
			}

			networkResult = NetworkUtilitiesSpring.instance().getAllTimeZones(context, true);
			if (networkResult != null && networkResult.hasErrorMessage()) {
				return new NetworkTaskResult(NetworkTaskResult.FAILURE, networkResult);
			}
			NetworkUtilitiesSpring.CountryTimeZonesHolder timeZonesHolder = (NetworkUtilitiesSpring.CountryTimeZonesHolder) networkResult.getResult();
			if (timeZonesHolder != null) {
				Country.setCountryTimeZones(context, timeZonesHolder.timeZoneMap);
			}

			networkResult = NetworkUtilitiesSpring.instance().getAllCurrencies(context, true);
			if (networkResult != null && networkResult.hasErrorMessage()) {
				return new NetworkTaskResult(NetworkTaskResult.FAILURE, networkResult);
			}
			NetworkUtilitiesSpring.CurrencyMapHolder currencyMapHolder = (NetworkUtilitiesSpring.CurrencyMapHolder) networkResult.getResult();
			if (currencyMapHolder != null) {
				// The currency cache is reset again right before the new map is installed.
				CurrencyHelper.reset();
				CurrencyHelper.setCurrencyMap(context, currencyMapHolder.currencyMap);
			}

			networkResult = NetworkUtilitiesSpring.instance().getSupportedLanguages(context);
			if (networkResult != null && networkResult.hasErrorMessage()) {
				return new NetworkTaskResult(NetworkTaskResult.FAILURE, networkResult);
			}
			NetworkUtilitiesSpring.LanguageHolder languageHolder = (NetworkUtilitiesSpring.LanguageHolder) networkResult.getResult();
			if (languageHolder != null) {
				for (Language language : languageHolder.languageList) {
					// Each language's cache is cleared before it is updated or added in the
					// database.
					language.clearCache();
					DomainDBEntity.updateOrAdd(language);
				}
			}

			networkResult = NetworkUtilitiesSpring.instance().getDefaultLanguagePerCountry(context);
			if (networkResult != null && networkResult.hasErrorMessage()) {
				return new NetworkTaskResult(NetworkTaskResult.FAILURE, networkResult);
			}
			NetworkUtilitiesSpring.DefaultLanguageMapHolder defaultLanguageMapHolder = (NetworkUtilitiesSpring.DefaultLanguageMapHolder) networkResult.getResult();
			if (defaultLanguageMapHolder != null) {
				Language.setDefaultLanguagePerCountryMap(defaultLanguageMapHolder.defaultLanguageMap);
			}

			return new NetworkTaskResult(NetworkTaskResult.SUCCESS);
		}

		@Override
		protected void onPostExecute(NetworkTaskResult result) {
			super.onPostExecute(result);
			LoadSetupDataCompletedEvent event = new LoadSetupDataCompletedEvent();
			if (result != null) {
				event.setResult(result.getCode());
				if (result.getNetworkResult() != null) {
					event.setMessage(result.getNetworkResult().getMessageText());
				}
			}
			EventHelper.post(event);
		}
	}
}
