/*
 * Stand-in for the cloud SDK's native H.264 decoder: JCodec's H264Decoder does the decoding. The
 * frame comes out as ARGB_8888 pixels, each one big-endian ARGB int, as Robolectric's Bitmap
 * reads them. The decoder type and output format that the caller sets are not used.
 */
package com.danale.video.jni;

import android.content.Context;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.scale.ColorUtil;

import java.nio.ByteBuffer;

public class Decoder {
    /** Keeps the SPS and PPS that it has seen. */
    private H264Decoder mDecoder = new H264Decoder();
    private Size mSize;
    /** The last decoded picture, in RGB, or null while none is. */
    private Picture mFrame;
    private long mTimeStamp;

    public Decoder(Context context, int type) {
    }

    public void setFormat(int format) {
    }

    /** Decodes the first length bytes of the buffer, from index 0. */
    public void consumeNalUnitsFromDirectBuffer(ByteBuffer buffer, int length, long timeStamp, boolean isKeyFrame) {
        byte[] data = new byte[length];
        buffer.duplicate().position(0).get(data);
        try {
            // The parsers unescape in place, so each gets its own copy.
            VideoCodecMeta meta = mDecoder.getCodecMeta(ByteBuffer.wrap(data.clone()));
            if (meta != null) {
                mSize = meta.getSize();
            }
            if (mSize == null) {
                return;
            }
            Picture yuv = mDecoder.decodeFrame(ByteBuffer.wrap(data),
                    Picture.create((mSize.getWidth() + 15) & ~15, (mSize.getHeight() + 15) & ~15, ColorSpace.YUV420J).getData());
            if (yuv != null) {
                yuv = yuv.cropped();
                Picture rgb = Picture.create(yuv.getWidth(), yuv.getHeight(), ColorSpace.RGB);
                ColorUtil.getTransform(yuv.getColor(), ColorSpace.RGB).transform(yuv, rgb);
                mFrame = rgb;
                mTimeStamp = timeStamp;
            }
        } catch (RuntimeException e) {
            // Not decodable: no frame is ready from it.
        }
    }

    public boolean isFrameReady() {
        return mFrame != null;
    }

    public int getWidth() {
        return mFrame == null ? -1 : mFrame.getWidth();
    }

    public int getHeight() {
        return mFrame == null ? -1 : mFrame.getHeight();
    }

    public int getOutputByteSize() {
        return mFrame == null ? -1 : mFrame.getWidth() * mFrame.getHeight() * 4;
    }

    /** Writes the frame's pixels from index 0 and returns its timestamp, or -1 when none is ready. */
    public long decodeFrameToDirectBuffer(ByteBuffer out) {
        if (mFrame == null) {
            return -1;
        }
        byte[] rgb = mFrame.getPlaneData(0);
        for (int i = 0; i < rgb.length / 3; i++) {
            // JCodec keeps samples less 128.
            out.putInt(i * 4, 0xFF000000 | (rgb[3 * i] + 128) << 16 | (rgb[3 * i + 1] + 128) << 8 | (rgb[3 * i + 2] + 128));
        }
        return mTimeStamp;
    }

    public void destroy() {
        mDecoder = null;
        mFrame = null;
    }
}
