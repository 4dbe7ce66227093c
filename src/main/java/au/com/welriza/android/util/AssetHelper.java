/*
 * Builds the URI for a file in the app's assets folder by putting the asset path before the given
 * name. The name is appended unchanged, so a file in a subfolder is passed as "dir/file.html".
 */
package au.com.welriza.android.util;

import android.content.Context;

/**
 * Locates files shipped in the app's assets folder.
 */
public class AssetHelper {

	public static final String ASSET_URI_PREFIX = "file:///android_asset/";

	/**
	 * Returns the URI a WebView loads an HTML file from src/main/assets with, e.g.
	 * "file:///android_asset/disclaimer.html" for "disclaimer.html".
	 */
	public static String getHtmlFileUri(Context context, String fileName) {
		return ASSET_URI_PREFIX + fileName;
	}
}
