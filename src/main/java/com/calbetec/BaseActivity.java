package com.calbetec;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.Toast;

import com.kovacnicaCmsLibrary.CMSActivity;
import com.oblevio.helper.Helper;

import java.io.IOException;

/**
 * What Home and Editor share: picking and reading a photo, and sharing it. The ad callbacks come
 * down from CMSActivity.
 */
public class BaseActivity extends CMSActivity
{
	static final String TWITTER = "com.twitter.android";
	static final String INSTAGRAM = "com.instagram.android";

	/** Home sets it to the application context; Editor leaves it null. */
	public Context context;
	/** Editor's photo view. */
	public ImageView _View;
	/** Editor sets 3 before the share chooser and reads it in onResume. */
	public int requestCode;

	/**
	 * Starts the gallery picker from this activity, so the given context may be the application
	 * context or null. The pick comes back to onActivityResult under request code 1.
	 */
	public void openGallery(Context context)
	{
		startActivityForResult(new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
	}

	/** The file path behind a picked image: a file Uri's path, or a content Uri's data column. */
	public String getPath(Uri uri)
	{
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		Cursor cursor = getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		cursor.moveToFirst();
		String path = cursor.getString(0);
		cursor.close();
		return path;
	}

	/** Whether the picked image is a web address rather than a file on the device. */
	public boolean checkIfImageIsURL(String path)
	{
		return URLUtil.isNetworkUrl(path);
	}

	public boolean hasCamera(Context context)
	{
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	/** The EXIF orientation of the image at path in degrees, 0 where there is none. */
	public int checkRotationAngle(String path)
	{
		try
		{
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL))
			{
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		}
		catch (IOException e)
		{
			return 0;
		}
	}

	/**
	 * The smaller of the rounded width and height ratios to the requested size, 1 when the image
	 * fits; it need not be a power of two.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		int inSampleSize = 1;
		if (options.outHeight > reqHeight || options.outWidth > reqWidth)
		{
			int heightRatio = Math.round((float) options.outHeight / reqHeight);
			int widthRatio = Math.round((float) options.outWidth / reqWidth);
			inSampleSize = Math.min(heightRatio, widthRatio);
		}
		return inSampleSize;
	}

	public boolean isPowerOfTwo(int n)
	{
		return n > 0 && (n & (n - 1)) == 0;
	}

	public boolean IsTwitterInstalled()
	{
		return Helper.installed(this, TWITTER);
	}

	/** Whether Instagram is installed. */
	public boolean appInstalledOrNot()
	{
		return Helper.installed(this, INSTAGRAM);
	}

	/** Sends the image straight to Instagram. */
	public void shareInstagram(Uri uri)
	{
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/*");
		share.putExtra(Intent.EXTRA_STREAM, uri);
		share.setPackage(INSTAGRAM);
		startActivity(share);
	}

	/** Tells the user that Twitter (1) or Instagram (2) is not installed. */
	public void Info(int app)
	{
		Toast.makeText(this, getString(app == 1 ? R.string.twitterNotInstalled
				: R.string.instagramNotInstalled), Toast.LENGTH_LONG).show();
	}
}
