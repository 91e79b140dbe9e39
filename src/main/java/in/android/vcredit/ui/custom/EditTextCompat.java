/*
 * An editable text field with up to four compound drawables that can be tinted, hidden, detached
 * and tapped. initAttributes reads drawables and settings from the EditTextCompat styleable and
 * hands control to setDrawableVisibility, which tints and attaches them. onTouchEvent turns an
 * ACTION_DOWN on a drawable into a call on the wrapped listener from setOnDrawableClickListener.
 * It finds the drawable by translating the touch point into that drawable's 0-based bounds.
 * drawableVisibility is shared state: GONE detaches the drawables, stops touch handling and makes
 * the wrapper drop callbacks.
 */
package in.android.vcredit.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.textfield.TextInputEditText;

import in.android.vcredit.R;

import static android.os.Build.VERSION.SDK_INT;
import static android.os.Build.VERSION_CODES.JELLY_BEAN_MR1;
import static android.os.Build.VERSION_CODES.LOLLIPOP;

/**
 * A class that renders drawables on multiple positions of TextInputEditText and supports onClickListener.
 */
public class EditTextCompat extends TextInputEditText {

    private Drawable startDrawable, topDrawable, endDrawable, bottomDrawable;
    /**
     * A tintColor of 0 means no tint. drawableVisibility holds a View constant and defaults to
     * VISIBLE, both in the attribute and as the field's initial 0.
     */
    private int tintColor, drawableVisibility;

    /**
     * Listener for drawable click event
     */
    private OnDrawableClickListener clickListener;

    /**
     * Touch point for a click event
     */
    private int touchX, touchY;

    /**
     * Without attributes no drawables exist, so touch checks never hit.
     */
    public EditTextCompat(Context context) {
        super(context);
    }

    public EditTextCompat(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs);
    }

    public EditTextCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initAttributes(context, attrs);
    }

    private void tintDrawable(Drawable drawable, int color) {
        if (drawable != null) {
            drawable = drawable.mutate();
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable, color);
            DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A nonzero tint wraps each drawable and stores the wrapper back in its field before tinting,
     * so the attached objects carry the tint. Zero only reattaches the drawables unchanged.
     */
    private void setDrawableTint(int tintColor) {
        if (tintColor != 0) {
            if (startDrawable != null) startDrawable = DrawableCompat.wrap(startDrawable.mutate());
            if (topDrawable != null) topDrawable = DrawableCompat.wrap(topDrawable.mutate());
            if (endDrawable != null) endDrawable = DrawableCompat.wrap(endDrawable.mutate());
            if (bottomDrawable != null) bottomDrawable = DrawableCompat.wrap(bottomDrawable.mutate());

            tintDrawable(startDrawable, tintColor);
            tintDrawable(topDrawable, tintColor);
            tintDrawable(endDrawable, tintColor);
            tintDrawable(bottomDrawable, tintColor);
        }

        applyCompoundDrawables(startDrawable, topDrawable, endDrawable, bottomDrawable);

    }

    /**
     * Returns the left x of a drawable centered in the content area. Example: width 400, compound
     * paddings 20 and 20, drawable 40 wide: 20 + (400 - 20 - 20 - 40) / 2 = 180.
     */
    private int centeredLeft(Drawable drawable) {
        return getCompoundPaddingLeft() + (getWidth() - getCompoundPaddingLeft()
                - getCompoundPaddingRight() - drawable.getBounds().width()) / 2;
    }

    private void applyCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        if (SDK_INT >= JELLY_BEAN_MR1)
            setCompoundDrawablesRelativeWithIntrinsicBounds(left, top, right, bottom);
        else
            setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }

    void initAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Styleable indices: 2 start, 1 end, 0 bottom, 4 top, 3 the tint color and 5 the
            // visibility.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EditTextCompat);

            // Below Lollipop the ids are resolved through AppCompatResources; -1 marks an absent
            // attribute and leaves the field null.
            if (SDK_INT >= LOLLIPOP) {
                startDrawable = a.getDrawable(2);
                endDrawable = a.getDrawable(1);
                bottomDrawable = a.getDrawable(0);
                topDrawable = a.getDrawable(4);
            } else {
                int startDrawableId = a.getResourceId(2,
                        -1);
                int endDrawableId = a.getResourceId(1, -1);
                int bottomDrawableId = a.getResourceId(0
                        , -1);
                int topDrawableId = a.getResourceId(4, -1);

                if (startDrawableId != -1) startDrawable = AppCompatResources.getDrawable(context,
                        startDrawableId);
                if (endDrawableId != -1) endDrawable = AppCompatResources.getDrawable(context,endDrawableId);
                if (bottomDrawableId != -1) bottomDrawable = AppCompatResources.getDrawable(context,
                        bottomDrawableId);
                if (topDrawableId != -1) topDrawable = AppCompatResources.getDrawable(context,topDrawableId);
            }

            tintColor = a.getColor(3, 0);
            // The field is set before the call below. If the attribute is GONE, the GONE branch
            // therefore sees GONE rather than INVISIBLE, and the drawables are never attached.
            drawableVisibility = a.getInt(5,
                    View.VISIBLE);

            setDrawableVisibility(drawableVisibility);

            a.recycle();

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Only ACTION_DOWN is inspected, and only while the drawables are not GONE, a listener
        // exists and the view is enabled. Everything else goes to normal text handling.
        if (drawableVisibility != View.GONE && clickListener != null && isEnabled() && event
                .getAction() == MotionEvent.ACTION_DOWN) {

            touchX = (int) event.getX();
            touchY = (int) event.getY();

            // Checks run in the order bottom, top, start, end. The end drawable is tested when
            // the start check does not hit. Bounds from the WithIntrinsicBounds setters start
            // at 0,0.
            if (bottomDrawable != null && bottomDrawable.getBounds().contains(touchX - centeredLeft(bottomDrawable),
                    touchY - (getHeight() - getPaddingBottom() - bottomDrawable.getBounds().height()))) {

                // Bottom hit: the test above shifts the touch left by the centered x and up by the
                // drawable's top (height minus bottom padding minus its height). Example: height
                // 200, bottom padding 10, drawable 40 high, touch y 170: 170 - 150 = 20, inside
                // 0..40.
                clickListener.onDrawableClick(this, OnDrawableClickListener.DrawablePosition
                        .POSITION_BOTTOM);
                return true;
            } else if (topDrawable != null && topDrawable.getBounds().contains(touchX - centeredLeft(topDrawable),
                    touchY - getPaddingTop())) {

                // Top hit: the touch was shifted left by the centered x and up by the top padding
                // before the bounds test.
                clickListener.onDrawableClick(this, OnDrawableClickListener.DrawablePosition
                        .POSITION_TOP);
                return true;
            } else if (startDrawable != null) {

                Rect r = startDrawable.getBounds();
                // 13 dp converted to pixels and rounded; a density of 2 gives 26.
                int xOffset = (int) (13 * getResources().getDisplayMetrics().density + 0.5);

                // Widen the tappable area around the start drawable
                int tx = touchX, ty = touchY;
                // A miss is retried with the point moved xOffset toward the origin. Each axis
                // falls back to its raw value if the result is 0 or below, and y is capped at x.
                // Example with bounds 0,0,48,48 and offset 26: touch 60,30 becomes 34,4 and hits;
                // touch 80,30 becomes 54,4 and misses.
                if (!r.contains(touchX, touchY)) {
                    tx = touchX - xOffset;
                    ty = touchY - xOffset;
                    if (tx <= 0) tx = touchX;
                    if (ty <= 0) ty = touchY;
                    if (tx < ty) ty = tx;
                }

                if (r.contains(tx, ty) && clickListener != null) {

                    clickListener.onDrawableClick(this, OnDrawableClickListener.DrawablePosition
                            .POSITION_START);
                    // The event is rewritten to ACTION_CANCEL before it is consumed; the top and
                    // bottom branches return without doing so.
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    return true;
                }

            }
            if (endDrawable != null) {

                // The touch becomes a distance from the right edge: getWidth() minus x minus 13
                // raw pixels, with 13 added back if the result is 0 or less. Example: width 400,
                // bounds 0,0,48,48, touch 370,30 gives width 17 and ty 17, a hit; touch x 330
                // gives 57, a miss.
                Rect r = endDrawable.getBounds();
                int tx = touchX + 13, ty = touchY - 13;
                int width = getWidth() - tx;
                if (width <= 0) width += 13;
                if (ty <= 0) ty = touchY;

                if (r.contains(width, ty) && clickListener != null) {

                    clickListener.onDrawableClick(this, OnDrawableClickListener.DrawablePosition
                            .POSITION_END);
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    return true;
                }
            }
        }

        // Touches not claimed above, including all actions other than down, keep the default
        // editing behavior.
        return super.onTouchEvent(event);
    }

    private void setDrawableAlpha(int alpha) {
        for (Drawable drawable : new Drawable[]{startDrawable, topDrawable, endDrawable, bottomDrawable}) {
            if (drawable != null) drawable.mutate().setAlpha(alpha);
        }
    }

    /**
     * INVISIBLE makes the drawables fully transparent, keeping their space, and VISIBLE makes them
     * opaque and reapplies tintColor. GONE removes them from the view but keeps the fields. Other
     * values are only stored.
     */
    public void setDrawableVisibility(int visibility) {

        switch (visibility) {

            case View.INVISIBLE:
                setDrawableAlpha(0);
                setDrawableTint(0);
                break;

            case View.VISIBLE:
                setDrawableAlpha(255);
                setDrawableTint(tintColor);
                break;

            case View.GONE:

                // INVISIBLE skipped tinting, so the tint is restored on the stored drawables
                // before they are detached.
                if (drawableVisibility == INVISIBLE) {
                    setDrawableTint(tintColor);
                }

                applyCompoundDrawables(null, null, null, null);
                break;

            default:
                break;
        }

        drawableVisibility = visibility;
    }


    /**
     * The listener is wrapped so that taps are dropped while drawables are GONE, checked at tap
     * time. A null listener clears clickListener.
     */
    public void setOnDrawableClickListener(final OnDrawableClickListener listener) {
        if (listener == null) {
            this.clickListener = null;
            return;
        }

        this.clickListener = new OnDrawableClickListener() {
            @Override
            public void onDrawableClick(EditTextCompat editText, DrawablePosition position) {
                if(drawableVisibility != GONE){
                    
                    listener.onDrawableClick(editText, position);
                }
            }
        };
    }
    
    /**
     * Callback for taps on a compound drawable; position tells which of the four was hit.
     */
    public interface OnDrawableClickListener {

        enum DrawablePosition {
            POSITION_TOP, POSITION_END, POSITION_BOTTOM, POSITION_START
        }

        void onDrawableClick(EditTextCompat eText, DrawablePosition position);
    }
}
