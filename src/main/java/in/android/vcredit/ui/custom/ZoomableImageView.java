/*
 * Image view that fits a bitmap to its size and lets the user pinch-zoom between minZoom and
 * maxZoom and drag the zoomed image, all by editing one Matrix. onMeasure resets the matrix to a
 * centred fit and derives the letterbox offsets, the fitted content size and the pan limits. The
 * touch listener passes each event to the ScaleGestureDetector first. It then pans with the finger
 * and clamps the translation to between -maxPan and 0. ScaleListener multiplies currentZoom,
 * recomputes the pan limits and scales about the pinch focus or the view centre. setImageBitmap
 * must supply the bitmap size before measuring, since onMeasure divides by it.
 */
package in.android.vcredit.ui.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class ZoomableImageView extends AppCompatImageView {
    /**
     * View size taken from the last measure specs.
     */
    float viewWidth;
    float viewHeight;
    /**
     * Bitmap pixel size, or 0 after a null bitmap.
     */
    float bitmapWidth;
    float bitmapHeight;
    Matrix imageMatrix = new Matrix();
    /**
     * Scratch array for the matrix's nine entries, read mainly for the translation.
     */
    float[] matrixValues;
    /**
     * Letterbox margin on each side at the fit scale; for a 1000x800 view and a 500x500 bitmap,
     * the scale is min(2, 1.6) = 1.6, so offsetX = (1000 - 800) / 2 = 100 and offsetY = 0.
     */
    float offsetX;
    float offsetY;
    /**
     * How far the translation may go below zero at the current zoom; with the example above at
     * zoom 2, maxPanX = 2000 - 1000 - 400 = 600 and maxPanY = 1600 - 800 - 0 = 800.
     */
    float maxPanX, maxPanY;
    /**
     * Size of the fitted image at zoom 1, e.g. 800x800 in the example above.
     */
    float contentWidth, contentHeight;

    /**
     * 0 when no gesture is active, 1 for a one-finger drag, and 2 once a second finger or a scale
     * gesture starts.
     */
    int touchMode = 0;
    PointF lastTouchPoint = new PointF();
    PointF startTouchPoint = new PointF();
    ScaleGestureDetector scaleDetector;
    float minZoom = 1.0f;
    float maxZoom = 4.0f;
    /**
     * Zoom relative to the fitted size; onMeasure resets it to 1.
     */
    float currentZoom = 1.0f;


    public ZoomableImageView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        // Being clickable lets the tap detection in ACTION_UP reach performClick.
        super.setClickable(true);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        imageMatrix.setTranslate(1f, 1f);
        matrixValues = new float[9];
        setImageMatrix(imageMatrix);
        // MATRIX scale type makes the view draw through imageMatrix instead of applying its own
        // fitting.
        setScaleType(ScaleType.MATRIX);

        setOnTouchListener(new OnTouchListener() {


            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // The detector runs first so that onScaleBegin can set touchMode to 2 before the
                // switch below reads it.
                scaleDetector.onTouchEvent(event);

                imageMatrix.getValues(matrixValues);
                float x = matrixValues[Matrix.MTRANS_X];
                float y = matrixValues[Matrix.MTRANS_Y];
                // getX and getY without an index read the first pointer, so panning follows that
                // finger even during a pinch.
                PointF currentTouchPoint = new PointF(event.getX(), event.getY());

                switch (event.getActionMasked()) {

                    case MotionEvent.ACTION_DOWN:
                        lastTouchPoint.set(event.getX(), event.getY());
                        startTouchPoint.set(lastTouchPoint);
                        touchMode = 1;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // pan while zooming, or while dragging a zoomed-in image
                        if (touchMode == 2 || touchMode == 1 && currentZoom > minZoom)
                        {
                            float deltaX = currentTouchPoint.x - lastTouchPoint.x;
                            float deltaY = currentTouchPoint.y - lastTouchPoint.y;
                            float finalX = x + deltaX;
                            float finalY = y + deltaY;
                            float width = Math.round(contentWidth * currentZoom);
                            float height = Math.round(contentHeight * currentZoom);


                            // When the zoomed content is narrower than the view, horizontal
                            // movement is dropped and only y is clamped to between -maxPanY and 0.
                            if(width < viewWidth)
                            {
                                deltaX = 0;
                                if(finalY > 0)
                                {
                                    // Moving by -y puts the translation exactly at 0.
                                    deltaY = -y;
                                }
                                else if(finalY < -maxPanY)
                                {
                                    // Lands the translation exactly at -maxPanY; for y = -500 and
                                    // maxPanY = 800, a drag to -900 gets deltaY = -300, ending at
                                    // -800.
                                    deltaY = -(y + maxPanY);
                                }
                            }

                            else if(height < viewHeight)
                            {
                                // Here only the height is short, so vertical movement is dropped
                                // and x is clamped the same way.
                                deltaY = 0;
                                if(finalX > 0)
                                {
                                    deltaX = -x;
                                }
                                else if(finalX < -maxPanX)
                                {
                                    deltaX = -(x + maxPanX);
                                }
                            }

                            else
                            {
                                // Both dimensions overflow the view, so each axis is clamped on
                                // its own.
                                if(finalX > 0)
                                {
                                    deltaX = -x;
                                }
                                else if(finalX < -maxPanX)
                                {
                                    deltaX = -(x + maxPanX);
                                }

                                if(finalY > 0)
                                {
                                    deltaY = -y;
                                }
                                else if(finalY < -maxPanY)
                                {
                                    deltaY = -(y + maxPanY);
                                }
                            }

                            imageMatrix.postTranslate(deltaX, deltaY);
                            // The anchor advances only when a pan is applied, so movement made
                            // while panning is not allowed is never replayed later.
                            lastTouchPoint.set(currentTouchPoint.x, currentTouchPoint.y);
                        }
                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:
                        // The anchor resets to the first pointer's position so that the second
                        // finger's arrival causes no jump.
                        lastTouchPoint.set(event.getX(), event.getY());
                        startTouchPoint.set(lastTouchPoint);
                        touchMode = 2;
                        break;

                    case MotionEvent.ACTION_UP:
                        touchMode = 0;
                        // A release within 3 px of the press on both axes counts as a tap and
                        // calls performClick.
                        int xDiff = (int)Math.abs(currentTouchPoint.x - startTouchPoint.x);
                        int yDiff = (int)Math.abs(currentTouchPoint.y - startTouchPoint.y);

                        if (xDiff < 3 && yDiff < 3)
                        {
                            performClick();
                        }
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        // Lifting one of two fingers stops panning; the remaining finger does not
                        // pan again until a new ACTION_DOWN.
                        touchMode = 0;
                        break;
                }

                // The matrix is reapplied and the view redrawn after every event; returning true
                // consumes all touches.
                setImageMatrix(imageMatrix);
                invalidate();
                return true;
            }
        });

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The spec sizes are used rather than the measured size.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        float scaleX = viewWidth / bitmapWidth;
        float scaleY = viewHeight / bitmapHeight;
        // Taking the smaller ratio keeps the whole bitmap visible.
        float scale = Math.min(scaleX, scaleY);

        imageMatrix.setScale(scale, scale);
        setImageMatrix(imageMatrix);
        // Every measure pass discards the zoom and the pan, returning to the centred fit.
        currentZoom = 1.0f;
        offsetY = (viewHeight - (scale * bitmapHeight));
        offsetX = (viewWidth - (scale * bitmapWidth));
        offsetY = offsetY / 2;
        offsetX = offsetX / 2;
        imageMatrix.postTranslate(offsetX, offsetY);
        contentWidth = viewWidth - (2 * offsetX);
        contentHeight = viewHeight - (2 * offsetY);
        // At zoom 1 these come out as minus twice the offsets, e.g. maxPanX = -200 for offsetX =
        // 100.
        maxPanX = (viewWidth * currentZoom) - viewWidth - (2 * offsetX * currentZoom);
        maxPanY = (viewHeight * currentZoom) - viewHeight - (2 * offsetY * currentZoom);
        setImageMatrix(imageMatrix);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        if(bitmap == null)
        {
            bitmapWidth = 0f;
            bitmapHeight = 0f;
        }
        else
        {
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
        }
    }

    public void setMaxZoom(float maxZoom)
    {
        // No check against minZoom is made; the new limit is first applied at the next onScale.
        this.maxZoom = maxZoom;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            touchMode = 2;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            // The ratio of the current span to the previous one, so zoom accumulates
            // multiplicatively across events.
            float scaleFactor = detector.getScaleFactor();
            float oldCurrentZoom = currentZoom;
            currentZoom *= scaleFactor;

            if (currentZoom > maxZoom)
            {
                currentZoom = maxZoom;
                // The factor is recomputed so that the matrix ends exactly at the limit; from 3.5
                // with a factor of 1.25, zoom would reach 4.375, so it is held at 4 and the factor
                // becomes 4 / 3.5 ≈ 1.143.
                scaleFactor = maxZoom / oldCurrentZoom;

            }
            else if (currentZoom < minZoom)
            {
                currentZoom = minZoom;
                scaleFactor = minZoom / oldCurrentZoom;
            }

            // The pan limits follow the new zoom before any clamping below uses them.
            maxPanX = (viewWidth * currentZoom) - viewWidth - (2 * offsetX * currentZoom);
            maxPanY = (viewHeight * currentZoom) - viewHeight - (2 * offsetY * currentZoom);

            // When the zoomed content exceeds the view in both directions, scaling happens about
            // the pinch focus.
            if (!(contentWidth * currentZoom <= viewWidth) && !(contentHeight * currentZoom <= viewHeight))
            {
                imageMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
                imageMatrix.getValues(matrixValues);
                float x = matrixValues[Matrix.MTRANS_X];
                float y = matrixValues[Matrix.MTRANS_Y];

                // The translation is clamped back to between -maxPan and 0 only when shrinking.
                if(scaleFactor < 1)
                {
                    if (x < -maxPanX)
                        imageMatrix.postTranslate(-(x + maxPanX), 0);

                    else if (x > 0)
                        imageMatrix.postTranslate(-x, 0);

                    if (y < -maxPanY)
                        imageMatrix.postTranslate(0, -(y + maxPanY));

                    else if (y > 0)
                        imageMatrix.postTranslate(0, -y);
                }
            }

            //Scale image about the middle if the zoomed image does not exceed the view in both directions
            else
            {
                // Otherwise scaling happens about the view centre.
                imageMatrix.postScale(scaleFactor, scaleFactor, viewWidth / 2, viewHeight / 2);
                if(scaleFactor < 1)
                {
                    imageMatrix.getValues(matrixValues);
                    float x = matrixValues[Matrix.MTRANS_X];
                    float y = matrixValues[Matrix.MTRANS_Y];

                    if(scaleFactor < 1)
                    {
                        // If the zoomed content is narrower than the view, only y is clamped;
                        // otherwise x is clamped and y is left alone.
                        float width = Math.round(contentWidth * currentZoom);

                        if (width < viewWidth)
                        {
                            if (y < -maxPanY)
                                imageMatrix.postTranslate(0, -(y + maxPanY));

                            else if (y > 0)
                                imageMatrix.postTranslate(0, -y);
                        }

                        else if (x < -maxPanX)
                            imageMatrix.postTranslate(-(x + maxPanX), 0);

                        else if (x > 0)
                            imageMatrix.postTranslate(-x, 0);
                    }
                }
            }
            // Returning true makes the detector measure the next factor against this span.
            return true;
        }
    }
}
