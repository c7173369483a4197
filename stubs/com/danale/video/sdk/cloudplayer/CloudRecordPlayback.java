/*
 * Stand-in for the cloud SDK's record playback, part of the stand-in cloud-record server. A
 * recording is a sequence of frames, each written by DataOutputStream as int format, long
 * timeStamp (ms), boolean isKeyFrame, int length and that many bytes. It plays in real time on a
 * thread of its own, each frame handed on when its timestamp comes due, counted from the first.
 */
package com.danale.video.sdk.cloudplayer;

import com.danale.video.jni.CloudPlayback;
import com.danale.video.sdk.cloudplayer.listener.OnCloudRecordObtainFramesListener;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class CloudRecordPlayback {
    private final Thread mThread;
    private volatile boolean mStopped;

    CloudRecordPlayback(File recording, String requestId, int channel, OnCloudRecordObtainFramesListener listener) {
        mThread = new Thread(() -> play(recording, requestId, channel, listener), "CloudRecordPlayback-" + requestId);
        mThread.setDaemon(true);
        mThread.start();
    }

    public void stop() {
        mStopped = true;
        mThread.interrupt();
    }

    private void play(File recording, String requestId, int channel, OnCloudRecordObtainFramesListener listener) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(recording)))) {
            long start = System.currentTimeMillis();
            long first = -1;
            while (!mStopped) {
                CloudPlayback.RecordFrameData frame = new CloudPlayback.RecordFrameData();
                frame.channel = channel;
                frame.format = in.readInt();
                frame.timeStamp = in.readLong();
                frame.isKeyFrame = in.readBoolean();
                frame.data = new byte[in.readInt()];
                in.readFully(frame.data);
                if (first == -1) {
                    first = frame.timeStamp;
                }
                long wait = start + frame.timeStamp - first - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
                if (mStopped || listener.onObtainFrameDatasCallback(requestId, frame)) {
                    return;
                }
            }
        } catch (InterruptedException e) {
            return;
        } catch (IOException e) {
            // Unreadable, or ended before the listener had what it wanted.
        }
        if (!mStopped) {
            listener.onObtainFailed(requestId);
        }
    }
}
