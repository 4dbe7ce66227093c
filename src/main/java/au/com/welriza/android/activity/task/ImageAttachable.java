/*
 * Contract for screens that add a picture and then attach the chosen image, with scaling, flip,
 * replace and watermark options.
 */
package au.com.welriza.android.activity.task;

import android.net.Uri;

public interface ImageAttachable
{
	final static int ADD_IMAGE_REQUEST_CODE = 1291;
	
	void addPicture();
	void attachPicture(Uri uri, String picturePath, boolean shouldScalePicture, boolean flipped, boolean flippedVertical, boolean flippedHorizontal, boolean deleteExistingPicture, boolean addWatermark);
}
