package au.com.welriza.android.util;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;

// Helper class for performing background work in a DialogFragment that shows the progress dialog
// It instantiates an internal AsyncTask to do so. The class will not display a dialog unless the task is not completed after a minimum established delay
public abstract class AsyncTaskWithDialog<Params, Result> extends DialogFragment {

	// The fragment tag for this dialog, used to find it programmatically
	protected static final String TASK_FRAGMENT_TAG = "AsyncTaskWithDialog";

	/**
	 * Bound in onCreateView and kept null until then, so updateProgress checks progressBar before
	 * use.
	 */
	protected TextView extraTextView;
	protected ProgressBar progressBar;

	protected String extraText;
	protected String message;
	/**
	 * Milliseconds the task must run before the dialog is shown; copied into the task only when
	 * the task is first created in execute.
	 */
	protected int delay = 400;
	protected boolean indeterminate = true;
	/**
	 * Saved and restored with the instance state, and set back to true whenever the view is
	 * created.
	 */
	protected boolean showAllowed = true;

	protected FragmentManager fragmentManager;

	// The current task, cleared once the background task has finished
	protected InternalAsyncTask<Params, Integer, Result> task;

	// -----------------------------------------------------------------------------------------------------------------------------
	// GETTERS/SETTERS
	// -----------------------------------------------------------------------------------------------------------------------------

	public String getExtraText() {
		return extraText;
	}

	public void setExtraText(String extraText) {
		this.extraText = extraText;
	}

	public boolean isIndeterminate() {
		return indeterminate;
	}

	public void setIndeterminate(boolean indeterminate) {
		this.indeterminate = indeterminate;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public void setFragmentManager(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}

	// -----------------------------------------------------------------------------------------------------------------------------
	// LIFECYCLE
	// -----------------------------------------------------------------------------------------------------------------------------

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (null != savedInstanceState) {
			this.message = savedInstanceState.getString("message");
			this.extraText = savedInstanceState.getString("extraText");
			this.indeterminate = savedInstanceState.getBoolean("indeterminate");
			this.showAllowed = savedInstanceState.getBoolean("showAllowed");
		}

		// Keeps this fragment, and the task it holds, alive across configuration changes, so the
		// task's owner reference stays valid.
		setRetainInstance(true);

	}

	// Creates a internal task and executes it
	public void execute(FragmentManager fragmentManager, Params... params) {

		this.fragmentManager = fragmentManager;

		// A new task is created when none is pending; a call while the task is running is ignored.
		if (this.task == null || this.task.isCancelled()) {
			this.task = new InternalAsyncTask<Params, Integer, Result>();
			this.task.setOwner(this);
			this.task.setDelay(getDelay());
		} else if (this.task.getStatus() != AsyncTask.Status.PENDING) {
			return;
		}

		this.task.execute(params);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// A view exists now, so a later delay expiry may show the dialog.
		showAllowed = true;

		View v = inflater.inflate(R.layout.progress_with_dialog, container);

		extraTextView = (TextView) v.findViewById(R.id.extra_text);
		progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);

		if (getExtraText() != null)
			extraTextView.setText(getExtraText());

		// Determinate bars use a 0 to 100 scale, so publishProgress values are read as
		// percentages.
		if (isIndeterminate())
			progressBar.setIndeterminate(isIndeterminate());
		else
			progressBar.setMax(100);

		getDialog().setTitle(getMessage());
		getDialog().setCanceledOnTouchOutside(false);
		// The dialog can only close through the task finishing, or through dismiss().
		getDialog().setCancelable(false);

		return v;
	}

	@Override
	public void onDestroyView() {
		// Keeps the retained dialog from being dismissed when its view is destroyed
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		// The dismiss message must be cleared before the super call tears the view down.
		super.onDestroyView();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {

		super.onDismiss(dialog);

		// cancel the task after dismissal
		if (task != null)
			task.cancel(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The task finished while this fragment was not resumed, so onPostExecute skipped dismiss;
		// close the dialog now.
		if (task == null) {
			dismiss();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		if (outState != null) {
			outState.putString("message", this.message);
			outState.putString("extraText", this.extraText);
			outState.putBoolean("indeterminate", this.indeterminate);
			outState.putBoolean("showAllowed", this.showAllowed);
		}

		super.onSaveInstanceState(outState);
	}

	protected void delayExpired() {
		// Shows itself only when allowed
		try {
			// show() can throw if called after the state is saved; the exception is swallowed so a
			// late timer tick never crashes the task.
			if (showAllowed)
				show(fragmentManager, TASK_FRAGMENT_TAG);
		} catch (Exception e) {
		}
	}

	// Callback executed on the UI thread
	protected void updateProgress(Integer progress) {

		if (progressBar != null)
			progressBar.setProgress(progress.intValue());

	}

	// Callback executed on the UI thread
	protected void onPostExecute(Result result) {

		// Cleared first so onResume dismisses the dialog if this fragment is not resumed right
		// now.
		task = null;

		// Dismisses itself only if resumed
		try {
			if (isResumed())
				dismiss();
		} catch (Exception e) {
		}

	}

	protected void onPreExecute() {
		// Optional callback executed on the UI thread
	}

	// Callback executed on the background thread. Must do all the work and return the result
	protected abstract Result doInBackground(AsyncTask<Params, Integer, Result> task, Params... params);

	protected void onCancelled() {
		// Optional callback executed on the UI thread
	}

	/**
	 * Ignored once the task has finished and been cleared.
	 */
	protected void publishProgress(Integer value) {

		if (task != null)
			task.publishTaskProgress(value);

	}

	// Internal AsyncTask instance to do the work
	protected static class InternalAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Integer, Result> {

		// Reference to the dialog owner
		protected AsyncTaskWithDialog<Params, Result> owner;
		protected int progress = 0;

		// A timer that runs until a certain delay is met to decide if the dialog should be displayed or not
		protected CountDownTimer countDownTimer;

		// Length of the delay for displaying the dialog
		protected int delay = 0;

		// Set once the work has finished; suppresses late progress updates and the delayed dialog
		protected boolean finished = false;

		public int getDelay() {
			return delay;
		}

		public void setDelay(int delay) {
			this.delay = delay;
		}

		// Connect this task to its owner instance
		protected void setOwner(AsyncTaskWithDialog<Params, Result> owner) {
			this.owner = owner;
		}

		@Override
		protected void onPreExecute() {

			// Reset so a reused task starts with the dialog suppressed only by a new completion.
			finished = false;
			countDownTimer = createCountDownTimer();
			countDownTimer.start();

			super.onPreExecute();
			owner.onPreExecute();

		}

		@Override
		protected Result doInBackground(Params... params) {

			return owner.doInBackground(this, params);

		}

		protected void publishTaskProgress(Integer value) {
			super.publishProgress(value);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Updates queued before completion but delivered after it are dropped.
			if (owner != null && !finished && values != null && values.length > 0)
				owner.updateProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Result result) {
			finished = true;
			countDownTimer.cancel();
			owner.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			finished = true;
			if (countDownTimer != null)
				countDownTimer.cancel();
			if (owner.task == this)
				owner.task = null;
			owner.onCancelled();
		}

		private CountDownTimer createCountDownTimer() {
			// The tick interval is one millisecond longer than the whole countdown, so onTick
			// never fires and only onFinish matters; e.g. delay 400 gives interval 401.
			return new CountDownTimer(delay, delay + 1) {
				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					// Don't process the event if the work was finished while waiting for the timer to end
					if (!finished)
						owner.delayExpired();
				}
			};
		}

	}

}
