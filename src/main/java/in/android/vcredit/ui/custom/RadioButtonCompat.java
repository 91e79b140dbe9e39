/*
 * A radio button with up to four compound drawables, tinted with two colors: the primary for start
 * and top, the secondary for end and bottom. initAttributes loads the drawables and both colors
 * from the RadioButtonCompat styleable and attaches them through applyTints. setDrawableVisibility
 * later reuses the stored fields and colors to hide, show or detach them. On API 19 and below the
 * standard radio graphic is replaced with a transparent one.
 */
package in.android.vcredit.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.graphics.drawable.DrawableCompat;

import in.android.vcredit.R;

import static android.os.Build.VERSION.SDK_INT;
import static android.os.Build.VERSION_CODES.JELLY_BEAN_MR1;
import static android.os.Build.VERSION_CODES.KITKAT;
import static android.os.Build.VERSION_CODES.LOLLIPOP;

public class RadioButtonCompat extends AppCompatRadioButton {

    private Drawable startDrawable, endDrawable, topDrawable, bottomDrawable;
    /**
     * Colors of 0 mean unset. drawableVisibility starts at 0, equal to VISIBLE, because it is
     * never read from attributes.
     */
    private int primaryTintColor, secondaryTintColor, drawableVisibility;

    /**
     * No attributes are read, so no drawables or tints are set.
     */
    public RadioButtonCompat(Context context) {
        super(context);
    }

    public RadioButtonCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public RadioButtonCompat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    private void setDrawableAlpha(int alpha) {
        // mutate() keeps the alpha change from spreading to other users of the same drawable
        // state.
        for (Drawable drawable : new Drawable[]{startDrawable, topDrawable, endDrawable, bottomDrawable}) {
            if (drawable != null) drawable.mutate().setAlpha(alpha);
        }
    }

    /**
     * VISIBLE makes the drawables opaque and reapplies both tints, and INVISIBLE makes them fully
     * transparent, keeping their space.
     * GONE removes them from the view but keeps the fields. Other values skip the switch but are
     * still stored.
     */
    public void setDrawableVisibility(int visibility){
        
        switch (visibility){
            
            case VISIBLE:
                setDrawableAlpha(255);
                applyTints(primaryTintColor, secondaryTintColor);
                break;

            case INVISIBLE:
                setDrawableAlpha(0);
                applyTints(0, 0);
                break;
            
            case GONE:
                
                // INVISIBLE skipped tinting, so both tints are restored on the stored drawables
                // before they are detached. Alpha stays 0 until VISIBLE is set.
                if(drawableVisibility == INVISIBLE)
                    applyTints(primaryTintColor, secondaryTintColor);
                
                applyCompoundDrawables(null,null,null,null);
                break;
        }
        
        drawableVisibility = visibility;
    }

    void initAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Styleable indices: 3 start, 1 end, 0 bottom, 5 top, 4 the primary color and 2 the
            // secondary color.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RadioButtonCompat);

            // Below Lollipop, resource ids are resolved through AppCompatResources, and -1 leaves
            // a position null.
            if (SDK_INT >= LOLLIPOP) {
                startDrawable = a.getDrawable(3);
                endDrawable = a.getDrawable(1);
                bottomDrawable = a.getDrawable(0);
                topDrawable = a.getDrawable(5);
            } else {

                int startDrawableId = a.getResourceId(3,
                        -1);
                int endDrawableId = a.getResourceId(1, -1);
                int bottomDrawableId = a.getResourceId(0, -1);
                int topDrawableId = a.getResourceId(5, -1);

                if (startDrawableId != -1) startDrawable = AppCompatResources.getDrawable(context,
                        startDrawableId);
                if (endDrawableId != -1) endDrawable = AppCompatResources.getDrawable(context, endDrawableId);
                if (bottomDrawableId != -1) bottomDrawable = AppCompatResources.getDrawable(context,
                        bottomDrawableId);
                if (topDrawableId != -1) topDrawable = AppCompatResources.getDrawable(context, topDrawableId);

            }

                primaryTintColor = a.getColor(4, 0);
                secondaryTintColor = a.getColor(2, 0);

                applyTints(primaryTintColor, secondaryTintColor);

                setTextDirection(TEXT_DIRECTION_LOCALE);

                // The button graphic is set to the platform's transparent color, so no radio
                // circle is drawn.
                if(SDK_INT <= KITKAT) setButtonDrawable(android.R.color.transparent);

                a.recycle();

        }
    }

    private void applyCompoundDrawables(Drawable start, Drawable top, Drawable end, Drawable
            bottom) {
        // API 17 and later put the first argument at the start edge, which follows layout
        // direction; earlier versions use the left edge.
        if (SDK_INT >= JELLY_BEAN_MR1)
            setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
        else
            setCompoundDrawablesWithIntrinsicBounds(start, top, end, bottom);
    }

    private void applyTints(int primary, int secondary){

        // Both colors must be nonzero for any tinting: a red primary with a secondary of 0 leaves
        // all four drawables untinted. The drawables are reattached either way.
        if(primary != 0 && secondary != 0){

            tintDrawable(startDrawable, primary);
            tintDrawable(topDrawable, primary);
            tintDrawable(endDrawable, secondary);
            tintDrawable(bottomDrawable, secondary);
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
}
