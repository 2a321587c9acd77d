// Host stand-in: the phone's MediaStore provider (authority "media"), which Robolectric lacks.
// Rows inserted under content://media/<volume>/{video/media, images/media, audio/media, file}
// are kept in a small SQLite table; each row's file lies under <external files dir>/media/
// <relative path>/<display name> and is named in _data. Answers insert, query, update, delete,
// getType and openFile, so ContentResolver.openOutputStream / openInputStream /
// openFileDescriptor work on the returned URIs. Installed with
// Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "media";
    private static final String[] COLUMNS = {
        MediaStore.MediaColumns._ID, "kind", MediaStore.MediaColumns.DISPLAY_NAME,
        MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH,
        MediaStore.MediaColumns.IS_PENDING, MediaStore.MediaColumns.DATA,
        MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.SIZE,
    };
    private static final int COLLECTION = 1;
    private static final int ITEM = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (String kind : new String[] {"video/media", "images/media", "audio/media", "file"}) {
            MATCHER.addURI(MediaStore.AUTHORITY, "*/" + kind, COLLECTION);
            MATCHER.addURI(MediaStore.AUTHORITY, "*/" + kind + "/#", ITEM);
        }
    }

    private SQLiteOpenHelper database;

    @Override
    public boolean onCreate() {
        database = new SQLiteOpenHelper(getContext(), "host_media_store.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT NOT NULL, "
                    + "_display_name TEXT, mime_type TEXT, relative_path TEXT, is_pending INTEGER DEFAULT 0, "
                    + "_data TEXT, date_added INTEGER, _size INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
        };
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != COLLECTION) throw new IllegalArgumentException("Unknown URI " + uri);
        ContentValues row = known(values);
        String kind = kind(uri);
        String name = row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        if (name == null || name.isEmpty()) name = "media_" + System.currentTimeMillis();
        String relative = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        // Any relative path is accepted here, whereas MediaStore refuses a top folder that does
        // not suit the collection, such as a video under Music/.
        if (relative == null || relative.isEmpty()) relative = defaultFolder(kind);
        File file = uniqueFile(new File(root(), relative), name);
        row.put("kind", kind);
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, relative.endsWith("/") ? relative : relative + "/");
        row.put(MediaStore.MediaColumns.DATA, file.getPath());
        row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        try {
            file.getParentFile().mkdirs();
            if (!file.createNewFile()) throw new IOException("exists: " + file);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create " + file, e);
        }
        long id = database.getWritableDatabase().insertOrThrow(TABLE, null, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        refreshSizes(uri, selection, selectionArgs);
        List<String> columns = new ArrayList<>();
        // Columns that MediaStore itself serves, such as DURATION, WIDTH or HEIGHT, count as
        // unknown here and throw, whereas the real provider returns them.
        for (String column : projection != null ? projection : COLUMNS) {
            // Only the table's own columns are named in the SQL; others are refused.
            if (!Arrays.asList(COLUMNS).contains(column)) throw new IllegalArgumentException("Unknown column " + column);
            columns.add(column);
        }
        // Only one bare column name with an optional direction is allowed, whereas MediaStore
        // takes a general ORDER BY clause, such as several comma-separated columns.
        if (sortOrder != null && !sortOrder.matches("[A-Za-z_]+( (ASC|DESC|asc|desc))?")) {
            throw new IllegalArgumentException("Unsupported sort order " + sortOrder);
        }
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        Cursor cursor = database.getReadableDatabase().query(TABLE, columns.toArray(new String[0]), where,
                args.toArray(new String[0]), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = known(values);
        // The file's place is fixed at insert; the provider keeps _data and the kind to itself.
        row.remove(MediaStore.MediaColumns.DATA);
        // A move through RELATIVE_PATH is dropped, and a new DISPLAY_NAME changes only the row and
        // not the file, whereas MediaStore moves or renames the file itself.
        row.remove(MediaStore.MediaColumns.RELATIVE_PATH);
        if (row.size() == 0) return 0;
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        return database.getWritableDatabase().update(TABLE, row, where, args.toArray(new String[0]));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        SQLiteDatabase db = database.getWritableDatabase();
        try (Cursor cursor = db.query(TABLE, new String[] {MediaStore.MediaColumns.DATA}, where,
                args.toArray(new String[0]), null, null, null)) {
            while (cursor.moveToNext()) {
                String data = cursor.getString(0);
                if (data != null) new File(data).delete();
            }
        }
        return db.delete(TABLE, where, args.toArray(new String[0]));
    }

    @Override
    public String getType(Uri uri) {
        if (MATCHER.match(uri) == COLLECTION) return "vnd.android.cursor.dir/" + kind(uri);
        try (Cursor cursor = query(uri, new String[] {MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != ITEM) throw new FileNotFoundException("Not a media item: " + uri);
        String data;
        try (Cursor cursor = query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (!cursor.moveToFirst()) throw new FileNotFoundException("No media item " + uri);
            data = cursor.getString(0);
        }
        return ParcelFileDescriptor.open(new File(data), ParcelFileDescriptor.parseMode(mode));
    }

    /** The external storage root this host keeps media files under. */
    private File root() {
        Context context = getContext();
        File external = context.getExternalFilesDir(null);
        return new File(external != null ? external : context.getCacheDir(), "media");
    }

    private static String kind(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() > 1 ? segments.get(1) : "file";
    }

    private static String defaultFolder(String kind) {
        switch (kind) {
            case "video": return "Movies/";
            case "images": return "Pictures/";
            case "audio": return "Music/";
            default: return "Download/";
        }
    }

    private static File uniqueFile(File folder, String name) {
        File file = new File(folder, name);
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        for (int copy = 1; file.exists(); copy++) file = new File(folder, stem + " (" + copy + ")" + extension);
        return file;
    }

    private static ContentValues known(ContentValues values) {
        ContentValues row = new ContentValues();
        if (values == null) return row;
        for (String key : values.keySet()) {
            if (Arrays.asList(COLUMNS).contains(key) && !key.equals(MediaStore.MediaColumns._ID) && !key.equals("kind")) {
                row.putObject(key, values.get(key));
            }
        }
        return row;
    }

    /** WHERE clause for the URI (its kind, and its id for an item) and the caller's own selection. */
    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        int match = MATCHER.match(uri);
        if (match != COLLECTION && match != ITEM) throw new IllegalArgumentException("Unknown URI " + uri);
        StringBuilder where = new StringBuilder();
        String kind = kind(uri);
        if (!kind.equals("file")) {
            where.append("kind = ?");
            args.add(kind);
        }
        if (match == ITEM) {
            if (where.length() > 0) where.append(" AND ");
            where.append("_id = ?");
            args.add(Long.toString(ContentUris.parseId(uri)));
        }
        if (selection != null && !selection.isEmpty()) {
            if (where.length() > 0) where.append(" AND ");
            where.append('(').append(selection).append(')');
            if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        }
        return where.length() == 0 ? null : where.toString();
    }

    /** Keeps _size in step with the files, which callers write through their descriptors. */
    private void refreshSizes(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        SQLiteDatabase db = database.getWritableDatabase();
        try (Cursor cursor = db.query(TABLE, new String[] {"_id", MediaStore.MediaColumns.DATA}, where,
                args.toArray(new String[0]), null, null, null)) {
            while (cursor.moveToNext()) {
                ContentValues size = new ContentValues();
                size.put(MediaStore.MediaColumns.SIZE, new File(cursor.getString(1)).length());
                db.update(TABLE, size, "_id = ?", new String[] {Long.toString(cursor.getLong(0))});
            }
        }
    }
}
