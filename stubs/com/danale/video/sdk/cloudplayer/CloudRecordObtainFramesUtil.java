/*
 * Stand-in for the cloud-record server: recordings lie on this machine, in the folder that the
 * system property cloud.record.dir names, as <dir>/<deviceId>/<channel>/<msgId>.rec (the format
 * is in CloudRecordPlayback).
 */
package com.danale.video.sdk.cloudplayer;

import com.danale.video.comm.entity.PushMsg;
import com.danale.video.sdk.cloud.storage.constant.CloudRecordStorageType;
import com.danale.video.sdk.cloudplayer.listener.OnCloudRecordObtainFramesListener;

import java.io.File;

public class CloudRecordObtainFramesUtil {

    /**
     * Starts playing the message's recording, or returns null when it has none. Both storage
     * types read the same file.
     */
    public CloudRecordPlayback obtainRecordPictureByTimeStampFromPushMsg(String requestId, CloudRecordStorageType storageType,
            String deviceId, int channel, PushMsg pushMsg, OnCloudRecordObtainFramesListener listener) {
        File recording = new File(System.getProperty("cloud.record.dir"),
                deviceId + File.separator + channel + File.separator + pushMsg.getMsgId() + ".rec");
        if (!recording.isFile()) {
            return null;
        }
        return new CloudRecordPlayback(recording, requestId, channel, listener);
    }
}
