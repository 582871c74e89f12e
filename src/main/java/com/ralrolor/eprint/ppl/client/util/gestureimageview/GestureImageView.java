package com.ralrolor.eprint.ppl.client.util.gestureimageview;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose image zooms with a pinch and moves with a drag. It starts from the image as
 * its scale type lays it out, and zooms from there up to MAX_SCALE times, never below it.
 */
public class GestureImageView extends ImageView {

	private static final float MAX_SCALE = 5f;

	private final ScaleGestureDetector mScaleDetector;
	private final Matrix mMatrix = new Matrix();
	private float mScale = 1f;
	private float mLastX;
	private float mLastY;

	public GestureImageView(Context context) {
		super(context);

		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = Math.max(1f / mScale, Math.min(detector.getScaleFactor(), MAX_SCALE / mScale));
				mScale *= factor;
				mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				setImageMatrix(mMatrix);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The first touch takes over the layout of the scale type, so zooming starts from it.
		if (getScaleType() != ScaleType.MATRIX) {
			mMatrix.set(getImageMatrix());
			setScaleType(ScaleType.MATRIX);
			setImageMatrix(mMatrix);
		}

		mScaleDetector.onTouchEvent(event);

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mLastX = event.getX();
				mLastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// The drag goes on with the finger that stays down.
				int index = (event.getActionIndex() == 0) ? 1 : 0;
				mLastX = event.getX(index);
				mLastY = event.getY(index);
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
					mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
					setImageMatrix(mMatrix);
				}
				mLastX = event.getX();
				mLastY = event.getY();
				break;
			default:
				break;
		}
		return true;
	}
}
