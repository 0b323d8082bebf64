package dk.melnetix.lib.xmlrpc;

/**
 * This is the callback interface for results from the
 * XmlRpcClient classes.
 */
public interface XmlRpcClientResultListener {

    /**
     * Invoked from onPostExecute. When a listener is set, exactly one of these two methods runs
     * per task.
     */
    public void callCompleted(Object result);
    
    /**
     * reason is an exception message and may be null.
     */
    public void callFailed(String reason);
}
