/*
 * Launch screen that waits a fixed delay and then sends the user either to a login popup or to
 * MainActivity. While it waits, onCreate turns on Crashlytics collection and loads crash-report
 * user info and the current user's permissions on the application's executor. The timer's onFinish
 * calls startWelriZa. That method opens login when this is first use, when there is no current
 * user, or when the tenant is flagged invalid. loginViewShowing is kept across recreation so a
 * rebuilt activity neither restarts the timer nor opens a second login while the popup is up. The
 * login result finishes this screen on cancel; otherwise it tries MainActivity.
 */
package au.com.welriza.android.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.model.AppUser;
import au.com.welriza.android.util.CrashlyticsHelper;
import au.com.welriza.android.util.DialogHelperOld;
import au.com.welriza.android.util.PreferenceHelper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class StartActivity extends AppCompatActivity{
	MyCount counter;
	ActivityResultLauncher<Intent> loginActivityResultLauncher;

	public StartActivity() {
		loginViewShowing = false;
		// 800 ms total with 100 ms ticks; only onFinish does anything, so this is a fixed 0.8 s
		// delay before startWelriZa.
		counter = new MyCount(800, 100);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// AndroidX requires the launcher to be registered during creation, before the activity is
		// started, so it cannot move into showLogin. On a result the flag is cleared first. A
		// cancelled login closes the app's start screen. Any other result finishes only if
		// MainActivity was actually started.
		loginActivityResultLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						loginViewShowing = false;
						if (result.getResultCode() == Activity.RESULT_CANCELED) {
							finish();
						} else {
							if (startMainActivity()) finish();
						}
					}
				});
		// Any failure while setting up crash reporting is swallowed so startup still reaches
		// setContentView and the timer.
		try {
			FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
			WelriZaApplication.getInstance().getExecutorService().execute(new Runnable() {
				@Override
				public void run() {
					try {
						CrashlyticsHelper.initUserInfo(StartActivity.this.getApplicationContext());
					} catch (Exception ex) {}
				}
			});
		} catch (Exception ex) {}
		setContentView(R.layout.activity_start);
		// If the login popup was up before recreation, the timer is not restarted and the result
		// comes back through the launcher registered above.
		if (savedInstanceState != null) {
			loginViewShowing = savedInstanceState.getBoolean("loginViewShowing");
		}
		if (!loginViewShowing) {
			// Permissions load off the main thread, and only when the application context exists.
			// The loading does not block the delay.
			if (WelriZaApplication.getAppContextCanBeNull() != null) {
				WelriZaApplication.getInstance().getExecutorService().execute(new Runnable() {
					@Override
					public void run() {
						AppUser.loadCurrentUserPermissions(null);
					}
				});
			}
			counter.start();
		}
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the flag that onCreate reads back to decide whether to restart the timer.
        outState.putBoolean("loginViewShowing", loginViewShowing);
        super.onSaveInstanceState(outState);
    }

	public void startWelriZa() {
		// Stopping the timer means a call made before it runs out is not followed by a second call
		// from onFinish.
		counter.cancel();
		if (PreferenceHelper.instance().getFirstUse(this)
				|| AppUser.getCurrentUser(this) == null
				|| PreferenceHelper.instance().getTenantInvalid(this)) {
			// The flag guard stops a second login popup from being launched on top of one already
			// showing.
			if (!loginViewShowing) showLogin(true);
		} else {
			if (startMainActivity()) finish();
		}
	}
	
	protected void showLogin(boolean resetData) {
		// Launching from a dying activity is skipped.
		if (this.isDestroyed() || this.isFinishing()) return;
		Intent intent = new Intent();
		intent.setClass(this, LoginActivityPopup.class);
		if (resetData) intent.putExtra("resetData", true);
		try {
			loginActivityResultLauncher.launch(intent);
			// The flag is set only after launch succeeds, so a failed launch leaves it false.
			loginViewShowing = true;
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Returns true only when MainActivity was started, and callers finish this screen only then.
	 * With no current user, the next sync is marked to reset content and a message is shown whose
	 * button opens login with resetData.
	 */
	protected boolean startMainActivity() {
		AppUser user = AppUser.getCurrentUser(this);
		if (user == null) {
			//Cannot use automatically so will need a manual sync. This will ensure it is done
			PreferenceHelper.instance().setResetContentNextSync(this, true);
			if (!this.isFinishing()) {
				DialogHelperOld.displayMessage(this, getString(R.string.message_no_user_found), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						StartActivity.this.showLogin(true);
					}
				});
			}
			else {
				showLogin(true);
			}
			return false;
		}
		else {
			Intent i = new Intent();
			i.setClass(this, MainActivity.class);
			// CLEAR_TASK together with NEW_TASK empties the existing task so MainActivity becomes
			// its root, and Back does not return here.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			return true;
		}
	}

	protected boolean loginViewShowing;
	
	/**
	 * Non-static inner timer, so onFinish can call startWelriZa on the enclosing activity. onTick
	 * is deliberately empty.
	 */
	public class MyCount extends CountDownTimer {
		
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		
		@Override
		public void onFinish() {
			startWelriZa();
		}
		
		@Override
		public void onTick(long millisUntilFinished) {}
	}
}
