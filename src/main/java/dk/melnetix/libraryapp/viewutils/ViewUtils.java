/*
 * Lazily creates two news item bitmaps and caches them in static fields shared by every caller: a
 * 100x100 overlay that darkens toward its right edge, and the customer's no-image drawable.
 */
package dk.melnetix.libraryapp.viewutils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

import dk.melnetix.lib.utils.AppApplication;
import dk.melnetix.libraryapp.utils.ResourceUtils;

public class ViewUtils {
	private static Bitmap newsItemGradientBitmap;
	private static Bitmap newsItemDefaultBitmap;

	public static Bitmap getNewsItemGradientBitmap() {
		if (newsItemGradientBitmap == null) {
			// for News Item to fade out text
		
			newsItemGradientBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
			Canvas gradientBmpCanvas = new Canvas(newsItemGradientBitmap);
			// The gradient is horizontal from x 75 to 100: clear until x 75, then rising to black
			// at alpha 0x88 (136 of 255) at the right edge; CLAMP keeps the left three quarters
			// clear.
			LinearGradient gradient = new LinearGradient(
					75, 0.0f,
					100, 0.0f,
					Color.TRANSPARENT, 0x88000000, Shader.TileMode.CLAMP);
			// create the paint to fill the shader
			Paint p = new Paint();
			p.setStyle(Paint.Style.FILL);
			// set the shader as the paint's shader
			p.setShader(gradient);
			gradientBmpCanvas.drawColor(0x00000000);
			// draw the rect with the gradient
			gradientBmpCanvas.drawRect(0.0f, 0.0f, 100, 100, p);

		}
		
		return newsItemGradientBitmap; 
	}

	public static Bitmap getNewsItemDefaultBitmap() {
		if (newsItemDefaultBitmap == null) {
			int resourceId = ResourceUtils.getNoImageResourceId();
			// The cast requires the no-image resource to be a bitmap; if the lookup throws, the
			// field stays null and the next call tries again.
			BitmapDrawable bd = (BitmapDrawable) AppApplication.getAppContext().getResources().getDrawable(resourceId);
			newsItemDefaultBitmap = bd.getBitmap();
		}

		return newsItemDefaultBitmap;
	}
}
