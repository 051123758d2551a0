/*
 * Keeps a local SQLite store of shared photos, categories, removal records, pending uploads and
 * Global settings such as the last update and local author. The store is seeded by copying a
 * database file bundled in the assets. updateDatabaseIfNeeded compares the DBVersion kept in
 * Global with a number read from a version asset, then either copies the asset fresh or merges old
 * rows into a new copy and swaps the files. It finally opens the `database` field, which every
 * query and update method reads, so it has to run before them. Boolean columns hold 0/1 integers,
 * and most public methods synchronize on the instance.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.mobile.bizo.common.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Extends SQLiteOpenHelper, but the schema comes from the copied asset; the helper is used only
 * for directory setup, connection configuration and close.
 */
public class UsersContentDatabase extends SQLiteOpenHelper {

	/**
	 * The bundled asset and the on-device file share this name, so the asset is opened with the
	 * same constant.
	 */
	private static final String DATABASE_NAME = "photos.db";
	/**
	 * Static, so each constructor call overwrites these paths for all instances; both resolve
	 * inside the context's database directory.
	 */
	private static String databasePath;
	private static String tempDatabasePath;
	/**
	 * Copy chunk size of 10 KiB (10 * 1024 = 10240 bytes).
	 */
	private static final int BUFFER_SIZE = 10 * 1024;

	private final Context context;

	/**
	 * The connection used by the query methods; it is opened by ensureDatabaseOpen and kept apart
	 * from the helper's own connections.
	 */
	private SQLiteDatabase database;

	public UsersContentDatabase(Context paramContext) {
		super(paramContext, DATABASE_NAME, null, 1);
		context = paramContext;
		databasePath = getDatabasePath(paramContext);
		tempDatabasePath = getTempDatabasePath(paramContext);
	}

	/**
	 * Reuses an already open connection through the short-circuit; otherwise it opens databasePath
	 * read-write. A failed open shows up as an exception from openDatabase.
	 */
	private boolean ensureDatabaseOpen() {
		return isOpen() || (database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE)) != null;
	}

	/**
	 * The target is deleted first so the rename can move the temp file into its place; both paths
	 * sit in the same database directory.
	 */
	private void replaceDatabaseFile(String targetPath, String sourcePath) {
		new File(targetPath).delete();
		new File(sourcePath).renameTo(new File(targetPath));
	}

	// @formatter:off
	/*
	 *  0 Id 
	 *  1 AuthorHash 
	 *  2 Name 
	 *  3 CategoryId 
	 *  4 LikesCount 
	 *  5 Important 
	 *  6 PublishDatetime 
	 *  7 Blocked 
	 *  8 Reported 
	 *  9 ReportIssue
	 * 10 ReportSended 
	 * 11 Liked 
	 * 12 LikeSended 
	 * 13 Deleted
	 * 
	 * 0 Id 
	 * 1 Name 
	 */
	// @formatter:on

	private void copyDatabaseFromAssets(String targetPath) throws IOException {

		// Opening through the helper first makes sure the database directory and file exist before
		// FileOutputStream writes to the target path.
		getReadableDatabase();
		InputStream localInputStream = null;
		OutputStream localOutputStream = null;
		try {
			localInputStream = context.getAssets().open(DATABASE_NAME);
			localOutputStream = new FileOutputStream(targetPath);
			byte[] buffer = new byte[BUFFER_SIZE];

			// read returns -1 at end of stream; a 0-byte read also ends the loop.
			while (true) {
				int read = localInputStream.read(buffer);
				if (read <= 0) {
					break;
				}
				localOutputStream.write(buffer, 0, read);
			}
			// Flushed before the streams are closed in the finally block.
			localOutputStream.flush();

		} finally {

			// Close errors are swallowed so that any IOException from the copy itself is the one
			// that propagates.
			if (localInputStream != null) {
				try {
					localInputStream.close();
				} catch (IOException ignored) {
				}
			}
			if (localOutputStream != null)
				try {
					localOutputStream.close();
				} catch (IOException ignored) {
				}
		}
	}

	/**
	 * Used for statements that may legitimately fail, such as adding a column that already exists;
	 * the SQLException is logged and not rethrown.
	 */
	private void execSQLSafely(SQLiteDatabase paramSQLiteDatabase, String sql) {
		try {
			paramSQLiteDatabase.execSQL(sql);
		} catch (SQLException e) {
			Log.i("execSQLSafely", "Exception: " + e);
		}
	}

	public static String getDatabasePath(Context paramContext) {
		return paramContext.getDatabasePath(DATABASE_NAME).getAbsolutePath();
	}

	private static String getTempDatabasePath(Context paramContext) {
		// The temp file sits beside photos.db, which keeps the later rename inside one directory.
		return paramContext.getDatabasePath("photos_temp.db").getAbsolutePath();
	}

	// Returns null when the version asset is missing or unreadable
	private Integer readAssetVersion() {
		Integer assetVersion = null;
		BufferedReader localBufferedReader = null;
		try {
			localBufferedReader = new BufferedReader(new InputStreamReader(context.getAssets().open("photosVersion")));
			// Only the first line is parsed; for an asset holding "5" this gives 5. An empty asset
			// makes readLine return null, parseInt throws, and the catch leaves the result null.
			assetVersion = Integer.valueOf(Integer.parseInt(localBufferedReader.readLine()));
		} catch (Exception localException) {
		} finally {
			if (localBufferedReader != null) {
				try {
					localBufferedReader.close();
				} catch (IOException localIOException) {
				}
			}
		}
		return assetVersion;
	}

	/**
	 * Returns null when the file does not exist, cannot be opened, or the Global query fails with
	 * an SQLiteException; updateDatabaseIfNeeded treats null as having no usable database and
	 * copies the asset over it.
	 */
	private Integer readOldDbVersion() {
		if (!context.getDatabasePath(DATABASE_NAME).exists())
			return null;
		Integer oldVersion = null;
		SQLiteDatabase oldDatabase;
		try {
			// Opened as a separate connection and closed in finally, so it is not left open when
			// the file is overwritten or replaced afterwards.
			oldDatabase = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
		} catch (SQLiteException ignored) {
			return null;
		}
		Cursor localCursor = null;
		try {
			localCursor = oldDatabase.rawQuery("SELECT * FROM Global", null);
			localCursor.moveToFirst();
			// Reads DBVersion from the first Global row.
			oldVersion = Integer.valueOf(localCursor.getInt(localCursor.getColumnIndex("DBVersion")));
		} catch (SQLiteException e) {
			Log.e("UsersContentDB", "old version exc", e);
		} finally {

			if (localCursor != null) {
				localCursor.close();
			}
			oldDatabase.close();
		}
		return oldVersion;
	}

	/**
	 * newPath holds a fresh asset copy; oldPath's rows are merged into it, and afterwards the
	 * caller moves newPath over oldPath.
	 */
	private void migrateOldData(String oldPath, String newPath) throws IOException {

		SQLiteDatabase newDatabase = SQLiteDatabase.openDatabase(newPath, null, SQLiteDatabase.OPEN_READWRITE);
		// ATTACH exposes the old file's tables as oldDB.Photos, oldDB.Global and so on inside the
		// new connection.
		newDatabase.execSQL("ATTACH '" + oldPath + "' AS oldDB");

		// Older files may lack ReportIssue; adding it with default 0 lets the column list below
		// name it. If it already exists, the error is logged and skipped.
		execSQLSafely(newDatabase, "ALTER TABLE oldDB.Photos ADD COLUMN ReportIssue integer NOT NULL DEFAULT 0");

		// OR REPLACE lets an old row overwrite an asset row that conflicts on a unique key, so
		// local like and report state carries into the new copy.
		newDatabase.execSQL("INSERT OR REPLACE INTO Photos(" +
		// @formatter:off
				"Id, " +
				"AuthorHash, " +
				"Name, " +
				"CategoryId, " +
				"LikesCount, " +
				"Important, " +
				"PublishDatetime, " +
				"Blocked, " +
				"Reported, " +
				"ReportIssue, " +
				"ReportSended, " +
				"Liked, " +
				"LikeSended, " +
				"Deleted" +
				") SELECT " + 
				"Id, " +
				"AuthorHash, " +
				"Name, " +
				"CategoryId, " +
				"LikesCount, " +
				"Important, " +
				"PublishDatetime, " +
				"Blocked, " +
				"Reported, " +
				"ReportIssue, " +
				"ReportSended, " +
				"Liked, " +
				"LikeSended, " +
				"Deleted" +
				" FROM oldDB.Photos");
				// @formatter:on

		newDatabase.execSQL("INSERT OR REPLACE INTO Categories(Id, Name) SELECT " + "Id, " + "Name" + " FROM oldDB.Categories");
		// Removal records and pending uploads are carried over the same way so that unsent work
		// survives the swap.
		newDatabase.execSQL("INSERT OR REPLACE INTO Remove(Id, Author, Deleted) SELECT " + "Id, Author, Deleted" + " FROM oldDB.Remove");
		newDatabase.execSQL("INSERT OR REPLACE INTO Upload(Author, Name, CategoryId, LocalPath, Accepted, Uploaded) SELECT " + "Author, Name, CategoryId, LocalPath, Accepted, Uploaded"
				+ " FROM oldDB.Upload");

		// Only LastUpdate and LocalAuthor are copied from the old Global; DBVersion is left to
		// writeDbVersion, which updateDatabaseIfNeeded calls after the swap.
		newDatabase.execSQL("UPDATE Global SET LastUpdate=(SELECT LastUpdate FROM oldDB.Global)");
		newDatabase.execSQL("UPDATE Global SET LocalAuthor=(SELECT LocalAuthor FROM oldDB.Global)");
		// Detached before close so the old file is no longer attached when replaceDatabaseFile
		// deletes it.
		newDatabase.execSQL("DETACH oldDB");
		newDatabase.close();
	}

	private void writeDbVersion(SQLiteDatabase paramSQLiteDatabase, Integer version) {
		// The version is concatenated as text and updates every Global row.
		paramSQLiteDatabase.execSQL("UPDATE Global SET DBVersion=" + version);
	}

	/**
	 * Builds the list by stepping the cursor getCount times from the first row, so an empty result
	 * gives an empty list.
	 */
	public synchronized List<UploadRecord> getPendingUploads() {
		Cursor localCursor = database.rawQuery("SELECT * FROM Upload WHERE Uploaded=?", new String[] { String.valueOf(0) });
		ArrayList<UploadRecord> localArrayList = new ArrayList<UploadRecord>(localCursor.getCount());
		localCursor.moveToFirst();
		int i = 0;
		while (true) {
			int rowCount = localCursor.getCount();
			if (i >= rowCount)
				break;
			String author = localCursor.getString(localCursor.getColumnIndex("Author"));
			String name = localCursor.getString(localCursor.getColumnIndex("Name"));
			int categoryId = localCursor.getInt(localCursor.getColumnIndex("CategoryId"));
			String localPath = localCursor.getString(localCursor.getColumnIndex("LocalPath"));
			// Any value above 0 counts as true.
			boolean accepted = localCursor.getInt(localCursor.getColumnIndex("Accepted")) > 0;
			boolean uploaded = localCursor.getInt(localCursor.getColumnIndex("Uploaded")) > 0;
			UploadRecord localUploadRecord = new UploadRecord(author, name, categoryId, localPath, accepted, uploaded);
			localArrayList.add(localUploadRecord);
			localCursor.moveToNext();
			++i;
		}
		localCursor.close();
		return localArrayList;
	}

	/**
	 * Photos liked locally whose like has not yet been sent; a null list argument makes
	 * queryPhotos create a new list.
	 */
	public synchronized List<UsersContentPhoto> getLikesNotSent() {
		return queryPhotos("SELECT * FROM Photos WHERE Liked=? AND LikeSended=?", new String[] { String.valueOf(1),
				String.valueOf(0) }, null);
	}

	public synchronized List<UsersContentPhoto> getReportsNotSent() {
		return queryPhotos("SELECT * FROM Photos WHERE Reported=? AND ReportSended=?", new String[] {
				String.valueOf(1), String.valueOf(0) }, null);
	}

	/**
	 * Increments in place in SQL; an Id with no row changes nothing.
	 */
	public synchronized void incrementLikesCount(int photoId) {
		database.execSQL("UPDATE Photos SET LikesCount=LikesCount+1 WHERE Id=?", new String[] { String
				.valueOf(photoId) });
	}

	/**
	 * Each category is upserted on its own, without a transaction; if the list repeats an Id, the
	 * last entry's name is the one kept.
	 */
	public synchronized void saveCategories(List<Category> categories) {
		for (Category category : categories) {
			database.execSQL("INSERT OR REPLACE INTO Categories (Id, Name) VALUES (?,?)", new String[] {
					String.valueOf(category.getId()), category.getName() });
		}
	}

	/**
	 * All rows are written in one non-exclusive transaction. If any execSQL throws, endTransaction
	 * runs without setTransactionSuccessful and the whole batch rolls back, so true is returned
	 * only after every row succeeds.
	 */
	public synchronized boolean savePhotos(List<UsersContentPhoto> photos) {
		database.beginTransactionNonExclusive();
		try {
			Iterator<UsersContentPhoto> localIterator = photos.iterator();
			while (localIterator.hasNext()) {
				UsersContentPhoto localUsersContentPhoto = localIterator.next();

				String photoId = String.valueOf(localUsersContentPhoto.getId());

				// Local report/like state is preserved from the existing row
				String sql = "INSERT OR REPLACE INTO Photos (Id, AuthorHash, Name, CategoryId, LikesCount, Important, PublishDatetime, Blocked, Reported, ReportIssue, ReportSended, Liked, LikeSended, Deleted) VALUES "
						+ "(?,?,?,?,?,?,?,?,(SELECT Reported FROM Photos WHERE Id=?),(SELECT ReportIssue FROM Photos WHERE Id=?),(SELECT ReportSended FROM Photos WHERE Id=?),(SELECT Liked FROM Photos WHERE Id=?),(SELECT LikeSended FROM Photos WHERE Id=?),?)";

				// Fourteen arguments match the fourteen placeholders; indexes 8 to 12 feed the
				// subqueries, and for an Id not yet in Photos those subqueries yield NULL.
				// Example: if photo 42 already has Liked=1, re-saving it keeps Liked=1 while
				// LikesCount takes the incoming value.
				String[] args = new String[14];
				args[0] = photoId;
				args[1] = localUsersContentPhoto.getAuthorHash();
				args[2] = localUsersContentPhoto.getName();
				args[3] = String.valueOf(localUsersContentPhoto.getCategoryId());
				args[4] = String.valueOf(localUsersContentPhoto.getLikesCount());
				args[5] = String
						.valueOf(localUsersContentPhoto.isImportant() ? 1 : 0);
				args[6] = localUsersContentPhoto.getPublishDatetime();
				args[7] = String.valueOf(localUsersContentPhoto.isBlocked() ? 1 : 0);
				args[8] = photoId;
				args[9] = photoId;
				args[10] = photoId;
				args[11] = photoId;
				args[12] = photoId;
				args[13] = String.valueOf(localUsersContentPhoto.isDeleted() ? 1 : 0);

				database.execSQL(sql, args);

			}

			database.setTransactionSuccessful();
			return true;
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * New removal records start with Deleted=0, so getRemoved returns them until setRemovedDeleted
	 * marks them.
	 */
	public synchronized void addRemoved(UsersContentKey paramKey) {
		database.execSQL("INSERT INTO Remove (Id, Author, Deleted) VALUES (?,?,?)", new String[] {
				String.valueOf(paramKey.getId()), paramKey.getAuthor(), String.valueOf(0) });
	}

	/**
	 * Maps the record onto the Upload columns: userKey to Author, fileHash to Name, URI string to
	 * LocalPath and shared to Accepted. Uploaded starts at 0, so the row appears in
	 * getPendingUploads until setUploadedByName sets it.
	 */
	public synchronized void addUpload(UploadRecord paramUploadRecord) {
		String author = paramUploadRecord.getUserKey();
		String name = paramUploadRecord.getFileHash();
		String categoryId = String.valueOf(paramUploadRecord.getCategoryId());
		String localPath = paramUploadRecord.getUriString();

		String accepted;
		if (paramUploadRecord.isShared())
			accepted = String.valueOf(1);
		else
			accepted = String.valueOf(0);
		database
				.execSQL(
						"INSERT INTO Upload (Author, Name, CategoryId, LocalPath, Accepted, Uploaded) VALUES (?,?,?,?,?, ?)",
						new String[] { author, name, categoryId, localPath, accepted, String.valueOf(0) });
	}

	/**
	 * Checks only the connection held in `database`, not the helper's connections.
	 */
	public boolean isOpen() {
		return (database != null) && (database.isOpen());
	}

	/**
	 * Goes through getFlag, so an unknown Id throws SQLiteException rather than returning false.
	 */
	public synchronized boolean isDeleted(int photoId) {
		return getFlag("Deleted", photoId);
	}

	/**
	 * True when at least one Remove row carries this Id.
	 */
	public synchronized boolean isRemoved(int photoId) {
		return database.rawQuery("SELECT * FROM Remove WHERE Id=?", new String[] { String
				.valueOf(photoId) })
				.moveToFirst();
	}

	public synchronized boolean hasPhoto(String name, String authorHash) {
		return database.rawQuery("SELECT * FROM Photos WHERE Name=? AND AuthorHash=?", new String[] {
				name, authorHash }).moveToFirst();
	}

	public synchronized boolean isLikeSended(int photoId) {
		return getFlag("LikeSended", photoId);
	}

	public synchronized boolean isLiked(int photoId) {
		return getFlag("Liked", photoId);
	}

	/**
	 * The column name is concatenated into the SQL, so callers pass only the fixed column names
	 * used in this class. Only a stored 1 counts as true here, whereas readPhoto accepts any value
	 * above 0: a stored 2 reads false here and true there.
	 */
	protected boolean getFlag(String column, int photoId) throws SQLiteException {
		String sql = "SELECT " + column + " FROM Photos WHERE Id=?";

		String[] args = new String[1];
		args[0] = String.valueOf(photoId);

		Cursor localCursor = database.rawQuery(sql, args);

		boolean found = localCursor.moveToFirst();

		boolean flag = false;
		if (!found)
			throw new SQLiteException("Is " + column + " enabled: Id=" + photoId + " not found in db");
		int value = localCursor.getInt(localCursor.getColumnIndex(column));

		if (value == 1)
			flag = true;
		localCursor.close();
		return flag;
	}

	public synchronized boolean isReportSended(int photoId) {
		return getFlag("ReportSended", photoId);
	}

	public synchronized boolean isReported(int photoId) {
		return getFlag("Reported", photoId);
	}

	/**
	 * Matches a Name under any Author; hasUploadByAuthor narrows it to one author.
	 */
	public synchronized boolean hasUpload(String name) {
		return database.rawQuery("SELECT * FROM Upload WHERE Name=?", new String[] { name }).moveToFirst();
	}

	public synchronized boolean hasUploadByAuthor(String name, String author) {
		return database.rawQuery("SELECT * FROM Upload WHERE Name=? AND Author=?", new String[] {
				name, author }).moveToFirst();
	}

	/**
	 * Example: stored 3 and asset 5 leads to merging and then writing 5. Stored 5 and asset 5, or
	 * an unreadable version asset, keeps the file as is and only opens it. No stored version
	 * copies the asset straight over the file.
	 */
	public synchronized void updateDatabaseIfNeeded() throws IOException {
		boolean migrated = false;
		Integer oldVersion = readOldDbVersion();
		Integer assetVersion = readAssetVersion();

		if (oldVersion == null) {
			// readOldDbVersion has already closed its connection, so nothing holds the file while
			// it is overwritten.
			copyDatabaseFromAssets(databasePath);
			migrated = true;
		} else if ((assetVersion != null) && (assetVersion > oldVersion)) {
			// The asset goes to the temp path first so the old file stays readable for
			// migrateOldData.
			copyDatabaseFromAssets(tempDatabasePath);
			migrateOldData(databasePath, tempDatabasePath);
			replaceDatabaseFile(databasePath, tempDatabasePath);
			migrated = true;
		}

		// Opened only after any copy or swap, so the connection points at the file now at
		// databasePath.
		ensureDatabaseOpen();
		if (migrated) {
			// Overwrites the DBVersion that came inside the asset with the number from the version
			// asset; this runs only when a copy happened.
			writeDbVersion(database, assetVersion);
		}
	}

	/**
	 * Setting 1 drops the record from getRemoved; 0 returns it there.
	 */
	public synchronized void setRemovedDeleted(int photoId, boolean deleted) {
		int value = deleted ? 1 : 0;
		database.execSQL("UPDATE Remove SET Deleted=? WHERE Id=?", new String[] {
				String.valueOf(value), String.valueOf(photoId) });
	}

	/**
	 * No WHERE clause, so every Global row takes the value.
	 */
	public synchronized void setLastUpdate(String lastUpdate) {
		database.execSQL("UPDATE Global SET LastUpdate=?", new String[] { lastUpdate });
	}

	public synchronized void setLocalAuthor(String localAuthor) {
		database.execSQL("UPDATE Global SET LocalAuthor=?", new String[] { localAuthor });
	}

	public synchronized void setDeleted(int photoId, boolean deleted) {
		setFlag("Deleted", photoId, deleted);
	}

	public synchronized void setLikeSended(int photoId, boolean likeSended) {
		setFlag("LikeSended", photoId, likeSended);
	}

	/**
	 * Returns every category in whatever order SQLite yields them.
	 */
	public synchronized List<Category> getCategories() {
		Cursor localCursor = database.rawQuery("SELECT * FROM Categories", null);
		ArrayList<Category> localArrayList = new ArrayList<Category>(localCursor.getCount());
		localCursor.moveToFirst();

		for (int i = 0; i < localCursor.getCount(); i++) {
			int id = localCursor.getInt(localCursor.getColumnIndex("Id"));
			String name = localCursor.getString(localCursor.getColumnIndex("Name"));
			Category localCategory = new Category(id, name);
			localArrayList.add(localCategory);
			localCursor.moveToNext();
		}

		localCursor.close();
		return localArrayList;
	}

	public synchronized void setLiked(int photoId, boolean liked) {
		setFlag("Liked", photoId, liked);
	}

	/**
	 * Closes this class's own connection first, then lets the helper close any connection it
	 * opened through getReadableDatabase.
	 */
	@Override
	public synchronized void close() {
		if (isOpen())
			database.close();
		super.close();
	}

	/**
	 * An Id with no row changes nothing, unlike getFlag, which throws for a missing Id.
	 */
	protected void setFlag(String column, int photoId, boolean value) throws RuntimeException {
		int intValue = value ? 1 : 0;
		database.execSQL("UPDATE Photos SET " + column + "=? WHERE Id=?", new String[] { String.valueOf(intValue),
				String.valueOf(photoId) });
	}

	/**
	 * The issue number is stored as given, with no range check.
	 */
	public synchronized void setReportIssue(int photoId, int issueId) {
		database.execSQL("UPDATE Photos SET ReportIssue=? WHERE Id=?", new String[] { String.valueOf(issueId),
				String.valueOf(photoId) });
	}

	/**
	 * Reads the first Global row and returns null when Global has no rows.
	 */
	public synchronized String getLastUpdate() {
		Cursor localCursor = database.rawQuery("SELECT LastUpdate FROM Global", null);
		String lastUpdate = null;
		if (localCursor.moveToFirst()) {
			lastUpdate = localCursor.getString(localCursor.getColumnIndex("LastUpdate"));
			localCursor.close();
		}
		return lastUpdate;

	}

	public synchronized void setReportSended(int photoId, boolean reportSended) {
		setFlag("ReportSended", photoId, reportSended);
	}

	public synchronized String getLocalAuthor() {
		Cursor localCursor = database.rawQuery("SELECT LocalAuthor FROM Global", null);
		String localAuthor = null;
		if (localCursor.moveToFirst()) {
			localAuthor = localCursor.getString(localCursor.getColumnIndex("LocalAuthor"));
			localCursor.close();
		}
		return localAuthor;
	}

	public synchronized void setReported(int photoId, boolean reported) {
		setFlag("Reported", photoId, reported);
	}

	/**
	 * Updates every Upload row with this Name, whatever its Author.
	 */
	public synchronized void setUploadedByName(String name, boolean uploaded) {
		String sql = "UPDATE Upload SET Uploaded=? WHERE Name=?";

		String[] args = new String[2];

		if (uploaded)
			args[0] = String.valueOf(1);
		else
			args[0] = String.valueOf(0);

		args[1] = name;
		database.execSQL(sql, args);

	}

	/**
	 * Null when no photo has this Id.
	 */
	public synchronized String getAuthorHash(int photoId) {
		Cursor localCursor = database.rawQuery("SELECT AuthorHash FROM Photos WHERE Id=?", new String[] { String
				.valueOf(photoId) });
		String authorHash = null;
		if (localCursor.moveToFirst()) {
			authorHash = localCursor.getString(localCursor.getColumnIndex("AuthorHash"));
		}
		return authorHash;
	}

	/**
	 * Null when no photo has this Id; otherwise the row is converted by readPhoto.
	 */
	public synchronized UsersContentPhoto getPhoto(int photoId) {
		Cursor localCursor = database.rawQuery("SELECT * FROM Photos WHERE Id=?", new String[] { String
				.valueOf(photoId) });
		UsersContentPhoto localUsersContentPhoto = null;
		if (localCursor.moveToFirst()) {
			localUsersContentPhoto = readPhoto(localCursor);
		}
		localCursor.close();
		return localUsersContentPhoto;
	}

	/**
	 * Reads the row the cursor currently points at, by column name, so the table's column order
	 * does not matter; integer flags above 0 become true.
	 */
	protected UsersContentPhoto readPhoto(Cursor cursor) {

		int id = cursor.getInt(cursor.getColumnIndex("Id"));
		String authorHash = cursor.getString(cursor.getColumnIndex("AuthorHash"));
		String name = cursor.getString(cursor.getColumnIndex("Name"));
		int categoryId = cursor.getInt(cursor.getColumnIndex("CategoryId"));
		int likesCount = cursor.getInt(cursor.getColumnIndex("LikesCount"));
		int importantValue = cursor.getInt(cursor.getColumnIndex("Important"));

		boolean important = false;
		if (importantValue > 0)
			important = true;
		String publishDatetime = cursor.getString(cursor.getColumnIndex("PublishDatetime"));
		int blockedValue = cursor.getInt(cursor.getColumnIndex("Blocked"));

		boolean blocked = false;
		if (blockedValue > 0)
			blocked = true;
		int reportedValue = cursor.getInt(cursor.getColumnIndex("Reported"));

		boolean reported = false;
		if (reportedValue > 0)
			reported = true;

		int reportIssue = cursor.getInt(cursor.getColumnIndex("ReportIssue"));

		int reportSendedValue = cursor.getInt(cursor.getColumnIndex("ReportSended"));

		boolean reportSended = false;
		if (reportSendedValue > 0)
			reportSended = true;
		int likedValue = cursor.getInt(cursor.getColumnIndex("Liked"));

		boolean liked = false;
		if (likedValue > 0)
			liked = true;

		int likeSendedValue = cursor.getInt(cursor.getColumnIndex("LikeSended"));

		boolean likeSended = false;
		if (likeSendedValue > 0)
			likeSended = true;

		int deletedValue = cursor.getInt(cursor.getColumnIndex("Deleted"));
		boolean deleted = false;
		if (deletedValue > 0)
			deleted = true;

		UsersContentPhoto localUsersContentPhoto = new UsersContentPhoto(id, authorHash, name, categoryId, likesCount, important, publishDatetime, blocked,
				reported, reportIssue, reportSended, liked, likeSended, deleted);
		return localUsersContentPhoto;

	}

	/**
	 * When photos is supplied, rows are appended to it without clearing it first, so callers
	 * that reuse a list see accumulated results.
	 */
	protected synchronized List<UsersContentPhoto> queryPhotos(String sql, String[] selectionArgs,
			List<UsersContentPhoto> photos) {
		// The loop is bounded by getCount, so an empty cursor adds nothing even though moveToFirst
		// returns false.
		Cursor localCursor = database.rawQuery(sql, selectionArgs);
		if (photos == null) {
			photos = new ArrayList<UsersContentPhoto>(localCursor.getCount());
		}
		localCursor.moveToFirst();
		for (int i = 0; i < localCursor.getCount(); i++) {
			UsersContentPhoto photo = readPhoto(localCursor);
			photos.add(photo);
			localCursor.moveToNext();
		}
		localCursor.close();
		return photos;
	}

	/**
	 * Always starts from a new, empty list, so nothing accumulates across calls.
	 */
	public synchronized List<UsersContentPhoto> getVisiblePhotos(boolean blocked, boolean deleted) {
		List<UsersContentPhoto> photos = new ArrayList<UsersContentPhoto>();
		fillVisiblePhotos(blocked, deleted, photos);
		return photos;
	}

	/**
	 * Because the filter uses <=, false keeps only rows with 0 and true admits both 0 and 1.
	 * Example: blocked=false, deleted=true gives Blocked<=0 AND Deleted<=1, which means unblocked
	 * photos whether deleted or not.
	 */
	public synchronized void fillVisiblePhotos(boolean blocked, boolean deleted,
			List<UsersContentPhoto> photos) {

		String sql = "SELECT * FROM Photos WHERE Blocked<=? AND Deleted<=?";

		String[] args = new String[2];
		if (blocked)
			args[0] = String.valueOf(1);
		else
			args[0] = String.valueOf(0);

		if (deleted)
			args[1] = String.valueOf(1);
		else
			args[1] = String.valueOf(0);

		queryPhotos(sql, args, photos);
	}

	/**
	 * Runs for each connection the helper opens; the connection opened directly in
	 * ensureDatabaseOpen is not configured here.
	 */
	@Override
	public void onConfigure(SQLiteDatabase paramSQLiteDatabase) {
		super.onConfigure(paramSQLiteDatabase);
		paramSQLiteDatabase.disableWriteAheadLogging();
	}

	/**
	 * Left empty because the tables arrive with the copied asset file.
	 */
	@Override
	public void onCreate(SQLiteDatabase paramSQLiteDatabase) {
	}

	/**
	 * The helper version stays 1; schema changes are handled by the asset version check in
	 * updateDatabaseIfNeeded.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase paramSQLiteDatabase, int oldVersion, int newVersion) {
	}

	/**
	 * Appends to the caller's list, highest LikesCount first.
	 */
	public synchronized void queryPhotosByLikes(boolean blocked, boolean deleted, Integer categoryId, int offset, int count, String authorHash,
			List<UsersContentPhoto> photos) {
		fillPhotosSorted(blocked, deleted, "LikesCount", categoryId, offset, count, authorHash, photos);
	}

	/**
	 * Appends rows ordered by PublishDatetime in descending order, as the column stores it.
	 */
	public synchronized void queryPhotosByDate(boolean blocked, boolean deleted, Integer categoryId, int offset, int count, String authorHash,
			List<UsersContentPhoto> photos) {
		fillPhotosSorted(blocked, deleted, "PublishDatetime", categoryId, offset, count, authorHash, photos);
	}

	public synchronized List<UsersContentPhoto> getPhotosByAuthor(boolean blocked, boolean deleted, String authorHash) {
		List<UsersContentPhoto> photos = new ArrayList<UsersContentPhoto>();
		fillPhotosByAuthor(blocked, deleted, authorHash, photos);
		return photos;
	}

	public synchronized void fillPhotosByAuthor(boolean blocked, boolean deleted, String authorHash, List<UsersContentPhoto> photos) {

		String sql = "SELECT * FROM Photos WHERE Blocked<=? AND Deleted<=? AND AuthorHash=?";

		String[] args = new String[3];
		if (blocked)
			args[0] = String.valueOf(1);
		else
			args[0] = String.valueOf(0);

		if (deleted)
			args[1] = String.valueOf(1);
		else
			args[1] = String.valueOf(0);

		args[2] = authorHash;

		queryPhotos(sql, args, photos);
	}

	/**
	 * Reads only the Id column, so the query must select Id; a null list is replaced by a new one,
	 * and otherwise ids are appended.
	 */
	protected synchronized List<Integer> queryPhotoIds(String sql, String[] selectionArgs, List<Integer> photoIds) {

		Cursor localCursor = database.rawQuery(sql, selectionArgs);

		if (photoIds == null)
			photoIds = new ArrayList<Integer>(localCursor.getCount());

		localCursor.moveToFirst();

		for (int i = 0; i < localCursor.getCount(); i++) {

			int id = localCursor.getInt(localCursor.getColumnIndex("Id"));
			photoIds.add(Integer.valueOf(id));
			localCursor.moveToNext();
		}

		localCursor.close();
		return photoIds;
	}

	/**
	 * Arguments are added in the same order as their placeholders: blocked, deleted, then optional
	 * category, author, offset and count. LIMIT is added only when both offset and count are
	 * non-null. Example: categoryId=4, no author, offset 20, count 10 gives "... AND CategoryId=?
	 * ORDER BY LikesCount DESC LIMIT ?, ?" with args [b, d, "4", "20", "10"].
	 */
	protected synchronized List<Integer> queryFilteredPhotoIds(boolean blocked, boolean deleted, String sortColumn, Integer categoryId, String authorHash, Integer offset,
			Integer count, List<Integer> photos) {

		ArrayList<String> args = new ArrayList<String>();
		args.add(String.valueOf(blocked ? 1 : 0));
		args.add(String.valueOf(deleted ? 1 : 0));

		String categoryClause = "";
		if (categoryId != null) {
			categoryClause = "AND CategoryId=? ";
			args.add(String.valueOf(categoryId));
		}

		String authorClause = "";
		if (authorHash != null) {
			authorClause = "AND AuthorHash=? ";
			args.add(authorHash);
		}

		String limitClause = "";
		if (offset != null && count != null) {
			limitClause = " LIMIT ?, ?";
			args.add(String.valueOf(offset));
			args.add(String.valueOf(count));
		}

		// Each optional clause ends with a space and limitClause starts with one, so the pieces
		// join into valid SQL. sortColumn is concatenated, so callers pass fixed column names.
		String query = "SELECT Id FROM Photos WHERE Blocked<=? AND Deleted<=? " + categoryClause + authorClause + "ORDER BY " + sortColumn + " DESC" + limitClause;
		int size = args.size();
		String[] params = args.toArray(new String[size]);

		return queryPhotoIds(query, params, photos);
	}

	public synchronized List<Integer> getPhotoIdsByLikes(boolean blocked, boolean deleted, Integer categoryId, String authorHash, Integer offset, Integer count,
			List<Integer> photos) {
		return queryFilteredPhotoIds(blocked, deleted, "LikesCount", categoryId, authorHash, offset, count, photos);
	}

	public synchronized List<Integer> getPhotoIdsByDate(boolean blocked, boolean deleted, Integer categoryId, String authorHash, Integer offset, Integer count,
			List<Integer> photos) {
		return queryFilteredPhotoIds(blocked, deleted, "PublishDatetime", categoryId, authorHash, offset, count, photos);
	}

	/**
	 * Works like queryFilteredPhotoIds but returns full rows, and LIMIT is always applied because
	 * offset and count are primitives. In SQLite, "LIMIT ?, ?" means offset then count, so offset
	 * 0 with count 20 gives the first 20 rows.
	 */
	public synchronized void fillPhotosSorted(boolean blocked, boolean deleted, String sortColumn,
			Integer categoryId, int offset, int count, String authorHash,
			List<UsersContentPhoto> photos) {
		ArrayList<String> localArrayList = new ArrayList<String>();
		if (blocked)
			localArrayList.add(String.valueOf(1));
		else
			localArrayList.add(String.valueOf(0));

		if (deleted)
			localArrayList.add(String.valueOf(1));
		else
			localArrayList.add(String.valueOf(0));

		String categoryClause = "";
		if (categoryId != null) {
			categoryClause = "AND CategoryId=? ";
			localArrayList.add(String.valueOf(categoryId));
		}

		String authorClause = "";
		if (authorHash != null) {
			authorClause = "AND AuthorHash=? ";
			localArrayList.add(authorHash);
		}

		localArrayList.add(String.valueOf(offset));
		localArrayList.add(String.valueOf(count));

		String query = "SELECT * FROM Photos WHERE Blocked<=? AND Deleted<=? " + categoryClause + authorClause + "ORDER BY "
				+ sortColumn + " DESC LIMIT ?, ?";

		int size = localArrayList.size();
		String[] params = localArrayList.toArray(new String[size]);

		queryPhotos(query, params, photos);
	}

	/**
	 * Only records still at Deleted=0 are read, so each returned key carries deleted=false.
	 */
	public synchronized List<UsersContentKey> getRemoved() {
		String sql = "SELECT * FROM Remove WHERE Deleted=?";

		String[] args = new String[1];
		args[0] = String.valueOf(0);
		Cursor localCursor = database.rawQuery(sql, args);
		ArrayList<UsersContentKey> localArrayList = new ArrayList<UsersContentKey>(localCursor.getCount());

		localCursor.moveToFirst();

		for (int i = 0; i < localCursor.getCount(); i++) {
			int id = localCursor.getInt(localCursor.getColumnIndex("Id"));
			String author = localCursor.getString(localCursor.getColumnIndex("Author"));
			int deletedValue = localCursor.getInt(localCursor.getColumnIndex("Deleted"));
			boolean deleted = false;
			if (deletedValue > 0)
				deleted = true;
			UsersContentKey localUsersContentKey = new UsersContentKey(id, author, deleted);
			localArrayList.add(localUsersContentKey);
			localCursor.moveToNext();
		}
		localCursor.close();
		return localArrayList;
	}
}
