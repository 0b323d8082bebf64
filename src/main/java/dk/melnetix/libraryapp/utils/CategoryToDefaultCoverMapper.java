/*
 * Chooses a stock cover drawable for a content category. Known names are compared
 * case-insensitively first, then a few prefixes are tried with case-sensitive startsWith, and
 * anything left over gets the book icon.
 */
package dk.melnetix.libraryapp.utils;

import dk.melnetix.lib.log.Log;
import dk.melnetix.libraryapp.R;

public class CategoryToDefaultCoverMapper {
	private static String logTag = "CategoryToDefaultCoverMapper";

	public static int map(String contentCategory) {
		Log.d(logTag, "Mapping content category " + contentCategory);

		// The book icon is the fallback, so the "bog", "årbog" and "billedbog" branches give the
		// same result as no match at all.
		int result = R.drawable.stock_cover_icon_book;
		// compareToIgnoreCase returning 0 is the same test as equalsIgnoreCase, so "CD" and "Cd"
		// both match here.
		if (contentCategory.compareToIgnoreCase("cd") == 0) {
			result = R.drawable.stock_cover_icon_cd;
		}  else if (contentCategory.compareToIgnoreCase("dvd-rom") == 0) {
			result = R.drawable.stock_cover_icon_cd;
		} else if (contentCategory.compareToIgnoreCase("artikel") == 0) {
			result = R.drawable.stock_cover_icon_magazine;
		} else if (contentCategory.compareToIgnoreCase("bog") == 0) {
			result = R.drawable.stock_cover_icon_book;
		} else 	if (contentCategory.compareToIgnoreCase("årbog") == 0) {
			result = R.drawable.stock_cover_icon_book;
		} else if (contentCategory.compareToIgnoreCase("billedbog") == 0) {
			result = R.drawable.stock_cover_icon_book;
		} else if (contentCategory.compareToIgnoreCase("node") == 0) {
			result = R.drawable.stock_cover_icon_node;
		} else if (contentCategory.compareToIgnoreCase("vhs") == 0) {
			result = R.drawable.stock_cover_icon_film;
		} else if (contentCategory.compareToIgnoreCase("cd-rom") == 0) {
			result = R.drawable.stock_cover_icon_cd;
		} else if (contentCategory.compareToIgnoreCase("video") == 0) {
			result = R.drawable.stock_cover_icon_film;
		}else  if (contentCategory.compareToIgnoreCase("dvd") == 0) {
			result = R.drawable.stock_cover_icon_film;
		}

		else if (contentCategory.startsWith("lyd")) {
			result = R.drawable.stock_cover_icon_node;
		} else if (contentCategory.startsWith("musik")) {
			result = R.drawable.stock_cover_icon_node;
		} else if (contentCategory.startsWith("film")) {
			result = R.drawable.stock_cover_icon_film;
		} else if (contentCategory.startsWith("grammofon")) {
			result = R.drawable.stock_cover_icon_node;
		}

		
		return result;
	}
}
