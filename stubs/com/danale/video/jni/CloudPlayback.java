/*
 * Stand-in for the cloud SDK's playback types: only the frame that a playback hands on.
 */
package com.danale.video.jni;

public class CloudPlayback {

    public static class RecordFrameData {
        public int channel;
        /** 1 is video (H.264 Annex B), anything else audio. */
        public int format;
        /** Milliseconds. */
        public long timeStamp;
        public boolean isKeyFrame;
        public byte[] data;
    }
}
