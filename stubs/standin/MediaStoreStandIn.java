/*
 * Stand-in written for this project: it stands in for the phone's MediaProvider (authority
 * "media"), which Robolectric does not have. It lists the files under a folder as the media
 * store's images, videos and music. Tests and the start set root, then register it, e.g.
 * MediaStoreStandIn.root = folder; Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MediaStoreStandIn extends ContentProvider {

    /** Folder whose files (searched recursively) make up the media store. */
    public static File root;

    private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "webp", "bmp");
    private static final List<String> VIDEOS = Arrays.asList("mp4", "3gp", "mkv", "webm", "avi");
    private static final List<String> AUDIO = Arrays.asList("mp3", "m4a", "aac", "wav", "ogg", "flac");
    private static final Map<String, String> MIME = new HashMap<>();
    static {
        String[] pairs = {"jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
                "webp", "image/webp", "bmp", "image/bmp", "mp4", "video/mp4", "3gp", "video/3gpp",
                "mkv", "video/x-matroska", "webm", "video/webm", "avi", "video/avi", "mp3", "audio/mpeg",
                "m4a", "audio/mp4", "aac", "audio/aac", "wav", "audio/x-wav", "ogg", "audio/ogg",
                "flac", "audio/flac"};
        for (int i = 0; i < pairs.length; i += 2) {
            MIME.put(pairs[i], pairs[i + 1]);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Unlike the phone's media store, selection and selectionArgs are ignored, so every file of
     * the asked kind is returned, and a null projection fails at projection.length instead of
     * giving all columns.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String path = uri.getPath();
        List<String> kind;
        if ("/external/images/media".equals(path)) {
            kind = IMAGES;
        } else if ("/external/video/media".equals(path)) {
            kind = VIDEOS;
        } else if ("/external/audio/media".equals(path)) {
            kind = AUDIO;
        } else {
            // Other URIs throw here, where the real provider answers its other tables.
            throw new UnsupportedOperationException("No stand-in for " + uri);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        List<File> files = allFiles();
        for (int i = 0; i < files.size(); i++) {
            if (kind.contains(extension(files.get(i)))) {
                // _id is one more than the file's place among all media files sorted by path: with
                // a.jpg, b.mp3 and c.png the images get 1 and 3.
                rows.add(row(files.get(i), i + 1, kind == AUDIO));
            }
        }
        if (sortOrder != null) {
            sort(rows, sortOrder);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> r : rows) {
            Object[] values = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                values[c] = r.get(projection[c]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    private static List<File> allFiles() {
        List<File> files = new ArrayList<>();
        if (root != null) {
            collect(root, files);
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.getAbsolutePath().compareTo(b.getAbsolutePath());
            }
        });
        return files;
    }

    private static void collect(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File f : children) {
            if (f.isDirectory()) {
                collect(f, out);
            } else if (MIME.containsKey(extension(f))) {
                out.add(f);
            }
        }
    }

    private static String extension(File f) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static Map<String, Object> row(File f, long id, boolean audio) {
        File parent = f.getParentFile();
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        Map<String, Object> r = new HashMap<>();
        r.put("_id", id);
        r.put("_data", f.getAbsolutePath());
        r.put("bucket_id", parent.getAbsolutePath().hashCode());
        r.put("bucket_display_name", parent.getName());
        r.put("date_added", f.lastModified() / 1000);
        r.put("date_modified", f.lastModified() / 1000);
        r.put("datetaken", f.lastModified());
        r.put("_size", f.length());
        r.put("mime_type", MIME.get(extension(f)));
        r.put("_display_name", name);
        r.put("title", dot < 0 ? name : name.substring(0, dot));
        // resolution is always null and duration always 0, where the real store reads them from
        // the media.
        r.put("resolution", null);
        r.put("duration", 0L);
        if (audio) {
            int albumId = parent.getAbsolutePath().hashCode() & 0x7fffffff;
            r.put("artist", "<unknown>");
            r.put("album", parent.getName());
            r.put("album_id", (long) (albumId == 0 ? 1 : albumId));
            r.put("album_key", parent.getName().toLowerCase(Locale.ROOT));
        }
        return r;
    }

    /** Sorts by "col [ASC|DESC], ..." as SQLite would: numbers by value, text binary, nulls first. */
    private static void sort(List<Map<String, Object>> rows, String sortOrder) {
        final String[] keys = sortOrder.split(",");
        Collections.sort(rows, new Comparator<Map<String, Object>>() {
            @Override
            @SuppressWarnings("unchecked")
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                for (String key : keys) {
                    String[] parts = key.trim().split("\\s+");
                    Comparable<Object> x = (Comparable<Object>) a.get(parts[0]);
                    Object y = b.get(parts[0]);
                    int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : x.compareTo(y);
                    if (parts.length > 1 && parts[1].equalsIgnoreCase("DESC")) {
                        c = -c;
                    }
                    if (c != 0) {
                        return c;
                    }
                }
                return 0;
            }
        });
    }

    /** Album art (content://media/external/audio/albumart/<id>): the stand-in has none. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        throw new FileNotFoundException("No album art: " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI, where the real provider reports a MIME type.
        return null;
    }

    /**
     * Insert, delete and update all throw; the real provider supports them.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
