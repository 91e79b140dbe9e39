/*
 * Draws one filled circle centred in width and height, with a radius an ObjectAnimator can drive
 * through setRadius; each new radius invalidates the drawable so it redraws.
 */
package in.android.vcredit.ui.anim;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.Keep;

public class RippleDrawable extends Drawable {

        private Paint paint = new Paint();
        private int radius;
        private int width;
        private int height;
        private View view;
        private Activity activity;
        private ObjectAnimator animator;

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {

            return 0;
        }

        @Override
        public void draw(Canvas canvas) {

            // Integer division centres on whole pixels: a width of 101 gives x = 50.
            canvas.drawCircle(width / 2, height / 2, radius, paint);
        }

        @Keep
        public void setRadius(int radius) {

            try {
                // Cancels the animation when the view is hidden or the activity is finishing, but
                // only when all three references are set; the new radius is still applied.
                if (view != null && activity != null && animator != null
                        && (!view.isShown() || activity.isFinishing())) {
                    animator.cancel();
                }
                this.radius = radius;
                invalidateSelf();
            } catch (Exception e) {}
        }
    }
