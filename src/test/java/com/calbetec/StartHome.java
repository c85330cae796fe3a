/*
 * Launches the app the way a launcher would and reports what it shows. It resolves the package's
 * MAIN/LAUNCHER activity, builds it under Robolectric, and prints each visible app-id view with
 * its text. It then prints the latest toast and renders the decor view to a PNG.
 */
package com.calbetec;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * Starts the app as its Android host does: the manifest's launcher activity, under Robolectric.
 * Prints what it shows and writes its screen to target/home.png. Run: mvn -q test -Dtest=StartHome
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHome
{
	@Test
	public void start() throws Exception
	{
		// Restricting the intent to the app's own package makes resolveActivity pick the
		// manifest's launcher activity and nothing outside the app.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(launcher, 0);
		Activity activity = Robolectric.buildActivity(
				Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher)
				.setup().get();
		View screen = activity.getWindow().getDecorView();
		System.out.println("Started " + info.activityInfo.name);
		print(screen);
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		// createBitmap throws if the width or height is zero, so the decor view must already be
		// laid out, which setup() ensures.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must already exist,
		// or the stream throws.
		try (FileOutputStream out = new FileOutputStream("target/home.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/home.png");
	}

	private static void print(View view)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Only positive ids whose top byte is 0x7f are printed, the app's own resources (for
		// example 0x7f0a0012 >>> 24 is 0x7f). This keeps NO_ID, framework ids and generated ids
		// away from getResourceEntryName.
		if (view.getId() > 0 && view.getId() >>> 24 == 0x7f)
			System.out.println(view.getClass().getSimpleName() + " "
					+ view.getResources().getResourceEntryName(view.getId())
					+ (view instanceof TextView ? ": " + ((TextView) view).getText() : ""));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
