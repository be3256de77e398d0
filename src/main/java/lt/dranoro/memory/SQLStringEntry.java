/*
 * A key-value row: key is the only unique column, so save, load and delete find a row by key
 * alone, and value is plain text.
 */
package lt.dranoro.memory;

import java.util.ArrayList;

public class SQLStringEntry extends SQLEntry {
	public String key;
	public String value;

	public SQLStringEntry(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public SQLStringEntry() {

	}

	@Override
	protected void getColumns(ArrayList<Column> columns) {
		columns.add(new Column("key", key, Type.TEXT_UNIQUE));
		columns.add(new Column("value", value, Type.TEXT));
	}
}
