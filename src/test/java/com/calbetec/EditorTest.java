/*
 * Robolectric tests of the photo editor screen, run with native graphics so that drawn pixels can
 * be counted. Before each test, setUp resets the device through AppDriver and opens Editor on a
 * 480 by 640 portrait photo. The helpers click views and then run the main looper, so posted work
 * has finished before the assertions. Many checks read what the text overlay or a saved file
 * draws, using AppDriver's pixel tests and bounding boxes. Tests that need other photos, ad
 * settings or lifecycle steps build a fresh Editor, replacing the one from setUp.
 */
package com.calbetec;

import static android.app.Activity.RESULT_OK;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static com.calbetec.AppDriver.box;
import static com.calbetec.AppDriver.count;
import static com.calbetec.AppDriver.near;
import static com.calbetec.AppDriver.overlay;
import static com.calbetec.AppDriver.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.models.CMSAd;
import com.oblevio.customComponents.PictureImageView;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * Native graphics mode makes Bitmap and Canvas produce real pixels, which count, box, near and the
 * saved-file checks all rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest
{
	/**
	 * Every panel the editor can show; assertOnly walks this list, so a panel missing here would
	 * escape the one-at-a-time check.
	 */
	private static final int[] PANELS = { R.id.OpenSaveLayout, R.id.EditLayout,
			R.id.EditTextOptionsLayout, R.id.EditFontPickerLayout, R.id.EditOutlineOptionsLayout,
			R.id.EditFillOptionsLayout, R.id.EditOpacityOptionsLayout, R.id.EditShadowOptionsLayout };

	/**
	 * The application, used for package manager setup and for building intents.
	 */
	private Application app;
	/**
	 * Replaced by tests that need a different photo or setup, so helpers always read this field
	 * rather than a captured copy.
	 */
	private Editor editor;

	/**
	 * Runs before each test, so the ad flags and provider entries set by one test do not reach the
	 * next.
	 */
	@Before
	public void setUp() throws Exception
	{
		// Must come before the editor is built, since the ad flags and the media provider are read
		// while the activity starts.
		AppDriver.newDevice();
		app = RuntimeEnvironment.getApplication();
		// The portrait photo has no EXIF turn, so its blue left half stays at the top left of the
		// shown bitmap.
		editor = AppDriver.openEditor(AppDriver.photo("portrait.jpg", 480, 640, 0));
	}

	/**
	 * Clicking alone can leave posted work pending; idling afterwards makes panel changes and
	 * redraws visible to the next assertion.
	 */
	private void click(int id)
	{
		editor.findViewById(id).performClick();
		AppDriver.idle();
	}

	/**
	 * Assumes the photo view holds a BitmapDrawable; it throws a ClassCastException if another
	 * drawable type is set.
	 */
	private static Bitmap shown(Editor editor)
	{
		return ((BitmapDrawable) editor._View.getDrawable()).getBitmap();
	}

	/**
	 * Checks the shown bitmap's size and top-left colour, that the overlay was rebuilt once and
	 * sized to the photo, and that the photo starts unmoved.
	 */
	private void assertPhoto(int width, int height, int topLeft)
	{
		// Idles first because the photo and overlay may be set by posted work after a result
		// arrives.
		AppDriver.idle();
		Bitmap photo = shown(editor);
		assertEquals(width, photo.getWidth());
		assertEquals(height, photo.getHeight());
		// The pixel at (5, 5) lies inside the top-left quarter, so it tells which half of the
		// source photo ended up on top.
		assertTrue(near(topLeft).matches(photo.getPixel(5, 5)));
		// Exactly one child means replacing the photo swaps the text overlay instead of stacking a
		// second one.
		assertEquals(1, ((ViewGroup) editor.findViewById(R.id.WatermarkLayout)).getChildCount());
		assertEquals(width, overlay(editor).getMeasuredWidth());
		assertEquals(height, overlay(editor).getMeasuredHeight());
		// An identity matrix shows that no earlier drag or pinch carries over to a newly loaded
		// photo.
		assertTrue(editor._View.getImageMatrix().isIdentity());
	}

	/**
	 * The expected sizes keep each photo's aspect ratio: 480 by 640 becomes 272 by 363 because 272
	 * × 640 / 480 ≈ 362.7, which rounds to 363.
	 */
	@Test
	public void opensGalleryAndCameraPhotosTurnedByExifAndScaledWithTheTextSizedToThem()
			throws Exception
	{
		// Portrait, then landscape turned by its EXIF orientation: its left half goes to the top.
		assertPhoto(272, 363, Color.BLUE);
		// A freshly opened editor shows the default text string.
		assertEquals(editor.getString(R.string.defoultText), overlay(editor).maxLine());
		editor = AppDriver.openEditor(AppDriver.photo("turned.jpg", 640, 480,
				ExifInterface.ORIENTATION_ROTATE_90));
		// ROTATE_90 turns a 640 by 480 landscape into a portrait, moving its blue left half to the
		// top.
		assertPhoto(272, 363, Color.BLUE);
		File camera = AppDriver.photo("camera.jpg", 640, 480, ExifInterface.ORIENTATION_ROTATE_270);
		// Request code 0 takes the camera path through the editor instead of the gallery path.
		editor = Robolectric.buildActivity(Editor.class, AppDriver.editorIntent(camera)
				.putExtra("requestCode", 0)).setup().get();
		// ROTATE_270 turns the other way, so the green right half ends up at the top left.
		assertPhoto(272, 363, Color.GREEN);
		editor = AppDriver.openEditor(AppDriver.photo("square.jpg", 300, 300, 0));
		// A 300 by 300 square is expected at 470 by 470, so a small photo is scaled up, not just
		// kept at its own size.
		assertPhoto(470, 470, Color.BLUE);
		// A wide photo's text starts below the overlay's own height and still shows.
		editor = AppDriver.openEditor(AppDriver.photo("wide.jpg", 2000, 600, 0));
		// More than 300 near-white pixels in the container show that the text is still drawn on a
		// very wide photo.
		assertTrue(count(editor.findViewById(R.id.ImageTextContainer), near(Color.WHITE)) > 300);

		// Inflated from a layout, the text has its defaults and draws.
		PictureImageView inflated = new PictureImageView(editor, Robolectric.buildAttributeSet().build());
		// Drawing into a 9 by 9 bitmap only has to finish without throwing; the result is not
		// inspected.
		inflated.draw(new Canvas(Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888)));
		assertEquals(editor.getString(R.string.defoultText), inflated.maxLine());

		// A web image, or a gallery or camera file that can't be read, opens no photo.
		File missing = new File("/no/such/photo.jpg");
		// Three refusals: a web address, an unreadable file under gallery request code 1, and the
		// same file under camera request code 0.
		for (Intent refused : new Intent[] { new Intent(app, Editor.class).putExtra("selectedImagePath",
				"https://example.com/photo.jpg"), AppDriver.editorIntent(missing),
				AppDriver.editorIntent(missing).putExtra("requestCode", 0) })
		{
			// Resetting the toasts keeps a toast from an earlier pass from satisfying this pass's
			// check.
			ShadowToast.reset();
			editor = Robolectric.buildActivity(Editor.class, refused).setup().get();
			assertEquals(editor.getString(R.string.read_from_gallery_failed),
					ShadowToast.getTextOfLatestToast());
			// A null drawable confirms that no photo was set after the failure message.
			assertNull(editor._View.getDrawable());
		}
	}

	/**
	 * Photo gestures apply only after the swap button; the text box is measured first to prove it
	 * stays put.
	 */
	@Test
	public void photoMovesZoomsAndTurnsOnceTouchesAreSwappedToIt()
	{
		// Touches go to the container, which routes them to the photo or the text.
		View container = editor.findViewById(R.id.ImageTextContainer);
		Rect text = box(overlay(editor), 0, 272);
		click(R.id.swapImageTextButton);
		touch(container, ACTION_DOWN, 50, 50);
		touch(container, ACTION_MOVE, 70, 90);
		touch(container, ACTION_UP, 70, 90);
		float[] values = new float[9];
		editor._View.getImageMatrix().getValues(values);
		// The drag from (50, 50) to (70, 90) is expected to translate the photo by exactly (20,
		// 40).
		assertEquals(20, values[Matrix.MTRANS_X], 0.01);
		assertEquals(40, values[Matrix.MTRANS_Y], 0.01);
		assertEquals(text, box(overlay(editor), 0, 272));

		// Two fingers 100 apart, then 200 apart and turned a quarter clockwise.
		touch(container, ACTION_DOWN, 100, 100);
		// The second finger goes down 100 pixels to the right of the first, on the same line.
		touch(container, ACTION_POINTER_DOWN, 100, 100, 200, 100);
		// The fingers move to (150, 0) and (150, 200): 200 apart and vertical, so the gesture is a
		// doubling plus a quarter turn clockwise.
		touch(container, ACTION_MOVE, 150, 0, 150, 200);
		float[] vector = { 1, 0 };
		// Mapping the unit vector (1, 0) through the matrix shows scale and rotation together:
		// doubling plus a clockwise quarter turn gives (0, 2).
		editor._View.getImageMatrix().mapVectors(vector);
		assertEquals(0, vector[0], 0.01);
		assertEquals(2, vector[1], 0.01);
	}

	/**
	 * Without a swap, touches move the text; the photo matrix is checked in the next test.
	 */
	@Test
	public void textMovesPinchScalesAndTurnsTheWayTheFingersDo()
	{
		View container = editor.findViewById(R.id.ImageTextContainer);
		PictureImageView text = overlay(editor);
		Rect start = box(text, 0, 272);
		touch(container, ACTION_DOWN, 100, 100);
		touch(container, ACTION_MOVE, 130, 110);
		touch(container, ACTION_UP, 130, 110);
		Rect moved = box(text, 0, 272);
		// A drag by (30, 10) must shift the text's drawn box by the same amount.
		assertEquals(start.left + 30, moved.left);
		assertEquals(start.top + 10, moved.top);

		touch(container, ACTION_DOWN, 40, 200);
		touch(container, ACTION_POINTER_DOWN, 40, 200, 240, 200);
		// The spread grows 40 then 80 on each side, widening the finger distance from 200 to 280
		// to 360, a ratio of 1.8; the check only asks for more than 1.2.
		for (int spread = 40; spread <= 80; spread += 40)
			touch(container, ACTION_MOVE, 40 - spread, 200, 240 + spread, 200);
		touch(container, ACTION_UP, -40, 200);
		Rect scaled = box(text, 0, 272);
		assertTrue(scaled.height() > moved.height() * 1.2);

		// The line between the fingers turns 20 degrees clockwise.
		touch(container, ACTION_DOWN, 86, 200);
		touch(container, ACTION_POINTER_DOWN, 86, 200, 186, 200);
		// The new line runs from (89, 183) to (183, 217): dx 94, dy 34, about 20 degrees, and with
		// y pointing down that turn is clockwise on screen.
		touch(container, ACTION_MOVE, 89, 183, 183, 217);
		// After a clockwise turn the text's left half sits higher than its right half, so its
		// centre y is smaller.
		assertTrue(box(text, 0, 136).centerY() < box(text, 136, 272).centerY());
		// Returning the fingers to level undoes the turn before the opposite turn is tried.
		touch(container, ACTION_MOVE, 86, 200, 186, 200);
		// The mirror move, from (89, 217) to (183, 183), turns 20 degrees counter-clockwise, so
		// the halves must swap height order.
		touch(container, ACTION_MOVE, 89, 217, 183, 183);
		assertTrue(box(text, 0, 136).centerY() > box(text, 136, 272).centerY());
	}

	@Test
	public void swapButtonSendsTouchesToThePhotoOrTheTextAndShowsWhich()
	{
		View swap = editor.findViewById(R.id.swapImageTextButton);
		// The swap button's drawn colour shows which target receives touches; two clicks must
		// bring back the first colour.
		assertTrue(count(swap, near(0xFF6A1B9A)) > 0);
		click(R.id.swapImageTextButton);
		assertTrue(count(swap, near(0xFFFF8F00)) > 0);
		click(R.id.swapImageTextButton);
		assertTrue(count(swap, near(0xFF6A1B9A)) > 0);
		Rect text = box(overlay(editor), 0, 272);
		View container = editor.findViewById(R.id.ImageTextContainer);
		touch(container, ACTION_DOWN, 100, 100);
		touch(container, ACTION_MOVE, 110, 100);
		// After two clicks touches reach the text again: a 10 pixel drag moves the text, and the
		// photo matrix stays identity.
		assertEquals(text.left + 10, box(overlay(editor), 0, 272).left);
		assertTrue(editor._View.getImageMatrix().isIdentity());
	}

	/**
	 * Passing 0, which matches no panel id, asserts that every panel in PANELS is hidden.
	 */
	private void assertOnly(int panel)
	{
		for (int id : PANELS)
			assertEquals(id == panel, editor.findViewById(id).getVisibility() == View.VISIBLE);
	}

	@Test
	public void menusOpenOnePanelAtATimeEachWithItsBack()
	{
		// No panel is open when the editor starts.
		assertOnly(0);
		int[][] panels = { { R.id.EditorEditTextButton, R.id.EditTextOptionsLayout, R.id.BackToEditorButton },
				{ R.id.EditorTextFontButton, R.id.EditFontPickerLayout, R.id.BackToEditorFromFontPickerButton },
				{ R.id.EditorOutlineButton, R.id.EditOutlineOptionsLayout, R.id.BackToEditorFromOutlineButton },
				{ R.id.EditorFillButton, R.id.EditFillOptionsLayout, R.id.BackToEditorFromFillButton },
				{ R.id.EditorOpacityButton, R.id.EditOpacityOptionsLayout, R.id.BackToEditorFromOpacityButton },
				{ R.id.EditorShadowButton, R.id.EditShadowOptionsLayout, R.id.BackToEditorFromShadowButton } };
		// Each option panel opens from the edit panel, and its own back button must return to that
		// panel.
		click(R.id.Editor);
		for (int[] panel : panels)
		{
			assertOnly(R.id.EditLayout);
			click(panel[0]);
			assertOnly(panel[1]);
			click(panel[2]);
		}
		click(R.id.OpenSave);
		assertOnly(R.id.OpenSaveLayout);
		click(R.id.BackFromOpenSaveButton);
		assertOnly(0);
		click(R.id.Editor);
		click(R.id.EditorShadowButton);
		// OpenSave opens its panel even from inside an option panel, hiding the option panel.
		click(R.id.OpenSave);
		assertOnly(R.id.OpenSaveLayout);
		// A second OpenSave click closes the panel again instead of keeping it open.
		click(R.id.OpenSave);
		assertOnly(0);
	}

	/**
	 * Opens the text dialog and returns its input field, taken as the dialog's custom view.
	 */
	private EditText editTextDialog()
	{
		click(R.id.EditTextOptionButton);
		return (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	private void answer(int button)
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		AppDriver.idle();
	}

	@Test
	public void textDialogSetsTheTextEvenEmptyCancelKeepsItAndDateSetsNow()
	{
		EditText input = editTextDialog();
		assertEquals(editor.getString(R.string.defoultText), input.getText().toString());
		input.setText("Hello\nWorld!");
		answer(DialogInterface.BUTTON_POSITIVE);
		// For the two-line text the test expects the overlay's maxLine to be "World!".
		assertEquals("World!", overlay(editor).maxLine());
		editTextDialog().setText("Other");
		// Cancel must leave both the shown text and the dialog's stored text unchanged, as the
		// reopened dialog checks.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("World!", overlay(editor).maxLine());
		input = editTextDialog();
		assertEquals("Hello\nWorld!", input.getText().toString());
		input.setText("");
		answer(DialogInterface.BUTTON_POSITIVE);
		// An empty answer is accepted and the overlay's maxLine becomes empty, not the default
		// text.
		assertEquals("", overlay(editor).maxLine());

		// Reading the time at minute precision before and after the click lets the check pass if a
		// minute boundary falls between them.
		SimpleDateFormat minute = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		String before = minute.format(new Date());
		click(R.id.EditTextOptionDateButton);
		String date = overlay(editor).maxLine();
		assertTrue(date.equals(before) || date.equals(minute.format(new Date())));
		// The date becomes the text that the dialog then offers for editing.
		assertEquals(date, editTextDialog().getText().toString());
	}

	@Test
	public void fontStripFillsOnceAndATapNotADragSetsThatFont()
	{
		// Three clicks on the Editor button must still leave three fonts in the strip, so the
		// strip is filled only once.
		click(R.id.Editor);
		click(R.id.Editor);
		click(R.id.Editor);
		ViewGroup strip = editor.findViewById(R.id.traka);
		assertEquals(3, strip.getChildCount());
		PictureImageView text = overlay(editor);
		int sans = count(text, AppDriver.INK);
		// The strip's entries are found by the ids 3 and 1, which the test expects the strip to
		// assign to its entries.
		View mono = editor.findViewById(3);
		touch(mono, ACTION_DOWN, 5, 5);
		// A 25 by 10 drag is not a tap, so the font must stay as it was.
		touch(mono, ACTION_MOVE, 30, 15);
		touch(mono, ACTION_UP, 30, 15);
		assertEquals(sans, count(text, AppDriver.INK));
		AppDriver.tap(mono, 5, 5);
		assertNotEquals(sans, count(text, AppDriver.INK));
		AppDriver.tap(editor.findViewById(1), 5, 5);
		// Tapping entry 1 must restore the starting ink count, so that entry gives the starting
		// font.
		assertEquals(sans, count(text, AppDriver.INK));
	}

	/**
	 * Counts dark drawn pixels, whose channel sum is below 150; with white text these come from a
	 * black outline.
	 */
	private int dark()
	{
		return count(overlay(editor), p -> Color.alpha(p) > 0 && Color.red(p) + Color.green(p)
				+ Color.blue(p) < 150);
	}

	@Test
	public void outlineWidthCyclesTwoThreeFourOneAndItsColoursApply()
	{
		int none = count(overlay(editor), AppDriver.INK);
		// The black outline appears straight away, at the width the cycle starts from.
		click(R.id.EditOutlineOptionsBlackButton);
		int width2 = dark();
		assertTrue(width2 > 0);
		int[] widths = new int[4];
		for (int i = 0; i < 4; i++)
		{
			click(R.id.EditOutlineOptionsButton);
			widths[i] = dark();
		}
		assertEquals(width2, widths[0]);
		// The first press matches the count after black, the next two grow, and the fourth falls
		// below the first, so the width wraps to its smallest.
		assertTrue(widths[1] > widths[0] && widths[2] > widths[1] && widths[3] < widths[0]);

		click(R.id.EditOutlineOptionsWhiteButton);
		// A white outline leaves no dark pixels but still adds ink beyond the plain text.
		assertEquals(0, dark());
		assertTrue(count(overlay(editor), AppDriver.INK) > none);
		click(R.id.EditOutlineOptionsNoneButton);
		// With no outline the ink count must return exactly to the plain text's count.
		assertEquals(none, count(overlay(editor), AppDriver.INK));

		click(R.id.EditOutlineOptionsColorButton);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// The picker opens showing the default outline colour; setting red to 255 must then draw
		// red on the overlay.
		assertEquals(editor.getColor(R.color.outline_def_color), ((ColorDrawable) picker
				.findViewById(R.id.colorPickerViewer).getBackground()).getColor());
		((SeekBar) picker.findViewById(R.id.colorPickerSeekBarR)).setProgress(255);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(count(overlay(editor), near(Color.RED)) > 0);
	}

	@Test
	public void fillNoneWhiteAndBlackSetTheTextColour()
	{
		click(R.id.EditFillOptionsWBlackButton);
		assertTrue(count(overlay(editor), near(Color.BLACK)) > 0);
		// Black fill must replace the white text entirely.
		assertEquals(0, count(overlay(editor), near(Color.WHITE)));
		click(R.id.EditOutlineOptionsWhiteButton);
		click(R.id.EditFillOptionsNoneButton);
		assertEquals(0, count(overlay(editor), near(Color.WHITE)));
		// With no fill and a white outline, the test expects orange_dark pixels to show and white
		// to vanish.
		assertTrue(count(overlay(editor), near(editor.getColor(R.color.orange_dark))) > 0);
		click(R.id.EditFillOptionsWhiteButton);
		assertTrue(count(overlay(editor), near(Color.WHITE)) > 0);
	}

	/**
	 * The colour shown by the picker's preview, taken from its ColorDrawable background.
	 */
	private int viewer(AlertDialog picker)
	{
		return ((ColorDrawable) picker.findViewById(R.id.colorPickerViewer).getBackground())
				.getColor();
	}

	@Test
	public void colourPickerSlidersEditOneChannelEachAndTheTableSetsAllThenOkFills()
	{
		click(R.id.EditFillColorPickerButton);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		SeekBar r = picker.findViewById(R.id.colorPickerSeekBarR);
		SeekBar g = picker.findViewById(R.id.colorPickerSeekBarG);
		SeekBar b = picker.findViewById(R.id.colorPickerSeekBarB);
		int orange = editor.getColor(R.color.orange_dark);
		assertEquals(orange, viewer(picker));
		assertEquals(Color.green(orange), g.getProgress());
		r.setProgress(0x11);
		// Moving only the red slider to 0x11 replaces the red byte and keeps alpha, green and
		// blue: orange & 0xFF00FFFF | 0x110000.
		assertEquals(orange & 0xFF00FFFF | 0x110000, viewer(picker));
		g.setProgress(0x22);
		b.setProgress(0x33);
		assertEquals(0xFF112233, viewer(picker));

		picker.findViewById(R.id.colorPickerViewer).performClick();
		AppDriver.idle();
		GridView table = ShadowDialog.getLatestDialog().findViewById(R.id.colorSelectGridView);
		// Item 22 of the table is expected to set all three sliders and the preview to 0xFF00FF00.
		table.performItemClick(null, 22, 22);
		assertEquals(0xFF00FF00, viewer(picker));
		assertEquals(0, r.getProgress());
		assertEquals(255, g.getProgress());
		assertEquals(0, b.getProgress());
		assertTrue(picker.isShowing());
		// Choosing from the table changes only the picker; the text turns green only after OK.
		assertEquals(0, count(overlay(editor), near(Color.GREEN)));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		assertTrue(count(overlay(editor), near(Color.GREEN)) > 0);
	}

	@Test
	public void opacitySetsTheAlphaAndShadowSlidersCastTheShadow()
	{
		((SeekBar) editor.findViewById(R.id.opacity_bar)).setProgress(100);
		assertTrue(count(overlay(editor), AppDriver.INK) > 0);
		// At opacity 100 no pixel may have alpha above 110; the bar is then restored to 255 so the
		// shadow box is measured at full opacity.
		assertEquals(0, count(overlay(editor), p -> Color.alpha(p) > 110));
		((SeekBar) editor.findViewById(R.id.opacity_bar)).setProgress(255);

		Rect plain = box(overlay(editor), 0, 272);
		((SeekBar) editor.findViewById(R.id.set_x_bar)).setProgress(12);
		((SeekBar) editor.findViewById(R.id.set_y_bar)).setProgress(12);
		((SeekBar) editor.findViewById(R.id.set_r_bar)).setProgress(2);
		Rect shadowed = box(overlay(editor), 0, 272);
		// With x and y offsets of 12 and radius 2, the text box keeps its left edge and its bottom
		// drops by at least 10.
		assertEquals(plain.left, shadowed.left);
		assertTrue(shadowed.bottom >= plain.bottom + 10);
	}

	private static Bitmap saved(File file)
	{
		return BitmapFactory.decodeFile(file.getPath());
	}

	/**
	 * The album folder: the public Pictures directory plus the albumName string, where saves and
	 * shares are expected.
	 */
	private File album()
	{
		return new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), editor.getString(R.string.albumName));
	}

	@Test
	public void saveWritesThePhotoWithItsTextToTheAlbum()
	{
		click(R.id.EditorSave);
		assertEquals("Image saved!", ShadowToast.getTextOfLatestToast());
		File[] files = album().listFiles();
		// The fresh device starts with an empty album, so exactly one file proves one save.
		assertEquals(1, files.length);
		Bitmap picture = saved(files[0]);
		View container = editor.findViewById(R.id.ImageTextContainer);
		assertEquals(container.getWidth(), picture.getWidth());
		// Bottom pixels at x 20 and x 250 must keep the photo's blue and green halves, so the
		// photo is saved along with the text.
		assertTrue(near(Color.BLUE).matches(picture.getPixel(20, picture.getHeight() - 5)));
		assertTrue(near(Color.GREEN).matches(picture.getPixel(250, picture.getHeight() - 5)));
		assertTrue(count(picture, near(Color.WHITE)) > 300);
	}

	/**
	 * Registers the package and a SEND image/jpeg handler, so both the installed check and share
	 * resolution find it.
	 */
	private void install(String pkg)
	{
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		shadowOf(app.getPackageManager()).installPackage(info);
		ResolveInfo send = new ResolveInfo();
		send.activityInfo = new ActivityInfo();
		send.activityInfo.packageName = pkg;
		send.activityInfo.name = pkg + ".Share";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("image/jpeg"), send);
	}

	private void share(int app)
	{
		click(R.id.Share);
		// Clicks the chosen app's view inside the share dialog.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(app).performClick();
		AppDriver.idle();
	}

	/** The shared picture: saved in the album, with the text on the photo. */
	private void assertSharedPicture(Intent send, String pkg)
	{
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(pkg, send.getPackage());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The shared stream must point into the album, so sharing saves the picture first.
		assertEquals(album().getPath(), new File(stream.getPath()).getParent());
		assertTrue(count(saved(new File(stream.getPath())), near(Color.WHITE)) > 300);
	}

	@Test
	public void shareSendsTheSavedPictureToAnInstalledAppOrSaysItIsMissing() throws Exception
	{
		// Interstitial ads are switched on before this editor is built.
		CMSMain.interstitial = true;
		ActivityController<Editor> controller = Robolectric.buildActivity(Editor.class,
				AppDriver.editorIntent(AppDriver.photo("shared.jpg", 480, 640, 0))).setup();
		editor = controller.get();
		share(R.id.facebook);
		// With Facebook missing the share dialog closes; the test checks no toast for it, only
		// that nothing is started.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		share(R.id.twitter);
		assertEquals(editor.getString(R.string.twitterNotInstalled), ShadowToast.getTextOfLatestToast());
		share(R.id.instagram);
		assertEquals(editor.getString(R.string.instagramNotInstalled), ShadowToast.getTextOfLatestToast());
		// Neither missing app may cause any activity to start.
		assertNull(shadowOf(editor).getNextStartedActivity());

		for (String pkg : new String[] { "com.facebook.katana", "com.twitter.android", "com.instagram.android" })
			install(pkg);
		share(R.id.facebook);
		IntentForResult chooser = AppDriver.started(editor);
		// Request code 3 is the one BaseActivity documents as set before the share chooser.
		assertEquals(3, chooser.requestCode);
		assertSharedPicture(chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT), "com.facebook.katana");
		int dialogs = ShadowDialog.getShownDialogs().size();
		// Coming back from the chooser shows one more dialog.
		controller.pause().stop().restart().start().resume();
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
		ShadowDialog.getLatestDialog().dismiss();
		controller.pause().resume();
		// A later pause and resume adds no dialog, so one share triggers one dialog.
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
		assertTrue(!editor.isFinishing());

		share(R.id.twitter);
		assertSharedPicture(AppDriver.started(editor).intent.getParcelableExtra(Intent.EXTRA_INTENT),
				"com.twitter.android");
		share(R.id.instagram);
		// Instagram is sent a direct intent with no chooser, so it appears as a plain started
		// activity.
		assertSharedPicture(shadowOf(editor).getNextStartedActivity(), "com.instagram.android");
	}

	@Test
	public void cameraAndGalleryButtonsReplaceThePhotoAndRebuildTheText() throws Exception
	{
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		AppDriver.answerAsked(editor, R.id.EditorCameraButton, Manifest.permission.CAMERA,
				PERMISSION_GRANTED);
		IntentForResult capture = AppDriver.started(editor);
		assertEquals(0, capture.requestCode);
		Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test writes the camera's output file itself, red on the left, since nothing else
		// fills it here.
		AppDriver.photo(new File(output.getPath()), 300, 300, Color.RED, Color.GREEN, 0);
		// Editor is rebuilt while the camera is open, and its photo is moved: a new one starts unmoved.
		Bundle state = new Bundle();
		// Saving and restoring state rebuilds Editor as if the system had recreated it while the
		// camera was open.
		new Instrumentation().callActivityOnSaveInstanceState(editor, state);
		editor = Robolectric.buildActivity(Editor.class, editor.getIntent()).setup(state).get();
		View container = editor.findViewById(R.id.ImageTextContainer);
		click(R.id.swapImageTextButton);
		touch(container, ACTION_DOWN, 50, 50);
		touch(container, ACTION_MOVE, 70, 90);
		// The new photo must load from the same output file and start unmoved, despite the drag
		// just made on the rebuilt editor.
		editor.onActivityResult(0, RESULT_OK, null);
		assertPhoto(470, 470, Color.RED);

		AppDriver.answerAsked(editor, R.id.EditorGalleryButton, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				PERMISSION_GRANTED);
		IntentForResult pick = AppDriver.started(editor);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File photo = AppDriver.photo("replaced.jpg", 480, 640, 0);
		// Id 9 makes a content Uri whose data column holds the real path, which getPath reads
		// through the media provider.
		shadowOf(editor).receiveResult(pick.intent, RESULT_OK, AppDriver.picked(photo.getPath(), photo, 9));
		assertPhoto(272, 363, Color.BLUE);
		// A web image is refused and the photo stays.
		shadowOf(editor).receiveResult(pick.intent, RESULT_OK, AppDriver.picked("http://example.com/a.jpg",
				AppDriver.photo("web.jpg", 640, 480, 0), 10));
		// The data column holds a web address, so the editor refuses it and keeps the previous
		// photo.
		assertEquals(editor.getString(R.string.read_from_gallery_failed), ShadowToast.getTextOfLatestToast());
		assertPhoto(272, 363, Color.BLUE);
	}

	@Test
	public void photosAreSampledByTheSmallerRatioAndTurnedByTheirExifOrientation() throws Exception
	{
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// Traced with limits 272 wide, 470 high: 1500 by 1400 gives min(round(5.51), round(2.98))
		// = 3; 3000 by 2000 gives min(11, 4) = 4; 200 by 400 fits and stays 1.
		for (int[] size : new int[][] { { 200, 400, 1 }, { 1500, 1400, 3 }, { 3000, 2000, 4 } })
		{
			bounds.outWidth = size[0];
			bounds.outHeight = size[1];
			assertEquals(size[2], editor.calculateInSampleSize(bounds, 272, 470));
		}
		assertTrue(editor.isPowerOfTwo(1) && editor.isPowerOfTwo(4));
		assertFalse(editor.isPowerOfTwo(0) || editor.isPowerOfTwo(3));
		for (int[] exif : new int[][] { { ExifInterface.ORIENTATION_ROTATE_90, 90 },
				{ ExifInterface.ORIENTATION_ROTATE_180, 180 }, { ExifInterface.ORIENTATION_ROTATE_270, 270 },
				{ ExifInterface.ORIENTATION_FLIP_HORIZONTAL, 0 } })
			assertEquals(exif[1], editor.checkRotationAngle(
					AppDriver.photo("exif" + exif[0] + ".jpg", 8, 8, exif[0]).getPath()));
		// A missing file makes ExifInterface throw an IOException, which checkRotationAngle turns
		// into 0.
		assertEquals(0, editor.checkRotationAngle("/no/such/photo.jpg"));
	}

	@Test
	public void backToMainMenuNoStaysYesFinishesAndClearsTheFontStrip()
	{
		click(R.id.Editor);
		AppDriver.answerBack(editor, R.id.CancelButton);
		assertFalse(editor.isFinishing());
		AppDriver.answerBack(editor, R.id.OkButton);
		assertTrue(editor.isFinishing());
		// Leaving clears the font strip, so the next editor fills it afresh.
		assertEquals(0, ((ViewGroup) editor.findViewById(R.id.traka)).getChildCount());
	}

	@Test
	public void backFinishesWhenTheSaveInterstitialCloses()
	{
		CMSMain.interstitial = true;
		// With interstitials on, Yes must wait for the ad dialog to close before finishing.
		AppDriver.answerBackFinishingWhenTheInterstitialCloses(editor);
	}

	@Test
	public void adsFillTheNativeHoldersAndTheBannerOrHideIt() throws Exception
	{
		ViewGroup banner = editor.findViewById(R.id.bannerR);
		// With banner off, the banner holder is hidden.
		assertEquals(View.GONE, banner.getVisibility());
		CMSMain.nativeAds = new ArrayList<>(Collections.singletonList(new CMSAd("Best app", "Install", "")));
		CMSMain.banner = true;
		// The ad flags are read when the editor is built, so a new editor is opened after setting
		// them.
		editor = AppDriver.openEditor(AppDriver.photo("ads.jpg", 480, 640, 0));
		for (int holder : new int[] { R.id.native_ad_holder, R.id.native_ad_holder_fill })
		{
			ViewGroup ad = editor.findViewById(holder);
			assertEquals(1, ad.getChildCount());
			assertEquals("Best app",
					((TextView) ad.findViewById(R.id.native_ad_title)).getText().toString());
		}
		banner = editor.findViewById(R.id.bannerR);
		assertTrue(banner.isShown());
		assertEquals(1, banner.getChildCount());
		AppDriver.idle();
		// After idling, the font strip still holds three entries when ads are present.
		assertEquals(3, ((ViewGroup) editor.findViewById(R.id.traka)).getChildCount());
	}
}
