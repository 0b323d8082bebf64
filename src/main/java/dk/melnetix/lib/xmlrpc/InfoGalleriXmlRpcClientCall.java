package dk.melnetix.lib.xmlrpc;

import dk.melnetix.lib.utils.AppConfiguration;

import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.SyncBasicHttpContext;

/**
 * XmlRpcClientCall configured for use with InfoGallery.
 * 
 * The one thing this XmlRpcClientCall does compared to its superclass
 * is to use a static SyncBasicHttpContext with a BasicCookieStore.
 * 
 * By keeping the same SyncBasicHttpContext as long as we're running,
 * we keep sending the same cookies back and forth to InfoGallery, which
 * means all our XmlRpc calls will be treated as belonging to the same
 * "session".
 */
public class InfoGalleriXmlRpcClientCall extends XmlRpcClientCall {
    
    /**
     * Shared by every InfoGalleri call for the life of the process, so all calls share one cookie
     * store and so one server session. The null argument means there is no parent context.
     */
    private static SyncBasicHttpContext infoGalleryHttpContext = new SyncBasicHttpContext(null);
    
    static {
        // Registers the store under HttpClient's cookie store key, so cookies set by one response
        // go out with later calls.
        infoGalleryHttpContext.setAttribute(ClientContext.COOKIE_STORE, new BasicCookieStore());
    }
    
    /**
     * Constructor - configures XmlRpClientCall to be InfoGallery specific
     * by settings the right URL and setting the static HTTP context.
     */
    public InfoGalleriXmlRpcClientCall() {
        // Read on each construction, so a changed configured URL applies to the next call.
        url = AppConfiguration.getInstance().getInfoGalleriXmlRpcUrl();
        httpContext = infoGalleryHttpContext;
    }
}
