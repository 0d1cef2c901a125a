/*
 * Keeps a local SQLite copy of address-book contacts in one address table. It flags rows as
 * friends, as friends_ex (matched by hashed phone number) or as having the app installed. One
 * lazily created instance shares a static database handle opened from the InternalContext
 * application context, so that context must be set before first use. Writers insert rows in bulk
 * transactions or flip the flag columns. Readers return raw cursors, which the caller owns and
 * must close.
 */
package com.evraren.internal.friends;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.evraren.internal.context.InternalContext;
import com.evraren.internal.util.SelvasLog;

import java.util.ArrayList;

public class AddressDbOpenHelper {
	/**
	 * Static and shared by every instance; the constructor and open() create it only while it is
	 * null, so once set it is reused.
	 */
	public static SQLiteDatabase mDB;

	private DatabaseHelper mDBHelper;
	private static AddressDbOpenHelper sInstance = null;

	private static final String DATABASE_NAME = "addressbook.db";
	private static final int DATABASE_VERSION = 1;

	private class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DataBases.CreateDB._CREATE);
		}

		/**
		 * Drops and recreates the table, so every stored contact is lost when DATABASE_VERSION is
		 * raised.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + DataBases.CreateDB._TABLENAME);
			onCreate(db);
		}
	}

	private AddressDbOpenHelper() {
		Context context = InternalContext.getInstance().getApplicationContext();
		if (mDB == null) {
			mDBHelper = new DatabaseHelper(context);
			mDB = mDBHelper.getWritableDatabase();
		}
	}

	public static AddressDbOpenHelper getInstance() {
		if (sInstance == null) {
			sInstance = new AddressDbOpenHelper();
		}
		return sInstance;
	}

	/**
	 * Reopens only when mDB is null; returning this allows chaining such as
	 * getInstance().open().insertColumn(...).
	 */
	public AddressDbOpenHelper open() throws SQLException {
		if (mDB == null) {
			Context context = InternalContext.getInstance().getApplicationContext();
			mDBHelper = new DatabaseHelper(context);
			mDB = mDBHelper.getWritableDatabase();
		}

		return this;
	}

	public void close() {
		mDB.close();
		mDB = null;
	}

	/**
	 * The four lists are parallel: index i of each forms one row, and the row count comes from
	 * userName. All inserts share one transaction, so any exception, such as a shorter phoneNum
	 * list, is swallowed and rolls back the whole batch.
	 */
	public void insertColumn(ArrayList<String> userName,
			ArrayList<String> phoneNum, ArrayList<String> hashPhoneNum, ArrayList<String> contactsId) {

		try {
			mDB.beginTransaction();

			final int SIZE = userName.size();

			for (int nInd = 0; nInd < SIZE; nInd++) {
				ContentValues values = new ContentValues();
				values.put(DataBases.CreateDB.USER_NAME, userName.get(nInd));
				values.put(DataBases.CreateDB.PHONE_NUM, phoneNum.get(nInd));
				values.put(DataBases.CreateDB.HASH_PHONE_NUM,
						hashPhoneNum.get(nInd));
				values.put(DataBases.CreateDB.CONTACTS_ID, contactsId.get(nInd));

				mDB.insert(DataBases.CreateDB._TABLENAME, null, values);
			}

			mDB.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			mDB.endTransaction();
		}
	}

	/**
	 * Marks every row sharing the contacts_id of the row with this local_id. For example, local_id
	 * 5 with contacts_id 12 sets friends=1 on all rows whose contacts_id is 12; if no row has
	 * local_id 5, nothing changes.
	 */
	public void updateFriends(int local_id) {
		SQLiteDatabase db = mDB;
		String query_sql = "select contacts_id from address where local_id="
				+ local_id + ";";
		Cursor cd = db.rawQuery(query_sql, null);
		int contacts_id = -1;

		if (cd != null && cd.moveToFirst()) {
			contacts_id = cd.getInt(cd
					.getColumnIndex(DataBases.CreateDB.CONTACTS_ID));
			ContentValues values = new ContentValues();
			values.put(DataBases.CreateDB.FRIENDS, 1);

			String whereClause = "contacts_id = ?";
			String[] whereArgs = new String[] { Integer.toString(contacts_id) };

			db.update(DataBases.CreateDB._TABLENAME, values, whereClause,
					whereArgs);
		}
		if (cd != null) {
			cd.close();
		}
	}

	/**
	 * Clears the friends flag on every row; returns true only if at least one row existed.
	 */
	public boolean resetFriends() {
		ContentValues values = new ContentValues();
		values.put(DataBases.CreateDB.FRIENDS, 0);

		return mDB.update(DataBases.CreateDB._TABLENAME, values, null, null) > 0;
	}

	/**
	 * Deletes every row with exactly this phone number string; returns true when at least one was
	 * removed.
	 */
	public boolean deleteColumn(String phoneNum) {
		return mDB.delete(DataBases.CreateDB._TABLENAME,
				DataBases.CreateDB.PHONE_NUM + "=?",
				new String[] { String.valueOf(phoneNum) }) > 0;
	}

	public Cursor getAllColumns() {
		return mDB.query(DataBases.CreateDB._TABLENAME, null, null, null, null,
				null, null);
	}

	/**
	 * Returns one row per contacts_id among rows with friends=0. SQLite fills the bare name, phone
	 * and email columns from the row holding MIN(local_id), that is, the contact's earliest
	 * inserted row.
	 */
	public Cursor getFriendsColumns() {
		String sql = "SELECT MIN(local_id)"
				+ ", "
				+ DataBases.CreateDB.USER_NAME
				+ ", "
				+ DataBases.CreateDB.PHONE_NUM
				+ ", "
				+ DataBases.CreateDB.EMAIL
				+ " FROM "
				+ DataBases.CreateDB._TABLENAME
				+ " WHERE "
				+ DataBases.CreateDB.FRIENDS
				+ "=0"
				+ " GROUP BY "
				+ DataBases.CreateDB.CONTACTS_ID + ";";

		return mDB.rawQuery(sql, null);
	}

	/**
	 * Same grouping as getFriendsColumns, but over all rows regardless of the friends flag.
	 */
	public Cursor getAllFriendsColumns() {
		String sql = "SELECT MIN(local_id)"
				+ ", "
				+ DataBases.CreateDB.USER_NAME
				+ ", "
				+ DataBases.CreateDB.PHONE_NUM
				+ ", "
				+ DataBases.CreateDB.EMAIL
				+ " FROM "
				+ DataBases.CreateDB._TABLENAME
				+ " GROUP BY "
				+ DataBases.CreateDB.CONTACTS_ID + ";";

		return mDB.rawQuery(sql, null);
	}

	/**
	 * One result row per stored entry, so hashes shared by several rows repeat.
	 */
	public Cursor getFriendsHashPhoneNumber() {
		String sql = "SELECT " + DataBases.CreateDB.HASH_PHONE_NUM + " FROM "
				+ DataBases.CreateDB._TABLENAME + ";";

		return mDB.rawQuery(sql, null);
	}

	public Cursor getContactListEx() {
		String sql = "SELECT " + DataBases.CreateDB.USER_NAME + ", "
				+ DataBases.CreateDB.PHONE_NUM + " FROM "
				+ DataBases.CreateDB._TABLENAME + " WHERE "
				+ DataBases.CreateDB.FRIENDS_EX + " = 0";

		return mDB.rawQuery(sql, null);
	}

	/**
	 * Lists rows that updateInstalledUser has not yet flagged.
	 */
	public Cursor getNotInstalledContactList() {
		String sql = "SELECT " + DataBases.CreateDB.HASH_PHONE_NUM + ", "
				+ DataBases.CreateDB.USER_NAME + ", "
				+ DataBases.CreateDB.PHONE_NUM + " FROM "
				+ DataBases.CreateDB._TABLENAME + " WHERE "
				+ DataBases.CreateDB.IS_INSTALLED + " = 0";
		return mDB.rawQuery(sql, null);
	}

	public boolean resetFriendsEx() {
		ContentValues values = new ContentValues();
		values.put(DataBases.CreateDB.FRIENDS_EX, 0);

		return mDB.update(DataBases.CreateDB._TABLENAME, values, null, null) > 0;
	}

	/**
	 * Sets is_installed=1 on every row whose hash matches an entry; the single whereArgs array is
	 * refilled per entry. All updates commit together or, on exception, roll back.
	 */
	public void updateInstalledUser(ArrayList<String> mInstalledUserList) {
		ContentValues values = new ContentValues();
		values.put(DataBases.CreateDB.IS_INSTALLED, 1);

		String whereClause = "hash_phone_number = ?";
		String[] whereArgs = new String[1];

		try {
			mDB.beginTransaction();

			final int SIZE = mInstalledUserList.size();

			for (int nInd = 0; nInd < SIZE; nInd++) {
				whereArgs[0] = mInstalledUserList.get(nInd);
				mDB.update(DataBases.CreateDB._TABLENAME, values, whereClause,
						whereArgs);
			}

			mDB.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mDB.endTransaction();
		}
	}

	/**
	 * Marks rows with this hash as friends_ex and records the nickname, so those rows drop out of
	 * getContactListEx.
	 */
	public void updateFriendsEx(String hashPhoneNum, String nickName) {
		ContentValues values = new ContentValues();
		values.put(DataBases.CreateDB.FRIENDS_EX, 1);
		values.put(DataBases.CreateDB.NICK_NAME, nickName);

		String whereClause = "hash_phone_number = ?";
		String[] whereArgs = new String[] { hashPhoneNum };

		mDB.update(DataBases.CreateDB._TABLENAME, values, whereClause,
				whereArgs);
	}

	/**
	 * Returns the name from the first matching row, or an empty string when none matches.
	 */
	public String getUserName(String hashPhoneNum) {
		String userName = "";
		String sql = "SELECT " + DataBases.CreateDB.USER_NAME + " FROM "
				+ DataBases.CreateDB._TABLENAME + " WHERE "
				+ DataBases.CreateDB.HASH_PHONE_NUM + " = ?";
		String[] selectionArgs = new String[] { hashPhoneNum };

		Cursor cursor = mDB.rawQuery(sql, selectionArgs);

		if (cursor != null && cursor.moveToFirst()) {
			userName = cursor.getString(cursor
					.getColumnIndex(DataBases.CreateDB.USER_NAME));
		}
		if (cursor != null) {
			cursor.close();
		}
		SelvasLog.d("DbHelper", "[getUserName] userName : " + userName);

		return userName;
	}

	/**
	 * Empties the table but keeps its structure; returns true if any row was removed.
	 */
	public boolean deleteAll() {
		return mDB.delete(DataBases.CreateDB._TABLENAME, null, null) > 0;
	}

	public final class DataBases {
		/**
		 * Column names and the create statement used by onCreate. Flag columns default to 0, so
		 * rows from insertColumn start as not friends, not friends_ex and not installed; email
		 * and sp_id are not set by insertColumn.
		 */
		public final class CreateDB implements BaseColumns {
			public static final String _TABLENAME = "address";
			public static final String LOCAL_ID = "local_id";
			public static final String USER_NAME = "user_name";
			public static final String NICK_NAME = "nick_name";
			public static final String PHONE_NUM = "phone_number";
			public static final String HASH_PHONE_NUM = "hash_phone_number";
			public static final String EMAIL = "email";
			public static final String FRIENDS = "friends";
			public static final String FRIENDS_EX = "friends_ex";
			public static final String CONTACTS_ID = "contacts_id";
			public static final String IS_INSTALLED = "is_installed";
			public static final String SP_ID = "sp_id";
			public static final String _CREATE = "create table " + _TABLENAME
					+ "(" + LOCAL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT"
					+ ", " + USER_NAME + " VARCHAR(50)" + ", " + NICK_NAME
					+ " VARCHAR(50)" + ", " + PHONE_NUM + " VARCHAR(50)" + ", "
					+ HASH_PHONE_NUM + " VARCHAR(100)" + ", " + EMAIL
					+ " VARCHAR(50)" + ", " + FRIENDS + " INTEGER DEFAULT 0"
					+ ", " + FRIENDS_EX + " INTEGER DEFAULT 0" + ", "
					+ IS_INSTALLED + " INTEGER DEFAULT 0" + ", " + CONTACTS_ID
					+ " INTEGER" + ", " + SP_ID + " VARCHAR(50)" + ");";
		}
	}
}
