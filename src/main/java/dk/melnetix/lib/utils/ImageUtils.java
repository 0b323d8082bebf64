package dk.melnetix.lib.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import dk.melnetix.lib.log.Log;

/**
 * Collection of directly useable static image helper methods
 */
public class ImageUtils {

    public static final int MODE_CROP = 1;
    public static final int MODE_BOUNDING_BOX = 2;
    private static final String logTag = "ImageUtils";

    /**
     * Resizes an image by using cropping and scaling, to create a bitmap that fits exactly in the dimensions given
     *
     * @param src          Source image to resize
     * @param targetWidth  Width of the destination image
     * @param targetHeight Height of the destination image
     * @param mode         One of the MODE_x constants; currently not used
     * @return A resized bitmap instance
     */
    @SuppressWarnings("UnusedDeclaration")
    public static Bitmap resize(Bitmap src, int targetWidth, int targetHeight, int mode) {
        // Scales until the target is covered, then trims the overflow equally from both sides.
        // Example: a 400x200 source to 100x100 gives scaleX 0.25 and scaleY 0.5. Scale 0.5 gives
        // 200x100, and the crop keeps x 50 to 150. mode is ignored.
        Bitmap dst;
        Matrix resizeMatrix = new Matrix();
        float scaleX = (float) targetWidth / src.getWidth();
        float scaleY = (float) targetHeight / src.getHeight();
        // Using max rather than min makes both sides at least the target, so only cropping
        // remains.
        float scale = Math.max(scaleX, scaleY);
        resizeMatrix.postScale(scale, scale);
        dst = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), resizeMatrix, false);
        Log.d(logTag, "Created scaled (but probably too big) bitmap of size " + dst.getWidth() + "x" + dst.getHeight());
        if (dst.getWidth() > targetWidth) {
            int extraPixelCount = dst.getWidth() - targetWidth;
            Log.d(logTag, "Need to crop " + extraPixelCount + " pixes horizontally");
            // With an odd excess, integer division puts the extra pixel on the right: 3 extra
            // starts at x 1.
            dst = Bitmap.createBitmap(dst, extraPixelCount / 2, 0, targetWidth, dst.getHeight(), null, false);
        }
        if (dst.getHeight() > targetHeight) {
            int extraPixelCount = dst.getHeight() - targetHeight;
            Log.d(logTag, "Need to crop " + extraPixelCount + " pixels vertically");
            dst = Bitmap.createBitmap(dst, 0, extraPixelCount / 2, dst.getWidth(), targetHeight, null, false);
        }
        System.gc();
        return dst;
    }

}
