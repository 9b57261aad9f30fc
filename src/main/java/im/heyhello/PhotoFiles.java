/*
 * Works out MIME types, copies picked content or downloaded server files into an attachments
 * folder in the cache, and decodes those files into downsampled preview bitmaps that follow their
 * EXIF orientation. Both copy and fetch write through transfer into the directory() folder and
 * delete their temp file on any failure, so only complete files remain there. preview reads the
 * orientation first, sizes the decode in display orientation, then rotates with orientationMatrix.
 * uri maps a cache file name to a content URI, and removeEdited reverses that mapping to delete
 * only "hh-edit-" files.
 */
package im.heyhello;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

final class PhotoFiles {
    /**
     * The resolver's type is used unless it is null or the generic octet-stream. Otherwise the
     * stream is sniffed by decoding only its image header, and octet-stream is returned when the
     * content is not a recognised image.
     */
    static String mime(Context c, Uri uri) throws IOException {
        var declared = c.getContentResolver().getType(uri);
        if (declared != null && !declared.equals("application/octet-stream")) return declared;
        try (var stream = c.getContentResolver().openInputStream(uri)) {
            var o = new BitmapFactory.Options(); o.inJustDecodeBounds = true; BitmapFactory.decodeStream(stream, null, o);
            if (o.outMimeType != null) return o.outMimeType;
        }
        return "application/octet-stream";
    }
    /**
     * mkdirs runs on every call and its result is ignored, so a folder that already exists is
     * fine.
     */
    static File directory(Context c) { var d = new File(c.getCacheDir(),"attachments"); d.mkdirs(); return d; }
    static File copy(Context c, Uri u) throws Exception {
        var f = File.createTempFile("hh-photo-",".tmp",directory(c));
        try (var i = c.getContentResolver().openInputStream(u); var o = new FileOutputStream(f)) {
            // openInputStream can return null, and the throw sits inside the try so the catch
            // still deletes the empty temp file.
            if (i == null) throw new IOException("File unavailable"); transfer(i,o);
        } catch (Exception e) { f.delete(); throw e; } return f;
    }
    static File fetch(Context c, String id) throws Exception {
        // The temp file exists before the status check, so a non-200 reply reaches the catch and
        // the file is removed. The finally disconnects on both success and failure.
        var connection = Client.connection("/api/files/"+Uri.encode(id)); var f = File.createTempFile("hh-photo-",".tmp",directory(c));
        try { if (connection.getResponseCode()!=200) throw new IOException("File unavailable");
            try (var i = connection.getInputStream(); var o = new FileOutputStream(f)) { transfer(i,o); } }
        catch (Exception e) { f.delete(); throw e; } finally { connection.disconnect(); } return f;
    }
    /**
     * Copies in 32 KiB chunks until end of stream. Neither stream is closed here, because the
     * callers' try-with-resources own them.
     */
    static void transfer(InputStream input, OutputStream output) throws IOException {
        var buffer = new byte[32*1024];
        for(int n; (n=input.read(buffer))!=-1;) output.write(buffer,0,n);
    }
    /**
     * EXIF orientations run from 1 to 8. An unreadable file or an out-of-range value gives 1,
     * which means no transform.
     */
    static int orientation(File f) {
        try {
            var value = new ExifInterface(f.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,1);
            if (value >= 1 && value <= 8) return value;
        } catch (Exception ignored) {}
        return 1;
    }
    /**
     * Orientations 5–8 include a 90° or 270° turn, which swaps width and height. The final
     * translate moves the mapped bounds back to the origin. For example, orientation 6 with w=400,
     * h=300 rotates the rect to x −300..0, y 0..400, and postTranslate(300,0) shifts it to 0..300
     * × 0..400.
     */
    static Matrix orientationMatrix(int orientation, int w, int h) {
        var m = new Matrix();
        switch (orientation) {
            case 2: m.setScale(-1,1); break;
            case 3: m.setRotate(180); break;
            case 4: m.setScale(1,-1); break;
            case 5: m.setRotate(90); m.postScale(-1,1); break;
            case 6: m.setRotate(90); break;
            case 7: m.setRotate(270); m.postScale(-1,1); break;
            case 8: m.setRotate(270); break;
            default: break;
        }
        var bounds = new RectF(0,0,w,h);
        m.mapRect(bounds);
        m.postTranslate(-bounds.left,-bounds.top);
        return m;
    }
    static Bitmap preview(File f, int maxWidth, int maxHeight, boolean orient) throws IOException {
        var o = new BitmapFactory.Options(); o.inJustDecodeBounds = true; BitmapFactory.decodeFile(f.getPath(),o);
        if (o.outWidth <= 0 || o.outHeight <= 0) throw new IOException("File unavailable");
        var ori = orientation(f); var swapped = ori >= 5 && ori <= 8;
        int rawW = swapped ? o.outHeight : o.outWidth, rawH = swapped ? o.outWidth : o.outHeight;
        // fit is capped at 1, so a small image is never upscaled. For example, raw 4000×3000 into
        // max 1000×1000 gives fit 0.25, so fw=1000 and fh=750.
        var fit = Math.min(1f, Math.min((float)maxWidth/rawW, (float)maxHeight/rawH));
        var fw = Math.max(1,Math.round(rawW*fit)); var fh = Math.max(1,Math.round(rawH*fit));
        // Doubles the power-of-two sample size while another halving would still cover the target.
        // Continuing the example: 2 (2000≥1000, 1500≥750), then 4 (1000≥1000, 750≥750), then 8
        // fails (500<1000). The result is a decode at 1000×750.
        o.inSampleSize = 1; while (rawH / (o.inSampleSize*2) >= fh && rawW / (o.inSampleSize*2) >= fw) o.inSampleSize *= 2;
        o.inJustDecodeBounds = false; o.inPreferredConfig = Bitmap.Config.ARGB_8888; var b = BitmapFactory.decodeFile(f.getPath(),o);
        if (b == null) throw new IOException("File unavailable");
        // With orient false, the bitmap keeps its stored orientation, so its width and height may
        // be swapped compared with fw/fh.
        if (!orient || ori == 1) return b;
        var out = Bitmap.createBitmap(b,0,0,b.getWidth(),b.getHeight(),orientationMatrix(ori,b.getWidth(),b.getHeight()),true);
        // createBitmap can return the same instance, so the source is recycled only when a new
        // bitmap was made.
        if (out != b) b.recycle(); return out;
    }
    static Uri uri(File file) { return Uri.parse("content://im.heyhello.attachments/"+Uri.encode(file.getName())); }
    static void removeEdited(Context c, Uri u) {
        // Only URIs from the attachments authority are accepted. The name must start with
        // "hh-edit-" and contain no slash, so only a file directly inside directory() can be
        // deleted.
        if (u == null || !"im.heyhello.attachments".equals(u.getAuthority())) return;
        var name = u.getLastPathSegment();
        if (name != null && name.startsWith("hh-edit-") && !name.contains("/")) new File(directory(c),name).delete();
    }
}
