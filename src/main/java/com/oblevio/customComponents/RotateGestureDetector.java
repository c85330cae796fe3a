package com.oblevio.customComponents;

import android.view.MotionEvent;

/**
 * Follows the line between the first two fingers and calls the listener each time that line
 * turns.
 */
public class RotateGestureDetector
{
	private final OnRotationGestureListener _Listener;
	private float _LineAngle;
	private float _Angle;
	// Set when a finger lifts: the next move starts a new line instead of turning the old one.
	private boolean _NewLine = true;

	public interface OnRotationGestureListener
	{
		boolean OnRotation(RotateGestureDetector rotationDetector);
	}

	public RotateGestureDetector(OnRotationGestureListener listener)
	{
		_Listener = listener;
	}

	/**
	 * The turn of the line since the last call, in degrees within -180..180; it is negative while
	 * the fingers turn clockwise on the screen.
	 */
	public float getAngle()
	{
		return _Angle;
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_POINTER_DOWN:
				_LineAngle = PictureImageView.rotation(event);
				_NewLine = false;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				_NewLine = true;
				break;
			case MotionEvent.ACTION_MOVE:
				if (event.getPointerCount() > 1)
				{
					float angle = PictureImageView.rotation(event);
					if (!_NewLine)
					{
						_Angle = (_LineAngle - angle + 540) % 360 - 180;
						_Listener.OnRotation(this);
					}
					_LineAngle = angle;
					_NewLine = false;
				}
				break;
		}
		return true;
	}
}
