package com.belrira.ganeshidolcount;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// Keeps each count that the IdolService answers: the newest row is the operator's total and average minutes
public class DatabaseAdapter extends SQLiteOpenHelper {

	public DatabaseAdapter(Context context) {
		super(context, "idolcount.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE buzz (_id INTEGER PRIMARY KEY AUTOINCREMENT, previous TEXT, count TEXT, avgtime TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// Column 0 is the count, column 1 the average minutes, oldest row first
	public Cursor getCounts() {
		return getReadableDatabase().rawQuery("SELECT count, avgtime FROM buzz ORDER BY _id", null);
	}

	public void insertCount(String previous, String count, String avgTime) {
		ContentValues values = new ContentValues();
		values.put("previous", previous);
		values.put("count", count);
		values.put("avgtime", avgTime);
		getWritableDatabase().insert("buzz", null, values);
	}

	public void removeAll() {
		getWritableDatabase().delete("buzz", null, null);
	}
}
