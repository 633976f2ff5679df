/*
 * Keeps one process-wide SQLite helper for the player's local store and defines its five tables:
 * stat, log, history, sync and adspaceex. getInstance builds the helper from the application
 * context on the first call, and getDatabase caches one writable connection that the other classes
 * share. onCreate runs on a new database file. onUpgrade either adds only the adspaceex table for
 * the exact 7-to-8 step, or drops the other tables and rebuilds them, which loses their rows.
 * onDowngrade follows the same path as onUpgrade.
 */
package app.apk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Extends SQLiteOpenHelper class
 */
public final class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Set lazily by getInstance and shared by every caller in the process.
	 */
	public static DatabaseHelper instance;
	/**
	 * Null until getDatabase first opens it; every later getDatabase call returns this same
	 * connection.
	 */
	public SQLiteDatabase database;

	// database version
	private static final int DATABASE_VERSION = 8;
	// database name
	private static final String DATABASE_NAME = "XiboForAndroid.db";

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Synchronized so that two threads calling at once cannot build two helpers. The application
	 * context is kept rather than the caller's context, so the singleton does not hold on to a
	 * short-lived component.
	 */
	public static synchronized DatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseHelper(context.getApplicationContext());
		}

		return instance;
	}

    /**
     * Synchronized so that concurrent first calls open the connection only once. If
     * getWritableDatabase throws, the field stays null and the next call tries again.
     */
    public synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            database = this.getWritableDatabase();
        }

        return database;
    }

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The fromdt and todt columns hold "yyyy-MM-dd HH:mm:ss" text written by StatRecord. Text
		// in this form sorts in time order, which the "todt < ?" count in StatCounter relies on.
		String CREATE_STAT_TABLE = "CREATE TABLE stat (" +
                "_id INTEGER PRIMARY KEY," +
                "fromdt DATETIME," +
                "todt DATETIME," +
                "type TEXT," +
                "layoutid INTEGER," +
                "mediaid TEXT," +
                "scheduleid INTEGER," +
                "tag TEXT," +
                "engagements TEXT," +
                "processing INTEGER " +
                ")";

        String CREATE_LOG_TABLE = "CREATE TABLE log (" +
                "_id INTEGER PRIMARY KEY, " +
                "dt DATETIME," +
                "cat TEXT," +
                "method TEXT," +
                "message TEXT," +
                "processing INTEGER " +
                ")";

        // IF NOT EXISTS lets onCreate run again from onUpgrade while an existing history table is
        // still present.
        String CREATE_HISTORY_TABLE = "CREATE TABLE IF NOT EXISTS history" +
                " (" +
                "_id INTEGER PRIMARY KEY, " +
                "installdt DATETIME," +
                "apklocation TEXT " +
                ")";

        String CREATE_SYNC_TABLE = "CREATE TABLE IF NOT EXISTS sync" +
                " (" +
                "_id INTEGER PRIMARY KEY, " +
                "service TEXT UNIQUE," +
                "ipaddress TEXT," +
                "key TEXT," +
                "time INTEGER," +
                "lastaccessed INTEGER " +
                ")";
        String CREATE_ADSPACE_EXCHANGE_TABLE = "CREATE TABLE IF NOT EXISTS adspaceex" +
            " (" +
            "_id INTEGER PRIMARY KEY, " +
                "url TEXT," +
                "processing INTEGER " +
                ")";

        db.execSQL(CREATE_STAT_TABLE);
        db.execSQL(CREATE_LOG_TABLE);
        db.execSQL(CREATE_HISTORY_TABLE);
        db.execSQL(CREATE_SYNC_TABLE);
        db.execSQL(CREATE_ADSPACE_EXCHANGE_TABLE);
	}

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Only the exact step from 7 to 8 keeps existing rows. An upgrade from 6 to 8, for
        // example, takes the else branch.
        if (oldVersion == 7 && newVersion == 8) {
            String CREATE_ADSPACE_EXCHANGE_TABLE = "CREATE TABLE IF NOT EXISTS adspaceex" +
                    " (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "url TEXT," +
                    "processing INTEGER " +
                    ")";

            db.execSQL(CREATE_ADSPACE_EXCHANGE_TABLE);
        }

        else {
            // Drop older table if existed
            db.execSQL("DROP TABLE IF EXISTS stat");
            // history is not dropped, so install records survive a rebuild. onCreate recreates
            // history only if it is missing.
            db.execSQL("DROP TABLE IF EXISTS log");
            db.execSQL("DROP TABLE IF EXISTS sync");
            db.execSQL("DROP TABLE IF EXISTS adspaceex");

            // Create tables again
            onCreate(db);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade, for example from 9 to 8, has an oldVersion other than 7, so it always drops
        // and rebuilds the tables. This override replaces SQLiteOpenHelper's default downgrade
        // behaviour, which throws.
        onUpgrade(db, oldVersion, newVersion);
    }
}
