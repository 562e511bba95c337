// Stand-in for android-xmlrpc's XMLRPCFault: the server answered with a fault; getMessage() is its fault string.
package org.xmlrpc.android;

public class XMLRPCFault extends XMLRPCException {
    public XMLRPCFault(String faultString, Throwable cause) {
        super(faultString, cause);
    }
}
