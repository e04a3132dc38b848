/*
 * Answers asset-folder queries from a prebuilt listing, the lines of "asset.index", instead of
 * asking the AssetManager each time. One shared instance is created on the first getAssets call
 * and keeps that call's manager. Paths are converted from forward slashes to the index's backslash
 * form before being matched. If the index cannot be read, or a path starts with "testdata", each
 * query goes straight to the AssetManager.
 */
package com.obnovia.likekids;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class AssetIndex {
    /**
     * Set on the first getAssets call; later calls return it and ignore their AssetManager
     * argument.
     */
    private static AssetIndex s_assetsCache = null;

    private AssetManager m_am;
    private List<String> m_files;

    private AssetIndex(AssetManager am) {
        m_am = am;
        InputStream stIndex = null;
        try {
            // On IOException m_files stays null, which sends every later query to the
            // AssetManager.
            stIndex = m_am.open("asset.index");
            m_files = IOUtils.readLines(stIndex, Charset.forName("UTF-8"));
        } catch (IOException ex) {
            //ignore
        } finally {
            IOUtils.closeQuietly(stIndex);
        }
    }

    public int numFiles(String folder) throws IOException {
        int len = 0;

        if (m_files != null && isIndexed(folder)) {
            // The trailing backslash is dropped so that each direct child's remainder starts with
            // one.
            String localfolder = folder.replaceAll("/", "\\\\");
            if (localfolder.endsWith("\\"))
                localfolder =  localfolder.substring(0, localfolder.length() - 1);

            int localfolderlen = localfolder.length();
            for (String s : m_files) {
                if (s.startsWith(localfolder)) {
                    String name = s.substring(localfolderlen);
                    // With folder "a/b/" the prefix is "a\b": "a\b\c.ogg" leaves "\c.ogg" and is
                    // counted, "a\b\x\d.ogg" has a second backslash and is skipped, and "a\bc\e"
                    // leaves "c\e" and is skipped.
                    if (name.length() != 0 && name.charAt(0) == '\\' && name.indexOf('\\', 1) == -1)
                        ++len;
                }
            }
        } else {
            len = m_am.list(folder).length;
        }

        return len;
    }

    public String [] list(String folder) throws IOException {
        String [] res = null;

        if (m_files != null && isIndexed(folder)) {
            String localfolder = folder.replaceAll("/", "\\\\");
            // The prefix keeps its trailing backslash. Direct children only, as numFiles counts:
            // nested entries such as "x\b.ogg" are left out.
            if (!localfolder.endsWith("\\"))
                localfolder += "\\";

            int localfolderlen = localfolder.length();
            ArrayList files = new ArrayList<String>();
            for (String s : m_files) {
                if (s.startsWith(localfolder)) {
                    String name = s.substring(localfolderlen);
                    if (name.length() != 0 && name.indexOf('\\') == -1)
                        files.add(name);
                }
            }

            res = (String [])files.toArray(new String[files.size()]);
        } else {
            res = m_am.list(folder);
        }

        return res;
    }

    public boolean isAssetExists(String path) {
        if (m_files != null && isIndexed(path)) {
            String localpath = path.replaceAll("/", "\\\\");
            for (String s : m_files) {
                // Whole-path match ignoring case, whereas the prefix checks in numFiles and list
                // are case-sensitive.
                if (localpath.equalsIgnoreCase(s))
                    return true;
            }

            return false;
        } else {
            try {
                // Opening the asset is the existence test; the stream is closed at once.
                m_am.open(path).close(); // it can throw exceptions
                return true;
            } catch (IOException ex) {
                return false;
            }
        }
    }

    private static boolean isIndexed(String path) {
        // Paths beginning with "testdata" bypass the index.
        return !path.startsWith("testdata");
    }

    public static AssetIndex getAssets(AssetManager am) {
        if (s_assetsCache == null)
            s_assetsCache = new AssetIndex(am);
        return s_assetsCache;
    }
}
