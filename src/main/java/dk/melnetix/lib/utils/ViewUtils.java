package dk.melnetix.lib.utils;

import android.view.View;
import android.view.ViewParent;

/**
 * A collection of static methods for dealing with Android Views.
 */
public class ViewUtils {

    /**
     * Call invalidate on a View's parent, if it is a View.
     *
     * @param v View to call invalidate on the parent of.
     */
    public static void invalidateParent(View v) {
        ViewParent vp = v.getParent();
        // A root view's parent is not a View, so nothing is invalidated there.
        if (vp instanceof View) {
            ((View)vp).invalidate();
        }
    }
}
