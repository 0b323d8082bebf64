package dk.melnetix.lib.xmlrpc;

import org.apache.http.protocol.SyncBasicHttpContext;

/**
 * Represents an XmlRpc request. Just a struct holding all
 * the necessary information.
 */
public class XmlRpcClientCall {
    
    /**
     * URL of the XmlRpc endpoint
     */
    public CharSequence url;
    
    /**
     * HTTP context to use in the request
     */
    public SyncBasicHttpContext httpContext;
    
    /**
     * Name of the XmlRpc method to call
     */
    public String methodName;
    
    /**
     * Parameters to the XmlRpc method
     */
    public Object[] params;
    
    /**
     * Object that will be notified when the call completes
     * or fails.
     */
    public XmlRpcClientResultListener resultListener;
}
