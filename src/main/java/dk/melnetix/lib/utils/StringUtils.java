package dk.melnetix.lib.utils;

import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify;

/**
 * Collection of static string manipulation methods
 */
public class StringUtils {

    /**
     * Wraps links in a HTML-friendly anchor tag, for use with TextView.setText
     *
     * @param target Text to work on.
     * @return Text with links replaced with HTML link tags
     */
    @SuppressWarnings("UnusedDeclaration")
    public static String linkify(String target) {
        /* Turn the String into a Spannable, and let linkify find the links for us */
        SpannableString ss = new SpannableString(target);
        // Linkify.ALL marks every kind of link Linkify detects.
        Linkify.addLinks(ss, Linkify.ALL);

        /* Get the link spans */
        URLSpan[] spans = ss.getSpans(0, ss.length(), URLSpan.class);
        StringBuffer result = new StringBuffer(target.length());
        int previousEnd = 0;
        // Text between links is copied unchanged; previousEnd marks where the last link ended.
        for (URLSpan urlSpan : spans) {
            int start = ss.getSpanStart(urlSpan);
            int end = ss.getSpanEnd(urlSpan);
            result.append(target.substring(previousEnd, start));
            String buf = target.substring(start, end);
            // The href is the span's URL, which can carry a scheme that the visible text lacks.
            result.append("<a href=\"" + urlSpan.getURL() + "\">" + buf + "</a>");
            previousEnd = end;
        }
        result.append(target.substring(previousEnd, target.length()));
        return result.toString();
    }

    /**
     * Makes the first character of a string uppercase
     */
    public static String firstToUpperCase(String target) {
        // null and empty strings are returned unchanged.
        if (target != null && target.length() > 0) {
            target = Character.toUpperCase(target.charAt(0)) + target.substring(1);
        }
        return target;
    }
}
