/*
 * Declares the plain and translated names a document status exposes.
 */
package au.com.welriza.android.model;

public interface DocumentStatus {

	public String getName();

	public String getTranslatedName();

}
