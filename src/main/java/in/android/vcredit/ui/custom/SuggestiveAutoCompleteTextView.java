/*
 * An auto-complete field whose text length never blocks filtering, with up to four compound
 * drawables that share one tint and one visibility setting. initAttributes reads the drawables,
 * tint and visibility from the AutoCompleteTextViewCompat styleable. It then passes the visibility
 * to setDrawableVisibility, which sets alpha, tints, and attaches or detaches the drawables. Later
 * calls to setDrawableVisibility reuse the stored fields and tint.
 */
package in.android.vcredit.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.graphics.drawable.DrawableCompat;

import in.android.vcredit.R;

import static android.os.Build.VERSION.SDK_INT;
import static android.os.Build.VERSION_CODES.JELLY_BEAN_MR1;
import static android.os.Build.VERSION_CODES.LOLLIPOP;

/*
*
* Custom View for Autocomplete Textview, to always show the dropdown of possible suggestions.
*/
public class SuggestiveAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    private Drawable startDrawable, endDrawable, topDrawable, bottomDrawable;
    /**
     * A tintColor of 0 means no tint. drawableVisibility holds a View visibility constant and is 0
     * (VISIBLE) before any attributes are read.
     */
    private int tintColor, drawableVisibility;

    /**
     * No attributes are read, so no drawables exist and only the filtering change applies.
     */
    public SuggestiveAutoCompleteTextView(Context context) {
        super(context);
    }
    
    public SuggestiveAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs);
    }

    public SuggestiveAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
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
     * A zero color skips tinting and only reattaches the stored drawables.
     */
    private void setDrawableTint(int tintColor) {
        if (tintColor != 0) {

            tintDrawable(startDrawable, tintColor);
            tintDrawable(topDrawable, tintColor);
            tintDrawable(endDrawable, tintColor);
            tintDrawable(bottomDrawable, tintColor);
        }

        applyCompoundDrawables(startDrawable, topDrawable, endDrawable, bottomDrawable);

    }

    /**
     * From API 17 the relative setter puts the first argument at the layout's start edge; older
     * versions use the left edge. Intrinsic sizes become the bounds.
     */
    private void applyCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        if (SDK_INT >= JELLY_BEAN_MR1)
            setCompoundDrawablesRelativeWithIntrinsicBounds(left, top, right, bottom);
        else
            setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }

    void initAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Styleable indices: 2 start, 1 end, 0 bottom, 4 top, 3 the tint color and 5 the
            // visibility, which defaults to VISIBLE.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable
                    .AutoCompleteTextViewCompat);

            // Below Lollipop the ids go through AppCompatResources; -1 means absent and leaves the
            // field null.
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

                if (startDrawableId != -1) startDrawable = AppCompatResources.getDrawable(context, startDrawableId);
                if (endDrawableId != -1) endDrawable = AppCompatResources.getDrawable(context,endDrawableId);
                if (bottomDrawableId != -1) bottomDrawable = AppCompatResources.getDrawable(context, bottomDrawableId);
                if (topDrawableId != -1) topDrawable = AppCompatResources.getDrawable(context,topDrawableId);
            }

            tintColor = a.getColor(3, 0);
            drawableVisibility = a.getInt(5,
                    View.VISIBLE);

            // The field already holds the attribute value, so a GONE attribute makes the INVISIBLE
            // check in the GONE branch fail and the drawables are never attached. An INVISIBLE
            // attribute attaches them untinted at alpha 0.
            setDrawableVisibility(drawableVisibility);

            a.recycle();

        }
    }

    private void setDrawableAlpha(int alpha) {
        // Alpha is set on mutated drawables so that shared drawable state is not changed.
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

                // INVISIBLE skipped the tint, so it is restored on the stored drawables before
                // they are detached.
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
     * AutoCompleteTextView normally filters only once the text reaches its threshold. Returning
     * true lets text of any length, including empty text, trigger filtering.
     */
    @Override
    public boolean enoughToFilter() {
        return true;
    }
}
