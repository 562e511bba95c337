package com.galrirex.ibigdan.application;

public interface DataChangedCallback {

	/**
	 * Callback for data received from Local database.
	 */
    void onDbDataRecieved(boolean isDownloadedTabVisible);
    
    /**
     * Sent when the local database query returns no entries.
     */
    void onDbErrorDataReceived();
    
    /**
     * Callback for data received from remote LJ.
     * 
     * @param hasNewEntries <b>true</b> if new entries has been recieved from remote LJ<br>
     * <b>false</b> if empty list has been received from remote LJ
     */
    void onApiDataRecieved(boolean hasNewEntries);
    
    /**
     * Sent when an events request reports an XML-RPC fault or exception.
     */
    void onApiErrorDataRecieved();
}
