/*
 * Callback that receives batches of cover ids mapped to their URLs.
 */
package dk.melnetix.libraryapp.net;

import java.util.Map;

public interface CoverUrlCacheListener {
	public void gotCoverUrls(Map<String,String> coverIdsToUrls);
}
