// A small stand-in for Android's media provider, which Robolectric lacks: one files table in memory
// on SQLite, filled by insert. It answers media items and collections under content://media/...,
// the files table by selection, and media documents ("kind:N") under the documents authority.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

public class MediaProvider extends ContentProvider
{
	public static final String DOCUMENTS = "com.android.providers.media.documents";

	private SQLiteDatabase db;

	@Override public boolean onCreate()
	{
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, date_modified INTEGER)");
		return true;
	}

	@Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		String id = uri.getLastPathSegment();
		String table = "files";
		String[] args = {};
		if (DOCUMENTS.equals(uri.getAuthority()))
		{
			// A document shows its id, not its file.
			table = "(SELECT ? AS document_id, _id FROM files)";
			args = new String[]{ id };
			id = id.substring(id.indexOf(':') + 1);
		}
		if (TextUtils.isDigitsOnly(id))
		{
			selection = DatabaseUtils.concatenateWhere("_id = ?", selection);
			args = DatabaseUtils.appendSelectionArgs(args, new String[]{ id });
		}
		if (selectionArgs != null)
			args = DatabaseUtils.appendSelectionArgs(args, selectionArgs);
		return db.query(table, projection, selection, args, null, null, sortOrder);
	}

	@Override public Uri insert(Uri uri, ContentValues values)
	{
		return ContentUris.withAppendedId(uri, db.insert("files", null, values));
	}

	/**
	 * Gives null here, unlike Android's MediaProvider, which reports the item's MIME type.
	 */
	@Override public String getType(Uri uri) { return null; }
	/**
	 * Delete and update change nothing and report 0 rows, unlike the real provider.
	 */
	@Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
	@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
