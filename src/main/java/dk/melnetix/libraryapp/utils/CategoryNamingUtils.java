/*
 * Maps a category name to display text: "collection" in any letter case becomes "Værk", and any
 * other name comes back unchanged.
 */
package dk.melnetix.libraryapp.utils;

public class CategoryNamingUtils {
    public static String getCategoryName(String originalName) {
        String translatedName;

        if (originalName.equalsIgnoreCase("collection")) {
            translatedName = "Værk";
        } else {
            translatedName = originalName;
        }

        return translatedName;
    }
}
