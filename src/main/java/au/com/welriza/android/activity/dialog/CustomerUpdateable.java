/*
 * Callback contract for reporting a customer update by id, or its cancellation.
 */
package au.com.welriza.android.activity.dialog;

public interface CustomerUpdateable {
	
	void updateCustomer(String customerId);
	void updateCustomerCancelled();

}
