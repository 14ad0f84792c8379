/*
 * Checks RainHelper's SQLite database under Robolectric: it is stored as "rain" in the app's
 * database path, its points table takes lat, lng, name, address and cityId, and onUpgrade leaves
 * that table present but empty.
 */
package com.hf.rain.provider;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RainHelperTest {

	@Test
	public void createsTablePointsInDatabaseRain() {
		SQLiteDatabase db = new RainHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		db.execSQL("insert into points (lat, lng, name, address, cityId) values (?, ?, ?, ?, ?)",
				new Object[] { 31.23, 121.47, "家", "上海市黄浦区", "101020100" });
		Cursor c = db.rawQuery("select name, cityId from points", null);
		c.moveToFirst();
		assertEquals("家 101020100", c.getString(0) + " " + c.getString(1));
		assertEquals(RuntimeEnvironment.getApplication().getDatabasePath("rain").getPath(), db.getPath());
	}

	@Test
	public void upgradeLeavesAnEmptyTablePoints() {
		RainHelper helper = new RainHelper(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("insert into points (name) values (?)", new Object[] { "家" });
		// Called directly on the open database from version 1 to 2; the zero count shows the table
		// exists and holds no rows.
		helper.onUpgrade(db, 1, 2);
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "points"));
	}
}
