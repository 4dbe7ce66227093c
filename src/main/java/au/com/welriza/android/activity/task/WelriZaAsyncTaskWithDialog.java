/*
 * Provides a retained DialogFragment base that runs work on an inner AsyncTask and shows a
 * progress dialog only if the work outlasts a delay. execute creates an InternalAsyncTask, which
 * starts a CountDownTimer, calls the owner's onPreExecute to lock screen orientation, runs the
 * subclass's doInBackground and forwards progress and completion back to the owner. If the timer
 * finishes first, delayExpired shows this fragment through the stored FragmentManager. Dismissing
 * the dialog asks any running task to cancel, and completion clears task before dismissing so a
 * finished task is not cancelled.
 */
package au.com.welriza.android.activity.task;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;

public abstract class WelriZaAsyncTaskWithDialog<Params, Result> extends DialogFragment {
	protected final static String TASK_FRAGMENT_TAG = "AsyncTaskWithDialog";
	
	protected FragmentManager fragmentManager;
	protected String message;
	protected String extraText;
	protected boolean indeterminate;
	protected InternalAsyncTask<Params, Integer, Result> task;
	protected TextView extraTextView;
	protected ProgressBar progressBar;
	/**
	 * Milliseconds before the dialog appears; with 400, a task that ends in 250 ms never shows a
	 * dialog, while one taking 2 s shows it after about 400 ms.
	 */
	protected int delay = 400;
	/**
	 * Saved and restored with the instance state; onCreateDialog sets it back to true.
	 */
	protected boolean showAllowed = true;
	
	public WelriZaAsyncTaskWithDialog() {
		this.indeterminate = true;
	}
	
	public String getExtraText() {
		return this.extraText;
	}
	
	public void setExtraText(String extraText) {
		this.extraText = extraText;
	}
	
	public boolean isIndeterminate() {
		return this.indeterminate;
	}
	
	public void setIndeterminate(boolean val) {
		this.indeterminate = val;
	}
	
	public String getMessage() {
		return this.message;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public int getDelay() {
		return this.delay;
	}
	
	public void setDelay(int val) {
		this.delay = val;
	}
	
	public void setFragmentManager(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)  {
		super.onCreate(savedInstanceState);
		
		// Restores the dialog settings that onSaveInstanceState wrote, when the fragment is
		// recreated.
		if (savedInstanceState != null) {
			this.message = savedInstanceState.getString("message");
			this.extraText = savedInstanceState.getString("extraText");
			this.indeterminate = savedInstanceState.getBoolean("indeterminate");
			this.showAllowed = savedInstanceState.getBoolean("showAllowed");
		}
		
		// Retaining the instance keeps the task field, and with it the running AsyncTask, across
		// configuration changes.
		setRetainInstance(true);
	}
	
    /**
     * A new task object is created when none is pending; a call while the task is running is
     * ignored.
     */
    public void execute(FragmentManager fragmentManager, Params... parms) {
    	// Stored before anything else because delayExpired later shows the dialog through it.
    	this.fragmentManager = fragmentManager;
		if (this.task == null || this.task.isCancelled()) {
			this.task = new InternalAsyncTask<Params, Integer, Result>();
			this.task.setOwner(this);
			this.task.setDelay(this.getDelay());
		} else if (this.task.getStatus() != AsyncTask.Status.PENDING) {
			return;
		}
		
		this.task.execute(parms);
    }
    
    @NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// Creating the dialog re-enables showing it.
    	showAllowed = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(this.getMessage());
		builder.setCancelable(false);
		
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View convertView = inflater.inflate(R.layout.welriza_progress_with_dialog, null);
		builder.setView(convertView);
		
        extraTextView = (TextView)convertView.findViewById(R.id.extra_text);
		progressBar = (ProgressBar)convertView.findViewById(R.id.progress_bar);	
		
		if (this.getExtraText() != null) {
	        extraTextView.setText(this.getExtraText());
		}

        // Indeterminate mode makes the bar spin; otherwise its range is 0 to 100 for the values
        // passed to updateProgress.
        if (this.isIndeterminate()) {
        	progressBar.setIndeterminate(this.isIndeterminate());
        }
        else {
        	progressBar.setMax(100);
        }
		
		// The Cancel button only dismisses the dialog; cancelling the task is left to onDismiss.
		builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		
		return builder.create();
	}
    
	@Override
	public void onDestroyView() {
	    // Keep the retained dialog from being dismissed when its view is destroyed
	    if ((getDialog() != null) && getRetainInstance())
	        getDialog().setDismissMessage(null);
	    super.onDestroyView();
	}
	
	@Override
    public void onDismiss(DialogInterface dialog) {		
		super.onDismiss(dialog);
        if (task != null) {
        	// cancel(false) lets doInBackground run to its end without interruption, and the inner
        	// task's onCancelled then runs instead of onPostExecute.
        	task.cancel(false);
        }
    }
    
	@Override
    public void onPause() {		
		super.onPause();		
        // Releases the orientation lock taken in onPreExecute so the paused host is not left
        // fixed.
        dismiss();
        unlockScreenOrientation();
    }
	
	@Override
	public void onResume() {
		super.onResume();
        // A null task means the work ended or was cancelled while the host was away, so a restored
        // dialog is closed.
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
	
	/**
	 * Any exception from show is logged and the dialog is simply not shown for this run.
	 */
	protected void delayExpired() {
		try {
			if (showAllowed) {
	        	show(fragmentManager, TASK_FRAGMENT_TAG);
			}
		} catch (Exception excep) {
			Log.e("Test", excep.getMessage());
		}
	}
	
	protected void updateProgress(Integer progress) {
        if (this.progressBar != null) {
        	this.progressBar.setProgress(progress);
        }
	}
	
	protected void onPostExecute(Result result) {	
		// task is cleared before dismiss so onDismiss finds nothing to cancel; if not resumed,
		// onResume dismisses later because task is null.
		task = null;
		try {
			if (isResumed()) {
				dismiss();
			}
		} catch (Exception ex) {
			// avoid crash
		}
		
		unlockScreenOrientation();
	}
	
	protected void onPreExecute() {
		lockScreenOrientation();
	}
	
	protected void onCancelled() {
		unlockScreenOrientation();
	}
	
    protected void publishProgress(Integer progress) {
    	// Progress goes through the inner task because AsyncTask.publishProgress is protected;
    	// once task is cleared the call does nothing.
    	if (this.task != null) {
    		this.task.publishTaskProgress(progress);
    	}
    }
    
	protected abstract Result doInBackground(AsyncTask<Params, Integer, Result> owner, Params... parms);
    
    /**
     * Runs the owner's doInBackground and relays each lifecycle callback to it; finished blocks
     * late progress updates and stops the timer from showing the dialog.
     */
    protected static class InternalAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Integer, Result> {
    	protected WelriZaAsyncTaskWithDialog<Params, Result> owner;
    	protected int progress = 0;
    	protected int delay = 0;
    	protected boolean finished = false;
    	protected CountDownTimer countDownTimer;
    	
    	public int getDelay() {
    		return this.delay;
    	}
    	
    	public void setDelay(int val) {
    		this.delay = val;
    	}

    	protected void setOwner(WelriZaAsyncTaskWithDialog<Params, Result> owner) {
    		this.owner = owner;
    	}

    	@Override
    	protected void onPreExecute() {
    		this.finished = false;
    		countDownTimer = this.createCountDownTimer();
    		if (countDownTimer != null) {
    			countDownTimer.start();
    		}
    		super.onPreExecute();
    		this.owner.onPreExecute();
    	}
    	
    	@SuppressWarnings("unchecked")
		@Override
    	protected Result doInBackground(Params... params) {
    		return this.owner.doInBackground(this, params);	    		
    	}
    	
    	protected void publishTaskProgress(Integer progress) {
    		publishProgress(progress);
    	}
    	
    	@Override
    	protected void onProgressUpdate(Integer... values) {
    		// Updates arriving after completion or cancellation are dropped so they never reach a
    		// dismissed dialog's bar.
    		if (this.owner != null && !this.finished) {
    			if (values != null && values.length > 0) {
    	    		this.owner.updateProgress(values[0]);    				
    			}
    		}
    	}
    	
    	@Override
    	protected void onPostExecute(Result result)	{
    		this.finished = true;
    		if (countDownTimer != null) {
    			countDownTimer.cancel();
    		}
    		this.owner.onPostExecute(result);
    	}
		
    	@Override
    	protected void onCancelled() {
    		this.finished = true;
    		if (countDownTimer != null) {
    			countDownTimer.cancel();
    		}
    		// The owner's task is cleared only while it still points to this object, so a newer
    		// task that execute started after cancellation is kept.
    		if (this.owner.task == this) {
    			this.owner.task = null;
    		}
    		this.owner.onCancelled();
    	}
    	
    	private CountDownTimer createCountDownTimer() {
    		try {
    			// The tick interval is one millisecond longer than the duration, so with a delay
    			// of 400 no tick fires and only onFinish runs after 400 ms.
    			return new CountDownTimer(this.delay, this.delay + 1) {
	    			@Override
	    			public void onTick(long millisUntilFinished) {    				
	    			}	    		
	    			@Override
	    			public void onFinish() {	    
	    				// Guards against a task that completed while the timer's finish was still
	    				// pending.
	    				if (!finished) {
		    				owner.delayExpired();
	    				}
	    			}
    	    	};
    		}
    		catch (Exception excep) {
    			// Returning null makes onPreExecute skip the timer, so no dialog appears for that
    			// run.
    			Log.e("CountDownTimer", excep.getMessage());
    			return null;
    		}
    	}
    }    
    
    @SuppressLint("SourceLockedOrientationActivity")
	private void lockScreenOrientation() {
    	Activity activity = WelriZaApplication.getInstance() != null ? WelriZaApplication.getInstance().getCurrentActivity() : null;
    	if (activity == null) {
    		return;
    	}

    	try {
	        // Orientation is locked only when auto-rotate is on (setting value 1); the sensor
	        // variants keep the current portrait or landscape side while still allowing 180-degree
	        // turns.
	        if (Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 1) {
	        	return;
	        }

	        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	        	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	        	return;
	        }

	        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    	}
    	catch (Exception excep) {    		
    	}
    }

    @SuppressLint("SourceLockedOrientationActivity")
	private void unlockScreenOrientation() {
    	Activity activity = WelriZaApplication.getInstance() != null ? WelriZaApplication.getInstance().getCurrentActivity() : null;
    	if (activity == null) {
    		return;
    	}

    	try {
	        // Under the same auto-rotate check, the user's orientation preference is put back.
	        if (Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 1) {
	        	return;
	        }

	        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    	}
    	catch (Exception excep) {
    	}
    }
}
