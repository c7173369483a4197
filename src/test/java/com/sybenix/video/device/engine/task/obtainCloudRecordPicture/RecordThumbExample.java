/*
 * Runs ObtainCloudRecordPictureTask for message ids given as system properties and waits for every
 * task to end while advancing the main looper. It then prints, for each message, its thumbnail
 * path and size, or that it has none. cloud.record.dir defaults to stubs/cloud, account to empty
 * and channel to 0; device has no default. The manager singleton is replaced before any task is
 * submitted and released at the end.
 */
package com.sybenix.video.device.engine.task.obtainCloudRecordPicture;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.danale.video.comm.entity.PushMsg;
import com.danale.video.sdk.cloud.storage.constant.CloudRecordStorageType;
import com.sybenix.video.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * Fetches the thumbnails of some push messages as an app does, and prints them. Run it with
 * mvn -q test -Dtest=RecordThumbExample -Ddevice=cam1 -Dmsgs=m1,m2 (README).
 */
@RunWith(RobolectricTestRunner.class)
public class RecordThumbExample {

    @Test
    public void fetchThumbnails() throws InterruptedException {
        // Keeps a cloud.record.dir given on the command line and falls back to stubs/cloud
        // otherwise.
        System.setProperty("cloud.record.dir", System.getProperty("cloud.record.dir", "stubs/cloud"));
        String account = System.getProperty("account", "");
        String device = System.getProperty("device");
        int channel = Integer.parseInt(System.getProperty("channel", "0"));
        // Message ids are given comma-separated in one property.
        String[] msgs = System.getProperty("msgs", "").split(",");
        Context context = RuntimeEnvironment.getApplication();

        // Sets the max size to the number of messages and must run before the first executorTask,
        // which uses getInstance.
        ObtainCloudRecordPictureTaskManager.setSingleInstance(
                new ObtainCloudRecordPictureTaskManager.Builder().setMaxSize(msgs.length).builder());
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                System.out.println("updated: " + intent.getStringExtra(ObtainCloudRecordPictureTask.EXTRA_MSG_ID));
            }
        }, new IntentFilter(ObtainCloudRecordPictureTask.ACTION_UPDATE_RECORD_THUMB), Context.RECEIVER_NOT_EXPORTED);

        for (String msg : msgs) {
            ObtainCloudRecordPictureTaskManager.getInstance().executorTask(new ObtainCloudRecordPictureTask(context,
                    CloudRecordStorageType.STREAM_STORAGE, account, device, channel, new PushMsg(msg)));
        }
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        // Each pass sleeps 100 ms of real time, then advances the looper's clock by 100 ms. This
        // lets scheduled timeouts and broadcasts run while the tasks are still working.
        while (!ObtainCloudRecordPictureTaskManager.getInstance().mRunningTaskList.isEmpty()) {
            Thread.sleep(100);
            mainLooper.idleFor(Duration.ofMillis(100));
        }
        // Delivers any broadcasts still queued after the last task ended.
        mainLooper.idle();

        for (String msg : msgs) {
            String path = FileUtils.getRecordThumbPath(context, account, msg);
            if (path == null) {
                System.out.println(msg + ": no thumbnail");
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Reads only the image size into outWidth and outHeight, without decoding pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                System.out.println(msg + ": " + path + " " + options.outWidth + "x" + options.outHeight);
            }
        }
        ObtainCloudRecordPictureTaskManager.getInstance().release();
    }
}
