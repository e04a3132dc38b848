package com.obnovia.likekids;

import android.content.Context;
import android.content.res.AssetManager;

import com.obnovia.likekids.utility.FSUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test helper: the lesson data zip, built from the lesson media of the app's assets (img/.., snd/..), with the
 * sounds STORED as the app's file descriptors need them, less the entries named to leave out.
 */
public final class DataZip {

    private DataZip() {
    }

    public static File build(Context context, File dir, String... leaveOut) throws IOException {
        File zip = new File(dir, "data.zip");
        AssetManager assets = context.getAssets();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String top : new String[] {"img", "snd"}) {
                for (String folder : assets.list(top)) {
                    for (String name : assets.list(top + "/" + folder)) {
                        String path = top + "/" + folder + "/" + name;
                        if (Arrays.asList(leaveOut).contains(path))
                            continue;
                        byte[] data = read(assets.open(path));
                        ZipEntry entry = new ZipEntry(path);
                        if (top.equals("snd")) {
                            CRC32 crc = new CRC32();
                            crc.update(data);
                            entry.setMethod(ZipEntry.STORED);
                            entry.setSize(data.length);
                            entry.setCompressedSize(data.length);
                            entry.setCrc(crc.getValue());
                        }
                        out.putNextEntry(entry);
                        out.write(data);
                        out.closeEntry();
                    }
                }
            }
        }
        return zip;
    }

    public static byte[] read(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) != -1; )
                out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /**
     * FSUtil's state (the zip it keeps open, its name and size) lives as long as the process, and the tests of
     * one run share it: a test that sets it starts and ends as a new process would have it.
     */
    public static void forget() throws Exception {
        set("sZipFile", null);
        set("sZipName", "");
        set("sDataDir", "");
        set("sZipSize", 0L);
    }

    private static void set(String name, Object value) throws Exception {
        Field field = FSUtil.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
