/*
 * Checks which upgrade paths of DatabaseHelper keep data: from version 7 the stat rows stay, while
 * from 6 the stat and adspaceex tables come back empty and history keeps its row.
 */
package app.apk;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    /**
     * Counts a table's rows with COUNT(*), whose single result row the cursor must be moved onto
     * before reading.
     */
    private static int rows(SQLiteDatabase db, String table) {
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void upgradeFromSevenKeepsDataAndOtherChangesRebuildTables() {
        DatabaseHelper helper = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getDatabase();
        // The helper is one for the process, and the app writes its log table at any time: count
        // the stat and history tables, emptied first
        db.delete("stat", null, null);
        db.delete("history", null, null);
        db.execSQL("INSERT INTO stat (fromdt, todt, type, layoutid, processing) VALUES ('2026-01-01 00:00:00', '2026-01-01 00:01:00', 'layout', 1, 0)");
        db.execSQL("INSERT INTO history (installdt, apklocation) VALUES ('2026-01-01 00:00:00', '/a.apk')");

        helper.onUpgrade(db, 7, 8);
        assertEquals(1, rows(db, "stat"));

        // Runs on the same data: the stat row kept by the step from 7 is gone after the step from
        // 6.
        helper.onUpgrade(db, 6, 8);
        assertEquals(0, rows(db, "stat"));
        assertEquals(0, rows(db, "adspaceex"));
        assertEquals(1, rows(db, "history"));
    }
}
