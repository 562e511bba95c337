// Stand-in for android-xmlrpc's XMLRPCException: a call failed (transport, parse or fault).
package org.xmlrpc.android;

public class XMLRPCException extends Exception {
    public XMLRPCException(String message, Throwable cause) {
        super(message, cause);
    }
}
