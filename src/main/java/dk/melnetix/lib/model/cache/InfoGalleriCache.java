/*
 * Keeps a process-wide SQLite cache of channels and info objects, each stored as XML text keyed by
 * id and customer id with an updated time in seconds. The single instance is created on the first
 * getInstance call. It schedules a daily cleanup that deletes rows older than two days. It also
 * starts a background task that rebuilds the configured customer's channels from the channel
 * table, attaching info objects by resolving the infoobject-id elements in each channel's XML
 * against the info object table. Listeners added before that task finishes get cacheUp once it is
 * done, and getChannels returns null until then; saveChannel writes a channel's info objects and
 * then the channel itself.
 */
package dk.melnetix.lib.model.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import dk.melnetix.lib.log.Log;
import dk.melnetix.lib.model.AbsoluteId;
import dk.melnetix.lib.model.Channel;
import dk.melnetix.lib.model.InfoObject;
import dk.melnetix.lib.utils.AppApplication;
import dk.melnetix.lib.utils.AppConfiguration;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This class handles caching of the entire info gallery data.
 */
public class InfoGalleriCache {
	private final static String logTag = "InfoGalleriCache";
	private final static String databaseName = "cache";
	private final static int databaseVersion = 3;
	/**
	 * 172,800 seconds; clean deletes rows whose updated value is below now minus this, e.g. at now
	 * = 1,000,000 s the cutoff is 827,200.
	 */
	private static final int maxCacheLifeTimeInSeconds = 24*3600*2; // delete objects older than 2 days
	/**
	 * 86,400,000 ms, used as both the first delay and the period, so the first cleanup runs a full
	 * day after the instance is created, not at startup.
	 */
	private static final int databaseCleanupIntervalInMillis = 1000*3600*24; // cleanup database once every 24 hours
	/**
	 * Created lazily by getInstance; the constructor starts the timer and the initial load, so
	 * each runs once per instance.
	 */
	private static InfoGalleriCache instance;
	
	/**
	 * Parser states for loadChannelInfoObjects, telling whether the next TEXT event holds an info
	 * object id.
	 */
	private static final int NEXT_TEXT_NONE = 0;
	private static final int NEXT_TEXT_INFO_OBJECT_ID = 1;
	
	/**
	 * Assigned only by InitialLoadTask on its worker thread and never updated by saveChannel; null
	 * before that load completes.
	 */
	private List<Channel> channels;
	private InfoGallerySQLiteOpenHelper dbHelper;
	private List<InfoGalleriCacheListener> listeners = new ArrayList<InfoGalleriCacheListener>(); 
	/**
	 * Runs clean on the timer's own background thread, not on the UI thread.
	 */
	private Timer cleanupTimer = new Timer();
		
	public static InfoGalleriCache getInstance() {
		if (instance == null) {
			instance = new InfoGalleriCache();
		}
		return instance;
	}
	
	/**
	 * Listeners are read only once, when the initial load finishes, so one added after that never
	 * receives cacheUp.
	 */
	public void addListener(InfoGalleriCacheListener l) {
		listeners.add(l);
	}
	/************************************************************************
	 * Setup methods
	 ***********************************************************************/
	private InfoGalleriCache() {
		cleanupTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				InfoGalleriCache.getInstance().clean();
			}
		}, databaseCleanupIntervalInMillis, databaseCleanupIntervalInMillis);
		// SQLiteOpenHelper opens the database lazily, so onCreate or onUpgrade runs on the first
		// getReadableDatabase or getWritableDatabase call, usually the one in the initial load
		// task.
		dbHelper = new InfoGallerySQLiteOpenHelper(AppApplication.getAppContext(),databaseName,null,databaseVersion);
		// Load cached channels in the background
		new InitialLoadTask().execute();
		
		
	}
	
	/**
	 * Removes expired rows from both tables in one transaction; both save methods write updated in
	 * seconds, so the cutoff is computed in seconds too.
	 */
	private void clean() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int deleteCount;
		db.beginTransaction();
		long lastValidUpdatedTime = (System.currentTimeMillis() / 1000) - InfoGalleriCache.maxCacheLifeTimeInSeconds;
		deleteCount = db.delete("infoobjects", "updated<?", new String[] { String.valueOf(lastValidUpdatedTime) });
		Log.d(logTag,"Deleted " + deleteCount + " info objects from cache due to cache expiration");
		deleteCount = db.delete("channels", "updated<?", new String[] { String.valueOf(lastValidUpdatedTime) });
		Log.d(logTag,"Deleted " + deleteCount + " channels from cache due to cache expiration");
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/************************************************************************
	 * Constructors, setup methods, database methods
	 ***********************************************************************/
	
	/**
	 * SQLite initialization
	 *
	 */
	private class InfoGallerySQLiteOpenHelper extends SQLiteOpenHelper {

		public InfoGallerySQLiteOpenHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context,name,factory,version);						
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(logTag,"Creating database");
			try {
				// Neither table has a key; the delete before each insert in the save methods is
				// what keeps one row per id and customer id pair.
				db.execSQL("CREATE TABLE IF NOT EXISTS infoobjects (id TEXT, customer_id TEXT, updated INT(64), xml TEXT)");
				db.execSQL("CREATE TABLE IF NOT EXISTS channels (id TEXT,updated INT(64), customer_id TEXT,xml TEXT)");
			} catch (SQLException s) {
				System.err.println("Failed to create database: " + s.getMessage());
				s.printStackTrace();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any change of databaseVersion discards all cached data instead of migrating it.
			db.execSQL("DROP TABLE IF EXISTS channels");
			db.execSQL("DROP TABLE IF EXISTS infoobjects");
			onCreate(db);
		}
	}
	
	/************************************************************************
	 * Internal methods for loading and saving data
	 ***********************************************************************/
		
	private void saveInfoObject(InfoObject io) {
		// Delete and insert share one transaction, so repeated saves of the same object leave a
		// single row stamped with the current time in seconds.
		Log.d(logTag,"Saving info object with id " + io.getAbsoluteId() + " to cache");
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int deleteCount;
		db.beginTransaction();
		// Clear all previous objects with same id
		deleteCount = db.delete("infoobjects", "id=? AND customer_id=?", new String[] { String.valueOf(io.getId()), String.valueOf(io.getCustomerId()) });
		Log.d(logTag,"Deleted " + deleteCount + " old info objects with id " + io.getCustomerId() + "::" + io.getId());
		// Insert InfoObject XML
		ContentValues values = new ContentValues();
		values.put("id",io.getId());
		values.put("customer_id",io.getCustomerId());
		values.put("updated",System.currentTimeMillis() / 1000);
		values.put("xml",io.getXml());
		db.insert("infoobjects",null,values);
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Returns the customer's cached channels, each with the cached info objects its XML names;
	 * an empty list when none are cached.
	 */
	private List<Channel> loadChannels(String customerId) {
		// Each row's XML goes through Channel.fromXml; rows it returns null for are skipped, and
		// each kept channel's info objects come from a further lookup by its absolute id.
		ArrayList<Channel> cs = new ArrayList<Channel>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.query("channels", new String[] { "xml" }, "customer_id=?", new String[] { customerId }, null, null, null);
		while (c.moveToNext()) {
			Channel ch = Channel.fromXml(c.getString(c.getColumnIndex("xml")));
			if (ch != null) {
				for (InfoObject io : loadChannelInfoObjects(ch.getAbsoluteId())) {
					ch.addInfoObject(io);
				}
				cs.add(ch);
			}
		}
		c.close();
		return cs;
	}
	
	private List<InfoObject> loadChannelInfoObjects(AbsoluteId channelId) {
		// Parse Channel XML and resolve contained InfoObject xml to keep
		// lists correct even though cached info objects may be out of sync with
		// cached channels.
		List<InfoObject> ios = new ArrayList<InfoObject>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Reads the channel row again instead of taking the XML from the caller; with no row the
		// method returns null rather than an empty list.
		Cursor c = db.query("channels", new String[] { "xml" }, "id=? AND customer_id=?", new String[]{channelId.getId(),channelId.getCustomerId()}, null, null, null);
		if (c.moveToFirst()) {
			String xml = c.getString(c.getColumnIndex("xml"));
			Log.d(logTag,"Loading channel info objects from XML: " + xml);
			XmlPullParserFactory factory = null;
			try {				
				factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(false);
				XmlPullParser xpp = factory.newPullParser();			
				xpp.setInput(new StringReader ( xml ));
				int nextText = NEXT_TEXT_NONE;
				// The parser starts at START_DOCUMENT, which matches no case, so that pass only
				// advances; the switch reacts to start tags, text and end tags.
				while (xpp.getEventType()!=XmlPullParser.END_DOCUMENT) {
				 switch(xpp.getEventType()) {
				 	case XmlPullParser.START_TAG:
				 		// Any other start tag leaves the flag as it was; the end tag that follows
				 		// clears it anyway.
				 		if (xpp.getName().equals("infoobject-id")) {
				 			nextText = NEXT_TEXT_INFO_OBJECT_ID;
				 		}
				 		break;
				 	// There is no break here. Execution falls into END_TAG below, which clears the
				 	// flag, so only the text right after the start tag is taken as an id.
				 	case XmlPullParser.TEXT:
				 		String text = xpp.getText();
				 		if (nextText == NEXT_TEXT_INFO_OBJECT_ID) {
				 			// The text is passed to AbsoluteId as is; ids with no cached object
				 			// are skipped, so a channel listing A, B, C with only A and C cached
				 			// yields [A, C] in document order.
				 			AbsoluteId ioid = new AbsoluteId(text);
				 			InfoObject io = loadInfoObject(ioid);
				 			if (io != null) {
				 				ios.add(io);
				 			}
				 		}				 		
				 	case XmlPullParser.END_TAG:
				 		nextText = NEXT_TEXT_NONE;
				 	case XmlPullParser.END_DOCUMENT:
				 
				 }
				xpp.next();
				}
			} catch (XmlPullParserException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			c.close();
		} else {
			ios = null; // Finish cursor and return null if no entry was found
			c.close();
		}
		return ios;
	}	
	
	/**
	 * Each info object is saved in its own transaction before the channel's transaction starts, so
	 * the channel row is written last; the in-memory channel list is left unchanged.
	 */
	public void saveChannel(Channel ch) {
		Log.d(logTag,"Saving channel with id " + ch.getAbsoluteId() + " to cache");
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		for (InfoObject io : ch.getInfoObjects().values()) {
			saveInfoObject(io);
		}
		int deleteCount;
		db.beginTransaction();
		// Clear all previous channels with same id
		deleteCount = db.delete("channels", "id=? AND customer_id=?", new String[] { String.valueOf(ch.getId()), String.valueOf(ch.getCustomerId()) });
		Log.d(logTag,"Deleted " + deleteCount + " old info objects with id " + ch.getCustomerId() + "::" + ch.getId());
		// Insert channel XML
		ContentValues values = new ContentValues();
		values.put("id",ch.getId());
		values.put("customer_id",ch.getCustomerId());
		values.put("updated",System.currentTimeMillis() / 1000);
		values.put("xml",ch.getXml());
		db.insert("channels",null,values);
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Returns the first matching row decoded by InfoObject.fromXml, or null when no row matches.
	 */
	private InfoObject loadInfoObject(AbsoluteId ioid) {
		InfoObject io = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.query("infoobjects", new String[] { "xml" }, "id=? AND customer_id=?", new String[]{ioid.getId(),ioid.getCustomerId()}, null, null, null);
		if (c.moveToFirst()) {
			Log.d(logTag,"Found cached info object with id " + ioid);
			String xml = c.getString(c.getColumnIndex("xml"));
			io = InfoObject.fromXml(xml);
		}
		c.close();
		return io;
	}
	
	/**
	 * Null until InitialLoadTask has run; wait for cacheUp before relying on it.
	 */
	public List<Channel> getChannels() {
		return channels;
	}
	
	
	private class InitialLoadTask extends AsyncTask<Object,Object,Object> {
		
		@Override
		protected Object doInBackground(Object... params) {
			// Runs off the UI thread and reads the customer id from AppConfiguration at load time;
			// onPostExecute then runs on the UI thread.
			Thread.currentThread().setName("InitialLoadTask");
			channels = loadChannels(AppConfiguration.getInstance().getCustomerId());	
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			for (InfoGalleriCacheListener l : listeners) {
				l.cacheUp();
			}
		}
	}
}
