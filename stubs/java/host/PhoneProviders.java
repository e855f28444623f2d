/*
 * Stand-in for the phone's own providers under Robolectric, which has none: the telephony
 * providers (authorities sms, mms and mms-sms), the contacts provider's phone lookup and phone
 * filter (com.android.contacts) and the media store's images (media). One in-memory SQLite
 * database, shared by every instance, holds what the phone would hold. Tests and the start
 * command register one instance per authority, e.g.
 * Robolectric.setupContentProvider(PhoneProviders.class, "sms"), and put the phone's contacts and
 * pictures in with addContact and addImage; messages go in through the ordinary inserts.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class PhoneProviders extends ContentProvider {
    /** The box numbers that sms/<box> (type) and mms/<box> (msg_box) stand for. */
    private static final Map<String, String> BOXES = new HashMap<>();

    static {
        BOXES.put("inbox", "1");
        BOXES.put("sent", "2");
        BOXES.put("draft", "3");
        BOXES.put("drafts", "3");
        BOXES.put("outbox", "4");
        BOXES.put("failed", "5");
        BOXES.put("queued", "6");
    }

    private static final String[] SCHEMA = {
            "CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT, match_key TEXT)",
            "CREATE TABLE threads (_id INTEGER PRIMARY KEY, recipient_ids TEXT)",
            "CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, person INTEGER,"
                    + " date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0,"
                    + " status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER, subject TEXT,"
                    + " body TEXT, service_center TEXT, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
                    + " error_code INTEGER DEFAULT 0, creator TEXT, seen INTEGER DEFAULT 0)",
            "CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER,"
                    + " date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0,"
                    + " seen INTEGER DEFAULT 0, m_type INTEGER, sub TEXT, sub_cs INTEGER, d_rpt INTEGER,"
                    + " rr INTEGER, err_type INTEGER, locked INTEGER DEFAULT 0, st INTEGER,"
                    + " text_only INTEGER DEFAULT 0)",
            "CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, ct TEXT, text TEXT, _data TEXT)",
            "CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, number TEXT, photo_uri TEXT,"
                    + " lookup TEXT, match_key TEXT)",
            "CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, date_added INTEGER)",
            // A conversation's SMS and MMS rows, drafts left out; MMS dates stay in seconds and
            // normalized_date puts both on milliseconds.
            "CREATE VIEW messages AS SELECT 'sms' AS transport_type, _id, thread_id, address, body, date,"
                    + " date AS normalized_date, date_sent, read, type, status, locked, error_code, NULL AS sub,"
                    + " NULL AS sub_cs, NULL AS m_type, NULL AS msg_box, NULL AS d_rpt, NULL AS rr,"
                    + " NULL AS err_type, NULL AS st, NULL AS text_only FROM sms WHERE type IS NOT 3"
                    + " UNION ALL SELECT 'mms', _id, thread_id, NULL, NULL, date, date * 1000, date_sent, read,"
                    + " NULL, NULL, locked, NULL, sub, sub_cs, m_type, msg_box, d_rpt, rr, err_type, st, text_only"
                    + " FROM pdu WHERE msg_box IS NOT 3",
            // One row per thread that still has messages; unread while an inbox message is unread.
            "CREATE VIEW conversations AS SELECT threads._id AS _id, recipient_ids,"
                    + " (SELECT body FROM messages WHERE thread_id = threads._id"
                    + " ORDER BY normalized_date DESC, _id DESC LIMIT 1) AS snippet,"
                    + " MAX(normalized_date) AS date, MIN(CASE WHEN type = 1 OR msg_box = 1 THEN read ELSE 1 END) AS read,"
                    + " COUNT(*) AS message_count, EXISTS (SELECT 1 FROM part JOIN pdu ON mid = pdu._id"
                    + " WHERE pdu.thread_id = threads._id AND ct NOT IN ('text/plain', 'application/smil'))"
                    + " AS has_attachment FROM threads JOIN messages ON messages.thread_id = threads._id"
                    + " GROUP BY threads._id",
            // The columns the chips' phone filter asks for; filter is what typed text matches.
            "CREATE VIEW phones AS SELECT display_name, number AS data1, 2 AS data2, NULL AS data3,"
                    + " _id AS contact_id, _id, photo_uri AS photo_thumb_uri, 40 AS display_name_source, lookup,"
                    + " 'vnd.android.cursor.item/phone_v2' AS mimetype, display_name || ' ' || number AS filter"
                    + " FROM contacts",
    };

    private static SQLiteDatabase database;

    private static synchronized SQLiteDatabase database() {
        if (database == null) {
            database = SQLiteDatabase.create(null);
            for (String statement : SCHEMA) {
                database.execSQL(statement);
            }
        }
        return database;
    }

    /** Empties the phone: the next call starts on a fresh database. */
    public static synchronized void reset() {
        database = null;
    }

    /** Puts a contact on the phone; phone lookups match its number by digits. */
    public static void addContact(String name, String number, String photoUri) {
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        values.put("number", number);
        values.put("photo_uri", photoUri);
        values.put("lookup", matchKey(number));
        values.put("match_key", matchKey(number));
        database().insert("contacts", null, values);
    }

    /** Puts the picture at path into the media store's images. */
    public static void addImage(String path) {
        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("date_added", System.currentTimeMillis() / 1000);
        database().insert("images", null, values);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPathSegments().contains("threadID")) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
            cursor.addRow(new Object[]{threadOfAddresses(uri.getQueryParameters("recipient"))});
            return cursor;
        }
        Scope scope = new Scope(uri);
        if (scope.table == null) {
            return new MatrixCursor(projection == null ? new String[0] : projection);
        }
        if (scope.table.equals("canonical_addresses")) {
            projection = new String[]{"address"};
        }
        return database().query(scope.table, projection, scope.where(selection), scope.args(selectionArgs),
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        Scope scope = new Scope(uri);
        ContentValues values = new ContentValues(initialValues);
        if (scope.value != null) {
            values.put(scope.column, scope.value);
        }
        if (scope.table.equals("sms") || scope.table.equals("pdu")) {
            if (!values.containsKey("thread_id")) {
                values.put("thread_id", values.containsKey("address")
                        ? threadOfAddresses(Collections.singletonList(values.getAsString("address")))
                        : threadOf(uri.getQueryParameters("recipient")));
            }
            if (!values.containsKey("date")) {
                values.put("date", scope.table.equals("sms") ? System.currentTimeMillis() : System.currentTimeMillis() / 1000);
            }
            // A thread keeps one draft: the new one replaces the old.
            if (Integer.valueOf(3).equals(values.getAsInteger("type"))) {
                database().delete("sms", "type = 3 AND thread_id = ?", new String[]{values.getAsString("thread_id")});
            }
        }
        long id = database().insert(scope.table, null, values);
        Uri base = scope.table.equals("part") ? Uri.parse("content://mms/part")
                : scope.table.equals("images") ? uri : Uri.parse("content://" + uri.getAuthority());
        return ContentUris.withAppendedId(base, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Scope scope = new Scope(uri);
        return database().update(scope.table, values, scope.where(selection), scope.args(selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Scope scope = new Scope(uri);
        String where = scope.where(selection);
        String[] args = scope.args(selectionArgs);
        if (uri.getAuthority().equals("mms-sms")) {
            // A conversation goes with its messages, drafts included.
            return database().delete("sms", where, args) + database().delete("pdu", where, args);
        }
        return database().delete(scope.table, where, args);
    }

    /** An MMS part's (or an image's) file, as openInputStream reads it. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Scope scope = new Scope(uri);
        try (Cursor cursor = database().query(scope.table, new String[]{"_data"}, scope.where(null), scope.args(null),
                null, null, null)) {
            if (!cursor.moveToFirst() || cursor.getString(0) == null) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public String getType(Uri uri) {
        // Every uri gets a null type here, whereas the real SMS, MMS, contacts and media providers
        // answer with MIME types, so code that checks getType sees nothing.
        return null;
    }

    /** The thread of these recipients, by their canonical-address ids, created when new. */
    private static long threadOf(List<String> canonicalIds) {
        TreeSet<Long> sorted = new TreeSet<>();
        for (String id : canonicalIds) {
            sorted.add(Long.parseLong(id));
        }
        ContentValues values = new ContentValues();
        values.put("recipient_ids", TextUtils.join(" ", sorted));
        return idOf("threads", "recipient_ids", values);
    }

    private static long threadOfAddresses(List<String> addresses) {
        List<String> ids = new ArrayList<>();
        for (String address : addresses) {
            ContentValues values = new ContentValues();
            values.put("address", address);
            values.put("match_key", matchKey(address));
            ids.add(String.valueOf(idOf("canonical_addresses", "match_key", values)));
        }
        return threadOf(ids);
    }

    /** The _id of the row whose column holds values' value, inserting values when there is none. */
    private static synchronized long idOf(String table, String column, ContentValues values) {
        try (Cursor cursor = database().query(table, new String[]{"_id"}, column + " = ?",
                new String[]{values.getAsString(column)}, null, null, null)) {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        return database().insert(table, null, values);
    }

    /** Numbers match by their digits; an address without digits matches as written. */
    private static String matchKey(String address) {
        // Thread lookup and phone lookup both compare these full digit strings, so 5550101 and +1
        // 555 0101 get separate threads and miss each other's contact; the telephony and contacts
        // providers compare phone numbers loosely and would treat that pair as one number.
        String digits = address.replaceAll("\\D", "");
        return digits.isEmpty() ? address : digits;
    }

    /** The table a uri names and the condition its path puts on the rows. */
    private static final class Scope {
        String table;
        String column = "_id";
        String value;

        Scope(Uri uri) {
            List<String> path = uri.getPathSegments();
            String first = path.isEmpty() ? "" : path.get(0);
            String last = path.isEmpty() ? "" : path.get(path.size() - 1);
            value = !last.isEmpty() && TextUtils.isDigitsOnly(last) ? last : null;
            switch (uri.getAuthority()) {
                case "sms":
                case "mms":
                    boolean sms = uri.getAuthority().equals("sms");
                    table = sms ? "sms" : path.contains("part") ? "part" : "pdu";
                    if (last.equals("part")) {
                        column = "mid";
                        value = path.size() > 1 ? first : null;
                    } else if (BOXES.containsKey(first)) {
                        column = sms ? "type" : "msg_box";
                        value = BOXES.get(first);
                    }
                    break;
                case "mms-sms":
                    table = first.equals("canonical-address") ? "canonical_addresses" : value == null ? "conversations" : "messages";
                    column = table.equals("messages") ? "thread_id" : "_id";
                    break;
                case "media":
                    table = "images";
                    break;
                default:
                    if (first.equals("phone_lookup")) {
                        table = "contacts";
                        column = "match_key";
                        value = matchKey(last);
                    } else if (path.contains("filter")) {
                        table = "phones";
                        column = "filter";
                        value = "%" + last + "%";
                    }
            }
        }

        String where(String selection) {
            if (value == null) {
                return selection;
            }
            String condition = column + (table.equals("phones") ? " LIKE ?" : " = ?");
            return TextUtils.isEmpty(selection) ? condition : condition + " AND (" + selection + ")";
        }

        String[] args(String[] selectionArgs) {
            if (value == null) {
                return selectionArgs;
            }
            List<String> args = new ArrayList<>();
            args.add(value);
            if (selectionArgs != null) {
                Collections.addAll(args, selectionArgs);
            }
            return args.toArray(new String[0]);
        }
    }
}
