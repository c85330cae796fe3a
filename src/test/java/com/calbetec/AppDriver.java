package com.calbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.kovacnicaCmsLibrary.CMSMain;
import com.oblevio.customComponents.PictureImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** What the tests share: photos, the gallery and camera answers, touches and drawn pixels. */
class AppDriver
{
	/**
	 * The device as the app starts on it: storage mounted, the media provider there, and the ad
	 * stand-in holding nothing.
	 */
	static void newDevice()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CMSMain.nativeAds = null;
		CMSMain.banner = false;
		CMSMain.interstitial = false;
		CMSMain.started = false;
		Robolectric.setupContentProvider(Media.class, "media");
	}

	/** A JPEG photo, its left half in left and right half in right, with an EXIF orientation. */
	static File photo(File file, int width, int height, int left, int right, int orientation)
			throws IOException
	{
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(left);
		Canvas canvas = new Canvas(bitmap);
		canvas.clipRect(width / 2, 0, width, height);
		canvas.drawColor(right);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		if (orientation != 0)
		{
			ExifInterface exif = new ExifInterface(file.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
			exif.saveAttributes();
		}
		return file;
	}

	static File photo(String name, int width, int height, int orientation) throws IOException
	{
		return photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), name), width,
				height, Color.BLUE, Color.GREEN, orientation);
	}

	/**
	 * The device's media provider as the app meets it: the camera's file Uri stays as it is, and
	 * a picked image has a data column and a file to read.
	 */
	public static class Media extends ContentProvider
	{
		static final Map<Uri, String[]> images = new HashMap<>();

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { images.get(uri)[0] });
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
		{
			return ParcelFileDescriptor.open(new File(images.get(uri)[1]),
					ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras)
		{
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return scanned;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}

	/** The gallery's answer for a picked image: a media Uri whose data column holds path. */
	static Intent picked(String path, File file, int id)
	{
		Uri uri = Uri.parse("content://media/external/images/media/" + id);
		Media.images.put(uri, new String[] { path, file.getPath() });
		return new Intent().setData(uri);
	}

	/** Taps button, checks that it asks for permission, and answers as the user does. */
	static void answerAsked(Activity activity, int button, String permission, int answer)
	{
		activity.findViewById(button).performClick();
		PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertEquals(permission, asked.requestedPermissions[0]);
		shadowOf(activity).clearNextStartedActivities();
		if (answer == PackageManager.PERMISSION_GRANTED)
			shadowOf(activity.getApplication()).grantPermissions(permission);
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { answer });
	}

	/** Presses back and answers the dialog that opens with button. */
	static void answerBack(Activity activity, int button)
	{
		activity.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		idle();
	}

	/** Yes on the back dialog: activity finishes only once the interstitial it shows closes. */
	static void answerBackFinishingWhenTheInterstitialCloses(Activity activity)
	{
		answerBack(activity, R.id.OkButton);
		assertFalse(activity.isFinishing());
		ShadowDialog.getLatestDialog().dismiss();
		idle();
		assertTrue(activity.isFinishing());
	}

	/** The activity that was started for a result, taken off the list of started ones. */
	static IntentForResult started(Activity activity)
	{
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).clearNextStartedActivities();
		return started;
	}

	/** What Home gives Editor for a gallery photo. */
	static Intent editorIntent(File photo)
	{
		return new Intent(RuntimeEnvironment.getApplication(), Editor.class)
				.putExtra("selectedImagePath", photo.getPath())
				.putExtra("imageUri", Uri.fromFile(photo)).putExtra("requestCode", 1);
	}

	static Editor openEditor(File photo)
	{
		return Robolectric.buildActivity(Editor.class, editorIntent(photo)).setup().get();
	}

	static PictureImageView overlay(Editor editor)
	{
		return (PictureImageView) ((ViewGroup) editor.findViewById(R.id.WatermarkLayout))
				.getChildAt(0);
	}

	/** Runs what is posted to the main thread. */
	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Dispatches one touch event to view, one pointer for each x, y pair; a POINTER_DOWN or
	 * POINTER_UP is for the last pointer.
	 */
	static boolean touch(View view, int action, float... xy)
	{
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP)
			action |= (count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0,
				1, 1, 0, 0, 0, 0);
		boolean handled = view.dispatchTouchEvent(event);
		event.recycle();
		return handled;
	}

	/** A tap: down and up at the same place. */
	static void tap(View view, float x, float y)
	{
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	static Bitmap draw(View view)
	{
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	interface PixelTest
	{
		boolean matches(int pixel);
	}

	/** Drawn pixels: not transparent. */
	static final PixelTest INK = p -> Color.alpha(p) > 0;

	/** Drawn pixels near colour c. */
	static PixelTest near(int c)
	{
		return p -> Color.alpha(p) > 0 && Math.abs(Color.red(p) - Color.red(c))
				+ Math.abs(Color.green(p) - Color.green(c)) + Math.abs(Color.blue(p) - Color.blue(c)) < 60;
	}

	static int count(Bitmap bitmap, PixelTest test)
	{
		int n = 0;
		for (int y = 0; y < bitmap.getHeight(); y++)
			for (int x = 0; x < bitmap.getWidth(); x++)
				if (test.matches(bitmap.getPixel(x, y)))
					n++;
		return n;
	}

	static int count(View view, PixelTest test)
	{
		return count(draw(view), test);
	}

	/** The box around what view draws between columns from and to. */
	static Rect box(View view, int from, int to)
	{
		Bitmap bitmap = draw(view);
		Rect box = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1);
		for (int y = 0; y < bitmap.getHeight(); y++)
			for (int x = from; x < to; x++)
				if (INK.matches(bitmap.getPixel(x, y)))
					box.union(x, y);
		return box;
	}
}
