/*
 * Grabs one thumbnail frame from a cloud recording linked to a push message. run skips the work if
 * a thumbnail already exists. Otherwise it creates a decoder, asks the SDK util for frames with
 * this task as listener, and arms a 10 s timeout. Frames arrive through onObtainFrameDatasCallback
 * and go to handlerData. It counts chunks that are not video or not yet decodable, and on the
 * first ready frame it decodes an ARGB bitmap, saves it and broadcasts the tag. Once the decoder
 * exists, each ending path goes through release, which destroys the decoder, cancels the timeout
 * and removes the task from the manager.
 */
package com.sybenix.video.device.engine.task.obtainCloudRecordPicture;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.danale.video.comm.entity.PushMsg;
import com.danale.video.jni.CloudPlayback;
import com.danale.video.jni.Decoder;
import com.danale.video.sdk.cloud.storage.constant.CloudRecordStorageType;
import com.danale.video.sdk.cloudplayer.CloudRecordObtainFramesUtil;
import com.danale.video.sdk.cloudplayer.CloudRecordPlayback;
import com.danale.video.sdk.cloudplayer.listener.OnCloudRecordObtainFramesListener;
import com.sybenix.video.device.engine.task.AbstractObtainFrameTask;
import com.sybenix.video.util.FileUtils;

import java.nio.ByteBuffer;

public class ObtainCloudRecordPictureTask extends AbstractObtainFrameTask<ObtainCloudRecordPictureTask> implements OnCloudRecordObtainFramesListener {
    public static final String TAG = ObtainCloudRecordPictureTask.class.getSimpleName();

    /**
     * 定义广播
     */
    public static final String ACTION_UPDATE_RECORD_THUMB = "com.danale.video.ACTION_UPDATE_RECORD_THUMB";
    /**
     * Extra key in the broadcast. Its value is the task tag, which is the push message id.
     */
    public static final String EXTRA_MSG_ID = "msg_id";
    /**
     * 截图超时时需要停止当前的抓取任务
     */
    private CloudRecordPlayback mRecordPlayback;

    private CloudRecordStorageType mMode;
    private PushMsg mMsg;
    private String mAccount;
    private String mDeviceId;
    private int mChannel;

    private String mRequestId;

    /**
     * 录像保存时间戳
     */
    private long mTimeStamp = -1;
    /**
     * 录像分段偏移量
     */
    private int mOffset = -1;
    /**
     * 是否正在运行
     */
    private boolean mIsRunning = false;
    /**
     * 解码器
     */
    private Decoder mDecoder;

    private Context mContext;
    private CloudRecordObtainFramesUtil mObtainPicUtil;
    /**
     * 超时等待时长，单位是毫秒
     */
    private static final int MAX_TOLERATE_TRASH_DATA_TIME = 10000;
    /**
     * 最大的容错次数
     */
    private static final int MAX_TOLERATE_TRASH_DATA_TIMES = 100;
    private static final int MSG_TOLERATE_TRASH_DATA_TIME = 0x01;
    /**
     * 回调返回的数据中一次获得的可能是视频帧数据，也可能是音频频帧数据，
     * 此处接收的脏数据次数
     */
    private int mTrashDataTimes = 0;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the task. On
     * timeout, stop and release run on a new thread rather than on that looper's thread.
     */
    private Handler mTimeOutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TOLERATE_TRASH_DATA_TIME:
                    new Thread() {
                        @Override
                        public void run() {
                            if (mRecordPlayback != null) {
                                mRecordPlayback.stop();
                            }
                            release();
                        }
                    }.start();
                    break;
            }
        }
    };

    /**
     * 云录像模式
     */
    public enum CloudRecordMode {
        STREAM(0), //流形式录像(按照时间戳)
        FILE(1);//分段录像（按照偏移量）

        int mode;

        CloudRecordMode(int mode) {
            this.mode = mode;
        }

        public int getMode() {
            return mode;
        }
    }


    public ObtainCloudRecordPictureTask(Context context, CloudRecordStorageType mode, String account, String deviceId, int channel, PushMsg msg) {
        // The push message id becomes the tag, so the manager treats tasks for the same message as
        // duplicates. msg must not be null.
        setTag(msg.getMsgId());
        mMode = mode;
        mMsg = msg;
        mAccount = account;
        mDeviceId = deviceId;
        mChannel = channel;
        mTrashDataTimes = 0;
        mContext = context;
        mObtainPicUtil = new CloudRecordObtainFramesUtil();
    }

    @Override
    public void run() {
        /**
         * 如果录像缩略图已存在或无法抓取，则终止任务并从任务列表中移除
         */
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // The flag is set before the checks, so while this run is active the manager drops a
        // resubmitted task with the same tag.
        mIsRunning = true;
        // A false result means a thumbnail path already exists. The task then only leaves the
        // manager's list, because no decoder has been created yet.
        if (!checkWhetherSaveRecordPic(mAccount, getTag(), false)) {
            getTaskManager().taskExecuteOver(this);
            mIsRunning = false;
            return;
        }

        if (mObtainPicUtil == null) {
            getTaskManager().taskExecuteOver(this);
            mIsRunning = false;
            return;
        }

        //为每个任务创建一个Decoder，用于一一对应接收和处理数据
        mDecoder = new Decoder(this.mContext, 1);
        mDecoder.setFormat(2);

        // FILE_STORAGE is passed through unchanged, and any other mode, including null, becomes
        // STREAM_STORAGE. The tag is the request id that callbacks are later checked against.
        mRecordPlayback = mObtainPicUtil.obtainRecordPictureByTimeStampFromPushMsg(this.getTag(),
                (mMode == CloudRecordStorageType.FILE_STORAGE)
                        ? CloudRecordStorageType.FILE_STORAGE : CloudRecordStorageType.STREAM_STORAGE, mDeviceId, mChannel, mMsg, this);

        // Without a playback no frames will come, so the task ends before any timeout is armed.
        if (mRecordPlayback == null) {
            release();
            mIsRunning = false;
            return;
        }

        /**
         * 需要一个超时机制保证录像异常情况下的每次截图都能够结束掉，并且释放资源
         */
        mTimeOutHandler.sendEmptyMessageDelayed(MSG_TOLERATE_TRASH_DATA_TIME, MAX_TOLERATE_TRASH_DATA_TIME);
    }

    @Override
    public void release() {
        // Reachable from the data callback, the failure callback and the timeout thread. The
        // decoder is destroyed once and then nulled, never while handlerData, which holds the
        // same lock, uses it. mIsRunning is not changed here, so callers clear it.
        synchronized (this) {
            if (mDecoder != null) {
                mDecoder.destroy();
                mDecoder = null;
            }
            mTimeOutHandler.removeMessages(MSG_TOLERATE_TRASH_DATA_TIME);
            getTaskManager().taskExecuteOver(this);
        }
    }

    @Override
    public void notifyToUpdate(String id) {
        // Without a context no broadcast is sent. The broadcast always carries getTag(), not the
        // id argument.
        if (mContext == null) {
            return;
        }
        Intent intent = new Intent(ACTION_UPDATE_RECORD_THUMB);
        intent.putExtra(EXTRA_MSG_ID, getTag());
        mContext.sendBroadcast(intent);
    }

    @Override
    public boolean isRunning() {
        return mIsRunning;
    }

    @Override
    public synchronized boolean handlerData(int channel, int format, long timeStamp, boolean isKeyFrame, byte[] data) {
        // 格式1为视频帧数据
        if (format != 1) {
            /**
             * 当获取的数据格式不是视频流数据时，需要做容错处理，如果次数超过了阈值，说明服务端当前无法正确截取指定录像帧
             */
            mTrashDataTimes++;
            // The return value is true once this task has ended and false while it still waits for
            // more frames.
            if (mTrashDataTimes > MAX_TOLERATE_TRASH_DATA_TIMES) {
                release();
                mIsRunning = false;
                return true;
            }
            return false;
        }

        if (mDecoder != null) {
            // The decoder reads from a direct buffer, so each chunk is copied into a new one of
            // exactly data.length bytes.
            ByteBuffer buffer = ByteBuffer.allocateDirect(data.length);
            buffer.put(data);
            //因为为了适配分段录像，所以采用传入isKeyFrame形式获取帧，
            // 为了适配流形式录像获取帧，可以采用传入确定的某时间点重新去获取对应的帧数据的方式
            mDecoder.consumeNalUnitsFromDirectBuffer(buffer, data.length, timeStamp, isKeyFrame);
            if (mDecoder.isFrameReady()) {

                // A ready frame resets the unusable-data count.
                mTrashDataTimes = 0;
                int bufferSize = mDecoder.getOutputByteSize();
                int targetWidth = mDecoder.getWidth();
                int targetHeight = mDecoder.getHeight();
                //给到这么多数据，以后可以做调整分辨率的操作
                if (bufferSize != -1 && targetHeight != -1 && targetWidth != -1) {
                    // copyPixelsFromBuffer needs at least width*height*4 bytes for ARGB_8888. For
                    // example, 640x360 needs 921600 bytes, and a smaller bufferSize makes it
                    // throw.
                    ByteBuffer dataBuff = ByteBuffer.allocateDirect(bufferSize);
                    long ret = mDecoder.decodeFrameToDirectBuffer(dataBuff);
                    if (ret != -1) {
                        // The bitmap copy reads from the buffer's current position, so the
                        // position is reset to the start after decoding.
                        dataBuff.position(0);
                        Bitmap bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
                        bitmap.copyPixelsFromBuffer(dataBuff);
                        if (bitmap != null) {
                            //保存路径
                            FileUtils.saveRecordThumb(mContext, mAccount, getTag(), bitmap);
                            //通知上层数据更新
                            notifyToUpdate(getTag());
                        }
                        // clear only resets the buffer positions. The memory is freed once the
                        // buffers are no longer referenced.
                        buffer.clear();
                        dataBuff.clear();
                        if (bitmap != null) {
                            // The bitmap is only needed until it is saved, so its pixel memory is
                            // freed right away.
                            bitmap.recycle();
                            bitmap = null;
                        }
                    }
                }
                //必须手动释放
                release();
                mIsRunning = false;
                return true;
            } else {
                // Frames that are not yet ready count toward the same 100-chunk limit as non-video
                // data.
                mTrashDataTimes++;
                if(mTrashDataTimes > MAX_TOLERATE_TRASH_DATA_TIMES){
                    release();
                    mIsRunning = false;
                    return true;
                }
                return false;
            }
        } else {
            // A null decoder means release has already run, for example after the timeout, so
            // later callbacks just end the task.
            release();
            mIsRunning = false;
            return true;
        }

    }

    /**
     * Returns false when FileUtils reports a thumbnail path for this account and message. An empty
     * or null msgId always returns true.
     */
    private boolean checkWhetherSaveRecordPic(String account, String msgId, boolean needForceToSaveRecordPic) {

        if (!TextUtils.isEmpty(msgId)) {
            String recordThumbFilePath = FileUtils.getRecordThumbPath(mContext, account, msgId);
            if (recordThumbFilePath != null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onObtainFailed(String requestId) {

        // An SDK failure ends the task through the same cleanup as success.
        release();
        mIsRunning = false;
    }


    @Override
    public boolean onObtainFrameDatasCallback(String requestId, CloudPlayback.RecordFrameData data) {
        mRequestId = requestId;

        boolean retValue = false;
        // requestId must not be null. A null data object for the matching request returns false,
        // so the task keeps waiting. A callback for another request id ends this task.
        if (requestId.equals(this.getTag())) {
            if (data != null)
                retValue = handlerData(data.channel, data.format, data.timeStamp, data.isKeyFrame, data.data);
            return retValue;
        } else {
            release();
            mIsRunning = false;
            return true;//需要特异性处理
        }
    }
}
