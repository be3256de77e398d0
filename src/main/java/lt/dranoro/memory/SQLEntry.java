/*
 * Maps a subclass's public fields to one table row by writing SQL text by hand. A subclass lists
 * its columns in getColumns, each with its current value as a string and a Type suffix. create,
 * insert, update, exists, load and delete build their statements from that list. Reading works the
 * other way, copying cursor text back into public fields by name through reflection. Rows are
 * matched by the columns typed as unique or primary key, or by every column when there are none.
 */
package lt.dranoro.memory;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import lt.dranoro.utils.L;

public abstract class SQLEntry {

	/**
	 * Each constant begins with a space because create appends it right after the column name,
	 * e.g. key plus TEXT_UNIQUE gives "key TEXT UNIQUE". insert and update compare against these
	 * with ==, so a Column must hold the constant itself for its quotes to be doubled.
	 */
	public static class Type {
		public static final String TEXT = " TEXT";
		public static final String TEXT_UNIQUE = " TEXT UNIQUE";
		public static final String INTEGER = " INTEGER";
		public static final String INTEGER_UNIQUE = " INTEGER UNIQUE";
		public static final String INTEGER_PRIMARY_AUTOINCREMENT = " INTEGER PRIMARY KEY AUTOINCREMENT";
		public static final String REAL = " REAL";
	}

	/**
	 * Values are held as text whatever the type; a null value means IS NULL or =NULL in matches
	 * and updates, and leaving the column out in insert.
	 */
	public class Column {
		public Column(String name, String value, String type) {
			this.name = name;
			this.value = value;
			this.type = type;
		}

		public String name;
		public String value;
		public String type;
	}

	/**
	 * SQLDatabase derives the same name for its table cache, so both must keep this rule.
	 */
	private String getTableName() {
		return this.getClass().getSimpleName().toLowerCase(new Locale("utf-8"));
	}

	/**
	 * For SQLStringEntry this builds CREATE TABLE 'sqlstringentry' (key TEXT UNIQUE, value TEXT);
	 * with no IF NOT EXISTS, a table that already exists makes it return false.
	 */
	public boolean create(SQLiteDatabase db) {
		ArrayList<Column> columns = new ArrayList<Column>();
		getColumns(columns);

		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE '");
		sb.append(getTableName());
		sb.append("' (");

		int size = columns.size();
		for (int i = 0; i < size; i++) {
			Column ct = columns.get(i);
			sb.append(ct.name);
			sb.append(ct.type);
			if (i + 1 != size) {
				sb.append(", ");
			}
		}

		sb.append(")");
		try {
			db.execSQL(sb.toString());
			L.d("Created table: %s", getTableName());
			return true;
		} catch (SQLException e) {
			L.w("Unable to create database. Error: %s", e.toString());
			return false;
		}
	}

	/**
	 * Selects every row, or those matching the raw where text, and builds one new instance of the
	 * runtime class per row. The cursor columns are paired with getColumns by position, so a count
	 * mismatch returns an empty list.
	 */
	public <T extends SQLEntry> ArrayList<T> loadAll(SQLiteDatabase db, String where) {
		ArrayList<T> entries = new ArrayList<T>();

		StringBuilder sb = new StringBuilder();
		sb.append("SELECT * FROM '");
		sb.append(getTableName());
		sb.append("'");

		if (where != null) {
			sb.append(" WHERE ");
			sb.append(where);
		}

		Cursor cursor = null;

		try {
			cursor = db.rawQuery(sb.toString(), null);
		} catch (SQLException e) {
			L.w("Unable to select data from database. Error: %s", e.toString());
			return entries;
		}

		if (cursor.getCount() == 0) {
			cursor.close();
			return entries;
		}

		HashMap<String, Column> map = new HashMap<String, Column>();
		ArrayList<Column> cols = new ArrayList<Column>();
		getColumns(cols);

		if (cols.size() != cursor.getColumnCount()) {
			L.w("Database column count for table %s doesn't match columns specified in %s.", getTableName(), this
					.getClass().getSimpleName());
			L.d("%d vs %d.", cols.size(), cursor.getColumnCount());
			cursor.close();
			return entries;
		}

		while (cursor.moveToNext()) {
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				// The type is taken from the declared column at the same index, and it decides how
				// load(map) parses the text.
				map.put(cursor.getColumnName(i),
						new Column(cursor.getColumnName(i), cursor.getString(i), cols.get(i).type));
			}

			try {
				@SuppressWarnings("unchecked")
				T t = (T) this.getClass().newInstance();
				((SQLEntry) t).load(map);
				entries.add(t);
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			// The map is reused for each row, so it is cleared to keep values from one row out of
			// the next.
			map.clear();
		}
		cursor.close();

		return entries;
	}

	/**
	 * Fills this instance from the first matching row and returns false if there is none. With a
	 * null where it matches the unique columns' current values; if there are none, no WHERE is
	 * added and the table's first row is taken.
	 */
	public boolean load(SQLiteDatabase db, String where) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT * FROM '");
		sb.append(getTableName());
		sb.append("' ");

		if (where == null) {
			String prefix = "";
			ArrayList<Column> uniqueColumns = getUniqueColumns();

			if (uniqueColumns.size() > 0) {
				sb.append("WHERE ");
			}

			for (Column unique : uniqueColumns) {
				sb.append(prefix);
				prefix = " AND ";
				sb.append(unique.name);
				// Quotes are doubled, so it's becomes 'it''s'; null uses IS NULL because = NULL
				// never matches.
				sb.append(unique.value == null ? " IS NULL" : "='" + unique.value.replaceAll("'", "''") + "'");
			}
		} else {
			sb.append("WHERE ");
			sb.append(where);
		}

		Cursor cursor = null;

		try {
			cursor = db.rawQuery(sb.toString(), null);
		} catch (SQLException e) {
			L.w("Unable to select data from database. Error: %s", e.toString());
			return false;
		}

		if (cursor.getCount() == 0) {
			cursor.close();
			L.d("No matching entries found.");
			L.d("SQL query: %s.", sb.toString());
			return false;
		}

		// Only this first row is read; any further matches are ignored.
		cursor.moveToNext();

		HashMap<String, Column> map = new HashMap<String, Column>();

		ArrayList<Column> cols = new ArrayList<Column>();
		getColumns(cols);

		if (cols.size() != cursor.getColumnCount()) {
			L.w("Database column count for table %s doesn't match columns specified in %s.", getTableName(), this
					.getClass().getSimpleName());
			L.d("%d vs %d.", cols.size(), cursor.getColumnCount());
			cursor.close();
			return false;
		}

		for (int i = 0; i < cursor.getColumnCount(); i++) {
			map.put(cursor.getColumnName(i),
					new Column(cursor.getColumnName(i), cursor.getString(i), cols.get(i).type));
		}

		cursor.close();

		load(map);

		return true;
	}

	/**
	 * Unlike load, an entry with no unique columns matches on every column value, so the stored
	 * row must equal the entry exactly.
	 */
	public boolean exists(SQLiteDatabase db, String where) {
		ArrayList<Column> columns = new ArrayList<Column>();
		getColumns(columns);

		StringBuilder sb = new StringBuilder();
		sb.append("SELECT 1 FROM '");
		sb.append(getTableName());
		sb.append("' WHERE ");

		if (where == null) {
			String prefix = "";
			ArrayList<Column> uniqueColumns = getUniqueColumns();

			if (uniqueColumns.size() == 0) {
				getColumns(uniqueColumns);
			}

			for (Column unique : uniqueColumns) {
				sb.append(prefix);
				prefix = " AND ";
				sb.append(unique.name);
				sb.append(unique.value == null ? " IS NULL" : "='" + unique.value.replaceAll("'", "''") + "'");
			}
		} else {
			sb.append(where);
		}

		Cursor cursor = null;

		try {
			cursor = db.rawQuery(sb.toString(), null);
		} catch (SQLException e) {
			L.w("Unable to select data from database. Error: %s", e.toString());
			return false;
		}

		boolean exists = cursor.getCount() > 0;
		cursor.close();

		return exists;
	}

	/**
	 * Sets every column, unique ones included, then narrows the rows by where or by the unique
	 * values. Non-text values go between quotes as they are, e.g. size='5', which INTEGER affinity
	 * stores as 5. True means the statement ran, even if no row changed.
	 */
	public boolean update(SQLiteDatabase db, String where) {
		ArrayList<Column> columns = new ArrayList<Column>();
		getColumns(columns);

		StringBuilder sb = new StringBuilder();
		sb.append("UPDATE '");
		sb.append(getTableName());
		sb.append("' SET ");

		String prefix = "";
		for (Column ct : columns) {
			sb.append(prefix);
			prefix = ", ";
			sb.append(ct.name);
			if (ct.value == null) {
				sb.append("=NULL");
			} else {
				sb.append("='");
				if (ct.type == Type.TEXT || ct.type == Type.TEXT_UNIQUE)
					sb.append(ct.value.replaceAll("'", "''"));
				else
					sb.append(ct.value);
				sb.append("'");
			}
		}

		sb.append(" WHERE ");
		if (where == null) {
			prefix = "";
			ArrayList<Column> uniqueColumns = getUniqueColumns();

			if (uniqueColumns.size() == 0) {
				getColumns(uniqueColumns);
			}

			for (Column unique : uniqueColumns) {
				sb.append(prefix);
				prefix = " AND ";
				sb.append(unique.name);
				sb.append(unique.value == null ? " IS NULL" : "='" + unique.value.replaceAll("'", "''") + "'");
			}
		} else {
			sb.append(where);
		}

		try {
			db.execSQL(sb.toString());
			return true;
		} catch (SQLException e) {
			L.w("Unable to update data in database. Error: %s", e.toString());
			return false;
		}
	}

	/**
	 * Columns with null values are left out of both lists so the table default applies. Values are
	 * joined by "', '" inside one pair of outer quotes, e.g. ('a.txt', '0', '12'). If every value
	 * is null, the text becomes () VALUES (''), which fails and gives false.
	 */
	public boolean insert(SQLiteDatabase db) {
		ArrayList<Column> columns = new ArrayList<Column>();
		getColumns(columns);

		StringBuilder sb = new StringBuilder();
		sb.append("INSERT INTO '");
		sb.append(getTableName());
		sb.append("' (");

		String prefix = "";
		for (Column ct : columns) {
			if (ct.value == null) {
				continue;
			}
			sb.append(prefix);
			prefix = ", ";
			sb.append(ct.name);
		}

		sb.append(") VALUES ('");
		prefix = "";
		for (Column ct : columns) {
			if (ct.value == null) {
				continue;
			}
			sb.append(prefix);
			prefix = "', '";
			if (ct.type == Type.TEXT || ct.type == Type.TEXT_UNIQUE)
				sb.append(ct.value.replaceAll("'", "''"));
			else
				sb.append(ct.value);
		}

		sb.append("')");
		try {
			db.execSQL(sb.toString());
			return true;
		} catch (SQLException e) {
			L.w("Unable to insert data into database. Error: %s", e.toString());
			return false;
		}
	}

	/**
	 * exists and then update or insert run as two separate statements; run save inside
	 * SQLDatabase.doTransaction to make them one unit.
	 */
	public boolean save(SQLiteDatabase db) {
		if (exists(db, null)) {
			return update(db, null);
		}
		return insert(db);
	}

	/**
	 * Returns true only when at least one row was removed; the match uses the current unique
	 * values, so change those fields only after deleting.
	 */
	public boolean delete(SQLiteDatabase db) {
		String prefix = "";
		ArrayList<Column> uniqueColumns = getUniqueColumns();
		StringBuilder sb = new StringBuilder();

		if (uniqueColumns.size() == 0) {
			getColumns(uniqueColumns);
		}

		for (Column unique : uniqueColumns) {
			sb.append(prefix);
			prefix = " AND ";
			sb.append(unique.name);
			sb.append(unique.value == null ? " IS NULL" : "='" + unique.value.replaceAll("'", "''") + "'");
		}

		L.d("SQL query: DELETE FROM %s WHERE %s.", getTableName(), sb.toString());

		if (db.delete("'" + getTableName() + "'", sb.toString(), null) > 0) {
			return true;
		}

		return false;
	}

	/**
	 * Keeps the getColumns order and compares with equals, so only these three type strings mark a
	 * column as identifying.
	 */
	protected ArrayList<Column> getUniqueColumns() {
		ArrayList<Column> unique = new ArrayList<Column>();
		ArrayList<Column> all = new ArrayList<Column>();
		getColumns(all);

		for (Column col : all) {
			if (col.type.equals(Type.INTEGER_UNIQUE) || col.type.equals(Type.INTEGER_PRIMARY_AUTOINCREMENT)
					|| col.type.equals(Type.TEXT_UNIQUE)) {
				unique.add(col);
			}
		}

		return unique;
	}

	/**
	 * Subclasses append every column in the table's column order with current values as text.
	 * Names must equal public field names for load(map) to fill them back, and the order must
	 * match the table because reads pair types by position.
	 */
	protected abstract void getColumns(ArrayList<Column> columns);

	/* Fills the public fields of this entry from the column values by field name */
	private void load(HashMap<String, Column> map) {

		// getFields lists only public fields; one with no column of the same name is logged and
		// left unchanged.
		for (Field mbr : this.getClass().getFields()) {
			Column column = map.get(mbr.getName());

			if (column == null) {
				L.w("Unable to find value for field: %s.", mbr.getName());
				continue;
			}

			try {
				// REAL fills a float and TEXT fills a string. Any other type is parsed as an int for
				// an int field, otherwise as a long. A parse or set failure is logged and the field
				// keeps its old value.
				if (column.type.equals(Type.REAL)) {
					mbr.setFloat(this, Float.parseFloat(column.value));
				} else if (column.type.equals(Type.TEXT) || column.type.equals(Type.TEXT_UNIQUE)) {
					mbr.set(this, column.value);
				} else if (mbr.getType() == int.class) {
					mbr.setInt(this, Integer.parseInt(column.value));
				} else {
					mbr.setLong(this, Long.parseLong(column.value));
				}
			} catch (NumberFormatException e) {
				L.i("Column name: %s, column value: %s.", column.name, column.value);
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				L.i("Column name: %s, column value: %s.", column.name, column.value);
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				L.i("Column name: %s, column value: %s.", column.name, column.value);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Lists each public field as name=value, one per line; a field that cannot be read is printed
	 * and skipped.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(this.getClass().getSimpleName());
		sb.append(" class:\n");

		for (Field mbr : this.getClass().getFields()) {
			try {
				sb.append("   ");
				sb.append(mbr.getName());
				sb.append("=");
				sb.append(mbr.get(this));
				sb.append("\n");
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}
}
