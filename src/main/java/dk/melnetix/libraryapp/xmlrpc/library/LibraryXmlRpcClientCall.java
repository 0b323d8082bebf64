/*
 * Points each call at the library server URL from the libraryXmlRpcServerUrl string and gives all
 * instances one shared HTTP context whose cookie store persists across calls.
 */
package dk.melnetix.libraryapp.xmlrpc.library;

import dk.melnetix.lib.utils.AppApplication;
import dk.melnetix.lib.xmlrpc.XmlRpcClientCall;
import dk.melnetix.libraryapp.R;

import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.SyncBasicHttpContext;

public class LibraryXmlRpcClientCall extends XmlRpcClientCall {
    private static SyncBasicHttpContext libraryHttpContext = new SyncBasicHttpContext(null);

    static {
        // Runs once when the class loads, before any constructor hands the context to a call.
        libraryHttpContext.setAttribute(ClientContext.COOKIE_STORE, new BasicCookieStore());
    }

    public LibraryXmlRpcClientCall() {
        url = AppApplication.getAppContext().getString(R.string.libraryXmlRpcServerUrl);
        httpContext = libraryHttpContext;
    }
}
