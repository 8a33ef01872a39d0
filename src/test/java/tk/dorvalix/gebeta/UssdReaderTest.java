/*
 * Drives the USSDReader accessibility service with made-up window-state events from the phone app
 * and checks what a balance reply changes. Each event goes through show, which hands it straight
 * to onAccessibilityEvent and then drains the main looper, so work posted by the service has run
 * before the asserts. reply builds a reply text around a given balance. One test checks that a
 * valid reply stores the balance, maximum and expiry, backs out of the dialog once and moves
 * MainActivity's pager. The other feeds texts that must all be ignored.
 */
package tk.dorvalix.gebeta;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tk.dorvalix.gebeta.TestSupport.prefs;

/**
 * The accessibility service that reads the balance reply from the phone app's dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class UssdReaderTest {

    /**
     * Created through Robolectric's service lifecycle, so shadowOf(reader) can report the global
     * actions the service performs.
     */
    private final USSDReader reader = Robolectric.setupService(USSDReader.class);

    private void show(CharSequence text) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.android.phone");
        // A null text leaves the event's text list empty, which is the case show(null) tests
        // below.
        if (text != null) {
            event.getText().add(text);
        }
        reader.onAccessibilityEvent(event);
        TestSupport.idle();
    }

    private static String reply(String balance) {
        return "Dear Customer, your balance is " + balance + " Birr and will expire on 2027-01-31. Ethio telecom";
    }

    @Test
    public void balanceReplyIsStoredClosedAndShown() {
        MainActivity main = TestSupport.startMain();
        HomeFragment home = TestSupport.page(main, HomeFragment.class);
        // Written after MainActivity is up; the flag set true here must read false once the first
        // reply is handled.
        prefs().edit().putInt("simType", 2).putFloat("creditMax", 100f).putBoolean(GebetaUtils.SP_USSD_REQUESTED, true).apply();
        assertEquals(0, MainActivity.viewPager.getCurrentItem());

        show(reply("12.50"));
        assertEquals(12.5f, prefs().getFloat("currentBalance", 0f), 0.001);
        // 12.5 is below the stored 100, so creditMax is left as it was.
        assertEquals(100f, prefs().getFloat("creditMax", 0f), 0.001);
        assertEquals("2027-01-31", prefs().getString("expiresOnCredit", ""));
        assertEquals(Collections.singletonList(AccessibilityService.GLOBAL_ACTION_BACK),
                shadowOf(reader).getGlobalActionsPerformed());
        assertFalse(prefs().getBoolean(GebetaUtils.SP_USSD_REQUESTED, true));
        assertEquals(1, MainActivity.viewPager.getCurrentItem());
        assertTrue(home.tvAvailableCredit.getText().toString().startsWith(String.format("%1.2f", 12.5f)));

        // A reply the user asked for stays on screen; a larger balance raises the maximum. The
        // expiry is read after "expire on", not after an earlier "on".
        show(reply("1 250").replace("Birr and", "Birr, bonus 0 Birr, and").replace("01-31", "03-01"));
        // "1 250", space included, is read as 1250, which replaces the maximum of 100.
        assertEquals(1250f, prefs().getFloat("creditMax", 0f), 0.001);
        assertEquals("2027-03-01", prefs().getString("expiresOnCredit", ""));
        // The first reply already cleared SP_USSD_REQUESTED, so this reply adds no second BACK
        // action.
        assertEquals(1, shadowOf(reader).getGlobalActionsPerformed().size());
    }

    @Test
    public void otherTextsChangeNothing() {
        prefs().edit().putFloat("currentBalance", 30f).apply();
        show(null);
        // Each lacks one of the three phrases.
        show(reply("12").replace("balance is", "credit is"));
        show(reply("12").replace("expire on", "end on"));
        show(reply("12").replace("telecom", "mobile"));
        show(reply("twelve"));
        // Exact comparison, since no event may touch the seeded 30.
        assertEquals(30f, prefs().getFloat("currentBalance", 0f), 0);
        assertFalse(prefs().contains("creditMax"));
        assertTrue(shadowOf(reader).getGlobalActionsPerformed().isEmpty());
        // Ignored texts also send no broadcast from the application.
        assertTrue(shadowOf(TestSupport.app()).getBroadcastIntents().isEmpty());
    }
}
