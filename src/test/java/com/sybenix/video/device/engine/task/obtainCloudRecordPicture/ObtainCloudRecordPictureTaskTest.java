/*
 * Robolectric tests that run ObtainCloudRecordPictureTask through the manager's singleton against
 * recordings written into a temporary folder. Each test writes a .rec file with record and submits
 * a task for a message id with submit. It then waits with awaitEnded and checks two things: the
 * thumbnail that FileUtils finds, and the message ids collected from ACTION_UPDATE_RECORD_THUMB
 * broadcasts. The broadcasts are delivered only when the main looper is idled, which is why
 * awaitEnded idles it last. The tests about timeouts also advance the looper's clock themselves,
 * to fire what the task scheduled.
 */
package com.sybenix.video.device.engine.task.obtainCloudRecordPicture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;

import com.danale.video.comm.entity.PushMsg;
import com.danale.video.sdk.cloud.storage.constant.CloudRecordStorageType;
import com.sybenix.video.util.FileUtils;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ObtainCloudRecordPictureTaskTest {
    private static final String ACCOUNT = "user";
    private static final String DEVICE = "cam1";
    /**
     * Both sizes are multiples of 16, so the encoded picture needs no cropping.
     */
    private static final int WIDTH = 48;
    private static final int HEIGHT = 32;
    /**
     * RGB of every pixel in the test key frame. The first test allows 25 per channel for the loss
     * from H.264 and JPEG.
     */
    private static final int[] COLOUR = {200, 30, 60};

    @Rule
    public TemporaryFolder cloud = new TemporaryFolder();

    private Context context;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // Recording lookups read this property on every request, so pointing it at this test's own
        // empty folder isolates each test's recordings.
        System.setProperty("cloud.record.dir", cloud.getRoot().getPath());
        context = RuntimeEnvironment.getApplication();
        // Collects the message id of every thumbnail-update broadcast, in order; an empty list
        // means none was sent.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getStringExtra(ObtainCloudRecordPictureTask.EXTRA_MSG_ID));
            }
        }, new IntentFilter(ObtainCloudRecordPictureTask.ACTION_UPDATE_RECORD_THUMB), Context.RECEIVER_NOT_EXPORTED);
    }

    @Test
    public void savesFirstVideoFrameAsThumbnailAndBroadcasts() throws Exception {
        // One audio packet at 0 ms, then the key frame at 40 ms, so playback waits about 40 ms
        // before handing on the video.
        record("m1", 1, 40);
        submit("m1");
        awaitEnded();

        byte[] jpeg = Files.readAllBytes(new File(thumbnail("m1")).toPath());
        // FF D8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        BufferedImage image = ImageIO.read(new File(thumbnail("m1")));
        assertEquals(WIDTH, image.getWidth());
        assertEquals(HEIGHT, image.getHeight());
        int pixel = image.getRGB(WIDTH / 2, HEIGHT / 2);
        for (int i = 0; i < 3; i++) {
            // For i = 0, 1, 2 the shift is 16, 8, 0, which picks red, green and blue out of the
            // ARGB int, matching the order of COLOUR.
            int channel = pixel >> (16 - 8 * i) & 0xFF;
            assertTrue("channel " + i + " is " + channel, Math.abs(channel - COLOUR[i]) < 25);
        }
        assertEquals(List.of("m1"), broadcasts);
        assertTrue(ObtainCloudRecordPictureTaskManager.getInstance().mRunningTaskList.isEmpty());
    }

    @Test
    public void messageWithThumbnailIsNotFetchedAgain() throws Exception {
        record("m1", 1, 40);
        // A 4x4 thumbnail already exists, so the width check below shows the task neither replaced
        // it nor broadcast.
        FileUtils.saveRecordThumb(context, ACCOUNT, "m1", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        submit("m1");
        awaitEnded();

        assertTrue(broadcasts.isEmpty());
        assertEquals(4, ImageIO.read(new File(thumbnail("m1"))).getWidth());
    }

    @Test
    public void sameMessageIsFetchedOnceAtATime() throws Exception {
        // The key frame comes 1500 ms after the audio packet, which keeps the first task listed
        // while the second one is submitted.
        record("dup", 1, 1500);
        ObtainCloudRecordPictureTask first = submit("dup");
        await(first::isRunning);
        submit("dup");
        List<ObtainCloudRecordPictureTask> tasks = ObtainCloudRecordPictureTaskManager.getInstance().mRunningTaskList;
        // The duplicate submit adds nothing: the list still holds only the first task.
        assertEquals(1, tasks.size());
        assertSame(first, tasks.get(0));
        awaitEnded();
        assertEquals(List.of("dup"), broadcasts);

        // Deleting the thumbnail makes the message fetchable again; the new task is listed and
        // broadcasts a second time.
        new File(thumbnail("dup")).delete();
        ObtainCloudRecordPictureTask again = submit("dup");
        assertSame(again, tasks.get(0));
        awaitEnded();
        assertEquals(List.of("dup", "dup"), broadcasts);
    }

    @Test
    public void missingOrUnfinishedRecordingEndsWithoutThumbnail() throws Exception {
        // short has three audio packets and no video frame, so its playback reaches the end of the
        // file. none has no file at all.
        record("short", 3, -1);
        submit("none");
        submit("short");
        awaitEnded();

        assertNull(thumbnail("none"));
        assertNull(thumbnail("short"));
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void hundredAndFirstUnusablePacketEndsTheTask() throws Exception {
        // Both key frames are at 0 ms, so no waiting is involved. The key frame is packet 101 in
        // the first recording and packet 102 in the second, which is one unusable packet too many.
        record("hundred", 100, 0);
        record("hundredAndOne", 101, 0);
        submit("hundred");
        submit("hundredAndOne");
        awaitEnded();

        assertNotNull(thumbnail("hundred"));
        assertNull(thumbnail("hundredAndOne"));
        assertEquals(List.of("hundred"), broadcasts);
    }

    @Test
    public void timeoutStopsThePlayback() throws Exception {
        record("slow", 1, 30_000);
        submit("slow");
        // Waits until the task has something scheduled on the main looper. Advancing the clock by
        // 10 s then runs it, and the test expects that to stop the playback.
        await(() -> !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Unstopped, the playback would wait 30 s for its next frame.
        awaitEnded();

        assertNull(thumbnail("slow"));
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void timeoutDuringDecodingWaitsForTheFrame() throws Exception {
        // A large frame takes long enough to decode that the timeout comes in the middle.
        record("large", 0, 0, keyFrame(4096, 2304));
        submit("large");
        // Waits until the timeout is scheduled and a thread named ending in -large is inside the
        // decoder. Only then does the clock advance, so the timeout fires mid-decode.
        await(() -> !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero()
                && Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey().getName().endsWith("-large")
                && Arrays.stream(e.getValue()).anyMatch(f -> f.getMethodName().equals("consumeNalUnitsFromDirectBuffer"))));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        awaitEnded();

        // The frame decoded during the timeout is still saved and broadcast.
        assertNotNull(thumbnail("large"));
        assertEquals(List.of("large"), broadcasts);
    }

    private ObtainCloudRecordPictureTask submit(String msgId) {
        // Channel 0 and DEVICE match the folder that record writes into.
        ObtainCloudRecordPictureTask task = new ObtainCloudRecordPictureTask(context,
                CloudRecordStorageType.STREAM_STORAGE, ACCOUNT, DEVICE, 0, new PushMsg(msgId));
        ObtainCloudRecordPictureTaskManager.getInstance().executorTask(task);
        return task;
    }

    private String thumbnail(String msgId) {
        return FileUtils.getRecordThumbPath(context, ACCOUNT, msgId);
    }

    /** Waits until no task is listed and no playback plays, then delivers the broadcasts. */
    private void awaitEnded() throws InterruptedException {
        // An empty task list alone does not show that every playback thread has returned, so their
        // names are checked as well.
        await(() -> ObtainCloudRecordPictureTaskManager.getInstance().mRunningTaskList.isEmpty()
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("CloudRecordPlayback-")));
        // Delivers the broadcasts that were queued while the tasks ran.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails with "timed out" after 5 s.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    /** Writes audio packets at 0 ms, then a key frame of COLOUR at keyFrameAt ms unless it is negative. */
    private void record(String msgId, int audioPackets, long keyFrameAt) throws IOException {
        record(msgId, audioPackets, keyFrameAt, keyFrame(WIDTH, HEIGHT));
    }

    private void record(String msgId, int audioPackets, long keyFrameAt, byte[] keyFrame) throws IOException {
        // Laid out as <dir>/<device>/<channel>/<msgId>.rec, the layout the recording lookup
        // expects, with channel 0.
        File file = new File(cloud.getRoot(), DEVICE + "/0/" + msgId + ".rec");
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < audioPackets; i++) {
                // Format 2 is not video, so these 16 zero bytes count as unusable packets.
                writeFrame(out, 2, 0, false, new byte[16]);
            }
            if (keyFrameAt >= 0) {
                // Format 1 marks H.264 video.
                writeFrame(out, 1, keyFrameAt, true, keyFrame);
            }
        }
    }

    private static void writeFrame(DataOutputStream out, int format, long timeStamp, boolean isKeyFrame, byte[] data) throws IOException {
        // Field order and widths must match what the playback reads back with DataInputStream.
        out.writeInt(format);
        out.writeLong(timeStamp);
        out.writeBoolean(isKeyFrame);
        out.writeInt(data.length);
        out.write(data);
    }

    private static byte[] keyFrame(int width, int height) {
        Picture rgb = Picture.create(width, height, ColorSpace.RGB);
        byte[] pixels = rgb.getPlaneData(0);
        for (int i = 0; i < pixels.length; i++) {
            // JCodec keeps samples less 128, and the RGB plane is interleaved. So i % 3 cycles R,
            // G, B, and red 200 is stored as 72.
            pixels[i] = (byte) (COLOUR[i % 3] - 128);
        }
        Picture yuv = Picture.create(width, height, ColorSpace.YUV420J);
        // Converts to YUV420J, the input the encoder below is given.
        ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420J).transform(rgb, yuv);
        H264Encoder encoder = H264Encoder.createH264Encoder();
        // Sizes the output buffer from the encoder's own estimate, then copies the encoded bytes
        // out into an array.
        ByteBuffer frame = encoder.encodeFrame(yuv, ByteBuffer.allocate(encoder.estimateBufferSize(yuv))).getData();
        byte[] data = new byte[frame.remaining()];
        frame.get(data);
        return data;
    }
}
