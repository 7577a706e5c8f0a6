/*
 * Exposes eleven SQLite tables of guard.db through content URIs with the authority
 * com.talvirio.guard, one path segment per table. Every operation matches the URI against
 * sURLMatcher and throws IllegalArgumentException for anything unregistered. It then uses the
 * first path segment itself as the table name, so each registered path must stay spelled exactly
 * like its table. insert, delete and update notify observers after writing, while query does not.
 * DatabaseHelper creates the schema on the first database access, and on a version change it adds
 * only the tables that are missing.
 */
package com.talvirio.guard.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class GuardProvider extends ContentProvider {

	// 定义ContentProvider访问UrlMather
	private static final UriMatcher sURLMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	// UriMatcher匹配码，对应各数据表
	private static final int PRIVACY_MSGLOG = 1;
	private static final int PRIVACY_CONTACTS = 2;
	private static final int PRIVACY_CALLLOG = 3;

	/**
	 * Adding a table needs a new distinct code, an addURI entry in the static block and a case in
	 * getType, insert, delete, query and update.
	 */
	private static final int NET_TRAFFIC = 4;
	private static final int NET_TRAFFIC_APP = 5;

	private static final int FIREWALL = 6;

	private static final int HARASSBLACK = 7;
	private static final int HARASSWHITE = 8;
	private static final int HARASSKEYWORD = 9;
	private static final int HARASSSMS = 10;
	private static final int HARASSCALL = 11;

	static {
		// content://com.talvirio.guard/primsglog
		sURLMatcher.addURI("com.talvirio.guard", "primsglog", PRIVACY_MSGLOG);
		// content://com.talvirio.guard/pricontacts
		sURLMatcher.addURI("com.talvirio.guard", "pricontacts", PRIVACY_CONTACTS);
		// content://com.talvirio.guard/pricalllog
		sURLMatcher.addURI("com.talvirio.guard", "pricalllog", PRIVACY_CALLLOG);

		// content://com.talvirio.guard/nettraffic
		sURLMatcher.addURI("com.talvirio.guard", "nettraffic", NET_TRAFFIC);
		// content://com.talvirio.guard/nettrafficapp
		sURLMatcher.addURI("com.talvirio.guard", "nettrafficapp", NET_TRAFFIC_APP);

		// content://com.talvirio.guard/firewall
		sURLMatcher.addURI("com.talvirio.guard", "firewall", FIREWALL);

		// content://com.talvirio.guard/harassblack
		sURLMatcher.addURI("com.talvirio.guard", "harassblack", HARASSBLACK);
		// content://com.talvirio.guard/harasswhite
		sURLMatcher.addURI("com.talvirio.guard", "harasswhite", HARASSWHITE);
		// content://com.talvirio.guard/harasskeyword
		sURLMatcher.addURI("com.talvirio.guard", "harasskeyword", HARASSKEYWORD);
		// content://com.talvirio.guard/harasssms
		sURLMatcher.addURI("com.talvirio.guard", "harasssms", HARASSSMS);
		// content://com.talvirio.guard/harasscall
		sURLMatcher.addURI("com.talvirio.guard", "harasscall", HARASSCALL);
	}

	// 创建SQLite数据库辅助类对象
	private SQLiteOpenHelper mOpenHelper;

	/**
	 * 完成provider初始化（有provider所在应用程序进程的主线程回调）. all you need to do here is get
	 * access to the underlying database (by creating a helper)所有你要做的是得到基方法访问数据库
	 * (通过创建相应的helper)
	 */
	@Override
	public boolean onCreate() {
		// Building the helper does not open the file; guard.db is created or upgraded on the first
		// getWritableDatabase call in one of the methods below.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * 返回指定URI的MIME-TYPE
	 */
	@Override
	public String getType(Uri url) {
		int match = sURLMatcher.match(url);
		switch (match) {
		case PRIVACY_MSGLOG:
			// Each type is the authority followed by the table path.
			return "com.talvirio.guard/primsglog";

		case PRIVACY_CONTACTS:
			return "com.talvirio.guard/pricontacts";

		case PRIVACY_CALLLOG:
			return "com.talvirio.guard/pricalllog";

		case NET_TRAFFIC:
			return "com.talvirio.guard/nettraffic";

		case NET_TRAFFIC_APP:
			return "com.talvirio.guard/nettrafficapp";

		case FIREWALL:
			return "com.talvirio.guard/firewall";

		case HARASSBLACK:
			return "com.talvirio.guard/harassblack";

		case HARASSWHITE:
			return "com.talvirio.guard/harasswhite";

		case HARASSKEYWORD:
			return "com.talvirio.guard/harasskeyword";

		case HARASSSMS:
			return "com.talvirio.guard/harasssms";

		case HARASSCALL:
			return "com.talvirio.guard/harasscall";

		default:
			throw new IllegalArgumentException("Unknown URL");
		}
	}

	@Override
	public Uri insert(Uri url, ContentValues values) {
		// This first access may run DatabaseHelper.onCreate or onUpgrade before the insert
		// proceeds.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		String tableName;
		switch (sURLMatcher.match(url)) {
		case PRIVACY_MSGLOG:
			// The matcher has already checked that this segment is one of the eleven registered
			// table names.
			tableName = url.getPathSegments().get(0);
			// SQLiteDatabase.insert returns -1 when the row is rejected, e.g. a NOT NULL or UNIQUE
			// violation, and that -1 is appended to the returned URI like any id.
			long msglog_id = db.insert(tableName, null, values);
			Uri msglog_uri = ContentUris.withAppendedId(url, msglog_id);
			// The notification names the new row's URI rather than the table URI.
			getContext().getContentResolver().notifyChange(msglog_uri, null);
			return msglog_uri;

		case PRIVACY_CONTACTS:
			tableName = url.getPathSegments().get(0);
			// pricontacts has no id column, so the id here is SQLite's implicit rowid, and a
			// second row with an existing number is rejected with -1.
			long contact_id = db.insert(tableName, null, values);
			Uri contacts_uri = ContentUris.withAppendedId(url, contact_id);
			getContext().getContentResolver().notifyChange(contacts_uri, null);
			return contacts_uri;

		case PRIVACY_CALLLOG:
			tableName = url.getPathSegments().get(0);
			long calllog_id = db.insert(tableName, null, values);
			Uri callLog_uri = ContentUris.withAppendedId(url, calllog_id);
			getContext().getContentResolver()
					.notifyChange(callLog_uri, null);
			return callLog_uri;

		case NET_TRAFFIC:
			tableName = url.getPathSegments().get(0);
			long nettraffic_id = db.insert(tableName, null, values);
			Uri nettraffic_uri = ContentUris.withAppendedId(url, nettraffic_id);
			getContext().getContentResolver()
					.notifyChange(nettraffic_uri, null);
			return nettraffic_uri;

		case NET_TRAFFIC_APP:
			tableName = url.getPathSegments().get(0);
			long nettrafficapp_id = db.insert(tableName, null, values);
			Uri nettrafficapp_uri = ContentUris.withAppendedId(url,
					nettrafficapp_id);
			getContext().getContentResolver().notifyChange(nettrafficapp_uri,
					null);
			return nettrafficapp_uri;

		case FIREWALL:
			tableName = url.getPathSegments().get(0);
			long firewall_id = db.insert(tableName, null, values);
			Uri firewall_uri = ContentUris.withAppendedId(url, firewall_id);
			getContext().getContentResolver().notifyChange(firewall_uri, null);
			return firewall_uri;

		case HARASSBLACK:
			tableName = url.getPathSegments().get(0);
			// harassblack is keyed by number, so adding a number already listed returns an id of
			// -1.
			long black_id = db.insert(tableName, null, values);
			Uri black_uri = ContentUris.withAppendedId(url, black_id);
			getContext().getContentResolver().notifyChange(black_uri, null);
			return black_uri;

		case HARASSWHITE:
			tableName = url.getPathSegments().get(0);
			long white_id = db.insert(tableName, null, values);
			Uri white_uri = ContentUris.withAppendedId(url, white_id);
			getContext().getContentResolver().notifyChange(white_uri, null);
			return white_uri;

		case HARASSKEYWORD:
			tableName = url.getPathSegments().get(0);
			// harasskeyword is keyed by name, so a duplicate keyword is rejected and returns -1.
			long keyword_id = db.insert(tableName, null, values);
			Uri keyword_uri = ContentUris.withAppendedId(url, keyword_id);
			getContext().getContentResolver().notifyChange(keyword_uri, null);
			return keyword_uri;

		case HARASSSMS:
			tableName = url.getPathSegments().get(0);
			long sms_id = db.insert(tableName, null, values);
			Uri sms_uri = ContentUris.withAppendedId(url, sms_id);
			getContext().getContentResolver().notifyChange(sms_uri, null);
			return sms_uri;

		case HARASSCALL:
			tableName = url.getPathSegments().get(0);
			long call_id = db.insert(tableName, null, values);
			Uri call_uri = ContentUris.withAppendedId(url, call_id);
			getContext().getContentResolver().notifyChange(call_uri, null);
			return call_uri;

		default:
			// An unregistered URI writes nothing and sends no notification.
			throw new IllegalArgumentException("Unknown URL");
		}
	}

	@Override
	public int delete(Uri url, String where, String[] whereArgs) {
		int count;
		String tableName;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		switch (sURLMatcher.match(url)) {
		case PRIVACY_MSGLOG:
			tableName = url.getPathSegments().get(0);
			// With a null where every row is deleted, yet SQLiteDatabase.delete then reports 0;
			// pass "1" as where to empty a table and get the real count.
			count = db.delete(tableName, where, whereArgs);
			// Observers of the table URI are notified even when no row matched.
			getContext().getContentResolver().notifyChange(url, null);
			break;

		case PRIVACY_CONTACTS:
			tableName = url.getPathSegments().get(0);
			count = db.delete(tableName, where, whereArgs);
			getContext().getContentResolver().notifyChange(url, null);
			break;

		case PRIVACY_CALLLOG:
			tableName = url.getPathSegments().get(0);
			count = db.delete(tableName, where, whereArgs);
			getContext().getContentResolver().notifyChange(url, null);
			break;

		case NET_TRAFFIC:
			tableName = url.getPathSegments().get(0);
			count = db.delete(tableName, where, whereArgs);
			getContext().getContentResolver().notifyChange(url, null);
			break;

		case NET_TRAFFIC_APP:
			tableName = url.getPathSegments().get(0);
			count = db.delete(tableName, where, whereArgs);
			getContext().getContentResolver().notifyChange(url, null);
			break;

		case FIREWALL:
			tableName = url.getPathSegments().get(0);
			count = db.delete(tableName, where, whereArgs);
			getContext().getContentResolver().notifyChange(url, null);
			break;

		// Deleting from harassblack or harasswhite removes numbers from that list only; the two
		// lists are separate tables.
		case HARASSBLACK:
			tableName = url.getPathSegments().get(0);
			count = db.delete(tableName, where, whereArgs);
			getContext().getContentResolver().notifyChange(url, null);
			break;

		case HARASSWHITE:
			tableName = url.getPathSegments().get(0);
			count = db.delete(tableName, where, whereArgs);
			getContext().getContentResolver().notifyChange(url, null);
			break;

		case HARASSKEYWORD:
			tableName = url.getPathSegments().get(0);
			count = db.delete(tableName, where, whereArgs);
			getContext().getContentResolver().notifyChange(url, null);
			break;

		case HARASSSMS:
			tableName = url.getPathSegments().get(0);
			count = db.delete(tableName, where, whereArgs);
			getContext().getContentResolver().notifyChange(url, null);
			break;

		case HARASSCALL:
			tableName = url.getPathSegments().get(0);
			count = db.delete(tableName, where, whereArgs);
			getContext().getContentResolver().notifyChange(url, null);
			break;

		default:
			throw new IllegalArgumentException("Unknown URL");
		}

		// Unmatched URIs never get here, so count is always set by one of the cases.
		return count;
	}

	@Override
	public Cursor query(Uri url, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// The writable handle is used for reads too, so a query can also be what first creates or
		// upgrades the schema.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		String tableName;
		switch (sURLMatcher.match(url)) {
		case PRIVACY_MSGLOG:
			tableName = url.getPathSegments().get(0);
			break;

		case PRIVACY_CONTACTS:
			tableName = url.getPathSegments().get(0);
			break;

		case PRIVACY_CALLLOG:
			tableName = url.getPathSegments().get(0);
			break;

		case NET_TRAFFIC:
			tableName = url.getPathSegments().get(0);
			break;

		case NET_TRAFFIC_APP:
			tableName = url.getPathSegments().get(0);
			break;

		case FIREWALL:
			tableName = url.getPathSegments().get(0);
			break;

		case HARASSBLACK:
			tableName = url.getPathSegments().get(0);
			break;

		case HARASSWHITE:
			tableName = url.getPathSegments().get(0);
			break;

		case HARASSKEYWORD:
			tableName = url.getPathSegments().get(0);
			break;

		case HARASSSMS:
			tableName = url.getPathSegments().get(0);
			break;

		case HARASSCALL:
			tableName = url.getPathSegments().get(0);
			break;

		default:
			throw new IllegalArgumentException("Unknown URL");
		}

		// A null columns argument returns every column, so projection has no effect. No
		// notification URI is set on the cursor either.
		return db.query(tableName, null, selection, selectionArgs,
				null, null, sortOrder);
	}

	@Override
	public int update(Uri url, ContentValues values, String where,
			String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		String tableName;
		switch (sURLMatcher.match(url)) {
		case PRIVACY_MSGLOG: {
			tableName = url.getPathSegments().get(0);
			// update returns the number of rows changed; a null where changes every row of the
			// table.
			count = db.update(tableName, values, where, whereArgs);
			// The table URI is notified even when zero rows changed.
			getContext().getContentResolver().notifyChange(url, null);
			break;
		}
		case PRIVACY_CONTACTS: {
			tableName = url.getPathSegments().get(0);
			count = db.update(tableName, values, where, whereArgs);
			getContext().getContentResolver().notifyChange(url, null);
			break;
		}
		case PRIVACY_CALLLOG: {
			tableName = url.getPathSegments().get(0);
			count = db.update(tableName, values, where, whereArgs);
			getContext().getContentResolver().notifyChange(url, null);
			break;
		}
		case NET_TRAFFIC: {
			tableName = url.getPathSegments().get(0);
			count = db.update(tableName, values, where, whereArgs);
			getContext().getContentResolver().notifyChange(url, null);
			break;
		}
		case NET_TRAFFIC_APP: {
			tableName = url.getPathSegments().get(0);
			count = db.update(tableName, values, where, whereArgs);
			getContext().getContentResolver().notifyChange(url, null);
			break;
		}
		case FIREWALL: {
			tableName = url.getPathSegments().get(0);
			count = db.update(tableName, values, where, whereArgs);
			getContext().getContentResolver().notifyChange(url, null);
			break;
		}
		case HARASSBLACK: {
			tableName = url.getPathSegments().get(0);
			count = db.update(tableName, values, where, whereArgs);
			getContext().getContentResolver().notifyChange(url, null);
			break;
		}
		case HARASSWHITE: {
			tableName = url.getPathSegments().get(0);
			count = db.update(tableName, values, where, whereArgs);
			getContext().getContentResolver().notifyChange(url, null);
			break;
		}
		case HARASSKEYWORD: {
			tableName = url.getPathSegments().get(0);
			count = db.update(tableName, values, where, whereArgs);
			getContext().getContentResolver().notifyChange(url, null);
			break;
		}
		case HARASSSMS: {
			tableName = url.getPathSegments().get(0);
			count = db.update(tableName, values, where, whereArgs);
			getContext().getContentResolver().notifyChange(url, null);
			break;
		}
		case HARASSCALL: {
			tableName = url.getPathSegments().get(0);
			count = db.update(tableName, values, where, whereArgs);
			getContext().getContentResolver().notifyChange(url, null);
			break;
		}
		// An unregistered URI changes nothing and sends no notification.
		default:
			throw new IllegalArgumentException("Unknown URL");
		}

		return count;
	}

	/**
	 * This class helps open, create, and upgrade the database file.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Opened by name within the app's own database directory.
		 */
		private static final String DATABASE_NAME = "guard.db";
		// 6: the harass tables, which version 5 databases lack, are created on upgrade
		private static final int DATABASE_VERSION = 6;

		public DatabaseHelper(Context context) {
			// A null CursorFactory gives the default cursors.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Runs when the file is first created and again from onUpgrade; every statement uses IF
		 * NOT EXISTS, so a rerun leaves existing tables and rows as they are.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// 创建隐私-短信记录表
			createPrivacyMsgLog(db);
			// 创建隐私-联系人
			createPrivacyContacts(db);
			// 创建隐私-通话记录
			createPrivacyCallLog(db);

			// 创建流量统计-收发流量
			createNetTraffic(db);
			// 创建流量统计-应用流量
			createNetTrafficApp(db);

			// 创建通信防火墙-断网应用表
			createFirewall(db);

			// 创建骚扰拦截-黑白名单、关键词、拦截的短信和电话
			createHarassBlack(db);
			createHarassWhite(db);
			createHarassKeyword(db);
			createHarassSms(db);
			createHarassCall(db);
		}

		private void createPrivacyMsgLog(SQLiteDatabase db) {
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE IF NOT EXISTS ");
			sql.append("primsglog");
			// SQLite does not enforce varchar(20) lengths, so longer addresses or bodies are
			// stored in full.
			sql.append(" (id integer primary key autoincrement,");
			sql.append("address varchar(20),");
			// The type name long contains no INT, so the column gets NUMERIC affinity and whole
			// millisecond values are stored as integers.
			sql.append("date long,");
			sql.append("subject varchar(20),");
			sql.append("body varchar(20),");
			// Rows inserted without a read value start at 0.
			sql.append("read integer DEFAULT 0,");
			sql.append("rule integer,");
			sql.append("pipeline integer,");
			sql.append("type integer)");
			db.execSQL(sql.toString());
		}

		private void createPrivacyContacts(SQLiteDatabase db) {
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE IF NOT EXISTS ");
			sql.append("pricontacts");
			// number is the primary key, so each number appears at most once.
			sql.append(" (number varchar(20) primary key ,name varchar(20))");
			db.execSQL(sql.toString());
		}

		private void createPrivacyCallLog(SQLiteDatabase db) {
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE IF NOT EXISTS ");
			sql.append("pricalllog");
			sql.append(" (id integer primary key autoincrement,");
			sql.append("number varchar(20),");
			sql.append("type int,");
			sql.append("date long)");
			db.execSQL(sql.toString());
		}

		private void createNetTraffic(SQLiteDatabase db) {
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE IF NOT EXISTS ");
			sql.append("nettraffic");
			sql.append(" (id integer primary key autoincrement,");
			sql.append("type varchar(20),");
			sql.append("rx long,");
			sql.append("tx long,");
			// Unlike primsglog, this date is a text column and is compared as a string.
			sql.append("date varchar(20))");
			db.execSQL(sql.toString());
		}

		private void createNetTrafficApp(SQLiteDatabase db) {
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE IF NOT EXISTS ");
			sql.append("nettrafficapp");
			sql.append(" (id integer primary key autoincrement,");
			sql.append("uid int,");
			sql.append("rx long,");
			// rx and tx are per uid, with no uniqueness on uid, so one uid can have several rows.
			sql.append("tx long)");
			db.execSQL(sql.toString());
		}

		private void createFirewall(SQLiteDatabase db) {
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE IF NOT EXISTS ");
			sql.append("firewall");
			sql.append(" (id integer primary key autoincrement,");
			// uid is not unique, so the same uid can be stored more than once.
			sql.append("uid int)");
			db.execSQL(sql.toString());
		}

		private void createHarassBlack(SQLiteDatabase db) {
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE IF NOT EXISTS ");
			sql.append("harassblack");
			// Same layout as pricontacts: one row per number.
			sql.append(" (number varchar(20) primary key ,name varchar(20))");
			db.execSQL(sql.toString());
		}

		private void createHarassWhite(SQLiteDatabase db) {
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE IF NOT EXISTS ");
			sql.append("harasswhite");
			sql.append(" (number varchar(20) primary key ,name varchar(20))");
			db.execSQL(sql.toString());
		}

		private void createHarassKeyword(SQLiteDatabase db) {
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE IF NOT EXISTS ");
			sql.append("harasskeyword");
			// The keyword itself is the key, so each keyword is stored once.
			sql.append(" (name varchar(20) primary key)");
			db.execSQL(sql.toString());
		}

		private void createHarassSms(SQLiteDatabase db) {
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE IF NOT EXISTS ");
			sql.append("harasssms");
			sql.append(" (id integer primary key autoincrement,");
			sql.append("number varchar(20),");
			// Dates here are text, unlike the long date in primsglog.
			sql.append("date varchar(20),");
			sql.append("subject varchar(20),");
			sql.append("body varchar(20),");
			// Rows inserted without a read value start at 0.
			sql.append("read integer DEFAULT 0,");
			sql.append("rule integer,");
			sql.append("pipeline integer,");
			sql.append("type integer)");
			db.execSQL(sql.toString());
		}

		private void createHarassCall(SQLiteDatabase db) {
			StringBuilder sql = new StringBuilder();

			sql.append("CREATE TABLE IF NOT EXISTS ");
			sql.append("harasscall");
			sql.append(" (id integer primary key autoincrement,");
			sql.append("number varchar(20),");
			sql.append("date varchar(20),");
			// The column is named lable, and clients must use that spelling in ContentValues and
			// selections.
			sql.append("lable varchar(20),");
			sql.append("remarks varchar(20),");
			// Unlike harasssms, read has no default and is NULL unless the caller sets it.
			sql.append("read integer,");
			sql.append("type integer,");
			sql.append("rule integer,");
			sql.append("pipeline integer)");
			db.execSQL(sql.toString());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// None of the eleven tables is named guard, so this drop leaves their data in place. A
			// changed column definition of an existing table is not applied by this path, because
			// onCreate then creates only the tables that are absent.
			db.execSQL("DROP TABLE IF EXISTS guard");
			// 已有的表和数据保留，只建缺少的表（CREATE TABLE IF NOT EXISTS）
			onCreate(db);
		}
	}

}
