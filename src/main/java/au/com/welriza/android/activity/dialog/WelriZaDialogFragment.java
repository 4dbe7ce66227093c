/*
 * Shows a simple alert dialog whose title, message and up to three buttons come from string
 * fields, and keeps those strings across recreation through the saved-instance bundle.
 * onCreateDialog builds the dialog through getDialogBuilder, which adds only the non-blank parts.
 * Each button calls an overridable hook that by default just dismisses. show tries a normal show
 * first and falls back to a state-loss commit.
 */
package au.com.welriza.android.activity.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class WelriZaDialogFragment extends DialogFragment
{
	/**
	 * An empty, null or whitespace-only value leaves that part out of the dialog. A value restored
	 * from a bundle without its key comes back as null.
	 */
	protected String title = "";
	protected String message = "";
	protected String positiveText = "";
	protected String neutralText = "";
	protected String negativeText = "";

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public String getPositiveText()
	{
		return positiveText;
	}

	public void setPositiveText(String positiveText)
	{
		this.positiveText = positiveText;
	}

	public String getNeutralText()
	{
		return neutralText;
	}

	public void setNeutralText(String neutralText)
	{
		this.neutralText = neutralText;
	}

	public String getNegativeText()
	{
		return negativeText;
	}

	public void setNegativeText(String negativeText)
	{
		this.negativeText = negativeText;
	}

	/**
	 * Does nothing for a null manager. If the normal show throws IllegalStateException, for
	 * example after the host's state is saved, it retries with a state-loss commit. A failure
	 * there is logged with the first exception's message.
	 */
	public void show(FragmentManager fm)
	{
		if(fm != null)
		{
			try
			{
				super.show(fm, null);
			} catch(IllegalStateException e)
			{
				try
				{
					showAllowingStateLoss(fm);
				} catch(Exception e2)
				{
					Log.e("Error", e.getMessage());
				}
			}
		}
	}

	/**
	 * Adds the fragment with no container and no tag. Because it commits allowing state loss, the
	 * addition can be lost if the host is later restored from state saved before the commit.
	 */
	public void showAllowingStateLoss(FragmentManager fm)
	{
		final FragmentTransaction transaction = fm.beginTransaction();
		transaction.add(this, null);
		transaction.commitAllowingStateLoss();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// These keys must match the ones onCreate reads back.
		outState.putString("title", title);
		outState.putString("message", message);
		outState.putString("positiveText", positiveText);
		outState.putString("neutralText", neutralText);
		outState.putString("negativeText", negativeText);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The fields are restored before super.onCreate, so they are in place when onCreateDialog
		// later builds the dialog.
		if(savedInstanceState != null)
		{
			setTitle(savedInstanceState.getString("title"));
			setMessage(savedInstanceState.getString("message"));
			setPositiveText(savedInstanceState.getString("positiveText"));
			setNeutralText(savedInstanceState.getString("neutralText"));
			setNegativeText(savedInstanceState.getString("negativeText"));
		}
		super.onCreate(savedInstanceState);
	}

	protected AlertDialog.Builder getDialogBuilder()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Each part is added only when its text is non-null and not blank once trimmed. For
		// example, a negativeText of "  " produces no negative button.
		if(getTitle() != null && getTitle().trim().length() > 0)
		{
			builder.setTitle(getTitle());
		}
		if(getMessage() != null && getMessage().trim().length() > 0)
		{
			builder.setMessage(getMessage());
		}
		if(getPositiveText() != null && getPositiveText().trim().length() > 0)
		{
			builder.setPositiveButton(getPositiveText(), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					onPositiveClick();
				}
			});
		}
		if(getNeutralText() != null && getNeutralText().trim().length() > 0)
		{
			builder.setNeutralButton(getNeutralText(), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					onNeutralClick();
				}
			});
		}
		if(getNegativeText() != null && getNegativeText().trim().length() > 0)
		{
			builder.setNegativeButton(getNegativeText(), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					onNegativeClick();
				}
			});
		}
		return builder;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		return getDialogBuilder().create();
	}

	protected void onPositiveClick()
	{
		// The click hooks dismiss allowing state loss, so a click handled after the host saved its
		// state does not throw.
		dismissAllowingStateLoss();
	}

	protected void onNeutralClick()
	{
		dismissAllowingStateLoss();
	}

	protected void onNegativeClick()
	{
		dismissAllowingStateLoss();
	}
}
