/*
 * Runs a report-settings screen. Up to five child selection fragments (date, common, top/bottom,
 * object and graph) each validate, warn about and supply parts of the report selection. A run
 * request validates them first and may show a confirmation dialog listing warnings. It then saves
 * the selection to preferences and starts a DownloadReportTask. When a ReportDownloadedEvent
 * arrives on the main thread, the file opens in an external viewer and is deleted when the viewer
 * returns. Events are received only between onResume and onPause, and subclasses supply the
 * layout, the current selection and the saved selection.
 */
package au.com.welriza.android.activity.report;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.WelriZaFragment;
import au.com.welriza.android.activity.dialog.SomeGraphsUnavailableWarningDialog;
import au.com.welriza.android.activity.task.DownloadReportTask;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.ReportCompareWithPreviousYearChangedEvent;
import au.com.welriza.android.event.ReportDownloadedEvent;
import au.com.welriza.android.report.BaseReportSelection;
import au.com.welriza.android.report.ReportPeriod;
import au.com.welriza.android.report.ReportSelection;
import au.com.welriza.android.util.IntentHelper;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.WelriZaUtil;
import au.com.welriza.android.util.StorageHelper;
import au.com.welriza.android.util.dialog.DialogHelper;
import au.com.welriza.android.util.dialog.SSConfirmDialogFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class ReportFragment extends WelriZaFragment {
  /**
   * Static, so one task is shared by every instance and outlives a recreated fragment; onCreate
   * re-points it at the new instance's parent fragment manager.
   */
  protected static DownloadReportTask downloadReportTask;
  /**
   * Kept in a field so that onCreate can reset the dialog's target to this fragment when the field
   * is set.
   */
  protected ConfirmCreateReportDialog confirmCreateReportDialog;
  protected SomeGraphsUnavailableWarningDialog someGraphsUnavailableWarningDialog;
  /**
   * Uri of the downloaded file currently handed to a viewer; the result callback registered in
   * onCreate deletes it when the viewer returns.
   */
  protected Uri tempFileUri;
  /**
   * Registered in onCreate, because AndroidX requires registerForActivityResult before the
   * fragment reaches STARTED.
   */
  ActivityResultLauncher<Intent> displayReportActivityResultLauncher;

  public ReportFragment() {
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onReportDownloaded(final ReportDownloadedEvent event) {
    // Events can arrive while the host activity is finishing, and the handling below needs a live
    // activity for file deletion and dialogs.
    if (getActivity() == null || getActivity().isFinishing()) {
      return;
    }

    // Result 0 opens the file and result 1 deletes it and reports the server response; any other
    // value is ignored and leaves the file untouched.
    switch (event.getResult()) {
    case 0:
      displayReport(event.getFileUri());
      break;
    case 1:
      // The file from a failed download is removed before the message is shown, so nothing is left
      // behind on error.
      StorageHelper.deleteFile(getActivity(), event.getFileUri());
      handleServerMessages(event.getServerResponseCode(), event.getMessage());
      break;
    default:
      break;
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onCompareWithPreviusYearChanged(final ReportCompareWithPreviousYearChangedEvent event) {
    if (getActivity() == null || getActivity().isFinishing()) {
      return;
    }
    final boolean compareWithPreviousYear = event.getCompareWithPreviousYear();

    ReportGraphSelectionFragment reportGraphSelectionFragment = getReportGraphSelectionFragment();
    if (reportGraphSelectionFragment != null) {
      // The flag is inverted before it is passed, so turning comparison on passes false; the
      // warning follows only in that case and only when the graph fragment exists.
      reportGraphSelectionFragment.hideOrShowSomeGraphSelections(!compareWithPreviousYear);
      if (compareWithPreviousYear) {
        showSomeGraphsUnavailableWarning();
      }
    }
  }

  protected void showSomeGraphsUnavailableWarning() {
    if (getActivity() == null || getActivity().isFinishing()) {
      return;
    }

    // Check to see if the show warning is enabled, if not, return
    if (!PreferenceHelper.instance().getShowSomeGraphsUnavailableWarning(getContext())) {
      return;
    }

    // A new dialog is built on each call; the field keeps it so that onCreate can rebind its
    // target.
    someGraphsUnavailableWarningDialog = new SomeGraphsUnavailableWarningDialog();
    someGraphsUnavailableWarningDialog.setTarget(this);
    someGraphsUnavailableWarningDialog.setTitle(getString(R.string.title_information));
    someGraphsUnavailableWarningDialog.setPositiveText(getString(R.string.action_ok));
    someGraphsUnavailableWarningDialog.setNegativeText(null);
    someGraphsUnavailableWarningDialog.show(getParentFragmentManager());
  }

  @Override
  public void onPause() {
    // Unregistering here pairs with the registration in onResume, so events reach this fragment
    // only while it is resumed.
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
    // The task is static, so a download started by an earlier instance gets this instance's parent
    // fragment manager.
    if (this.downloadReportTask != null) {
      this.downloadReportTask.setFragmentManager(this.getParentFragmentManager());
    }
    if (this.confirmCreateReportDialog != null) {
      this.confirmCreateReportDialog.setTarget(this);
    }
    if (this.someGraphsUnavailableWarningDialog != null) {
      this.someGraphsUnavailableWarningDialog.setTarget(this);
    }
    // The callback deletes the temporary file whatever result the viewer returns; if the activity
    // is already gone, the file is left in place.
    displayReportActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
              @Override
              public void onActivityResult(ActivityResult result) {
                if (getActivity() == null) {
                  return;
                }
                StorageHelper.deleteFile(getActivity(), tempFileUri);
              }
            });
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    final View root = inflater.inflate(getLayout(), container, false);

    // The run button and the menu_run_report item both go through confirmDownloadReport, so both
    // paths get the same validation and warnings.
    root.findViewById(R.id.run_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hideKeyboard();
        confirmDownloadReport();
      }
    });

    // Saved preferences are applied only on a fresh creation; on recreation this step is skipped
    // and they do not overwrite the child fragments' current values.
    if (savedInstanceState == null) {
      BaseReportSelection reportSelection = getSavedReportSelection();
      if (reportSelection != null) {
        ReportDateSelectionFragment reportDateSelectionFragment = getReportDateSelectionFragment();
        if (reportDateSelectionFragment != null) {
            reportDateSelectionFragment.load(reportSelection);
        }
        ReportCommonSelectionFragment reportCommonSelectionFragment = getReportCommonSelectionFragment();
        if (reportCommonSelectionFragment != null) {
          reportCommonSelectionFragment.load(reportSelection);
        }
        ReportGraphSelectionFragment reportGraphSelectionFragment = getReportGraphSelectionFragment();
        if (reportGraphSelectionFragment != null) {
          reportGraphSelectionFragment.load(reportSelection);
        }
      }
    }

    return root;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    ReportGraphSelectionFragment reportGraphSelectionFragment = getReportGraphSelectionFragment();
    if (reportGraphSelectionFragment != null) {
      // Runs after the view is created, because the child fragments declared in the layout exist
      // only then; graph types not allowed for the current report are hidden.
      reportGraphSelectionFragment.hideDisallowedGraphTypes(getReportSelection().getReport());
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflator) {
    inflator.inflate(R.menu.report_menu, menu);
    super.onCreateOptionsMenu(menu, inflator);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.menu_run_report) {
      confirmDownloadReport();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * The flow is to validate, then collect warnings, then either ask for confirmation or download
   * directly; a failed validation stops here with no dialog.
   */
  protected void confirmDownloadReport() {
    if (getActivity() == null || getActivity().isFinishing()) {
      return;
    }

    if (!validate()) {
      return;
    }

    List<String> summaryMessageList = validateWarning();
    // The messages are joined with no extra separators; the line separators come from
    // validateWarning itself, and its last entry is the proceed question.
    if (summaryMessageList != null && summaryMessageList.size() > 0) {
      StringBuilder messageBuilder = new StringBuilder();
      for (String message : summaryMessageList) {
        messageBuilder.append(message);
      }
      confirmCreateReportDialog = new ConfirmCreateReportDialog();
      confirmCreateReportDialog.setTarget(this);
      confirmCreateReportDialog.setTitle(getString(R.string.title_warning));
      confirmCreateReportDialog.setMessage(messageBuilder.toString());
      confirmCreateReportDialog.setPositiveText(getString(R.string.action_yes_proceed));
      confirmCreateReportDialog.show(getParentFragmentManager());
    } else {
      downloadReport();
    }
  }

  /**
   * Public so that ConfirmCreateReportDialog can call it after the user confirms; it validates
   * again because the dialog path bypasses confirmDownloadReport.
   */
  public void downloadReport() {
    if (getActivity() == null || !validate()) {
      return;
    }

    ReportSelection reportSelection = (ReportSelection) getReportSelection();
    // Save report settings so they can be used the next time the fragment is
    // displayed
    reportSelection.saveToPreferences(getContext());

    // Assigns the static field, replacing any earlier task reference for every instance.
    downloadReportTask = new DownloadReportTask(reportSelection);
    downloadReportTask.setMessage(getString(R.string.progress_retreiving_document));
    downloadReportTask.execute(getParentFragmentManager());
  }

  /**
   * Checks the fragments in the fixed order date, common, top/bottom, object, graph and stops at
   * the first failure, so later validate methods are not called. An absent fragment counts as
   * valid, and with none present the result is true.
   */
  protected boolean validate() {
    boolean isValid = true;

    ReportDateSelectionFragment reportDateSelectionFragment = getReportDateSelectionFragment();
    if (reportDateSelectionFragment != null) {
      isValid = reportDateSelectionFragment.validate();
    }
    if (isValid) {
      ReportCommonSelectionFragment reportCommonSelectionFragment = getReportCommonSelectionFragment();
      if (reportCommonSelectionFragment != null) {
        isValid = reportCommonSelectionFragment.validate();
      }
    }
    if (isValid) {
      ReportTopBottomSelectionFragment reportTopBottomSelectionFragment = getReportTopBottomSelectionFragment();
      if (reportTopBottomSelectionFragment != null) {
        isValid = reportTopBottomSelectionFragment.validate();
      }
    }
    if (isValid) {
      ReportObjectSelectionFragment reportObjectSelectionFragment = getReportObjectSelectionFragment();
      if (reportObjectSelectionFragment != null) {
        isValid = reportObjectSelectionFragment.validate();
      }
    }
    if (isValid) {
      ReportGraphSelectionFragment reportGraphSelectionFragment = getReportGraphSelectionFragment();
      if (reportGraphSelectionFragment != null) {
        isValid = reportGraphSelectionFragment.validate();
      }
    }

    return isValid;
  }

  /**
   * Returns an empty list when nothing needs confirming. For example, a monthly report compared
   * with the previous year over a span of 400 days gives two messages, each followed by two line
   * separators. Any warnings from the child fragments come next, and the proceed question is added
   * last.
   */
  protected List<String> validateWarning() {
    List<String> summaryMessageList = new ArrayList<String>();
    BaseReportSelection baseReportSelection = (BaseReportSelection) getReportSelection();

    if (baseReportSelection.getReportPeriod() != null
        && baseReportSelection.getReportPeriod() == ReportPeriod.MONTHLY && baseReportSelection.getCompareWithPreviousYear()) {
      summaryMessageList.add(getString(R.string.report_warning_comparing_monthly_report_with_previous_year));
      summaryMessageList.add(System.lineSeparator());
      summaryMessageList.add(System.lineSeparator());
    }

    if (baseReportSelection.getFromDate() != null && baseReportSelection.getToDate() != null) {
      if (baseReportSelection.getCompareWithPreviousYear()
          && WelriZaUtil.daysBetween(baseReportSelection.getFromDate(), baseReportSelection.getToDate()) > 365L) {
        summaryMessageList.add(getString(R.string.report_warning_comparing_with_previous_year_for_multi_year_span));
        summaryMessageList.add(System.lineSeparator());
        summaryMessageList.add(System.lineSeparator());
      }
    }

    ReportDateSelectionFragment reportDateSelectionFragment = getReportDateSelectionFragment();
    if (reportDateSelectionFragment != null) {
      summaryMessageList.addAll(reportDateSelectionFragment.validateWarning(baseReportSelection));
    }
    ReportCommonSelectionFragment reportCommonSelectionFragment = getReportCommonSelectionFragment();
    if (reportCommonSelectionFragment != null) {
      summaryMessageList.addAll(reportCommonSelectionFragment.validateWarning(baseReportSelection));
    }
    ReportTopBottomSelectionFragment reportTopBottomSelectionFragment = getReportTopBottomSelectionFragment();
    if (reportTopBottomSelectionFragment != null) {
      summaryMessageList.addAll(reportTopBottomSelectionFragment.validateWarning(baseReportSelection));
    }
    ReportObjectSelectionFragment reportObjectSelectionFragment = getReportObjectSelectionFragment();
    if (reportObjectSelectionFragment != null) {
      summaryMessageList.addAll(reportObjectSelectionFragment.validateWarning(baseReportSelection));
    }
    ReportGraphSelectionFragment reportGraphSelectionFragment = getReportGraphSelectionFragment();
    if (reportGraphSelectionFragment != null) {
      summaryMessageList.addAll(reportGraphSelectionFragment.validateWarning(baseReportSelection));
    }

    // The proceed question is added only when there is at least one warning, so an empty list
    // still means that no dialog is shown.
    if (summaryMessageList.size() > 0) {
      summaryMessageList.add(getString(R.string.report_warning_do_you_want_to_proceed));
    }

    return summaryMessageList;
  }

  /**
   * Copies the values from the date, common and graph fragments into the given selection; fields
   * belonging to an absent fragment keep their previous values. The same object is returned, cast
   * to ReportSelection, which throws ClassCastException if the argument is not a ReportSelection.
   */
  protected ReportSelection loadReportSelection(BaseReportSelection reportSelection) {
    ReportDateSelectionFragment reportDateSelectionFragment = getReportDateSelectionFragment();
    if (reportDateSelectionFragment != null) {
      Date fromDate = reportDateSelectionFragment.getFromDate();
      Date toDate = reportDateSelectionFragment.getToDate();

      reportSelection.setFromDate(fromDate);
      reportSelection.setToDate(toDate);
      reportSelection.setReportPeriod(reportDateSelectionFragment.getReportPeriod());
    }
    ReportCommonSelectionFragment reportCommonSelectionFragment = getReportCommonSelectionFragment();
    if (reportCommonSelectionFragment != null) {
      reportSelection.setCompareWithPreviousYear(reportCommonSelectionFragment.getCompareWithPreviousYear());
      reportSelection.setIncludeGST(reportCommonSelectionFragment.getIncludeVAT());
    }
    ReportGraphSelectionFragment reportGraphSelectionFragment = getReportGraphSelectionFragment();
    if (reportGraphSelectionFragment != null) {
      reportSelection.setReportPageSize(reportGraphSelectionFragment.getPageSize());
      reportSelection.setReportPageOrientation(reportGraphSelectionFragment.getPageOrientation());
      reportSelection.setFormatAmounts(reportGraphSelectionFragment.getFormatAmountValues());
      reportSelection.setGraphTypes(reportGraphSelectionFragment.getGraphTypes());
      reportSelection.setGraphSize(reportGraphSelectionFragment.getGraphSize());
      reportSelection.setShowValuesInGraphs(reportGraphSelectionFragment.getShowValues());
    }

    return (ReportSelection) reportSelection;
  }

  /**
   * Looks the child up by its layout id; the result is null when no fragment has that id. The cast
   * throws ClassCastException if a different fragment type is placed there.
   */
  protected ReportDateSelectionFragment getReportDateSelectionFragment() {
    FragmentManager fragmentManager = getChildFragmentManager();
    if (fragmentManager != null) {
      return (ReportDateSelectionFragment) fragmentManager.findFragmentById(R.id.date_selection_fragment);
    }
    return null;
  }

  protected ReportCommonSelectionFragment getReportCommonSelectionFragment() {
    FragmentManager fragmentManager = getChildFragmentManager();
    if (fragmentManager != null) {
      return (ReportCommonSelectionFragment) fragmentManager.findFragmentById(R.id.common_selection_fragment);
    }
    return null;
  }

  protected ReportTopBottomSelectionFragment getReportTopBottomSelectionFragment() {
    FragmentManager fragmentManager = getChildFragmentManager();
    if (fragmentManager != null) {
      return (ReportTopBottomSelectionFragment) fragmentManager.findFragmentById(R.id.top_bottom_selection_fragment);
    }
    return null;
  }

  protected ReportObjectSelectionFragment getReportObjectSelectionFragment() {
    FragmentManager fragmentManager = getChildFragmentManager();
    if (fragmentManager != null) {
      return (ReportObjectSelectionFragment) fragmentManager.findFragmentById(R.id.object_selection_fragment);
    }
    return null;
  }

  /**
   * Used by the event handler, onViewCreated and onCreateView, as well as by validation and
   * loading, so a layout without this fragment skips all graph handling.
   */
  protected ReportGraphSelectionFragment getReportGraphSelectionFragment() {
    FragmentManager fragmentManager = getChildFragmentManager();
    if (fragmentManager != null) {
      return (ReportGraphSelectionFragment) fragmentManager.findFragmentById(R.id.graph_selection_fragment);
    }
    return null;
  }

  /**
   * The uri is stored before launch so the result callback can delete the file. If no app can
   * handle the view intent, the file is deleted at once and the user is told to install a viewer.
   */
  protected void displayReport(final Uri uri) {
    if (getActivity() == null || uri == null) {
      return;
    }
    tempFileUri = uri;
    Intent intent = IntentHelper.createViewIntent(getActivity(), tempFileUri);
    try {
      displayReportActivityResultLauncher.launch(intent);
    } catch (ActivityNotFoundException ex) {
      StorageHelper.deleteFile(getActivity(), tempFileUri);

      DialogHelper.displayMessage(this, getString(R.string.message_no_pdf_view_application_found),
              getString(R.string.message_please_install_an_app_to_view_pdf_files));
    }
  }

  /**
   * Must reflect the current state of the child fragments; downloadReport saves it to preferences
   * and passes it to the download task.
   */
  abstract protected ReportSelection getReportSelection();

  /**
   * May return null, in which case onCreateView leaves the child fragments with their defaults.
   */
  abstract protected BaseReportSelection getSavedReportSelection();

  abstract protected int getLayout();

  /**
   * A static nested class, so the framework can recreate it without an outer instance. A positive
   * click calls downloadReport on the target fragment before the base class handles the click,
   * which means the target must be a ReportFragment.
   */
  public static class ConfirmCreateReportDialog extends SSConfirmDialogFragment {
    @Override
    protected void onPositiveClick() {
      ((ReportFragment) getTargetFragment()).downloadReport();
      super.onPositiveClick();
    }
  }
}
