/*
 * Draws divider lines between a RecyclerView's visible children, on top of their content and
 * without reserving any space for them. In a vertical list it draws a horizontal line under each
 * visible child except the last, starting insetDp in from the left padding. In a horizontal list
 * it draws a line at each child's right edge. configure sets the colour and inset and chooses
 * whether the line under the first child is skipped. These values are read on every draw pass.
 */
package in.android.vcredit.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import in.android.vcredit.util.ShareHelper;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * A single Paint is shared by all draw passes; its colour is Paint's default opaque black
     * until setColor or configure changes it.
     */
    private Paint paint = new Paint();
    private int orientation;
    private boolean skipFirst = false;
    private int insetDp;

    public DividerItemDecoration(Context context, int orientation) {
        paint.setStrokeWidth(ShareHelper.pxToDp(5,context));
        setOrientation(orientation);
        // The inset is kept in dp and converted to pixels with dpToPx on every draw, so changing
        // it through configure needs no further conversion.
        insetDp = 50;
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setOrientation(int orientation) {
        // Only RecyclerView.HORIZONTAL or RecyclerView.VERTICAL is accepted; anything else throws,
        // including when it is passed to the constructor.
        if (orientation != RecyclerView.HORIZONTAL && orientation != RecyclerView.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }

    public void drawVertical(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        // Stopping at childCount - 1 leaves no line after the last visible child; with zero or one
        // child nothing is drawn. Only children currently laid out are counted, not adapter items.
        for (int i = 0; i < childCount - 1; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin;
            // The line's end point sits one pixel right of its start, so it runs from the child's
            // right margin edge at the top padding down to the bottom padding.
            final int right = left + 1;
            c.drawLine(left, top, right, bottom, paint);
        }
    }

    public void drawHorizontal(Canvas c, RecyclerView parent) {
        // Lines start past the left padding plus the inset; for example, a padding of 16 and an
        // inset that dpToPx turns into 100 give lines from x = 116 to the right padding edge.
        final int left = parent.getPaddingLeft() + ShareHelper.dpToPx(insetDp,parent.getContext());
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount - 1; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final float top = child.getBottom() + params.bottomMargin;
            // Top equals bottom, so the line is horizontal at the child's bottom plus its bottom
            // margin.
            final float bottom = top;
            c.drawLine(left, top, right, bottom, paint);
        }
    }

    public void drawHorizontalSkipFirst(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft() + ShareHelper.dpToPx(insetDp,parent.getContext());
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        // Starting at index 1 skips the line under the first visible child, so with only two
        // children nothing is drawn.
        for (int i = 1; i < childCount - 1; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final float top = child.getBottom() + params.bottomMargin;
            final float bottom = top;
            c.drawLine(left, top, right, bottom, paint);
        }
    }

    /**
     * The new values apply from the next draw pass; nothing here asks the list to redraw.
     */
    public void configure(int dividerColor, int inset, boolean skipFirst) {
        paint.setColor(dividerColor);
        this.insetDp = inset;
        this.skipFirst = skipFirst;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // A VERTICAL list gets horizontal lines, so the draw method names describe the direction
        // of the lines rather than the direction of the list.
        if (orientation == RecyclerView.VERTICAL) {
            if(skipFirst)
                drawHorizontalSkipFirst(c, parent);
            else
                drawHorizontal(c, parent);
        } else {
            drawVertical(c, parent);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (orientation == RecyclerView.VERTICAL) {
            outRect.set(0, 0, 0, 0);
        } else {
            outRect.set(0, 0, 0, 0);
        }

    }
}
