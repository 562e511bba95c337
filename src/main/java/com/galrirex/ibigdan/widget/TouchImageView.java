/*
 * Shows one drawable through an image matrix that fit() rebuilds each time the drawable or the
 * view size changes, so a new image always starts fitted and centred. Pinch and drag gestures then
 * post scale and translate steps onto that same matrix. The pinch is clamped between the fitted
 * scale and MAX_SCALE times it. fitScale, set by fit(), is the reference for both the pinch limits
 * and the double-tap switch.
 */
package com.galrirex.ibigdan.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that fits its image, zooms with a pinch and pans with a drag. With
 * zoomToOriginalSize set, a double tap switches between the fitted and the original size.
 */
public class TouchImageView extends ImageView {

    /**
     * The largest zoom, as a multiple of the fitted scale rather than of the image's own size.
     */
    private static final float MAX_SCALE = 4f;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private boolean zoomToOriginalSize;
    /**
     * The matrix scale fit() produced; it stays 1 until the view has a size and a drawable.
     */
    private float fitScale = 1f;

    public TouchImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                // Clamps the step so the resulting scale stays within fitScale to fitScale*4. For
                // example, with fitScale 0.5 and the current scale 1.0 the step may range from 0.5
                // to 2. A detector factor of 3 becomes 2, leaving the scale at 2.
                float factor = Math.max(fitScale / scale, Math.min(detector.getScaleFactor(), fitScale * MAX_SCALE / scale));
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The distances are the finger's movement since the last event, so they are
                // negated to move the image with the finger. No bounds are applied, so the image
                // can be dragged off screen.
                matrix.postTranslate(-distanceX, -distanceY);
                setImageMatrix(matrix);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!zoomToOriginalSize)
                    return false;
                // A scale of exactly fitScale counts as fitted; 1 means one image pixel per view
                // pixel, centred on the tap.
                if (getScale() == fitScale)
                    zoomTo(1f, e.getX(), e.getY());
                else
                    fit();
                return true;
            }
        });
    }

    public void setZoomToOriginalSize(boolean zoomToOriginalSize) {
        this.zoomToOriginalSize = zoomToOriginalSize;
    }

    private float getScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        // Only the x scale is read, which matches the y scale because every step here scales both
        // axes equally.
        return values[Matrix.MSCALE_X];
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Before layout the size is 0 and fit() returns early, so this is where an image set
        // earlier first gets fitted.
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Both detectors see every event, and returning true keeps the view receiving the rest of
        // the gesture.
        return true;
    }

    private void zoomTo(float scale, float x, float y) {
        // The factor is relative because postScale multiplies the current scale.
        float factor = scale / getScale();
        matrix.postScale(factor, factor, x, y);
        setImageMatrix(matrix);
    }

    /** Scales the image to fit the view and centres it. */
    private void fit() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0)
            return;
        RectF image = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.setRectToRect(image, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        // Read back from the matrix, since setRectToRect chooses the smaller of the width and
        // height ratios.
        fitScale = getScale();
        setImageMatrix(matrix);
    }
}
