/*
 * Exercises MemoryManager on Robolectric's Android runtime: typed key-value settings, SQL entries
 * described by getColumns, transactions and separate database files, expiring cache files, the RAM
 * bitmap cache and plain file operations. Every test uses the manager made in setUp, which first
 * empties the item and visit tables so that rows from one test cannot change counts or sums
 * checked in another. Entry types only declare their columns; the raw SQL below shows Item stored
 * in a table named 'item'. Static state that a test changes, the SQLDatabase singleton and
 * Config.keepOldDatabase, is put back before that test returns.
 */
package lt.dranoro.memory;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

import lt.dranoro.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class MemoryManagerTest {
	private Context context;
	private MemoryManager mm;

	/** An app's own entry type. */
	public static class Item extends SQLEntry {
		public String name;
		public int count;
		public long stamp;
		public float price;

		/**
		 * Serves as a template in load, delete and exists calls, where only the entry type and its
		 * table matter.
		 */
		public Item() {
		}

		Item(String name, int count, long stamp, float price) {
			this.name = name;
			this.count = count;
			this.stamp = stamp;
			this.price = price;
		}

		@Override
		protected void getColumns(ArrayList<Column> columns) {
			columns.add(new Column("name", name, Type.TEXT_UNIQUE));
			columns.add(new Column("count", String.valueOf(count), Type.INTEGER));
			columns.add(new Column("stamp", String.valueOf(stamp), Type.INTEGER));
			columns.add(new Column("price", String.valueOf(price), Type.REAL));
		}
	}

	/** An entry type with no unique column. */
	public static class Visit extends SQLEntry {
		public String page;
		public int count;

		public Visit() {
		}

		Visit(String page, int count) {
			this.page = page;
			this.count = count;
		}

		@Override
		protected void getColumns(ArrayList<Column> columns) {
			columns.add(new Column("page", page, Type.TEXT));
			columns.add(new Column("count", String.valueOf(count), Type.INTEGER));
		}
	}

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		mm = new MemoryManager(context);
		mm.deleteEntries(new Item(), "1 = 1");
		mm.deleteEntries(new Visit(), "1 = 1");
	}

	@Test
	public void settingsKeepEachTypeAndGiveDefaultsForMissingKeys() {
		// 5000000000L is outside int range, so the long assertion fails if the value is narrowed
		// on the way through; the apostrophe checks that quote characters survive storage.
		mm.set("flag", true);
		mm.set("count", 5000000000L);
		mm.set("ratio", 0.25f);
		mm.set("name", "O'Neil");
		assertTrue(mm.get("flag", false));
		assertEquals(5000000000L, mm.get("count", 0L));
		assertEquals(0.25f, mm.get("ratio", 0f), 0f);
		assertEquals("O'Neil", mm.get("name", "none"));
		mm.set("name", "Ona");
		assertEquals("Ona", mm.get("name", "none"));

		// After remove, and for a key that was never set, get returns whatever default it is
		// given, whatever its type.
		mm.remove("name");
		assertEquals("none", mm.get("name", "none"));
		assertTrue(mm.get("missing", true));
		assertEquals(7L, mm.get("missing", 7L));
		assertEquals(1.5f, mm.get("missing", 1.5f), 0f);
	}

	@Test
	public void entriesAreInsertedSavedLoadedListedAndDeleted() {
		// The two inserts add rows a(1) and b(2); the save then overwrites a with count 3, stamp 4
		// and price 0.5, so SUM(count) is 3 + 2 = 5 and only a matches count > 2.
		assertTrue(mm.insertEntry(new Item("a", 1, 5000000000L, 1.5f)));
		assertTrue(mm.insertEntry(new Item("b", 2, 2, 2.5f)));
		assertTrue(mm.saveEntry(new Item("a", 3, 4, 0.5f)));

		// With a null condition the lookup goes by the name already set on the object, and the
		// other fields are filled in place.
		Item loaded = new Item("a", 0, 0, 0);
		assertTrue(mm.loadEntry(loaded, null));
		assertEquals(3, loaded.count);
		assertEquals(4, loaded.stamp);
		assertEquals(0.5f, loaded.price, 0f);

		ArrayList<Item> many = mm.loadEntries(new Item(), "count > 2");
		assertEquals(1, many.size());
		assertEquals("a", many.get(0).name);
		assertEquals(5, SQLDatabase.getInstance(context).executeIntQuery("SELECT SUM(count) FROM 'item'"));
		assertTrue(mm.entryExists(new Item("b", 0, 0, 0), null));

		// deleteEntries takes a raw SQL condition, while deleteEntry goes by the unique name
		// alone, so the zeros in the probe object do not matter.
		assertTrue(mm.deleteEntries(new Item(), "name = 'b'"));
		assertFalse(mm.entryExists(new Item(), "name = 'b'"));
		assertTrue(mm.deleteEntry(new Item("a", 0, 0, 0)));
		assertTrue(mm.loadEntries(new Item(), null).isEmpty());

		// Without a unique column, delete matches every column.
		assertTrue(mm.insertEntry(new Visit("home", 3)));
		assertTrue(mm.insertEntry(new Visit("about", 1)));
		// Removes only the row whose page and count both match, so home stays and one row remains.
		assertTrue(mm.deleteEntry(new Visit("about", 1)));
		assertEquals(1, mm.loadEntries(new Visit(), null).size());

		// The same table seen with a column it lacks cannot be saved.
		class Visit extends SQLEntry {
			@Override
			protected void getColumns(ArrayList<Column> columns) {
				columns.add(new Column("page", "home", Type.TEXT));
				columns.add(new Column("referrer", "search", Type.TEXT));
			}
		}
		assertFalse(mm.saveEntry(new Visit()));
	}

	@Test
	public void transactionsNamedDatabasesAndUpgrades() throws Exception {
		// Reflection clears the private static db field so that getInstance with an explicit name
		// has to build a fresh instance, then restores the old one so later calls share it again.
		java.lang.reflect.Field shared = SQLDatabase.class.getDeclaredField("db");
		shared.setAccessible(true);
		Object before = shared.get(null);
		shared.set(null, null);
		assertNotNull(SQLDatabase.getInstance(context, SQLDatabase.DATABASE_NAME));
		shared.set(null, before);
		final SQLDatabase db = SQLDatabase.getInstance(context);
		// The insert runs before "&& false", so this shows that a runnable returning false rolls
		// back work already done inside the transaction.
		assertFalse(db.doTransaction(new SQLDatabase.TransactionRunnable() {
			public boolean run(SQLDatabase con) {
				return con.insertEntry(new Item("t", 1, 1, 1)) && false;
			}
		}));
		assertFalse(db.entryExists(new Item("t", 0, 0, 0), null));
		// A thrown exception passes out of doTransaction, but the transaction is ended first: the
		// connection is no longer inside one and the insert is undone.
		try {
			db.doTransaction(new SQLDatabase.TransactionRunnable() {
				public boolean run(SQLDatabase con) {
					con.insertEntry(new Item("t", 1, 1, 1));
					throw new IllegalStateException("failed");
				}
			});
			fail();
		} catch (IllegalStateException e) {
			assertFalse(db.getWritableDatabase().inTransaction());
			assertFalse(db.entryExists(new Item("t", 0, 0, 0), null));
		}

		// The deletion comes before the insert so that the unique name "o" cannot clash with a
		// leftover row; the default database never sees rows from other.db.
		SQLDatabase other = SQLDatabase.getInstance(context, "other.db");
		other.deleteEntry(new Item(), "1 = 1");
		other.insertEntry(new Item("o", 1, 1, 1));
		assertTrue(other.entryExists(new Item("o", 0, 0, 0), null));
		assertFalse(db.entryExists(new Item("o", 0, 0, 0), null));

		// onUpgrade is called directly, from version 1 to 2. With keepOldDatabase set, existing
		// rows survive. Without it, the item table is gone afterwards and the SQLStringEntry table
		// exists. The finally block resets the static flag for other tests.
		try {
			Config.keepOldDatabase = true;
			other.onUpgrade(other.getWritableDatabase(), 1, 2);
			assertTrue(other.entryExists(new Item("o", 0, 0, 0), null));
			Config.keepOldDatabase = false;
			other.onUpgrade(other.getWritableDatabase(), 1, 2);
			assertFalse(other.tableExists(new Item()));
			assertTrue(other.tableExists(new SQLStringEntry()));
		} finally {
			Config.keepOldDatabase = false;
		}
	}

	@Test
	public void cacheFilesAreReadBackUntilTheyExpire() {
		// Registers block counts for the files directory with the shadowed StatFs, so space
		// queries made while saving cache files get these figures.
		ShadowStatFs.registerStats(context.getFilesDir(), 1000, 100, 100);
		long now = System.currentTimeMillis();
		// A second save under the same name keeps the later bytes; entries whose expiry has
		// already passed are written but never read back.
		mm.saveToCacheFile("kept file", new byte[] { 1 }, now + 60000);
		mm.saveToCacheFile("kept file", new byte[] { 2 }, now + 60000);
		mm.saveToCacheFile("gone", new byte[] { 3 }, now - 1);
		mm.saveToCacheFile("cleared", new byte[] { 4 }, now - 1);
		assertArrayEquals(new byte[] { 2 }, mm.loadFromCacheFile("kept file"));

		// A new MemoryManager still finds the kept file, so expiry records outlive the instance
		// that wrote them; loading an expired entry also deletes its file.
		MemoryManager later = new MemoryManager(context);
		assertArrayEquals(new byte[] { 2 }, later.loadFromCacheFile("kept file"));
		assertNull(mm.loadFromCacheFile("gone"));
		assertFalse(new File(context.getFilesDir(), "gone").exists());

		// Without an argument only expired files are cleared; the space in "kept file" shows up as
		// "+" in the stored file name.
		later.clearCacheFiles();
		assertFalse(new File(context.getFilesDir(), "cleared").exists());
		assertTrue(new File(context.getFilesDir(), "kept+file").exists());

		// Without external storage only the internal files are cleaned.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
		// The -60000 argument moves the cutoff far enough that a file expiring one minute from now
		// is removed as well; with external storage reported as unknown, only the internal
		// directory is cleaned.
		mm.clearCacheFiles(-60000);
		assertFalse(new File(context.getFilesDir(), "kept+file").exists());
	}

	@Test
	public void bitmapsStayInTheRamCacheUntilTheyExpireOrTheLimitEvictsTheOldest() {
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// The RAM cache returns the very object stored; an expiry one millisecond in the past
		// makes the entry unreadable, and an unknown key gives null.
		mm.saveBitmapToCache("b", bitmap, Long.MAX_VALUE);
		mm.saveBitmapToCache("stale", bitmap, System.currentTimeMillis() - 1);
		assertSame(bitmap, mm.loadBitmapFromCache("b"));
		assertNull(mm.loadBitmapFromCache("stale"));
		assertNull(mm.loadBitmapFromCache("missing"));

		// Two entries of size 64 total 128, so lowering the limit to 100 evicts the older one. The
		// third put raises the total to 128 again and evicts "new", which is then the oldest.
		RAMCache cache = new RAMCache();
		cache.put("old", new RAMCache.RAMObject(bitmap, 64, Long.MAX_VALUE));
		cache.put("new", new RAMCache.RAMObject(bitmap, 64, Long.MAX_VALUE));
		cache.setLimit(100);
		assertNull(cache.get("old", Bitmap.class));
		assertNotNull(cache.get("new", Bitmap.class));
		cache.put("newest", new RAMCache.RAMObject(bitmap, 64, Long.MAX_VALUE));
		assertNull(cache.get("new", Bitmap.class));
	}

	@Test
	public void filesAreSavedLoadedCopiedHashedAndDeleted() {
		String dir = context.getFilesDir() + "/files/sub";
		// saveToFile creates the missing files/sub directories; the four bytes give getFileSize 4
		// and read back the same through both load methods.
		assertTrue(mm.saveToFile("abc\n".getBytes(), dir + "/a.txt"));
		assertTrue(mm.fileExists(dir + "/a.txt"));
		assertEquals(4, mm.getFileSize(dir + "/a.txt"));
		assertEquals("abc\n", new String(mm.loadFile(dir + "/a.txt")));
		assertEquals("abc\n", mm.loadFileToString(dir + "/a.txt"));
		assertTrue(mm.copyFile(dir + "/a.txt", dir + "/b.txt"));
		// The expected value is a fixed digest of the four bytes; fileHash of the copy and
		// getFileChecksum of the original must agree because the contents are equal.
		assertEquals("0bee89b07a248e27c83fc3d5951213c1", mm.fileHash(dir + "/b.txt"));
		assertEquals(mm.fileHash(dir + "/b.txt"), mm.getFileChecksum(dir + "/a.txt"));
		assertNull(mm.loadFile(dir + "/none"));

		// Deleting the files directory removes its whole tree, b.txt included; deleting sub
		// afterwards returns false because it no longer exists.
		assertTrue(mm.deleteFile(dir + "/a.txt"));
		assertFalse(mm.fileExists(dir + "/a.txt"));
		assertTrue(mm.deleteFile(context.getFilesDir() + "/files"));
		assertFalse(mm.fileExists(dir + "/b.txt"));
		assertFalse(mm.deleteFile(dir));
	}
}
