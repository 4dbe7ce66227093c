/*
 * Supplies an image's encoded bytes for decoding and an id string for building cache keys.
 */
package com.ss.android.framework.util.bitmap;

public interface DBImage {

	byte[] getContent();
	
	byte[] getImageContent();
	
	/**
	 * Each cache key begins with this id, followed by the size and margin.
	 */
	String getIdString();
}
