package dk.melnetix.lib.xmlrpc;

/**
 * Handles making asynchronous XmlRpc calls to InfoGalleri.
 */
public class InfoGalleriXmlRpcClient {
    
    /**
     * Created lazily by getInstance(). It holds no state, so each request method below stands on
     * its own.
     */
    private static InfoGalleriXmlRpcClient instance =  null;

    /**
     * Standard singleton getter.
     */
    public static InfoGalleriXmlRpcClient getInstance() {
        if (instance == null) {
            instance = new InfoGalleriXmlRpcClient();
        }
        return instance;
    }
    
    /**
     * Starts an asynchronous call to getAllGalleries using the given customer id and callback object
     */
    public void getAllGalleries(CharSequence customerId, XmlRpcClientResultListener resultListener) {
        // Returns at once, and the outcome arrives later through resultListener. Each request gets
        // its own new task.
        InfoGalleriXmlRpcClientCall call = new InfoGalleriXmlRpcClientCall();
        call.resultListener = resultListener;
        call.methodName = "getAllGalleries";
        // Params are positional and sent in array order. customerId comes first in every method
        // here.
        call.params = new Object[]{customerId};
        new XmlRpcClientCallTask().execute(call);
    }
    
    /**
     * Starts an asynchronous call to getGalleryChannels using the given customer id, 
     * gallery id and callback object
     */
    public void getGalleryChannels(CharSequence customerId, CharSequence galleryId, XmlRpcClientResultListener resultListener) {
        InfoGalleriXmlRpcClientCall call = new InfoGalleriXmlRpcClientCall();
        call.resultListener = resultListener;
        call.methodName = "getGalleryChannels";
        call.params = new Object[]{customerId, galleryId};
        new XmlRpcClientCallTask().execute(call);
    }    
    
    /**
     * Starts an asynchronous call to getChannelInfoObjects using the given customer id, 
     * gallery channel id and callback object
     */
    public void getChannelInfoObjects(CharSequence customerId, CharSequence channelId, XmlRpcClientResultListener resultListener) {
        InfoGalleriXmlRpcClientCall call = new InfoGalleriXmlRpcClientCall();
        call.resultListener = resultListener;
        call.methodName = "getChannelInfoObjects";
        call.params = new Object[]{customerId, channelId};
        new XmlRpcClientCallTask().execute(call);
    }    
}
