/*
 * Caches scaled attachment previews in one process-wide LRU cache capped at 16 MiB of bitmap
 * bytes. cached() only looks up; load() fetches the file, decodes a preview, stores it and deletes
 * the fetched file. Keys combine the session token, path and size, so another session or size
 * misses.
 */
package im.heyhello;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.File;

final class AttachmentPreview {
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(16 << 20) {
        @Override protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getAllocationByteCount();
        }
    };

    static Bitmap cached(String path, int width, int height) {
        return cache.get(Client.token + ':' + path + ':' + width + ':' + height);
    }

    static Bitmap load(Context context, String path, int width, int height) {
        String key = Client.token + ':' + path + ':' + width + ':' + height;
        Bitmap value = cache.get(key);
        if (value != null) return value;
        File file = null;
        try {
            file = PhotoFiles.fetch(context, path);
            value = PhotoFiles.preview(file, width, height, true);
            cache.put(key, value);
            return value;
        } catch (Exception | OutOfMemoryError ignored) {
            return null;
        } finally {
            if (file != null) file.delete();
        }
    }
}
