/*
 * Content provider that serves files from the "attachments" folder of the app cache, named by the
 * last URI path segment. Reads are open to any name that resolves inside that folder; writes are
 * allowed only for names starting with "hh-camera-". Insert, delete and update always throw.
 */
package im.heyhello;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AttachmentProvider extends ContentProvider {
    /**
     * Canonical paths must start with the folder path plus a separator, so a name like "../x" or
     * one resolving to the folder itself is rejected; an IOException is reported as file not
     * found.
     */
    private File file(Uri uri) throws FileNotFoundException {
        File directory = new File(getContext().getCacheDir(), "attachments");
        File file = new File(directory, uri.getLastPathSegment());
        try {
            // Reject paths that resolve outside the attachments directory
            if (!file.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator)) throw new FileNotFoundException();
            return file;
        } catch (IOException never) {
            throw new FileNotFoundException();
        }
    }
    @Override public boolean onCreate() { return true; }
    /**
     * Returns name and size for the file; any failure gives a null cursor.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArguments, String order) {
        try {
            File file = file(uri);
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        } catch (Exception ignored) {
            return null;
        }
    }
    /**
     * The type comes from the URI's extension, falling back to a generic binary type when unknown.
     */
    @Override public String getType(Uri uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type == null ? "application/octet-stream" : type;
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (mode.equals("r")) return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        String name = uri.getLastPathSegment();
        // For example "hh-camera-1.jpg" with mode "w" passes, while any other name, or a mode such
        // as "wa", is rejected.
        if (!name.startsWith("hh-camera-") || (!mode.equals("w") && !mode.equals("wt") && !mode.equals("rw") && !mode.equals("rwt"))) {
            throw new FileNotFoundException();
        }
        // Every accepted write mode opens read-write with create and truncate, so "w" and "rw"
        // both start from an empty file.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
    }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] selectionArguments) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArguments) { throw new UnsupportedOperationException(); }
}
