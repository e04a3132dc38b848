package com.fenvitor.android.openplayer;

import android.content.res.AssetFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * The encoded bytes of one clip: the part of an AssetFileDescriptor's file from its start offset,
 * of its length. The clip owns the descriptor and closes it when read.
 */
public class DataSource {
    private final AssetFileDescriptor mAfd;
    private final FileInputStream mStream;
    private long mLeft;

    public DataSource(AssetFileDescriptor afd) throws IOException {
        mAfd = afd;
        mStream = new FileInputStream(afd.getFileDescriptor());
        mStream.getChannel().position(afd.getStartOffset());
        mLeft = afd.getLength() < 0 ? Long.MAX_VALUE : afd.getLength();
    }

    public boolean isSourceValid() {
        return mAfd.getFileDescriptor().valid();
    }

    /** Reads up to len bytes; returns -1 at the end of the clip. */
    int read(byte[] buffer, int offset, int len) throws IOException {
        if (mLeft <= 0)
            return -1;
        int n = mStream.read(buffer, offset, (int) Math.min(len, mLeft));
        if (n > 0)
            mLeft -= n;
        return n;
    }

    /** Closes the descriptor (and so the stream, which shares it); a failure is only logged. */
    void close() {
        try {
            mAfd.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
