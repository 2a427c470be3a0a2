/*
 * Plain holder for one upload's name, MIME type, field, bytes and path.
 */
package com.melbevel.instarabbi.data;

public class WebUploadInfo {
    public String fileName;
    public String mime;
    public String paramName;
    public byte[] data;
    public String filePath;
}
