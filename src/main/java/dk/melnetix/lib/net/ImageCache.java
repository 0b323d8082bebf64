/*
 * Caches downloaded images in a SQLite table keyed by the string form of a resized image URL,
 * storing each as PNG bytes with an updated time. The public loadImage overloads convert dip sizes
 * to pixels, wrap the source URL in ResizedImageURL and go through loadImageImpl. A cache hit is
 * decoded and delivered at once on the caller's thread, while a miss starts an HttpImageFetcher
 * that downloads the image, writes it to the table and then delivers it. Before delivery an
 * optional effects bitmap is scaled and drawn over the image by applyEffects. Entries older than
 * six hours are pruned whenever an instance is built.
 */
package dk.melnetix.lib.net;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import dk.melnetix.lib.log.Log;
import dk.melnetix.lib.processing.ManagedAsyncTask;
import dk.melnetix.lib.utils.AppApplication;
import dk.melnetix.lib.utils.DateUtils;
import dk.melnetix.lib.utils.ImageUrlUtils;
import dk.melnetix.lib.utils.ImageUtils;
import dk.melnetix.lib.utils.UIUtils;
import dk.melnetix.lib.utils.VersionUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class ImageCache {
	private final static String logTag = "ImageCache";
	/**
	 * Raising this makes onUpgrade drop the images table, clearing every cached image.
	 */
	private static int databaseVersion = 26;
	private static String databaseName = "images";
	private static ImageCache instance;
	/**
	 * A third of the longer display side, e.g. 1280x720 gives 426 px.
	 */
	private int imageMaxSideLength;
	
	/**
	 * 21,600 seconds; only the pruning in the constructor uses it, so entries expire only when an
	 * instance is created.
	 */
	private int defaultEntryLifeTime = 60*60*6; // 6 hours
	
	/**
	 * Initialized before the constructor body runs, so the pruning there can use it.
	 */
	private ImageCacheSQLiteOpenHelper dbHelper = new ImageCacheSQLiteOpenHelper(
			AppApplication.getAppContext(),
			databaseName,
			null,
			databaseVersion);
	
	/**
	 * The constructor queries the display and opens the database, so the first call does that work
	 * on the calling thread.
	 */
	public static ImageCache getInstance() {
		if (instance == null) {
			instance = new ImageCache();
		}
		return instance;
	}
	
	public ImageCache() {
		WindowManager wm = (WindowManager) AppApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		imageMaxSideLength = Math.max(width,height) / 3;
		Log.d(logTag,"Detected display size of " + width + "x" + height);
		// Prune outdated items from cache
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Deletes every row whose updated value is below now minus the lifetime, e.g. at now =
			// 100,000 the cutoff is 78,400; the value is concatenated into the clause, so the
			// empty argument array binds nothing.
			int pruneCount = db.delete("images", "updated<" + (DateUtils.getCurrentUnixTime() - defaultEntryLifeTime) , new String[]{});
			db.setTransactionSuccessful();
			Log.d(logTag,"Pruned " + pruneCount + " images from cache during startup");
		} finally {
			db.endTransaction();
		}
        // The count is only logged; nothing else depends on it.
        db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery(
        		"SELECT COUNT(url) AS count FROM images",
        		new String[] { }
        		);
        if (c.moveToFirst()) {
        	Log.d(logTag,"Cache size is " + c.getInt(c.getColumnIndex("count")) + " entries");
        }
        c.close();
	}
	
	/**
	 * Overlays original image with an overlay image with effects (ex. shadows)
	 * @param original We return this image, if effects is null
	 * @param effects Effects overlay (ex. shadows)
	 * @param targetWidth Width of image on screen
	 * @param targetHeight Height of image on screen
	 * @return The combined image
	 */
	private Bitmap applyEffects(Bitmap original, Bitmap effects, int targetWidth, int targetHeight) {
		Bitmap finalBmp;
		// A null original is returned as null, so failed downloads pass straight through to the
		// listener.
		if (original == null) {
			Log.w(logTag,"Not applying effects. Original image is null");
			return original;
		}
		// Without effects the original comes back uncropped, even when target sizes are given.
		if (effects == null) {
			Log.w(logTag,"Not applying effects, Effects image is null");
			return original;
		}
		finalBmp = original;
		Log.d(logTag,"Source image has size " + original.getWidth() + "x" + original.getHeight() + " target size is " + targetWidth + "x" + targetHeight);		
		// A -1 for either side, as passed from loadImageToImageViewImpl, skips cropping; otherwise
		// an image differing in either dimension is cropped to the target, e.g. 400x300 into
		// 200x200.
		if (targetWidth != -1 &&
			targetHeight != -1 &&
			(original.getWidth() != targetWidth || original.getHeight() != targetHeight)) {
			Log.d(logTag,"Resizing source image to fit target rect");
			finalBmp = ImageUtils.resize(finalBmp,targetWidth,targetHeight,ImageUtils.MODE_CROP);
		}
		Matrix resizeMatrix = new Matrix();
		// The effects bitmap is stretched to the image size separately per axis, e.g. a 300x200
		// image with a 150x50 overlay gives factors 2.0 and 4.0.
		float scaleX = (float)finalBmp.getWidth() / (float)effects.getWidth();
		float scaleY = (float)finalBmp.getHeight() / (float)effects.getHeight();
		resizeMatrix.postScale(scaleX,scaleY);
		Log.d(logTag,"Original image has size " + finalBmp.getWidth() + "x" + finalBmp.getHeight());
		Log.d(logTag,"Scaling image by " + scaleX + " / " + scaleY);
		
		Bitmap scaledEffectsBmp = Bitmap.createBitmap(
				effects, //Source
				0, 0, // x,y start
				effects.getWidth(), effects.getHeight(),
				resizeMatrix,
				true);
		Log.d(logTag,"Created scaled effects bitmap of size " + scaledEffectsBmp.getWidth() + "x" + scaledEffectsBmp.getHeight());
		// The result is a new ARGB_8888 bitmap: the image is drawn first and the scaled effects on
		// top, both at the origin, so transparent parts of the overlay show the image.
		Bitmap outputBmp = Bitmap.createBitmap(finalBmp.getWidth(), finalBmp.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas outputBmpCanvas = new Canvas(outputBmp);
		Log.d(logTag,"Created output bitmap of size " + outputBmp.getWidth() + "x" + outputBmp.getHeight());
		outputBmpCanvas.drawBitmap(finalBmp,0,0,null);
		outputBmpCanvas.drawBitmap(scaledEffectsBmp,0,0,null);
		return outputBmp;
	}

	/**
	 * Load image from URL asynchronously and deliver it to a listener
	 * 
	 * @param url
	 * @param l
	 * @param effects Bitmap that get painted over the loaded URL
	 * @param dipWidth
	 * @param dipHeight
	 */
	public void loadImage(URL url, ImageCacheListener l, Bitmap effects, int dipWidth, int dipHeight) {
		// The pixel sizes pick the resized URL and are used again as the crop target when effects
		// are applied.
		int pxWidth = UIUtils.dipToPx(dipWidth);
		int pxHeight = UIUtils.dipToPx(dipHeight);
		ResizedImageURL riUrl = new ResizedImageURL(url,pxWidth,pxHeight);
		loadImageImpl(riUrl, l, effects, pxWidth, pxHeight);
	}
		
	/**
	 * Internal implementation of loadImage
	 * @param u
	 * @param l
	 * @param effects
	 * @param pxWidth
	 * @param pxHeight
	 */
	private void loadImageImpl(ResizedImageURL u, ImageCacheListener l, Bitmap effects, int pxWidth, int pxHeight) {
		// On a hit the listener is called before this method returns; on a miss it is called later
		// from the fetcher's onPostExecute, possibly with null.
		Bitmap img = loadImageFromCache(u);
		if (img != null) {
			l.imageLoaded(applyEffects(img,effects,pxWidth,pxHeight));
		} else {
			// A new fetcher is made per call, so two requests for the same uncached URL each
			// download and each rewrite the entry.
			HttpImageFetcher fetcher = new HttpImageFetcher(l, effects, pxWidth, pxHeight);
			fetcher.executeManaged(u);
		}
	}
	
	/**
	 * Load image from bitmap
	 * @param b
	 * @param view
	 * @param effects
	 * @param dipWidth
	 * @param dipHeight
	 */
	public void loadImage(Bitmap b, ImageView view, Bitmap effects, int dipWidth, int dipHeight) {
		// No cache or network is involved here; the given bitmap is overlaid and set on the view
		// directly.
		int heightPixels = UIUtils.dipToPx(dipHeight);
		int widthPixels = UIUtils.dipToPx(dipWidth);
		view.setImageBitmap(applyEffects(b,effects, widthPixels, heightPixels));
		view.invalidate();
	}
	
	/**
	 * Load image from URL asynchronously to an ImageView
	 * 
	 * @param url
	 * @param view
	 * @param effects 
	 * @param dipWidth
	 * @param dipHeight
	 */
	public void loadImage(URL url, ImageView view, Bitmap effects, int dipWidth, int dipHeight) {
		int heightPixels = UIUtils.dipToPx(dipHeight);
		int widthPixels = UIUtils.dipToPx(dipWidth);
		ResizedImageURL riUrl = new ResizedImageURL(url,widthPixels,heightPixels);
		loadImageToImageViewImpl(riUrl, view, effects);
	}
	
	/**
	 * This method loads the image and puts it directly into the image view
	 * @param u
	 * @param view
	 * @param effects
	 */
	private void loadImageToImageViewImpl(ResizedImageURL u, final ImageView view, Bitmap effects) {
		Log.d(logTag,"Downloading resized image from " + u.toString());
		// Null results are ignored, so a failed download keeps the view's current image; since a
		// cache hit calls this listener synchronously, the caller should be on the thread that
		// owns the view.
		ImageCacheListener l = new ImageCacheListener() {
			@Override
			public void imageLoaded(Bitmap img) {
				if (img != null) {
					view.setImageBitmap(img);
					view.invalidate();
				}
			}
		};
		// The -1 sizes skip cropping, so the overlay is scaled to the downloaded bitmap's own
		// size.
		loadImageImpl(u, l, effects, -1, -1);		
	}

		
	/**
	 * Fetch image from database cache
	 * @param u
	 * @return Decoded bitmap from cache
	 */
	private Bitmap loadImageFromCache(ResizedImageURL u) {
		Log.d(logTag,"Loading bitmap from cache for URL " + u.toExternalForm());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor c = db.query("images", new String[]{"data"}, "url=?", new String[]{ u.toExternalForm() }, null, null, null);
		Bitmap b = null;
		byte[] data;
		// Only the first row is read; url is the primary key, so there is at most one.
		if (c.moveToFirst()) {
			data = c.getBlob(c.getColumnIndex("data"));
			c.close();
			Log.d(logTag,"Cache hit: found " + data.length + " bytes of data in cache for URL " + u.toExternalForm());
			// If decoding fails this returns null, which loadImageImpl treats as a miss, so the
			// image is fetched again and its entry replaced.
			b = BitmapFactory.decodeByteArray(data,0,data.length);
		} else {
			Log.d(logTag,"Cache miss: No image cache entry for " + u.toExternalForm());
			c.close();
			return null;
		}
		return b;
	}
	
	private void addToCache(ResizedImageURL u, Bitmap result) {
		Log.d(logTag,"Writing bitmap to cache for URL " + u.toExternalForm());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Remove previous image cache entries																					
			int deleteCount = db.delete("images", "url=?", new String[]{ u.toExternalForm() });
			Log.d(logTag,"Deleted " + deleteCount + " previously stored images for URL " + u.toExternalForm());
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The raw download is stored before any effects, so later calls can overlay different
			// effects on one entry; PNG is lossless and ignores the quality value.
			result.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] b = baos.toByteArray();
			ContentValues values = new ContentValues();
			values.put("url",u.toExternalForm());
			values.put("updated",DateUtils.getCurrentUnixTime());
			values.put("data",b);
			db.insert("images",null,values);
			db.setTransactionSuccessful();
		} finally {
			try {
				db.endTransaction();
			} catch (SQLiteException e) {
				// Ignore failures when ending the transaction
			}
		}
	}

	/**
	 * SQLite initialization
	 *
	 */
	private class ImageCacheSQLiteOpenHelper extends SQLiteOpenHelper {

		public ImageCacheSQLiteOpenHelper(Context context, String name,
				SQLiteDatabase.CursorFactory cf, int version) {
			super(context, name, cf, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(logTag,"Creating image cache database");
			try {
				db.execSQL("CREATE TABLE IF NOT EXISTS images (url TEXT PRIMARY KEY,updated INT(64),data BLOB)");
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(logTag,"Cleaning image cache database due to database upgrade");
			db.execSQL("DROP TABLE IF EXISTS images");
			onCreate(db);
		}
		
	}	

	/**
	 * Async task used to load an image from HTTP
	 * 	
	 */
	private class HttpImageFetcher extends ManagedAsyncTask<ResizedImageURL,Integer,Bitmap> {
		ImageCacheListener l;
		ResizedImageURL u;
		Bitmap effects;
		int width;
		int height;
		
		private HttpImageFetcher(ImageCacheListener l, Bitmap effects, int width, int height) {
			this.l = l;
			this.effects = effects;
			this.width = width;
			this.height = height;
		}
		
		@Override
		protected Bitmap doInBackground(ResizedImageURL... params) {
			Bitmap bmp = null;
			if (params.length > 0) {
				// Only the first parameter is used; it is kept in u so onPostExecute can key the
				// cache write by it.
				u = params[0];
				if (u != null) {
					Log.d(logTag,"Retrieving " + u.toExternalForm() + " from the network");
					HttpURLConnection con = null;
					try {
						con = (HttpURLConnection)u.openConnection();
						con.setRequestProperty("User-Agent","Android image cache/" + VersionUtils.getVersion() + "("+ VersionUtils.getVersionNickName() +")");
						// Bypasses HttpURLConnection's own caching, leaving the SQLite table as
						// the only cache.
						con.setUseCaches(false);
						con.connect();
						// If the task was cancelled by the time the connection is made, the body
						// is not read and null is returned.
						if (!isCancelled()) {
							InputStream is = con.getInputStream();
							if (is != null) {
								bmp = BitmapFactory.decodeStream(is);
								if (bmp != null) {
									Log.d(logTag,"Downloading image takes up " + bmp.getRowBytes() * bmp.getHeight() + " bytes of memory");
									Log.d(logTag,"Downloaded image with width=" + bmp.getWidth() + " px, height=" + bmp.getHeight() + " px from " + u.toExternalForm());									
								} else {
									Log.w(logTag,"Failed to download image from " + u.toExternalForm() + ". Unable to parse data as image.");
								}
							}	
						}
					} catch (IOException e) {
						// IO failures are logged and give a null result, which is never cached.
						e.printStackTrace();
					} finally {
						// Closes the input stream as well.
						if (con != null) {
							con.disconnect();
						}
					}
				}
			}
			return bmp;
		}
		/**
		 * Called after the image has been loaded
		 * @param bmp
		 */
		@Override
		protected void onPostExecute(Bitmap bmp) {
			super.onPostExecute(bmp);
			if (bmp != null) {
				// Only successful downloads are cached; the listener is still called, with null,
				// on failure.
				addToCache(u,bmp);
			}
			if (effects == null) {
				l.imageLoaded(bmp);
			} else {
				l.imageLoaded(applyEffects(bmp,effects,this.width,this.height));				
			}
		}
	}
	
	private class ResizedImageURL {
		private URL resizedUrl;
		
		public ResizedImageURL(URL u, int width, int height) {
			Log.d(logTag,"Getting cropped image URL");
			// The URL from ImageUrlUtils in crop-edges mode is both the download address and,
			// through toExternalForm, the cache key, so sizes that yield different URLs get
			// separate entries.
			resizedUrl = ImageUrlUtils.getResizedImageUrl(u,width,height,ImageUrlUtils.RESIZE_MODE_CROP_EDGES);
		}

		public String toExternalForm() {
			return resizedUrl.toExternalForm();
		}
		
		@Override
		public String toString() {
			return resizedUrl.toString();
		}
		
		public URLConnection openConnection() throws IOException {
			return resizedUrl.openConnection();
		}
	}
}
