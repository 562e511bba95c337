// Stand-in for Universal Image Loader's URLConnectionImageDownloader: opens an address (http, file) over URLConnection.
package com.nostra13.universalimageloader.core.download;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class URLConnectionImageDownloader {
    public InputStream getStream(String uri) throws IOException {
        URLConnection connection = new URL(uri).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(20000);
        return connection.getInputStream();
    }
}
