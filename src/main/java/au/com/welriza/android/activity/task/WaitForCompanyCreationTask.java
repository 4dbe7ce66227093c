package au.com.welriza.android.activity.task;

import android.content.Context;
import android.os.AsyncTask;

import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.util.SSUtil;

/**
 * Query the network until the company creation has completed.
 * 
 */
public class WaitForCompanyCreationTask extends WelriZaAsyncTaskWithDialog<Void, Boolean> {
	protected String company;
	
	public WaitForCompanyCreationTask() {
		super();
		
		setCancelable(false);
		setIndeterminate(false);
	}
	
	public void setCompany(String company) {
		this.company = company;
	}

	@Override
	protected Boolean doInBackground(AsyncTask<Void, Integer, Boolean> task, Void... args) {
		Context context = TaskHelper.getCurrentApplicationContext(this);
		if(context == null) {
			return false;
		}

		//Try up to 10 times, waiting 5 seconds each time.
		int max = 10;
		int progress = 0;
		// At most 10 checks with 5 one-second waits after each failure, so about 50 seconds before
		// giving up.
		for(int i=0; i<max; i++) {
			NetworkResult hostResult = NetworkUtilitiesSpring.instance().getHostData(context, company);
			// No result, or a result with any message, error or not, means the company is not
			// ready yet.
			if(hostResult == null || hostResult.hasErrorMessage() || hostResult.hasMessage()) {
				//Wait 5 seconds.
				for(int j=0; j<5; j++) {
					try {
						Thread.sleep(1000);
					} catch(InterruptedException e) {
						//ignore
					}
					
					//Update progress
					publishProgress(SSUtil.progress(progress, max * 5));
					progress ++;
				}
			}
			else {
				//The host data is available, so the company has been created.
				publishProgress(100);
				return true;
			}
		}
		
		//The company was not created within the retries.
		return false;
	}
}
