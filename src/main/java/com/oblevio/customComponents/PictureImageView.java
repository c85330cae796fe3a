/*
 * Draws editable multi-line text and lets the user move it by dragging, scale it by pinching and
 * turn it with a two-finger rotation. Touch events feed a ScaleGestureDetector and a
 * RotateGestureDetector, whose listeners update _ScaleFactor and _LastAngle, while one-finger
 * moves shift _PosX and _PosY. onDraw applies translate, then scale, then rotate, and draws an
 * optional outline pass under the fill pass. Alignment acts once: setAlignment stores a code, the
 * next onDraw repositions the text and resets the code to 0, and later drags build on that
 * position. The setters only store values, so changes appear on the next redraw.
 */
package com.oblevio.customComponents;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;

import com.calbetec.R;

public class PictureImageView extends View
{

	private String _Text;
	/**
	 * Translation applied before scaling and rotation; drags and alignment both write it.
	 */
	private float _PosX;
	private float _PosY;
	private int _Width;
	private int _Height;
	private Paint.Style _Style;
	private Typeface _Font;
	private int _Opacity;
	private int _Color;
	private float _Radius;
	private float _Xshadow;
	private float _Yshadow;
	Display _Display;
	private Rect _TextRect;
	private float _LastAngle = 0;
	private int _OutlineWidth;
	/**
	 * 1 = left, 2 = center, 3 = right, and 0 means already applied.
	 */
	private int _Alignment;

	private int _ColorOutline;
	private boolean _OutlineOn;
	private Paint.Style _StyleOutline;

	private float _LastTouchX;
	private float _LastTouchY;

	private static final int INVALID_POINTER_ID = -1;
	// The ‘active pointer’ is the one currently moving our object.
	private int _ActivePointerId = INVALID_POINTER_ID;

	/**
	 * Accumulated pinch scale, kept in the range 0.1 to 6.
	 */
	private float _ScaleFactor = 1.f;

	private ScaleGestureDetector _ScaleDetector;

	private RotateGestureDetector mRotateDetector;
	private RotateGestureDetector.OnRotationGestureListener _Listener;

	/**
	 * When true, onTouchEvent returns false so touches pass to views underneath.
	 */
	private boolean _NoTouch = false;

	Paint paint = new Paint();

	static final int NONE = 0;

	static final int DRAG = 1;

	static final int ZOOM = 2;

	/**
	 * DRAG is set on the first finger down; NONE is set on up, cancel, or when the active pointer
	 * lifts.
	 */
	int mode = NONE;

	/**
	 * Sets text, colour and style defaults. _Alignment starts at 2, so the first draw centers the
	 * text horizontally.
	 */
	public PictureImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		_ScaleDetector = new ScaleGestureDetector(context,
				new ScaleListener());

		mRotateDetector = new RotateGestureDetector(new RotateListener(
				_Listener));
		_TextRect = new Rect();
		_Text = context.getString(R.string.defoultText);
		_Color = context.getResources().getColor(R.color.font_color);
		_OutlineOn = false;
		_Style = Paint.Style.FILL;
		_StyleOutline = Paint.Style.STROKE;
		_OutlineWidth = 2;
		_Opacity = 255;
		_Xshadow = 0;
		_Yshadow = 0;
		_Radius = 0;
		_Alignment = 2;

		WindowManager wm = (WindowManager) this.getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		_Display = wm.getDefaultDisplay();
	}

	public PictureImageView(Context context, int width, int height,
                            DisplayMetrics displayMetrics) {
		// This runs first, so the scale and rotate detectors and the text defaults are set, as for
		// a view inflated from a layout.
		this(context, null, 0);

		// Width and height are fixed here and reported by onMeasure.
		_Width = width;
		_Height = height;

		// Screen diagonal in inches. For example, 1200 x 1920 px at 213 dpi gives 5.63 by 9.01
		// inches, a diagonal of about 10.6, so the tablet font size is used.
		float widthInches = displayMetrics.widthPixels
				/ displayMetrics.xdpi;
		float heightInches = displayMetrics.heightPixels
				/ displayMetrics.ydpi;

		// Calculate the size in inches using pythagorean theorem
		double diagonalInches = Math.sqrt(Math.pow(widthInches, 2)
				+ Math.pow(heightInches, 2));
		int Dimen;
		if (diagonalInches >= 7) { // Device is a 7" tablet
			Dimen = getResources()
					.getDimensionPixelSize(R.dimen.FontSizeForTablet);
		} else {
			Dimen = getResources().getDimensionPixelSize(R.dimen.FontSize);
		}

		paint.setTextSize(Dimen);
	}

	public PictureImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Both detectors see every event before the drag logic runs.
		if (!_NoTouch)
		{
			// Let the ScaleGestureDetector inspect all events.
			_ScaleDetector.onTouchEvent(ev);
			mRotateDetector.onTouchEvent(ev);

			final int action = ev.getAction();
			switch (action & MotionEvent.ACTION_MASK)
			{
				case MotionEvent.ACTION_DOWN:
				{
					mode = DRAG;
					// Down coordinates are truncated to whole pixels.
					final float x = (int) ev.getX();
					final float y = (int) ev.getY();

					// Remember where we started (for dragging)
					_LastTouchX = x;
					_LastTouchY = y;
					// Save the ID of this pointer (for dragging)
					_ActivePointerId = ev.getPointerId(0);
					break;
				}

				case MotionEvent.ACTION_UP:
				{
					_ActivePointerId = INVALID_POINTER_ID;
					mode = NONE;
					break;
				}

				case MotionEvent.ACTION_POINTER_UP:
				{
					// Reads the lifting pointer's index from the action bits; for example, the
					// second finger lifting gives index 1.
					final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					final int pointerId = ev.getPointerId(pointerIndex);
					// Only when the dragging finger lifts is the other finger (index 0 or 1) taken
					// as the new anchor.
					if (pointerId == _ActivePointerId)
					{
						// This was our active pointer going up. Choose a new
						// active pointer and adjust accordingly.
						final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
						_LastTouchX = ev.getX(newPointerIndex);
						_LastTouchY = ev.getY(newPointerIndex);
						_ActivePointerId = ev.getPointerId(newPointerIndex);
						mode = NONE;
					}
					break;
				}

				case MotionEvent.ACTION_MOVE:
				{
					// The drag adds the finger's movement to the position but skips it while a
					// pinch is in progress. The last touch point is still updated, so the text
					// does not jump when the pinch ends.
					if (mode == DRAG)
					{
						// Find the index of the active pointer and fetch its
						// position
						final int pointerIndex = ev
							.findPointerIndex(_ActivePointerId);
						final float x = ev.getX(pointerIndex);
						final float y = ev.getY(pointerIndex);

						if (!_ScaleDetector.isInProgress())
						{
							// Calculate the distance moved
							final float dx = x - _LastTouchX;
							final float dy = y - _LastTouchY;

							_PosX += dx;
							_PosY += dy;
						}
						// Remember this touch position for the next move event
						_LastTouchX = x;
						_LastTouchY = y;
					}
					else if (mode == ZOOM)
					{
						if (ev.getPointerCount() == 2) // For two finger
													// handling rotation we
													// need exactly two fingers,
													// no more, no less ...
						{
						}
					}
					break;
				}

				case MotionEvent.ACTION_CANCEL:
				{
					_ActivePointerId = INVALID_POINTER_ID;
					mode = NONE;
					break;
				}
			}
			// Every handled event triggers a redraw.
			invalidate();
			return true;
		}
		else
		{
			return false;
		}
	}

	@SuppressLint("DrawAllocation")
	@Override
	public void onDraw(Canvas canvas)

	{
		super.onDraw(canvas);
		canvas.save();
		paint.setColor(_Color);
		paint.setStyle(_Style);
		paint.setAlpha(_Opacity);
		paint.setTypeface(_Font);
		paint.setShadowLayer(_Radius, _Xshadow, _Yshadow, Color.BLACK);
		paint.setStrokeWidth(_OutlineWidth);

		// Measures the line with the most characters. Its bounds set the alignment width and the
		// rotation pivot.
		paint.getTextBounds(maxLine(), 0, maxLine().length(), _TextRect);

		// Alignment: 1 = left, 2 = center, 3 = right; applied once, then reset
		if (_Alignment == 1)
		{
			_PosX = 0;
			_PosY = 0;
			_Alignment = 0;
		}
		else if (_Alignment == 2)
		{
			// For example, _Width 1000 and a text width of 300 give _PosX 350, using integer
			// division.
			_PosX = (_Width / 2) - (_TextRect.width() / 2);
			_PosY = 0;
			_Alignment = 0;
		}
		else if (_Alignment == 3)
		{
			_PosX = _Width - _TextRect.width();
			_PosY = 0;
			_Alignment = 0;
		}

		canvas.translate(_PosX, _PosY);
		canvas.scale(_ScaleFactor, _ScaleFactor);
		// The rotation pivot is the center of the measured text rectangle, in scaled local
		// coordinates.
		canvas.rotate(_LastAngle, _TextRect.right / 2, _TextRect.bottom / 2);

		// The outline is drawn first so the fill pass paints over it.
		if (_OutlineOn)
		{
			paint.setStyle(_StyleOutline);
			paint.setColor(_ColorOutline);

			int x = 0;
			// The first baseline is half the gap between the display height and the view height,
			// minus the text top. For example, display 1920, view 1000 and top -40 give 500.
			int y = ((_Display.getHeight() - _Height) / 2) - _TextRect.top;

			for (String line : _Text.split("\n"))
			{
				canvas.drawText(line, x, y, paint);
				// ascent is negative, so each line moves down by |ascent| - descent + 20. For
				// example, ascent -40 and descent 10 move y down by 50.
				y -= paint.ascent() + paint.descent() - 20;
			}
		}
		// Restores the fill settings that the outline pass changed.
		paint.setColor(_Color);
		paint.setStyle(_Style);
		paint.setAlpha(_Opacity);
		paint.setTypeface(_Font);
		paint.setShadowLayer(_Radius, _Xshadow, _Yshadow, Color.BLACK);
		paint.setStrokeWidth(_OutlineWidth);

		int x = 0;
		int y = ((_Display.getHeight() - _Height) / 2) - _TextRect.top;

		for (String line : _Text.split("\n"))
		{
			canvas.drawText(line, x, y, paint);
			y -= paint.ascent() + paint.descent() - 20;
		}
		canvas.restore();
	}

	/**
	 * Longest line by character count. On a tie the first line wins, and empty text returns "".
	 */
	public String maxLine()
	{
		String max = "";
		for (String line : _Text.split("\n"))
		{
			if (line.length() > max.length())
			{
				max = line;
			}
		}
		return max;
	}

	/**
	 * Angle in degrees of the line from pointer 1 to pointer 0, computed with atan2. The event
	 * needs at least two pointers.
	 */
	public static float rotation(MotionEvent event)
	{
		double delta_x = (event.getX(0) - event.getX(1));
		double delta_y = (event.getY(0) - event.getY(1));
		double radians = Math.atan2(delta_y, delta_x);
		return (float) Math.toDegrees(radians);
	}

	@SuppressLint("FloatMath")
	public static float spacing(MotionEvent event)
	{
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Writes the midpoint of the first two pointers into point.
	 */
	public static void midPoint(PointF point, MotionEvent event)
	{
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Always reports the constructor size and ignores the parent's measure specs.
		setMeasuredDimension(_Width, _Height);
	}

	private class RotateListener extends RotateGestureDetector implements
			RotateGestureDetector.OnRotationGestureListener
	{

		public RotateListener(RotateGestureDetector.OnRotationGestureListener listener)
		{
			super(listener);
		}

		@Override
		public boolean OnRotation(RotateGestureDetector rotationDetector)
		{
			// Each rotation step subtracts the detector angle from _LastAngle, so the angle
			// accumulates across gestures.
			_LastAngle = _LastAngle - rotationDetector.getAngle();
			return false;
		}
	}

	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			_ScaleFactor *= detector.getScaleFactor();

			// Clamp example: 5 × 1.5 = 7.5 becomes 6.
			_ScaleFactor = Math.max(0.1f, Math.min(_ScaleFactor, 6.0f));
			return true;
		}
	}

	public void RemoveTouchListener()
	{
		_NoTouch = true;
	}

	public void EnableTouchListener()
	{
		_NoTouch = false;
	}

	public void setText(String t)
	{
		this._Text = t;
	}

	public void setFont(Typeface f, int typeface)
	{
		this._Font = Typeface.create(f, typeface);
	}

	public void setOutlineColor(int color)
	{
		this._ColorOutline = color;
	}

	public void setStyleOutline(Paint.Style o)
	{
		this._StyleOutline = o;
	}

	public boolean isOutlineOn()
	{
		return _OutlineOn;
	}

	public void setOutlineOn(boolean _OutlineOn)
	{
		this._OutlineOn = _OutlineOn;
	}

	public void setOutlineWidth(int o)
	{
		// A width of 0 is ignored and keeps the previous stroke width.
		if (o != 0)
			this._OutlineWidth = o;
	}

	public void setColor(int c)
	{
		this._Color = c;
	}

	public void setStyle(int p)
	{
		// Only 0 (fill) and 1 (stroke) are recognized; any other value leaves the style unchanged.
		if (p == 0)
		{
			this._Style = Paint.Style.FILL;
		}
		else if (p == 1)
		{
			this._Style = Paint.Style.STROKE;
		}
	}

	public void setOpacity(int s)
	{
		this._Opacity = s;
	}

	/**
	 * Shadow radius and offsets are applied in onDraw, with black as the shadow colour.
	 */
	public void setShadow(int r, int x, int y)
	{
		this._Radius = r;
		this._Xshadow = x;
		this._Yshadow = y;
	}

	public void setAlignment(int a)
	{
		// The code takes effect once, on the next onDraw, which then resets it to 0.
		this._Alignment = a;
	}

}
