/*
 * Runs the photo text-overlay editor: it loads a camera or gallery picture into an ImageView, lays
 * a PictureImageView text overlay over it, and uses slide-in panels to change the overlay's text,
 * font, fill, outline, shadow and opacity before the framed container is saved or shared.
 * initLayouts must run first, because it reads the screen size and finds every view. The picture
 * is then read, and only after that is initCustomDrawView called, since the scaled bitmap's size
 * in _Width and _Height sizes the new overlay. onClick routes the buttons and most of them ask
 * CMSMain for an interstitial. onTouch pans, scales and rotates the picture through one shared
 * Matrix, and two readiness flags make native ads and font icons appear only once both the layouts
 * and the ad exist.
 */
package com.calbetec;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.models.CMSAd;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.oblevio.customComponents.PictureImageView;
import com.oblevio.helper.Helper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The activity is its own click, touch and seek bar listener, so each handler below tells its
 * views apart by id. The SimpleDateFormat suppression covers setTextToCurrentDate, and the
 * deprecation suppression covers calls such as setBackgroundDrawable, getColor, showDialog and
 * dismissDialog.
 */
@SuppressLint("SimpleDateFormat")
@SuppressWarnings("deprecation")
public class Editor extends BaseActivity implements View.OnClickListener,
		View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

	// Menu Buttons
	private Button _OpenSave;
	private Button _EditorBackFromOpenSave;
	private Button _Instagram;
	private Button _Editor;
	private Button _Share;
	private ImageView _EditorCameraButton;
	private ImageView _EditorGalleryButton;
	private ImageView _EditorEditTextButton;
	private ImageView _EditorTextFontButton;
	private ImageView _EditorOutlineButton;
	private ImageView _EditorFillButton;
	private ImageView _EditorShadowButton;
	private ImageView _EditorOpacityButton;
	private ImageView _EditorSaveButton;

	// SUB-Menu Buttons
	private Button _EditTextBackToEditorFromTextButton;
	private Button _EditTextBackToEditorFromOutlineButton;
	private Button _EditTextBackToEditorFromFillButton;
	private Button _EditTextBackToEditorFromOpacityButton;
	private Button _EditTextBackToEditorFromShadowButton;
	private ImageView _EditTextDateImageView;
	private ImageView _EditTextEditTextImageView;
	private ImageView _EditTextOutlineImageView;
	private ImageView _EditTextFillWhiteImageView;
	private ImageView _EditTextFillBlackImageView;
	private ImageView _EditTextOutlineWhiteImageView;
	private ImageView _EditTextOutlineBlackImageView;
	private ImageView _EditTextFillColorImageView;
	private ImageView _EditTextOutlineColorImageView;
	private ImageView _EditTextFillNoneImageView;
	private ImageView _EditTextOutlineNoneImageView;
	private Button _EditTextBackToFontsFromPickerButton;
	private ImageView _SwapButton;

	/**
	 * The text overlay. initCustomDrawView replaces it with a new instance each time a picture is
	 * loaded, and every click, touch and seek bar handler reads whatever instance this field holds
	 * at that moment.
	 */
	private PictureImageView _MDV;

	// Layouts
	private LinearLayout _WatermarkLayout;
	private LinearLayout _OpacityBarLayout;
	private LinearLayout _OpenSaveLayout;
	private LinearLayout _EditorMenuLayout;
	private LinearLayout _EditorTextOptionsLayout;
	private LinearLayout _EditorOutlineOptionsLayout;
	private LinearLayout _EditorFillOptionsLayout;
	private LinearLayout _EditorShadowOptionsLayout;
	private LinearLayout _ShadowSeekbarHolder;
	private LinearLayout _Traka;

	/**
	 * The view that Helper.SavePic receives on save and on every share, so what is saved is this
	 * container's content with the picture and the overlay together.
	 */
	private RelativeLayout _ImageTextContainer;
	private LinearLayout _FontChoseerLayout;

	// Screen size
	private int _Scrheight;
	/**
	 * Both sizes are filled in initLayouts from the display metrics. 85% of the width by the full
	 * height is the box that the pictures are decoded and scaled to fit.
	 */
	private int _Scrwidth;

	// Editor Info
	String _StatusText;
	private int _OutlineColor;
	private int _Color;
	/**
	 * Chooses the color that colorDialog and the grid dialog edit: true edits the fill in _Color,
	 * false edits the outline in _OutlineColor. The fill and outline buttons set it before they
	 * open the dialog.
	 */
	private boolean _FillOn;

	int _Case;
	/**
	 * _Case is the size class that calculateFactor reads. _Width and _Height hold the final
	 * displayed bitmap size, which is passed to each new overlay.
	 */
	int _Width, _Height;
	/**
	 * Touch-target state changed by the swap button. 0 means the overlay takes touches; 1 means
	 * the overlay's and the watermark layout's touch listeners have been removed.
	 */
	private int _State;
	private int _ChosenFontTypefaceStyle;
	private Typeface _ChosenFont;
	String _CurrentText;
	Activity _Activity;
	Context _Context;
	Uri _ChosenImageUri;
	private String _SelectedImagePath;
	private boolean _Font_on;

	private SeekBar _SetYBar;
	private SeekBar _SetXBar;
	private SeekBar _SetRBar;
	private int _ShadowRadius;
	private int _ShadowX;
	/**
	 * Each shadow seek bar replaces one of these three values, and all three are then sent to the
	 * overlay together, so moving one bar keeps the other two values.
	 */
	private int _ShadowY;

	private Animation _BackToAnim;
	private Animation _SelectionSubmenu;
	private Animation _Ulaz;
	private Animation _Izlaz;

	private SeekBar _OpacityBar;
	private int _OpacityValue;

	View _DialogView;
	/**
	 * Starts at 1 and is stepped by setOutlineOption. It wraps to 0 after reaching 4.
	 */
	private int _OutlineWidth = 1;

	// For touching and moving picture and imageTextView
	Matrix matrix = new Matrix();
	/**
	 * A snapshot of matrix taken when a drag or zoom starts. Each move event rebuilds matrix from
	 * this snapshot, so transforms are measured from the start of the gesture.
	 */
	Matrix savedMatrix = new Matrix();
	Matrix matrixTextView = new Matrix();
	Matrix savedMatrixTextView = new Matrix();
	/**
	 * Never changed in the shown code, so it stays the identity. The image readers copy it into
	 * matrix to start from a clean transform.
	 */
	Matrix resetMatrix = new Matrix();
	float oldRot = 0;
	/**
	 * Set only when a second finger starts a zoom, holding the two pointers' x values and then
	 * their y values. ZOOM is entered only after it is set, so rotation is always applied during a
	 * zoom.
	 */
	float[] lastEvent = null;
	float newRot = 0;
	Point start = new Point();
	PointF mid = new PointF();
	/**
	 * Pointer spacing at the start of a zoom. The ratio of each later spacing to this value is the
	 * scale factor.
	 */
	float oldDist = 1f;
	/**
	 * The current gesture, one of the constants below. It is reset to NONE whenever any finger
	 * lifts.
	 */
	int mode = NONE;
	int modeScroll = 0;
	// For touching of text view
	private float _OldX = 0;
	private float _OldY = 0;
	private float _OldAngle = 0;
	private float _OldScale = 1;
	float tx = _OldX;
	float ty = _OldY;
	float r = _OldAngle;
	float scale = _OldScale;

	// For taking nice colors from Color table
	int COLOR_TABLE[] = { 0xFFFFFFFF, 0xFFC0C0C0, 0xFF808080, 0xFF000000,
			0xFFFFC0C0, 0xFFFF6060, 0xFFFF0000, 0xFF800000, 0xFFFFE0C0,
			0xFFFFB060, 0xFFFF8000, 0xFF804000, 0xFFFFFFC0, 0xFFFFFF60,
			0xFFFFFF00, 0xFF808000, 0xFFE0FFC0, 0xFFB0FF60, 0xFF80FF00,
			0xFF408000, 0xFFC0FFC0, 0xFF60FF60, 0xFF00FF00, 0xFF008000,
			0xFFC0FFE0, 0xFF60FFB0, 0xFF00FF80, 0xFF008040, 0xFFC0FFFF,
			0xFF60FFFF, 0xFF00FFFF, 0xFF008080, 0xFFC0E0FF, 0xFF60B0FF,
			0xFF0080FF, 0xFF004480, 0xFFC0C0FF, 0xFF6060FF, 0xFF0000FF,
			0xFF000080, 0xFFE0C0FF, 0xFFB060FF, 0xFF8000FF, 0xFF400080,
			0xFFFFC0FF, 0xFFFF60FF, 0xFFFF00FF, 0xFF800080, 0xFFFFC0E0,
			0xFFFF60B0, 0xFFFF0080, 0xFF800040 };

	/**
	 * FRAME marks a touch that began on a font icon. SCROLL marks a touch that then moved far
	 * enough to count as a scroll of the font strip, so lifting the finger does not pick a font.
	 */
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	static final int FRAME = 3;
	static final int SCROLL = 4;
	static final int CLICKED_TEXT = 5;
	static final int CLICKED_IMAGE = 6;

	ImageLoader imageLoader;

	/**
	 * Set only by the confirmed back dialog. It makes the next close of a Save-action interstitial
	 * finish the activity.
	 */
	boolean shouldExitAfterInterstitial = false;

	int clicked;
	Dialog dialog;

	/**
	 * Native ads and menus become ready in either order. Each event sets its flag and, if the
	 * other flag is already set, shows the native views, so whichever comes second does the work.
	 */
	boolean nativeReady=false,menusReady=false;
	/**
	 * Guards PopulateFonts so the font strip is filled once. It is cleared just before the
	 * activity finishes.
	 */
	boolean populated=false;

	/**
	 * Codes passed to requestPermissions and matched in onRequestPermissionsResult to choose the
	 * gallery or the camera.
	 */
	static final int REQUEST_EXTERNAL_STORAGE_CODE = 102;
	static final int REQUEST_CAMERA_CODE = 103;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reset on each creation so an interstitial closed early cannot finish a freshly created
		// screen.
		shouldExitAfterInterstitial =false;
		// Set before initLayouts, which reads colors through _Context.
		_Context = getApplicationContext();
		_Activity = this;
		// The layout must be set before initLayouts calls findViewById.
		setContentView(R.layout.editor);


		// The shared image loader must be configured before ShowNative or ShowNativeFill display
		// ad icons, and initLayouts can already call them.
		initImageLoader();

		// Sets the screen size, _View, the panels and the default text style. The picture readers
		// below depend on all of them.
		initLayouts();

		// Glavni picture
		Intent current = getIntent();
		// The launching intent's requestCode extra chooses the source. 1, which is also the
		// default when the extra is missing, means a gallery pick passed as imageUri; 0 means a
		// camera file that is read directly from selectedImagePath.
		int requestCode = current.getIntExtra("requestCode", 1);
		if (requestCode == 1){
			_SelectedImagePath = current.getStringExtra("selectedImagePath");
			Uri uri = current.getParcelableExtra("imageUri");

			// When checkIfImageIsURL returns true, no bitmap is decoded and only the failure toast
			// is shown.
			if (!checkIfImageIsURL(_SelectedImagePath))
				readImageFromGalleryOrCamera(uri);
			else {
				Toast.makeText(this,
						getString(R.string.read_from_gallery_failed),
						Toast.LENGTH_LONG).show();
			}
		} else if (requestCode == 0) {
			_SelectedImagePath = current.getStringExtra("selectedImagePath");
			displayPhoto();
		}

		// Runs after the picture is read so the overlay gets the scaled bitmap size. If reading
		// failed, _Width and _Height keep their previous values, 0 on the first launch.
		initCustomDrawView();
	}

	/**
	 * Configures the Universal Image Loader singleton used for native ad icons. It turns on disc
	 * caching, stretches images exactly to the target view, decodes to RGB_565 at two bytes per
	 * pixel instead of four, and uses a memory cache of weak references that the garbage collector
	 * may clear.
	 */
	private void initImageLoader() {
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheOnDisc()
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(
				this).defaultDisplayImageOptions(defaultOptions)
				.memoryCache(new WeakMemoryCache());
		ImageLoaderConfiguration config = builder.build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);

	}

	/**
	 * Builds a new overlay sized to the current picture and adds it to _WatermarkLayout. Both
	 * matrices are reset and the identity is applied to _View first, so a new picture shows
	 * without the previous pan, zoom or rotation. Of the text style, only the chosen font and
	 * typeface style are passed to the new overlay here.
	 */
	public void initCustomDrawView() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		savedMatrix.reset();
		matrix.reset();
		_View.setImageMatrix(matrix);
		_MDV = new PictureImageView(this, _Width, _Height, metrics);
		_MDV.setFont(_ChosenFont, _ChosenFontTypefaceStyle);
		_WatermarkLayout.addView(_MDV);
	}


	/**
	 * calculate the target dimensions to scale an image
	 *
	 * @param caseNumber, denotes the width-to-height ratio.
	 * @param bitmap,     bitmap to be scaled.
	 * @return the scale factor
	 */
	private float calculateFactor(int caseNumber, Bitmap bitmap) {
		// A factor of 1 leaves the bitmap at its decoded size; this is what cases 3 and 5 return.
		float scaleFactor = 1;
		// Example on a 1080x1920 screen: case 1 with a 1000x1000 bitmap gives 1920 / 1000 = 1.92,
		// so the result is 1920x1920. Case 2 with a 1000x1920 bitmap gives 1080 / 1000 = 1.08.
		switch (caseNumber) {
			case 1:
				scaleFactor = (float) _Scrheight / bitmap.getHeight();
				break;
			case 2:
				scaleFactor = (float) _Scrwidth / bitmap.getWidth();
				break;
			case 3:
				scaleFactor = 1;
				break;
			case 4:
				scaleFactor = (float) _Scrheight / bitmap.getHeight();
				break;
			case 5:
				scaleFactor = 1;
				break;
			default:
				// For a non-square bitmap, the factor is the smaller of the fit to 85% of the
				// screen width and the fit to the full screen height, so the whole picture fits.
				// Example: 2000x1000 on 1080x1920 gives min(918 / 2000, 1920 / 1000) = min(0.459,
				// 1.92) = 0.459, which yields about 918x459.
				if (bitmap.getWidth() > bitmap.getHeight())
					scaleFactor = Math.min((float) (_Scrwidth * 0.85)
									/ bitmap.getWidth(),
							(float) _Scrheight / bitmap.getHeight()
					);
				else if (bitmap.getWidth() < bitmap.getHeight())
					scaleFactor = Math
							.min((float) (_Scrwidth * 0.85)
											/ bitmap.getWidth(),
									(float) _Scrheight / bitmap.getHeight()
								);
				break;
		}
		return scaleFactor;
	}

	RelativeLayout nativeAdHolder,nativeAdHolderFill,bannerR;

	private void initLayouts() {

		// nativeAdHolder and nativeAdHolderFill receive the native ad views built by ShowNative
		// and ShowNativeFill. bannerR receives the banner.
		nativeAdHolder=(RelativeLayout)findViewById(R.id.native_ad_holder);
		nativeAdHolderFill=(RelativeLayout)findViewById(R.id.native_ad_holder_fill);

		bannerR=(RelativeLayout)findViewById(R.id.bannerR);

		// to determine Screen height, and witdh for images
		DisplayMetrics displaymetrics = new android.util.DisplayMetrics();
		// The full display size in pixels. The picture readers and calculateFactor use it as their
		// fitting box.
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		_Scrheight = displaymetrics.heightPixels;
		_Scrwidth = displaymetrics.widthPixels;

		// Default text style: the string resource text, the font1.ttf asset in normal style, the
		// orange fill color, the outline color resource, fill on, zero shadow, and touch state 0.
		_CurrentText = getString(R.string.defoultText);
		_ChosenFont = Typeface.createFromAsset(getAssets(), "font1.ttf");
		_ChosenFontTypefaceStyle = Typeface.NORMAL;
		_Color = _Context.getResources().getColor(R.color.orange_dark);
		_OutlineColor = _Context.getResources().getColor(
				R.color.outline_def_color);
		_FillOn = true;
		_ShadowX=0;
		_ShadowY=0;
		_ShadowRadius=0;
		_State = 0;

		savedMatrix.reset();
		matrix.reset();

		_WatermarkLayout = (LinearLayout) findViewById(R.id.WatermarkLayout);
		// Touches on the watermark layout reach onTouch, which acts only on ImageViews, so these
		// are consumed without any effect.
		_WatermarkLayout.setOnTouchListener(this);

		// ANIMACIJE
		_SelectionSubmenu = AnimationUtils.loadAnimation(_Context, R.anim.selection_submenu);
		// _Ulaz plays when a panel appears and _Izlaz when it hides. _SelectionSubmenu plays on
		// the editor menu as it gives way to a sub-panel, and _BackToAnim plays when the menu
		// returns.
		_BackToAnim = AnimationUtils.loadAnimation(_Context, R.anim.back_to);
		_Ulaz = AnimationUtils.loadAnimation(_Context, R.anim.ulaz);
		_Izlaz = AnimationUtils.loadAnimation(_Context, R.anim.izlaz);
		_Ulaz.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});

		_Instagram = (Button) findViewById(R.id.OpenSave);
		_Instagram.setOnClickListener(this);
		_Instagram.bringToFront();
		_Editor = (Button) findViewById(R.id.Editor);
		_Editor.setOnClickListener(this);
		_Share = (Button) findViewById(R.id.Share);
		_Share.setOnClickListener(this);

		_OpenSave = (Button) findViewById(R.id.OpenSave);
		_OpenSave.setOnClickListener(this);
		// The swap button starts with the picture_swap icon, which matches _State 0.
		_SwapButton = (ImageView) findViewById(R.id.swapImageTextButton);
		_SwapButton.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.picture_swap));
		_SwapButton.setOnClickListener(this);
		_SwapButton.bringToFront();

		////// Layouts //////
		_OpenSaveLayout = (LinearLayout) findViewById(R.id.OpenSaveLayout);
		// Every panel starts hidden. Giving each one a click listener also makes it clickable, so
		// taps on a panel's background are consumed by onClick's default branch and do not reach
		// the picture below.
		_OpenSaveLayout.setOnClickListener(this);
		_OpenSaveLayout.setVisibility(View.INVISIBLE);
		_EditorMenuLayout = (LinearLayout) findViewById(R.id.EditLayout);
		_EditorMenuLayout.setOnClickListener(this);
		_EditorMenuLayout.setVisibility(View.INVISIBLE);
		_EditorTextOptionsLayout = (LinearLayout) findViewById(R.id.EditTextOptionsLayout);
		_EditorTextOptionsLayout.setOnClickListener(this);
		_EditorTextOptionsLayout.setVisibility(View.INVISIBLE);
		_EditorOutlineOptionsLayout = (LinearLayout) findViewById(R.id.EditOutlineOptionsLayout);
		_EditorOutlineOptionsLayout.setOnClickListener(this);
		_EditorOutlineOptionsLayout.setVisibility(View.INVISIBLE);
		_EditorFillOptionsLayout = (LinearLayout) findViewById(R.id.EditFillOptionsLayout);
		_EditorFillOptionsLayout.setOnClickListener(this);
		_EditorFillOptionsLayout.setVisibility(View.INVISIBLE);
		_EditorShadowOptionsLayout = (LinearLayout) findViewById(R.id.EditShadowOptionsLayout);
		_EditorShadowOptionsLayout.setOnClickListener(this);
		_EditorShadowOptionsLayout.setVisibility(View.INVISIBLE);
		_OpacityBarLayout = (LinearLayout) findViewById(R.id.EditOpacityOptionsLayout);
		_OpacityBarLayout.setOnClickListener(this);
		_OpacityBarLayout.setVisibility(View.INVISIBLE);
		_FontChoseerLayout = (LinearLayout) findViewById(R.id.EditFontPickerLayout);
		_FontChoseerLayout.setOnClickListener(this);
		_FontChoseerLayout.setVisibility(View.INVISIBLE);
		// The container that is saved and shared. It holds both the picture and the watermark
		// layout with the overlay.
		_ImageTextContainer = (RelativeLayout) findViewById(R.id.ImageTextContainer);

		///// Menu Buttons /////
		_EditorSaveButton = (ImageView) findViewById(R.id.EditorSave);
		_EditorSaveButton.setOnClickListener(this);
		_EditorCameraButton = (ImageView) findViewById(R.id.EditorCameraButton);
		_EditorCameraButton.setOnClickListener(this);
		_EditorGalleryButton = (ImageView) findViewById(R.id.EditorGalleryButton);
		_EditorGalleryButton.setOnClickListener(this);
		_EditorBackFromOpenSave = (Button) findViewById(R.id.BackFromOpenSaveButton);
		_EditorBackFromOpenSave.setOnClickListener(this);
		_EditorEditTextButton = (ImageView) findViewById(R.id.EditorEditTextButton);
		_EditorEditTextButton.setOnClickListener(this);
		_EditorTextFontButton = (ImageView) findViewById(R.id.EditorTextFontButton);
		_EditorTextFontButton.setOnClickListener(this);
		_EditorOutlineButton = (ImageView) findViewById(R.id.EditorOutlineButton);
		_EditorOutlineButton.setOnClickListener(this);
		_EditorFillButton = (ImageView) findViewById(R.id.EditorFillButton);
		_EditorFillButton.setOnClickListener(this);
		_EditorOpacityButton = (ImageView) findViewById(R.id.EditorOpacityButton);
		_EditorOpacityButton.setOnClickListener(this);
		_EditorShadowButton = (ImageView) findViewById(R.id.EditorShadowButton);
		_EditorShadowButton.setOnClickListener(this);

		////// Text Edit Options /////
		_EditTextBackToEditorFromTextButton = (Button) findViewById(R.id.BackToEditorButton);
		_EditTextBackToEditorFromTextButton.setOnClickListener(this);
		_EditTextEditTextImageView = (ImageView) findViewById(R.id.EditTextOptionButton);
		_EditTextEditTextImageView.setOnClickListener(this);
		_EditTextDateImageView = (ImageView) findViewById(R.id.EditTextOptionDateButton);
		_EditTextDateImageView.setOnClickListener(this);

		////// Outline Edit Options /////
		_EditTextBackToEditorFromOutlineButton = (Button) findViewById(R.id.BackToEditorFromOutlineButton);
		_EditTextBackToEditorFromOutlineButton.setOnClickListener(this);
		_EditTextOutlineImageView = (ImageView) findViewById(R.id.EditOutlineOptionsButton);
		_EditTextOutlineImageView.setOnClickListener(this);
		_EditTextOutlineNoneImageView = (ImageView) findViewById(R.id.EditOutlineOptionsNoneButton);
		_EditTextOutlineNoneImageView.setOnClickListener(this);
		_EditTextOutlineWhiteImageView = (ImageView) findViewById(R.id.EditOutlineOptionsWhiteButton);
		_EditTextOutlineWhiteImageView.setOnClickListener(this);
		_EditTextOutlineBlackImageView = (ImageView) findViewById(R.id.EditOutlineOptionsBlackButton);
		_EditTextOutlineBlackImageView.setOnClickListener(this);
		_EditTextOutlineColorImageView = (ImageView) findViewById(R.id.EditOutlineOptionsColorButton);
		_EditTextOutlineColorImageView.setOnClickListener(this);

		///// Fill Edit Options /////
		_EditTextBackToEditorFromFillButton = (Button) findViewById(R.id.BackToEditorFromFillButton);
		_EditTextBackToEditorFromFillButton.setOnClickListener(this);
		_EditTextFillNoneImageView = (ImageView) findViewById(R.id.EditFillOptionsNoneButton);
		_EditTextFillNoneImageView.setOnClickListener(this);
		_EditTextFillWhiteImageView = (ImageView) findViewById(R.id.EditFillOptionsWhiteButton);
		_EditTextFillWhiteImageView.setOnClickListener(this);
		_EditTextFillBlackImageView = (ImageView) findViewById(R.id.EditFillOptionsWBlackButton);
		_EditTextFillBlackImageView.setOnClickListener(this);
		_EditTextFillColorImageView = (ImageView) findViewById(R.id.EditFillColorPickerButton);
		_EditTextFillColorImageView.setOnClickListener(this);


		/////Opacity Edit Options /////
		_OpacityBar = (SeekBar) findViewById(R.id.opacity_bar);
		_OpacityBar.setOnSeekBarChangeListener(this);
		_EditTextBackToEditorFromOpacityButton = (Button) findViewById(R.id.BackToEditorFromOpacityButton);
		_EditTextBackToEditorFromOpacityButton.setOnClickListener(this);


		/////Shadow Edit Options /////
		_EditTextBackToEditorFromShadowButton = (Button) findViewById(R.id.BackToEditorFromShadowButton);
		_EditTextBackToEditorFromShadowButton.setOnClickListener(this);
		_SetXBar = (SeekBar) findViewById(R.id.set_x_bar);
		_SetXBar.setOnSeekBarChangeListener(this);
		_SetYBar = (SeekBar) findViewById(R.id.set_y_bar);
		_SetYBar.setOnSeekBarChangeListener(this);
		_SetRBar = (SeekBar) findViewById(R.id.set_r_bar);
		_SetRBar.setOnSeekBarChangeListener(this);
		_ShadowSeekbarHolder = (LinearLayout) findViewById(R.id.shadow_holder_layout);
		_ShadowSeekbarHolder.setOnClickListener(this);


		/////Font Pick Options /////
		_EditTextBackToFontsFromPickerButton = (Button) findViewById(R.id.BackToEditorFromFontPickerButton);
		_EditTextBackToFontsFromPickerButton.setOnClickListener(this);
		_Traka = (LinearLayout) findViewById(R.id.traka);
		_Traka.setVisibility(View.VISIBLE);
		// The font strip starts empty; PopulateFonts fills it once ads and menus are both ready,
		// or when the editor menu opens.
		_Traka.removeAllViews();

		// The picture view. onTouch applies matrix to it after every event, and the image readers
		// set its bitmap.
		_View = (ImageView) findViewById(R.id.image);
		_View.setOnTouchListener(this);

		// The layouts now exist. If the native ad arrived earlier, nativeAvaiableForActionID could
		// not show it, so it is shown here.
		menusReady=true;
		if(nativeReady)
		{
			ShowNative();
			ShowNativeFill();
		}
	}

	public void PopulateFonts()
	{

		// Posting to the main looper makes the view changes run on the UI thread, whichever thread
		// calls this method.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// menusReady ensures that _Traka has been found. populated stops repeat fills, so
				// repeated calls from the menu button and the ad callback add the icons only once.
				if(menusReady && !populated) {
					_Traka.removeAllViews();
					int numOfFonts = Integer.parseInt(getString(R.string.numberOfFonts));
					// Icon i gets view id i, the drawable font_icon_i and, in onTouch, the asset
					// font<i>.ttf. Ids 1 to numberOfFonts are therefore reserved for font icons.
					// Example: the third icon has id 3, shows font_icon_3 and loads font3.ttf.
					for (int i = 1; i <= numOfFonts; i++) {
						RelativeLayout hold=new RelativeLayout(Editor.this);
						RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						ImageView image = new ImageView(Editor.this);
						image.setPadding(5, 5, 5, 5);
						image.setImageResource(getResources().getIdentifier("font_icon_" + i, "drawable", getPackageName()));
						// Font icons use this activity's onTouch rather than a click listener, so
						// that a scroll of the strip can be told apart from a tap.
						image.setOnTouchListener(Editor.this);
						image.setId(i);
						hold.addView(image);
						_Traka.addView(hold);
						Log.v("FONT", "NORMALAN");
					}

					getString(R.string.albumName);

					populated=true;
				}
				else
					Log.v("FONT","NE UBACUJEM");
			}
		});


	}



	@Override
	public void onClick(View v) {

		// Dispatches on the view id. Most branches first ask CMSMain for the interstitial tied to
		// the Click or menuBackButton action string, then show or hide panels or change the
		// overlay.
		switch (v.getId()) {
			case R.id.EditTextOptionButton:
				CMSMain.showInterstitialForActionID(Editor.this,getString(R.string.Click));
				openEditTextDialog(this);
				break;
			case R.id.EditTextOptionDateButton:
				CMSMain.showInterstitialForActionID(Editor.this,getString(R.string.Click));
				setTextToCurrentDate();
				break;
			case R.id.swapImageTextButton:
				CMSMain.showInterstitialForActionID(Editor.this,getString(R.string.Click));

				// Going from 0 to 1 removes the overlay's and the watermark layout's touch
				// listeners, so gestures reach only the picture and the font icons. Going from 1
				// back to 0 re-enables only the overlay's listener.
				if (_State == 0) {
					_MDV.RemoveTouchListener();
					_WatermarkLayout.setOnTouchListener(null);
					_SwapButton.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.text_swap));
					_SwapButton.bringToFront();
					_State = 1;
				} else {
					_SwapButton.bringToFront();
					_MDV.EnableTouchListener();
					_SwapButton.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.picture_swap));
					_State = 0;
				}
				break;

			// Editor Buttons;
			case R.id.Editor:
				CMSMain.showInterstitialForActionID(Editor.this,getString(R.string.Click));
				// Toggles the editor menu. PopulateFonts runs on every opening, but its populated
				// flag stops repeat fills. hideOtherLayouts then closes every other open panel.
				if (_EditorMenuLayout.getVisibility() == View.INVISIBLE) {
					_EditorMenuLayout.setVisibility(View.VISIBLE);
					_EditorMenuLayout.startAnimation(_Ulaz);
					PopulateFonts();
				} else {
					_EditorMenuLayout.setVisibility(View.INVISIBLE);
					_EditorMenuLayout.startAnimation(_Izlaz);
				}
				hideOtherLayouts(_EditorMenuLayout);
				break;
			case R.id.OpenSave:

				CMSMain.showInterstitialForActionID(Editor.this,getString(R.string.Click));
				// Toggles the open/save panel and, through hideOtherLayouts, closes every other
				// panel.
				if (_OpenSaveLayout.getVisibility() == View.INVISIBLE) {
					_OpenSaveLayout.setVisibility(View.VISIBLE);
					_OpenSaveLayout.startAnimation(_Ulaz);
				} else {
					_OpenSaveLayout.setVisibility(View.INVISIBLE);
					_OpenSaveLayout.startAnimation(_Izlaz);
				}
				hideOtherLayouts(_OpenSaveLayout);
				break;
			case R.id.Share:
				// Sharing opens its own dialog and asks for no interstitial here.
				ShareDialog(this);
				break;
			// Fill Layout Actions
			case R.id.BackToEditorFromFillButton:
				CMSMain.showInterstitialForActionID(Editor.this,getString(R.string.menuBackButton));
				_EditorFillOptionsLayout.setVisibility(View.INVISIBLE);
				_EditorFillOptionsLayout.startAnimation(_Izlaz);
				_EditorMenuLayout.setVisibility(View.VISIBLE);
				_EditorMenuLayout.startAnimation(_BackToAnim);
				break;
			case R.id.EditFillOptionsNoneButton:
				CMSMain.showInterstitialForActionID(Editor.this,getString(R.string.Click));
				// No fill: the outline is switched off, the overlay gets style 0, and the stored
				// _Color is set again.
				_MDV.setOutlineOn(false);
				_MDV.setStyle(0);
				_MDV.setColor(_Color);
				_MDV.invalidate();
				break;
			case R.id.EditFillOptionsWBlackButton:
				CMSMain.showInterstitialForActionID(Editor.this,getString(R.string.Click));
				_MDV.setColor(Color.BLACK);
				_MDV.invalidate();
				break;
			case R.id.EditFillOptionsWhiteButton:
				CMSMain.showInterstitialForActionID(Editor.this,getString(R.string.Click));
				_MDV.setColor(Color.WHITE);
				_MDV.invalidate();
				break;
			case R.id.EditFillColorPickerButton:
				CMSMain.showInterstitialForActionID(Editor.this,getString(R.string.Click));
				// Tells colorDialog and its grid to edit the fill color.
				_FillOn = true;
				colorDialog();
				break;

			///// Menu on Linear Layout Actions ////
			case R.id.EditorEditTextButton:
				CMSMain.showInterstitialForActionID(Editor.this,getString(R.string.Click));
				// Opening the text panel hides the editor menu with the submenu animation. Closing
				// it from this button leaves the menu as it is.
				if (_EditorTextOptionsLayout.getVisibility() == View.INVISIBLE) {
					_EditorTextOptionsLayout.setVisibility(View.VISIBLE);
					_EditorTextOptionsLayout.startAnimation(_Ulaz);
					_EditorMenuLayout.startAnimation(_SelectionSubmenu);
					_EditorMenuLayout.setVisibility(View.INVISIBLE);

				} else {
					_EditorTextOptionsLayout.setVisibility(View.INVISIBLE);
					_EditorTextOptionsLayout.startAnimation(_Izlaz);
				}
				break;
			case R.id.EditorTextFontButton:
				CMSMain.showInterstitialForActionID(Editor.this,getString(R.string.Click));
				// The font, outline, fill, opacity and shadow buttons each show their sub-panel
				// and hide the editor menu. Their back buttons reverse this.
				_FontChoseerLayout.setVisibility(View.VISIBLE);
				_FontChoseerLayout.startAnimation(_Ulaz);
				_EditorMenuLayout.startAnimation(_SelectionSubmenu);
				_EditorMenuLayout.setVisibility(View.INVISIBLE);
				break;
			case R.id.EditorOutlineButton:
				CMSMain.showInterstitialForActionID(Editor.this,getString(R.string.Click));
				_EditorOutlineOptionsLayout.setVisibility(View.VISIBLE);
				_EditorOutlineOptionsLayout.startAnimation(_Ulaz);
				_EditorMenuLayout.startAnimation(_SelectionSubmenu);
				_EditorMenuLayout.setVisibility(View.INVISIBLE);
				break;
			case R.id.EditorFillButton:
				CMSMain.showInterstitialForActionID(Editor.this,getString(R.string.Click));
				_EditorFillOptionsLayout.setVisibility(View.VISIBLE);
				_EditorFillOptionsLayout.startAnimation(_Ulaz);
				_EditorMenuLayout.startAnimation(_SelectionSubmenu);
				_EditorMenuLayout.setVisibility(View.INVISIBLE);
				break;
			case R.id.EditorOpacityButton:
				CMSMain.showInterstitialForActionID(Editor.this,getString(R.string.Click));
				_OpacityBarLayout.setVisibility(View.VISIBLE);
				_OpacityBarLayout.startAnimation(_Ulaz);
				_EditorMenuLayout.startAnimation(_SelectionSubmenu);
				_EditorMenuLayout.setVisibility(View.INVISIBLE);
				break;
			case R.id.EditorShadowButton:
				CMSMain.showInterstitialForActionID(Editor.this,getString(R.string.Click));
				_EditorShadowOptionsLayout.setVisibility(View.VISIBLE);
				_EditorShadowOptionsLayout.startAnimation(_Ulaz);
				_EditorMenuLayout.startAnimation(_SelectionSubmenu);
				_EditorMenuLayout.setVisibility(View.INVISIBLE);
				break;
			case R.id.BackToEditorFromOpacityButton:
				// Each back button hides its own sub-panel and brings the editor menu back with
				// _BackToAnim.
				CMSMain.showInterstitialForActionID(Editor.this,getString(R.string.menuBackButton));
				_OpacityBarLayout.setVisibility(View.INVISIBLE);
				_OpacityBarLayout.startAnimation(_Izlaz);
				_EditorMenuLayout.setVisibility(View.VISIBLE);
				_EditorMenuLayout.startAnimation(_BackToAnim);
				break;
			case R.id.BackToEditorFromShadowButton:
				CMSMain.showInterstitialForActionID(Editor.this,getString(R.string.menuBackButton));
				_EditorShadowOptionsLayout.setVisibility(View.INVISIBLE);
				_EditorShadowOptionsLayout.startAnimation(_Izlaz);
				_EditorMenuLayout.setVisibility(View.VISIBLE);
				_EditorMenuLayout.startAnimation(_BackToAnim);

				break;
			case R.id.BackToEditorButton:
				CMSMain.showInterstitialForActionID(Editor.this,getString(R.string.menuBackButton));
				_EditorTextOptionsLayout.setVisibility(View.INVISIBLE);
				_EditorTextOptionsLayout.startAnimation(_Izlaz);
				_EditorMenuLayout.setVisibility(View.VISIBLE);
				_EditorMenuLayout.startAnimation(_BackToAnim);
				break;
			case R.id.BackToEditorFromFontPickerButton:
				CMSMain.showInterstitialForActionID(Editor.this,getString(R.string.menuBackButton));
				_FontChoseerLayout.setVisibility(View.INVISIBLE);
				_FontChoseerLayout.startAnimation(_Izlaz);
				_EditorMenuLayout.setVisibility(View.VISIBLE);
				_EditorMenuLayout.startAnimation(_BackToAnim);
				break;
			case R.id.BackToEditorFromOutlineButton:
				CMSMain.showInterstitialForActionID(Editor.this,getString(R.string.menuBackButton));
				_EditorOutlineOptionsLayout.setVisibility(View.INVISIBLE);
				_EditorOutlineOptionsLayout.startAnimation(_Izlaz);
				_EditorMenuLayout.setVisibility(View.VISIBLE);
				_EditorMenuLayout.startAnimation(_BackToAnim);
				break;
			case R.id.EditOutlineOptionsButton:
				CMSMain.showInterstitialForActionID(Editor.this,getString(R.string.Click));
				// Each tap steps the outline width; see setOutlineOption for the cycle.
				setOutlineOption();
				break;
			case R.id.EditOutlineOptionsNoneButton:
				CMSMain.showInterstitialForActionID(Editor.this,getString(R.string.Click));
				// Switches the outline off and resets the fill to the stored _Color, which undoes
				// any white or black fill chosen from the fill panel.
				_MDV.setOutlineOn(false);
				_MDV.setColor(_Color);
				_MDV.invalidate();
				break;
			case R.id.EditOutlineOptionsBlackButton:
				CMSMain.showInterstitialForActionID(Editor.this,getString(R.string.Click));
				_MDV.setOutlineOn(true);
				_MDV.setOutlineColor(Color.BLACK);
				_MDV.invalidate();
				break;
			case R.id.EditOutlineOptionsWhiteButton:
				CMSMain.showInterstitialForActionID(Editor.this,getString(R.string.Click));
				_MDV.setOutlineOn(true);
				_MDV.setOutlineColor(Color.WHITE);
				_MDV.invalidate();
				break;
			case R.id.EditOutlineOptionsColorButton:
				CMSMain.showInterstitialForActionID(Editor.this,getString(R.string.Click));
				// The outline is switched on at once, but the chosen color reaches the overlay
				// only when OK is pressed in the color dialog.
				_MDV.setOutlineOn(true);
				_FillOn = false;
				colorDialog();
				break;
			case R.id.BackFromOpenSaveButton:
				CMSMain.showInterstitialForActionID(Editor.this,getString(R.string.menuBackButton));
				_OpenSaveLayout.setVisibility(View.INVISIBLE);
				_OpenSaveLayout.startAnimation(_Izlaz);
				break;
			case R.id.EditorCameraButton:
				CMSMain.showInterstitialForActionID(Editor.this,getString(R.string.Click));
				// The camera needs a runtime permission; checkCameraAndRun opens the camera at
				// once or after the grant.
				checkCameraAndRun();
				break;
			case R.id.EditorGalleryButton:
				CMSMain.showInterstitialForActionID(Editor.this,getString(R.string.Click));
				checkPermissionAndRun();
				break;


			case R.id.EditorSave:
				// Saves the whole _ImageTextContainer through Helper.SavePic into a folder named
				// by albumName under the public Pictures directory, or DCIM below API 8. The toast
				// does not depend on SavePic's result, and the Save interstitial is requested
				// after the save.
				_State = 0;
				File path;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					path = Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				} else {
					path = Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
				}

				Helper.SavePic(
						path.getAbsolutePath() + "/" + getString(R.string.albumName),
						_ImageTextContainer, _Context);

				Toast.makeText(this, "Image saved!", Toast.LENGTH_SHORT).show();
				CMSMain.showInterstitialForActionID(Editor.this,getString(R.string.Save));
				break;

			default:
				break;
		}
	}

	/**
	 * Gallery access is gated on WRITE_EXTERNAL_STORAGE. If it is not granted yet, the request
	 * goes out and onRequestPermissionsResult opens the gallery once the user grants it.
	 */
	public void checkPermissionAndRun(){

		if (ContextCompat.checkSelfPermission(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					REQUEST_EXTERNAL_STORAGE_CODE);
		}
		else turnOnGallery();
	}

	/**
	 * Same flow as the gallery check, but for the CAMERA permission and turnOnCamera.
	 */
	public void checkCameraAndRun(){

		if (ContextCompat.checkSelfPermission(this,android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.CAMERA},
					REQUEST_CAMERA_CODE);
		}
		else turnOnCamera();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Each request asks for one permission, so only the first result is checked. A denial, or
		// an empty result array from an interrupted request, does nothing.
		if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
			if(requestCode == REQUEST_EXTERNAL_STORAGE_CODE)turnOnGallery();
			else if(requestCode == REQUEST_CAMERA_CODE)turnOnCamera();
		}
	}

	/**
	 * The input starts with _CurrentText so the user edits the current caption. OK writes the
	 * entered text, even an empty one, to both the overlay and _CurrentText; Cancel changes
	 * nothing.
	 */
	public void openEditTextDialog(Context context) {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Edit text");

		final EditText input = new EditText(this);
		input.setText(_CurrentText);

		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String newText = input.getText().toString();
				_MDV.setText(newText);
				_CurrentText = newText;
				_MDV.invalidate();
			}
		});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		alert.show();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Only ImageView touches are handled, which means the picture _View and the font icons.
		// Other views, such as _WatermarkLayout, skip the block but still get true back, so their
		// events are consumed.
		if (v instanceof ImageView) {
			ImageView view = (ImageView) v;
			// Masking the action lets secondary pointers' down and up events match
			// ACTION_POINTER_DOWN and ACTION_POINTER_UP.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					// FONT TOUCH
					if (view.getId() <= 0
							|| view.getId() > Integer.parseInt(getString(R.string.numberOfFonts))) {
						if (_Font_on) {
							_Font_on = false;
						}
						// Any view id outside 1 to numberOfFonts counts as the picture: the
						// current matrix is saved and a drag begins. Font icons enter FRAME
						// instead.
						savedMatrix.set(matrix);
						mode = DRAG;
					} else {
						Log.d("KLIKNUTI FERJM", String.valueOf(view.getId()));
						mode = FRAME;

					}

					// The first finger's position; drags measure from it, and FRAME measures from
					// it to detect a scroll.
					start.set((int) event.getX(), (int) event.getY());
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					// A second finger starts a zoom only when the spacing value exceeds 10, so
					// that a tiny starting value cannot make the newDist / oldDist ratio huge. The
					// matrix snapshot, the midpoint used as the scale pivot and the starting
					// rotation are all taken here.
					oldDist = PictureImageView.spacing(event);
					if (oldDist > 10f) {
						savedMatrix.set(matrix);
						PictureImageView.midPoint(mid, event);
						mode = ZOOM;
						lastEvent = new float[4];
						lastEvent[0] = event.getX(0);
						lastEvent[1] = event.getX(1);
						lastEvent[2] = event.getY(0);
						lastEvent[3] = event.getY(1);
						oldRot = PictureImageView.rotation(event);
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:

					// FONT
					if (mode == FRAME) {
						// A font is applied only if the touch stayed a tap, meaning the mode is
						// still FRAME; a move that switched it to SCROLL skips this. The icon id
						// picks the asset font<id>.ttf, which replaces _ChosenFont while the
						// typeface style is kept.
						int idFont = view.getId();
						String fontName = "font" + String.valueOf(idFont)
								+ ".ttf";
						_ChosenFont = Typeface.createFromAsset(getAssets(),
								fontName);
						_MDV.setFont(_ChosenFont, _ChosenFontTypefaceStyle);
						_MDV.invalidate();
					}

					// Lifting any finger ends the gesture, so after a two-finger zoom the
					// remaining finger does not drag until it goes down again.
					mode = NONE;
					break;
				case MotionEvent.ACTION_MOVE:
					if (mode == DRAG) {
						// The matrix restarts from savedMatrix on each move, so the offset is the
						// total since touch-down and does not pile up per event. Example: a touch
						// down at (100,200) that moves to (130,180) translates the picture by
						// (30,-20).
						matrix.set(savedMatrix);
						// move the picture by the drag distance
						matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
					} else if (mode == ZOOM && event.getPointerCount() == 2) {

						// The scale is newDist / oldDist around mid; for example, 200 at the start
						// and 300 now gives 1.5x. The rotation adds the angle change since the
						// second finger went down, pivoting on the touched view's centre rather
						// than on mid.
						float newDist = PictureImageView.spacing(event);
						if (newDist > 10f) {
							matrix.set(savedMatrix);
							float scale = (newDist / oldDist);
							matrix.postScale(scale, scale, mid.x, mid.y);// ScALING
						}

						if (lastEvent != null) {
							newRot = PictureImageView.rotation(event);
							float r = (newRot - oldRot);
							matrix.postRotate(r, view.getMeasuredWidth() / 2,
									view.getMeasuredHeight() / 2);
						}
					} else if (mode == FRAME) {
						// A font icon touch becomes a scroll only after moving more than 10 px
						// right and more than 5 px down from its start. Moves in other directions
						// keep FRAME.
						if (((event.getX() - start.x) > 10)
								&& ((event.getY() - start.y) > 5))
							mode = SCROLL;
					}
					break;

				default:
					break;
			}

			// matrix is applied to _View after every ImageView event. Font icon touches leave
			// matrix unchanged, so they do not move the picture.
			_View.setImageMatrix(matrix);
		}
		return true;

	}

	/**
	 * Decodes the image twice. The first pass uses inJustDecodeBounds to read only the size; the
	 * second decodes pixels with the sample size that calculateInSampleSize returns for a box of
	 * 85% of the screen width by the full screen height.
	 */
	private Bitmap returnScaledResource(Uri imageUri) {
		Bitmap scaledBitmap = null;

		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(imageUri);
			BitmapFactory.decodeStream(in, null, o);
			in.close();
			// The sample size is computed once into the options and once into scale; the copy in
			// scale feeds the power-of-two rounding below. Example: a scale of 3 gives log2(3) ≈
			// 1.58, which rounds up to 2, so 4 is used; a scale that is already a power of two is
			// kept. The rounding runs when either decoded dimension reaches the screen size.
			o.inSampleSize = calculateInSampleSize(o,
					(int) (_Scrwidth * 0.85), _Scrheight);
			int scale = calculateInSampleSize(o, (int) (_Scrwidth * 0.85),
					_Scrheight);
			// round the sample size up to a power of two for large images
			if (o.outHeight >= _Scrheight || o.outWidth >= _Scrwidth)
				if (!isPowerOfTwo(scale))
					o.inSampleSize = (int) Math.pow(2,
							Math.ceil(Math.log(scale) / Math.log(2)));
			// Bounds-only mode must be switched off, or the second decode would again return no
			// pixels.
			o.inJustDecodeBounds = false;

			in = getContentResolver().openInputStream(imageUri);
			scaledBitmap = BitmapFactory.decodeStream(in, null, o);
			in.close();
			// Returns null when the uri can't be opened or decoded. Callers then leave the photo
			// as it is.
			return scaledBitmap;
		} catch (Exception e) {

			// Any failure, including a URI that cannot be opened, is logged here. The bitmap from
			// the second decode is returned if it already exists, and null otherwise.
			Log.v("ERROR", e.toString());
			return scaledBitmap;
		}
	}

	void readImageFromGalleryOrCamera(Uri imageUri) {
		Bitmap bmp = returnScaledResource(imageUri);
		// A null bitmap shows the failure toast and leaves the current picture, _Width and _Height
		// unchanged.
		if (bmp == null) {
			Toast.makeText(this, getString(R.string.read_from_gallery_failed),
					Toast.LENGTH_LONG).show();
			return;
		}
		// A nonzero angle from checkRotationAngle for the selected path rotates the bitmap before
		// it is sized.
		int rot = checkRotationAngle(_SelectedImagePath);
		matrix.set(resetMatrix);
		float W = (float) (_Scrwidth * 0.85);
		float H = _Scrheight;
		float h = bmp.getHeight();
		float w = bmp.getWidth();
		// Pivot arithmetic: with W = 918 and a 600 px wide bitmap, centarW = 459 - 159 = 300, the
		// bitmap's horizontal centre. A 1200 px wide bitmap gives 459 - 141 = 318, which is left
		// of its centre.
		float centarW=(W / 2.0f)-Math.abs((W - w)/2.0f);
		float centarH=(H / 2.0f)-Math.abs((H - h)/2.0f);
		if(rot!=0)
			matrix.postRotate(rot,centarW, centarH );
		bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
				matrix, true);
		// These checks run in order, so the last one that matches wins. When none match,
		// calculateFactor uses its default.
		_Case = 0;
		// Example on a 1080x1920 screen: an 800x1920 bitmap matches case 3 and keeps its size. A
		// 1000x1000 bitmap matches only case 1 and is scaled by 1.92.
		if (bmp.getWidth() == bmp.getHeight())
			_Case = 1;
		if (bmp.getWidth() > _Scrwidth * 0.85 && bmp.getHeight() == _Scrheight)
			_Case = 2;
		if (bmp.getWidth() <= _Scrwidth * 0.85 && bmp.getHeight() == _Scrheight)
			_Case = 3;
		if (bmp.getWidth() == _Scrwidth * 0.85 && bmp.getHeight() > _Scrheight)
			_Case = 4;
		if (bmp.getWidth() == _Scrwidth * 0.85
				&& bmp.getHeight() <= _Scrheight)
			_Case = 5;
		float scaleFactor = calculateFactor(_Case, bmp);
		matrix.reset();
		// The scale goes into a second createBitmap with filtering on, so the displayed bitmap is
		// pre-sized and _View starts with an identity matrix.
		matrix.postScale(scaleFactor, scaleFactor);
		bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
				matrix, true);
		_View.setImageBitmap(bmp);
		// These become the overlay's size at the next initCustomDrawView, so this method must run
		// before that call.
		_Width = bmp.getWidth()
				;
		_Height = bmp.getHeight();
		// matrix is shared with the touch gestures, so it is cleared to the identity before they
		// use it again.
		matrix.reset();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
								  boolean fromUser) {
		// Each shadow bar replaces one of radius, x and y and sends all three again; the opacity
		// bar sends its progress as it is. These updates run for every change, including changes
		// not made by the user.
		switch (seekBar.getId()) {
			case R.id.set_x_bar:
				_ShadowX = progress;
				_MDV.setShadow(_ShadowRadius, _ShadowX, _ShadowY);
				_MDV.invalidate();
				break;
			case R.id.set_y_bar:
				_ShadowY = progress;
				_MDV.setShadow(_ShadowRadius, _ShadowX, _ShadowY);
				_MDV.invalidate();
				break;
			case R.id.set_r_bar:
				_ShadowRadius = progress;
				_MDV.setShadow(_ShadowRadius, _ShadowX, _ShadowY);
				_MDV.invalidate();
				break;
			case R.id.opacity_bar:

				_OpacityValue = progress;
				_MDV.setOpacity(_OpacityValue);
				_MDV.invalidate();
				break;
			default:
				break;

		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	private void colorDialog() {
		
		// A new picker is inflated on every call and stored in _DialogView, so the grid dialog
		// from onCreateDialog(0) updates the latest picker. _FillOn, set by the caller, decides
		// whether _Color or _OutlineColor is edited.
		_DialogView = LayoutInflater.from(this).inflate(
				R.layout.dialog_picker, null);
			
		final TextView viewer = (TextView) _DialogView
					.findViewById(R.id.colorPickerViewer);
		
		// The preview starts with the color being edited.
		if (_FillOn) {

			viewer.setBackgroundColor(_Color);

		} else {
			viewer.setBackgroundColor(_OutlineColor);

		}

		viewer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// showDialog(0) uses the activity's managed dialogs: onCreateDialog runs once, and
				// the same grid dialog is shown again later. For this reason its click handler
				// looks up _DialogView at click time.
				showDialog(0);
			}
		});

		SeekBar seekBarR = (SeekBar) _DialogView
				.findViewById(R.id.colorPickerSeekBarR);
		
		// The initial progress is set before the listener is attached, so setting it writes
		// nothing back. Example: a color of 0xFF102030 puts red at 16, green at 32 and blue at 48.
		if (_FillOn)
			seekBarR.setProgress((_Color & 0xFF0000) >> 16);
		else
			seekBarR.setProgress((_OutlineColor & 0xFF0000) >> 16);
		// All three callbacks do the same work: they clear the red byte (bits 16 to 23) and insert
		// the bar's value. Example: 0xFF102030 with red at 171 (0xAB) becomes 0xFFAB2030. The
		// change reaches the field at once but reaches the overlay only on OK, so a dismissed
		// dialog still leaves the field changed.
		seekBarR
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
						int value = seekBar.getProgress();
						if (_FillOn) {
							_Color = _Color & 0xFF00FFFF | (value << 16);
							viewer.setBackgroundColor(_Color);
						} else {

							_OutlineColor = _OutlineColor & 0xFF00FFFF
									| (value << 16);
							viewer.setBackgroundColor(_OutlineColor);
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
						int value = seekBar.getProgress();
						if (_FillOn) {
							_Color = _Color & 0xFF00FFFF | (value << 16);
							viewer.setBackgroundColor(_Color);
						} else {

							_OutlineColor = _OutlineColor & 0xFF00FFFF
									| (value << 16);
							viewer.setBackgroundColor(_OutlineColor);
						}
					}

					public void onProgressChanged(SeekBar seekBar,
												  int progress, boolean fromUser) {
						int value = seekBar.getProgress();
						if (_FillOn) {
							_Color = _Color & 0xFF00FFFF | (value << 16);
							viewer.setBackgroundColor(_Color);
						} else {

							_OutlineColor = _OutlineColor & 0xFF00FFFF
									| (value << 16);
							viewer.setBackgroundColor(_OutlineColor);
						}
					}
				});

		SeekBar seekBarG = (SeekBar) _DialogView
				.findViewById(R.id.colorPickerSeekBarG);
		
		if (_FillOn)
			seekBarG.setProgress((_Color & 0x00FF00) >> 8);
		else
			seekBarG.setProgress((_OutlineColor & 0x00FF00) >> 8);
		// Same scheme for green in bits 8 to 15. Example: 0xFF102030 with green at 0 becomes
		// 0xFF100030.
		seekBarG
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
						int value = seekBar.getProgress();
						if (_FillOn) {
							_Color = _Color & 0xFFFF00FF | (value << 8);
							viewer.setBackgroundColor(_Color);
						} else {
							_OutlineColor = _OutlineColor & 0xFFFF00FF
									| (value << 8);
							viewer.setBackgroundColor(_OutlineColor);
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
						int value = seekBar.getProgress();
						if (_FillOn) {
							_Color = _Color & 0xFFFF00FF | (value << 8);
							viewer.setBackgroundColor(_Color);
						} else {
							_OutlineColor = _OutlineColor & 0xFFFF00FF
									| (value << 8);
							viewer.setBackgroundColor(_OutlineColor);
						}
					}

					public void onProgressChanged(SeekBar seekBar,
												  int progress, boolean fromUser) {
						int value = seekBar.getProgress();
						if (_FillOn) {
							_Color = _Color & 0xFFFF00FF | (value << 8);
							viewer.setBackgroundColor(_Color);
						} else {
							_OutlineColor = _OutlineColor & 0xFFFF00FF
									| (value << 8);
							viewer.setBackgroundColor(_OutlineColor);
						}
					}
				});

		SeekBar seekBarB = (SeekBar) _DialogView
				.findViewById(R.id.colorPickerSeekBarB);
		
		if (_FillOn)
			seekBarB.setProgress((_Color & 0x0000FF));
		else
			seekBarB.setProgress((_OutlineColor & 0x0000FF));
		// Same scheme for blue in the low byte. Example: 0xFF102030 with blue at 255 becomes
		// 0xFF1020FF.
		seekBarB
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
						int value = seekBar.getProgress();
						if (_FillOn) {
							_Color = _Color & 0xFFFFFF00 | value;
							viewer.setBackgroundColor(_Color);
						} else {
							_OutlineColor = _OutlineColor & 0xFFFFFF00
									| (value);
							viewer.setBackgroundColor(_OutlineColor);
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
						int value = seekBar.getProgress();
						if (_FillOn) {
							_Color = _Color & 0xFFFFFF00 | value;
							viewer.setBackgroundColor(_Color);
						} else {
							_OutlineColor = _OutlineColor & 0xFFFFFF00
									| (value);
							viewer.setBackgroundColor(_OutlineColor);
						}
					}

					public void onProgressChanged(SeekBar seekBar,
												  int progress, boolean fromUser) {
						int value = seekBar.getProgress();
						if (_FillOn) {
							_Color = _Color & 0xFFFFFF00 | (value);
							viewer.setBackgroundColor(_Color);
						} else {

							_OutlineColor = _OutlineColor & 0xFFFFFF00
									| (value);
							viewer.setBackgroundColor(_OutlineColor);
						}
					}
				});
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setView(_DialogView);
		// OK sends the edited color to either the overlay's fill or its outline, according to
		// _FillOn.
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (_FillOn)
					_MDV.setColor(_Color);
				else
					_MDV.setOutlineColor(_OutlineColor);
				_MDV.invalidate();
			}
		});

		alert.show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		// Only id 0, the swatch grid opened from the color preview, is built here; other ids go to
		// the superclass.
		if (id == 0) {
			View dlgView = LayoutInflater.from(this).inflate(
					R.layout.dialog_selecter, null);

			GridView gridView = (GridView) dlgView
					.findViewById(R.id.colorSelectGridView);

			// The adapter holds one empty string per COLOR_TABLE entry, and getView paints each
			// cell with the entry at its position, so the grid shows only swatches in table order.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1) {

				@Override
				public View getView(int position, View convertView,
									ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					view.setBackgroundColor(COLOR_TABLE[position]);
					return view;
				}
			};

			for (int i = 0; i < COLOR_TABLE.length; i++) {
				adapter.add("");
			}
			gridView.setAdapter(adapter);

			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
												@Override
												public void onItemClick(AdapterView<?> parent,
																		View view, int position, long id) {

													// A tap copies the swatch into the field being
													// edited, repaints the picker preview and moves the
													// three bars to match. Moving the bars fires their
													// listeners, which write back the same channel
													// values, so the color stays as chosen.
													if (_FillOn)
														_Color = COLOR_TABLE[position];
													else
														_OutlineColor = COLOR_TABLE[position];

													TextView viewer = (TextView) _DialogView
															.findViewById(R.id.colorPickerViewer);

													if (_FillOn) {
														viewer.setBackgroundColor(_Color);
													} else {
														viewer.setBackgroundColor(_OutlineColor);
													}

													SeekBar seekBarR = (SeekBar) _DialogView
															.findViewById(R.id.colorPickerSeekBarR);
													if (_FillOn)
														seekBarR.setProgress((_Color & 0xFF0000) >> 16);
													else
														seekBarR.setProgress((_OutlineColor & 0xFF0000) >> 16);

													SeekBar seekBarG = (SeekBar) _DialogView
															.findViewById(R.id.colorPickerSeekBarG);

													if (_FillOn)
														seekBarG.setProgress((_Color & 0x00FF00) >> 8);
													else
														seekBarG.setProgress((_OutlineColor & 0x00FF00) >> 8);

													SeekBar seekBarB = (SeekBar) _DialogView
															.findViewById(R.id.colorPickerSeekBarB);

													if (_FillOn)
														seekBarB.setProgress((_Color & 0x0000FF));
													else
														seekBarB.setProgress((_OutlineColor & 0x0000FF));

													// dismissDialog keeps the managed dialog for the
													// next showDialog(0) instead of destroying it.
													dismissDialog(0);
												}
											});
			result = new AlertDialog.Builder(this).setView(dlgView)
					.setNegativeButton("Cancel", null).create();
		} else
			result = super.onCreateDialog(id);
		return result;


	}

	/**
	 * Toggles the open/save panel like the OpenSave button does, but without an interstitial and
	 * without closing the other panels.
	 */
	public void changeVisibilityOfEditorOptions() {
		if (_OpenSaveLayout.getVisibility() == View.INVISIBLE) {
			_OpenSaveLayout.setVisibility(View.VISIBLE);
			_OpenSaveLayout.startAnimation(_Ulaz);
		} else {
			_OpenSaveLayout.setVisibility(View.INVISIBLE);
			_OpenSaveLayout.startAnimation(_Izlaz);
		}
	}

	public void ShareDialog(final Context context) {
		
		// Each of the three buttons saves the current container through Helper.SavePic into a
		// folder from Helper.createFileForSaving plus albumName, then passes the returned path to
		// a share route.
		View shareDialogView = LayoutInflater.from(this).inflate(
				R.layout.dialog_share_layout, null);
		final AlertDialog shareDialog=new AlertDialog.Builder(this).create();
		shareDialog.setView(shareDialogView);
		shareDialogView.findViewById(R.id.facebook).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
							Environment
									.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
						} else {
							Environment
									.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
						}
						
						// facebook: when the app check passes, shareVia keeps only share targets
						// whose names contain "facebook". The dialog is dismissed either way.
						if(Helper.facebookInstalledOrNot(context.getApplicationContext())){
							File path=Helper.createFileForSaving();

							String imagePathInRoot = Helper
									.SavePic(
											path.getAbsolutePath()
													+ "/"
													+ getString(R.string.albumName),
											_ImageTextContainer, context.getApplicationContext());

							shareVia("facebook", imagePathInRoot, "");
						}
						shareDialog.dismiss();
					}
				});

		shareDialogView.findViewById(R.id.twitter).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// "twi" is matched as a substring of lowercased package and activity
						// names. The dialog closes only when the share goes ahead; otherwise
						// Info(1) runs and the dialog stays open.
						if (Editor.this.IsTwitterInstalled()) {
							String imagePathInRoot;

							File path=Helper.createFileForSaving();

							imagePathInRoot = Helper
									.SavePic(
											path.getAbsolutePath()
													+ "/"
													+ getString(R.string.albumName),
											_ImageTextContainer, _Context);

							Editor.this.shareVia("twi", imagePathInRoot, "");
							shareDialog.dismiss();
						} else {
							Info(1);
						}
					}
				});

		shareDialogView.findViewById(R.id.instagram).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// This route sends a file URI of the saved image to shareInstagram, or
						// calls Info(2) when the app check fails. Neither branch dismisses the
						// share dialog.
						if (appInstalledOrNot()) {
							String imagePathInRoot;

							File path=Helper.createFileForSaving();

							imagePathInRoot = Helper
									.SavePic(
											path.getAbsolutePath()
													+ "/"
													+ getString(R.string.albumName),
											_ImageTextContainer, _Context);

							Editor.this.shareInstagram(Uri.fromFile(new File(
															imagePathInRoot)));
						} else {
							Info(2);
						}
					}
				});
		
		
		shareDialog.show();
	}

	/**
	 * Formats the current time as a four-digit year, month and day separated by slashes, followed
	 * by hours and minutes on a 24-hour clock, in the default locale and time zone. The result
	 * becomes both the overlay text and _CurrentText, so the edit dialog starts from it.
	 */
	public void setTextToCurrentDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		String currentDateandTime = sdf.format(new Date());
		_MDV.setText(currentDateandTime);
		_CurrentText = currentDateandTime;
		_MDV.invalidate();
	}

	/**
	 * Each call sends the next width in the cycle 2, 3, 4, 1. From the initial 1 the calls send 2,
	 * 3 and 4; at 4 the field wraps to 0, so the next call sends 1.
	 */
	public void setOutlineOption() {
		if (_OutlineWidth < 4)
			_OutlineWidth++;

		_MDV.setOutlineWidth(_OutlineWidth);

		if (_OutlineWidth == 4)
			_OutlineWidth = 0;

		_MDV.invalidate();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * The output file path is stored in _SelectedImagePath before the camera starts, because
	 * onActivityResult case 0 reads the photo from that path and not from the result intent.
	 * onSaveInstanceState keeps the path if the activity is recreated in the meantime, and request
	 * code 0 routes the result to that case.
	 */
	public void turnOnCamera() {
		if (Editor.this.hasCamera(this)) {
			Intent cameraIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			File f = Helper.createImageFile();
			_SelectedImagePath= f.getAbsolutePath();
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(f));
			startActivityForResult(cameraIntent,
					0);
		} else
			Toast.makeText(this, getString(R.string.noCamera),
					Toast.LENGTH_SHORT).show();
	}

	/**
	 * Opens the gallery only when external storage is mounted; otherwise nothing happens.
	 */
	public void turnOnGallery() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
			Editor.this.openGallery(context);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera's target path must survive recreation of the activity while the camera app is
		// in front; onRestoreInstanceState reads it back.
		outState.putString("selectedImagePath", _SelectedImagePath);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		_SelectedImagePath = savedInstanceState.getString("selectedImagePath");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored. Request code 3 from shareVia has no case here
		// and is handled in onResume.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 0:

					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.messageSaved),
							Toast.LENGTH_LONG).show();

					// Broadcasts a media scan of the new camera file so that it appears in gallery
					// apps.
					Intent mediaScanIntent = new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					File f = new File(_SelectedImagePath);
					Uri contentUri = Uri.fromFile(f);
					mediaScanIntent.setData(contentUri);
					sendBroadcast(mediaScanIntent);

					// displayPhoto sets the new picture and its size first; the old overlay is
					// then removed and initCustomDrawView builds a new one at that size.
					displayPhoto();
					_MDV = null;
					_WatermarkLayout.removeAllViews();
					initCustomDrawView();

					break;
				case 1:
					// Gallery result: getPath turns the content URI into a file path that
					// checkIfImageIsURL and the rotation lookup use, while the URI itself is what
					// gets decoded. Exceptions in this block are printed, not rethrown.
					_ChosenImageUri = data.getData();
					try {
						_SelectedImagePath = Editor.this.getPath(_ChosenImageUri);
						// check if Image is URL
						if (!checkIfImageIsURL(_SelectedImagePath)) {
							readImageFromGalleryOrCamera(_ChosenImageUri);

						} else {
							Toast.makeText(
									this,
									getString(R.string.read_from_gallery_failed),
									Toast.LENGTH_LONG).show();
						}

						// The overlay is rebuilt even when the URL check fails, and then it takes
						// the previous picture's size.
						_WatermarkLayout.removeAllViews();
						initCustomDrawView();

					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
			}
		}
	}

	/**
	 * Uses the same fitting steps as readImageFromGalleryOrCamera, but reads from the file path
	 * and takes the rotation from the file's EXIF orientation tag.
	 */
	public void displayPhoto() {
		Bitmap bmp = null;
		int rot = 0;
		try {
			ExifInterface exif = new ExifInterface(
					_SelectedImagePath);
			String orientString = exif
					.getAttribute(ExifInterface.TAG_ORIENTATION);
			// A missing tag counts as normal orientation. Only the 90, 180 and 270 rotation values
			// change rot, so flipped orientations keep 0, and an IOException also leaves rot at 0.
			int orientation = orientString != null ? Integer
					.parseInt(orientString) : ExifInterface.ORIENTATION_NORMAL;

			if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
				rot = 90;
			if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
				rot = 180;
			if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
				rot = 270;

		} catch (IOException e) {
			e.printStackTrace();
		}

		// If the file cannot be decoded, the toast is shown and the previous picture stays.
		bmp = returnScaledResource(Uri.fromFile(new File(
				_SelectedImagePath)));
		if (bmp == null) {
			Toast.makeText(this, getString(R.string.read_from_gallery_failed),
					Toast.LENGTH_LONG).show();
			return;
		}
		matrix.set(resetMatrix);
		float W = (float) (_Scrwidth * 0.85);
		float H = _Scrheight;
		float h = bmp.getHeight(); // Take height, width of bitmap
		float w = bmp.getWidth();
		float centarW = (W / 2.0f) - Math.abs((W - w) / 2.0f);
		float centarH = (H / 2.0f) - Math.abs((H - h) / 2.0f);
		if (rot != 0)
			matrix.postRotate(rot, centarW, centarH);
		bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
				matrix, true);
		_Case = 0;
		if (bmp.getWidth() == bmp.getHeight())
			_Case = 1;
		if (bmp.getWidth() > _Scrwidth * 0.85 && bmp.getHeight() == _Scrheight)
			_Case = 2;
		if (bmp.getWidth() <= _Scrwidth * 0.85 && bmp.getHeight() == _Scrheight)
			_Case = 3;
		if (bmp.getWidth() == _Scrwidth * 0.85 && bmp.getHeight() > _Scrheight)
			_Case = 4;
		if (bmp.getWidth() == _Scrwidth * 0.85
				&& bmp.getHeight() <= _Scrheight)
			_Case = 5;
		float scaleFactor = calculateFactor(_Case, bmp);
		matrix.reset();
		matrix.postScale(scaleFactor, scaleFactor);
		bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
				matrix, true);
		_View.setImageBitmap(bmp);
		_Width = bmp.getWidth();
		_Height = bmp.getHeight();
		matrix.reset();
	}

	/**
	 * Hides every visible panel except l, each with the exit animation; l itself stays as the
	 * caller left it. Panels that are already invisible get no animation.
	 */
	public void hideOtherLayouts(LinearLayout l) {

		if (_EditorMenuLayout.getVisibility() == View.VISIBLE
				&& l != _EditorMenuLayout) {
			_EditorMenuLayout.setVisibility(View.INVISIBLE);
			_EditorMenuLayout.startAnimation(_Izlaz);
		}
		if (_EditorTextOptionsLayout.getVisibility() == View.VISIBLE
				&& l != _EditorTextOptionsLayout) {
			_EditorTextOptionsLayout.setVisibility(View.INVISIBLE);
			_EditorTextOptionsLayout.startAnimation(_Izlaz);
		}
		if (_EditorShadowOptionsLayout.getVisibility() == View.VISIBLE
				&& l != _EditorShadowOptionsLayout) {
			_EditorShadowOptionsLayout.setVisibility(View.INVISIBLE);
			_EditorShadowOptionsLayout.startAnimation(_Izlaz);
		}
		if (_EditorOutlineOptionsLayout.getVisibility() == View.VISIBLE
				&& l != _EditorOutlineOptionsLayout) {
			_EditorOutlineOptionsLayout.setVisibility(View.INVISIBLE);
			_EditorOutlineOptionsLayout.startAnimation(_Izlaz);
		}
		if (_OpacityBarLayout.getVisibility() == View.VISIBLE
				&& l != _OpacityBarLayout) {
			_OpacityBarLayout.setVisibility(View.INVISIBLE);
			_OpacityBarLayout.startAnimation(_Izlaz);
		}
		if (_OpenSaveLayout.getVisibility() == View.VISIBLE
				&& l != _OpenSaveLayout) {
			_OpenSaveLayout.setVisibility(View.INVISIBLE);
			_OpenSaveLayout.startAnimation(_Izlaz);
		}
		if (_EditorFillOptionsLayout.getVisibility() == View.VISIBLE
				&& l != _EditorFillOptionsLayout) {
			_EditorFillOptionsLayout.setVisibility(View.INVISIBLE);
			_EditorFillOptionsLayout.startAnimation(_Izlaz);
		}
		if (_FontChoseerLayout.getVisibility() == View.VISIBLE
				&& l != _FontChoseerLayout) {
			_FontChoseerLayout.setVisibility(View.INVISIBLE);
			_FontChoseerLayout.startAnimation(_Izlaz);

		}

	}

	@SuppressLint("DefaultLocale")
	public void shareVia(String nameApp, String imagePath, String text) {

		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/jpeg");

		// Lists every activity that accepts ACTION_SEND for image/jpeg and keeps those whose
		// lowercased package or activity name contains nameApp. If no activity accepts the type at
		// all, nothing is launched.
		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(
				share, 0);
		if (!resInfo.isEmpty()) {
			for (ResolveInfo info : resInfo) {
				Intent targetedShare = new Intent(Intent.ACTION_SEND);
				targetedShare.setType("image/jpeg");
				if (info.activityInfo.packageName.toLowerCase().contains(
						nameApp)
						|| info.activityInfo.name.toLowerCase().contains(
								nameApp)) {
					targetedShare.putExtra(Intent.EXTRA_TEXT, text);
					targetedShare.putExtra(Intent.EXTRA_STREAM,
							Uri.fromFile(new File(imagePath)));
					targetedShare.setPackage(info.activityInfo.packageName);
					targetedShareIntents.add(targetedShare);
				}
			}
			// The first kept target becomes the chooser's main intent, and the remaining ones are
			// offered through EXTRA_INITIAL_INTENTS.
			Intent chooserIntent = Intent.createChooser(
					targetedShareIntents.remove(0),
					"Select app to share");
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
					targetedShareIntents.toArray(new Parcelable[] {}));
			// Storing 3 in the requestCode field lets onResume, on return from the chooser, show
			// the Save interstitial once.
			requestCode = 3;
			startActivityForResult(chooserIntent, requestCode);
		}
	}


	/**
	 * Back asks for confirmation in a custom dialog; No only closes the dialog.
	 */
	@Override
	public void onBackPressed(){


		dialog = new Dialog(Editor.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_back_to_mainmenu);
		ImageView no=(ImageView)dialog.findViewById(R.id.CancelButton);
		ImageView yes=(ImageView)dialog.findViewById(R.id.OkButton);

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
				// The flag lets fullScreenADclosedForActionID finish the screen once the Save
				// interstitial closes. When showInterstitialForActionID returns false, the screen
				// finishes here at once, after the font strip state is reset.
				shouldExitAfterInterstitial=true;
				if(!CMSMain.showInterstitialForActionID(Editor.this, getString(R.string.Save))) {
					populated=false;
					_Traka.removeAllViews();
					finish();
				}
			}
		});

		dialog.show();
	}
	@Override
	public void onPause(){
		super.onPause();

		Log.v("SSSSSSSS","Home pressed I went to pause state");
	}

	@Override
	public void onResume() {
		super.onResume();
		// A return from the share chooser shows the Save interstitial. requestCode is then reset
		// to 0 so later resumes do not show it again.
		if (requestCode == 3) {
					CMSMain.showInterstitialForActionID(this, getString(R.string.Save));
			requestCode = 0;
		}

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Home key code is only logged; all keys go on to the superclass.
		if(keyCode == KeyEvent.KEYCODE_HOME) {
			Log.d("Test","Home button pressed!");
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void fullScreenADclosedForActionID(String actionId) {


		// Finishes only when the closed ad belongs to the Save action and the user has confirmed
		// exit. Save interstitials shown after saving or sharing, with the flag false, do nothing
		// here.
		if (actionId.equalsIgnoreCase(getString(R.string.Save))) {
			if(shouldExitAfterInterstitial)
			{
				populated=false;
				_Traka.removeAllViews();
				finish();
			}
		}
	}

	@Override
	public void bannerAvaiableForActionID(String actionId) {
		// Whatever actionId arrives, the banner requested is the one for the Banner string. A
		// non-null view replaces bannerR's contents and is shown.
		ViewGroup _Banner = CMSMain.bannerViewForActionID(Editor.this,getString(R.string.Banner));

		if (_Banner != null)
		{
			bannerR.removeAllViews();
			bannerR.addView(_Banner);
			bannerR.setVisibility(View.VISIBLE);
			bannerR.requestFocus();
		}
		
		super.bannerAvaiableForActionID(actionId);
	}

	@Override
	public void bannerUnavaibleForActionID(String actionId) {
		// GONE makes the empty holder take no layout space. The null check covers a callback that
		// arrives before initLayouts has found the holder.
		if (bannerR != null)
			bannerR.setVisibility(View.GONE);
		
	}

	@Override
    public void nativeAvaiableForActionID(String actionID)
	{
		// If the layouts exist, the two native views are shown and the font strip is filled. If
		// not, initLayouts shows the ads when it finishes.
		nativeReady=true;
		if(menusReady)
		{
			Log.v("Native","Spreman");
			ShowNative();
			ShowNativeFill();
            PopulateFonts();
		}
		
	}

	/**
	 * Fetched on first need by whichever show method runs first, then reused. Each method shows
	 * only the first ad in the list.
	 */
	ArrayList<CMSAd> nativeAds;

	public void ShowNative()
	{
		// Fetches the list if needed, inflates native_ad_view, fills the icon, title and
		// call-to-action text, and replaces nativeAdHolder's contents with that view. A null list
		// only logs.
		if(nativeAds==null)
			nativeAds = CMSMain.getNativeAdsForActionID(Editor.this, getString(R.string.Native));
		if(nativeAds != null)
		{
			RelativeLayout nativeView = (RelativeLayout)
					((LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.native_ad_view, null);
			
			ImageView iconI = (ImageView) nativeView.findViewById(R.id.native_ad_icon);
			
            // Icon loading failures are only logged, so the rest of the ad view is still built.
            try {
            	 ImageLoader.getInstance().displayImage(nativeAds.get(0).iconLink(), iconI);
               
            }catch (Exception e)
            {
            	Log.i("TAG", e.getMessage());
            }
			
			TextView adTitle = (TextView) nativeView.findViewById(R.id.native_ad_title);
			adTitle.setText(nativeAds.get(0).getName());
			
			TextView buttonAd = (TextView) nativeView.findViewById(R.id.native_ad_call_to_action);
			buttonAd.setText(nativeAds.get(0).getCallToAction());
			// Only the call-to-action view is registered for ad interaction; the icon and the
			// title are not.
			nativeAds.get(0).registerViewForInteraction(this, buttonAd);
			View mustView = nativeAds.get(0).mustIncludeView(Editor.this);
			RelativeLayout adChoicesContainer = (RelativeLayout) nativeView.findViewById(R.id.ad_choices_container);
			
			if(mustView!=null)
			{
				adChoicesContainer.addView(mustView);
			}

			// Clearing the holder first means repeated calls leave one ad view, not a stack of
			// them.
			nativeAdHolder.removeAllViews();
			nativeAdHolder.setVisibility(View.VISIBLE);
			nativeAdHolder.addView(nativeView);
	
		}
		else
		{
			Log.v("NATIVE_TEST","object NOT received");
		}
	}

	/**
	 * Builds an ad view from native_ad_view_font and places it in nativeAdHolder, replacing what
	 * was there. It returns that view, or null when no ads are available.
	 */
	public RelativeLayout ShowNativeFont()
	{
		RelativeLayout nativeFontView = null;
		if(nativeAds==null)
			nativeAds = CMSMain.getNativeAdsForActionID(Editor.this, getString(R.string.Native));
		if(nativeAds != null)
		{
			Log.v("NATIVE_TEST","object received");
			nativeFontView = new RelativeLayout(this);
			nativeFontView.setMinimumHeight(R.dimen._74sdp);
			nativeFontView.setMinimumWidth(R.dimen._110sdp);
			nativeFontView.setVisibility(View.VISIBLE);
			// The view put in nativeFontView by the inflate replaces the RelativeLayout created
			// just above, along with the minimum sizes set on it.
			nativeFontView =  (RelativeLayout) ((LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.native_ad_view_font, null);

			ImageView nativeIcon = (ImageView)nativeFontView.findViewById(R.id.native_ad_icon);
			try
			{
				ImageLoader.getInstance().displayImage(nativeAds.get(0).iconLink(), nativeIcon);
			}
			catch (Exception e) {
				Log.e("NATIVE_TEST","Can not load ad icon for error: "+e.toString());
			}
		
			TextView nativeText = (TextView)nativeFontView.findViewById(R.id.native_ad_text);
			nativeText.setText(nativeAds.get(0).getName());
			
			Button nativeButton = (Button)nativeFontView.findViewById(R.id.native_ad_button);
			nativeButton.setText(nativeAds.get(0).getCallToAction());
			nativeAds.get(0).registerViewForInteraction(this, nativeButton);

			View mustView = nativeAds.get(0).mustIncludeView(Editor.this);
			RelativeLayout adChoicesContainer = (RelativeLayout) nativeFontView.findViewById(R.id.native_ad_choise_view);

			// Unlike the other two builders, this one clears the ad-choices container before
			// adding the required view.
			if(mustView!=null)
			{
				adChoicesContainer.removeAllViews();
				adChoicesContainer.addView(mustView);
			}

			nativeAdHolder.removeAllViews();
			nativeAdHolder.setVisibility(View.VISIBLE);
			nativeAdHolder.addView(nativeFontView);
		}
		return nativeFontView;

	}
	public void ShowNativeFill()
	{
		// Fills nativeAdHolderFill, beside nativeAdHolder. Unlike ShowNative, it does not clear the
		// holder before adding its view.
		if(nativeAds == null)
			nativeAds = CMSMain.getNativeAdsForActionID(Editor.this, getString(R.string.Native));
		if(nativeAds != null)
		{
			Log.v("NATIVE_TEST","object received");
			RelativeLayout nativeView =  (RelativeLayout) ((LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.native_ad_view, null);

			ImageView iconI = (ImageView) nativeView.findViewById(R.id.native_ad_icon);

			try {
				ImageLoader.getInstance().displayImage(nativeAds.get(0).iconLink(), iconI);

			}catch (Exception e)
			{
				Log.i("TAG", e.getMessage());
			}

			TextView adTitle = (TextView) nativeView.findViewById(R.id.native_ad_title);
			adTitle.setText(nativeAds.get(0).getName());

			TextView buttonAd = (TextView) nativeView.findViewById(R.id.native_ad_call_to_action);
			buttonAd.setText(nativeAds.get(0).getCallToAction());
			nativeAds.get(0).registerViewForInteraction(this, buttonAd);
			View mustView = nativeAds.get(0).mustIncludeView(Editor.this);
			RelativeLayout adChoicesContainer = (RelativeLayout) nativeView.findViewById(R.id.ad_choices_container);

			if(mustView!=null)
			{
				adChoicesContainer.addView(mustView);
			}

			// The holder is shown and the new ad view is added after any views it already holds.
			nativeAdHolderFill.setVisibility(View.VISIBLE);
			nativeAdHolderFill.addView(nativeView);

		}
		else
		{
			Log.v("NATIVE_TEST","object NOT received");
		}
	}

}
