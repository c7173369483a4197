/*
 * Stand-in for the cloud SDK's listener of a playback's frames.
 */
package com.danale.video.sdk.cloudplayer.listener;

import com.danale.video.jni.CloudPlayback;

public interface OnCloudRecordObtainFramesListener {

    void onObtainFailed(String requestId);

    /** Returns true once the listener wants no more frames. */
    boolean onObtainFrameDatasCallback(String requestId, CloudPlayback.RecordFrameData data);
}
