/*
 * Stand-in for the NOS upload SDK's WanNOSObject, written from this app's calls: where an upload
 * goes (bucket and object name), the token that allows it, and the content type.
 */
package com.netease.cloud.nos.android.core;

public class WanNOSObject {

    String mUploadToken;
    String mBucketName;
    String mObjectName;
    String mContentType;

    public void setUploadToken(String uploadToken) {
        mUploadToken = uploadToken;
    }

    public void setNosBucketName(String bucketName) {
        mBucketName = bucketName;
    }

    public void setNosObjectName(String objectName) {
        mObjectName = objectName;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }
}
