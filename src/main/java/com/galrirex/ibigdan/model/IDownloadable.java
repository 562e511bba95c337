/*
 * Models list remote image URLs, then rewrite them through a caller-supplied link map.
 */
package com.galrirex.ibigdan.model;

import java.util.Map;

public interface IDownloadable {
    Map<String,String> fetchImagesToDownload();
    boolean replaceImagesWithLocal(Map<String,String> imgLinks);
}
