/*
 * Drives the first-run wizard under Robolectric one fragment step at a time, against a fake call
 * log that callLog() fills. step() drains the main looper before each lookup, so every click's
 * fragment transaction has run before the next step is cast and checked. The main test walks
 * through the language choice and the relaunch it causes, back navigation, the details, time and
 * terms steps, and the permission request. At each step it checks the shared preferences written,
 * and at the end that MainActivity is started. The second test places the permission step directly
 * and expects a refusal to end setup without recording a call-log position.
 */
package tk.dorvalix.gebeta;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The setup wizard, step by step.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    /**
     * Steps are swapped by posted fragment transactions, so without draining the looper first the
     * lookup could still return the previous step.
     */
    private static Fragment step(FirstRunActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.activity_first_run);
    }

    /**
     * True when any code point lies in the Unicode Ethiopic block U+1200–U+137F, which shows that
     * a label was rendered in Amharic.
     */
    private static boolean isAmharic(CharSequence text) {
        return text.toString().codePoints().anyMatch(c -> c >= 0x1200 && c <= 0x137F);
    }

    /** A call log holding three outgoing calls and an incoming one. */
    private static void callLog() {
        // Replaces the call-log provider so that the inserts below land where the wizard's last
        // step reads them back.
        FakeProvider.install(CallLog.AUTHORITY);
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.DURATION, 30);
        call.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        call.put(CallLog.Calls.NUMBER, "0911000000");
        call.put(CallLog.Calls.CACHED_NAME, "A");
        call.put(CallLog.Calls.DATE, 0);
        // The same values go in three times as outgoing calls, and then once more as an incoming
        // call after the type is switched, making four rows.
        for (int i = 0; i < 3; i++) {
            TestSupport.app().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        }
        call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        TestSupport.app().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
    }

    @Test
    public void wizardRunsFromLanguageToMainActivity() {
        callLog();

        // Language: choosing Amharic stores it and relaunches the wizard in Amharic.
        FirstRunActivity first = Robolectric.buildActivity(FirstRunActivity.class).setup().get();
        FirstRunLanguage language = (FirstRunLanguage) step(first);
        assertFalse(language.nextButton.isEnabled());
        language.rbFirstRunAm.setChecked(true);
        // Checking the Amharic button alone stores the choice and finishes the activity; Next is
        // never clicked.
        assertEquals("am", TestSupport.prefs().getString("lang", null));
        assertTrue(first.isFinishing());
        Intent relaunch = shadowOf(first).getNextStartedActivity();
        assertEquals(FirstRunActivity.class.getName(), relaunch.getComponent().getClassName());

        // The relaunch intent is fed into a fresh activity, which plays the restart the finishing
        // activity asked for.
        FirstRunActivity wizard = Robolectric.buildActivity(FirstRunActivity.class, relaunch).setup().get();
        language = (FirstRunLanguage) step(wizard);
        assertTrue(language.rbFirstRunAm.isChecked());
        assertTrue(language.nextButton.isEnabled());
        assertTrue(isAmharic(language.nextButton.getText()));
        language.nextButton.performClick();

        // Back shows the language step again, with its choice, and relaunches nothing.
        assertTrue(step(wizard) instanceof FirstRunLetsMeet);
        // Back returns to the language step inside the same activity; the checks below show that
        // it neither finishes nor starts anything.
        wizard.onBackPressed();
        language = (FirstRunLanguage) step(wizard);
        assertTrue(language.rbFirstRunAm.isChecked());
        assertFalse(wizard.isFinishing());
        assertEquals(null, shadowOf(wizard).getNextStartedActivity());
        language.nextButton.performClick();

        // Let's meet: Next only after a SIM type; name and phone saved.
        FirstRunLetsMeet meet = (FirstRunLetsMeet) step(wizard);
        assertFalse(meet.btnFirstRunNext2.isEnabled());
        // Only a SIM-type choice enables Next, and name and phone are still empty at this point.
        meet.rgFirstRunSimType.check(R.id.rbFirstRunPostPaid);
        assertTrue(meet.btnFirstRunNext2.isEnabled());
        meet.etFirstRunName.setText("Abebe");
        meet.etFirstRunPhoneNumber.setText("0911223344");
        meet.btnFirstRunNext2.performClick();
        // Post-paid is stored as simType 1; the default of 0 would expose a missing write.
        assertEquals(1, TestSupport.prefs().getInt("simType", 0));
        assertEquals("Abebe", TestSupport.prefs().getString("username", null));
        assertEquals("0911223344", TestSupport.prefs().getString("phoneNo", null));

        FirstRunTimeSelector time = (FirstRunTimeSelector) step(wizard);
        time.timeType2.performClick();
        assertEquals(2, TestSupport.prefs().getInt("timeType", 0));

        // Terms: Finish only while agreed.
        FirstRunTerms terms = (FirstRunTerms) step(wizard);
        assertFalse(terms.nextButton.isEnabled());
        // Toggling the box back and forth shows that Finish follows the checkbox both ways, not
        // just on its first check.
        terms.cbFirstRunAgree.setChecked(true);
        assertTrue(terms.nextButton.isEnabled());
        terms.cbFirstRunAgree.setChecked(false);
        assertFalse(terms.nextButton.isEnabled());
        terms.cbFirstRunAgree.setChecked(true);
        terms.nextButton.performClick();

        // Permissions (API 23+): asked for, then setup ends.
        FirstRunPermission permission = (FirstRunPermission) step(wizard);
        ((Button) permission.getView().findViewById(R.id.btnFirstRunGrant)).performClick();
        // The grant button asks for the whole PERM_READ_CALL set in one request.
        assertEquals(FirstRunPermission.PERM_READ_CALL.length,
                shadowOf(wizard).getLastRequestedPermission().requestedPermissions.length);
        shadowOf(TestSupport.app()).grantPermissions(FirstRunPermission.PERM_READ_CALL);
        // Four granted results go back under request code 1, the code the fragment's callback is
        // given here.
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        permission.onRequestPermissionsResult(1, FirstRunPermission.PERM_READ_CALL, granted);

        // Granting ends setup: firstRun turns false, and lastCallLogId becomes 3, the count of
        // outgoing rows among the four that callLog() inserted.
        assertFalse(TestSupport.prefs().getBoolean("firstRun", true));
        assertEquals(3, TestSupport.prefs().getInt("lastCallLogId", 0));
        assertTrue(wizard.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lastCallLogIdStaysWithoutPermission() {
        callLog();
        FirstRunActivity wizard = Robolectric.buildActivity(FirstRunActivity.class).setup().get();
        // commitNow puts the permission step straight into the container, so no earlier step runs.
        FirstRunPermission permission = new FirstRunPermission();
        wizard.getSupportFragmentManager().beginTransaction().replace(R.id.activity_first_run, permission).commitNow();
        shadowOf(TestSupport.app()).denyPermissions(Manifest.permission.READ_CALL_LOG);
        // A single denied result is delivered; no call-log position may be written, yet setup
        // still counts as done.
        permission.onRequestPermissionsResult(1, FirstRunPermission.PERM_READ_CALL, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(TestSupport.prefs().contains("lastCallLogId"));
        assertFalse(TestSupport.prefs().getBoolean("firstRun", true));
    }
}
