/*
 * Invoice image viewer that takes all of its behaviour from the shared document images activity.
 */
package au.com.welriza.android.activity.document.invoice;

import au.com.welriza.android.activity.document.DocumentImagesDisplayActivity;

public class InvoiceImagesDisplayActivity extends DocumentImagesDisplayActivity {

}
