/*
 * Puts an error message on a text field whenever its text, checked after every edit, fails a
 * simple e-mail test, and clears that message once the text passes or is emptied. attach creates
 * the watcher and registers it on the field in one step; the watcher keeps a reference to the
 * field so it can set the error on it.
 */
package au.com.welriza.android.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * Warns on an e-mail field while the user types when the text does not look like an e-mail
 * address (SSUtil.validateEmailSimple). It only marks the field; the checks that block saving or
 * sending stay with the screens.
 */
public class EmailWarningTextWatcher implements TextWatcher {

	protected final TextView view;
	protected final boolean allowMultiple;
	protected final String warning;

	/**
	 * @param allowMultiple true when the field may hold several addresses separated as
	 *                      SSUtil.separateEmails splits them, e.g. a cc field
	 * @param warning       the text shown on the field
	 */
	public static EmailWarningTextWatcher attach(TextView view, boolean allowMultiple, String warning) {
		if (view == null) {
			return null;
		}
		EmailWarningTextWatcher watcher = new EmailWarningTextWatcher(view, allowMultiple, warning);
		view.addTextChangedListener(watcher);
		return watcher;
	}

	public EmailWarningTextWatcher(TextView view, boolean allowMultiple, String warning) {
		this.view = view;
		this.allowMultiple = allowMultiple;
		this.warning = warning;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * An empty field is not warned about; whether it may be empty is the screen's decision.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		// Text that is only whitespace counts as empty, so a stray space raises no warning; any
		// other text is validated untrimmed.
		String text = s != null ? s.toString() : "";
		if (SSUtil.empty(text.trim()) || SSUtil.validateEmailSimple(text, allowMultiple)) {
			// The error is cleared only when one is shown, so a field with no error is left
			// untouched on each keystroke.
			if (view.getError() != null) {
				view.setError(null);
			}
		} else {
			view.setError(warning);
		}
	}
}
