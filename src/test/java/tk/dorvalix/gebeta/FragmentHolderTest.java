/*
 * Opens FragmentHolder with one int extra and checks the page it shows. whichFragment 1 gives the
 * expense log over gebeta_log rows written by log(), whichFragment 2 gives the about page, and a
 * packageType extra gives a package list. hold() drains the main looper before looking in the
 * activity_fragment_holder container, so the fragment's view is built by then.
 */
package tk.dorvalix.gebeta;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * FragmentHolder's three pages.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentHolderTest {

    private static Fragment hold(String extra, int value) {
        FragmentHolder holder = Robolectric.buildActivity(FragmentHolder.class,
                new Intent(TestSupport.app(), FragmentHolder.class).putExtra(extra, value)).setup().get();
        TestSupport.idle();
        return holder.getSupportFragmentManager().findFragmentById(R.id.activity_fragment_holder);
    }

    /**
     * Writes one gebeta_log row straight through DBHelper; only type, date, time and number vary,
     * so the number alone tells the rows apart in the list.
     */
    private static void log(int type, long date, String time, String to) {
        ContentValues values = new ContentValues();
        values.put(DBHelper.GEBETA_LOG_TYPE, type);
        values.put(DBHelper.GEBETA_LOG_AMOUNT, 60);
        values.put(DBHelper.GEBETA_LOG_PRICE, 0.83);
        values.put(DBHelper.GEBETA_LOG_TO, to);
        values.put(DBHelper.GEBETA_LOG_PEAK, 1);
        values.put(DBHelper.GEBETA_LOG_DATE, date);
        values.put(DBHelper.GEBETA_LOG_TIME, time);
        new DBHelper(TestSupport.app()).getWritableDatabase().insert(DBHelper.GEBETA_LOG_TABLE, null, values);
    }

    @Test
    public void expenseLogListsRowsNewestFirst() {
        // Newest first means by date and then by time: the row dated a day later leads despite its
        // earlier time, and of the two same-day rows the 2200 one comes before 0930.
        log(1, 20261201L, "0930", "0911000001");
        log(1, 20261202L, "0815", "0911000002");
        log(3, 20261201L, "2200", "0911000003");

        Fragment fragment = hold("whichFragment", 1);
        assertTrue(fragment instanceof ExpenseLogFragment);
        ListView list = (ListView) fragment.getView().findViewById(R.id.log_list);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("0911000002", ((LogAdapter.GebetaLog) list.getAdapter().getItem(0)).getLogTo());
        assertEquals("0911000003", ((LogAdapter.GebetaLog) list.getAdapter().getItem(1)).getLogTo());
        assertEquals("0911000001", ((LogAdapter.GebetaLog) list.getAdapter().getItem(2)).getLogTo());
        // Builds row 0 through the adapter's getView with no recycled view, so type 1 must map to
        // the outgoing-call label there.
        TextView type = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.log_list_type);
        assertEquals(fragment.getString(R.string.outgoing_call), type.getText().toString());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        Fragment fragment = hold("whichFragment", 2);
        assertTrue(fragment instanceof AboutFragment);
        assertEquals(fragment.getString(R.string.app_name),
                ((TextView) fragment.getView().findViewById(R.id.about_app_name)).getText().toString());
        // Only checks that the version line contains the expected version text, not its exact
        // wording.
        assertTrue(((TextView) fragment.getView().findViewById(R.id.about_version)).getText().toString().contains("2.8"));
    }

    @Test
    public void otherwiseAPackageListOfTheType() {
        Fragment fragment = hold("packageType", 2);
        assertTrue(fragment instanceof PackageFragment);
        // Package type 2 is expected to list seven packages.
        assertEquals(7, ((PackageFragment) fragment).packageAdapter.getCount());
    }
}
