/*
 * Checks the call report store from end to end. Two inserted calls read back in insertion order
 * with their columns intact, and deleting all records leaves an empty cursor.
 */
package com.elsafen.mcube;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.elsafen.db.ReportDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportDatabaseTest {

	@Test
	public void storesReadsAndDeletesCalls() {
		ReportDatabase db = new ReportDatabase(Screens.context());
		db.insert("Missed", "9811111111", "Ravi", "ravi@example.com", "2026-12-01", "10:15", "0");
		// The name and email passed as null here read back as the text "null", not as SQL NULL,
		// and the assertion on the last row pins that.
		db.insert("Dialed", "9822222222", null, null, "2026-12-02", "11:20", "65");
		Cursor rows = db.getAllRecords();
		assertEquals(2, rows.getCount());
		rows.moveToLast();
		assertEquals("Dialed", rows.getString(rows.getColumnIndex(ReportDatabase.CALL_TYPE)));
		assertEquals("null", rows.getString(rows.getColumnIndex(ReportDatabase.CALLER_NAME)));
		assertEquals("65", rows.getString(rows.getColumnIndex(ReportDatabase.DURATION)));
		rows.close();
		db.deleteAllRecords();
		rows = db.getAllRecords();
		assertEquals(0, rows.getCount());
		rows.close();
	}
}
