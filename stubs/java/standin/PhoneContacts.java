/*
 * Stand-in (stubs/) for the phone's contacts app: Robolectric has no contacts provider, so this
 * small working one serves authority ContactsContract.AUTHORITY with the URIs and columns the
 * cloud-contacts screens use, kept in an in-memory SQLite database. A raw contact is its own
 * contact (_id, display_name from its structured name); a Data row holds a structured name
 * (given name in data2) or a phone number (data1, type in data2).
 *
 *   insert  raw_contacts            a new raw contact, answered with its uri
 *   insert  data                    a name or a number of a raw contact
 *   query   contacts                _id, display_name
 *   query   data/phones             contact_id, data1 (number), display_name
 *
 * The host registers it when it starts (Host.contacts).
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

public class PhoneContacts extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT)");
		db.execSQL("CREATE VIEW contacts AS SELECT _id, display_name FROM raw_contacts");
		db.execSQL("CREATE VIEW phones AS SELECT d._id AS _id, d.raw_contact_id AS contact_id, d.data1 AS data1, d.data2 AS data2, r.display_name AS display_name"
				+ " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id WHERE d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "' ORDER BY d._id");
		return true;
	}

	private static String table(Uri uri) {
		String path = uri.getPath();
		if (path.equals("/contacts") || path.equals("/raw_contacts") || path.equals("/data"))
			return path.substring(1);
		if (path.equals("/data/phones"))
			return "phones";
		// Item URIs such as contacts/<id> are refused here, although the real contacts provider
		// serves them.
		throw new IllegalArgumentException("the phone's contacts stand-in does not serve " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		if (table.equals("raw_contacts"))
			return ContentUris.withAppendedId(RawContacts.CONTENT_URI, db.insert(table, "display_name", values));
		if (!table.equals("data"))
			throw new IllegalArgumentException("no insert into " + uri);
		long raw = values.getAsLong(Data.RAW_CONTACT_ID);
		if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(Data.MIMETYPE))) {
			String name = values.getAsString(StructuredName.DISPLAY_NAME);
			ContentValues r = new ContentValues();
			// With neither a display name nor a given name, display_name stays null here; the real
			// provider would derive one from the contact's other data, such as its number.
			r.put("display_name", name != null ? name : values.getAsString(StructuredName.GIVEN_NAME));
			db.update("raw_contacts", r, "_id = ?", new String[] { String.valueOf(raw) });
		}
		return ContentUris.withAppendedId(Data.CONTENT_URI, db.insert(table, null, values));
	}

	/** The phone's user adds a contact in the contacts app. */
	public void add(String name, String number) {
		ContentValues v = new ContentValues();
		long raw = ContentUris.parseId(insert(RawContacts.CONTENT_URI, v));
		v.put(Data.RAW_CONTACT_ID, raw);
		v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		v.put(StructuredName.DISPLAY_NAME, name);
		insert(Data.CONTENT_URI, v);
		v.clear();
		v.put(Data.RAW_CONTACT_ID, raw);
		v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		v.put(Data.DATA1, number);
		insert(Data.CONTENT_URI, v);
	}

	/** The phone's contacts as "name,number" lines, in the order they were added. */
	public String list() {
		StringBuilder b = new StringBuilder();
		Cursor c = db.query("phones", new String[] { "display_name", "data1" }, null, null, null, null, null);
		while (c.moveToNext())
			b.append(c.getString(0)).append(',').append(c.getString(1)).append('\n');
		c.close();
		return b.toString();
	}

	@Override
	public void shutdown() {
		db.close();
	}

	@Override
	public String getType(Uri uri) {
		// Always null in this stub, whereas the real contacts provider answers each of its URIs
		// with the MIME type of its rows.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Throws for every URI here, whereas the real contacts provider deletes the matching
		// contacts and returns how many it removed.
		throw new UnsupportedOperationException("the app deletes no contact");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Throws here as well, whereas the real provider updates the matching rows.
		throw new UnsupportedOperationException("the app updates no contact");
	}
}
