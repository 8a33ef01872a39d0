/*
 * Opens MainActivity and checks its HomeFragment page in three cases. A pre-paid SIM shows credit
 * and package graphs and lists, and a post-paid SIM shows the running cost since the bill day. The
 * third case checks what the buttons, presses and balance dialog start or store. Each test writes
 * shared preferences and DBHelper rows before home() builds the page, because the page reads them
 * when it is shown. Later changes reach the page through a broadcast or refreshStats().
 */
package tk.dorvalix.gebeta;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.echo.holographlibrary.PieGraph;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tk.dorvalix.gebeta.TestSupport.started;

/**
 * The status page.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private static HomeFragment home() {
        return TestSupport.page(TestSupport.startMain(), HomeFragment.class);
    }

    private static PieGraph graph(HomeFragment home, int id) {
        return (PieGraph) home.getView().findViewById(id);
    }

    @Test
    public void prePaidCreditAndPackageCards() {
        TestSupport.prefs().edit().putInt("simType", 2).putFloat("currentBalance", 120f).putFloat("creditMax", 500f)
                .putBoolean("onDataPackage", true).putFloat("dataPackageMax", 100f).putFloat("dataPackageAvailable", 30f)
                .putBoolean("onSmsPackage", false).apply();
        // Adding 100000000 to the twelve-digit stamp raises its year by one, giving an expiry a
        // year ahead.
        long later = Long.parseLong(GebetaUtils.calendarToString(Calendar.getInstance(), true)) + 100000000L;
        DBHelper db = new DBHelper(TestSupport.app());
        // One data and one nightly voice package feed the two lists counted below.
        db.addActivePackage(new ActivePackage(ActivePackage.DATA, 30, 100, 0, later));
        db.addActivePackage(new ActivePackage(ActivePackage.NIGHT_VOICE, 600, 30, 0, later));

        HomeFragment home = home();
        assertEquals(String.format(java.util.Locale.getDefault(), "%1.2f", 120f) + "\n" + home.getString(R.string.birr),
                home.tvAvailableCredit.getText().toString());
        PieGraph credit = graph(home, R.id.creditGraph);
        // The slices are the balance and the rest of creditMax: 120 and 500 − 120 = 380.
        assertEquals(120f, credit.getSlices().get(0).getValue(), 0.01);
        assertEquals(380f, credit.getSlices().get(1).getValue(), 0.01);

        PieGraph data = graph(home, R.id.dataGraph);
        // The second data slice is the used part, 100 − 30 = 70; with the SMS package off, its
        // figure shows as --.
        assertEquals(70f, data.getSlices().get(1).getValue(), 0.01);
        assertEquals("--", home.tvAvailableSms.getText().toString());
        assertEquals(1, home.activeDataPackageList.getAdapter().getCount());
        assertEquals(1, home.activeVoicePackageList.getAdapter().getCount());
        assertEquals(0, home.activeSmsPackageList.getAdapter().getCount());

        // View and hide the active package list.
        int before = home.activeDataPackageList.getVisibility();
        // The details toggle must change the list's visibility, whichever state it starts in.
        home.dataPackagesHideViewDetails.performClick();
        assertTrue(before != home.activeDataPackageList.getVisibility());

        // Balance broadcasts refresh the card.
        TestSupport.prefs().edit().putFloat("currentBalance", 50f).apply();
        // USER_ACTION makes the page reread the balance into the same graph object.
        TestSupport.app().sendBroadcast(new Intent(USSDReader.USER_ACTION));
        TestSupport.idle();
        assertEquals(50f, credit.getSlices().get(0).getValue(), 0.01);
    }

    @Test
    public void postPaidShowsCostsSinceBillDay() {
        Calendar today = Calendar.getInstance();
        // simType 1 is post-paid; with today as the bill day, only rows dated from today count.
        TestSupport.prefs().edit().putInt("simType", 1).putInt("postPaidBillDate", today.get(Calendar.DATE)).apply();
        DBHelper helper = new DBHelper(TestSupport.app());
        ContentValues values = new ContentValues();
        // Rows of 2.5 (type 1) and 0.35 (type 3) today, plus another 0.35 on an old date, give a
        // shown total of 2.5 + 0.35 = 2.85.
        values.put("type", 1);
        values.put("price", 2.5);
        values.put("date", Long.parseLong(GebetaUtils.calendarToString(today, false)));
        helper.getWritableDatabase().insert("gebeta_log", null, values);
        values.put("type", 3);
        values.put("price", 0.35);
        helper.getWritableDatabase().insert("gebeta_log", null, values);
        values.put("date", 20000101L);
        helper.getWritableDatabase().insert("gebeta_log", null, values);

        HomeFragment home = home();
        assertEquals("2.85\n" + home.getString(R.string.br), home.tvAvailableCredit.getText().toString());
        assertEquals(View.VISIBLE, home.colorLabel.getVisibility());

        // A bill day later in the month than today: the period began on it last month.
        if (today.get(Calendar.DATE) < today.getActualMaximum(Calendar.DATE)) {
            // Skipped on the month's last day, which has no next day of the month. A bill day of
            // tomorrow's date puts the period's start on that day a month back, shown after the
            // from label as the month name and the day.
            TestSupport.prefs().edit().putInt("postPaidBillDate", today.get(Calendar.DATE) + 1).apply();
            home.refreshStats();
            Calendar start = Calendar.getInstance();
            start.set(Calendar.DATE, today.get(Calendar.DATE) + 1);
            start.add(Calendar.MONTH, -1);
            assertTrue(home.tvExpiresOn.getText().toString().startsWith(home.getString(R.string.from) + " "
                    + start.getDisplayName(Calendar.MONTH, Calendar.LONG, java.util.Locale.getDefault()) + " " + start.get(Calendar.DATE) + " "));
        }

        // A long press explains that only pre-paid balances are entered by hand.
        home.creditInfo.performLongClick();
        // On a post-paid SIM the long press only shows this toast.
        assertEquals("You must be a pre paid user to align remaining credit", TestSupport.lastToast());
    }

    @Test
    public void buttonsAndBalanceEnteredByHand() {
        shadowOf(TestSupport.app()).grantPermissions(FirstRunPermission.PERM_READ_CALL);
        TestSupport.prefs().edit().putInt("simType", 2).putFloat("creditMax", 100f).apply();
        HomeFragment home = home();

        // A short press opens FragmentHolder on the expense log (whichFragment 1), the SMS button
        // opens the purchase screen with type 2, and the data refresh dials *804#.
        home.creditInfo.performClick();
        Intent log = started();
        assertEquals(FragmentHolder.class.getName(), log.getComponent().getClassName());
        assertEquals(1, log.getIntExtra("whichFragment", -1));
        home.btnBuySms.performClick();
        assertEquals(2, started().getIntExtra("type", -1));
        home.btnRefreshData.performClick();
        assertEquals("*804#", TestSupport.dialled(started()));

        // The dialog asks for the balance; releasing the long press opens no expense log.
        TestSupport.longPress(home.creditInfo, home.creditInfo.getWidth() / 2f, home.creditInfo.getHeight() / 2f);
        // The touch-driven long press starts one call intent and nothing after it, so the release
        // must not also count as a click.
        assertEquals(Intent.ACTION_CALL, started().getAction());
        assertNull(started());
        HomeFragment.SetBalanceDialog dialog = (HomeFragment.SetBalanceDialog)
                home.getFragmentManager().findFragmentByTag("123");
        // Non-numeric input gives a toast and leaves the balance at its default.
        dialog.editText.setText("abc");
        dialog.setButton.performClick();
        assertEquals("Wrong Input", TestSupport.lastToast());
        assertEquals(0f, TestSupport.prefs().getFloat("currentBalance", 0f), 0);

        // A second long press reopens the dialog; 56.44 becomes the balance and is added to
        // creditMax (100 + 56.44 = 156.44), and the credit label updates once the looper runs.
        home.creditInfo.performLongClick();
        TestSupport.idle();
        dialog = (HomeFragment.SetBalanceDialog) home.getFragmentManager().findFragmentByTag("123");
        dialog.editText.setText("56.44");
        dialog.setButton.performClick();
        assertEquals(56.44f, TestSupport.prefs().getFloat("currentBalance", 0f), 0.001);
        assertEquals(156.44f, TestSupport.prefs().getFloat("creditMax", 0f), 0.001);
        TestSupport.idle();
        assertTrue(home.tvAvailableCredit.getText().toString().startsWith(String.format("%1.2f", 56.44f)));
    }
}
