/*
 * Stand-in for the device's contacts provider, which Robolectric does not have: raw contacts and
 * their data rows kept in memory, inserted one by one or in a batch, and data rows queried by
 * phone number. Tests register it for ContactsContract.AUTHORITY.
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import java.util.ArrayList;
import java.util.List;

public class ContactsProvider extends ContentProvider {

	private final List<ContentValues> data = new ArrayList<ContentValues>();
	private long rawContacts = 0;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		if (uri.equals(ContactsContract.RawContacts.CONTENT_URI)) {
			return ContentUris.withAppendedId(uri, ++rawContacts);
		}
		ContentValues row = new ContentValues(values);
		row.put(Data._ID, data.size() + 1);
		data.add(row);
		return ContentUris.withAppendedId(uri, data.size());
	}

	/** Data rows whose phone number is the selection's argument (Phone.NUMBER + "=?"). */
	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues row : data) {
			if (Phone.CONTENT_ITEM_TYPE.equals(row.getAsString(Data.MIMETYPE))
					&& selectionArgs[0].equals(row.getAsString(Phone.NUMBER))) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					values[i] = row.get(projection[i]);
				}
				cursor.addRow(values);
			}
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
