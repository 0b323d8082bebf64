/*
 * Stand-in for the XML-RPC client library org.xmlrpc.android, which no registry serves: a fault
 * answered by the server (or made up by the caller), with its message and code.
 */
package org.xmlrpc.android;

public class XMLRPCFault extends XMLRPCException {
    /**
     * The code is stored but never read here, unlike the library's XMLRPCFault, which offers
     * getFaultCode and getFaultString.
     */
    private final int faultCode;

    public XMLRPCFault(String faultString, int faultCode) {
        super(faultString);
        this.faultCode = faultCode;
    }
}
