/*
 * Stores and retrieves data in three places: rows in an SQLDatabase reached through
 * SQLDatabase.getInstance, an in-memory RAMCache, and files under the app's internal and external
 * files directories. The generic entry methods and the typed set/get pairs delegate to
 * SQLDatabase, and every typed value is kept as text in an SQLStringEntry keyed by name.
 * saveToCacheFile puts bytes in RAM first, then writes them to internal storage or, failing that,
 * external storage. It records the path and expiry in an SQLFileEntry row, and loadFromCacheFile
 * checks RAM, internal and external storage in that same order. Bitmaps live only in the RAM
 * cache, and onDestroy purges expired cached files and empties RAM.
 */
package lt.dranoro.memory;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.LruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import lt.dranoro.interfaces.LifeCycle;
import lt.dranoro.utils.Cryptography;
import lt.dranoro.utils.L;

/**
 * Memory manager can be used to read and write data to RAM and flash memory.
 * It is advised to call {@link MemoryManager#onDestroy()} on application exit
 * to clean all unnecessary temporary files up.
 *
 */
public class MemoryManager implements LifeCycle {

    /**
     * Set once by the constructor; supplies the internal and external files directories and is
     * handed to SQLDatabase.getInstance on every database call.
     */
    private Context context = null;
    /**
     * Shared by the byte-array file cache, keyed by the internal cache file path, and the bitmap
     * cache, keyed by the caller's raw name.
     */
    private RAMCache ramCache = null;

    /**
     * Creates new Memory manager.
     * @param context  Context of client's application.
     */
    public MemoryManager(Context context) {
        this.context = context;
        // Each MemoryManager builds its own RAMCache, so RAM entries put through one instance are
        // not seen by another.
        this.ramCache = new RAMCache();
    }

    /**
     * Escapes single quotes so the value can be used inside a quoted SQL literal.
     */
    private static String escape(String value) {
        // Doubling each quote keeps the value inside the literal, e.g. it's becomes it''s, so "key
        // = 'it''s'" compares against the text it's; null stays null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Checks if entry exists in Sqlite database.
     * @param entry    SQL entry object. Can be parsed empty.
     * @param where    String used in "WHERE" clause of a statement.
     * @return         True if entry exists.
     */
    public boolean entryExists(SQLEntry entry, String where) {
        // Every database method fetches the SQLDatabase through getInstance(context) at call time
        // instead of holding a reference to it.
        return SQLDatabase.getInstance(context).entryExists(entry, where);
    }

    /**
     * Updates entry in SQL database.
     * @param entry    SQL entry object.
     * @param where    String used in "WHERE" clause of a statement.
     * @return         False if operation has failed.
     */
    public boolean updateEntry(SQLEntry entry, String where) {
        return SQLDatabase.getInstance(context).updateEntry(entry, where);
    }

    /**
     * Inserts entry into Sqlite database.
     * @param entry    SQL entry object.
     * @return         False if operation has failed.
     */
    public boolean insertEntry(SQLEntry entry) {
        return SQLDatabase.getInstance(context).insertEntry(entry);
    }

    /**
     * Saves / replaces entry into Sqlite database.
     * @param entry    SQL entry object.
     * @return         False if operation has failed.
     */
    public boolean saveEntry(SQLEntry entry) {
        return SQLDatabase.getInstance(context).saveEntry(entry);
    }

    /**
     * Loads entries from Sqlite database.
     * @param entry    SQL entry object. Can be parsed empty.
     * @param where    String used in "WHERE" clause of a statement.
     * @return         Loaded entries.
     */
    public <T extends SQLEntry> ArrayList<T> loadEntries(T entry, String where) {
        // The where string is inserted as given, so callers that build it from values must quote
        // them the way the typed get methods do with escape.
        return SQLDatabase.getInstance(context).loadEntries(entry, where);
    }

    /**
     * Loads entry from Sqlite database.
     * @param entry    SQL entry object.
     * @param where    String used in "WHERE" clause of a statement.
     * @return         True if operation has succeeded.
     */
    public <T extends SQLEntry> boolean loadEntry(T entry, String where) {
        return SQLDatabase.getInstance(context).loadEntry(entry, where);
    }

    /**
     * Deletes entry in Sqlite database that matches parsed parameters.
     * @param entry    SQL entry object.
     * @return         True if operation has succeeded.
     */
    public boolean deleteEntry(SQLEntry entry) {
        // Passes a null where clause, so which rows are deleted is decided from the entry object
        // alone; deleteEntries below makes the same call with a caller-supplied clause.
        return SQLDatabase.getInstance(context).deleteEntry(entry, null);
    }

    /**
     * Deletes all entries from Sqlite database that match parsed parameters.
     * @param entry    SQL entry object.
     * @param where    String used in "WHERE" clause of a statement.
     * @return         True if operation has succeeded.
     */
    public boolean deleteEntries(SQLEntry entry, String where) {
        return SQLDatabase.getInstance(context).deleteEntry(entry, where);
    }

    /**
     * Sets or saves key/value pair to SQLite database.
     * @param name Key.
     * @param value Value.
     */
    public void set(String name, boolean value) {
        // Booleans become the strings "true" or "false"; get(String, boolean) turns them back by
        // comparing with "true".
        saveEntry(new SQLStringEntry(name, value ? "true" : "false"));
    }

    /**
     * @see MemoryManager#set(String, boolean)
     */
    public void set(String name, long value) {
        // All typed setters share one key space of text values; e.g. set("n", 42L) stores "42",
        // and a later get("n", false) returns false because "42" is not "true".
        saveEntry(new SQLStringEntry(name, String.valueOf(value)));
    }

    /**
     * @see MemoryManager#set(String, boolean)
     */
    public void set(String name, float value) {
        // Stored with String.valueOf, e.g. 0.5f becomes "0.5", which Float.parseFloat in
        // get(String, float) reads back.
        saveEntry(new SQLStringEntry(name, String.valueOf(value)));
    }

    /**
     * @see MemoryManager#set(String, boolean)
     */
    public void set(String key, String value) {
        // Strings are stored as given; the other setters all funnel into this same SQLStringEntry
        // form.
        saveEntry(new SQLStringEntry(key, value));
    }

    /**
     * Loads value from SQLite database for the given key or returns the default value.
     * @param key Key to load value for.
     * @param defValue Default value to return if no such key is present.
     */
    public boolean get(String key, boolean defValue) {
        SQLStringEntry entry = new SQLStringEntry();
        // The key is set on the entry and also repeated, escaped, in the where clause, so keys
        // containing a single quote still match their row.
        entry.key = key;
        if (loadEntry(entry, "key = '" + escape(key) + "'")) {
            // Only the exact text "true" yields true; "TRUE", "1" or any other stored value gives
            // false rather than the default.
            return entry.value.equals("true");
        }
        // Reached only when no row matched the key.
        return defValue;
    }

    /**
     * @see MemoryManager#get(String, boolean)
     */
    public long get(String key, long defValue) {
        SQLStringEntry entry = new SQLStringEntry();
        entry.key = key;
        if (loadEntry(entry, "key = '" + escape(key) + "'")) {
            try {
                // A stored value that is not a whole number, such as "abc" or "1.5", throws here,
                // and the method falls through to return defValue.
                return Long.parseLong(entry.value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return defValue;
    }

    /**
     * @see MemoryManager#get(String, boolean)
     */
    public float get(String key, float defValue) {
        SQLStringEntry entry = new SQLStringEntry();
        entry.key = key;
        if (loadEntry(entry, "key = '" + escape(key) + "'")) {
            try {
                // Non-numeric text such as "true" fails to parse and defValue is returned; integer
                // text like "42" parses as 42.0.
                return Float.parseFloat(entry.value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return defValue;
    }

    /**
     * @see MemoryManager#get(String, boolean)
     */
    public String get(String key, String defValue) {
        SQLStringEntry entry = new SQLStringEntry();
        entry.key = key;
        // Preset so that the default is what comes back unless loadEntry fills in a stored value.
        entry.value = defValue;
        // The success flag is ignored; the result is whatever value the entry holds afterwards.
        loadEntry(entry, "key = '" + escape(key) + "'");
        return entry.value;
    }

    /**
     * Removes value with given key from SQLite database.
     * @param key Key to be removed.
     */
    public void remove(String key) {
        // Goes through deleteEntry with a null where clause, so the row is chosen from this entry
        // built around the key.
        deleteEntry(new SQLStringEntry(key, ""));
    }


    /**
     * Checks if external storage is available for read and write.
     * @return True if external storage is available for read and write.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Counts as writable only in the fully mounted state; read-only media is rejected here but
        // accepted by isExternalStorageReadable.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Checks if external storage is available to at least read.
     * @return True if external storage is available to at least read.
     */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Saves file to one of flash cache directories. These are
     * context.getFilesDir(); or context.getExternalFilesDir(); Internal memory
     * directory is always checked if doesn't run out of memory. Expired files
     * are cleaned in {@link MemoryManager#onDestroy()}.
     * @param name File name.
     * @param bytes Array of bytes.
     * @param validUntil Time of validity (milliseconds). Cache can be else used to speed up
     *                   file operation.
     */
    public void saveToCacheFile(String name, byte[] bytes, long validUntil) {
        // A null name stops the save before anything is cached in RAM or written to disk.
        if (name == null) {
            L.w("No name specified for method setBytes().");
            return;
        }

        String path = null;
        try {
            // URLEncoder turns the name into one path segment, e.g. "a b/c" becomes "a+b%2Fc", so
            // a slash in the name does not create a subdirectory; loadFromCacheFile builds the
            // identical path.
            path = this.context.getFilesDir() + "/" + URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            L.w("Unable to encode file name. Error: %s", e.toString());
            return;
        }

        // Checked after the path is built because the warning reports the path.
        if (bytes == null) {
            L.w("No byte array specified for file \"%s\".", path);
            return;
        }

        // The RAM copy is stored first and always under the internal path. This holds even when
        // the file ends up on external storage or no file is written at all, and loadFromCacheFile
        // looks it up with the same key.
        this.ramCache.put(path, new RAMCache.RAMObject(bytes, bytes.length, validUntil));

        File file = new File(path);
        long bytesAvailable = 0;
        StatFs stat = null;

        // First try internal memory
        try {
            stat = new StatFs(this.context.getFilesDir().getPath());
            // Casting to long before multiplying avoids int overflow: 4096-byte blocks times
            // 1,000,000 free blocks is 4,096,000,000, beyond the int maximum of 2,147,483,647.
            bytesAvailable = (long) stat.getBlockSize() * stat.getAvailableBlocks();
            L.d("Available internal memory: %f MB.", bytesAvailable / 1024.0f / 1024.0f);
        } catch (IllegalArgumentException e) {
            L.w("Unable to calculate free space on internal memory. Error: %s", e.toString());
            // When free space cannot be measured, it is treated as effectively unlimited; this
            // value exceeds any possible int array length, so the write is attempted.
            bytesAvailable = 99999999999L;
        } catch (NoSuchMethodError e) {
            L.w("Method not supported. Error: %s", e.toString());
            bytesAvailable = 99999999999L;
        }

        // Free space must be strictly larger than the data; with exactly bytes.length available,
        // the internal write is skipped.
        if (bytesAvailable > bytes.length) {
            try {
                // createNewFile leaves an existing file alone and FileOutputStream truncates it,
                // so an earlier cache file with the same name is overwritten.
                file.createNewFile();
                try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                    bos.write(bytes);
                }

                // Set expiration time
                saveEntry(new SQLFileEntry(path, validUntil, bytes.length));

                // The SQLFileEntry row saved above holds the path, expiry and length that
                // loadFromCacheFile and clearCacheFiles rely on; returning here means external
                // storage is not tried.
                return;
            } catch (IOException e) {
                // A failed internal write falls through to the external attempt below.
                L.w("Unable to create file with name \"%s\" on internal storage. Error: %s", path,
                        e.toString());
            }
        } else {
            L.d("Unable to save file to internal memory due to insufficient available free space."
                    + "Available internal memory: %f MB.", bytesAvailable / 1024.0f / 1024.0f);
        }

        // With external storage unavailable, the data remains only in the RAM cache, subject to
        // eviction and its expiry.
        if (!isExternalStorageWritable()) {
            L.w("Unable to access external memory.");
            return;
        }

        // Try external memory
        try {
            // Same encoded name, now under the external files directory, so one name maps to one
            // of two possible paths.
            path = this.context.getExternalFilesDir(null) + "/" + URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            L.w("Unable to encode file name. Error: %s", e.toString());
            return;
        }
        file = new File(path);

        try {
            // Same free-space measurement and fallback as for internal memory, applied to the
            // external files directory.
            stat = new StatFs(this.context.getExternalFilesDir(null).getPath());
            bytesAvailable = (long) stat.getBlockSize() * stat.getAvailableBlocks();
            L.d("Available external memory: %f MB.", bytesAvailable / 1024.0f / 1024.0f);
        } catch (IllegalArgumentException e) {
            L.w("Unable to calculate free space on external memory. Error: %s", e.toString());
            bytesAvailable = 99999999999L;
        } catch (NoSuchMethodError e) {
            L.w("Method not supported. Error: %s", e.toString());
            bytesAvailable = 99999999999L;
        }

        // Same strict free-space rule as the internal attempt.
        if (bytesAvailable > bytes.length) {
            try {
                file.createNewFile();
                try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                    bos.write(bytes);
                }

                // Store file expiration time
                saveEntry(new SQLFileEntry(path, validUntil, bytes.length));

                // The row just saved uses the external path, which loadFromCacheFile checks after
                // the internal one.
                return;
            } catch (IOException e) {
                L.w("Unable to create file with name \"%s\" on external storage. Error: %s", path,
                        e.toString());
            }
        } else {
            // Reaching the end of the method means nothing was written to flash, and the bytes are
            // held only in RAM.
            L.d("Unable to save file to external memory due to insufficient available free space." +
                    "Available external memory: %f MB.", bytesAvailable / 1024.0f / 1024.0f);
        }
    }

    /**
     * Loads file from one of flash memory cache directories. Internal memory
     * directory is always checked first.
     * @see MemoryManager#saveToCacheFile(String, byte[], long)
     * @param name File name.
     * @return Byte array or null if there's no such file.
     */
    public byte[] loadFromCacheFile(String name) {
        // A null name returns null without touching any cache.
        if (name == null) {
            L.w("No name specified for method getBytes().");
            return null;
        }

        String path = null;
        try {
            // Built exactly as in saveToCacheFile, so it matches both the RAM key and the internal
            // file row.
            path = context.getFilesDir() + "/" + URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            L.w("Unable to encode file name. Error: %s", e.toString());
            return null;
        }

        // Try to read file from RAM cache
        RAMCache.RAMObject obj = this.ramCache.get(path, byte[].class);
        // RAMCache.get already rejected expired entries and ones not holding a byte[]. The cached
        // array itself is returned, so changes a caller makes to it alter the cached copy.
        if (obj != null && obj.object != null) {
            byte[] bytesFromRam = (byte[]) obj.object;
            L.d("Returning byte array from RAM cache.");
            return bytesFromRam;
        }

        // Try to read file from internal memory
        SQLFileEntry entry = new SQLFileEntry();
        byte[] bytes = null;
        // A file is read only when a row for its path exists; a file on disk without a row is
        // ignored.
        if (loadEntry(entry, "filePath = '" + path + "'")) {
            File file = new File(path);
            if (file.exists()) {
                // validUntil is an absolute time in epoch milliseconds, valid while at or after
                // now; e.g. saved with now + 60000, the file is served for one minute.
                if (entry.validUntil >= System.currentTimeMillis()) {
                    try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
                        // The array is sized to the file length reported at this moment.
                        bytes = new byte[(int) file.length()];
                        bis.read(bytes, 0, bytes.length);
                        // Put back into RAM with the stored expiry, so the next call is answered
                        // from memory.
                        this.ramCache.put(path, new RAMCache.RAMObject(bytes, bytes.length,
                                        entry.validUntil));
                        L.d("Returning byte array from internal memory cache.");
                        return bytes;
                    } catch (FileNotFoundException e) {
                        // Read errors on internal storage are not final; the external copy is
                        // tried next.
                        L.w("Unable to read from file \"%s\". Error: %s", path, e.toString());
                        // Keep on trying to get file from external memory
                    } catch (IOException e) {
                        L.w("Unable to read from file \"%s\". Error: %s", path, e.toString());
                        // Keep on trying to get file from external memory
                    }
                } else {
                    // Expired an needs to be deleted
                    deleteEntry(entry);
                    // An expired file is removed together with its row, and the external path is
                    // still checked afterwards.
                    file.delete();
                }
            } else {
                // No file was found but database entry still exists - remove
                deleteEntry(entry);
            }
        }

        // Try to read file from external memory
        try {
            // The external lookup reuses the same entry object for the second row query.
            path = context.getExternalFilesDir(null) + "/" + URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            L.w("Unable to encode file name. Error: %s", e.toString());
            return null;
        }
        if (loadEntry(entry, "filePath = '" + path + "'")) {
            File file = new File(path);
            if (file.exists()) {
                // Same validity test as for internal memory.
                if (entry.validUntil >= System.currentTimeMillis()) {
                    try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
                        bytes = new byte[(int) file.length()];
                        bis.read(bytes, 0, bytes.length);
                        this.ramCache.put(path, new RAMCache.RAMObject(bytes, bytes.length,
                                entry.validUntil));
                        L.d("Returning byte array from external memory cache.");
                        return bytes;
                    } catch (FileNotFoundException e) {
                        L.w("Unable to read from file \"%s\". Error: %s", path, e.toString());
                        // Errors reading the external copy end the search, since no later location
                        // exists.
                        return null;
                    } catch (IOException e) {
                        L.w("Unable to read from file \"%s\". Error: %s", path, e.toString());
                        return null;
                    }
                } else {
                    // Expired an needs to be deleted
                    deleteEntry(entry);
                    // The expired external file and its row are both removed.
                    file.delete();
                }
            } else {
                // No file was found but database entry still exists - remove
                deleteEntry(entry);
            }
        }

        // Null means no location held a valid, unexpired copy.
        return null;
    }


    /**
     * Loads file into byte array. Use wisely if loading lots of data - may lead to "Out
     * of memory" exceptions.
     * @param path     Path to file.
     * @return byte[]  File represented in byte array. null if operation doesn't succeeds.
     */
    public byte[] loadFile(String path) {
        File file = new File(path);
        // A missing path yields null before any buffer is allocated.
        if (!file.exists()) {
            L.w("File with name \"%s\" doesn't exist.", file);
            return null;
        }

        // The whole file is loaded into a single array sized by File.length.
        byte[] data = new byte[(int) file.length()];
        try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file))) {
            buf.read(data, 0, data.length);
        } catch (IOException e) {
            L.w("Unable to load file \"%s\" into string. Error: %s.", path, e.toString());
            // Any I/O error returns null rather than the array.
            return null;
        }

        return data;
    }

    /**
     * Loads file into string. Use wisely if loading lots of data - may lead to "Out
     * of memory" exceptions.
     * @param path   Path to file.
     * @return       File represented in string. null if operation doesn't succeeds.
     */
    public String loadFileToString(String path) {
        File file = new File(path);
        if (!file.exists()) {
            L.w("File with name \"%s\" doesn't exist.", file);
            return null;
        }

        StringBuilder text = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                // readLine strips line terminators and a newline is appended after each line, so
                // "a\r\nb" comes back as "a\nb\n", ending with a newline for any non-empty file.
                text.append(line).append('\n');
            }
            return text.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            // Running out of memory is caught and reported with the length reached; the method
            // then returns null.
            L.w("Out of memory. Text length: %d.", text.length());
            e.printStackTrace();
        }

        // Null covers a missing file, an I/O error or an out-of-memory error.
        return null;
    }

    /**
     * Saves file to directory.
     * @param buffer            Byte array.
     * @param path              Path to new file (including file name).
     * @return                  True if file was successfully saved.
     */
    public boolean saveToFile(byte[] buffer, String path) {
        File file = new File(path);

        if (file.exists()) {
            // Any existing file at the path is removed before writing.
            file.delete();
        }
        // Missing parent directories are created so the new file can be made.
        file.getParentFile().mkdirs();

        try {
            file.createNewFile();
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                bos.write(buffer);
            }
            // true is returned only after the stream has been flushed and closed by
            // try-with-resources.
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Deletes file or folder.
     * @param path              Path to file / folder.
     * @return                  True if file was successfully removed.
     */
    public boolean deleteFile(String path) {
        File file = new File(path);

        if (!file.exists()) {
            // A path that does not exist reports false, not success.
            return false;
        }

        if (file.isFile()) {
            file.delete();
        } else {
            // Directories are emptied recursively by deleteFolder, since a non-empty directory
            // cannot be deleted directly.
            this.deleteFolder(path);
        }

        // Success is judged by whether the path is gone, not by the delete calls' own results.
        if (file.exists()) {
            return false;
        }

        return true;
    }

    /**
     * Helper method for {@link MemoryManager#deleteFile(String)}.
     * @param path Path to folder.
     */
    private void deleteFolder(String path) {
        File folder = new File(path);
        File[] files = folder.listFiles();
        if (files != null) { // null if not a directory or on I/O error
            for (File f : files) {
                if (f.isDirectory()) {
                    // Depth-first: subdirectories are emptied before their parent, so the parent
                    // is empty when its turn comes.
                    deleteFolder(f.toString());
                } else {
                    f.delete();
                }
            }
        }
        // The folder itself is deleted last, after all of its children.
        folder.delete();

    }

    /**
     * Copies file.
     * @param sourcePath            Source path.
     * @param destinationPath       Destination path.
     * @return                      True if operation succeeded.
     */
    public boolean copyFile(String sourcePath, String destinationPath) {
        try (InputStream in = new FileInputStream(new File(sourcePath));
                OutputStream out = new FileOutputStream(new File(destinationPath))) {

            // Copies in 1024-byte chunks, so memory use stays constant however large the file is.
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, ending the loop; the destination was created or
            // truncated when opened.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            // Both streams are closed by try-with-resources before true reaches the caller.
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns file size.
     * @param path Path to file.
     * @return Size in bytes.
     */
    public long getFileSize(String path) {
        File file = new File(path);
        // File.length gives 0 for a missing path, so 0 does not distinguish an empty file from an
        // absent one.
        return file.length();
    }

    /**
     * Checks if file exists.
     * @param path  Path to file.
     * @return      True if file exists, false otherwise.
     */
    public boolean fileExists(String path) {
        return new File(path).exists();
    }

    /**
     * Returns MD5 hash of the file as hex string or null on failure.
     */
    public String fileHash(String path) {

        File file = new File(path);
        if (!file.exists()) {
            return null;
        }

        try {
            // MD5 is requested by name; if it is unavailable, the method returns null.
            MessageDigest md = MessageDigest.getInstance("MD5");

            // Closed together with the DigestInputStream that wraps it.
            InputStream is = new FileInputStream(file);
            try (DigestInputStream dis = new DigestInputStream(is, md)) {
                // Reading through the stream feeds the digest
                byte[] buffer = new byte[8192];
                // The loop body is empty because each read has already updated the digest.
                while (dis.read(buffer) != -1) {
                }
            }
            // Computed after the stream is closed, once every byte has passed through.
            byte[] digest = md.digest();

            // Hex conversion is left to Cryptography.bytesToHex, whereas getFileChecksum builds
            // its own zero-padded string.
            return Cryptography.bytesToHex(digest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Clears cached files that reached the expiration time.
     */
    public void clearCacheFiles() {
        // Passes a null where clause to read the stored SQLFileEntry rows; the null check guards
        // against a null result.
        ArrayList<SQLFileEntry> cacheItems = this.loadEntries(new SQLFileEntry(), null);
        if (cacheItems != null) {
            long time = System.currentTimeMillis();
            for (SQLFileEntry e : cacheItems) {
                // Rows without a path cannot point at a file and are dropped.
                if (e.filePath == null) {
                    deleteEntry(e);
                    continue;
                }
                // A row is expired when validUntil is at or before now, the complement of the >=
                // test in loadFromCacheFile except at the exact millisecond, where both hold.
                if (e.validUntil <= time) {
                    if (!this.deleteFile(e.filePath)) {
                        L.w("Unable to delete file: %s.", e.filePath);
                    }
                    // The row is removed even if the file could not be deleted, so that file is no
                    // longer tracked.
                    this.deleteEntry(e);
                }
            }
        }
    }

    /**
     * Clears old files from cache folders.
     * @param time     Files with older date will be deleted from cache T milliseconds from the current time.
     */
    public void clearCacheFiles(long time) {
        // Converts an age into a cutoff; e.g. with 86400000 passed, anything last modified more
        // than a day ago is deleted.
        time = System.currentTimeMillis() - time;
        L.d("Cleaning internal memory.");
        // Works on modification times across the whole internal and external files directories,
        // not only on cache files, and leaves database rows in place; loadFromCacheFile later
        // drops rows whose file is gone.
        deleteFile(context.getFilesDir(), time);
        L.d("Cleaning external memory.");
        deleteFile(context.getExternalFilesDir(null), time);
    }

    /**
     * Helper method for {@link MemoryManager#clearCacheFiles(long)}.
     * @param file     File or directory.
     * @param time     Time limit.
     */
    private void deleteFile(File file, long time) {
        // Without external storage its folder is null, and there is nothing to clean.
        if (file == null) {
            return;
        }
        // Plain files are deleted when last modified before the cutoff.
        if (!file.isDirectory()) {
            if (file.lastModified() < time) {
                L.d("Deleting file \"%s\".", file.getName());
                file.delete();
            }
            return;
        }
        // Children are handled first, so a directory can become empty before its own check.
        for (String name : file.list()) {
            deleteFile(new File(file, name), time);
        }
        // A directory is removed only if it is now empty and its own modification time is before
        // the cutoff.
        if (file.list().length == 0 && file.lastModified() < time) {
            L.d("Deleting directory \"%s\".", file.getName());
            file.delete();
        }
    }

    /**
     * Returns MD5 checksum of the file as 32 character hex string or null on failure.
     */
    public String getFileChecksum(String path) {
        File file = new File(path);
        String output = "";
        if (!file.exists()) {
            L.w("File %s doesn't exist.", path);
            return null;
        }

        // Declared outside the try so the finally block can close it.
        InputStream is = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            is = new FileInputStream(file);

            byte[] buffer = new byte[8192];
            int read;
            // Only the bytes actually read are fed to the digest; read returns -1 at the end.
            while ((read = is.read(buffer)) > 0)
            {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            // Signum 1 makes the 16 digest bytes a positive number, so the hex string has no minus
            // sign.
            BigInteger bigInt = new BigInteger(1, md5sum);
            output = bigInt.toString(16);
            // toString(16) drops leading zeros, so "%32s" left-pads with spaces that are then
            // turned into zeros; e.g. a digest starting with byte 0x0a gives 31 digits that become
            // "0a...".
            output = String.format("%32s", output).replace(' ', '0');
        }
        catch (IOException e) {
            L.w("Unable to process file for MD5. Error: %s.", e.toString());
            return null;
        }
        catch (NoSuchAlgorithmException e) {
            L.w("Exception while getting digest. Error: %s.", e.toString());
            return null;
        }
        finally {
            // The stream is closed on every path, including failures.
            try {
                if (is != null) {
                    is.close();
                }
            }
            catch (IOException e) {
                L.w("Exception on closing MD5 input stream. Error: %s", e.toString());
            }
        }

        return output;
    }

    /**
     * Saves Bitmap to cache memory for a given time.
     * @param name Reference to bitmap. If user does need it he can request using this name.
     * @param bitmap Bitmap to be saved in cache.
     * @param validUntil Time of validity (milliseconds). Cache can be else used to speed up
     *                   file operation.
     * @see LruCache#put(K, V)
     */
    public void saveBitmapToCache(String name, Bitmap bitmap, long validUntil) {
        if (name == null) {
            L.w("No name specified for method setBitmap().");
            return;
        }

        if (bitmap == null) {
            L.w("No Bitmap specified for name \"%s\".", name);
            return;
        }

        // Bitmaps are held only in RAM, never on disk; their cache weight is rowBytes times
        // height, so 400 rows of 1600 bytes count as 640,000 bytes toward the limit.
        this.ramCache.put(name, new RAMCache.RAMObject(bitmap, bitmap.getRowBytes() * bitmap.getHeight(), validUntil));
    }

    /**
     * Returns Bitmap cached in memory.
     * @param name  Reference to bitmap.
     * @return Returns Bitmap. Can return null if current Bitmap is not in RAM cache (has been
     * deleted).
     */
    public Bitmap loadBitmapFromCache(String name) {
        if (name == null) {
            L.w("No name specified for method getBytes().");
            return null;
        }

        // Try to read bitmap from RAM cache
        RAMCache.RAMObject obj = this.ramCache.get(name, Bitmap.class);
        // RAMCache.get returns only objects whose class is exactly Bitmap and that have not
        // expired; anything else, including evicted entries, gives null.
        if (obj != null && obj.object != null) {
            Bitmap bitmapFromRam = (Bitmap) obj.object;
            L.d("Returning Bitmap from RAM cache.");
            return bitmapFromRam;
        }
        return null;
    }

    /**
     * The lifecycle callbacks other than onDestroy do nothing here.
     */
    @Override
    public void onResume() {}

    @Override
    public void onPause() {}

    @Override
    public void onStop() {}

    @Override
    public void onDestroy() {
        // Deletes expired files and their rows before the RAM cache is emptied.
        this.clearCacheFiles();
        // Empties the RAM cache for bitmaps and byte arrays alike.
        this.ramCache.clear();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {}
}
