/*
 * Drives the Home activity under Robolectric and checks what it shows and starts: the ad start-up
 * and its warning toast, the gallery and camera flows into Editor, the privacy link, press
 * colours, the exit dialog and a native ad. setUp calls AppDriver.newDevice before every test, and
 * each test then builds Home through start() or its own controller. Ad behaviour is steered by
 * setting CMSMain's static fields before Home is built. Activity results reach Home through the
 * shadow's receiveResult or through a direct onActivityResult call.
 */
package com.calbetec;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.models.CMSAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Native graphics make bitmap encoding, decoding and drawing produce real pixels and sizes, which
 * the drawable-size and icon-colour checks rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest
{
	private Application app;

	@Before
	public void setUp()
	{
		AppDriver.newDevice();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * setup() runs create, start, postCreate, resume and visible, so the returned Home is laid out
	 * and its ad callbacks from onPostCreate have already run.
	 */
	private Home start()
	{
		return Robolectric.buildActivity(Home.class).setup().get();
	}

	@Test
	public void startsTheAdsShowsHomeAndWarnsOfTheMissingAdId()
	{
		Home home = start();
		// CMSMain.startCMS is what sets started, so this proves Home called it during start-up.
		assertTrue(CMSMain.started);
		for (int id : new int[] { R.id.Gallery, R.id.Camera, R.id.Privacy_Policy })
			assertTrue(home.findViewById(id).isShown());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("fbStartInterEmbed"));
	}

	@Test
	public void noWarningWhenFromGooglePlayAndARelaunchBroughtToFrontFinishes()
	{
		// CMSHelperFunctions.checkFromGooglePlay compares the installer against this package name,
		// so with it set Home must show no warning toast.
		app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
		start();
		assertNull(ShadowToast.getLatestToast());
		// Only create() runs, with the brought-to-front flag, and the null lookup shows Home
		// finished before setting any content view.
		Home again = Robolectric.buildActivity(Home.class,
				new Intent().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)).create().get();
		assertTrue(again.isFinishing());
		assertNull(again.findViewById(R.id.Gallery));
	}

	@Test
	public void galleryAsksForStorageThenOpensThePickedPhotoInEditor() throws Exception
	{
		Home home = start();
		AppDriver.answerAsked(home, R.id.Gallery, WRITE_EXTERNAL_STORAGE, PERMISSION_DENIED);
		assertNull(shadowOf(home).getNextStartedActivity());
		// Denying the storage request starts nothing, while granting it starts the pick with
		// request code 1. The camera uses 0, and Editor receives the same code as an extra.
		AppDriver.answerAsked(home, R.id.Gallery, WRITE_EXTERNAL_STORAGE, PERMISSION_GRANTED);
		IntentForResult pick = AppDriver.started(home);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(1, pick.requestCode);
		File photo = AppDriver.photo("picked.jpg", 640, 480, 0);
		Intent data = AppDriver.picked(photo.getPath(), photo, 7);
		shadowOf(home).receiveResult(pick.intent, RESULT_OK, data);

		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals(Editor.class.getName(), opened.getComponent().getClassName());
		assertEquals(photo.getPath(), opened.getStringExtra("selectedImagePath"));
		assertEquals(data.getData(), opened.getParcelableExtra("imageUri"));
		assertEquals(1, opened.getIntExtra("requestCode", -1));
		Editor editor = Robolectric.buildActivity(Editor.class, opened).setup().get();
		// The camera test's 272 by 363 keeps roughly the 3:4 shape of its upright 480 by 640
		// photo, while this unrotated photo gets the same width.
		assertEquals(272, editor._View.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void galleryShowsAnUnmountedStateAndRefusesAWebImageOrACancel() throws Exception
	{
		// Granting storage up front makes the click skip the prompt and go straight to the
		// storage-state check.
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		Home home = start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		home.findViewById(R.id.Gallery).performClick();
		// The dialog text is the resource message with the raw state string appended, for example
		// the message followed by "unmounted".
		assertEquals(home.getString(R.string.external_storage_message) + Environment.MEDIA_UNMOUNTED,
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(home).getNextStartedActivity());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		home.findViewById(R.id.Gallery).performClick();
		IntentForResult pick = AppDriver.started(home);
		// A cancelled pick opens no editor, and Gallery still works afterwards for the next
		// attempt.
		shadowOf(home).receiveResult(pick.intent, RESULT_CANCELED, null);
		assertNull(shadowOf(home).getNextStartedActivity());
		home.findViewById(R.id.Gallery).performClick();
		pick = AppDriver.started(home);
		File photo = AppDriver.photo("web.jpg", 64, 48, 0);
		// A picked location that is a web URL rather than a local path must give the failure toast
		// and no Editor.
		shadowOf(home).receiveResult(pick.intent, RESULT_OK,
				AppDriver.picked("https://example.com/photo.jpg", photo, 8));
		assertEquals(home.getString(R.string.read_from_gallery_failed),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void cameraAsksForItThenOpensTheCapturedPhotoInEditor() throws Exception
	{
		// Without this feature the Camera click only toasts noCamera, as withoutACameraOnlyToasts
		// checks.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// The controller is kept so that recreate() can rebuild Home while the capture is
		// outstanding.
		ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
		Home home = controller.get();
		AppDriver.answerAsked(home, R.id.Camera, CAMERA, PERMISSION_GRANTED);
		IntentForResult capture = AppDriver.started(home);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		assertEquals(0, capture.requestCode);
		Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera app writes a landscape photo held on its side.
		AppDriver.photo(new File(output.getPath()), 640, 480, Color.BLUE, Color.GREEN,
				ExifInterface.ORIENTATION_ROTATE_90);
		// Home is rebuilt while the camera is open.
		home = controller.recreate().get();
		home.onActivityResult(0, RESULT_CANCELED, null);
		assertNull(shadowOf(home).getNextStartedActivity());

		// A successful capture returns no data Intent, so the checks below pass only if the
		// recreated Home still knows the output Uri.
		home.onActivityResult(0, RESULT_OK, null);
		assertEquals(home.getString(R.string.messageSaved), ShadowToast.getTextOfLatestToast());
		// The first broadcast must be the media scan of the captured file, sent before Editor
		// opens.
		Intent scan = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(output, scan.getData());
		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals(output.getPath(), opened.getStringExtra("selectedImagePath"));
		assertEquals(0, opened.getIntExtra("requestCode", -1));
		Editor editor = Robolectric.buildActivity(Editor.class, opened).setup().get();
		// A height above the width shows that Editor applied the photo's rotate-90 tag to the
		// landscape 640 by 480 picture.
		assertEquals(272, editor._View.getDrawable().getIntrinsicWidth());
		assertEquals(363, editor._View.getDrawable().getIntrinsicHeight());
	}

	@Test
	public void withoutACameraOnlyToasts()
	{
		Home home = start();
		home.findViewById(R.id.Camera).performClick();
		assertEquals(home.getString(R.string.noCamera), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getLastRequestedPermission());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void privacyPolicyOpensItsUrl()
	{
		Home home = start();
		home.findViewById(R.id.Privacy_Policy).performClick();
		Intent view = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(home.getString(R.string.privacyPolicyUrl)), view.getData());
	}

	@Test
	public void galleryAndCameraTurnDarkWhilePressed()
	{
		Home home = start();
		for (int id : new int[] { R.id.Gallery, R.id.Camera })
		{
			View button = home.findViewById(id);
			// The background must be a ColorDrawable, or the cast fails. Pressing at (5, 5)
			// darkens it, and releasing restores the light orange.
			AppDriver.touch(button, MotionEvent.ACTION_DOWN, 5, 5);
			assertEquals(home.getColor(R.color.orange_dark),
					((ColorDrawable) button.getBackground()).getColor());
			AppDriver.touch(button, MotionEvent.ACTION_UP, 5, 5);
			assertEquals(home.getColor(R.color.orange_lite),
					((ColorDrawable) button.getBackground()).getColor());
		}
	}

	@Test
	public void exitDialogNoStaysAndYesFinishes()
	{
		Home home = start();
		// Cancel must close the exit dialog without finishing Home, while OK then finishes it.
		AppDriver.answerBack(home, R.id.CancelButton);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(home.isFinishing());
		AppDriver.answerBack(home, R.id.OkButton);
		assertTrue(home.isFinishing());
	}

	@Test
	public void exitFinishesWhenTheExitInterstitialCloses()
	{
		// With interstitial set, showInterstitialForActionID shows a dialog and reports its
		// dismissal through fullScreenADclosedForActionID. The finish is expected to wait for that
		// close.
		CMSMain.interstitial = true;
		AppDriver.answerBackFinishingWhenTheInterstitialCloses(start());
	}

	@Test
	public void nativeAdShowsTitleCallToActionIconAndItsMark() throws Exception
	{
		File icon = new File(app.getCacheDir(), "icon.png");
		Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		// The icon is written to the cache directory so that a file Uri serves it with no network.
		try (FileOutputStream out = new FileOutputStream(icon))
		{
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The list must be set before start(), because onPostCreate calls
		// nativeAvaiableForActionID only when nativeAds is non-null.
		CMSMain.nativeAds = new ArrayList<>(Collections.singletonList(
				new CMSAd("Best app", "Install", Uri.fromFile(icon).toString())));
		Home home = start();
		ViewGroup holder = home.findViewById(R.id.native_ad_holder);
		assertTrue(holder.isShown());
		View ad = holder.getChildAt(0);
		assertEquals("Best app", ((TextView) ad.findViewById(R.id.native_ad_title)).getText().toString());
		assertEquals("Install",
				((TextView) ad.findViewById(R.id.native_ad_call_to_action)).getText().toString());
		// The first child of the choices container is the "Ad" mark that CMSAd.mustIncludeView
		// returns.
		assertEquals("Ad", ((TextView) ((ViewGroup) ad.findViewById(R.id.ad_choices_container))
				.getChildAt(0)).getText().toString());
		ImageView iconView = ad.findViewById(R.id.native_ad_icon);
		// The icon is not yet set when setup returns, so this polls up to 500 times, 10 ms apart,
		// for about 5 s. If no drawable ever appears, the pixel check below fails.
		for (int i = 0; i < 500 && iconView.getDrawable() == null; i++)
		{
			Thread.sleep(10);
			AppDriver.idle();
		}
		assertEquals(Color.RED, AppDriver.draw(iconView).getPixel(20, 20));
	}
}
