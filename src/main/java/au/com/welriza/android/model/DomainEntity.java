/*
 * Requires each entity to expose its identity as a Long.
 */
package au.com.welriza.android.model;

public abstract class DomainEntity {

	public abstract Long getNumericalId();

}
