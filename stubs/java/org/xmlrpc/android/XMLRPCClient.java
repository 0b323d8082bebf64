/*
 * Stand-in for the XML-RPC client library org.xmlrpc.android, which no registry serves: posts a
 * methodCall with HttpClient 4 in the given HTTP context (so its cookie store carries the
 * server's session from call to call) and reads the methodResponse or fault back.
 */
package org.xmlrpc.android;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Element;

import java.util.Map;

public class XMLRPCClient {
    private final String url;
    private final HttpContext context;

    public XMLRPCClient(String url, HttpContext context) {
        this.url = url;
        this.context = context;
    }

    /**
     * Calls method with params and answers its result. A fault from the server is thrown as an
     * XMLRPCFault, any other failure as an XMLRPCException.
     */
    public Object callEx(String method, Object[] params) throws XMLRPCException {
        StringBuilder call = new StringBuilder("<methodCall><methodName>").append(method).append("</methodName><params>");
        for (Object param : params == null ? new Object[0] : params) {
            call.append("<param>");
            XMLRPCSerializer.writeValue(call, param);
            call.append("</param>");
        }
        call.append("</params></methodCall>");

        // A new client is made for each call and shut down after it, whereas the library's
        // XMLRPCClient keeps one HttpClient across calls. Here only the shared HttpContext carries
        // cookies from one call to the next.
        DefaultHttpClient client = new DefaultHttpClient();
        byte[] body;
        try {
            HttpPost post = new HttpPost(url);
            ByteArrayEntity entity = new ByteArrayEntity(XMLRPCSerializer.bytes(call));
            entity.setContentType("text/xml; charset=UTF-8");
            post.setEntity(entity);
            HttpResponse response = client.execute(post, context);
            body = EntityUtils.toByteArray(response.getEntity());
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new XMLRPCException("HTTP status " + response.getStatusLine());
            }
        } catch (XMLRPCException e) {
            throw e;
        } catch (Exception e) {
            throw new XMLRPCException(e);
        } finally {
            client.getConnectionManager().shutdown();
        }

        Element root = XMLRPCSerializer.parse(body);
        if (!XMLRPCSerializer.children(root, "fault").isEmpty()) {
            Map<?, ?> fault = (Map<?, ?>) XMLRPCSerializer.readValue(XMLRPCSerializer.child(XMLRPCSerializer.child(root, "fault"), "value"));
            throw new XMLRPCFault(String.valueOf(fault.get("faultString")), fault.get("faultCode") instanceof Integer ? (Integer) fault.get("faultCode") : 0);
        }
        Element param = XMLRPCSerializer.child(XMLRPCSerializer.child(root, "params"), "param");
        return XMLRPCSerializer.readValue(XMLRPCSerializer.child(param, "value"));
    }
}
