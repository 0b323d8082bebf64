package dk.melnetix.lib.utils;

import android.content.Context;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

/**
 * A collection of static UI helper methods (e.g. for querying screen size, converting dp to px, etc)
 */
public class UIUtils {

    /**
     * -1 means not yet read. After the first read the value is cached, so later size or rotation
     * changes are not seen.
     */
    private static int screenWidth = -1;
    private static int screenHeight = -1;

    /**
     * Converts dp (device independent pixels) to physical pixels
     *
     * @param dip Number of pixels, relative to MDPI dpi
     * @return The corresponding device physical pixel count
     */
    public static int dipToPx(int dip) {
        // applyDimension returns a float that the cast truncates, e.g. 3 dp at density 1.5 gives
        // 4.5, then 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, AppApplication.getAppContext().getResources().getDisplayMetrics());
    }

    /**
     * @return Convenient method for getting the screen width. Caches the width for future use.
     */
    public static int getScreenWidth() {
        if (screenWidth < 0) {
            WindowManager wm = (WindowManager) AppApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            screenWidth = display.getWidth();
        }
        return screenWidth;
    }

    /**
     * @return Convenient method for getting the screen height. Caches the height for future use.
     */
    public static int getScreenHeight() {
        if (screenHeight < 0) {
            WindowManager wm = (WindowManager) AppApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            screenHeight = display.getHeight();
        }
        return screenHeight;
    }

}
