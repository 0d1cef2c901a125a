/*
 * A Robolectric content provider serves the contacts, SMS and MMS authorities from one in-memory
 * SQLite database, and it also has static helpers that install launcher apps and pump the main
 * looper. setUp registers a new provider, and its onCreate builds the schema. The contact, sms and
 * mms builders insert rows and return the same instance, so calls chain. query maps each incoming
 * URI to a table or to the lookup view, then applies the caller's projection, selection and order.
 * Data lives only in the instance setUp returned, so rows must be added after setUp and before the
 * code under test reads them.
 */
package com.evraren.unity;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.function.BooleanSupplier;

/**
 * The device's part in the tests: the phone book (content://com.android.contacts), the SMS and
 * MMS stores (content://sms, content://mms) in one in-memory database, and installed apps.
 */
public class Device extends ContentProvider {
    /**
     * Opened in onCreate with a null path, so it is in memory and goes away with the provider.
     * Every builder and every query uses it.
     */
    private SQLiteDatabase db;

    /** Registers a fresh, empty store for this test. */
    public static Device setUp() {
        // The three authorities are separated by semicolons, so one provider instance answers
        // contacts, sms and mms URIs from the same database.
        return Robolectric.setupContentProvider(Device.class, "com.android.contacts;sms;mms");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // The lookup view joins each contact to its phone rows on _id = contact_id, so a
        // phone_lookup query by number can return the display name.
        for (String sql : new String[] {
                "create table contacts(_id integer primary key, display_name text, has_phone_number integer)",
                "create table phones(contact_id integer, data1 text, data2 integer)",
                "create view lookup as select display_name, data1 from contacts join phones on _id = contact_id",
                "create table sms(type integer, address text, date integer, body text)",
                "create table mms(_id integer primary key, date integer)",
                "create table part(mid integer, ct text, text text)",
                "create table addr(msg_id integer, address text)"}) {
            db.execSQL(sql);
        }
        return true;
    }

    public Device contact(String name, String mobile) {
        db.execSQL("insert into contacts(display_name, has_phone_number) values (?, 1)", new Object[] {name});
        // last_insert_rowid() is the _id just generated for the contact, which links this phone
        // row to it. Every phone gets data2 = 2, and every contact gets has_phone_number = 1.
        db.execSQL("insert into phones values (last_insert_rowid(), ?, 2)", new Object[] {mobile});
        return this;
    }

    public Device sms(String from, String body, long date) {
        // Every SMS is stored with type 1, and its date stays in milliseconds, unlike mms below.
        db.execSQL("insert into sms values (1, ?, ?, ?)", new Object[] {from, date, body});
        return this;
    }

    /** An MMS with one text part; MMS dates are kept in seconds. */
    public Device mms(String from, String text, long date) {
        // Integer division drops the milliseconds: a date of 12 345 ms is stored as 12, and
        // multiplying back gives 12 000.
        db.execSQL("insert into mms(date) values (?)", new Object[] {date / 1000});
        // This must directly follow the mms insert, because last_insert_rowid() then holds the new
        // message's _id and ties the text part to it.
        db.execSQL("insert into part values (last_insert_rowid(), 'text/plain', ?)", new Object[] {text});
        // max(_id) picks the newest message, which is the one just inserted, so the sender address
        // is attached to it.
        db.execSQL("insert into addr select max(_id), ? from mms", new Object[] {from});
        return this;
    }

    /** Installs an app with a launcher activity. */
    public static void install(String packageName) throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        // The activity is registered first, then a MAIN/LAUNCHER filter is added for it, so
        // launcher queries resolve to packageName + ".Main".
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /** Runs the main looper until the condition holds (at most 20 s). */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each pass. When it is false, the deadline is checked,
        // the main looper is idled, and the thread sleeps 20 ms; 20_000_000_000 ns is 20 s.
        for (long end = System.nanoTime() + 20_000_000_000L; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Each queried URI needs at least one path segment, because get(0) is read before the
        // authority is checked.
        String first = uri.getPathSegments().get(0), table;
        if ("sms".equals(uri.getAuthority())) {
            table = "sms";
        } else if ("mms".equals(uri.getAuthority())) {
            // Under the mms authority, inbox reads messages, part reads text parts, and any other
            // first segment reads addr.
            table = first.equals("inbox") ? "mms" : first.equals("part") ? "part" : "addr";
        } else if (first.equals("phone_lookup")) {
            table = "lookup";
            selection = "data1 = ?";
            args = new String[] {uri.getLastPathSegment()};
        } else {
            // Under the contacts authority, any first segment other than contacts (and
            // phone_lookup above) reads the phones table.
            table = first.equals("contacts") ? "contacts" : "phones";
        }
        // The projection and sort order go to SQLite unchanged, so callers must use the column
        // names created in onCreate.
        return db.query(table, projection, selection, args, null, null, order);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Resolver writes have no effect: getType and insert return null, and delete and update report
     * 0 rows. Tests add data only through the builder methods.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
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
