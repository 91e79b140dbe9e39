package in.android.vcredit.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class BitmapScaler {
    
    public enum ScaleMode {
        CROP,
        FIT
    }
    
    /**
     * The first decode reads only the image bounds into options and allocates no pixels. The
     * second decode then uses the computed sample size.
     */
    public static Bitmap decodeScaledBitmap(String filename, int requestWidth, int requestHeight, ScaleMode scaleMode) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);

        options.inJustDecodeBounds = false;
        // The decoder treats a sample size of 1 or less as 1, and rounds other values down to a
        // power of two. For example, a computed 5 decodes as 4.
        options.inSampleSize = BitmapScaler.calculateSampleSize(options.outWidth, options.outHeight, requestWidth, requestHeight, scaleMode);
        return BitmapFactory.decodeFile(filename, options);
    }

    /**
     * The request width and height must be greater than zero. Otherwise the integer division
     * throws. For example, a 4000x3000 image with an 800x800 request gives 4000/800 = 5 in FIT
     * mode, and 3000/800 = 3 in CROP mode.
     */
    public static int calculateSampleSize(int realWidth, int realHeight, int requestWidth, int requestHeight, ScaleMode scaleMode) {
        if (scaleMode == ScaleMode.FIT) {
            return (((float) realWidth / realHeight) > ((float) requestWidth / requestHeight)) ?
                    realWidth / requestWidth : realHeight / requestHeight;
        } else {
            return (((float) realWidth / realHeight) > ((float) requestWidth / requestHeight)) ?
                    realHeight / requestHeight : realWidth / requestWidth;
        }
    }

    /**
     * <p>Calculates the cropping rectangle</p>.
     * <p>If BitmapScaler.ScaleMode.CROP is given, the aspect ration of request width and height is guaranteed and
     * the image is cropped at the maximum.</p>
     * <p>If BitmapScaler.ScaleMode.FIT is given, the cropping is always (0, 0, realWidth, realHeight), e.g. only scaling the image</p>
     * @param realWidth real image width
     * @param realHeight real image height
     * @param requestWidth width which should be scaled/cropped to
     * @param requestHeight height which should be scaled/cropped to
     * @param scaleMode the scale mode
     * @return Rect by which the original image should be cropped
     */
    public static Rect calculateCropRect(int realWidth, int realHeight, int requestWidth, int requestHeight, ScaleMode scaleMode) {
        // For example, a 4000x3000 image with an 800x800 request in CROP mode gives scaledWidth
        // 3000 and a margin of 500, so the result is Rect(500, 0, 3500, 3000).
        if (scaleMode == ScaleMode.CROP) {
            if (((float) realWidth / realHeight) > ((float) requestWidth / requestHeight)) {
                // real image has a larger aspect ratio than the request
                // cut the width, centered horizontally
                int scaledWidth = (int) ((realHeight) * ((float) requestWidth / requestHeight));
                int marginHorizontal = (realWidth - scaledWidth) / 2;
                return new Rect(marginHorizontal, 0, scaledWidth + marginHorizontal, realHeight);
            } else {
                // real image has a smaller (or equal) aspect ratio than the request
                // cut the height, centered vertically
                int scaledHeight = (int) ((realWidth / ((float) requestWidth / requestHeight)));
                int marginVertical = (realHeight - scaledHeight) / 2;
                return new Rect(0, marginVertical, realWidth, scaledHeight + marginVertical);
            }
        } else {
            return new Rect(0, 0, realWidth, realHeight);
        }
    }
    
    /**
     * Always returns a new ARGB_8888 bitmap sized to the fit rect, and leaves the source bitmap
     * untouched. The filter flag smooths the image while it is scaled down.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int requestWidth, int requestHeight, ScaleMode scaleMode) {
        Rect cropRect = calculateCropRect(bitmap.getWidth(), bitmap.getHeight(), requestWidth, requestHeight, scaleMode);
        Rect fitRect = calculateFitRect(bitmap.getWidth(), bitmap.getHeight(), requestWidth, requestHeight, scaleMode);
        
        Bitmap scaledBitmap = Bitmap.createBitmap(fitRect.width(), fitRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaledBitmap);
        canvas.drawBitmap(bitmap,
                cropRect,
                fitRect,
                new Paint(Paint.FILTER_BITMAP_FLAG));
        
        return scaledBitmap;
    }

    /**
     * Returns the size that the scaled bitmap should have: in FIT mode the largest size within the
     * request that keeps the bitmap's aspect ratio, otherwise the request size.
     * @param bitmapWidth bitmap width
     * @param bitmapHeight bitmap height
     * @param requestWidth square width
     * @param requestHeight square height
     * @param scaleMode the scale mode
     * @return Rect with the target size
     */
    public static Rect calculateFitRect(int bitmapWidth, int bitmapHeight, int requestWidth, int requestHeight, ScaleMode scaleMode) {
        if (scaleMode == ScaleMode.FIT) {
            if ((float) bitmapWidth / bitmapHeight > ((float) requestWidth / requestHeight)) {
                // For example, a 4000x3000 bitmap with an 800x800 request in FIT mode becomes
                // 800x600.
                return new Rect(0, 0, requestWidth, (int) (requestWidth / ((float) bitmapWidth / bitmapHeight)));
            } else {
                return new Rect(0, 0, (int) (requestHeight * ((float) bitmapWidth / bitmapHeight)), requestHeight);
            }
        } else {
            return new Rect(0, 0, requestWidth, requestHeight);
        }
    }
}
