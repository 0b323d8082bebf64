package dk.melnetix.lib.model;

import android.os.AsyncTask;

import dk.melnetix.lib.log.Log;
import dk.melnetix.lib.model.cache.InfoGalleriCache;
import dk.melnetix.lib.model.cache.InfoGalleriCacheListener;
import dk.melnetix.lib.utils.AppConfiguration;
import dk.melnetix.lib.xmlrpc.InfoGalleriXmlRpcClient;
import dk.melnetix.lib.xmlrpc.XmlRpcClientResultListener;
import dk.melnetix.lib.xmlrpc.XmlRpcResultDumper;
import dk.melnetix.lib.xmlrpc.XmlRpcResultUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Process-wide model of the gallery's channels. Changes are reported to the observers in
 * infoObjectListObservers, not through Observable's own observer list.
 */
public class InfoGalleriModel extends Observable implements InfoGalleriCacheListener {

	private static final String logTag = "InfoGalleriModel";
	
	private int modelRefreshInterval;
	
	private static InfoGalleriModel instance;
	
	// Number of remaining channel download requests.
	// Used to keep track of whether we need to overwrite the channels map.
	private int remainingChannelInfoObjectRequests = 0;
	
	// Keeps a list of observers of the info objects.
	private List<Observer> infoObjectListObservers = new ArrayList<Observer>();
	
	// The contents of the model
	private Map<AbsoluteId, Channel> channels = new HashMap<AbsoluteId, Channel>();
	/**
	 * Filled during a refresh and swapped into channels only when every channel request has
	 * answered.
	 */
	private Map<AbsoluteId, Channel> newChannels = new HashMap<AbsoluteId, Channel>();

	// Keep track of whether the model is up.
	private boolean up = false;
	
	public InfoGalleriModel() {
		// The interval is passed to WaitTask, which sleeps that many milliseconds before the first
		// refresh.
		modelRefreshInterval = AppConfiguration.getInstance().getInfoGalleriModelRefreshInterval();
		
		// Register to cache changes so we know when the cache is up.
		InfoGalleriCache.getInstance().addListener(this);
		
		// We set up a timer which never stops, but always goes to sleep.
		// When that timer wakes up it will refresh the model and says goodnight again.
		// It sleeps on the thread pool: on execute()'s serial executor it would hold up every
		// task started after it, XML-RPC calls and image fetches among them.
		new WaitTask(modelRefreshInterval).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public static InfoGalleriModel getInstance() {
		if (instance == null) {
			instance = new InfoGalleriModel();
			
		}
		return instance;
	}
	
	@Override
	public void cacheUp() {
		Log.d(logTag, "Received word that the cache is up. Loading cached data and notifying listeners");
		// The cache just went up. We can read the cached model data.
		
		// Get all channels from the cache and update the internal channel list with these objects.
		List<Channel> cs = InfoGalleriCache.getInstance().getChannels();
		for (Channel c : cs) {
			// Passes false because these channels came from the cache, so they are not written
			// back.
			this.updateChannel(c, false);
		}
		
		up = true;
		
		notifyInfoObjectListObservers();
		
		// Now, even though the cache may be up and serving content,
		// it could be old, so we want fresh data.
		refresh();
	}

	/**
	 * Add an observer to changes in the info objects.
	 * @param o the observer to add.
	 */
	public void addInfoObjectsObserver(Observer o) {
		infoObjectListObservers.add(o);
	}
	
	/**
	 * Remove an observer from changes in the info objects. 
	 * @param o the observer to remove.
	 */
	public void removeInfoObjectsObserver(Observer o) {
		infoObjectListObservers.remove(o);
	}
	
	public void refresh() {
		// Gets all channels in the gallery.
		// For each of these channels an async call to get info objects for that channel is made.
		// When done downloading all the channels, the current channels are replaced by the new ones.
		InfoGalleriXmlRpcClient.getInstance().getGalleryChannels(AppConfiguration.getInstance().getCustomerId(), AppConfiguration.getInstance().getGalleryId(), new GetGalleryChannelsResultListener());
		
		// Each refresh schedules the next: the WaitTask calls refresh again when it wakes, which
		// starts another WaitTask, so refreshes repeat every 30 minutes. Like the first one it
		// sleeps on the thread pool, beside the serial tasks.
		new WaitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private void updateChannel(Channel c, boolean writeToCache) {
		channels.put(c.getAbsoluteId(), c);
		notifyInfoObjectListObservers();
		
		if (writeToCache) {
			InfoGalleriCache.getInstance().saveChannel(c);
		}
	}
	
	private void notifyInfoObjectListObservers() {
		//
		// Since we cannot be sure that all observers notify itself and removes itself
		// from the listener list in the process, we copy the list to a temporary one,
		// and notify all the listeners in the copied list.
		//
		List<Observer> cp = new ArrayList<Observer>(infoObjectListObservers);
		for (Observer observer : cp) {
			observer.update(this, null);
		}
	}
	
	/**
	 * Returns a list with all info objects currently in the model.
	 * @return the list of all info objects currently in the model.
	 */
	public List<InfoObject> getInfoObjects() { 
		return getInfoObjects(InfoObject.TYPE_ALL);
	}
	
	/**
	 * Returns all info objects of any of the types specified in the type bit vector.
	 * @param type the types of info objects to return. Bitmask version, so (like InfoObject.TYPE_LINK | InfoObject.TYPE_EVENT)
	 * would return all link info objects and all event info objects.
	 * @return a list of all info objects found of the specified type.
	 */
	public List<InfoObject> getInfoObjects(int type) {
		List<InfoObject> ios = new ArrayList<InfoObject>();
		
		for (Channel c : channels.values()) {
			for (InfoObject io : c.getInfoObjects().values()) {
				// An object matches when its type shares any bit with the mask; for example, mask
				// 0x3 matches types 0x1 and 0x2.
				if ((io.getType() & type) > 0) {
					ios.add(io);
				}
			}
		}
		Log.d(logTag, "InfoGalleriModel.getInfoObjects found " + ios.size() + " info objects in " + channels.size() + " channels");
		return ios;
	}
	
	public boolean isUp() {
		return this.up;
	}
	
	/**
	 * Linear search across all channels; returns the first match or null.
	 */
	public InfoObject getInfoObject(AbsoluteId absId) {
		for (Channel c : channels.values()) {
			for (InfoObject io : c.getInfoObjects().values()) {
				if (io.getAbsoluteId().equals(absId)) {
					return io;
				}
			}
		}
		
		Log.w(logTag, "Failed to find info object with id " + absId + " in InfoGalleriModel");
		return null;
	}

	/**
	 * An XML-RPC result listener implementation that can be used as a callback
	 * for the response from the server when the call to getChannelInfoObjects is made.
	 */
	private class GetChannelInfoObjectsResultListener implements XmlRpcClientResultListener {
		
		private Channel c;
		
		/**
		 * Creates a new instance and associates it with the specified channel. When the response from the
		 * server is received this channel will be populated with the info objects
		 * in the reponse. 
		 * @param c the channel that this result listener
		 * shall populate with info offjects 
		 */
		public GetChannelInfoObjectsResultListener(Channel c) {
			this.c = c;
			
		}
		
		@Override
		public void callCompleted(Object result) {
			XmlRpcResultDumper.dump(result);
			Log.d(logTag, "Received result of call to getChannelInfoObjects for channel with id " + c.getId());
			
			// Counted down before the response is checked, so each response uses up one pending
			// request.
			remainingChannelInfoObjectRequests--;
	
			Object[] ordering;
			Map<String, Object> data;
			
			Map<String, Object> map = XmlRpcResultUtils.unpackStruct(result);
			if (map == null) {
				Log.d(logTag, "map is null in GetChannelInfoObjectsResultListener.callCompleted");
			} else {
				if (!map.containsKey("ordering")) {
					Log.e(logTag, "No ordering in result from getChannelInfoObjects");
				} else {
					if (!map.containsKey("data")) {
						Log.w(logTag, "No data in result from getChannelInfoObjects");
					} else {
						ordering = XmlRpcResultUtils.unpackArray(map.get("ordering"));
						data = XmlRpcResultUtils.unpackStruct(map.get("data"));
						
						// Now that we know that we have all the data we want for the channel,
						// we can be sure to update it, without having overwritten with an error or something.
						c.removeAllInfoObjects();
						// Each id in ordering is looked up in data; XML that fails to parse is
						// logged and skipped.
						for (Object infoObjectIdObj : ordering) {
							String infoObjectId = (String) infoObjectIdObj;
							String infoObjectXml = (String) data.get(infoObjectId);
							InfoObject io = InfoObject.fromXml(infoObjectXml);
							if (io != null) {
								Log.d(logTag, "Successfully crated info object instance: " + io.getHeadline("dk"));
								c.addInfoObject(io);
							} else {
								Log.e(logTag, "Failed to create info object from XML: " + infoObjectXml);
							}
						}
						
						// Only channels that answered completely reach newChannels; failed ones
						// are absent after the swap.
						newChannels.put(c.getAbsoluteId(), c);
					
					}
				}
			}
			// A reply that can't be read uses up its request as well.
			checkIfLast();
		}

		@Override
		public void callFailed(String message) {
			Log.w(logTag, "Failed to call getChannelInfoObjects: " + message);

			remainingChannelInfoObjectRequests--;
			checkIfLast();
		}
		
		public void checkIfLast() {
			// Swaps once the count reaches zero. With three channels, for example, this happens on
			// the third response, whether each one succeeded or failed.
			if (remainingChannelInfoObjectRequests <= 0) {
				Log.d(logTag, "No remaining channel download requests. Overwriting channels with newChannels");
				// A map of its own, so clearing newChannels at the next refresh leaves the model be.
				// Each channel is written to the cache for the next start without network.
				channels = new HashMap<AbsoluteId, Channel>(newChannels);
				for (Channel newChannel : newChannels.values()) {
					InfoGalleriCache.getInstance().saveChannel(newChannel);
				}
				
				// Notify observers of the new channels.
				notifyInfoObjectListObservers();
			} else {
				Log.d(logTag, "There are " + remainingChannelInfoObjectRequests + " still remaining. Not overwriting channels");
			}
		}
		
	};
	
	/**
	 * An XML-RPC result listener implementation that can be used as a callback
	 * for the response from the server when the call to getGalleryChannels is made.
	 */
	private class GetGalleryChannelsResultListener implements XmlRpcClientResultListener {
		
		@Override
		public void callCompleted(Object result) {
			Log.d(logTag, "Dumping result of getGalleryChannels:");
			XmlRpcResultDumper.dump(result);
			
			Object[] channelObjs = XmlRpcResultUtils.unpackArray(result);
			if (channelObjs == null) {
				Log.e(logTag, "channelObjs is null in GetGalleryChannelsResultListener.callCompleted");
			} else {
				// We clear the new channels so we're ready to fill them with the new
				// range of objects.
				newChannels.clear();
				
				// Set before any request is sent, so the count covers every channel. With zero
				// channels no request is made and channels is left unchanged.
				remainingChannelInfoObjectRequests = channelObjs.length;
				
				for (Object channelObj : channelObjs) {
					Map<String, Object> galleryMap = XmlRpcResultUtils.unpackStruct(channelObj);
					Channel c = Channel.fromMap(galleryMap);
					InfoGalleriXmlRpcClient.getInstance().getChannelInfoObjects(AppConfiguration.getInstance().getCustomerId(), c.getId(), new GetChannelInfoObjectsResultListener(c));
				}

			}
		}

		@Override
		public void callFailed(String message) {
			// On failure, neither channels nor the pending count is changed.
			Log.w(logTag, "Failed to call getGalleryChannels: " + message);
		}
		
	};
	
	/**
	 * Sleeps in doInBackground off the main thread; onPostExecute then runs on the main thread and
	 * triggers a refresh.
	 */
	private class WaitTask extends AsyncTask<Object, Object, Object> {
		
		private static final String logTag = "WaitTask";
		
		private long delay;
		
		public WaitTask(long delay) {
			this.delay = delay;
		}

		public WaitTask() {
			// Thirty minutes: 1000 * 60 * 30 = 1,800,000 ms.
			this.delay = 1000 * 60 * 30;
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			Thread.currentThread().setName("WaitTask");
			
			try {
				Log.d(logTag, "Sleeping for " + delay + " milliseconds. Good night.");
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			Log.d(logTag, "Woke up after " + delay + " milliseconds sleep. 'morning.");
			
			// It's time to refresh the model.
			InfoGalleriModel.getInstance().refresh();
			
		}
		
	}
	
}
