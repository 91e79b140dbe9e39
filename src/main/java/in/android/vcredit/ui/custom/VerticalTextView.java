package in.android.vcredit.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view that draws its text rotated a quarter turn counter-clockwise, so that it
 * reads bottom to top. The measured width and height are swapped to fit the rotated text.
 */
public class VerticalTextView extends AppCompatTextView {

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // reused for every draw to avoid allocating
    private final Rect textBounds = new Rect();

    // hold measured dimensions, because we're swapping them
    private int measuredHeight;
    private int measuredWidth;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
        // Reports the unrotated height as the width and the unrotated width as the height, so the
        // turned text fits. For example, a 200x40 measure is reported as 40x200.
        setMeasuredDimension(measuredHeight, measuredWidth);
    }

    private String getPlainText() { return super.getText().toString(); }

    @Override
    protected void onDraw(Canvas canvas) {
        // The save is paired with the restore at the end, so the translate and rotate do not carry
        // over to later drawing on this canvas.
        canvas.save();

        // text will read bottom to top
            canvas.translate(measuredHeight, measuredWidth);
            // The origin is first moved to the bottom-right corner. After this rotation, canvas x
            // runs upward and negative canvas y runs leftward across the view.
            canvas.rotate(-90);

        TextPaint textPaint = getPaint();
        // Only the default colour of the list is used, so state-specific text colours are not
        // applied.
        textPaint.setColor(getTextColors().getDefaultColor());

        String plainText = getPlainText();

        textPaint.getTextBounds(plainText, 0, plainText.length(), textBounds);

        int x = getCompoundPaddingLeft();
        // This centres the glyphs across the view's width. For example, with an unrotated height
        // of 40 and a text bounds height of 20, y is -10 and the glyphs span about -30..-10,
        // leaving 10 on each side.
        int y = (textBounds.height() - measuredHeight) / 2;

        // x and y are reversed because we've reversed the canvas
        canvas.drawText(plainText, x, y, textPaint);
        canvas.restore();
    }
}
