/*
 * Keeps a local SQLite table of device descriptors and converts between its rows and Device
 * objects. The helper creates the table on first open and, on a version change, drops and
 * recreates it, so stored rows are lost. Writes take the username from PersistentLayer rather than
 * from the Device, reads rebuild Device objects from column positions, and deletes match on the
 * UUID text. Callers can get the username column name to build a getDevice filter.
 */
package com.renlenix.lhings.daos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renlenix.lhings.model.PersistentLayer;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {

	// All Static variables
	// Database Version
	private static final int DATABASE_VERSION = 1;

	// Database Name
	private static final String DATABASE_NAME = "lhingsdb";

	// Device table name
	private static final String TABLE_LHINGS = "DEVICEDESCRIPTOR";

	// Device table column names
	private static final String COLUMN_ID = "_ID";
	private static final String COLUMN_USERNAME = "USERNAME";
	private static final String COLUMN_NAME = "NAME";
	private static final String COLUMN_UUID = "UUID";
	private static final String COLUMN_ICON = "ICON";
	private static final String COLUMN_MAC = "MAC";
	private static final String COLUMN_MANUFACTURER = "MANUFACTURER";
	private static final String COLUMN_MODELNAME = "MODELNAME";
	private static final String COLUMN_SERIALNUMBER = "SERIALNUMBER";
	private static final String COLUMN_TYPE = "TYPE";
	private static final String COLUMN_VERSION = "VERSION";
	private static final String COLUMN_CREATED_AT = "CREATED_AT";
	private static final String COLUMN_UPDATED_AT = "UPDATED_AT";

	/**
	 * Column order here fixes the positions that getAllDevices reads with SELECT *, index 0 for
	 * _ID through 10 for VERSION; inserting or reordering columns shifts those indices.
	 */
	private static final String DATABASE_CREATE = "CREATE TABLE "
			+ TABLE_LHINGS
			+ " ("
			+ COLUMN_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
			+ COLUMN_USERNAME
			+ " TEXT,"
			+ COLUMN_NAME
			+ " TEXT,"
			+ COLUMN_UUID
			+ " TEXT,"
			+ COLUMN_ICON
			+ " TEXT,"
			+ COLUMN_MAC
			+ " TEXT,"
			+ COLUMN_MANUFACTURER
			+ " TEXT,"
			+ COLUMN_MODELNAME
			+ " TEXT,"
			+ COLUMN_SERIALNUMBER
			+ " TEXT,"
			+ COLUMN_TYPE
			+ " TEXT,"
			+ COLUMN_VERSION
			+ " INTEGER,"
			+ COLUMN_CREATED_AT
			+ " LONG,"
			+ COLUMN_UPDATED_AT + " LONG)";

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Raising DATABASE_VERSION reaches this path, which discards every stored device instead
		// of migrating rows.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LHINGS);

		onCreate(db);

	}

	// Adding new device
	public void addDevice(Device device) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		// The row's owner is the current username from PersistentLayer; any username set on the
		// Device is not stored. CREATED_AT and UPDATED_AT are not put, so they stay NULL.
		values.put(COLUMN_USERNAME, PersistentLayer.getUsername());
		values.put(COLUMN_NAME, device.getDevName());
		values.put(COLUMN_UUID, device.getDevUUID());
		values.put(COLUMN_ICON, device.getDevIcon());
		values.put(COLUMN_MAC, device.getDevMac());
		values.put(COLUMN_MANUFACTURER, device.getDevManufactorer());
		values.put(COLUMN_MODELNAME, device.getDevModelName());
		values.put(COLUMN_SERIALNUMBER, device.getDevSerialNumber());
		values.put(COLUMN_TYPE, device.getDevType());
		values.put(COLUMN_VERSION, device.getDevVersion());

		// Inserting Row
		db.insert(TABLE_LHINGS, null, values);
		db.close(); // Closing database connection
	}

	// Getting single device
	public Device getDevice(String[] columns, String query_where, String query_value) {
		Device device;
		SQLiteDatabase db = this.getReadableDatabase();
		// query_where is spliced into the SQL as a column name while query_value is bound as an
		// argument; with usernameColumn() this yields USERNAME=?.
		final String SELECTION = query_where + "=?";
		final String[] SELECTION_ARGS = {query_value};
		
		Cursor cursor = db.query(TABLE_LHINGS, columns, SELECTION, SELECTION_ARGS, null, null, null, null);
		
		if (cursor != null && cursor.getCount() >0 ) {

			cursor.moveToFirst();
			// Indices 1 to 3 are positions within the caller's columns projection, not the table,
			// so columns must hold at least four entries with username, name and UUID at 1, 2 and
			// 3; when several rows match, only the first is used.
			device = new Device( cursor.getString(1),
							cursor.getString(2), 
							cursor.getString(3));
							
		} else {
			device = null;
		}
		cursor.close();

		return device;
	}

	// Getting all devices
	protected List<Device> getAllDevices() {
		List<Device> deviceList = new ArrayList<Device>();
		// Select All Query
		String selectQuery = "SELECT * FROM " + TABLE_LHINGS;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Device device = new Device();
				device.set_id(cursor.getInt(0));
				device.setUsername(cursor.getString(1));
				device.setDevName(cursor.getString(2));
				// The UUID is stored as text; it is turned into bytes here and back into a String
				// by setUUID, both with the platform default charset, and each row needs a
				// non-null UUID for this call.
				device.setUUID(cursor.getString(3).getBytes());
				device.setDevIcon(cursor.getString(4));
				device.setDevMac(cursor.getString(5));
				device.setDevManufactorer(cursor.getString(6));
				device.setDevModelName(cursor.getString(7));
				device.setDevSerialNumber(cursor.getString(8));
				device.setDevType(cursor.getString(9));
				device.setDevVersion(cursor.getInt(10));
				// Adding device to list
				deviceList.add(device);
			} while (cursor.moveToNext());
		}
		cursor.close();

		// return device list
		return deviceList;
	}

	// Deleting all devices by recreating the table
	protected void deleteAllDevices() {
		
		SQLiteDatabase db = this.getWritableDatabase();
		// Dropping and recreating the table empties it in one step instead of deleting rows one by
		// one.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LHINGS);

		onCreate(db);
	}

	// Deleting single device
	public void deleteDevice(Device device) {
		SQLiteDatabase db = this.getWritableDatabase();
		if (device != null)
		{
		// Every row whose UUID text equals the device's UUID is removed, so duplicates go
		// together; a null device leaves the table unchanged.
		db.delete(TABLE_LHINGS, COLUMN_UUID + " = ? ", new String[] {
		                device.getDevUUID()}
		                );
		}

		db.close();
		
	}
	public static String usernameColumn()
	{
		return COLUMN_USERNAME;
	}

}
