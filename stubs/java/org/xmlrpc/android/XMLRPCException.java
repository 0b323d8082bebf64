/*
 * Stand-in for the XML-RPC client library org.xmlrpc.android, which no registry serves: the
 * exception a failed call throws.
 */
package org.xmlrpc.android;

public class XMLRPCException extends Exception {

    public XMLRPCException(String message) {
        super(message);
    }

    public XMLRPCException(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
