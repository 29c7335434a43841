/*
 * Gets a user photo from the camera or the gallery and turns it into a downscaled, upright bitmap
 * or JPEG bytes. The two intent builders both point their output at the same temp file under
 * external storage. After the camera returns, handleTakePictureResult reads that file.
 * handleSelectPictureResult resolves the picked item to a file path instead. Both go through
 * setUserImage, which reads EXIF rotation, decodes at a power-of-two sample size and rotates the
 * pixels. Each new picture overwrites the single temp file.
 */
package be.obravia.smstiming.ui.registration.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import obravia.util.Logcat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class UserImageHelper {

	public static Intent getTakePictureIntent(Context context) {
	    Intent keyintent = new Intent("android.media.action.IMAGE_CAPTURE");
        // The capture app writes straight into the temp file, so the result handler reads the file
        // and not the returned Intent.
        keyintent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile(context)));
        keyintent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return keyintent;
	}
	
    public static Intent getSelectPictureIntent(Context context) {
        Intent selectIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        selectIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile(context)));
        return selectIntent;
    }
	
	/**
	 * data is ignored; the image is read back from the temp file named in getTakePictureIntent.
	 */
	public static Bitmap handleTakePictureResult(Intent data, final Context context) {
		File file = getTempFile(context);
		return setUserImage(file, context);
	}
	
	public static Bitmap handleSelectPictureResult(Intent data, Activity activity) { 
		try {
			String filename = data.getDataString();
			if (filename == null) { 
				// When the result carries no data string, the action string is tried as the
				// location instead.
				filename = data.getAction(); 
			}
			if (filename != null) {			
				if (filename.startsWith("file://")) {
					filename = filename.replaceFirst("file://", "");
				} else if (filename.startsWith("content://")) {
					filename = getRealPathFromURI(Uri.parse(filename), activity);
				} 
				File file = new File(filename);
				return setUserImage(file, activity);
			}
		} catch (Exception e) {}
		return null;
	}
	
	public static byte[] convert(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Quality 85 of 100 for the JPEG encoding.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
		return stream.toByteArray();
	}

	
	
	// Helpers
	private static String getRealPathFromURI(Uri contentUri, Activity activity) {
		String[] proj = { MediaStore.Images.Media.DATA };
		// Reads the file path from the DATA column of the first row; any exception here reaches
		// the caller's catch-all.
		Cursor cursor = activity.managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}
		
	private static Bitmap setUserImage(File file, Context context){
			try { 
				ExifInterface exif = new ExifInterface(file.getAbsolutePath());
		    	int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
		    	int rotate = 0;
		    	// cases fall through, adding 90 degrees each
		    	switch (orientation) {
		    	case ExifInterface.ORIENTATION_ROTATE_270:
		    		rotate += 90;
		    	case ExifInterface.ORIENTATION_ROTATE_180:
		    		rotate += 90;
		    	case ExifInterface.ORIENTATION_ROTATE_90:
		    		rotate += 90;
		    		break;
		    	default:
		    		break;
		    	}
		    	
		    	// Decode image size
		    	BitmapFactory.Options o = new BitmapFactory.Options();
		    	// Only the dimensions are read into o.outWidth and o.outHeight; no pixel memory is
		    	// allocated.
		    	o.inJustDecodeBounds = true;
		    	FileInputStream in = new FileInputStream(file);
		    	BitmapFactory.decodeStream(in, null, o);
		    	in.close();

		    	int scale = 1;
		    	while (o.outWidth / scale / 2 >= 640 && o.outHeight / scale / 2 >= 640) scale *= 2;

		    	// Decode with inSampleSize
		    	BitmapFactory.Options o2 = new BitmapFactory.Options();
		    	o2.inSampleSize = scale;
		    	in = new FileInputStream(file);
		    	Bitmap tempBitmap = BitmapFactory.decodeStream(in, null, o2);
		    	in.close();
		    	// decodeStream yields null when the file is not a decodable image.
		    	if (tempBitmap == null)
		    		return null;
		    
		    	// rotate if necessary
		    	Matrix mtx = new Matrix();
			    mtx.postRotate(rotate);	
			    // Runs even when rotate is 0, where the matrix is identity; filtering smooths the
			    // rotated pixels.
			    tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), mtx, true);
			    return tempBitmap;
		    } catch (FileNotFoundException e) {
		    	// Exceptions are printed only when logging is on; the method then falls through to
		    	// return null.
		    	if (Logcat.enabled()) e.printStackTrace();
		    } catch (IOException e) {
		    	if (Logcat.enabled()) e.printStackTrace();
			}
		  
		return null;
	}
	
	private static File getTempFile(Context context) {
		// A folder named after the package on external storage; mkdir creates only this one level
		// and its result is not checked.
		File path = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
		if (!path.exists())
			path.mkdir();
		// Fixed name, so every call returns the same file and each new picture replaces the last.
		return new File(path, "sms-image.tmp");
	}
}
