/*
 * Stand-in for the cloud SDK's storage types of a cloud recording.
 */
package com.danale.video.sdk.cloud.storage.constant;

public enum CloudRecordStorageType {
    FILE_STORAGE,
    STREAM_STORAGE
}
