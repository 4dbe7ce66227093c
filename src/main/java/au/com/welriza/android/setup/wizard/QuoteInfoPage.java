/*
 * Stores the quote page's two answers as Choice values in the mData bundle, one under the
 * validity-days key and one under the information key, which QuoteInfoFragment also uses to bind
 * its fields.
 */
package au.com.welriza.android.setup.wizard;

import androidx.fragment.app.Fragment;

import au.com.welriza.android.setup.wizard.model.Choice;
import au.com.welriza.android.setup.wizard.model.ModelCallbacks;
import au.com.welriza.android.setup.wizard.model.NumberAndTextPage;

public class QuoteInfoPage extends NumberAndTextPage
{
	public static final String QUOTE_VALIDITY_DAYS = "quoteValidityDays";
	public static final String QUOTE_INFORMATION = "quoteInformation";

	public QuoteInfoPage(ModelCallbacks callbacks, String title, String key)
	{
		super(callbacks, title, key);
	}

	@Override
	public Fragment createFragment()
	{
		return QuoteInfoFragment.create(getKey());
	}

	@Override
	public Choice getSavedNumberChoice()
	{
		try
		{
			// A missing key yields null, and a stored value of another type fails the cast and is
			// also returned as null.
			return (Choice) mData.getSerializable(QUOTE_VALIDITY_DAYS);
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	@Override
	public Choice getSavedTextChoice()
	{
		try
		{
			return (Choice) mData.getSerializable(QUOTE_INFORMATION);
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	@Override
	public NumberAndTextPage setNumberChoice(Choice choice)
	{
		// Returning this lets the number and text setters be chained.
		mData.putSerializable(QUOTE_VALIDITY_DAYS, choice);
		return this;
	}

	@Override
	public NumberAndTextPage setTextChoice(Choice choice)
	{
		mData.putSerializable(QUOTE_INFORMATION, choice);
		return this;
	}
}
