/*
 * Wraps a byte stream in a Reader. The constructor peeks at up to four leading bytes through a
 * pushback stream and picks a charset from any byte-order mark. It then pushes back every peeked
 * byte that follows the mark. The rest goes to an InputStreamReader, which read and close only
 * pass through to.
 */
package com.obnovia.likekids.grammar;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

/**
 * Reader that skips a byte-order mark and decodes in the encoding it names (UTF-8, UTF-16 BE/LE,
 * UTF-32 BE/LE). Without a mark it uses defaultEnc, or UTF-8 when that is null.
 */
public class UnicodeReader extends Reader {
    private static final int BOM_SIZE = 4;

    private final InputStreamReader mReader;

    public UnicodeReader(InputStream in, String defaultEnc) throws IOException {
        PushbackInputStream pin = new PushbackInputStream(in, BOM_SIZE);
        byte[] b = new byte[BOM_SIZE];
        int n = 0;
        int r;
        // read may return fewer bytes than asked, so this loops until four are in or the stream
        // ends. A stream shorter than four bytes leaves n small, which the length checks below
        // allow for.
        while (n < BOM_SIZE && (r = pin.read(b, n, BOM_SIZE - n)) != -1) {
            n += r;
        }

        String enc;
        int bom;
        if (n >= 4 && b[0] == (byte) 0x00 && b[1] == (byte) 0x00 && b[2] == (byte) 0xFE && b[3] == (byte) 0xFF) {
            enc = "UTF-32BE";
            bom = 4;
        } else if (n >= 4 && b[0] == (byte) 0xFF && b[1] == (byte) 0xFE && b[2] == (byte) 0x00 && b[3] == (byte) 0x00) {
            // checked before UTF-16LE, whose mark it starts with
            enc = "UTF-32LE";
            bom = 4;
        } else if (n >= 3 && b[0] == (byte) 0xEF && b[1] == (byte) 0xBB && b[2] == (byte) 0xBF) {
            enc = "UTF-8";
            bom = 3;
        } else if (n >= 2 && b[0] == (byte) 0xFE && b[1] == (byte) 0xFF) {
            enc = "UTF-16BE";
            bom = 2;
        } else if (n >= 2 && b[0] == (byte) 0xFF && b[1] == (byte) 0xFE) {
            enc = "UTF-16LE";
            bom = 2;
        } else {
            enc = (defaultEnc != null) ? defaultEnc : "UTF-8";
            bom = 0;
        }

        // Example: a UTF-8 mark followed by one byte gives n 4 and bom 3, so that one byte goes
        // back to be decoded. With no mark, all n bytes go back.
        if (n > bom) {
            pin.unread(b, bom, n - bom);
        }
        // An encoding name InputStreamReader doesn't know makes it throw
        // UnsupportedEncodingException, an IOException.
        mReader = new InputStreamReader(pin, enc);
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        return mReader.read(cbuf, off, len);
    }

    @Override
    public void close() throws IOException {
        mReader.close();
    }
}
