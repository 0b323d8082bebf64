package dk.melnetix.lib.utils;

import android.util.Base64;

import dk.melnetix.R;
import dk.melnetix.lib.log.Log;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A simple collection of static methods for generating and dealing with InfoGalleri image URLs
 */
public class ImageUrlUtils {

    /**
     * The mode constants are sent as the m parameter.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static final String RESIZE_MODE_CROP_EDGES = "crop";
    public static final String RESIZE_MODE_BOUNDING_BOX = "bb";
    private static final String logTag = "ImageUrlUtils";

    /**
     * InfoGalleri image URL with all possible parameters for controlling resizing of the image
     *
     * @param url            The base image URL, excluding all of our special info
     * @param width          Width of the output image in pixels
     * @param height         Height of the output image in pixels
     * @param mode           Resize mode - see above constants
     * @param selectionX     X-coordinate of the selection
     * @param selectionY     Y-coordinate of the selection
     * @param selectionW     Width of the selection
     * @param selectionH     Height of the selection
     */
    public static String getResizedImageUrl(String url, int width, int height, String mode, int selectionX, int selectionY, int selectionW, int selectionH) {
        // The source URL goes through Base64.encode with NO_WRAP into u. mode is appended without
        // URL encoding, so it should be one of the constants above. The API key comes from the
        // imagesApiKey string resource.
        return "http://images.example/?m=" + mode + "&q=2"
                + "&u=" + new String(Base64.encode(url.getBytes(), Base64.NO_WRAP))
                + "&w=" + new Integer(width).toString()
                + "&h=" + new Integer(height).toString()
                + "&sx=" + new Integer(selectionX).toString()
                + "&sy=" + new Integer(selectionY).toString()
                + "&sw=" + new Integer(selectionW).toString()
                + "&sh=" + new Integer(selectionH).toString()
                + "&a=" + AppApplication.getAppContext().getString(R.string.imagesApiKey);
    }

    /**
     * Constructs an InfoGalleri-resized version of an image URL.
     *
     * @param url    URL of the unscaled image.
     * @param width  Width of the output image in pixels.
     * @param height Height of the output image in pixels.
     * @param mode   Resize mode - see above constants
     * @return The URL of the resized image.
     */
    public static URL getResizedImageUrl(URL url, int width, int height, String mode) {
        URL resized;
        try {
            // A MalformedURLException is rethrown unchecked, so callers get no checked exception.
            resized = new URL(getResizedImageUrl(url.toExternalForm(), width, height, mode));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new RuntimeException("Invalid URL generated in getResizedImageUrl. This should definitely never happen. But it just did. How about that ...");
        }
        return resized;
    }

    /**
     * Get URL to resized image w/o URL instance
     */
    public static String getResizedImageUrl(String url, int width, int height, String mode) {
        // Passes -1 for every selection value, the value all overloads without a selection use.
        String resizedUrl = getResizedImageUrl(url, width, height, mode, -1, -1, -1, -1);
        Log.d(logTag, "Returning URL of length " + resizedUrl.length());
        return resizedUrl;
    }

}
