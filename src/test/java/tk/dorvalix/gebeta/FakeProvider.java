/*
 * Backs content URIs in Robolectric tests with an in-memory SQLite database created in onCreate.
 * insert creates the table on first use, adds the row and notifies observers of the uri. query
 * reads rows back, narrowed to a single id when the uri ends in one. getType returns null, and
 * delete and update change nothing and report 0.
 */
package tk.dorvalix.gebeta;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import org.robolectric.Robolectric;

/**
 * A phone provider (call log, contacts, SMS) for tests: one in-memory table per first path segment
 * (or the authority, for a uri without a path), made with the columns (and types) of its first
 * insert. A numeric last segment selects that row.
 */
public class FakeProvider extends ContentProvider {

    private SQLiteDatabase db;

    static FakeProvider install(String authority) {
        return Robolectric.setupContentProvider(FakeProvider.class, authority);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    private boolean exists(String table) {
        return DatabaseUtils.queryNumEntries(db, "sqlite_master", "name = ?", new String[]{table}) > 0;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().isEmpty() ? uri.getAuthority() : uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String table = table(uri);
        // An unknown table yields a null cursor rather than an empty one, so readers see no data
        // until something is inserted.
        if (!exists(table)) {
            return null;
        }
        String last = uri.getLastPathSegment();
        // This needs at least two segments, so a lone numeric segment names a table, not a row.
        // For .../calls/7 the caller's selection is extended with _id = 7.
        if (uri.getPathSegments().size() > 1 && TextUtils.isDigitsOnly(last)) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            args = DatabaseUtils.appendSelectionArgs(args, new String[]{last});
        }
        return db.query(table, projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        if (!exists(table)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (String column : values.keySet()) {
                if (!column.equals("_id")) {
                    Object value = values.get(column);
                    // A null value is not a Number, so its column becomes TEXT.
                    sql.append(", ").append(column).append(value instanceof Number ? " INTEGER" : " TEXT");
                }
            }
            db.execSQL(sql.append(")").toString());
        }
        long id = db.insert(table, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
