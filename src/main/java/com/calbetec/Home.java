/*
 * Home is the start screen: the user picks a photo from the gallery or takes one with the camera,
 * and the chosen image path is handed to the Editor activity. A click first checks the matching
 * runtime permission. If the permission is missing it is requested, and onRequestPermissionsResult
 * resumes the same step once it is granted. Camera results (request code 0) and picked images
 * (request code 1) arrive in onActivityResult, which starts Editor. _SelectedImagePath is saved
 * and restored with the instance state, so a recreated activity still knows where the camera
 * wrote. The back-button exit dialog works with CMS interstitials through cmsShouldExit and
 * fullScreenADclosedForActionID, and native ads fill nativeAdHolder when CMS reports one.
 */
package com.calbetec;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.helpers.CMSHelperFunctions;
import com.kovacnicaCmsLibrary.models.CMSAd;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.oblevio.helper.Helper;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("ResourceAsColor")
public class Home extends BaseActivity implements View.OnClickListener, View.OnTouchListener
{

	/**
	 * Exit confirmation dialog; it is kept in a field so onStop can cancel it while the activity
	 * finishes.
	 */
	private Dialog dialog;
	/**
	 * Request codes tell onRequestPermissionsResult which action to resume after a grant.
	 */
	static final int REQUEST_EXTERNAL_STORAGE_CODE = 102;
	static final int REQUEST_CAMERA_CODE = 103;
	private RelativeLayout nativeAdHolder;

	private ImageLoader imageLoader;

	private ImageView _Camera;
	private ImageView _Gallery;
	private ImageView _MoreApps;
	private TextView _privacyPolicy;

	/**
	 * Path handed to Editor. For the camera it is set before the capture starts to the file the
	 * camera writes to, so it must survive recreation.
	 */
	private String _SelectedImagePath;
	/**
	 * Content URI of a picked image. A camera capture does not set it, so the camera path passes
	 * whatever value it currently holds.
	 */
	private Uri _ChosenImageUri;

	/**
	 * startingEditor is set when Editor is launched. onPause turns it into editorUsed, and
	 * onResume reads and clears editorUsed.
	 */
	private boolean editorUsed = false;
	private boolean startingEditor = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Shows a long toast when the fbStartInterEmbed resource is still "0" and
		// CMSHelperFunctions.checkFromGooglePlay returns false.
		if (this.getString(R.string.fbStartInterEmbed).equalsIgnoreCase("0")
                && !CMSHelperFunctions.checkFromGooglePlay(this)) {
			Toast.makeText(
					this,
					Html.fromHtml("<big><b>CMS START INTERSTITIAL WARNING!</b></big><br /><br /> Niste uneli broj za fbStartInterEmbed koji se nalazi u strings.xml !!!"),
					Toast.LENGTH_LONG).show();
		}

		// CMS starts before the brought-to-front check, so it runs even for an instance that
		// finishes at once.
		CMSMain.startCMS(this.getString(R.string.CMSfromServer).equalsIgnoreCase("YES"),
                this.getString(R.string.fbStartInterEmbed),
                this.getString(R.string.appLovinStartInterEmbed),
                this.getString(R.string.crossPromotion).equalsIgnoreCase("YES"));

		// An instance launched with FLAG_ACTIVITY_BROUGHT_TO_FRONT finishes without setting its
		// layout, so none of its view fields are assigned.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0)
		{
			this.finish();
		}
		else
		{
			// Inherited context field, set to the application context and later passed to
			// openGallery.
			this.context = this.getApplicationContext();
			setContentView(R.layout.home);
			initImageLoader();
			initLayouts();
		}
	}

	/**
	 * Sets up the image loader singleton that nativeAvaiableForActionID uses for ad icons. It
	 * caches on disk, stretches images to the exact size and decodes to RGB_565, which uses 2
	 * bytes per pixel instead of 4, with a weak-reference memory cache.
	 */
	private void initImageLoader()
	{
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(
				this).defaultDisplayImageOptions(defaultOptions).memoryCache(
				new WeakMemoryCache());
		ImageLoaderConfiguration config = builder.build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
	}

	/**
	 * Gallery and Camera get this activity as both click and touch listener: onTouch only changes
	 * their colour and onClick performs the action.
	 */
	private void initLayouts()
	{
		nativeAdHolder = (RelativeLayout) findViewById(R.id.native_ad_holder);
		_Gallery = (ImageView) findViewById(R.id.Gallery);
		_Gallery.setOnClickListener(this);
		_Gallery.setOnTouchListener(this);
		_Camera = (ImageView) findViewById(R.id.Camera);
		_Camera.setOnClickListener(this);
		_Camera.setOnTouchListener(this);
		_privacyPolicy = (TextView) findViewById(R.id.Privacy_Policy);
		_privacyPolicy.setOnClickListener(this);
		_privacyPolicy.setOnTouchListener(this);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.Privacy_Policy:
			privacyPolicy();
			break;

		case R.id.Gallery:
			checkPermissionAndRun();
			break;

		case R.id.Camera:
			// The camera is tried only when hasCamera reports one; otherwise a short toast is
			// shown.
			if (hasCamera(this))
			{
				checkCameraAndRun();
			}
			else
			{
				Toast.makeText(this, getString(R.string.noCamera), Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	public void checkPermissionAndRun()
	{
		// Without the storage write permission, the request is asynchronous and startGallery runs
		// later from onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat
					.requestPermissions(
							this,
							new String[]
									{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
							REQUEST_EXTERNAL_STORAGE_CODE);
		}
		else
		{
			startGallery();
		}

	}

	public void startGallery()
	{
		String state = Environment.getExternalStorageState();
		// The gallery opens only when external storage is MEDIA_MOUNTED. Otherwise the dialog
		// message ends with the raw state string, for example "unmounted".
		if (state.equals(Environment.MEDIA_MOUNTED))
		{
			openGallery(context);
		}
		else
		{
			new AlertDialog.Builder(this)
					.setMessage(
							getString(R.string.external_storage_message)
									+ state).setCancelable(true).create().show();
		}
	}

	public void checkCameraAndRun()
	{

		// Same pattern as the gallery: request the camera permission, or start the capture
		// directly when it is already granted.
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this, new String[]
				{ android.Manifest.permission.CAMERA }, REQUEST_CAMERA_CODE);
		}
		else
		{
			startCamera();
		}

	}

	public void startCamera()
	{
		Intent cameraIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		// The target file is created and its path stored before launch, so that onActivityResult
		// case 0 can find the photo; request code 0 selects that case.
		File f = Helper.createImageFile();
		_SelectedImagePath = f.getAbsolutePath();
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		startActivityForResult(cameraIntent, 0);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first grant result is checked, because each request asks for one permission. A
		// denial does nothing, and the user must tap again.
		if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			if (requestCode == REQUEST_EXTERNAL_STORAGE_CODE)
			{
				startGallery();
			}
			else if (requestCode == REQUEST_CAMERA_CODE)
			{
				startCamera();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The key must match the one read in onRestoreInstanceState.
		outState.putString("selectedImagePath", _SelectedImagePath);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		_SelectedImagePath = savedInstanceState.getString("selectedImagePath");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK, such as a cancelled capture, are ignored.
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
			case 0:
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.messageSaved), Toast.LENGTH_LONG).show();
				// Broadcasts a media scan of the captured file so it appears in media listings.
				Intent mediaScanIntent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				File f = new File(_SelectedImagePath);
				Uri contentUri = Uri.fromFile(f);
				mediaScanIntent.setData(contentUri);
				sendBroadcast(mediaScanIntent);
				// The native ad is hidden before Editor starts, in both the camera and the gallery
				// branches.
				nativeAdHolder.setVisibility(View.GONE);
				Intent i = new Intent(this, Editor.class);
				i.putExtra("selectedImagePath", _SelectedImagePath);
				i.putExtra("imageUri", _ChosenImageUri);
				i.putExtra("requestCode", requestCode);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				startingEditor = true;
				break;

			case 1:
				// The returned URI is resolved to a file path with getPath. Any exception here,
				// such as null data, is printed and swallowed, and Editor is not started.
				_ChosenImageUri = data.getData();
				try
				{
					_SelectedImagePath = getPath(_ChosenImageUri);
					// When the resolved path is a URL, Editor is not started and a failure toast
					// is shown instead.
					if (!checkIfImageIsURL(_SelectedImagePath))
					{
						nativeAdHolder.setVisibility(View.GONE);
						Intent j = new Intent(this, Editor.class);
						j.putExtra("selectedImagePath", _SelectedImagePath);
						j.putExtra("requestCode", requestCode);
						j.putExtra("imageUri", _ChosenImageUri);
						j.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(j);
						startingEditor = true;
					}
					else
					{
						Toast.makeText(this, getString(R.string.read_from_gallery_failed), Toast.LENGTH_LONG).show();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				break;
			}

		}
	}

	/**
	 * Darkens Gallery or Camera on press and restores the light colour on release; other actions
	 * are ignored. Returning false lets the click listener still receive the tap.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			if (view.getId() == R.id.Gallery)
			{
				_Gallery.setBackgroundColor(getResources().getColor(
						R.color.orange_dark));
			}

			if (view.getId() == R.id.Camera)
			{
				_Camera.setBackgroundColor(getResources().getColor(
						R.color.orange_dark));
			}
			break;

		case MotionEvent.ACTION_UP:
			if (view.getId() == R.id.Gallery)
			{
				_Gallery.setBackgroundColor(getResources().getColor(
						R.color.orange_lite));
			}

			if (view.getId() == R.id.Camera)
			{
				_Camera.setBackgroundColor(getResources().getColor(
						R.color.orange_lite));
			}
			break;
		}
		return false;
	}

	public void privacyPolicy()
	{
		// Opens the privacy policy URL string resource with ACTION_VIEW.
		String url = getResources().getString(R.string.privacyPolicyUrl);
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	/**
	 * Called by CMS when a full-screen ad closes. It finishes only for the Exit action, and only
	 * after the Yes button has set cmsShouldExit.
	 */
	@Override
	public void fullScreenADclosedForActionID(String actionID) {
		if (actionID.equalsIgnoreCase(getString(R.string.Exit)) && cmsShouldExit) {
			Home.this.finish();
        }
	}

	/**
	 * Set by the exit dialog's Yes button once it asks CMS for an exit interstitial.
	 */
	boolean cmsShouldExit = false;

	@Override
	public void onBackPressed() {

		// A new dialog is built on every back press, replacing the field's previous value.
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_exit);
		ImageView no = (ImageView) dialog.findViewById(R.id.CancelButton);
		ImageView yes = (ImageView) dialog.findViewById(R.id.OkButton);
		no.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		yes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// If CMSMain.onBackPressed returns true, the activity finishes only when an
				// earlier Yes already set cmsShouldExit. Otherwise the exit is marked pending and
				// an exit interstitial is requested. When none is shown, the activity finishes
				// now; when one is shown, fullScreenADclosedForActionID finishes it after the ad
				// closes.
				if (CMSMain.onBackPressed()) {
					// prevent exit of the button pressed on secondary Interstitials.
					if (cmsShouldExit)  Home.this.finish();
				} else {
					cmsShouldExit = true;
					if (!CMSMain
							.showInterstitialForActionID(
									Home.this, getString(R.string.Exit))) {
						// cms cant show any add or No willing to show any.
						Home.this.finish();
					}
				}
			}
		});
		dialog.show();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// The dialog is cancelled only when the activity is finishing, so no dialog window
		// outlives it.
		if (this.isFinishing())
		{
			if (dialog != null && dialog.isShowing())
			{
				dialog.cancel();
				dialog = null;
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// A pause that follows an Editor launch is recorded as editorUsed for the next onResume.
		if (startingEditor)
		{
			editorUsed = true;
			startingEditor = false;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (editorUsed)
		{
			Log.v("RESUME", "Koriscen");
			editorUsed = false;
		}
		else
		{
			Log.v("RESUME", "Nekoriscen");
		}
	}

	/**
	 * Builds the native ad from the first ad returned for the Native action ID. Earlier views are
	 * removed first, so repeated callbacks do not stack ads.
	 */
	@Override
	public void nativeAvaiableForActionID(String actionID) {
		nativeAdHolder.removeAllViews();
		ArrayList<CMSAd> nativeAds = CMSMain.getNativeAdsForActionID(Home.this, Home.this.getString(R.string.Native));
		LayoutInflater inflate = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout layoutCMSNative = (RelativeLayout) inflate
				.inflate(R.layout.native_ad_view, null);
		ImageView iconI = (ImageView) layoutCMSNative
				.findViewById(R.id.native_ad_icon);
		// A failure while loading the icon is only logged, and the title and button are still
		// filled.
		try {
			ImageLoader.getInstance().displayImage(
					nativeAds.get(0).iconLink(), iconI);
		} catch (Exception e) {
			Log.i("TAG", e.getMessage());
		}
		TextView adTitle = (TextView) layoutCMSNative
				.findViewById(R.id.native_ad_title);
		adTitle.setText(nativeAds.get(0).getName());
		TextView buttonAd = (TextView) layoutCMSNative
				.findViewById(R.id.native_ad_call_to_action);
		buttonAd.setText(nativeAds.get(0).getCallToAction());

		// Only the call-to-action text view is registered for ad interaction.
		nativeAds.get(0).registerViewForInteraction(Home.this, buttonAd);
		View mustView = nativeAds.get(0).mustIncludeView(Home.this);
		RelativeLayout adChoicesContainer = (RelativeLayout) layoutCMSNative
				.findViewById(R.id.ad_choices_container);
		// The mandatory view, when the ad supplies one, goes into the ad choices container.
		if (mustView != null) {
			adChoicesContainer.addView(mustView);
        }
		nativeAdHolder.setVisibility(View.VISIBLE);
		nativeAdHolder.addView(layoutCMSNative);
	}
}
