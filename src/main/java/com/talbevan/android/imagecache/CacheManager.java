package com.talbevan.android.imagecache;

import android.util.LruCache;

import com.talbevan.android.meetserver.Hash;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Keeps decoded images in memory and their raw bytes on disk, both keyed by the image url.
 */
public class CacheManager {

    private final LruCache<String, CachedBitmapDrawable> drawables;
    private final File dir;

    /**
     * @param dir          where the raw bytes are kept
     * @param maxDrawables how many decoded images stay in memory
     */
    public CacheManager(File dir, int maxDrawables) {
        this.dir = dir;
        this.drawables = new LruCache<String, CachedBitmapDrawable>(maxDrawables);
        dir.mkdirs();
    }

    public CachedBitmapDrawable getDrawable(String imageId) {
        return drawables.get(imageId);
    }

    public void putDrawable(String imageId, CachedBitmapDrawable drawable) {
        drawables.put(imageId, drawable);
    }

    /**
     * The saved bytes of the image, or null when they are not on disk. Safe off the main thread.
     */
    public byte[] loadFromFileSystem(String imageId) {
        File file = file(imageId);
        try {
            return file.exists() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public void save(String imageId, byte[] data) {
        try {
            Files.write(file(imageId).toPath(), data);
        } catch (IOException e) {
            // Not kept on disk; the next request downloads it again.
        }
    }

    /**
     * Forgets the image, so that the next request downloads it again.
     */
    public void remove(String imageId) {
        drawables.remove(imageId);
        file(imageId).delete();
    }

    private File file(String imageId) {
        return new File(dir, new Hash(imageId).asHex());
    }
}
