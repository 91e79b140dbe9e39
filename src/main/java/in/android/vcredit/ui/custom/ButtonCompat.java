/*
 * A button that shows up to four compound drawables from its ButtonCompat styleable, tinted with
 * one optional color, and lets callers hide, show or detach them at run time. The
 * attribute-reading constructors load the drawables into fields, and setDrawableTint wraps, tints
 * and attaches them. Every later change goes back through the same fields and
 * applyCompoundDrawables. tintColor and drawableVisibility are shared state: setDrawableVisibility
 * and setEnabled both read them to decide whether to retint, and disabling the button tints the
 * drawables with the current text color.
 */
package in.android.vcredit.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.graphics.drawable.DrawableCompat;

import in.android.vcredit.R;

import static android.os.Build.VERSION.SDK_INT;
import static android.os.Build.VERSION_CODES.JELLY_BEAN_MR1;
import static android.os.Build.VERSION_CODES.LOLLIPOP;

public class ButtonCompat extends AppCompatButton {

    /**
     * Kept so tint and visibility changes can be reapplied; after a nonzero tint they hold the
     * wrapped copies. Each is null when its attribute is absent.
     */
    private Drawable startDrawable, endDrawable, topDrawable, bottomDrawable;
    /**
     * A tintColor of 0 means no tint, so a fully transparent color in the attribute also disables
     * tinting. drawableVisibility starts at 0, which equals View.VISIBLE.
     */
    private int tintColor, drawableVisibility;
    
    /**
     * No attributes are read, so no drawables are loaded and both int fields stay 0.
     */
    public ButtonCompat(Context context) {
        super(context);
    }

    public ButtonCompat(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs);
    }

    public ButtonCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initAttributes(context, attrs);
    }

    /**
     * With tintColor 0 the fields are left untouched and only reattached; the INVISIBLE path
     * relies on this to reattach without recoloring.
     */
    private void setDrawableTint(int tintColor) {
        if (tintColor != 0) {

            // The wrapped results are written back to the fields, so later tint and alpha calls
            // act on the same objects that are attached below.
            startDrawable = wrapForTint(startDrawable);
            topDrawable = wrapForTint(topDrawable);
            endDrawable = wrapForTint(endDrawable);
            bottomDrawable = wrapForTint(bottomDrawable);
            tintDrawable(startDrawable, tintColor);
            tintDrawable(topDrawable, tintColor);
            tintDrawable(endDrawable, tintColor);
            tintDrawable(bottomDrawable, tintColor);
        }

        applyCompoundDrawables(startDrawable, topDrawable, endDrawable, bottomDrawable);

    }

    private void tintDrawable(Drawable drawable, int color) {
        if (drawable != null) {
            drawable = drawable.mutate();
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable, color);
            DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
        }
    }

    private Drawable wrapForTint(Drawable drawable) {
        return drawable == null ? null : DrawableCompat.wrap(drawable.mutate());
    }

    /**
     * From API 17 the relative setter puts the first argument at the start edge, which follows
     * layout direction; older versions use the left edge. Each drawable's intrinsic size becomes
     * its bounds.
     */
    private void applyCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        if (SDK_INT >= JELLY_BEAN_MR1)
            setCompoundDrawablesRelativeWithIntrinsicBounds(left, top, right, bottom);
        else
            setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }

    void initAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Styleable indices: 2 start, 1 end, 0 bottom, 4 top and 3 the tint color.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ButtonCompat);

            // Below Lollipop, resource ids are resolved through AppCompatResources instead; -1
            // means the attribute is absent and leaves the field null.
            if (SDK_INT >= LOLLIPOP) {
                startDrawable = a.getDrawable(2);
                endDrawable = a.getDrawable(1);
                bottomDrawable = a.getDrawable(0);
                topDrawable = a.getDrawable(4);
            } else {

                int startDrawableId = a.getResourceId(2, -1);
                int endDrawableId = a.getResourceId(1, -1);
                int bottomDrawableId = a.getResourceId(0, -1);
                int topDrawableId = a.getResourceId(4, -1);

                if (startDrawableId != -1) startDrawable = AppCompatResources.getDrawable(context,
                        startDrawableId);
                if (endDrawableId != -1) endDrawable = AppCompatResources.getDrawable(context,
                        endDrawableId);
                if (bottomDrawableId != -1) bottomDrawable = AppCompatResources.getDrawable(context,
                        bottomDrawableId);
                if (topDrawableId != -1) topDrawable = AppCompatResources.getDrawable(context, topDrawableId);

            }

            tintColor = a.getColor(3, 0);

            // Tints when a color is set, then attaches the drawables. drawableVisibility is not
            // read from attributes, so it stays VISIBLE.
            setDrawableTint(tintColor);

            setTextDirection(TEXT_DIRECTION_LOCALE);

            a.recycle();

        }
    }

    private void setDrawableAlpha(int alpha) {
        // mutate() keeps the alpha change from reaching other users of the same drawable state.
        for (Drawable drawable : new Drawable[]{startDrawable, topDrawable, endDrawable, bottomDrawable}) {
            if (drawable != null) drawable.mutate().setAlpha(alpha);
        }
    }

    /**
     * INVISIBLE makes the drawables fully transparent, keeping their space, and VISIBLE makes them
     * opaque and reapplies tintColor. GONE removes them from the view but keeps the fields, so
     * VISIBLE can restore them. Other values are only stored.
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
                // before they are detached. Their alpha stays 0 until VISIBLE is set.
                if(drawableVisibility == INVISIBLE){
                    setDrawableTint(tintColor);
                }
                
                applyCompoundDrawables(null, null, null, null);
                break;

            default:
                break;
        }

        drawableVisibility = visibility;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Skipped when no tint is set or the drawables are GONE, because setDrawableTint would
        // reattach them. Example: with a red tint, setEnabled(false) recolors all four drawables
        // to getCurrentTextColor(), and setEnabled(true) brings red back.
        if(tintColor != 0 && drawableVisibility != GONE){

            if(enabled)
                setDrawableTint(tintColor);
            else
                setDrawableTint(getCurrentTextColor());
        }
    }
}
