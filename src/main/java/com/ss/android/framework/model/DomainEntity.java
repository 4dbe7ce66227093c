package com.ss.android.framework.model;

/**
 * All entity beans must extend this abstract class.
 */
public abstract class DomainEntity {	
    
	/**
	 * Numeric identifier of the entity; the boxed Long lets an implementation return null.
	 */
	public abstract Long getNumericalId();
}
