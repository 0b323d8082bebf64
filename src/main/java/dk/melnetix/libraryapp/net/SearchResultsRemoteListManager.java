/*
 * Loads search hits from the library XML-RPC service one chunk at a time for the RemoteListManager
 * base. loadListChunk reads the query and content-category params and starts a remote search for
 * the requested offset and count. Its listener turns the reply into a list of SearchResultDataItem
 * plus a facet map of category term to hit count, then reports through chunkLoaded or
 * chunkLoadFailed. The latest task is kept in a field so that reset can cancel it before the base
 * state is cleared.
 */
package dk.melnetix.libraryapp.net;

import dk.melnetix.lib.log.Log;
import dk.melnetix.lib.utils.AppConfiguration;
import dk.melnetix.lib.xmlrpc.XmlRpcClientCallTask;
import dk.melnetix.lib.xmlrpc.XmlRpcClientResultListener;
import dk.melnetix.lib.xmlrpc.XmlRpcResultDumper;
import dk.melnetix.lib.xmlrpc.XmlRpcResultUtils;
import dk.melnetix.libraryapp.model.SearchResultDataItem;
import dk.melnetix.libraryapp.xmlrpc.library.XmlRpcClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchResultsRemoteListManager extends RemoteListManager<SearchResultDataItem> {
	/**
	 * Key under which the facet map is stored with setExtraResultData; only searches with an empty
	 * category store it.
	 */
	public static final String EXTRA_RESULT_DATA_KEY_FACET_MAP = "facetMap";
	/**
	 * Param key for the category filter, which is sent as documentType; an empty string means no
	 * filter.
	 */
	public static final String PARAM_KEY_CONTENT_CATEGORY = "contentCategory";

    private static final String logTag = "SearchResultsRemoteListManager";

    /**
     * Replaced by every loadListChunk call, so reset cancels only the most recently started
     * request.
     */
    private XmlRpcClientCallTask currentSearchTask = null;

    public static final String PARAM_KEY_QUERY = "query";

    @Override
    public void reset() {
        // Null until the first chunk is requested.
        if (currentSearchTask != null) {
            Log.d(logTag, "Cancelling current search task");
            currentSearchTask.cancel(true);
        }
        super.reset();
    }

    @Override
    public void loadListChunk(final int offset, final int count) {

        // Both params are read again for each chunk, so changing them between chunks changes what
        // later pages fetch.
        final String query = (String) getParam(PARAM_KEY_QUERY);
        final String contentCategory = (String) getParam(PARAM_KEY_CONTENT_CATEGORY);

        // count goes into the maxItems slot and offset comes after it, matching the parameter
        // order of XmlRpcClient.search.
        currentSearchTask = XmlRpcClient.getInstance().search(
                AppConfiguration.getInstance().getCustomerId(),
                AppConfiguration.getInstance().getApiKey(),
                query,
                count,
                offset,
                contentCategory,
                new XmlRpcClientResultListener() {

                    @Override
                    public void callFailed(String message) {
                        chunkLoadFailed(offset, count, message);
                        Log.e(logTag, "XML-RPC call to search() failed: " + message);
                    }

                    @Override
                    public void callCompleted(Object result) {
                        XmlRpcResultDumper.dump(result);

                        try {
                            Map<String, Object> r = XmlRpcResultUtils.unpackStandardResult(result);
                            if (r == null) {
                                chunkLoadFailed(offset, count, "Serveren returnerede ingen information");
                                return;
                            }

                            // A "result" that is no Boolean fails the chunk through the catch below.
                            // "message" is only used when it is false.
                            Boolean haveData = (Boolean) r.get("result");
                            String message = (String) r.get("message");

                            if (haveData) {
                                Map<String, Object> data = XmlRpcResultUtils.unpackStruct(r.get("data"));

                                // hitCount is the total for the whole search, not for this chunk;
                                // it becomes both the "" facet entry and the total passed to
                                // chunkLoaded.
                                Integer resultCount = (Integer) data.get("hitCount");

                                // For hitCount 120 with facets bog 80 and cd 40, the map ends up
                                // as {"": 120, "bog": 80, "cd": 40}.
                                Map<String, Integer> resultFacetMap = new HashMap<String, Integer>();

                                Object[] facetTerms = XmlRpcResultUtils.unpackArray(data.get("facetTerm"));

                                // add tag for "all" category
                                resultFacetMap.put("", resultCount);

                                if (facetTerms != null) {

                                    for (Object facetObj : facetTerms) {
                                        Map<String, Object> facetMap = XmlRpcResultUtils.unpackStruct(facetObj);
                                        String term = (String) facetMap.get("term");
                                        Integer frequence = (Integer) facetMap.get("frequence");
                                        Log.d(logTag, "Discovered category: " + term + "(" + frequence + ")");

                                        // A repeated term overwrites the earlier count, and a term
                                        // of "" would replace the total.
                                        resultFacetMap.put(term, frequence);
                                    }
                                }

                                // Filtered searches do not call setExtraResultData, so only an
                                // unfiltered search sets the category counts.
                                if (contentCategory.equals("")) {
                                    setExtraResultData(EXTRA_RESULT_DATA_KEY_FACET_MAP, resultFacetMap);
                                }

                                List<SearchResultDataItem> srds = new ArrayList<SearchResultDataItem>();

                                // An empty results array still loads an empty chunk; only a
                                // missing array fails it.
                                Object[] results = XmlRpcResultUtils.unpackArray(data.get("results"));
                                if (results != null) {
                                    for (Object mapObj : results) {
                                        Map<String, Object> map = XmlRpcResultUtils.unpackStruct(mapObj);

                                        SearchResultDataItem srdi = SearchResultDataItem.fromMap(map);

                                        Log.d(logTag, "Found result: " + srdi);

                                        srds.add(srdi);
                                    }

                                    // offset is echoed back and resultCount is given as the total,
                                    // not the size of srds.
                                    chunkLoaded(offset, resultCount, srds);
                                } else {
                                    chunkLoadFailed(offset, count, "Serveren returnerede ingen information");
                                }
                            } else {
                                Log.e(logTag, "Search failed: " + message);
                                chunkLoadFailed(offset, count, message);
                            }
                        } catch (ClassCastException e) {
                            e.printStackTrace();
                            chunkLoadFailed(offset, count, "Serveren returnerede ingen information");
                        }
                    }
                }
        );
    }
}
