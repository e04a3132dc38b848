package com.obnovia.likekids;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Robolectric's AssetManager.list() names the files of every subfolder ("ru/gr0.html"); Android names a
 * folder's own entries ("ru"). This shadow, named in robolectric.properties, gives Android's answer.
 */
@Implements(AssetManager.class)
public class AssetDirList extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] all = ShadowArscAssetManager14.nativeList(ptr, path);
        if (all == null)
            return null;
        Set<String> own = new LinkedHashSet<>();
        for (String name : all)
            own.add(name.contains("/") ? name.substring(0, name.indexOf('/')) : name);
        return own.toArray(new String[0]);
    }
}
