/*
 * Declares a quote-specific images display activity whose behaviour all comes from
 * DocumentImagesDisplayActivity.
 */
package au.com.welriza.android.activity.document.quote;

import au.com.welriza.android.activity.document.DocumentImagesDisplayActivity;

public class QuoteImagesDisplayActivity extends DocumentImagesDisplayActivity {
	
}
