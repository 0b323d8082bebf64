package dk.melnetix.lib.xmlrpc;

import dk.melnetix.lib.log.Log;
import dk.melnetix.lib.processing.ManagedAsyncTask;

import net.NetworkUtils;

import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCFault;

/**
 * This task is responsible for wrapping really low-level 
 * "send HTTP POST and parse results" requests in a thread.
 * 
 * It uses {@link ManagedAsyncTask} so that reading from
 * the network happens off the UI thread.
 * 
 * If starting from scratch, don't use this class directly.
 * Instead, use classes that initiate this task by themselves, 
 * such as InfoGalleriXmlRpcClient.
 * 
 */
public class XmlRpcClientCallTask extends ManagedAsyncTask<XmlRpcClientCall, Void, Object> {

    private static final String logTag = "XmlRpcClientCallTask";
    /**
     * Set in doInBackground and read in onPostExecute, so one task serves exactly one call.
     */
    XmlRpcClientResultListener listener;
    
    @Override
    protected Object doInBackground(XmlRpcClientCall... calls) {
        Object result = null;
        // Pick up the listener first so early failures get reported too
        if (calls != null && calls.length > 0 && calls[0] != null) {
            listener = calls[0].resultListener;
        }
        // Offline is checked before the call array, so an offline device reports the network fault
        // even for an invalid call. The negative codes only tell these local faults apart.
        if (!NetworkUtils.getInstance().isOnline()) {
            result = new XMLRPCFault("No network connection available", -0xFFFFFF);
        } else {
            if (calls == null) {
                Log.e(logTag, "calls is null in " + logTag + ".doInBackground()");
                result = new XMLRPCFault("calls is null", -0xFFFFF0);
            } else if (calls.length <= 0 || calls[0] == null) {
                result = new XMLRPCFault("No valid calls provided to XmlRpcClientCallTask", -0xFFFFFE);
            } else {
                try {
                    listener = calls[0].resultListener;
                    XMLRPCClient client = new XMLRPCClient(calls[0].url.toString(), calls[0].httpContext);
                    // Cancellation is checked only before the request. Once callEx starts, it runs
                    // to completion.
                    if (isCancelled()) {
                        result = new XMLRPCFault("Request cancelled", -0xFFFFFC);
                    } else {
                        if (client != null) {
                            // Only calls[0] is used, and any further calls passed to execute() are
                            // ignored.
                            result = client.callEx(calls[0].methodName, calls[0].params);
                        } else {
                            result = new XMLRPCFault("Unable to create client", -0xFFFFFD);
                        }
                    }
                } catch (Exception e) {
                    // The exception is returned as the result instead of being thrown, so
                    // onPostExecute chooses the listener method.
                    result = e;
                }
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        // Look, have we got a listener in place? 
        if (listener == null) {
            Log.e(logTag, "No listener in " + logTag);
        } else {
            // Did we return success or failure?
            if (result instanceof XMLRPCFault) {
                // Both failure branches pass on only the message, and the fault code is dropped.
                listener.callFailed(((XMLRPCFault)result).getMessage());
            } else if (result instanceof Exception) {
                // XMLRPCException, or any other exception the call threw, such as a bad URL's.
                listener.callFailed(((Exception)result).getMessage());
            } else {
                // Full success. Let the listener handle things.
                listener.callCompleted(result);
            }
        }
    }
}
