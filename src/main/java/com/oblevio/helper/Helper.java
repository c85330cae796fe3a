package com.oblevio.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Files for the camera and for saved pictures, and whether an app is installed.
 */
public class Helper
{
	/** A new, uniquely named image file in the public Pictures folder for the camera to write into. */
	public static File createImageFile()
	{
		File folder = createFileForSaving();
		folder.mkdirs();
		return newImageFile(folder);
	}

	/** The public Pictures folder; callers add "/" + albumName. */
	public static File createFileForSaving()
	{
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	}

	/**
	 * Draws the view into a bitmap and writes it as a JPEG into folder, made if missing. Returns
	 * the file's path, or null when it can't be written.
	 */
	public static String SavePic(String folder, View view, Context context)
	{
		File dir = new File(folder);
		dir.mkdirs();
		File file = newImageFile(dir);
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		catch (IOException e)
		{
			Log.e("Helper", "Can not save the picture", e);
			return null;
		}
		// Shows the new picture in the gallery.
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
		return file.getAbsolutePath();
	}

	public static boolean facebookInstalledOrNot(Context context)
	{
		return installed(context, "com.facebook.katana");
	}

	public static boolean installed(Context context, String packageName)
	{
		try
		{
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	private static File newImageFile(File folder)
	{
		return new File(folder, "IMG_"
				+ new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date()) + ".jpg");
	}
}
