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
 * Wraps the photos.db file. It is copied from assets and upgraded by merging user data into a
 * newer asset copy rather than through onUpgrade. The two static paths are overwritten each time
 * an instance is constructed.
 */
public class UsersContentDatabase extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "photos.db";
	private static String databasePath;
	private static String tempDatabasePath;
	private static final int BUFFER_SIZE = 10 * 1024;

	private final Context context;

	private SQLiteDatabase database;

	public UsersContentDatabase(Context paramContext) {
		super(paramContext, DATABASE_NAME, null, 1);
		context = paramContext;
		databasePath = getDatabasePath(paramContext);
		tempDatabasePath = getTempDatabasePath(paramContext);
	}

	/**
	 * Opens the live file directly, bypassing getWritableDatabase, so the helper's onConfigure
	 * does not run for this handle. Every query method dereferences database, so this must have
	 * run first, which updateDatabaseIfNeeded does.
	 */
	private boolean ensureDatabaseOpen() {
		return isOpen() || (database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE)) != null;
	}

	/**
	 * Deletes the target and then renames the source onto it. The return values of both calls are
	 * ignored, so a failed rename leaves no file at the first path at all.
	 */
	private void replaceDatabaseFile(String paramString1, String paramString2) {
		new File(paramString1).delete();
		new File(paramString2).renameTo(new File(paramString1));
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

	private void copyDatabaseFromAssets(String paramString) throws IOException {

		// Opening through the helper first makes SQLiteOpenHelper create the databases directory;
		// FileOutputStream would otherwise fail when that directory does not yet exist.
		getReadableDatabase();
		InputStream localInputStream = null;
		OutputStream localOutputStream = null;
		try {
			localInputStream = context.getAssets().open(DATABASE_NAME);
			localOutputStream = new FileOutputStream(paramString);
			byte[] buffer = new byte[BUFFER_SIZE];

			while (true) {
				int read = localInputStream.read(buffer);
				// InputStream.read returns -1 at end of stream; a return of 0 also ends the copy
				// here.
				if (read <= 0) {
					break;
				}
				localOutputStream.write(buffer, 0, read);
			}
			localOutputStream.flush();

		} finally {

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

	private void execSQLSafely(SQLiteDatabase paramSQLiteDatabase, String paramString) {
		try {
			paramSQLiteDatabase.execSQL(paramString);
		} catch (SQLException e) {
			Log.i("execSQLSafely", "Exception: " + e);
		}
	}

	public static String getDatabasePath(Context paramContext) {
		return paramContext.getDatabasePath(DATABASE_NAME).getAbsolutePath();
	}

	private static String getTempDatabasePath(Context paramContext) {
		return paramContext.getDatabasePath("photos_temp.db").getAbsolutePath();
	}

	// Returns null when the version asset is missing or unreadable
	private Integer readAssetVersion() {
		Integer localInteger = null;
		BufferedReader localBufferedReader = null;
		try {
			localBufferedReader = new BufferedReader(new InputStreamReader(context.getAssets().open("photosVersion")));
			localInteger = Integer.valueOf(Integer.parseInt(localBufferedReader.readLine()));
		} catch (Exception localException) {
		} finally {
			if (localBufferedReader != null) {
				try {
					localBufferedReader.close();
				} catch (IOException localIOException) {
				}
			}
		}
		return localInteger;
	}

	/**
	 * Returns null when the file is absent, cannot be opened, or has no readable Global.DBVersion.
	 * The caller treats every null as "no usable database" and overwrites the file with the asset
	 * copy.
	 */
	private Integer readOldDbVersion() {
		if (!context.getDatabasePath(DATABASE_NAME).exists())
			return null;
		Integer localInteger = null;
		SQLiteDatabase localSQLiteDatabase;
		try {
			localSQLiteDatabase = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
		} catch (SQLiteException localSQLiteException2) {
			return null;
		}
		Cursor localCursor = null;
		try {
			localCursor = localSQLiteDatabase.rawQuery("SELECT * FROM Global", null);
			// An empty Global table leaves the cursor before its first row, so getInt throws; only
			// SQLiteException is caught below, so other exceptions from that read propagate to the
			// caller.
			localCursor.moveToFirst();
			localInteger = Integer.valueOf(localCursor.getInt(localCursor.getColumnIndex("DBVersion")));
		} catch (SQLiteException localSQLiteException1) {
			Log.e("UsersContentDB", "old version exc", localSQLiteException1);
		} finally {

			if (localCursor != null) {
				localCursor.close();
			}
			localSQLiteDatabase.close();
		}
		return localInteger;
	}

	private void migrateOldData(String oldPath, String newPath_) throws IOException {

		SQLiteDatabase localSQLiteDatabase = SQLiteDatabase.openDatabase(newPath_, null, SQLiteDatabase.OPEN_READWRITE);
		// The old path is concatenated into the SQL text, so a path containing a single quote
		// would break this statement.
		localSQLiteDatabase.execSQL("ATTACH '" + oldPath + "' AS oldDB");

		// Older files may lack ReportIssue. The ALTER runs through execSQLSafely, so the
		// "duplicate column" error on files that already have it is only logged, and the SELECT
		// below can then name the column in every case.
		execSQLSafely(localSQLiteDatabase, "ALTER TABLE oldDB.Photos ADD COLUMN ReportIssue integer NOT NULL DEFAULT 0");

		// INSERT OR REPLACE lets old rows overwrite asset rows with the same primary key, so user
		// flags such as Liked and Reported survive the migration.
		localSQLiteDatabase.execSQL("INSERT OR REPLACE INTO Photos(" +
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

		localSQLiteDatabase.execSQL("INSERT OR REPLACE INTO Categories(Id, Name) SELECT " + "Id, " + "Name" + " FROM oldDB.Categories");
		localSQLiteDatabase.execSQL("INSERT OR REPLACE INTO Remove(Id, Author, Deleted) SELECT " + "Id, Author, Deleted" + " FROM oldDB.Remove");
		localSQLiteDatabase.execSQL("INSERT OR REPLACE INTO Upload(Author, Name, CategoryId, LocalPath, Accepted, Uploaded) SELECT " + "Author, Name, CategoryId, LocalPath, Accepted, Uploaded"
				+ " FROM oldDB.Upload");

		// These two Global fields are copied from the old file; DBVersion is not copied, because
		// the caller writes the new version afterwards.
		localSQLiteDatabase.execSQL("UPDATE Global SET LastUpdate=(SELECT LastUpdate FROM oldDB.Global)");
		localSQLiteDatabase.execSQL("UPDATE Global SET LocalAuthor=(SELECT LocalAuthor FROM oldDB.Global)");
		localSQLiteDatabase.execSQL("DETACH oldDB");
		localSQLiteDatabase.close();
	}

	private void writeDbVersion(SQLiteDatabase paramSQLiteDatabase, Integer paramInteger) {
		paramSQLiteDatabase.execSQL("UPDATE Global SET DBVersion=" + paramInteger);
	}

	/**
	 * Lists uploads with Uploaded=0. The loop counts rows instead of testing moveToNext, so it
	 * ends after getCount iterations even on an empty cursor.
	 */
	public synchronized List<UploadRecord> getPendingUploads() {
		Cursor localCursor = database.rawQuery("SELECT * FROM Upload WHERE Uploaded=?", new String[] { String.valueOf(0) });
		ArrayList<UploadRecord> localArrayList = new ArrayList<UploadRecord>(localCursor.getCount());
		localCursor.moveToFirst();
		int i = 0;
		while (true) {
			int j = localCursor.getCount();
			if (i >= j)
				break;
			String str1 = localCursor.getString(localCursor.getColumnIndex("Author"));
			String str2 = localCursor.getString(localCursor.getColumnIndex("Name"));
			int k = localCursor.getInt(localCursor.getColumnIndex("CategoryId"));
			String str3 = localCursor.getString(localCursor.getColumnIndex("LocalPath"));
			boolean bool1 = localCursor.getInt(localCursor.getColumnIndex("Accepted")) > 0;
			boolean bool2 = localCursor.getInt(localCursor.getColumnIndex("Uploaded")) > 0;
			UploadRecord localUploadRecord = new UploadRecord(str1, str2, k, str3, bool1, bool2);
			localArrayList.add(localUploadRecord);
			localCursor.moveToNext();
			++i;
		}
		localCursor.close();
		return localArrayList;
	}

	public synchronized List<UsersContentPhoto> getLikesNotSent() {
		return queryPhotos("SELECT * FROM Photos WHERE Liked=? AND LikeSended=?", new String[] { String.valueOf(1),
				String.valueOf(0) }, null);
	}

	public synchronized List<UsersContentPhoto> getReportsNotSent() {
		return queryPhotos("SELECT * FROM Photos WHERE Reported=? AND ReportSended=?", new String[] {
				String.valueOf(1), String.valueOf(0) }, null);
	}

	public synchronized void incrementLikesCount(int paramInt) {
		database.execSQL("UPDATE Photos SET LikesCount=LikesCount+1 WHERE Id=?", new String[] { String
				.valueOf(paramInt) });
	}

	public synchronized void saveCategories(List<Category> categories) {
		for (Category category : categories) {
			database.execSQL("INSERT OR REPLACE INTO Categories (Id, Name) VALUES (?,?)", new String[] {
					String.valueOf(category.getId()), category.getName() });
		}
	}

	/**
	 * Writes all photos in one non-exclusive transaction. An exception rolls everything back and
	 * propagates; the method never returns false.
	 */
	public synchronized boolean savePhotos(List<UsersContentPhoto> paramList) {
		database.beginTransactionNonExclusive();
		try {
			Iterator<UsersContentPhoto> localIterator = paramList.iterator();
			while (localIterator.hasNext()) {
				UsersContentPhoto localUsersContentPhoto = localIterator.next();

				String str1 = String.valueOf(localUsersContentPhoto.getId());

				SQLiteDatabase localSQLiteDatabase = database;

				// Local report/like state is preserved from the existing row
				String str2 = "INSERT OR REPLACE INTO Photos (Id, AuthorHash, Name, CategoryId, LikesCount, Important, PublishDatetime, Blocked, Reported, ReportIssue, ReportSended, Liked, LikeSended, Deleted) VALUES "
						+ "(?,?,?,?,?,?,?,?,(SELECT Reported FROM Photos WHERE Id=?),(SELECT ReportIssue FROM Photos WHERE Id=?),(SELECT ReportSended FROM Photos WHERE Id=?),(SELECT Liked FROM Photos WHERE Id=?),(SELECT LikeSended FROM Photos WHERE Id=?),?)";

				String[] arrayOfString = new String[14];
				arrayOfString[0] = str1;
				arrayOfString[1] = localUsersContentPhoto.getAuthorHash();
				arrayOfString[2] = localUsersContentPhoto.getName();
				arrayOfString[3] = String.valueOf(localUsersContentPhoto.getCategoryId());
				arrayOfString[4] = String.valueOf(localUsersContentPhoto.getLikesCount());
				arrayOfString[5] = String
						.valueOf(localUsersContentPhoto.isImportant() ? 1 : 0);
				arrayOfString[6] = localUsersContentPhoto.getPublishDatetime();
				arrayOfString[7] = String.valueOf(localUsersContentPhoto.isBlocked() ? 1 : 0);
				// Indexes 8 to 12 all bind the same Id for the five subselects that carry over
				// Reported, ReportIssue, ReportSended, Liked and LikeSended.
				arrayOfString[8] = str1;
				arrayOfString[9] = str1;
				arrayOfString[10] = str1;
				arrayOfString[11] = str1;
				arrayOfString[12] = str1;
				arrayOfString[13] = String.valueOf(localUsersContentPhoto.isDeleted() ? 1 : 0);

				localSQLiteDatabase.execSQL(str2, arrayOfString);

			}

			database.setTransactionSuccessful();
			return true;
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Plain INSERT, so adding an Id that already exists fails when Remove has a unique key on Id.
	 */
	public synchronized void addRemoved(UsersContentKey paramKey) {
		database.execSQL("INSERT INTO Remove (Id, Author, Deleted) VALUES (?,?,?)", new String[] {
				String.valueOf(paramKey.getId()), paramKey.getName(), String.valueOf(0) });
	}

	public synchronized void addUpload(UploadRecord paramUploadRecord) {
		SQLiteDatabase localSQLiteDatabase = database;
		String str1 = paramUploadRecord.getUserKey();
		String str2 = paramUploadRecord.getFileHash();
		String str3 = String.valueOf(paramUploadRecord.getCategoryId());
		String str4 = paramUploadRecord.getUriString();

		String str5;
		if (paramUploadRecord.isShared())
			str5 = String.valueOf(1);
		else
			str5 = String.valueOf(0);
		localSQLiteDatabase
				.execSQL(
						"INSERT INTO Upload (Author, Name, CategoryId, LocalPath, Accepted, Uploaded) VALUES (?,?,?,?,?, ?)",
						new String[] { str1, str2, str3, str4, str5, String.valueOf(0) });
	}

	public boolean isOpen() {
		return (database != null) && (database.isOpen());
	}

	public synchronized boolean isDeleted(int paramInt) {
		return getFlag("Deleted", paramInt);
	}

	/**
	 * These existence checks return moveToFirst on a cursor that is never closed.
	 */
	public synchronized boolean isRemoved(int paramInt) {
		return database.rawQuery("SELECT * FROM Remove WHERE Id=?", new String[] { String
				.valueOf(paramInt) })
				.moveToFirst();
	}

	public synchronized boolean hasPhoto(String paramString1, String paramString2) {
		return database.rawQuery("SELECT * FROM Photos WHERE Name=? AND AuthorHash=?", new String[] {
				paramString1, paramString2 }).moveToFirst();
	}

	public synchronized boolean isLikeSended(int paramInt) {
		return getFlag("LikeSended", paramInt);
	}

	public synchronized boolean isLiked(int paramInt) {
		return getFlag("Liked", paramInt);
	}

	/**
	 * Returns true only when the stored value is exactly 1; a value of 2 reads as false. A missing
	 * Id throws SQLiteException, and the cursor is then left open.
	 */
	protected boolean getFlag(String paramString, int paramInt) throws SQLiteException {
		SQLiteDatabase localSQLiteDatabase = database;

		String str = "SELECT " + paramString + " FROM Photos WHERE Id=?";

		String[] arrayOfString = new String[1];
		arrayOfString[0] = String.valueOf(paramInt);

		Cursor localCursor = localSQLiteDatabase.rawQuery(str, arrayOfString);

		boolean bool1 = localCursor.moveToFirst();

		boolean bool2 = false;
		if (!bool1)
			throw new SQLiteException("Is " + paramString + " enabled: Id=" + paramInt + " not found in db");
		int i = localCursor.getInt(localCursor.getColumnIndex(paramString));

		if (i == 1)
			bool2 = true;
		localCursor.close();
		return bool2;
	}

	public synchronized boolean isReportSended(int paramInt) {
		return getFlag("ReportSended", paramInt);
	}

	public synchronized boolean isReported(int paramInt) {
		return getFlag("Reported", paramInt);
	}

	public synchronized boolean hasUpload(String paramString) {
		return database.rawQuery("SELECT * FROM Upload WHERE Name=?", new String[] { paramString }).moveToFirst();
	}

	public synchronized boolean hasUploadByAuthor(String paramString1, String paramString2) {
		return database.rawQuery("SELECT * FROM Upload WHERE Name=? AND Author=?", new String[] {
				paramString1, paramString2 }).moveToFirst();
	}

	/**
	 * Chooses among three paths: when no readable DBVersion exists, the asset database is copied
	 * over the live file; when the asset version is newer, the asset copy goes to a temp file,
	 * user state from the old file is merged into it, and the temp file then replaces the old one;
	 * otherwise the existing file is kept as it is.
	 */
	public synchronized void updateDatabaseIfNeeded() throws IOException {
		boolean migrated = false;
		Integer localInteger1 = readOldDbVersion();
		Integer localInteger2 = readAssetVersion();

		if (localInteger1 == null) {
			copyDatabaseFromAssets(databasePath);
			migrated = true;
		} else if ((localInteger2 != null) && (localInteger2 > localInteger1)) {
			copyDatabaseFromAssets(tempDatabasePath);
			// The merge runs inside the temp copy, with the old file attached, so the live file is
			// untouched until the rename in replaceDatabaseFile.
			migrateOldData(databasePath, tempDatabasePath);
			replaceDatabaseFile(databasePath, tempDatabasePath);
			migrated = true;
		}

		ensureDatabaseOpen();
		if (migrated) {
			// The version is written only after a copy. In the first branch the asset version may
			// be null, and the statement then becomes "DBVersion=null", because string
			// concatenation renders a null Integer as "null".
			writeDbVersion(database, localInteger2);
		}
	}

	public synchronized void setRemovedDeleted(int paramInt, boolean paramBoolean) {
		SQLiteDatabase localSQLiteDatabase = database;
		int i = paramBoolean ? 1 : 0;
		localSQLiteDatabase.execSQL("UPDATE Remove SET Deleted=? WHERE Id=?", new String[] {
				String.valueOf(i), String.valueOf(paramInt) });
	}

	public synchronized void setLastUpdate(String paramString) {
		database.execSQL("UPDATE Global SET LastUpdate=?", new String[] { paramString });
	}

	public synchronized void setLocalAuthor(String paramString) {
		database.execSQL("UPDATE Global SET LocalAuthor=?", new String[] { paramString });
	}

	public synchronized void setDeleted(int paramInt, boolean paramBoolean) {
		setFlag("Deleted", paramInt, paramBoolean);
	}

	public synchronized void setLikeSended(int paramInt, boolean paramBoolean) {
		setFlag("LikeSended", paramInt, paramBoolean);
	}

	public synchronized List<Category> getCategories() {
		Cursor localCursor = database.rawQuery("SELECT * FROM Categories", null);
		ArrayList<Category> localArrayList = new ArrayList<Category>(localCursor.getCount());
		localCursor.moveToFirst();

		for (int i = 0; i < localCursor.getCount(); i++) {
			int j = localCursor.getInt(localCursor.getColumnIndex("Id"));
			String str = localCursor.getString(localCursor.getColumnIndex("Name"));
			Category localCategory = new Category(j, str);
			localArrayList.add(localCategory);
			localCursor.moveToNext();
		}

		localCursor.close();
		return localArrayList;
	}

	public synchronized void setLiked(int paramInt, boolean paramBoolean) {
		setFlag("Liked", paramInt, paramBoolean);
	}

	/**
	 * Closes the direct handle opened in ensureDatabaseOpen as well as any handle the helper
	 * opened itself.
	 */
	@Override
	public synchronized void close() {
		if (isOpen())
			database.close();
		super.close();
	}

	/**
	 * The column name is concatenated into the SQL text, so only fixed column names from this
	 * class should be passed. Updating an Id with no row changes nothing and raises no error.
	 */
	protected void setFlag(String paramString, int paramInt, boolean paramBoolean) throws RuntimeException {
		int i = paramBoolean ? 1 : 0;
		database.execSQL("UPDATE Photos SET " + paramString + "=? WHERE Id=?", new String[] { String.valueOf(i),
				String.valueOf(paramInt) });
	}

	/**
	 * The first argument is the photo Id and the second is the issue value, which is the reverse
	 * of the bind order in the SQL.
	 */
	public synchronized void setReportIssue(int paramInt1, int paramInt2) {
		database.execSQL("UPDATE Photos SET ReportIssue=? WHERE Id=?", new String[] { String.valueOf(paramInt2),
				String.valueOf(paramInt1) });
	}

	/**
	 * Global is read as a single row. With no rows this returns null, and the cursor is closed
	 * only in the row-found path.
	 */
	public synchronized String getLastUpdate() {
		Cursor localCursor = database.rawQuery("SELECT LastUpdate FROM Global", null);
		String str = null;
		if (localCursor.moveToFirst()) {
			str = localCursor.getString(localCursor.getColumnIndex("LastUpdate"));
			localCursor.close();
		}
		return str;

	}

	public synchronized void setReportSended(int paramInt, boolean paramBoolean) {
		setFlag("ReportSended", paramInt, paramBoolean);
	}

	public synchronized String getLocalAuthor() {
		Cursor localCursor = database.rawQuery("SELECT LocalAuthor FROM Global", null);
		String str = null;
		if (localCursor.moveToFirst()) {
			str = localCursor.getString(localCursor.getColumnIndex("LocalAuthor"));
			localCursor.close();
		}
		return str;
	}

	public synchronized void setReported(int paramInt, boolean paramBoolean) {
		setFlag("Reported", paramInt, paramBoolean);
	}

	public synchronized void setUploadedByName(String paramString, boolean paramBoolean) {
		SQLiteDatabase localSQLiteDatabase = database;

		String str = "UPDATE Upload SET Uploaded=? WHERE Name=?";

		String[] arrayOfString = new String[2];

		if (paramBoolean)
			arrayOfString[0] = String.valueOf(1);
		else
			arrayOfString[0] = String.valueOf(0);

		arrayOfString[1] = paramString;
		localSQLiteDatabase.execSQL(str, arrayOfString);

	}

	/**
	 * Returns null when the Id is absent; the cursor is not closed.
	 */
	public synchronized String getAuthorHash(int paramInt) {
		Cursor localCursor = database.rawQuery("SELECT AuthorHash FROM Photos WHERE Id=?", new String[] { String
				.valueOf(paramInt) });
		String str = null;
		if (localCursor.moveToFirst()) {
			str = localCursor.getString(localCursor.getColumnIndex("AuthorHash"));
		}
		return str;
	}

	public synchronized UsersContentPhoto getPhoto(int paramInt) {
		Cursor localCursor = database.rawQuery("SELECT * FROM Photos WHERE Id=?", new String[] { String
				.valueOf(paramInt) });
		UsersContentPhoto localUsersContentPhoto = null;
		if (localCursor.moveToFirst()) {
			localUsersContentPhoto = readPhoto(localCursor);
		}
		localCursor.close();
		return localUsersContentPhoto;
	}

	protected UsersContentPhoto readPhoto(Cursor cursor) {

		int i = cursor.getInt(cursor.getColumnIndex("Id"));
		String str1 = cursor.getString(cursor.getColumnIndex("AuthorHash"));
		String str2 = cursor.getString(cursor.getColumnIndex("Name"));
		int j = cursor.getInt(cursor.getColumnIndex("CategoryId"));
		int k = cursor.getInt(cursor.getColumnIndex("LikesCount"));
		int l = cursor.getInt(cursor.getColumnIndex("Important"));

		boolean bool1 = false;
		if (l > 0)
			bool1 = true;
		String str3 = cursor.getString(cursor.getColumnIndex("PublishDatetime"));
		int i1 = cursor.getInt(cursor.getColumnIndex("Blocked"));

		boolean bool2 = false;
		if (i1 > 0)
			bool2 = true;
		int i2 = cursor.getInt(cursor.getColumnIndex("Reported"));

		boolean bool3 = false;
		if (i2 > 0)
			bool3 = true;

		int ri = cursor.getInt(cursor.getColumnIndex("ReportIssue"));

		int i3 = cursor.getInt(cursor.getColumnIndex("ReportSended"));

		boolean bool4 = false;
		if (i3 > 0)
			bool4 = true;
		int i4 = cursor.getInt(cursor.getColumnIndex("Liked"));

		boolean bool5 = false;
		if (i4 > 0)
			bool5 = true;

		int i5 = cursor.getInt(cursor.getColumnIndex("LikeSended"));

		boolean bool6 = false;
		if (i5 > 0)
			bool6 = true;

		int i6 = cursor.getInt(cursor.getColumnIndex("Deleted"));
		boolean bool7 = false;
		if (i6 > 0)
			bool7 = true;

		UsersContentPhoto localUsersContentPhoto = new UsersContentPhoto(i, str1, str2, j, k, bool1, str3, bool2,
				bool3, ri, bool4, bool5, bool6, bool7);
		return localUsersContentPhoto;

	}

	/**
	 * When paramList is supplied, rows are appended to it without clearing it first, so callers
	 * that reuse a list see accumulated results.
	 */
	protected synchronized List<UsersContentPhoto> queryPhotos(String paramString, String[] paramArrayOfString,
			List<UsersContentPhoto> paramList) {
		Cursor localCursor = database.rawQuery(paramString, paramArrayOfString);
		if (paramList == null) {
			paramList = new ArrayList<UsersContentPhoto>(localCursor.getCount());
		}
		localCursor.moveToFirst();
		for (int i = 0; i < localCursor.getCount(); i++) {
			UsersContentPhoto photo = readPhoto(localCursor);
			paramList.add(photo);
			localCursor.moveToNext();
		}
		localCursor.close();
		return paramList;
	}

	public synchronized List<UsersContentPhoto> getVisiblePhotos(boolean paramBoolean1, boolean paramBoolean2) {
		List<UsersContentPhoto> paramList = new ArrayList<UsersContentPhoto>();
		fillVisiblePhotos(paramBoolean1, paramBoolean2, paramList);
		return paramList;
	}

	public synchronized void fillVisiblePhotos(boolean paramBoolean1, boolean paramBoolean2,
			List<UsersContentPhoto> paramList) {

		// The flags are upper bounds. For example, false binds 0, which keeps only rows with
		// Blocked=0, while true binds 1, which keeps both 0 and 1.
		String str = "SELECT * FROM Photos WHERE Blocked<=? AND Deleted<=?";

		String[] arrayOfString = new String[2];
		if (paramBoolean1)
			arrayOfString[0] = String.valueOf(1);
		else
			arrayOfString[0] = String.valueOf(0);

		if (paramBoolean2)
			arrayOfString[1] = String.valueOf(1);
		else
			arrayOfString[1] = String.valueOf(0);

		queryPhotos(str, arrayOfString, paramList);
	}

	@Override
	public void onConfigure(SQLiteDatabase paramSQLiteDatabase) {
		super.onConfigure(paramSQLiteDatabase);
		// The database is opened and replaced as a single file on disk; turning off write-ahead
		// logging avoids -wal side files that would not follow the renamed database.
		paramSQLiteDatabase.disableWriteAheadLogging();
	}

	/**
	 * Left empty on purpose: the schema comes from the asset copy made in updateDatabaseIfNeeded,
	 * not from SQL run here.
	 */
	@Override
	public void onCreate(SQLiteDatabase paramSQLiteDatabase) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase paramSQLiteDatabase, int paramInt1, int paramInt2) {
	}

	public synchronized void queryPhotosByLikes(boolean blocked, boolean deleted, Integer categoryId, int offset, int count, String authorHash,
			List<UsersContentPhoto> photos) {
		fillPhotosSorted(blocked, deleted, "LikesCount", categoryId, offset, count, authorHash, photos);
	}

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

		String str = "SELECT * FROM Photos WHERE Blocked<=? AND Deleted<=? AND AuthorHash=?";

		String[] arrayOfString = new String[3];
		if (blocked)
			arrayOfString[0] = String.valueOf(1);
		else
			arrayOfString[0] = String.valueOf(0);

		if (deleted)
			arrayOfString[1] = String.valueOf(1);
		else
			arrayOfString[1] = String.valueOf(0);

		arrayOfString[2] = authorHash;

		queryPhotos(str, arrayOfString, photos);
	}

	protected synchronized List<Integer> queryPhotoIds(String sql, String[] selectionArgs, List<Integer> paramList) {

		Cursor localCursor = database.rawQuery(sql, selectionArgs);

		if (paramList == null)
			paramList = new ArrayList<Integer>(localCursor.getCount());

		localCursor.moveToFirst();

		for (int i = 0; i < localCursor.getCount(); i++) {

			int id = localCursor.getInt(localCursor.getColumnIndex("Id"));
			paramList.add(Integer.valueOf(id));
			localCursor.moveToNext();
		}

		localCursor.close();
		return paramList;
	}

	/**
	 * offset and count apply only when both are non-null; with LIMIT ?, ? the offset comes first.
	 * For example, an offset of 20 and a count of 10 return rows 21 to 30 in descending sortColumn
	 * order.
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

		// sortColumn is concatenated into the SQL text and must be a real column name; the callers
		// here pass LikesCount or PublishDatetime.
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
	 * Unlike queryFilteredPhotoIds, LIMIT is always applied here, so the offset and count must
	 * always be given.
	 */
	public synchronized void fillPhotosSorted(boolean paramBoolean1, boolean paramBoolean2, String paramString1,
			Integer paramInteger, int paramInt1, int paramInt2, String paramString2,
			List<UsersContentPhoto> paramList) {
		ArrayList<String> localArrayList = new ArrayList<String>();
		if (paramBoolean1)
			localArrayList.add(String.valueOf(1));
		else
			localArrayList.add(String.valueOf(0));

		if (paramBoolean2)
			localArrayList.add(String.valueOf(1));
		else
			localArrayList.add(String.valueOf(0));

		String str2 = "";
		if (paramInteger != null) {
			str2 = "AND CategoryId=? ";
			localArrayList.add(String.valueOf(paramInteger));
		}

		String str3 = "";
		if (paramString2 != null) {
			str3 = "AND AuthorHash=? ";
			localArrayList.add(paramString2);
		}

		localArrayList.add(String.valueOf(paramInt1));
		localArrayList.add(String.valueOf(paramInt2));

		String str4 = "SELECT * FROM Photos WHERE Blocked<=? AND Deleted<=? " + str2 + str3 + "ORDER BY "
				+ paramString1 + " DESC LIMIT ?, ?";

		int i = localArrayList.size();
		String[] arrayOfString = localArrayList.toArray(new String[i]);

		queryPhotos(str4, arrayOfString, paramList);
	}

	public synchronized List<UsersContentKey> getRemoved() {
		SQLiteDatabase localSQLiteDatabase = database;

		String str = "SELECT * FROM Remove WHERE Deleted=?";

		String[] arrayOfString = new String[1];
		arrayOfString[0] = String.valueOf(0);
		Cursor localCursor = localSQLiteDatabase.rawQuery(str, arrayOfString);
		ArrayList<UsersContentKey> localArrayList = new ArrayList<UsersContentKey>(localCursor.getCount());

		localCursor.moveToFirst();

		for (int i = 0; i < localCursor.getCount(); i++) {
			int j = localCursor.getInt(localCursor.getColumnIndex("Id"));
			String str2 = localCursor.getString(localCursor.getColumnIndex("Author"));
			int k = localCursor.getInt(localCursor.getColumnIndex("Deleted"));
			boolean bool = false;
			if (k > 0)
				bool = true;
			UsersContentKey localUsersContentKey = new UsersContentKey(j, str2, bool);
			localArrayList.add(localUsersContentKey);
			localCursor.moveToNext();
		}
		localCursor.close();
		return localArrayList;
	}
}
