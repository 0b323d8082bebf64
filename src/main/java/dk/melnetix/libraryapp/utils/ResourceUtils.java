/*
 * Looks up customer-specific drawables by name at runtime. Each method builds
 * "drawable/<customerId>_<suffix>", resolves it in the app's package, and throws a
 * RuntimeException when no such drawable is bundled.
 */
package dk.melnetix.libraryapp.utils;

import android.content.Context;

import dk.melnetix.lib.utils.AppApplication;
import dk.melnetix.lib.utils.AppConfiguration;

public class ResourceUtils {
	// three different methods to load library-specific images

	public static int getSplashLogoResourceId() {
		// For customer id "abc" this is "drawable/abc_frontpage_logo".
		String splashLogoIdentifier =
			"drawable/" +
			AppConfiguration.getInstance().getCustomerId() +
			"_frontpage_logo";

		Context c = AppApplication.getAppContext();
		// The type is part of the name, so defType is null; getIdentifier returns 0 when nothing
		// matches.
		int resId = c.getResources().getIdentifier(splashLogoIdentifier, null, c.getPackageName());
		if (resId == 0)
			throw new RuntimeException("No " + splashLogoIdentifier + "resource found");

		return resId;

	}

	public static int getWideLogoResourceId() {
		String wideLogoIdentifier =
			"drawable/" +
			AppConfiguration.getInstance().getCustomerId() +
			"_wide_logo";

		Context c = AppApplication.getAppContext();
		int resId = c.getResources().getIdentifier(wideLogoIdentifier, null, c.getPackageName());
		if (resId == 0)
			throw new RuntimeException("No " + wideLogoIdentifier + "resource found");

		return resId;

	}

	/**
	 * ViewUtils turns this drawable into the default news item bitmap.
	 */
	public static int getNoImageResourceId() {
		String noImageIdentifier =
			"drawable/" +
			AppConfiguration.getInstance().getCustomerId() +
			"_no_image";

		Context c = AppApplication.getAppContext();
		int resId = c.getResources().getIdentifier(noImageIdentifier, null, c.getPackageName());
		if (resId == 0)
			throw new RuntimeException("No " + noImageIdentifier + "resource found");

		return resId;

	}
}
