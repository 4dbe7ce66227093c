/*
 * Base for a read-only screen showing a document's creation, last-printed and last-emailed times.
 * load fills the three text views found in onCreateView, validation always passes, and both title
 * resources are 0.
 */
package au.com.welriza.android.activity.document;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.EntityEditFragment;
import au.com.welriza.android.model.Document;
import au.com.welriza.android.util.SSUtil;

public abstract class DocumentDateEditFragment extends EntityEditFragment
{
	protected TextView creationDateView;
	protected TextView lastPrintedView;
	protected TextView lastEmailedView;

	public Document getDocument()
	{
		return (Document)getEntity();
	}

	@Override
	protected int getOptionsMenuRes()
	{
		return R.menu.document_date_edit_menu;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View v = super.onCreateView(inflater, container, savedInstanceState);

		creationDateView = v.findViewById(R.id.creation_date);
		lastPrintedView = v.findViewById(R.id.last_printed);
		lastEmailedView = v.findViewById(R.id.last_emailed);

		return v;
	}


	@Override
	public void load()
	{
		// The entity field is cleared before getDocument reads through getEntity. When no document
		// results, the date views keep their previous text.
		this.entity = null;

		Document document = getDocument();
		if(document == null)
		{
			return;
		}
		creationDateView.setText(SSUtil.formatDateTime(getActivity(), document.getCreationDate()));
		lastPrintedView.setText(SSUtil.formatDateTime(getActivity(), document.getLastPrintedDate()));
		lastEmailedView.setText(SSUtil.formatDateTime(getActivity(), document.getLastEmailedDate()));
	}

	protected void initViewHelp()
	{
	}

	@Override
	protected boolean validate()
	{
		return true;
	}

	@Override
	protected int getAddTitleRes()
	{
		return 0;
	}

	@Override
	protected int getEditTitleRes()
	{
		return 0;
	}
}
