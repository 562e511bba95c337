/*
 * Receives XML-RPC results and failures; the two-argument forms also name the called method.
 */
package com.galrirex.ibigdan.api;

public interface XMLRPCMethodCallback {

    public void onResponseReceived(Object result);

    public void onResponseReceived(Object result, String method);
    
    public void onErrorReceived(Object result, String method);
}
