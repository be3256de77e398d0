/*
 * Gives each SQLite file name one helper instance and runs every entry operation through it.
 * Callers get an instance by file name and pass it SQLEntry objects. Each entry method first runs
 * checkTable, which looks in a per-instance cache and creates any missing table from the entry's
 * own columns. It then hands the SQL work to the entry, with a readable or writable handle. Table
 * names are the entry's lowercased simple class name, the same name SQLEntry builds, and the data
 * methods are synchronized so calls on one file run one at a time.
 */
package lt.dranoro.memory;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import lt.dranoro.Config;
import lt.dranoro.utils.L;

public class SQLDatabase extends SQLiteOpenHelper {
	private Context context;
	/**
	 * Maps a lowercased table name to whether the table is known to exist, so tableExists queries
	 * sqlite_master once per name; onUpgrade clears it.
	 */
	private HashMap<String, Boolean> tableMap = new HashMap<String, Boolean>();
	private String name;

	/**
	 * Instance for DATABASE_NAME, kept outside dbMap; the named getInstance sends that name here,
	 * so the file never gets two helpers.
	 */
	private static SQLDatabase db = null;
	/**
	 * One helper per other file name; the shown code only adds entries, so each instance lives as
	 * long as the class.
	 */
	private static HashMap<String, SQLDatabase> dbMap = new HashMap<String, SQLDatabase>();

	public static final String DATABASE_NAME = "settings.db";

	/**
	 * The context from the first call is kept; contexts passed on later calls are ignored.
	 */
	public static synchronized SQLDatabase getInstance(Context context) {
		if (db == null) {
			db = new SQLDatabase(context);
		}
		return db;
	}

	public static synchronized SQLDatabase getInstance(Context context, String name) {
		// The default file name always returns the shared instance.
		if (name.equals(DATABASE_NAME)) {
			return getInstance(context);
		}
		if (!dbMap.containsKey(name)) {
			dbMap.put(name, new SQLDatabase(context, name));
		}
		return dbMap.get(name);
	}

	private SQLDatabase(Context context) {
		this(context, DATABASE_NAME);
	}

	private SQLDatabase(Context context, String name) {
		// SQLiteOpenHelper compares Config.DATABASE_VERSION with the stored version, calling
		// onCreate for a new file and onUpgrade when the stored one is older.
		super(context, name, null, Config.DATABASE_VERSION);
		this.context = context;
		this.name = name;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		L.i("Database onCreate.");
		// Only these two tables are made up front; tables for other entry types are created on
		// first use through checkTable.
		new SQLStringEntry().create(db);
		new SQLFileEntry().create(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		L.i("Database onUpgrade.");
		if (Config.keepOldDatabase) {
			return;
		}
		// Without keepOldDatabase every table of the old version goes, and the file starts anew.
		Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name != ? AND name NOT LIKE ?",
				new String[] { "table", "android_metadata", "sqlite_%" });
		// Names are gathered and the cursor closed before any table is dropped.
		ArrayList<String> tables = new ArrayList<String>();
		while (cursor.moveToNext()) {
			tables.add(cursor.getString(0));
		}
		cursor.close();
		for (String table : tables) {
			db.execSQL("DROP TABLE '" + table + "'");
		}
		// Every cached true now names a dropped table; after clearing, onCreate rebuilds the two
		// default tables.
		tableMap.clear();
		onCreate(db);
	}

	/**
	 * SQL errors are printed and turned into false instead of being thrown.
	 */
	public synchronized boolean executeQuery(String query) {
		try {
			L.d("SQL query: %s.", query);
			this.getWritableDatabase().execSQL(query);
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns column 0 of the first row, e.g. SELECT COUNT(*) FROM t with 3 rows gives 3; an empty
	 * result and an SQL error both give 0, the same as a real zero.
	 */
	public synchronized long executeIntQuery(String query) {
		try {
			L.d("SQL query: %s.", query);
			Cursor cursor = getWritableDatabase().rawQuery(query, null);

			if (!cursor.moveToFirst()) {
				cursor.close();
				return 0;
			}

			long res = cursor.getLong(0);
			cursor.close();
			return res;
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public synchronized boolean tableExists(SQLEntry entry) {
		// Same rule as SQLEntry.getTableName, e.g. SQLStringEntry maps to sqlstringentry.
		String name = entry.getClass().getSimpleName().toLowerCase(new Locale("utf-8"));

		if (tableMap.containsKey(name)) {
			return tableMap.get(name);
		}

		// Any schema row for the table, the table itself or an index on it, makes the count
		// nonzero.
		Cursor cursor = getReadableDatabase().rawQuery(
				String.format("SELECT DISTINCT name FROM sqlite_master WHERE tbl_name = '%s'", name), null);

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.close();
				tableMap.put(name, true);
				return true;
			}
			cursor.close();
		}

		tableMap.put(name, false);
		return false;
	}

	/**
	 * Returns false only when creation fails; that case is not cached as true, so the next call
	 * tries create again.
	 */
	public synchronized boolean checkTable(SQLEntry entry) {
		if (!tableExists(entry)) {
			if (entry.create(getWritableDatabase())) {
				tableMap.put(entry.getClass().getSimpleName().toLowerCase(new Locale("utf-8")), true);
				return true;
			}
			return false;
		}
		return true;
	}

	public synchronized boolean entryExists(SQLEntry entry, String where) {
		if (!checkTable(entry)) {
			return false;
		}
		return entry.exists(getReadableDatabase(), where);
	}

	public synchronized boolean updateEntry(SQLEntry entry, String where) {
		if (!checkTable(entry)) {
			return false;
		}
		return entry.update(getWritableDatabase(), where);
	}

	public synchronized boolean insertEntry(SQLEntry entry) {
		if (!checkTable(entry)) {
			return false;
		}
		return entry.insert(getWritableDatabase());
	}

	public synchronized boolean saveEntry(SQLEntry entry) {
		if (!checkTable(entry)) {
			return false;
		}
		return entry.save(getWritableDatabase());
	}

	/**
	 * A table that cannot be created gives an empty list, the same as no matches; a null where
	 * returns every row.
	 */
	public synchronized <T extends SQLEntry> ArrayList<T> loadEntries(T entry, String where) {
		if (!checkTable(entry)) {
			return new ArrayList<T>();
		}
		return entry.loadAll(getReadableDatabase(), where);
	}

	public synchronized <T extends SQLEntry> boolean loadEntry(T entry, String where) {
		if (!checkTable(entry)) {
			return false;
		}
		return entry.load(getReadableDatabase(), where);
	}

	public synchronized boolean deleteEntry(SQLEntry entry, String where) {
		if (!checkTable(entry)) {
			return false;
		}

		// With a where clause rows are removed straight by table name and the entry's field values
		// are ignored; true means at least one row went.
		if (where != null) {
			if (getWritableDatabase().delete(entry.getClass().getSimpleName().toLowerCase(new Locale("utf-8")), where,
					null) > 0) {
				return true;
			}
			return false;
		}
		// With no where clause the entry builds its own match from its unique columns, or from all
		// columns if it has none.
		return entry.delete(getWritableDatabase());
	}

	/* Checks if external storage is available for read and write */
	public boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Copies the database file byte for byte to location, creating missing parent folders. The
	 * source path is the databases folder beside the app's files directory. Failures are only
	 * logged or printed, and the void return tells the caller nothing about success.
	 */
	public synchronized void exportDB(String location) {
		if (!isExternalStorageWritable()) {
			L.w("Unable to export database, because external storage is not writable.");
			return;
		}

		FileChannel source = null;
		FileChannel destination = null;
		File currentDB = new File(context.getFilesDir() + "/../databases/" + name);

		if (!currentDB.exists()) {
			L.w("Unable to find database via path: %s.", currentDB.getPath());
			return;
		}

		File backupDB = new File(location);

		if (!backupDB.getParentFile().exists() && !backupDB.getParentFile().mkdirs()) {
			L.w("Unable to store file in location: %s.", location);
			return;
		}

		try {
			source = new FileInputStream(currentDB).getChannel();
			destination = new FileOutputStream(backupDB).getChannel();
			destination.transferFrom(source, 0, source.size());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (source != null) {
					source.close();
				}
				if (destination != null) {
					destination.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static interface TransactionRunnable {
		public boolean run(SQLDatabase con);
	}

	/**
	 * Entry methods called from the callback use the same writable handle, so their changes commit
	 * or roll back together; synchronized is reentrant, so the callback can call them on this
	 * instance.
	 */
	public synchronized boolean doTransaction(TransactionRunnable runnable) {
		SQLiteDatabase dbRef = getWritableDatabase();
		dbRef.beginTransaction();
		boolean result;
		try {
			result = runnable.run(this);

			// Only a true result commits. Otherwise, or when run throws, endTransaction rolls every
			// change back.
			if (result) {
				dbRef.setTransactionSuccessful();
			}
		} finally {
			dbRef.endTransaction();
		}

		return result;
	}
}
