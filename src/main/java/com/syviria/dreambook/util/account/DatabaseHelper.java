/*
 * Manages the app's single local SQLite database. It creates fourteen tables on first open and
 * steps older schemas forward version by version in onUpgrade. It maps rows of the user,
 * authorized-user, book, book-compat, part-two download, cache-progress, hot-point and inbox
 * tables to and from model objects. Callers get the shared instance from getInstance, and most
 * typed helpers go through queryRows, insertRow, updateRows and deleteRows; writes made through
 * the last three run under one static lock. Many helpers act on the logged-in user, meaning the
 * row with isLogin=1, and book data is split between the book table and a compat table keyed by
 * the same guid, which getBook merges back together.
 */
package com.syviria.dreambook.util.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.syviria.dreambook.model.AuthUser;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.CacheProgress;
import com.syviria.dreambook.model.HotPoint;
import com.syviria.dreambook.model.LoadInfor;
import com.syviria.dreambook.model.Message;
import com.syviria.dreambook.model.Notice;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.request.DownloadCacheManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The constructor is private, so getInstance is the only way to obtain a helper, and every caller
 * in the process shares one helper and the database object that SQLiteOpenHelper caches for it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Created lazily by getInstance on first use and never replaced or cleared afterwards.
	 */
	private static DatabaseHelper instance;
    /**
     * Shared by updateRows, deleteRows and insertRow so their write calls do not interleave;
     * markMessageRead and insertNotices write through the database object directly and do not take
     * it.
     */
    private final static Object lock=new Object();
    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade with
     * the stored value as oldVersion. A schema change needs a new column or table in the create
     * SQL for fresh installs, plus a guarded block in onUpgrade for existing ones; version 27, for
     * example, added activationFirstId both to createBookSql and through the oldVersion < 27
     * block.
     */
    private static final int DATABASE_VERSION = 27;
	/**
	 * Holds the application context taken in the constructor, so the long-lived singleton keeps no
	 * shorter-lived Context such as an Activity; it is passed on to AppUtils, ShelfBookQuery and
	 * UserCoinStore.
	 */
	private Context appContext=null;
	
	
    /******************************** 数据库建表语句 开始 ***********************************************/
    /**
     * 表：用户
     */
    private final String createUserSql = "create table " + TableName.userTable + "("
        	+ "userID INTEGER DEFAULT 0 PRIMARY KEY,"
			+ "name VARCHAR DEFAULT '',"
			+ "account VARCHAR DEFAULT '',"
			+ "psw VARCHAR DEFAULT '',"
			+ "accountType INTEGER DEFAULT 0,"
			+ "accountSource INTEGER DEFAULT 0,"
			+ "gender SMALLINT DEFAULT 1,"
			+ "grade VARCHAR DEFAULT '',"
			+ "imgPath VARCHAR DEFAULT '',"
			+ "hotPointCount INTEGER DEFAULT 0,"
			+ "onLineCount INTEGER DEFAULT 0,"
			+ "offLineCount INTEGER DEFAULT 0,"
			+ "sharedCount INTEGER DEFAULT 0,"
			+ "passKid INTEGER DEFAULT 0,"
			+ "isNeedUpload SMALLINT DEFAULT 0,"
			+ "isLogin SMALLINT DEFAULT 0,"
			+ "serverURL VARCHAR DEFAULT '',"
		 	+ "schoolID VARCHAR DEFAULT '',"
		 	+ "schoolName VARCHAR DEFAULT '',"
		 	+ "classID VARCHAR DEFAULT '',"
			+ "className VARCHAR DEFAULT '',"
		 	+ "provinceID VARCHAR DEFAULT '',"
		 	+ "provinceName VARCHAR DEFAULT '',"
		 	+ "cityID VARCHAR DEFAULT '',"
		 	+ "cityName VARCHAR DEFAULT '',"
		 	+ "areaID VARCHAR DEFAULT '',"
		 	+ "areaName VARCHAR DEFAULT '',"
		 	+ "deltaHotPointCount INTEGER DEFAULT 0,"
		 	+ "mxrCoin VARCHAR DEFAULT '0',"
		 	+ "deviceId VARCHAR DEFAULT '',"
		 	+ "userPressIds VARCHAR DEFAULT '',"
		 	+ "userAuthority SMALLINT DEFAULT 0,"
		 	+ "extStr1 VARCHAR DEFAULT '',"
		 	+ "extStr2 VARCHAR DEFAULT '',"
		 	+ "extInt1 INTEGER DEFAULT 0,"
		 	+ "extInt2 INTEGER DEFAULT 0"
		 	+ ");";
        /**
         * 表：授权用户
         */
        private final String createAuthUserSql = "create table " + TableName.authUserTable + "("
        	+ "id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "userID INTEGER REFERENCES User(userID) ON DELETE CASCADE ON UPDATE CASCADE,"
			+ "authUserID INTEGER DEFAULT 0,"
			+ "name VARCHAR DEFAULT '',"
			+ "account VARCHAR DEFAULT '',"
			+ "psw VARCHAR DEFAULT '',"
			+ "accountType INTEGER DEFAULT 0,"
			+ "gender SMALLINT DEFAULT 0,"
			+ "imgPath VARCHAR DEFAULT '',"
			+ "isAuthorized SMALLINT DEFAULT 0,"
			+ "serverURL VARCHAR DEFAULT '',"
			+ "extStr1 VARCHAR DEFAULT '',"
			+ "extStr2 VARCHAR DEFAULT '',"
			+ "extInt1 INTEGER DEFAULT 0,"
			+ "extInt2 INTEGER DEFAULT 0"
			+ ");";
        /**
         * 表：图书
         */
        private final String createBookSql = "create table " + TableName.bookTable + "("
        	+ "id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "guid VARCHAR DEFAULT '',"
			+ "path VARCHAR DEFAULT '',"
			+ "isbn VARCHAR DEFAULT '',"
			+ "bookID VARCHAR DEFAULT '',"
			+ "bookName VARCHAR DEFAULT '',"
			+ "pressID VARCHAR DEFAULT '',"
			+ "pressName VARCHAR DEFAULT '',"
			+ "author VARCHAR DEFAULT '',"
			+ "splashImgPath VARCHAR DEFAULT '',"
			+ "coverImgPath VARCHAR DEFAULT '',"
			+ "downloadPercent REAL DEFAULT 0,"
			+ "totalSize REAL DEFAULT 0,"
			+ "hotPoints INTEGER DEFAULT 0,"
			+ "readedHotPoints INTEGER DEFAULT 0,"
			+ "readTime INTEGER DEFAULT 0,"
			+ "seriesID INTEGER DEFAULT 0,"
			+ "series VARCHAR DEFAULT '',"
			+ "bookType VARCHAR DEFAULT '0',"
			+ "loadState INTEGER DEFAULT 0,"
			+ "lastReadIndex INTEGER DEFAULT 0,"
			+ "createDate VARCHAR DEFAULT '',"
			+ "fileListURL VARCHAR DEFAULT '',"
			+ "updateState INTEGER DEFAULT 0,"
			+ "orderIndex INTEGER DEFAULT -2,"
			+ "readIndex INTEGER DEFAULT -2,"
			+ "downloadIndex INTEGER DEFAULT -2,"
			+ "extStr1 VARCHAR DEFAULT '',"
			+ "extStr2 VARCHAR DEFAULT '',"
			+ "extInt1 INTEGER DEFAULT 0,"
			+ "extInt2 INTEGER DEFAULT 0,"
			+ "loadType INTEGER DEFAULT 0,"
			+ "createrUserID VARCHAR DEFAULT '',"
			+ "bookSource INTEGER DEFAULT 0,"
			+ "sourceContent VARCHAR DEFAULT '',"
			+ "shelfType INTEGER DEFAULT 7,"
			+ "deletedPageNos VARCHAR DEFAULT '',"
			+ "bookReadType INTEGER DEFAULT 0,"
			+ "bookCategory INTEGER DEFAULT 0,"
			+ "bookDesc VARCHAR DEFAULT '',"
			+ "isFreeByScan INTEGER DEFAULT 0,"
			+ "activationFirstId INTEGER DEFAULT 0,"
			+ "qaId INTEGER DEFAULT 0"
			+ ");";
        /**
         * 表：图书部分2信息
         */
        private final String createBookPartTwoInfoSql = "create table " + TableName.bookPartTwoInfoTable + "("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "guid VARCHAR DEFAULT '',"
            + "fileListURL VARCHAR DEFAULT '',"
            + "loadState INTEGER DEFAULT 0,"
            + "bookName VARCHAR DEFAULT '',"
            + "createDate VARCHAR DEFAULT '',"
            + "totalSize REAL DEFAULT 0"
            + ");";
        /**
         * 表：兼容图书对象属性
         */
        private final String createBookCompatSql = "create table " + TableName.bookCompatTable + "("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "guid VARCHAR DEFAULT '',"
            + "lockedPage VARCHAR DEFAULT '',"
            + "unlockType INTEGER DEFAULT 0,"
            + "bookPrice DOUBLE DEFAULT 0,"
            + "publisherID INTEGER DEFAULT 0,"
            + "bookMailUrl VARCHAR DEFAULT '',"
            + "readType INTEGER DEFAULT 0,"
            + "extStr1 VARCHAR DEFAULT '',"
            + "extStr2 VARCHAR DEFAULT '',"
            + "extInt1 INTEGER DEFAULT 0,"
            + "extInt2 INTEGER DEFAULT 0"
            + ");";
        /**
         * 表：阅读记录
         */
        private final String createReadRecordSql = "create table " + TableName.readRecordTable + " (id INTEGER PRIMARY KEY AUTOINCREMENT,guid VARCHAR DEFAULT '',)";
        /**
         * 表：书架文件夹
         */
        private final String createBookFolderSql = "create table "+TableName.bookFolderTable+"(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "guid VARCHAR DEFAULT '',"+
                "name VARCHAR DEFAULT '',"+
                "tagId VARCHAR DEFAULT '',"+
                "createTime BIGINT DEFAULT 0,"+
                "orderIndex INTEGER DEFAULT 0"+
                ");";
        /**
         * 表：文件夹的ID和图书ID
         */
        private final String createBookFolderRelevanceSql = "create table "+TableName.bookFolderRelevanceTable+"(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "folderGuid VARCHAR DEFAULT '',"+
                "bookGuid VARCHAR DEFAULT ''"+
                ");";
        /**
         * 表：图书详情
         */
        private final String createBookDetailSql = "create table " + TableName.bookDetailTable + "("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "bookDetailId VARCHAR DEFAULT '',"
            + "bookMailURL VARCHAR DEFAULT '',"
            + "bookDetailName VARCHAR DEFAULT '',"
            + "bookDetailSize INTEGER DEFAULT 0,"
            + "bookDesc VARCHAR DEFAULT '',"
            + "othersURL VARCHAR DEFAULT '',"
            + "previewPagePic VARCHAR DEFAULT '',"
            + "markerURL VARCHAR DEFAULT '',"
            + "xmlURL VARCHAR DEFAULT '',"
            + "modelURL VARCHAR DEFAULT '',"
            + "fromUser VARCHAR DEFAULT '',"
            + "extStr2 VARCHAR DEFAULT '',"
            + "extInt1 INTEGER DEFAULT 0,"
            + "extInt2 INTEGER DEFAULT 0"
            + ");";
        /**
         * 表：网络文件缓存进度
         */
        private final String createCacheProgressSql = "create table " + TableName.cacheProgressTable + "("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "url VARCHAR DEFAULT '',"
            + "progress INTEGER DEFAULT 0,"
            + "guid VARCHAR DEFAULT ''"
            + ");";
        /**
         * 表：热尖信息
         */
        private final String createHotPointSql = "create table " + TableName.hotPointTable + "("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "guid VARCHAR DEFAULT '',"
            + "actionID VARCHAR DEFAULT '',"
            + "hasRead NUMERIC,"
            + "extStr1 VARCHAR DEFAULT '',"
            + "extStr2 VARCHAR DEFAULT '',"
            + "extInt1 INTEGER DEFAULT 0,"
            + "extInt2 INTEGER DEFAULT 0"
            + ");";
        /**
         * 表：收件箱
         */
        private final String createInboxSql = "create table " + TableName.inboxTable + "("
        	+ "id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "msgID VARCHAR DEFAULT '',"
			+ "userID INTEGER DEFAULT 0,"
			+ "msgTitle VARCHAR DEFAULT '',"
			+ "msgURL VARCHAR DEFAULT '',"
			+ "isImportant SMALLINT DEFAULT 0,"
			+ "msgPraise VARCHAR DEFAULT '',"
			+ "msgThumbImg VARCHAR DEFAULT '',"
			+ "createTime BIGINT DEFAULT 0,"
			+ "createName VARCHAR DEFAULT '',"
			+ "createrType VARCHAR DEFAULT '',"
			+ "hasRead SMALLINT DEFAULT 0"
			+ ");";
        /**
         * 表：收件箱详情
         */
        private final String createInboxRecordSql = "create table " + TableName.inboxRecordTable + "("
        	+ "id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "msgID VARCHAR DEFAULT '',"
			+ "userID INTEGER DEFAULT 0,"
			+ "msgType INTEGER DEFAULT 0,"
			+ "hasDelete SMALLINT DEFAULT 0,"
			+ "hasRead SMALLINT DEFAULT 0,"
			+ "latestTime VARCHAR DEFAULT ''"
			+ ");";
        /**
         * 表：图书激活模块
         */
        private final String createActivationSql = "create table " + TableName.activationTable + "("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "userID INTEGER DEFAULT 0,"
            + "deviceID VARCHAR DEFAULT '',"
            + "activationCode VARCHAR DEFAULT '',"
            + "bookGUID VARCHAR DEFAULT '',"
            + "activatState INTEGER DEFAULT 201000"
            + ");";
        /**
         * 表：图书序列号表
         */
        private final String createSerialUnlockSql = "create table " + TableName.serialUnlockTable + "("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "serialNum VARCHAR DEFAULT ''"
            + ");";
    /******************************** 数据库建表语句 结束 ***********************************************/

    /******************************** 数据库修改版本语句 开始 ***********************************************/

        private final String addBookFileListUrlSql = "alter table " + TableName.bookTable + " add column fileListURL VARCHAR DEFAULT '';";
        /**
         * The -2 default here, and on readIndex and downloadIndex below, equals the default in
         * createBookSql. That way rows on an upgraded database start with the same value that a
         * fresh install gives them.
         */
        private final String addBookOrderIndexSql = "alter table " + TableName.bookTable + " add column orderIndex INTEGER DEFAULT -2;";
        private final String addBookReadIndexSql = "alter table " + TableName.bookTable + " add column readIndex INTEGER DEFAULT -2;";
        private final String addBookDownloadIndexSql = "alter table " + TableName.bookTable + " add column downloadIndex INTEGER DEFAULT -2;";
        private final String addBookUpdateStateSql = "alter table " + TableName.bookTable + " add column updateState INTEGER DEFAULT 0;";
        /**
         * The default is the text '0', not a number, matching the mxrCoin column in createUserSql;
         * cursorToUser reads it back with getString.
         */
        private final String addUserMxrCoinSql = "alter table " + TableName.userTable + " add column mxrCoin VARCHAR DEFAULT '0';";
        private final String addUserDeviceIdSql = "alter table " + TableName.userTable + " add column deviceId VARCHAR DEFAULT '';";
        private final String addUserDeltaHotPointCountSql = "alter table " + TableName.userTable + " add column deltaHotPointCount INTEGER DEFAULT 0;";
        private final String addUserGradeSql = "alter table " + TableName.userTable + " add column grade VARCHAR DEFAULT '';";
        private final String addBookAuthorSql = "alter table " + TableName.bookTable + " add column author VARCHAR DEFAULT '';";
        private final String addBookLoadTypeSql = "alter table " + TableName.bookTable + " add column loadType INTEGER DEFAULT 0;";
        private final String addBookCreaterUserIdSql = "alter table " + TableName.bookTable + " add column createrUserID VARCHAR DEFAULT '';";
        private final String addBookSourceSql = "alter table " + TableName.bookTable + " add column bookSource INTEGER DEFAULT 0;";
        private final String addBookSourceContentSql = "alter table " + TableName.bookTable + " add column sourceContent VARCHAR DEFAULT '';";
        /**
         * These alter statements run only on upgrade, never from onCreate, so each one must repeat
         * the type and default of the same column in the create SQL. cursorToBook and cursorToUser
         * read every such column by name on both kinds of install.
         */
        private final String addBookShelfTypeSql = "alter table " + TableName.bookTable + " add column shelfType INTEGER DEFAULT 7";
        private final String addBookCategorySql = "alter table " + TableName.bookTable + " add column bookCategory INTEGER DEFAULT 0";
        private final String addUserPressIdsSql = "alter table " + TableName.userTable + " add column userPressIds VARCHAR DEFAULT '';";
        private final String addUserAuthoritySql = "alter table " + TableName.userTable + " add column userAuthority SMALLINT DEFAULT 0;";
        private final String addBookDeletedPageNosSql = "alter table " + TableName.bookTable + " add column deletedPageNos VARCHAR DEFAULT '';";
        private final String addBookReadTypeSql = "alter table " + TableName.bookTable + " add column bookReadType INTEGER DEFAULT 0;";
        private final String addBookDescSql = "alter table " + TableName.bookTable + " add column bookDesc VARCHAR DEFAULT '';";
        /**
         * qaId, isFreeByScan and activationFirstId are each added in their own version step (25,
         * 26 and 27). Their defaults of 0 are what cursorToBook returns for books stored before
         * the step ran.
         */
        private final String addBookQaIdSql = "alter table " + TableName.bookTable + " add column qaId INTEGER DEFAULT 0;";
        private final String addBookFreeByScanSql = "alter table " + TableName.bookTable + " add column isFreeByScan INTEGER DEFAULT 0;";
        private final String addBookActivationFirstIdSql = "alter table " + TableName.bookTable + " add column activationFirstId INTEGER DEFAULT 0;";

    /******************************** 数据库修改版本语句 结束 ***********************************************/

    public static class TableName {
    	public static String userTable = "User";							// 用户表名
    	public static String authUserTable = "AuthUser";					// 授权用户表名
		public static String bookFolderTable = "BookFolder";          		// 书柜文件夹
        /**
         * Each row links one folder guid to one book guid; a book in several folders needs one row
         * per folder.
         */
        public static String bookFolderRelevanceTable = "BookFolderRelevance";				// 书柜文件夹和书ID的关联表
    	public static String bookTable = "Book";							// 图书表名
        /**
         * deleteBook removes rows here by DownloadCacheManager.toPartKey(bookGuid), not by the raw
         * book guid, so rows in this table are expected to carry that part key in their guid
         * column.
         */
        public static String bookPartTwoInfoTable = "BookPartTwoInfo";      // 部分二资源表名
        /**
         * Holds lockedPage, unlockType, bookPrice, publisherID and bookMailUrl per book guid.
         * getBook copies these onto the Book read from the book table, and saveBook, insertBook
         * and updateBook keep the two tables in step.
         */
        public static String bookCompatTable = "BookCompat";                // 兼容的图书对象属性
        public static String readRecordTable = "ReadRecord";					// 阅读记录表名
        public static String bookDetailTable = "BookDetail";				// 图书详情表名
		public static String cacheProgressTable = "CacheProgress";			// 网络资源缓存进度表名
		public static String hotPointTable = "HotPoint";					// 热点信息表名
		public static String inboxTable = "Inbox";							// 收件箱和公告信息
		public static String inboxRecordTable = "InboxRecord";				// 收件箱详情
		public static String activationTable = "Activation";				// 激活模块
		public static String serialUnlockTable = "SerialUnlock";				// 序列号解锁
	}

	/**
	 * Opens or creates the file dreambookpro.db with the default cursor factory. The database is
	 * not actually opened until the first getReadableDatabase or getWritableDatabase call, which
	 * is also when onCreate or onUpgrade runs.
	 */
	private DatabaseHelper(Context context) {
		super(context, "dreambookpro.db", null, DATABASE_VERSION);
		appContext = context.getApplicationContext();
	}
	
	/**
	 * Synchronized on the class, so two threads racing on first use still build only one helper.
	 * Only the first caller's context is used; later context arguments are ignored.
	 */
	public static synchronized DatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseHelper(context);
		}
		return instance;
	}
	
	/******************************* 主要函数 开始 ********************************************/
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not exist yet. It builds the current schema
		// directly, so none of the onUpgrade steps apply to a fresh install. User is created
		// before AuthUser, whose userID column references User(userID).
		db.execSQL(createUserSql);
	    db.execSQL(createAuthUserSql);
	    db.execSQL(createBookSql);
	    db.execSQL(createBookDetailSql);
	    db.execSQL(createCacheProgressSql);
	    db.execSQL(createHotPointSql);
	    db.execSQL(createInboxSql);
	    db.execSQL(createInboxRecordSql);
	    db.execSQL(createActivationSql);
        db.execSQL(createSerialUnlockSql);
	    db.execSQL(createBookFolderSql);
        db.execSQL(createBookFolderRelevanceSql);
        db.execSQL(createBookCompatSql);
        db.execSQL(createBookPartTwoInfoSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each block runs when oldVersion is below its step, and the blocks run in ascending
        // order, so an old database passes through every later step. For example, oldVersion 20
        // runs the blocks for 21 through 27. This first block uses <= 9: at version 9 it adds only
        // fileListURL, below 9 it also creates Activation, and at 10 or 11 it is skipped.
        // newVersion is not consulted.
        if (oldVersion <= 9) {
        	db.execSQL(addBookFileListUrlSql);
        	if (oldVersion < 9) {
        		db.execSQL(createActivationSql);
        	}
        }
        // Version 12 adds the updateState column read by cursorToBook and creates the SerialUnlock
        // table.
        if (oldVersion < 12){
	        db.execSQL(addBookUpdateStateSql);
	        db.execSQL(createSerialUnlockSql);
        }
        if (oldVersion < 13){
	        db.execSQL(addBookOrderIndexSql);
	        db.execSQL(addUserMxrCoinSql);
	        db.execSQL(addUserDeviceIdSql);
	        db.execSQL(addUserDeltaHotPointCountSql);
	        // Besides schema changes, the step to 13 touches a stored app value through AppUtils.
	        // It writes 1 when getCopyGold reports 0, and it runs at most once per install because
	        // this block only runs when upgrading from below 13.
	        if (AppUtils.getInstance().getCopyGold(appContext) == 0){
	            AppUtils.getInstance().saveCopyGold(appContext, 1);
	        }
        }
        if (oldVersion < 14){
	        db.execSQL(addUserGradeSql);
	        db.execSQL(addBookAuthorSql);
        }
        if (oldVersion < 15){
	        db.execSQL(addBookLoadTypeSql);
	        db.execSQL(addBookCreaterUserIdSql);
        }
        if (oldVersion < 16){
	        db.execSQL(createInboxRecordSql);
        }
        if (oldVersion < 17){
	        db.execSQL(addBookSourceSql);
	        db.execSQL(addBookSourceContentSql);
        }
        // The folder table and the folder-to-book link table arrive together, so a database
        // upgraded past 18 has both or neither.
        if (oldVersion < 18){
	        db.execSQL(createBookFolderSql);
	        db.execSQL(createBookFolderRelevanceSql);
        }
        if (oldVersion < 19){
	        db.execSQL(addBookReadIndexSql);
	        db.execSQL(addBookDownloadIndexSql);
	        db.execSQL(addBookShelfTypeSql);
        }
        if (oldVersion < 20){
            db.execSQL(addBookCategorySql);
        }
        if (oldVersion < 21){
            db.execSQL(createBookCompatSql);
        }
        // Version 22 creates the part-two info table and adds three columns across two tables in
        // one step; all four statements must succeed for the schema to match createUserSql and
        // createBookSql.
        if (oldVersion < 22){
            db.execSQL(createBookPartTwoInfoSql);
            db.execSQL(addUserPressIdsSql);
            db.execSQL(addUserAuthoritySql);
            db.execSQL(addBookDeletedPageNosSql);
        }
        if (oldVersion < 23){
            db.execSQL(addBookReadTypeSql);
        }
        if (oldVersion < 24) {
            db.execSQL(addBookDescSql);
        }
        if (oldVersion < 25) {
            db.execSQL(addBookQaIdSql);
        }
        if (oldVersion < 26) {
			db.execSQL(addBookFreeByScanSql);
		}
		// The highest guard must equal DATABASE_VERSION. A future version needs its own block
		// appended after this one so that the earlier steps keep their order.
		if (oldVersion < 27) {
			db.execSQL(addBookActivationFirstIdSql);
		}
	}

	/******************************* 主要函数 结束 ********************************************/

	/** 执行更新语句 */
    public int updateRows(String table, ContentValues values, String whereClause, String[] whereArgs) {
        // Stays -1 when the update throws; otherwise it holds the affected-row count from
        // SQLiteDatabase.update, which is 0 when nothing matched.
        int resultId=-1;
        // Fetched outside the lock; on first use this call may open the file and run onCreate or
        // onUpgrade before the lock is taken.
        SQLiteDatabase db = getWritableDatabase();
        synchronized (lock) {
        	try {
        		resultId=db.update(table, values, whereClause, whereArgs);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        return resultId;
    }

    /** 执行删除语句 */
    public int deleteRows(String table, String whereClause, String[] whereArgs) {
    	// Same contract as updateRows: -1 when the delete throws, otherwise the number of rows
    	// removed. An empty where clause, as clearBookTables passes, removes every row in the
    	// table.
    	int deleteId=-1;
        SQLiteDatabase db = getWritableDatabase();
        synchronized (lock) {
        	try {
        		deleteId=db.delete(table, whereClause, whereArgs);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        return deleteId;
    }

    /** 执行插入语句 */
    public long insertRow(String table, ContentValues values) {
        // Exceptions other than those SQLiteDatabase.insert handles itself reach the caller.
        // insert reports a failed row as -1 instead of the new row id.
        SQLiteDatabase db = getWritableDatabase();
        synchronized (lock) {
            return db.insert(table, null, values);
        }
    }
    
    /** 批量插入收件箱 */
    public long insertNotices(String table, List<Notice> noticeList, int userId) {
      // Inserts one inbox row per notice, all with the same userId, without a transaction and
      // outside the shared lock. The method returns 1 whatever happens, and a failure part-way
      // leaves the earlier rows in place.
      SQLiteDatabase db = getWritableDatabase();
      try {
    	  // One ContentValues is reused for every notice. Every key is put again on each pass, so
    	  // no value from the previous notice carries over into the next insert.
    	  ContentValues values = new ContentValues();
          for (int i = 0; i < noticeList.size(); i++) {
              values.put("msgID", noticeList.get(i).getmMessageID());
              values.put("msgTitle", noticeList.get(i).getmMessageTitle());
              values.put("msgURL", noticeList.get(i).getmMessageURL());
              values.put("isImportant", 0);
              values.put("msgPraise", "");
              values.put("msgThumbImg", noticeList.get(i).getmSenderIcon());
              // parseDate yields 0 when the send time does not match its pattern, so such a notice
              // is stored with createTime 0 and sorts last in getMessages.
              values.put("createTime", parseDate(noticeList.get(i).getmSendTime()));
              values.put("createName", noticeList.get(i).getmSenderName());
              values.put("createrType", "");
              values.put("hasRead", 0);
              values.put("userID", userId);
              db.insert(table, null, values);
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
      return 1;
  }

    /**
     * Used by both insertLoadInfor and updateLoadInfor. On update the guid is written again with
     * the same value the where clause matches on, so the row keeps its key.
     */
    public ContentValues loadInforToValues(LoadInfor loadInfor){
        ContentValues values = new ContentValues();
        values.put("guid", loadInfor.getBookGUID());
        values.put("fileListURL", loadInfor.getFileListURL());
        values.put("loadState", loadInfor.getLoadState());
        values.put("bookName", loadInfor.getBookName());
        values.put("createDate", loadInfor.getCreateDate());
        values.put("totalSize", loadInfor.getBookSize());
        return values;
    }

    /** 执行查询语句 */
    public Cursor queryRows(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String oderby) {
        // Returns null when opening the database or running the query throws. On success the
        // caller owns the cursor and must close it. Reads do not take the shared lock.
        try {
            SQLiteDatabase db = getReadableDatabase();
            return db.query(table, columns, selection, selectionArgs, groupBy, having, oderby);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return null;
    }

    /** 获取单本书的全部数据 */
    public Book cursorToBook(Cursor cursor){
        // Reads the row the cursor is already on and never moves it; callers position it with
        // moveToFirst or moveToNext. Some columns carry fields with other names: extStr1 holds the
        // tag list, extStr2 the list ID, and extInt2 the read flag.
        String guid = cursor.getString(cursor.getColumnIndex("guid"));
        String path = cursor.getString(cursor.getColumnIndex("path"));
        String isbn = cursor.getString(cursor.getColumnIndex("isbn"));
        String bookID = cursor.getString(cursor.getColumnIndex("bookID"));
        String bookName = cursor.getString(cursor.getColumnIndex("bookName"));
        String splashImg = cursor.getString(cursor.getColumnIndex("splashImgPath"));
        String coverImg = cursor.getString(cursor.getColumnIndex("coverImgPath"));
        float downloadPercent = cursor.getFloat(cursor.getColumnIndex("downloadPercent"));
        long totalSize = cursor.getLong(cursor.getColumnIndex("totalSize"));
        int hotPoint = cursor.getInt(cursor.getColumnIndex("hotPoints"));
        int readedHotPoints = cursor.getInt(cursor.getColumnIndex("readedHotPoints"));
        long readTime = cursor.getLong(cursor.getColumnIndex("readTime"));
        int seriesID = cursor.getInt(cursor.getColumnIndex("seriesID"));
        String series = cursor.getString(cursor.getColumnIndex("series"));
        int loadState = cursor.getInt(cursor.getColumnIndex("loadState"));
        int lastReadIndex = cursor.getInt(cursor.getColumnIndex("lastReadIndex"));
        String pressID = cursor.getString(cursor.getColumnIndex("pressID"));
        String pressName = cursor.getString(cursor.getColumnIndex("pressName"));
        String bookType = cursor.getString(cursor.getColumnIndex("bookType"));
        String createDate = cursor.getString(cursor.getColumnIndex("createDate"));
        String fileListURL = cursor.getString(cursor.getColumnIndex("fileListURL"));
        int updateState = cursor.getInt(cursor.getColumnIndex("updateState"));
        int orderIndex = cursor.getInt(cursor.getColumnIndex("orderIndex"));
        String tagId = cursor.getString(cursor.getColumnIndex("extStr1"));
        String listId = cursor.getString(cursor.getColumnIndex("extStr2"));
        String bookAuthor = cursor.getString(cursor.getColumnIndex("author"));
        int reList = cursor.getInt(cursor.getColumnIndex("extInt2"));
        int loadType = cursor.getInt(cursor.getColumnIndex("loadType"));
        String createrUserId = cursor.getString(cursor.getColumnIndex("createrUserID"));
        int bookSource = cursor.getInt(cursor.getColumnIndex("bookSource"));
        String sourceContent = cursor.getString(cursor.getColumnIndex("sourceContent"));
        int bookShelfType = cursor.getInt(cursor.getColumnIndex("shelfType"));
        int downloadIndex = cursor.getInt(cursor.getColumnIndex("downloadIndex"));
        int readIndex = cursor.getInt(cursor.getColumnIndex("readIndex"));
        int bookCategory = cursor.getInt(cursor.getColumnIndex("bookCategory"));
        String deletedPageNos = cursor.getString(cursor.getColumnIndex("deletedPageNos"));
        int bookReadType = cursor.getInt(cursor.getColumnIndex("bookReadType"));
        int qaId = cursor.getInt(cursor.getColumnIndex("qaId"));
        String bookDesc = cursor.getString(cursor.getColumnIndex("bookDesc"));
        int isFreeByScan = cursor.getInt(cursor.getColumnIndex("isFreeByScan"));
        int freeFirstId = cursor.getInt(cursor.getColumnIndex("activationFirstId"));

        Book book = new Book();
        book.setGUID(guid);
        book.setPath(path);
        book.setISBN(isbn);
        book.setBookID(bookID);
        book.setBookName(bookName);
        book.setSplashImagePath(splashImg);
        book.setCoverImagePath(coverImg);
        book.setDownloadPercent(downloadPercent);
        book.setBookSize(totalSize);
        book.setHotPoints(hotPoint);
        book.setReadedHotPoints(readedHotPoints);
        book.setReadTime(readTime);
        book.setSeriesID(seriesID);
        book.setSeries(series);
        book.setLoadState(loadState);
        book.setLastReadIndex(lastReadIndex);
        book.setPressID(pressID);
        book.setPressName(pressName);
        book.setBookType(bookType);
        book.setCreateDate(createDate);
        book.setFileListURL(fileListURL);
        // Built from getters, so it must come after setCoverImagePath and setCreateDate. The value
        // is the encodeUrl result for the cover path joined with removeSpecialChars applied to the
        // create date.
        book.setBookIconRealPath(AppUtils2.getInstance().encodeUrl(book.getCoverImagePath()) + AppUtils.getInstance().removeSpecialChars(book.getCreateDate()));
        book.setBookTagList(tagId);
        book.setBookListID(listId);
        book.setBookAuthor(bookAuthor);
        book.setCreaterUserID(createrUserId);
        // Only a stored 1 means an update is needed; bookToValues writes 1 or 0, and any other
        // value reads as false.
        if (updateState == 1){
            book.setIsNeedUpdate(true);
        }else {
            book.setIsNeedUpdate(false);
        }
        book.setOrderIndex(orderIndex);
        // The stored flag is inverted: bookToValues writes extInt2 = 0 for a read book and 1 for
        // an unread one. So 0, which is also the column default, gives hasRead true, and 1 gives
        // false.
        book.setHasRead(reList==0);
        book.setLoadType(loadType);
        book.setBookSource(bookSource);
        book.setSourceContent(sourceContent);
        book.setShelfType(bookShelfType);
        book.setDownloadIndex(downloadIndex);
        book.setReadIndex(readIndex);
        book.setBookCategory(bookCategory);
        book.setDeletedPageNos(deletedPageNos);
        book.setBookReadType(bookReadType);
        book.setDescription(bookDesc);
        book.setQaId(qaId);
        book.setActivationFirstId(freeFirstId);
        // Only 1 maps to true, matching bookToValues and bookToPartialValues, which write 1 or 0.
        if (isFreeByScan == 1) {
        	book.setFreeByScan(true);
		} else {
			book.setFreeByScan(false);
		}
        return book;
    }

	/** 按条件查找热点 */
	public HotPoint findHotPoint(String[] columns, Object[] values) {
		// Returns null when either array is null, when their lengths differ, or when no row
		// matches; otherwise it returns the first matching hot point.
		HotPoint hotPoint = null;
		if ((columns != null) && (values != null)) {
			if (columns.length != values.length) {
				return null;
			}
			StringBuffer selection = new StringBuffer();
			List<String> selectionArgs = new ArrayList<>();
			// Builds an AND of one "(column=value)" term per pair. Integer values are written into
			// the SQL text and other values are bound as parameters. Example: columns
			// {"guid","hasRead"} with values {"g1", 1} gives "(guid=?) and (hasRead=1)" with args
			// ["g1"]. Column names always go into the SQL as given.
			for (int i = 0; i < columns.length; i++) {
				if ((values[i] instanceof Integer)) {
					if (i > 0) {
						selection.append(" and ");
					}
					selection.append("(");
					selection.append(columns[i]);
					selection.append("=");
					selection.append(values[i].toString());
					selection.append(")");
				} else {
					if (i > 0) {
						selection.append(" and ");
					}
					selection.append("(");
					selection.append(columns[i]);
					// 文本值以参数绑定传入
					selection.append("=?");
					selectionArgs.add(values[i].toString());
					selection.append(")");
				}
			}
			Cursor cursor = queryRows(TableName.hotPointTable, null,
					selection.toString(), selectionArgs.toArray(new String[0]), null, null, null);
			if (cursor.moveToFirst()) {
				int id = cursor.getInt(cursor.getColumnIndex("id"));
				String guid = cursor.getString(cursor.getColumnIndex("guid"));
				String actionID = cursor.getString(cursor.getColumnIndex("actionID"));
				int hasRead = cursor.getInt(cursor.getColumnIndex("hasRead"));
				hotPoint = new HotPoint();
				hotPoint.setID(id);
				hotPoint.setGUID(guid);
				hotPoint.setActionID(actionID);
				// updateHotPoint and insertHotPoint store the boolean through ContentValues, which
				// SQLite keeps as 1 or 0, so comparing with 1 recovers it.
				if (hasRead == 1) {
					hotPoint.setIsReaded(true);
				}else {
					hotPoint.setIsReaded(false);
				}
			}
			cursor.close();
		}
		return hotPoint;
	}

    /** 根据UserId获取用户，找不到时取第一个用户 */
    public User queryUser(int userId) {
        // Looks up the requested user first. When there is no match, it falls back to the first
        // row of the whole user table, so the result can be a different user, and it is null only
        // when the table is empty.
        Cursor cursor = queryRows(TableName.userTable, null, "userID=?",
                new String[]{String.valueOf(userId)}, null, null, null);
        if ( cursor==null || cursor.getCount()==0) {
        	if (cursor != null) {
        		cursor.close();
        	}
        	cursor = queryRows(TableName.userTable, null, null, null, null, null, null);
		}
        User user = null;
        if (cursor.moveToFirst()) {
        	user = cursorToUser(cursor);
		}
        cursor.close();
        return user;
    }
    
    /** 获取未下载完成的部分二进度数据 */
    public ArrayList<LoadInfor> getLoadInfors(){
        // Always returns a list, empty when there are no rows or on error. Each entry comes from a
        // part-two row whose loadState is not 3 and is marked with partNum 2.
        ArrayList<LoadInfor> loadInforList = new ArrayList<>();
        Cursor cursor = null;
        try {
            //下载未完状态
            String selection = "loadState != 3";
            cursor = queryRows(TableName.bookPartTwoInfoTable, null, selection, null, null, null, null);
            if (cursor.moveToFirst()){
                do {
                    LoadInfor loadInfor = new LoadInfor();
                    loadInfor.setBookGUID(cursor.getString(cursor.getColumnIndex("guid")));
                    loadInfor.setBookName(cursor.getString(cursor.getColumnIndex("bookName")));
                    loadInfor.setFileListURL(cursor.getString(cursor.getColumnIndex("fileListURL")));
                    loadInfor.setLoadState(cursor.getInt(cursor.getColumnIndex("loadState")));
                    loadInfor.setCreateDate(cursor.getString(cursor.getColumnIndex("createDate")));
                    // totalSize is a REAL column but is read with getInt here, so any fractional
                    // part is dropped before setBookSize.
                    loadInfor.setBookSize(cursor.getInt(cursor.getColumnIndex("totalSize")));
                    loadInfor.setPartNum(2);
                    loadInforList.add(loadInfor);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return loadInforList;
    }
    
    /**
     * Always returns a non-null list. If mapping a row throws, the list keeps the books read
     * before that row and the error is only printed.
     */
    public List<Book> queryBooks(String selection, String[] selectionArgs, String oderby){
        List<Book> bookList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = queryRows(TableName.bookTable, null, selection, selectionArgs, null, null, oderby);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Book book = cursorToBook(cursor);
                    bookList.add(book);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bookList;
    }

	/** 更新用户的hotPointCount */
	public void updateHotPointCount(int userId, int hotPointCount) {
		// Changes only the hotPointCount column of the user with this id; no row changes when the
		// id is absent.
		ContentValues values = new ContentValues();
		values.put("hotPointCount", hotPointCount);
		updateRows(TableName.userTable, values, "userID=?", new String[]{String.valueOf(userId)});
	}

	/** 更新 user 信息  */
	public void updateUserGenderAndGrade(int gender, String extStr2, String grade) {
		// Keyed by isLogin=1 rather than by a user id, so every row flagged as logged in receives
		// the same gender, extStr2 and grade.
		ContentValues values = new ContentValues();
		values.put("gender", gender);
		values.put("extStr2", extStr2);
		values.put("grade", grade);
		updateRows(TableName.userTable, values, "isLogin=?", new String[]{"1"});
	}

	/** 保存授权用户 */
	public void saveAuthUser(AuthUser authUser) {
		// Works as an upsert keyed by the pair (userID, accountType). On the update path
		// authUserToValues leaves out userID and authUserID, so those stay as first inserted.
		Cursor cursor = null;
		try {
			cursor = queryRows(TableName.authUserTable, null,
					"userID=? AND accountType=?", new String[] {
							String.valueOf(authUser.getUserID()),
							String.valueOf(authUser.getAccountType()) }, null,
					null, null);
			if (cursor.getCount() > 0) {
				updateAuthUser(authUser);
			} else {
				insertAuthUser(authUser);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/** 更新图书基本信息 */
	public void updateBookInfo(Book book) {
		// Unlike bookToValues in update mode, this writes all ten columns unconditionally,
		// including loadState and shelfType, so empty or zero fields on the Book overwrite stored
		// values.
		ContentValues values = new ContentValues();
		values.put("bookName", book.getBookName());
		values.put("bookType", book.getBookType());
		values.put("coverImgPath", book.getCoverImagePath());
		values.put("totalSize", book.getBookSize());
		values.put("series", book.getSeries());
		values.put("loadState", book.getLoadState());
		values.put("pressID", book.getPressID());
		values.put("createDate", book.getCreateDate());
        values.put("downloadIndex", book.getDownloadIndex());
        values.put("shelfType", book.getShelfType());
		updateRows(TableName.bookTable, values, "guid=?", new String[]{book.getGUID()});
	}

    /** 插入缓存进度 */
    public void insertCacheProgress(CacheProgress cp) {
        ContentValues values = new ContentValues();
        values.put("url", cp.getUrl());
        values.put("progress", cp.getProgress());
        values.put("guid", cp.getGuid());
        insertRow(TableName.cacheProgressTable, values);
    }

	/** 更新热点 */
	public void updateHotPoint(HotPoint hotPoint) {
		ContentValues values = new ContentValues();
		values.put("guid", hotPoint.getGUID());
		values.put("actionID", hotPoint.getActionID());
		// A boolean put into ContentValues is stored as 1 or 0, which is what findHotPoint
		// compares against.
		values.put("hasRead", hotPoint.isReaded());
		updateRows(TableName.hotPointTable, values, "id=?", new String[]{String.valueOf(hotPoint.getID())});
	}

    /** 标记收件箱中的消息已读取 */
    public void markMessageRead(Message message) {
        // Marks every inbox row with this msgID as read, whatever its userID. The write goes
        // straight to the database object without the shared lock, and any exception propagates to
        // the caller.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("hasRead", 1);
        db.update(TableName.inboxTable, values, "msgID=?",
                new String[]{message.getMessageID()});
    }
	
	/** 更新用户信息 */
	public void updateUser(User updateUser) {
		// userToValues in update mode leaves out userID, so the where clause alone decides which
		// row changes and the key stays the same.
		ContentValues values = userToValues(updateUser, true);
		updateRows(TableName.userTable, values, "userID=?",
				new String[]{String.valueOf(updateUser.getUserID())});
	}

    /** 更新图书下载进度 */
    public void updateDownloadPercent(String guid, float percent) {
        // Writes only downloadPercent. queryBooksWithProgress later recomputes the value it
        // returns for books stored below 100.
        ContentValues values = new ContentValues();
        values.put("downloadPercent", percent);
        updateRows(TableName.bookTable, values, "guid=?", new String[]{guid});
    }

    /**
     * Single-column update by guid; it leaves bookToValues' rule of skipping a zero qaId aside, so
     * 0 can be written here.
     */
    public void updateQaId(String guid, int qaId) {
        ContentValues values = new ContentValues();
        values.put("qaId", qaId);
        updateRows(TableName.bookTable, values, "guid=?", new String[]{guid});
    }

	/** 更新totalSize */
	public void updateTotalSize(String bookGuid, long totalSize) {
		// Single-column update by guid; unlike bookToValues it can also store 0.
		ContentValues values = new ContentValues();
		values.put("totalSize", totalSize);
		updateRows(TableName.bookTable, values, "guid=?",
				new String[]{bookGuid});
	}

    /** 更新Create Date */
    public void updateCreateDate(String guid, String createDate) {
        ContentValues values = new ContentValues();
        values.put("createDate", createDate);
        updateRows(TableName.bookTable, values, "guid=?",
                new String[]{guid});
    }
    
	/** 修改缓存进度 */
	public void updateCacheProgress(String guid, String url, long progress) {
		// Keyed by the pair (guid, url), so each URL of a book has its own progress row.
		ContentValues values = new ContentValues();
		values.put("progress", progress);
		updateRows(TableName.cacheProgressTable, values, "guid=? AND url=?", new String[] {guid, url});
	}

	/** 图书表中是否存在该guid的图书 */
	public boolean hasBook(String bookGuid) {
		// True only when at least one book row has this guid; false when there is none or when the
		// query fails.
		boolean exists = false;
		Cursor cursor = null;
		try {
			cursor = queryRows(TableName.bookTable, null, "guid=?", new String[]{bookGuid}, null, null, null);
			if (cursor.getCount() > 0) {
				exists = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return exists;
	}

	/** 获取图书，并合并兼容表中的数据 */
	public Book getBook(String bookGuid) {
		// Reads the book row first, then copies the five compat fields onto it. The compat lookup
		// is skipped when no book row exists, and when no compat row exists the book keeps its
		// default values for those fields.
		Book book = null;
		Cursor cursor = null;
		try {
			cursor = queryRows(TableName.bookTable, null, "guid=?", new String[]{bookGuid}, null, null, null);
			if (cursor.moveToFirst()) {
				book = cursorToBook(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (book != null) {
			Book compatBook = getBookCompat(bookGuid);
			if (compatBook != null) {
				book.setUnlockType(compatBook.getUnlockType());
				book.setBookPrice(compatBook.getBookPrice());
				book.setLockedPage(compatBook.getLockedPage());
				book.setBookMailURL(compatBook.getBookMailURL());
				book.setBookPublisherID(compatBook.getBookPublisherID());
			}
		}
		return book;
	}

	
	/** 获取保存在收件箱的公告 */
	public ArrayList<Message> getMessages(String tableName, int userId) {
	 	// Returns messages for this user together with those stored under userID -1, newest first
	 	// by createTime.
	 	ArrayList<Message> list = new ArrayList<Message>();
		Cursor cursor = queryRows(tableName, null, "userID=? or userID=?",
				new String[]{String.valueOf(userId), "-1"}, null, null, "createTime desc");
		if (cursor.moveToFirst()) {
			do {
				Message message = new Message();
				message.setMessageID(cursor.getString(cursor
						.getColumnIndex("msgID")));
				message.setMessageThumbImg(cursor.getString(cursor
						.getColumnIndex("msgThumbImg")));
				message.setCreaterName(cursor.getString(cursor
						.getColumnIndex("createName")));
				message.setCreaterType(cursor.getString(cursor
						.getColumnIndex("createrType")));
				message.setMessageTitle(cursor.getString(cursor
						.getColumnIndex("msgTitle")));
                message.setMessageUrl(cursor.getString(cursor
                        .getColumnIndex("msgURL")));
                // createTime holds epoch milliseconds, as produced by parseDate, and is rendered
                // back as text in the device's default time zone.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                String time = simpleDateFormat.format(new Date(cursor
                        .getLong(cursor.getColumnIndex("createTime"))));
                message.setCreateDate(time);
                message.setHasread(cursor.getInt(cursor
                        .getColumnIndex("hasRead")));
				message.setIsimportant(cursor.getInt(cursor.getColumnIndex("isImportant")));
				// A message is skipped when list.contains finds one equal to it, so duplicates
				// drop only as far as Message.equals defines equality.
				if (!list.contains(message)) {
					list.add(message);
				}
			} while (cursor.moveToNext());
		}
        cursor.close();
		return list;
	}

	/** 清空书籍表 */
	public void clearBookTables(){
	    // ShelfBookQuery is told first, then every row of the book, compat and part-two tables is
	    // removed; the empty where clause is what makes deleteRows clear whole tables. Folders,
	    // hot points and cache progress rows are left as they are.
	    ShelfBookQuery.getInstance().clearAllBooks(appContext);
		deleteRows(TableName.bookTable, "", null);
		deleteRows(TableName.bookCompatTable, "", null);
        deleteRows(TableName.bookPartTwoInfoTable, "", null);
	}
	
	/** 更新当前登陆用户的性别  */
	public void updateLoginUserGender(int gender) {
		// Resolves the logged-in id first; when nobody is logged in getLoginUserId returns 0, and
		// the update then targets a row with userID 0, if one exists.
		ContentValues values = new ContentValues();
		values.put("gender", gender);
		int userID = getLoginUserId();
		updateRows(TableName.userTable, values, "userID=?", new String[]{String.valueOf(userID)});
	}

	/** 插入或更新图书 */
	public void saveBook(Book book) {
		// Works as an upsert by guid using bookToPartialValues, so columns such as
		// downloadPercent, loadState, shelfType and orderIndex are never written here. A newly
		// inserted row takes the table defaults for them, for example shelfType 7 and orderIndex
		// -2.
		Cursor cursor = queryRows(TableName.bookTable, null,
				"guid=?", new String[]{book.getGUID()}, null, null, null);
		try {
			ContentValues values = bookToPartialValues(book);
			if (cursor.moveToFirst()) {
				updateRows(TableName.bookTable, values, "guid=?", new String[]{book.getGUID()});
				updateBookCompat(book);
			} else {
				// guid is added only on the insert path because bookToPartialValues never includes
				// it. Without it the new row would get the empty default and later guid lookups
				// would not find it.
				values.put("guid", book.getGUID());
				insertRow(TableName.bookTable, values);
				insertBookCompat(book);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/** 执行插入图书 */
	private void insertBook(Book book) {
	    // Insert mode makes bookToValues include guid and shelfType. A compat row is created
	    // alongside, so getBook and updateBookCompat find one later.
	    ContentValues values = bookToValues(book, false);
	    insertRow(TableName.bookTable, values);
        insertBookCompat(book);
	}

    /** 插入图书兼容数据 */
    private void insertBookCompat(Book book){
        // lockedPage, unlockType and bookPrice are always stored. The mail URL and publisher ID
        // are stored only when set, otherwise the table defaults '' and 0 apply.
        ContentValues contentValues = new ContentValues();
        contentValues.put("guid", book.getGUID());
        contentValues.put("lockedPage", book.getLockedPage());
        contentValues.put("unlockType", book.getUnlockType());
        contentValues.put("bookPrice", book.getBookPrice());
        if (!TextUtils.isEmpty(book.getBookMailURL())) {
            contentValues.put("bookMailUrl", book.getBookMailURL());
        }
        if (book.getBookPublisherID() != 0) {
            contentValues.put("publisherID", book.getBookPublisherID());
        }
        insertRow(TableName.bookCompatTable, contentValues);
    }

	/** 插入或更新热点 */
	public void saveHotPoint(HotPoint hotPoint) {
		// Works as an upsert keyed by the hot point's id. An id not in the table leads to
		// insertHotPoint, which lets AUTOINCREMENT assign a new id and leaves the object's own id
		// unchanged.
		Cursor cursor = null;
		try {
			cursor = queryRows(TableName.hotPointTable, null,
							"id=?", new String[]{String.valueOf(hotPoint.getID())}, null, null, null);
			if (cursor.getCount() > 0) {
				updateHotPoint(hotPoint);
			} else {
				insertHotPoint(hotPoint);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	/** 执行插入热点 */
	public void insertHotPoint(HotPoint hotPoint) {
		ContentValues values = new ContentValues();
		values.put("guid", hotPoint.getGUID());
		values.put("actionID", hotPoint.getActionID());
		values.put("hasRead", hotPoint.isReaded());
		insertRow(TableName.hotPointTable, values);
	}

	/** 插入loadInfor */
	public void insertLoadInfor(LoadInfor loadInfor){
        ContentValues values = loadInforToValues(loadInfor);
		insertRow(TableName.bookPartTwoInfoTable, values);
	}
	
	/** 保存用户信息 */
	public void saveUser(User user) {
		String selection = "userID=?";
		String[] selectionArgs = {String.valueOf(user.getUserID())};
		Cursor cursor = queryRows(TableName.userTable, null, selection,
				selectionArgs, null, null, null);
		// Each count that arrives as 0 takes the stored value, and the "+ user.getX()" adds that
		// 0. Example: incoming offLineCount 0 with 5 stored gives 5 + 0 = 5, while an incoming 3
		// is kept as 3. isNeedUpload is always taken from the stored row, replacing the incoming
		// flag.
		if (cursor != null && cursor.moveToFirst()) {
			// 值为0的计数沿用数据库中已有的值
			if ( user.getOnLineCount() == 0 ) {
				user.setOnLineCount(cursor.getInt(cursor .getColumnIndex("onLineCount")));
			}
			if ( user.getOffLineCount() == 0 ) {
				user.setOffLineCount(cursor.getInt(cursor .getColumnIndex("offLineCount"))
										+ user.getOffLineCount());
			}
			if ( user.getSharedCount() == 0 ) {
				user.setSharedCount(cursor.getInt(cursor.getColumnIndex("sharedCount"))
										+ user.getSharedCount());
			}
			if ( user.getPassKid() == 0 ) {
				user.setPassKid(cursor.getInt(cursor.getColumnIndex("passKid"))
										+ user.getPassKid());
			}
			if (cursor.getInt(cursor.getColumnIndex("isNeedUpload")) == 1) {
				user.setNeedUpload(true);
			}else {
				user.setNeedUpload(false);
			}
			updateUser(user);
		} else {
			insertUser(user);
		}
		cursor.close();
	}
	
	/** 获取相应图书的封面 */
	public String getCoverImgPath(String bookGuid) {
		// Null when there is no book with this guid or on error; otherwise the single selected
		// column at index 0.
		String coverImgPath = null;
		Cursor cursor = null;
		try {
			cursor = queryRows(TableName.bookTable, new String[]{"coverImgPath"},
					"guid=?", new String[]{bookGuid}, null, null, null);
			if (cursor.moveToFirst()) {
				coverImgPath = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return coverImgPath;
	}

	/** 查找下载中且未完成的图书 */
	public List<Book> getDownloadingBooks(){
	    // Books with downloadPercent below 100 and loadState 2, most recently read first.
	    String selection = "(downloadPercent<100) and (loadState=2)";
		return queryBooks(selection, null, "readTime desc");
	}

    /** 更新图书兼容数据 */
    public void updateBookCompat(Book book) {
        // Writes only fields that are non-empty or non-zero, so this path cannot reset a compat
        // field to 0 or ''. When nothing qualifies it returns without touching the database. If
        // the guid has no compat row, the update changes nothing.
        ContentValues values = new ContentValues();
        if (!TextUtils.isEmpty(book.getLockedPage())) {
            values.put("lockedPage", book.getLockedPage());
        }
        if (book.getUnlockType() != 0) {
            values.put("unlockType", book.getUnlockType());
        }
        if (book.getBookPrice() != 0) {
            values.put("bookPrice", book.getBookPrice());
        }
        if (!TextUtils.isEmpty(book.getBookMailURL())) {
            values.put("bookMailUrl", book.getBookMailURL());
        }
        if (book.getBookPublisherID() != 0) {
            values.put("publisherID", book.getBookPublisherID());
        }
        if (values != null) {
            if (values.size() == 0)
                return;
            updateRows(TableName.bookCompatTable, values, "guid=?", new String[]{book.getGUID()});
        }
    }

    /** 获取图书兼容信息 */
    public Book getBookCompat(String bookGuid){
        // A bare Book is used only as a carrier for the five compat fields. The result is null
        // when there is no row; getColumnIndexOrThrow raises an error for a missing column, which
        // the catch block reports.
        Book book = null;
        Cursor cursor = null;
        try {
            cursor = queryRows(TableName.bookCompatTable, null, "guid=?", new String[]{bookGuid}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                book = new Book();
                book.setUnlockType(cursor.getInt(cursor.getColumnIndexOrThrow("unlockType")));
                book.setBookPrice(cursor.getDouble(cursor.getColumnIndexOrThrow("bookPrice")));
                book.setLockedPage(cursor.getString(cursor.getColumnIndexOrThrow("lockedPage")));
                book.setBookPublisherID(cursor.getInt(cursor.getColumnIndexOrThrow("publisherID")));
                book.setBookMailURL(cursor.getString(cursor.getColumnIndexOrThrow("bookMailUrl")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return book;
    }

	/** 按阅读时间降序取得bookType为4的图书 */
	public List<Book> getRecentBooks(){
	    // bookType is stored as text (default '0'), so the comparison uses the quoted literal '4'.
	    String selection = "bookType='4'";
		return queryBooks(selection, null, "readTime desc");
	}

    /**
     * Sorted by orderIndex ascending; rows still at the default -2 come before any zero or
     * positive index.
     */
    public List<Book> getBooksByOrder(){
        return queryBooksWithProgress("orderIndex asc");
    }

	/** 更新当前登陆用户ID  */
	public void updateLoginUserId(int userId) {
		// Changes the primary-key userID of the logged-in row or rows; rows elsewhere that hold
		// the old id, such as AuthUser or Inbox entries, are not touched here.
		ContentValues values = new ContentValues();
		values.put("userID", userId);
		updateRows(TableName.userTable, values, "isLogin=?", new String[]{"1"});
	}

    /** 插入或更新书籍数据 */
    public void saveBookRecord(Book book) {
        // Before a full update, four fields that arrive as 0 take the stored value, so a Book
        // carrying only new metadata keeps its reading data. Example: readTime 0 with 1700 stored
        // is written as 1700. Without a stored row, insertBook writes the Book as given.
        Cursor cursor = queryRows(TableName.bookTable, null,"guid=?", new String[]{book.getGUID()}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                if (book.getHotPoints() == 0) {
                    book.setHotPoints(cursor.getInt(cursor.getColumnIndex("hotPoints")));
                }
                if (book.getReadTime() == 0) {
                    book.setReadTime(cursor.getLong(cursor.getColumnIndex("readTime")));
                }
                if (book.getReadedHotPoints() == 0) {
                    book.setReadedHotPoints(cursor.getInt(cursor.getColumnIndex("readedHotPoints")));
                }
                if (book.getLastReadIndex() == 0) {
                    book.setLastReadIndex(cursor.getInt(cursor.getColumnIndex("lastReadIndex")));
                }
                updateBook(book);
            } else {
                insertBook(book);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** 更新图书及其兼容数据 */
    public void updateBook(Book book) {
        // Uses bookToValues in update mode, which leaves guid and shelfType alone, then applies
        // the non-empty compat fields through updateBookCompat.
        ContentValues values = bookToValues(book, true);
        updateRows(TableName.bookTable, values, "guid=?", new String[]{book.getGUID()});
        updateBookCompat(book);
    }

    /** 获取图书的lockedPage */
    public String getLockedPage(String bookGuid) {
        // "" when there is no compat row or on error; a stored NULL comes back as null.
        String temp = "";
        Cursor cursor = null;
        try {
            cursor = queryRows(TableName.bookCompatTable, new String[]{"lockedPage"}, "guid=?", new String[]{bookGuid}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                temp = cursor.getString(cursor.getColumnIndexOrThrow("lockedPage"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return temp;
    }

    /**
     * Scans every book, with progress recomputed by getBooksByOrder, looking for one with
     * bookSource 1 and loadState other than -3 whose creator is the logged-in user. Each such
     * book's createrUserID must parse as an int, or parseInt throws NumberFormatException and it
     * leaves this method; getLoginUserId is queried again for every candidate.
     */
    public boolean hasUserCreatedBook(){
        List<Book> bookList = getBooksByOrder();
        if (bookList != null && bookList.size() > 0){
            for (Book book : bookList){
                if (book.getBookSource() == 1 && book.getLoadState() != -3){
                    int userId = Integer.parseInt(book.getCreaterUserID());
                    if (userId == getLoginUserId()){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns a carrier Book holding only unlockType and bookPrice, or null when the guid has no
     * compat row.
     */
    public Book getBookPriceInfo(String guid) {
        Book book = null;
        Cursor cursor = null;
        try {
            cursor = queryRows(TableName.bookCompatTable, new String[]{"unlockType", "bookPrice"}, "guid=?", new String[]{guid}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                book = new Book();
                book.setUnlockType(cursor.getInt(cursor.getColumnIndexOrThrow("unlockType")));
                book.setBookPrice(cursor.getDouble(cursor.getColumnIndexOrThrow("bookPrice")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return book;
    }

    /** 获取未下载完的book */
	public List<LoadInfor> getDownloadingLoadInfors(){
		// Two queries, both ordered by readTime ascending. The first takes only the first
		// loadState=2 row, since it never loops, so it adds at most one entry and the only one
		// with a createDate. The second adds every row in states 0, 1 or 4. Each query also
		// requires downloadPercent below 100.
		List<LoadInfor> loadInforList = new ArrayList<>();
		Cursor cursor = null;
		try {
			String selection = "downloadPercent < 100 AND loadState=2";
			cursor = queryRows(TableName.bookTable, null, selection, null, null, null, "readTime");
			if (cursor.moveToFirst()) {
				String guid = cursor.getString(cursor.getColumnIndex("guid"));
				String bookName = cursor.getString(cursor.getColumnIndex("bookName"));
				long bookSize = cursor.getLong(cursor.getColumnIndex("totalSize"));
				int loadSate = cursor.getInt(cursor.getColumnIndex("loadState"));
                String createDate = cursor.getString(cursor.getColumnIndex("createDate"));

                LoadInfor loadInfor = new LoadInfor();
                loadInfor.setBookGUID(guid);
                loadInfor.setBookName(bookName);
                loadInfor.setBookSize(bookSize);
                loadInfor.setLoadState( loadSate );
                loadInfor.setCreateDate(createDate);
                loadInfor.setPreview(false);
                loadInforList.add(loadInfor);
			}
			// Closed here because the variable is reassigned to the second query's cursor next;
			// finally only closes whichever cursor it holds last.
			cursor.close();
			//下载未完状态
			String selection2 = "downloadPercent < 100 AND (loadState=1 OR loadState=0 OR loadState=4)";
			cursor = queryRows(TableName.bookTable, null, selection2, null, null, null, "readTime");
			if (cursor.moveToFirst()) {
				do{
					String guid = cursor.getString(cursor.getColumnIndex("guid"));
					String bookName = cursor.getString(cursor.getColumnIndex("bookName"));
					long bookSize = cursor.getLong(cursor.getColumnIndex("totalSize"));
					int loadSate = cursor.getInt(cursor.getColumnIndex("loadState"));

                    LoadInfor loadInfor = new LoadInfor();
                    loadInfor.setBookGUID(guid);
                    loadInfor.setBookName(bookName);
                    loadInfor.setBookSize(bookSize);
                    loadInfor.setLoadState( loadSate );
                    loadInfor.setPreview(false);
                    loadInforList.add(loadInfor);
				}while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return loadInforList;
	}
	
	/** 获取登陆的用户信息  */
	public User getLoginUser() {
		// Same fallback as queryUser: when no row is flagged logged in, the first user row in the
		// table is returned; the result is null only when the table is empty or the fallback query
		// fails.
		Cursor cursor = queryRows(TableName.userTable, null, "isLogin=?",
				new String[]{"1"}, null, null, null);
		if (cursor == null ||
				(cursor.isClosed() == false && cursor.getCount() == 0) ) {
			if (cursor != null) {
				cursor.close();
			}
			cursor = queryRows(TableName.userTable, null, null, null, null, null, null);
		}
		if (cursor == null) {
			return null;
		}
		User tempUser = null;
		if (cursor.moveToFirst()) {
			tempUser = cursorToUser(cursor);
		}
		cursor.close();
		return tempUser;
	}

    /**
     * ShelfBookQuery is told first, then the book and compat rows for the guid go. The part-two
     * row is matched by its part key. Hot points and cache progress for the book stay until
     * deleteHotPoint or deleteCacheProgressByGuid is called.
     */
    public void deleteBook(String bookGuid) {
        ShelfBookQuery.getInstance().removeBook(appContext, bookGuid);
        deleteRows(TableName.bookTable, "guid=?", new String[]{bookGuid});
        deleteRows(TableName.bookCompatTable, "guid=?", new String[]{bookGuid});
        deleteRows(TableName.bookPartTwoInfoTable, "guid=?", new String[]{DownloadCacheManager.toPartKey(bookGuid)});
    }

	/** 获取登录用户ID */
	public int getLoginUserId() {
		// Returns 0 when no row is flagged logged in or the query fails; with several flagged rows
		// it returns the first one's id.
		int userId = 0;
		Cursor cursor = null;
		try {
			cursor = queryRows(TableName.userTable, new String[]{"userID"},
					"isLogin=?", new String[]{"1"}, null, null, null);
			if (cursor.moveToFirst()) {
				userId = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return userId;
	}

    /**
     * Returns computed percentages without writing them back. Stored values of 100 or more are
     * clamped to 100; otherwise the cached byte count is scaled by the book size. Example: 500
     * bytes of a 2000-byte book gives 500 * 100 / 2000 = 25.0. A size of 0 gives 0 instead of a
     * division by zero.
     */
    public List<Book> queryBooksWithProgress(String orderBy) {
        List<Book> bookList = queryBooks(null, null, orderBy);
        for (Book book: bookList){
            if (book.getDownloadPercent() >= 100){
                book.setDownloadPercent(100);
            } else {
                long downloadLength = DownloadCacheManager.getInstance().getProgress(book.getGUID());
                long bookSize = book.getBookSize();
                // The float cast makes the multiply by 100 happen in float, so a large byte count
                // does not overflow the long range before the division.
                float percent = bookSize > 0 ? ((float)downloadLength * 100 / bookSize) : 0;
                book.setDownloadPercent(percent);
            }
        }
        return bookList;
    }

	/** 获取当前登录用户的getIsRealLogin  */
	public int getLoginUserExtInt() {
		// extInt1 is where userToValues stores getIsRealLogin, so this returns that value for the
		// logged-in user, or 0 when there is none.
		Cursor cursor = null;
		int result = 0;
		try {
			cursor = queryRows(TableName.userTable, new String[]{"extInt1"}, "isLogin=?", new String[]{"1"}, null, null, null);
			if (cursor.moveToFirst()) {
				result = cursor.getInt(cursor.getColumnIndex("extInt1"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/** 取相应图书的热点数量 */
	public int countHotPoints(String bookGuid) {
		// Counts every hot-point row with this guid; finally still closes the cursor after the
		// count has been taken for the return.
		Cursor cursor = null;
		try {
			cursor = queryRows(TableName.hotPointTable, null, "guid=?", new String[]{bookGuid}, null, null, null);
			return cursor.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}

    /** 获取当前登陆用户的grade */
    public String getLoginUserGrade() {
        String result = null;
        Cursor cursor = null;
        try {
            cursor = queryRows(TableName.userTable, new String[]{"grade"}, "isLogin=?", new String[]{"1"}, null, null, null);
            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex("grade"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

	/** 获取当前登陆用户的gender */
	public int getLoginUserGender() {
		Cursor cursor = null;
		// Starts at 1, the same default the gender column has in createUserSql, so "no logged-in
		// user" reads like an unset gender.
		int result = 1;
		try {
			cursor = queryRows(TableName.userTable, new String[]{"gender"}, "isLogin=?",new String[]{"1"}, null, null, null);
			if (cursor.moveToFirst()) {
				result = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

    /**
     * Removes every hot point of the book in one delete.
     */
    public void deleteHotPoint(String bookGUID) {
        deleteRows(TableName.hotPointTable, "guid=?", new String[]{bookGUID});
    }

	/** 取得当前登陆用户的name，为空时取extStr1 */
	public String getLoginUserName() {
		// Falls back to extStr1 only when name is SQL NULL. An empty name is returned as is, and
		// since userToValues skips a null name, inserted rows get the empty default instead of
		// NULL.
		Cursor cursor = null;
		String result = null;
		try {
			cursor = queryRows(TableName.userTable, new String[]{"name", "extStr1"}, "isLogin=?",new String[]{"1"}, null, null, null);
			if (cursor.moveToFirst()) {
				result = cursor.getString(0);
				if ( result == null ) {
					result = cursor.getString(1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/** 更新登陆用户  */
	public void updateLoginUserName(String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		int userID = getLoginUserId();
		updateRows(TableName.userTable, values, "userID=?", new String[]{String.valueOf(userID)});
	}

    /** 更新当前登陆用户的grade */
    public void updateLoginUserGrade(String grade) {
        ContentValues values = new ContentValues();
        values.put("grade", grade);
        int userID = getLoginUserId();
        updateRows(TableName.userTable, values, "userID=?", new String[]{String.valueOf(userID)});
    }
	
	/** 获取当前登陆用户的accountType  */
	public int getLoginUserAccountType() {
		Cursor cursor = null;
		int result = 0;
		try {
			cursor = queryRows(TableName.userTable, new String[]{"accountType"}, "isLogin=?", new String[]{"1"}, null, null, null);
			if (cursor.moveToFirst()) {
				result = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

    /** 更新登陆用户  */
    public void updateLoginUserExtStr2(String age) {
        ContentValues values = new ContentValues();
        values.put("extStr2", age);
        int userID = getLoginUserId();
        updateRows(TableName.userTable, values, "userID=?", new String[]{String.valueOf(userID)});
    }

	/** 获取当前登陆用户的account  */
	public String getLoginUserAccount() {
		Cursor cursor = null;
		String result = null;
		try {
			cursor = queryRows(TableName.userTable, new String[]{"account"}, "isLogin=?", new String[]{"1"}, null, null, null);
			if (cursor.moveToFirst()) {
				result = cursor.getString(cursor.getColumnIndex("account"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	/** 获取当前登陆用户的extStr2  */
	public String getLoginUserExtStr2() {
		Cursor cursor = null;
		String result = null;
		try {
			getLoginUserId();
			cursor = queryRows(TableName.userTable, new String[]{"extStr2"}, "isLogin=?", new String[]{"1"}, null, null, null);
			if (cursor.moveToFirst()) {
				result = cursor.getString(cursor.getColumnIndex("extStr2"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/** 取相应图书的网络文件缓存进度 */
	public List<CacheProgress> getCacheProgressList(String guid) {
		// Returns null, not an empty list, when the book has no progress rows. Each entry takes
		// the guid argument rather than the stored column.
		List<CacheProgress> list = null;
		Cursor cursor = queryRows(TableName.cacheProgressTable, null,"guid=?",new String[]{guid}, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				list = new ArrayList<CacheProgress>();
				do {
					String url = cursor.getString(cursor.getColumnIndex("url"));
					long progress = cursor.getLong(cursor.getColumnIndex("progress"));
					CacheProgress cp = new CacheProgress();
					cp.setGuid(guid);
					cp.setUrl(url);
					cp.setProgress(progress);
					list.add(cp);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/** 修改用户登陆状态 */
	public void logoutUsers() {
		// Clears the flag on every logged-in row. Afterwards getLoginUserId returns 0, while
		// getLoginUser and queryUser fall back to the first user row.
		ContentValues values = new ContentValues();
		values.put("isLogin", 0);
		updateRows(TableName.userTable, values, "isLogin=?", new String[]{"1"});
	}

    /** 删除相应图书的网络文件缓存进度 */
    public void deleteCacheProgressByGuid(String guid) {
        deleteRows(TableName.cacheProgressTable, "guid=?", new String[]{guid});
    }

    /** 删除相应图书的网络文件缓存进度 */
    public void deleteCacheProgress(String guid, String url) {
        deleteRows(TableName.cacheProgressTable, "guid=? AND url=?", new String[]{guid, url});
    }

    /** 保存缓存进度 */
    public void saveCacheProgress(String guid, String url, long progress) {
        // Works as an upsert by (guid, url). Any exception is swallowed without a trace, so a
        // failed save leaves no sign in the logs.
        Cursor cursor = null;
        try {
            cursor = queryRows(TableName.cacheProgressTable, null, "guid=? AND url=?", new String[]{guid, url}, null, null, null);
            if (cursor.getCount() > 0) {
                updateCacheProgress(guid, url, progress);
            } else {
                CacheProgress cp = new CacheProgress();
                cp.setGuid(guid);
                cp.setUrl(url);
                cp.setProgress(progress);
                insertCacheProgress(cp);
            }
        } catch (Exception e) {
            // 忽略异常
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** 当前该用户是否被授权了 */
    public boolean isAuthorized(int userId, int accountType) {
        // True only when a row for this user and account type exists with isAuthorized exactly 1.
        Cursor cursor = null;
        boolean isAuth = false;
        try {
            cursor = queryRows(TableName.authUserTable, null,
                    "userID=? AND accountType=? AND isAuthorized=1",
                    new String[]{String.valueOf(userId), String.valueOf(accountType)}, null, null, null);
            if (cursor.getCount() > 0) {
                isAuth = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isAuth;
    }

    /** 获取相应图书的下载进度信息  */
    public LoadInfor getLoadInfor(String bookGuid){
        // Builds a new LoadInfor for every matching row, so with several rows the one returned
        // comes from the last row. Unlike getLoadInfors, partNum is not set here.
        Cursor cursor = null;
        LoadInfor loadInfor = null;
        try {
            cursor = queryRows(TableName.bookPartTwoInfoTable, null, "guid=?",new String[]{bookGuid}, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    loadInfor = new LoadInfor();
                    loadInfor.setBookGUID(bookGuid);

                    String bookName = cursor.getString(cursor.getColumnIndex("bookName"));
                    loadInfor.setBookName(bookName);
                    String fileListURL = cursor.getString(cursor.getColumnIndex("fileListURL"));
                    loadInfor.setFileListURL(fileListURL);
                    loadInfor.setLoadState(cursor.getInt(cursor.getColumnIndex("loadState")));
                    String createDate = cursor.getString(cursor.getColumnIndex("createDate"));
                    loadInfor.setCreateDate(createDate);
                    loadInfor.setBookSize(cursor.getInt(cursor.getColumnIndex("totalSize")));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return loadInfor;
    }

    /** 更新LoadInfor的下载进度信息 */
    public void updateLoadInfor(LoadInfor loadInfor){
        // Overwrites all six columns from loadInforToValues for the row with this guid.
        ContentValues values = loadInforToValues(loadInfor);
        updateRows(TableName.bookPartTwoInfoTable, values, "guid=?", new String[]{loadInfor.getBookGUID()});
    }

    /** 更新图书的下载状态 */
    public void updateLoadState(String guid, int loadState) {
        // Writes loadState directly, including 3, which bookToValues never writes.
        ContentValues values = new ContentValues();
        values.put("loadState", loadState);
        updateRows(TableName.bookTable, values, "guid=?", new String[]{guid});
    }

	/** 取缓存进度  */
	public long getCacheProgressValue(String url) {
		// Matches by URL alone across all books and returns the first row's progress, or 0 when
		// the URL is unknown or the query fails.
		Cursor cursor = null;
		long progress = 0;
		try {
			cursor = queryRows(TableName.cacheProgressTable, new String[]{"progress"},  "url=?", new String[]{ url }, null, null, null);
			if (cursor.moveToFirst()) {
				progress = cursor.getLong(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return progress;
	}
	
	/** 获取当前登陆用户的imgPath  */
	public String getLoginUserImgPath() {
		Cursor cursor = null;
		String results = null;
		try {
			cursor = queryRows(TableName.userTable, new String[]{"imgPath"}, "isLogin=?", new String[]{"1"}, null, null, null);
			if (cursor.moveToFirst()) {
				results = cursor.getString(cursor.getColumnIndex("imgPath"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return results;
	}

	/** 更新当前登陆用户的imgPath */
	public void updateLoginUserImgPath(String result) {
		ContentValues values = new ContentValues();
		values.put("imgPath", result);
		// Like the other updateLoginUser helpers, it looks up the logged-in id first and then
		// updates by userID; with nobody logged in it targets userID 0.
		int userID = getLoginUserId();
		updateRows(TableName.userTable, values, "userID=?", new String[]{String.valueOf(userID)});
	}
	
	/** 更新当前登陆用户的extStr1 */
	public void updateLoginUserExtStr1(String result) {
		ContentValues values = new ContentValues();
		values.put("extStr1", result);
		int userID = getLoginUserId();
		updateRows(TableName.userTable, values, "userID=?", new String[]{String.valueOf(userID)});
	}

	
    /******************************** 调用方使用的名称 *****************************************************/

    public Book getBookByGuid(String bookGuid) {
        // These wrappers only forward to the methods above, so their behaviour, including null and
        // default results, is exactly that of the method they call.
        return getBook(bookGuid);
    }

    public boolean isBookExists(String bookGuid) {
        return hasBook(bookGuid);
    }

    public String getBookCoverPath(String bookGuid) {
        return getCoverImgPath(bookGuid);
    }

    public int getHotPointCount(String bookGuid) {
        return countHotPoints(bookGuid);
    }

    /**
     * The returned value is the compat lockedPage column, "" when the book has no compat row.
     */
    public String getLockedMarkerId(String bookGuid) {
        return getLockedPage(bookGuid);
    }

    public int getUserId() {
        return getLoginUserId();
    }

    public String getAccountName() {
        return getLoginUserAccount();
    }

    /** The bound phone number is kept in extStr1 (see cursorToUser). */
    public void saveMobile(String mobile) {
        updateLoginUserExtStr1(mobile);
    }

    public void saveNickName(String name) {
        updateLoginUserName(name);
    }

    /******************************** 辅助函数 开始 *****************************************************/

    /**
     * 插入用户信息
     */
    public void insertUser(User insertUser) {
        // Insert mode includes userID, so the row keeps the caller's id as its primary key; an
        // existing row with that id makes db.insert fail and return -1.
        ContentValues values = userToValues(insertUser, false);
        insertRow(TableName.userTable, values);
    }

	/** 插入授权用户 */
	private void insertAuthUser(AuthUser authUser) {
		// Insert mode also stores userID and authUserID, the two fields the update path never
		// rewrites.
		ContentValues values = authUserToValues(authUser, false);
		insertRow(TableName.authUserTable, values);
	}

	/** 更新授权用户 */
	private void updateAuthUser(AuthUser authUser) {
		ContentValues values = authUserToValues(authUser, true);
		updateRows(
				TableName.authUserTable,
				values,
				"userID=? AND accountType=?",
				new String[]{String.valueOf(authUser.getUserID()),
						String.valueOf(authUser.getAccountType())});
	}

	/** 获取相应 book的 内部对象属性值  */
	private ContentValues bookToPartialValues(Book book) {
		// Used only by saveBook. Strings are written only when non-empty and numeric ids only when
		// non-zero, so missing fields keep stored values. bookCategory, deletedPageNos,
		// bookReadType and isFreeByScan are always written. Example: a Book with just a name and
		// guid updates bookName plus those four columns.
		ContentValues values = new ContentValues();
		if (!TextUtils.isEmpty(book.getPath())) {
			values.put("path", book.getPath());
		}
		if (!TextUtils.isEmpty(book.getISBN())) {
			values.put("isbn", book.getISBN());
		}
		if (!TextUtils.isEmpty(book.getBookID())) {
			values.put("bookID", book.getBookID());
		}
		if (!TextUtils.isEmpty(book.getBookName())) {
			values.put("bookName", book.getBookName());
		}
		if (!TextUtils.isEmpty(book.getSplashImagePath())) {
			values.put("splashImgPath", book.getSplashImagePath());
		}
		if (!TextUtils.isEmpty(book.getCoverImagePath())) {
			values.put("coverImgPath", book.getCoverImagePath());
		}
		if (!TextUtils.isEmpty(book.getPressID())) {
			values.put("pressID", book.getPressID());
		}
		if (!TextUtils.isEmpty(book.getBookType())) {
			values.put("bookType", book.getBookType());
		}
		if (!TextUtils.isEmpty(book.getCreateDate())) {
			values.put("createDate", book.getCreateDate());
		}

		if (!TextUtils.isEmpty(book.getFileListURL())) {
			values.put("fileListURL", book.getFileListURL());
		}

		if (!TextUtils.isEmpty(book.getBookAuthor())) {
			values.put("author", book.getBookAuthor());
		}

        if (!TextUtils.isEmpty(book.getCreaterUserID())) {
            values.put("createrUserID", book.getCreaterUserID());
        }

        if (book.getBookSource() != 0) {
            values.put("bookSource", book.getBookSource());
        }

        if (!TextUtils.isEmpty(book.getSourceContent())) {
            values.put("sourceContent", book.getSourceContent());
        }

        values.put("bookCategory", book.getBookCategory());

        // Written even when null, which stores NULL, so a saveBook call without deleted pages
        // clears the stored list.
        values.put("deletedPageNos", book.getDeletedPageNos());
        values.put("bookReadType", book.getBookReadType());
        if (!TextUtils.isEmpty(book.getDescription())){
            values.put("bookDesc", book.getDescription());
        }
        if (book.getQaId() != 0){
            values.put("qaId", book.getQaId());
        }
        if (book.getActivationFirstId() != 0){
        	values.put("activationFirstId", book.getActivationFirstId());
        }
		values.put("isFreeByScan", book.isFreeByScan() ? 1 : 0);
        return values;
	}

    /**
     * Full row mapping used by insertBook and updateBook. On update, guid and shelfType are left
     * out, so an update never moves a row to another guid or changes its shelf. Most other fields
     * are written only when non-empty or non-zero, so a sparsely filled Book keeps the stored
     * values. downloadPercent, updateState, orderIndex, readIndex, downloadIndex, extInt2,
     * bookCategory and isFreeByScan are always written.
     */
    private ContentValues bookToValues(Book book, boolean isForUpdate) {
        ContentValues values = new ContentValues();
        if (!isForUpdate) {
            values.put("guid", book.getGUID());
            values.put("shelfType", book.getShelfType());
        }
        if (!TextUtils.isEmpty(book.getPath())) {
            values.put("path", book.getPath());
        }
        if (!TextUtils.isEmpty(book.getISBN())) {
            values.put("isbn", book.getISBN());
        }
        if (!TextUtils.isEmpty(book.getBookID())) {
            values.put("bookID", book.getBookID());
        }
        if (!TextUtils.isEmpty(book.getBookName())) {
            values.put("bookName", book.getBookName());
        }
        if (!TextUtils.isEmpty(book.getSplashImagePath())) {
            values.put("splashImgPath", book.getSplashImagePath());
        }
        if (!TextUtils.isEmpty(book.getCoverImagePath())) {
            values.put("coverImgPath", book.getCoverImagePath());
        }
        values.put("downloadPercent", book.getDownloadPercent());
        if (book.getBookSize() != 0) {
            values.put("totalSize", book.getBookSize());
        }
        if (book.getHotPoints() != 0) {
            values.put("hotPoints", book.getHotPoints());
        }
        if (book.getReadedHotPoints() != 0) {
            values.put("readedHotPoints", book.getReadedHotPoints());
        }
        // Unlike the non-zero checks around it, this writes 0 as well; only a negative readTime
        // leaves the stored value.
        if (book.getReadTime() >= 0) {
            values.put("readTime", book.getReadTime());
        }
        if (book.getSeriesID() != 0) {
            values.put("seriesID", book.getSeriesID());
        }
        if (!TextUtils.isEmpty(book.getSeries())) {
            values.put("series", book.getSeries());
        }
        // loadState 3 is never written by this method. An update keeps the stored state, and an
        // insert falls back to the column default 0; updateLoadState is the path that can store 3.
        if (book.getLoadState() != 3) {
            values.put("loadState", book.getLoadState());
        }
        if (book.getLastReadIndex() != 0) {
            values.put("lastReadIndex", book.getLastReadIndex());
        }
        if (!TextUtils.isEmpty(book.getPressID())) {
            values.put("pressID", book.getPressID());
        }
        if (!TextUtils.isEmpty(book.getPressName())) {
            values.put("pressName", book.getPressName());
        }
        if (!TextUtils.isEmpty(book.getBookType())) {
            values.put("bookType", book.getBookType());
        }
        if (!TextUtils.isEmpty(book.getCreateDate())) {
            values.put("createDate", book.getCreateDate());
        }
        if (!TextUtils.isEmpty(book.getFileListURL())) {
            values.put("fileListURL", book.getFileListURL());
        }
        if (book.isNeedUpdate()){
            values.put("updateState", 1);
        } else {
            values.put("updateState", 0);
        }
        values.put("orderIndex", book.getOrderIndex());
        values.put("readIndex", book.getReadIndex());
        values.put("downloadIndex", book.getDownloadIndex());
        if (!TextUtils.isEmpty(book.getBookTagList())) {
            values.put("extStr1", book.getBookTagList());
        }
        if (!TextUtils.isEmpty(book.getBookListID())) {
            values.put("extStr2", book.getBookListID());
        }
        if (!TextUtils.isEmpty(book.getBookAuthor())) {
            values.put("author", book.getBookAuthor());
        }
        // Stores the inverse of hasRead, 0 for read and 1 for unread, which cursorToBook reverses.
        values.put("extInt2", book.hasRead()?0:1);
        if (book.getLoadType() != 0) {
            values.put("loadType", book.getLoadType());
        }
        if (!TextUtils.isEmpty(book.getCreaterUserID())) {
            values.put("createrUserID", book.getCreaterUserID());
        }
        if (book.getBookSource() != 0) {
            values.put("bookSource", book.getBookSource());
        }
        if (!TextUtils.isEmpty(book.getSourceContent())) {
            values.put("sourceContent", book.getSourceContent());
        }
        if (!TextUtils.isEmpty(book.getDescription())){
            values.put("bookDesc", book.getDescription());
        }
        if (book.getQaId() != 0){
            values.put("qaId", book.getQaId());
        }
        if (book.getActivationFirstId() != 0){
        	values.put("activationFirstId", book.getActivationFirstId());
        }
        values.put("bookCategory", book.getBookCategory());
        values.put("isFreeByScan", book.isFreeByScan() ? 1 : 0);
        return values;
    }

    /** 将user对象的数据属性转换为values  */
	private ContentValues userToValues(User user, boolean isForUpdate) {
		// Only name and imgPath are skipped when null; every other field is written as given, so a
		// null account or grade stores NULL. userID is included only for inserts.
		ContentValues values = new ContentValues();
		if (!isForUpdate) {
			 values.put("userID", user.getUserID());
		}
		if (user.getName() != null) {
			values.put("name", user.getName());
		}
		values.put("account", user.getAccount());
		values.put("psw", user.getPsw());
		values.put("accountType", user.getAccountType());
		values.put("accountSource", user.getAccountSource());
		values.put("gender", user.getGender());
		values.put("grade", user.getGrade());
		if (user.getImagePath() != null) {
			values.put("imgPath", user.getImagePath());
		}
		values.put("hotPointCount", user.getHotPointCount());
		values.put("onLineCount", user.getOnLineCount());
		values.put("offLineCount", user.getOffLineCount());
		values.put("sharedCount", user.getSharedCount());
		values.put("passKid", user.getPassKid());
		values.put("isNeedUpload", user.isNeedUpload() == true ? 1 : 0);
		values.put("isLogin", user.isLogin() == true ? 1 : 0);
		// extInt1, extStr1 and extStr2 hold isRealLogin, the bound phone and the age; cursorToUser
		// reads them back from the same columns.
		values.put("extInt1", user.getIsRealLogin());
		values.put("serverURL", user.getServerUrl());
		values.put("schoolID", user.getSchoolID());
		values.put("classID", user.getClassID());
		values.put("provinceID", user.getProvinceID());
		values.put("cityID", user.getCityID());
		values.put("areaID", user.getAreaID());
        values.put("userPressIds", user.getUserPressIds());
        values.put("userAuthority", user.getUserAuthority());
		values.put("extStr1", user.getBindPhone());
		values.put("extStr2", user.getAge());
        // Runs on every conversion, for updates as well as inserts. The delta goes to
        // UserCoinStore rather than to the deltaHotPointCount column, and cursorToUser reads it
        // back from there.
        UserCoinStore.getInstance().saveHotPointCount(appContext, user.getDeltaHotPointCount(), user.getUserID());
		values.put("mxrCoin", user.getMxrCoin());
		values.put("deviceId", user.getDeviceId());
		return values;
	}
	
	/** 将游标属性转换为user对象数据 */
	private User cursorToUser(Cursor cursor) {
		// Reads the row the cursor is on. The name columns for school, class and region, and the
		// deltaHotPointCount column, are not read.
		int userId = cursor.getInt(cursor.getColumnIndex("userID"));
		String name = cursor.getString(cursor.getColumnIndex("name"));
		String account = cursor.getString(cursor.getColumnIndex("account"));
		String psw = cursor.getString(cursor.getColumnIndex("psw"));
		int accountType = cursor.getInt(cursor.getColumnIndex("accountType"));
		int accountSource = cursor.getInt(cursor.getColumnIndex("accountSource"));
		int gender = cursor.getInt(cursor.getColumnIndex("gender"));
		String grade = cursor.getString(cursor.getColumnIndex("grade"));
		String imgPath = cursor.getString(cursor.getColumnIndex("imgPath"));
		int hotPointCount = cursor.getInt(cursor.getColumnIndex("hotPointCount"));
		int onLineCount = cursor.getInt(cursor.getColumnIndex("onLineCount"));
		int offLineCount = cursor.getInt(cursor.getColumnIndex("offLineCount"));
		int sharedCount = cursor.getInt(cursor.getColumnIndex("sharedCount"));
		int passKid = cursor.getInt(cursor.getColumnIndex("passKid"));
		int isNeedUpload = cursor.getInt(cursor.getColumnIndex("isNeedUpload"));
		int isLogin = cursor.getInt(cursor.getColumnIndex("isLogin"));
		String serverURL = cursor.getString(cursor.getColumnIndex("serverURL"));

		String schoolID = cursor.getString(cursor.getColumnIndex("schoolID"));
		String classID = cursor.getString(cursor.getColumnIndex("classID"));
		String provinceID = cursor.getString(cursor
				.getColumnIndex("provinceID"));
		String cityID = cursor.getString(cursor.getColumnIndex("cityID"));
		String areaID = cursor.getString(cursor.getColumnIndex("areaID"));

        String userPressIds = cursor.getString(cursor.getColumnIndex("userPressIds"));
        int userAuthority = cursor.getInt(cursor.getColumnIndex("userAuthority"));

		String bindPhone = cursor.getString(cursor.getColumnIndex("extStr1"));
		String age = cursor.getString(cursor.getColumnIndex("extStr2"));

		// Taken from UserCoinStore keyed by the id as text, matching where userToValues sends it,
		// not from the table column.
		int deltaHotPointCount = UserCoinStore.getInstance().getHotPointCount(appContext, String.valueOf(userId));
		String mxrCoin = cursor.getString(cursor.getColumnIndex("mxrCoin"));
		String deviceId = cursor.getString(cursor.getColumnIndex("deviceId"));
		int isRealLogin = cursor.getInt(cursor.getColumnIndex("extInt1"));

		User user = new User();
		user.setUserID(userId);
		user.setName(name);
		user.setAccount(account);
		user.setPsw(psw);
		user.setAccountType(accountType);
		user.setAccountSource(accountSource);
		user.setGender(gender);
		user.setGrade(grade);
		user.setImagePath(imgPath);
		user.setHotPointCount(hotPointCount);
		user.setOnLineCount(onLineCount);
		user.setOffLineCount(offLineCount);
		user.setSharedCount(sharedCount);
		user.setPassKid(passKid);
		user.setBindPhone(bindPhone);
		user.setAge(age);
		if (isNeedUpload == 1) {
			user.setNeedUpload(true);
		} else {
			user.setNeedUpload(false);
		}
		if (isLogin == 1) {
			user.setLogin(true);
		} else {
			user.setLogin(false);
		}
		user.setIsRealLogin(isRealLogin);
		user.setUserAuthority(userAuthority);
        user.setUserPressIds(userPressIds);
		user.setServerUrl(serverURL);
		user.setSchoolID(schoolID);
		user.setClassID(classID);
		user.setProvinceID(provinceID);
		user.setCityID(cityID);
		user.setAreaID(areaID);
		user.setDeltaHotPointCount(deltaHotPointCount);
		user.setMxrCoin(mxrCoin);
		user.setDeviceId(deviceId);

		return user;
	}

	/** 将authuser对象的数据属性转换为values  */
	private ContentValues authUserToValues(AuthUser authUser, boolean isForUpdate) {
		// userID and authUserID are written only on insert; updateAuthUser matches rows by userID
		// and accountType and leaves both keys alone.
		ContentValues values = new ContentValues();
		if (!isForUpdate) {
			values.put("userID", authUser.getUserID());
			values.put("authUserID", authUser.getAuthUserID());
		}
		values.put("name", authUser.getName());
		values.put("account", authUser.getAccount());
		values.put("psw", authUser.getPsw());
		values.put("accountType", authUser.getAccountType());
		values.put("gender", authUser.getGender());
		values.put("imgPath", authUser.getImagePath());
		values.put("isAuthorized", authUser.isAuthorized() ? 1 : 0);
		values.put("serverURL", authUser.getServerUrl() );
		return values;
	}

    /**
     * Parses with the default time zone into epoch milliseconds. The single-letter H, m and s
     * fields accept one or two digits, so "7:5:9" and "07:05:09" read the same. A string that does
     * not match returns 0 after printing the ParseException; a null string throws instead.
     */
    public long parseDate(String dateStr) {

        long date = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd H:m:s", Locale.CHINA);
        try {
            date = sdf.parse(dateStr).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    public void updateCreaterUserId(String id){
        // Matches only books whose creator is stored as the literal text '0'; rows still holding
        // the '' default are not changed.
        String select = "bookType='200' and createrUserID='0'";
        List<Book> bookList = queryBooks(select, null, null);
        ContentValues values = new ContentValues();
        values.put("createrUserID", id);

        // Updates each matching book by its guid using the same ContentValues; an empty result
        // makes no writes.
        if (bookList != null && bookList.size() > 0){
            for (Book book : bookList){
                updateRows(TableName.bookTable, values, "guid=?", new String[]{book.getGUID()});
            }
        }
    }
/******************************** 辅助函数 结束 *****************************************************/
}
