/*
 * Draws a white background shape for a bottom navigation bar whose top edge has a rounded notch,
 * cut down to the bottom, in its right third. onSizeChanged rebuilds the path from the new size.
 * onDraw paints it twice: first a stroked outline in the shadow color, then a white fill, both
 * with the drop shadow set up in init.
 */
package in.android.vcredit.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import in.android.vcredit.R;

public class CurvedBottomNavigationView extends BottomNavigationView {

    private Path path;
    private Paint paint;
    private int topY, viewWidth, viewHeight;
    /**
     * Anchor and control points of the two cubic curves; the same objects are reused on every
     * resize.
     */
    private Point leftCorner = new Point(), leftBottom = new Point(), leftControl1 = new Point(),
            leftControl2 = new Point(), rightBottom = new Point(), rightCorner = new Point(),
            rightControl1 = new Point(), rightControl2 = new Point();

    public CurvedBottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CurvedBottomNavigationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        path = new Path();
        paint = new Paint();
        paint.setStyle(Style.FILL);
        // The shadow has a 10 px radius and is offset 5 px right and 5 px down; it applies to
        // every draw with this paint.
        paint.setShadowLayer(10, 5, 5, ContextCompat.getColor(getContext(), R.color.shadow_lighter));
        // A transparent background leaves only the painted path visible.
        setBackgroundColor(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setColor(ContextCompat.getColor(getContext(), R.color.shadow));
        // The stroke is topY (10 px) wide and centered on the path, so along the top edge it spans
        // y=5 to y=15.
        paint.setStrokeWidth(topY);
        paint.setStyle(Style.STROKE);
        canvas.drawPath(path, paint);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.white));
        paint.setStyle(Style.FILL);
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        topY = 10;
        viewWidth = getWidth();
        viewHeight = h;

        // Example for a width of 900: the notch starts at x=600, drops to the bottom at 700, runs
        // flat to 800 and climbs back to the top edge at 900.
        leftCorner.set(viewWidth * 2 / 3, topY);
        leftBottom.set(viewWidth * 7 / 9, viewHeight);
        rightBottom.set(viewWidth * 8 / 9, viewHeight);
        rightCorner.set(viewWidth, topY);

        // Control offsets are raw pixels. For width 900 they sit at x=685, 598, 902 and 815, which
        // round the shoulders of the notch.
        leftControl1.set(leftCorner.x + 85, topY);
        leftControl2.set(leftBottom.x - 102, viewHeight);
        rightControl1.set(rightBottom.x + 102, viewHeight);
        rightControl2.set(rightCorner.x - 85, topY);

        path.reset();
        path.moveTo(0, topY);
        path.lineTo(leftCorner.x, leftCorner.y);
        path.cubicTo(leftControl1.x, leftControl1.y, leftControl2.x, leftControl2.y, leftBottom.x,
                leftBottom.y);
        path.lineTo(rightBottom.x, rightBottom.y);
        path.cubicTo(rightControl1.x, rightControl1.y, rightControl2.x, rightControl2.y,
                rightCorner.x, rightCorner.y);
        path.lineTo(viewWidth, topY);
        path.lineTo(viewWidth, viewHeight);
        path.lineTo(0, viewHeight);
        path.close();

    }
}
