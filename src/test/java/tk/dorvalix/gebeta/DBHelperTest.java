/*
 * Robolectric tests of DBHelper against a real SQLite file. They cover the seeded package table,
 * upgrades from hand-built version 1 and 2 files, and cost totals since a bill day. They also
 * cover active-package deduction and expiry, and quick-buy entries across a package refresh.
 */
package tk.dorvalix.gebeta;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * DBHelper's schema, seed, upgrades and queries.
 */
@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    private final DBHelper db = new DBHelper(TestSupport.app());

    private static boolean hasTable(SQLiteDatabase database, String table) {
        // sqlite_master lists every table, so one matching row means the table exists.
        Cursor c = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table});
        boolean found = c.getCount() > 0;
        c.close();
        return found;
    }

    @Test
    public void seedHas32PackagesSplitByDuration() {
        // Type 0 means all types: 32 in total, of which 16 are data, 7 SMS and 9 night voice. An
        // unknown type returns null, not an empty list.
        assertEquals(32, db.getPackages(0).size());
        assertEquals(16, db.getPackages(DBHelper.PACKAGE_TYPE_DATA).size());
        assertEquals(7, db.getPackages(DBHelper.PACKAGE_TYPE_SMS).size());
        assertEquals(9, db.getPackages(DBHelper.PACKAGE_TYPE_NIGHT_VOICE).size());
        assertNull(db.getPackages(9));

        // Night voice splits into two groups by duration, with 0 first and then 30.
        ArrayList<ArrayList<GebetaPackage>> voice = db.getSplitedPacakges(DBHelper.PACKAGE_TYPE_NIGHT_VOICE);
        assertEquals(2, voice.size());
        assertEquals(0, voice.get(0).get(0).getDuration());
        assertEquals(30, voice.get(1).get(0).getDuration());
        // The price is looked up by duration and amount passed as strings. Amount 120 at duration
        // 0 costs 6.99, while 121 matches nothing and gives 0.0.
        assertEquals(6.99, db.getPrice("0", "120", TestSupport.app(), DBHelper.PACKAGE_TYPE_NIGHT_VOICE), 0.001);
        assertEquals(0.0, db.getPrice("0", "121", TestSupport.app(), DBHelper.PACKAGE_TYPE_NIGHT_VOICE), 0);
    }

    /**
     * Writes gebeta.db at the given version with the old package and log tables holding one row
     * each, plus active_packages for version 2. onUpgrade is empty because this helper only
     * creates the file. Opening it writable forces onCreate, and closing it frees the file for
     * DBHelper.
     */
    private static void oldDatabase(final int version, final boolean withActivePackages) {
        SQLiteOpenHelper old = new SQLiteOpenHelper(TestSupport.app(), "gebeta.db", null, version) {
            @Override
            public void onCreate(SQLiteDatabase database) {
                database.execSQL("CREATE TABLE package_type (id INTEGER PRIMARY KEY AUTOINCREMENT, type INT, duration INT, amount INT, price REAL);");
                database.execSQL("INSERT INTO package_type (type, duration, amount, price) VALUES (1, 1, 5, 1.0);");
                database.execSQL("CREATE TABLE gebeta_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INT, amount REAL, price REAL, too TEXT, peak INT, date LONG, time TEXT);");
                database.execSQL("INSERT INTO gebeta_log (type, price, date) VALUES (1, 2.0, 20260101);");
                if (withActivePackages) {
                    database.execSQL("CREATE TABLE active_packages (_id INTEGER PRIMARY KEY AUTOINCREMENT, package_type INTEGER, remaining_amount REAL, max_amount REAL, bought_on LONG, expires_on LONG);");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            }
        };
        old.getWritableDatabase();
        old.close();
    }

    @Test
    public void upgradesFromVersionOneAndTwo() {
        for (int version = 1; version <= 2; version++) {
            // Deleting first makes each pass start from the old schema rather than the previous
            // pass's upgraded file.
            TestSupport.app().deleteDatabase("gebeta.db");
            oldDatabase(version, version == 2);
            // Opening DBHelper on the old file runs its upgrade. The upgrade must add the newer
            // tables, rebuild the package table to the 32 seeded rows and keep the single log row.
            DBHelper upgraded = new DBHelper(TestSupport.app());
            SQLiteDatabase database = upgraded.getReadableDatabase();
            assertTrue(hasTable(database, DBHelper.ACTIVE_PACKAGES_TABLE));
            assertTrue(hasTable(database, DBHelper.PINNED_PACKAGES_TABLE));
            assertEquals(32, DatabaseUtils.queryNumEntries(database, DBHelper.PACKAGE_TYPE_TABLE));
            assertEquals(1, DatabaseUtils.queryNumEntries(database, DBHelper.GEBETA_LOG_TABLE));
            // The rebuilt table has the code columns that the package readers fetch.
            assertEquals(32, upgraded.getPackages(0).size());
            upgraded.close();
        }
    }

    @Test
    public void costsSinceTheBillDay() {
        Calendar today = Calendar.getInstance();
        ContentValues values = new ContentValues();
        // Ten types, each priced 1.5 today. The asserted totals show how types group into slots:
        // slots 3 and 4 each sum three types to 4.5.
        int[] types = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        for (int type : types) {
            values.put("type", type);
            values.put("price", 1.5);
            values.put("date", Long.parseLong(GebetaUtils.calendarToString(today, false)));
            db.getWritableDatabase().insert(DBHelper.GEBETA_LOG_TABLE, null, values);
        }
        // A type 1 row on the 28th of last month lies outside a period that starts today. values
        // still holds price 1.5; only type and date change.
        Calendar lastMonth = (Calendar) today.clone();
        lastMonth.add(Calendar.MONTH, -1);
        lastMonth.set(Calendar.DATE, 28);
        values.put("type", 1);
        values.put("date", Long.parseLong(GebetaUtils.calendarToString(lastMonth, false)));
        db.getWritableDatabase().insert(DBHelper.GEBETA_LOG_TABLE, null, values);

        Calendar billDay = Calendar.getInstance();
        float[] costs = db.getCosts(billDay);
        assertEquals(1.5f, costs[0], 0.001);
        assertEquals(1.5f, costs[1], 0.001);
        assertEquals(1.5f, costs[2], 0.001);
        assertEquals(4.5f, costs[3], 0.001);
        assertEquals(4.5f, costs[4], 0.001);
        assertEquals(1.5f, costs[5], 0.001);

        // A bill day later in the month than today starts the period last month.
        if (today.get(Calendar.DATE) < 28) {
            Calendar lateBillDay = Calendar.getInstance();
            lateBillDay.set(Calendar.DATE, 28);
            // Reached only before the 28th. The row from the 28th of last month then falls inside
            // the period, giving 1.5 + 1.5 = 3. getCosts also moves the passed Calendar back one
            // month, as the next line checks.
            assertEquals(3f, db.getCosts(lateBillDay)[0], 0.001);
            assertEquals((today.get(Calendar.MONTH) + 11) % 12, lateBillDay.get(Calendar.MONTH));
        }
    }

    @Test
    public void activePackagesDeductAcrossPackagesAndExpire() {
        assertNull(db.getActivePackages(0));
        assertFalse(db.monthlyPrecedesNightly());
        // Arguments include the type, the remaining and maximum amounts and, last, the expiry as a
        // 12-digit date-time number. With no rows, the query returned null and the
        // monthly-before-nightly check was false.
        db.addActivePackage(new ActivePackage(ActivePackage.DATA, 40, 100, 1, 202601010000L));
        db.addActivePackage(new ActivePackage(ActivePackage.DATA, 100, 100, 2, 202602010000L));
        db.addActivePackage(new ActivePackage(ActivePackage.MONTHLY_VOICE, 600, 600, 3, 202603010000L));
        db.addActivePackage(new ActivePackage(ActivePackage.NIGHT_VOICE, 600, 600, 4, 202603010000L));
        assertEquals(4, db.getActivePackages(0).size());
        assertEquals(2, db.getActivePackages(ActivePackage.DATA).size());
        // VOICE covers both the monthly and the nightly voice package.
        assertEquals(2, db.getActivePackages(ActivePackage.VOICE).size());
        assertTrue(db.monthlyPrecedesNightly());

        // 100 used: the soonest-expiring package (40) is used up and removed, 60 come off the next.
        db.deductUsedAmountFromActivePackage(ActivePackage.DATA, 100);
        ArrayList<ActivePackage> data = db.getActivePackages(ActivePackage.DATA);
        assertEquals(1, data.size());
        assertEquals(40f, data.get(0).getRemainingAmount(), 0.001);
        // Using more than is left drops the rest.
        db.deductUsedAmountFromActivePackage(ActivePackage.DATA, 1000);
        assertEquals(0, db.getActivePackages(ActivePackage.DATA).size());

        // Both voice packages expire at this value, so the table empties and the query returns
        // null again.
        db.expireActivePackage(202603010000L);
        assertNull(db.getActivePackages(0));
    }

    @Test
    public void quickBuyAndPackageUpdate() {
        db.addQuickBuyPackage(2);
        // Adding the same id twice keeps both entries, so three are listed.
        db.addQuickBuyPackage(2);
        db.addQuickBuyPackage(15);
        assertEquals(3, db.getQuickBuyPackages().size());
        db.removeQuickBuyPackage(2);
        assertEquals(15, db.getQuickBuyPackages().get(0).getId());

        ArrayList<GebetaPackage> fresh = new ArrayList<>();
        fresh.add(new GebetaPackage(15, 1, 2, 25, 2.5f, "*999*1*1*3*1*2*1#", "*999*1*2*3*1*2*{num}*1#"));
        fresh.add(new GebetaPackage(40, 2, 1, 1000, 20f, "self", "gift {num}"));
        // updatePackages replaces the seeded table with the two given packages. The pinned entry
        // for id 15 then reads the new amount and gift code, so quick buy refers to packages by
        // id.
        db.updatePackages(fresh);
        assertEquals(2, db.getPackages(0).size());
        GebetaPackage pinned = db.getQuickBuyPackages().get(0);
        assertEquals(25, pinned.getAmount());
        assertEquals("*999*1*2*3*1*2*{num}*1#", pinned.getGiftCode());
        // Durations 1 and 2 give two groups when all types are split.
        assertEquals(2, db.getSplitedPacakges(0).size());
    }
}
