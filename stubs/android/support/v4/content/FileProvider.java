// Stand-in for the support library's android.support.v4.content.FileProvider: serves files under the app's cache and files folders by content Uri.
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A Uri reads content://authority/root/relative-path, where root is "cache" (Context.getCacheDir())
 * or "files" (Context.getFilesDir()).
 */
public class FileProvider extends ContentProvider {
    private static final String[] ROOT_NAMES = {"cache", "files"};

    private static File[] roots(Context context) {
        return new File[]{context.getCacheDir(), context.getFilesDir()};
    }

    private static File canonical(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file, e);
        }
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        String path = canonical(file).getPath();
        File[] roots = roots(context);
        for (int i = 0; i < roots.length; i++) {
            String rootPath = canonical(roots[i]).getPath();
            if (path.startsWith(rootPath + "/")) {
                return new Uri.Builder().scheme("content").authority(authority)
                        .encodedPath(ROOT_NAMES[i] + "/" + Uri.encode(path.substring(rootPath.length() + 1), "/"))
                        .build();
            }
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + path);
    }

    private File getFileForUri(Uri uri) {
        String path = uri.getEncodedPath();
        int split = path.indexOf('/', 1);
        String rootName = Uri.decode(path.substring(1, split));
        File[] roots = roots(getContext());
        for (int i = 0; i < roots.length; i++) {
            if (ROOT_NAMES[i].equals(rootName)) {
                File root = canonical(roots[i]);
                File file = canonical(new File(root, Uri.decode(path.substring(split + 1))));
                if (!file.getPath().startsWith(root.getPath() + "/")) {
                    throw new SecurityException("Resolved path jumped beyond configured root");
                }
                return file;
            }
        }
        throw new IllegalArgumentException("Unable to find configured root for " + uri);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(getFileForUri(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = getFileForUri(uri);
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, 1);
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = getFileForUri(uri).getName();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return getFileForUri(uri).delete() ? 1 : 0;
    }
}
