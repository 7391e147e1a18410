/*
 * Each URI is matched by source to a table or view and an extra condition, which where ANDs onto
 * the caller's selection. Writes through view_data go to the data table instead, inserts then fill
 * in contact_id, and every change notifies observers. onCreate must run before any other call,
 * since they all use mHelper.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

/**
 * Stand-in for the device's contacts provider (authority com.android.contacts) and call-log
 * provider (authority call_log), which Robolectric, the host here, does not have. It keeps the
 * real providers' column names in a SQLite database of its own and serves the URIs the app uses:
 * contacts, raw contacts, data (phones, e-mails, data/id), groups with their summary, calls.
 * A contact stands for one raw contact; its name comes from its structured name row. Deleting a
 * group marks it deleted, as the device does for an app.
 */
public class DeviceProvider extends ContentProvider {
    private static final String CONTACTS = ContactsContract.AUTHORITY;
    private static final int URI_CONTACTS = 1;
    private static final int URI_RAW_CONTACTS = 2;
    private static final int URI_DATA = 3;
    private static final int URI_DATA_ID = 4;
    private static final int URI_PHONES = 5;
    private static final int URI_EMAILS = 6;
    private static final int URI_GROUPS = 7;
    private static final int URI_GROUPS_SUMMARY = 8;
    private static final int URI_CALLS = 9;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(CONTACTS, "contacts", URI_CONTACTS);
        MATCHER.addURI(CONTACTS, "raw_contacts", URI_RAW_CONTACTS);
        MATCHER.addURI(CONTACTS, "data", URI_DATA);
        MATCHER.addURI(CONTACTS, "data/#", URI_DATA_ID);
        MATCHER.addURI(CONTACTS, "data/phones", URI_PHONES);
        MATCHER.addURI(CONTACTS, "data/emails", URI_EMAILS);
        MATCHER.addURI(CONTACTS, "groups", URI_GROUPS);
        MATCHER.addURI(CONTACTS, "groups_summary", URI_GROUPS_SUMMARY);
        MATCHER.addURI(CallLog.AUTHORITY, "calls", URI_CALLS);
    }

    private static final String DATA_COLUMNS = ", data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT,"
            + " data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT,"
            + " data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB";

    private static final String[] SCHEMA = {
        "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
            + " account_name TEXT, account_type TEXT, starred INTEGER NOT NULL DEFAULT 0,"
            + " times_contacted INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
            + " contact_id INTEGER, mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
            + " is_super_primary INTEGER NOT NULL DEFAULT 0" + DATA_COLUMNS + ")",
        "CREATE VIEW view_contacts AS SELECT r._id AS _id,"
            + " COALESCE(n.data1, TRIM(COALESCE(n.data2, '') || ' ' || COALESCE(n.data3, ''))) AS display_name,"
            + " CASE WHEN COALESCE(n.data3, '') = '' THEN COALESCE(n.data1, n.data2)"
            + " WHEN COALESCE(n.data2, '') = '' THEN n.data3 ELSE n.data3 || ', ' || n.data2 END AS display_name_alt,"
            + " (SELECT p._id FROM data p WHERE p.raw_contact_id = r._id"
            + " AND p.mimetype = 'vnd.android.cursor.item/photo' AND p.data15 IS NOT NULL) AS photo_id,"
            + " r.starred AS starred, r.times_contacted AS times_contacted,"
            + " EXISTS (SELECT 1 FROM data h WHERE h.raw_contact_id = r._id"
            + " AND h.mimetype = 'vnd.android.cursor.item/phone_v2') AS has_phone_number"
            + " FROM raw_contacts r LEFT JOIN data n ON n.raw_contact_id = r._id"
            + " AND n.mimetype = 'vnd.android.cursor.item/name' WHERE r.deleted = 0",
        "CREATE VIEW view_data AS SELECT d.*, c.display_name AS display_name,"
            + " c.display_name_alt AS display_name_alt, c.photo_id AS photo_id, c.starred AS starred,"
            + " c.times_contacted AS times_contacted, r.account_name AS account_name,"
            + " r.account_type AS account_type FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id"
            + " JOIN view_contacts c ON c._id = r.contact_id",
        "CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
            + " group_visible INTEGER NOT NULL DEFAULT 0, system_id TEXT, deleted INTEGER NOT NULL DEFAULT 0,"
            + " account_name TEXT, account_type TEXT)",
        "CREATE VIEW view_groups_summary AS SELECT g.*, (SELECT COUNT(*) FROM data m"
            + " WHERE m.mimetype = 'vnd.android.cursor.item/group_membership' AND m.data1 = g._id) AS summ_count"
            + " FROM groups g",
        "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
            + " duration INTEGER, type INTEGER, new INTEGER NOT NULL DEFAULT 1, name TEXT,"
            + " subscription_id TEXT, is_read INTEGER)",
    };

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // A database in memory: each provider starts empty.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public void shutdown() {
        mHelper.close();
    }

    /** The table or view a URI reads, and the condition it adds to the selection. */
    private static String[] source(Uri uri) {
        switch (MATCHER.match(uri)) {
            case URI_CONTACTS:
                return new String[] { "view_contacts", null };
            case URI_RAW_CONTACTS:
                return new String[] { "raw_contacts", null };
            case URI_DATA:
                return new String[] { "view_data", null };
            case URI_DATA_ID:
                return new String[] { "view_data", "_id = " + ContentUris.parseId(uri) };
            case URI_PHONES:
                return new String[] { "view_data", "mimetype = 'vnd.android.cursor.item/phone_v2'" };
            case URI_EMAILS:
                return new String[] { "view_data", "mimetype = 'vnd.android.cursor.item/email_v2'" };
            case URI_GROUPS:
                return new String[] { "groups", null };
            case URI_GROUPS_SUMMARY:
                return new String[] { "view_groups_summary", null };
            case URI_CALLS:
                return new String[] { "calls", null };
            // URIs that the device serves but this matcher lacks, such as a single contact by id,
            // throw here instead of answering.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** The table that a change through a URI writes. */
    private static String table(Uri uri) {
        String sTable = source(uri)[0];
        return sTable.equals("view_data") ? "data" : sTable;
    }

    private static String where(Uri uri, String selection) {
        String sCondition = source(uri)[1];
        if (sCondition == null) {
            return selection;
        }
        return (selection == null) ? sCondition : "(" + selection + ") AND " + sCondition;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(source(uri)[0]);
        return builder.query(mHelper.getReadableDatabase(), projection, where(uri, selection),
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String sTable = table(uri);
        long id = db.insertOrThrow(sTable, "_id", values);
        if (sTable.equals("raw_contacts")) {
            db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] { id });
        } else if (sTable.equals("data")) {
            db.execSQL("UPDATE data SET contact_id = (SELECT contact_id FROM raw_contacts"
                    + " WHERE raw_contacts._id = data.raw_contact_id) WHERE _id = ?", new Object[] { id });
        }
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int nRows = mHelper.getWritableDatabase().update(table(uri), values, where(uri, selection),
                selectionArgs);
        changed(uri);
        return nRows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int nRows;
        if (MATCHER.match(uri) == URI_GROUPS) {
            ContentValues deleted = new ContentValues();
            deleted.put(ContactsContract.Groups.DELETED, 1);
            nRows = db.update("groups", deleted, selection, selectionArgs);
        } else {
            // Rows are removed at once here, raw contacts included, whereas the device only flags
            // a raw contact as deleted when an app, not a sync adapter, deletes it.
            nRows = db.delete(table(uri), where(uri, selection), selectionArgs);
        }
        changed(uri);
        return nRows;
    }

    /** Tells the observers, as the device does: contacts changes through the raw contacts URI. */
    private void changed(Uri uri) {
        Context context = getContext();
        context.getContentResolver().notifyChange(CONTACTS.equals(uri.getAuthority())
                ? ContactsContract.RawContacts.CONTENT_URI : CallLog.Calls.CONTENT_URI, null);
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub, whereas the device providers return a MIME type for each URI,
        // such as the directory type for the contacts list.
        return null;
    }
}
