/*
 * Saves a record thumbnail as a JPEG and finds it again. The path is built by getRecordThumbFile
 * from the account and message id, so a thumbnail saved for one pair is found only by that same
 * pair. Failures while writing are logged and never thrown, so callers learn of a missing
 * thumbnail only through getRecordThumbPath returning null.
 */
package com.sybenix.video.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 文件工具类: record thumbnails are JPEG files under the app's files folder,
 * record_thumb/<account>/<msgId>.jpg.
 */
public class FileUtils {
    public static final String TAG = FileUtils.class.getSimpleName();

    private static File getRecordThumbFile(Context context, String account, String msgId) {
        return new File(new File(new File(context.getFilesDir(), "record_thumb"), account), msgId + ".jpg");
    }

    /**
     * 保存录像缩略图
     */
    public static void saveRecordThumb(Context context, String account, String msgId, Bitmap bitmap) {
        File file = getRecordThumbFile(context, account, msgId);
        // Creates the record_thumb and account folders on the first save. Its result is ignored:
        // if the folders cannot be made, the stream below fails to open and that IOException is
        // only logged.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // Writes at quality 90 of 100. Opening the stream truncates any earlier file, so
            // saving again for the same message replaces the old thumbnail.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "saveRecordThumb " + file, e);
        }
    }

    /**
     * 录像缩略图路径，不存在时为null
     */
    public static String getRecordThumbPath(Context context, String account, String msgId) {
        File file = getRecordThumbFile(context, account, msgId);
        // Uses isFile rather than exists, so a folder that happens to have this name also counts
        // as no thumbnail.
        return file.isFile() ? file.getAbsolutePath() : null;
    }
}
