// Stand-in for android-xmlrpc's XMLRPCClient: hands calls on to aXMLRPC (de.timroes.axmlrpc). Structs come
// back as HashMap, arrays as Object[], faults as XMLRPCFault.
package org.xmlrpc.android;

import de.timroes.axmlrpc.XMLRPCRuntimeException;
import de.timroes.axmlrpc.XMLRPCServerException;

import java.net.MalformedURLException;
import java.net.URL;

public class XMLRPCClient {
    private final de.timroes.axmlrpc.XMLRPCClient client;

    public XMLRPCClient(String url) {
        try {
            // i8 and nil both ways (null arguments go out as <nil/>), untyped values read as strings
            client = new de.timroes.axmlrpc.XMLRPCClient(new URL(url), de.timroes.axmlrpc.XMLRPCClient.FLAGS_8BYTE_INT
                    | de.timroes.axmlrpc.XMLRPCClient.FLAGS_NIL | de.timroes.axmlrpc.XMLRPCClient.FLAGS_DEFAULT_TYPE_STRING);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(url, e);
        }
    }

    /** Sends the header with every later call; adding the same name again replaces its value. */
    public void addHeader(String name, String value) {
        client.setCustomHttpHeader(name, value);
    }

    /** params may be null (no parameters). */
    public Object callEx(String method, Object[] params) throws XMLRPCException {
        try {
            return client.call(method, params);
        } catch (XMLRPCServerException e) {
            // aXMLRPC appends " [code]" to the fault string
            String message = e.getMessage();
            throw new XMLRPCFault(message.substring(0, message.lastIndexOf(" [")), e);
        } catch (de.timroes.axmlrpc.XMLRPCException | XMLRPCRuntimeException e) {
            throw new XMLRPCException(e.getMessage(), e);
        }
    }
}
