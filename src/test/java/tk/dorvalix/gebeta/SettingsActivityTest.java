/*
 * Drives SettingsActivity through its widgets and checks what it writes to shared preferences and
 * what it shows. settings() seeds English, the "gebeta_orig" theme and SIM type 2 before building
 * the screen. Name and phone are edited through a SetNameAndPhone dialog found under the tag
 * "123", and spinner listeners are called directly rather than through touch. Changing the
 * language finishes and restarts the screen, and back leads to MainActivity.
 */
package tk.dorvalix.gebeta;

import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tk.dorvalix.gebeta.TestSupport.prefs;

/**
 * The settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static SettingsActivity settings() {
        // These seeds fix the starting state; with simType 2 the bill-date selector starts hidden.
        prefs().edit().putString("lang", "en").putString("theme", "gebeta_orig").putInt("simType", 2).apply();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TestSupport.idle();
        return activity;
    }

    private static SettingsActivity.SetNameAndPhone openDialog(SettingsActivity activity, int row) {
        // Tapping a row opens the dialog, and idling commits the fragment so the tag lookup finds
        // it.
        activity.findViewById(row).performClick();
        TestSupport.idle();
        return (SettingsActivity.SetNameAndPhone) activity.getSupportFragmentManager().findFragmentByTag("123");
    }

    @Test
    public void nameAndPhoneDialogs() {
        SettingsActivity activity = settings();
        assertFalse(activity.isFinishing());

        SettingsActivity.SetNameAndPhone dialog = openDialog(activity, R.id.displayNameLayout);
        // An empty entry writes nothing, and the shown name stays "John Smith".
        dialog.editText.setText("");
        dialog.setButton.performClick();
        assertFalse(prefs().contains("username"));
        assertEquals("John Smith", activity.displayName.getText().toString());

        dialog = openDialog(activity, R.id.displayNameLayout);
        dialog.editText.setText("Abebe");
        dialog.setButton.performClick();
        assertEquals("Abebe", prefs().getString("username", null));
        assertEquals("Abebe", activity.displayName.getText().toString());

        dialog = openDialog(activity, R.id.displayPhoneNoLayout);
        dialog.editText.setText("0911223344");
        dialog.setButton.performClick();
        assertEquals("0911223344", prefs().getString("phoneNo", null));
        assertEquals("0911223344", activity.displayPhone.getText().toString());
    }

    @Test
    public void simTypeBillDaySwitchesAndTimeType() {
        SettingsActivity activity = settings();
        assertEquals(View.GONE, activity.dateSelectorLayout.getVisibility());
        Spinner sim = activity.simTypeSelector;
        // The listener is called directly with position and id 1, which stores simType 1 and shows
        // the bill-date selector.
        sim.getOnItemSelectedListener().onItemSelected(sim, null, 1, 1);
        assertEquals(1, prefs().getInt("simType", 0));
        assertEquals(View.VISIBLE, activity.dateSelectorLayout.getVisibility());

        Spinner day = activity.dateSelector;
        // Position 14 stores day 15: the stored day is the position plus one.
        day.getOnItemSelectedListener().onItemSelected(day, null, 14, 14);
        assertEquals(15, prefs().getInt("postPaidBillDate", 0));

        // Each switch and radio button writes its preference as soon as it changes.
        activity.midnightCalibrateSwitch.setChecked(true);
        assertTrue(prefs().getBoolean("midnightCalibrate", false));
        activity.lowBalance.setChecked(true);
        assertTrue(prefs().getBoolean("lowBalanceNotification", false));
        activity.timeType2.setChecked(true);
        assertEquals(2, prefs().getInt("timeType", 0));
    }

    @Test
    public void languageAndThemeRestartAndBackGoesHome() {
        SettingsActivity activity = settings();
        Spinner language = activity.languageSelector;
        // Position 1 selects "am". A language change finishes SettingsActivity and starts it
        // again.
        language.getOnItemSelectedListener().onItemSelected(language, null, 1, 1);
        assertEquals("am", prefs().getString("lang", null));
        assertTrue(activity.isFinishing());
        assertEquals(SettingsActivity.class.getName(), TestSupport.started().getComponent().getClassName());

        SettingsActivity amharic = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The new screen resolves strings in Amharic: R.string.english contains characters from
        // the Ethiopic block U+1200 to U+137F.
        assertTrue(amharic.getString(R.string.english).codePoints().anyMatch(c -> c >= 0x1200 && c <= 0x137F));

        Spinner theme = amharic.themeSelector;
        // Position 1 of the theme spinner stores "grace_ui".
        theme.getOnItemSelectedListener().onItemSelected(theme, null, 1, 1);
        assertEquals("grace_ui", prefs().getString("theme", null));

        SettingsActivity last = settings();
        // Back from settings both finishes the screen and starts MainActivity.
        last.onBackPressed();
        assertTrue(last.isFinishing());
        assertEquals(MainActivity.class.getName(), TestSupport.started().getComponent().getClassName());
    }
}
