package lt.dranoro.memory;

import java.util.ArrayList;

public class SQLFileEntry extends SQLEntry {
	public String filePath = null;
	public long validUntil = 0;
	public int size = 0;

	public SQLFileEntry(String filePath, long validUntil, int size) {
		this.filePath = filePath;
		this.validUntil = validUntil;
		this.size = size;
	}

	public SQLFileEntry() {

	}

	@Override
	protected void getColumns(ArrayList<Column> columns) {
		// filePath is the only unique column, so save, load and delete match rows by path.
		columns.add(new Column("filePath", filePath, Type.TEXT_UNIQUE));
		columns.add(new Column("validUntil", String.valueOf(validUntil), Type.INTEGER));
		columns.add(new Column("size", String.valueOf(size), Type.INTEGER));
	}
}
