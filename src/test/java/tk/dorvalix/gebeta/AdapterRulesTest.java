/*
 * Robolectric checks of display rules. It covers the text arrays that PackageAdapter and
 * AllActions build from a package and the row ActivePackageAdapter draws for a stored active
 * package. It also covers the rows LogAdapter draws for data and call entries, including a
 * recycled row. Each test builds its inputs directly and reads the texts back from the views.
 */
package tk.dorvalix.gebeta;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

/**
 * The rules behind the lists: package texts, active package rows and log rows.
 */
@RunWith(RobolectricTestRunner.class)
public class AdapterRulesTest {

    private final Context context = TestSupport.app();

    private String string(int id) {
        return context.getString(id);
    }

    @Test
    public void packageTexts() {
        // Arguments are id, duration, type, amount and price. An amount of 1000 with type 1 shows
        // as 1 GB, and a duration of 30 as one month. Index 0 holds the amount text, index 2 the
        // duration and index 3 the description.
        String[] gb = PackageAdapter.packageToText(new GebetaPackage(7, 30, 1, 1000, 165f), context);
        assertEquals("1 " + string(R.string.gb), gb[0]);
        assertEquals(string(R.string.For) + " 1 " + string(R.string.month), gb[2]);
        String[] weekend = PackageAdapter.packageToText(new GebetaPackage(1, 2, 1, 500, 5f), context);
        assertEquals("500 " + string(R.string.mb), weekend[0]);
        assertEquals(string(R.string.weekend_package_description), weekend[3]);
        // Duration 0 with type 3 is described as a seven-hour window, with the voice disclaimer as
        // its description.
        String[] nightVoice = PackageAdapter.packageToText(new GebetaPackage(21, 0, 3, 30, 3.49f), context);
        assertEquals(string(R.string.For) + " 7 " + string(R.string.hrs), nightVoice[2]);
        assertEquals(string(R.string.voiceDisclaimer), nightVoice[3]);
        assertEquals(string(R.string.voiceMonthDesc), PackageAdapter.packageToText(new GebetaPackage(25, 30, 3, 100, 60f), context)[3]);
        assertEquals(string(R.string.voiceMonthDesc2), PackageAdapter.packageToText(new GebetaPackage(27, 30, 3, 250, 140f), context)[3]);

        // The quick-buy text gives nightly data a six-hour window.
        String[] nightData = AllActions.packageToText(new GebetaPackage(30, 0, 1, 25, 3f), context);
        assertEquals(string(R.string.For) + " 6 " + string(R.string.hrs), nightData[2]);
        // An unknown type (9) yields an empty amount text rather than an error.
        assertEquals("", AllActions.packageToText(new GebetaPackage(1, 5, 9, 1, 1f), context)[0]);
    }

    @Test
    public void activePackageRowShowsMinutesAndPercentage() {
        Calendar in3Days = Calendar.getInstance();
        in3Days.add(Calendar.DATE, 3);
        in3Days.add(Calendar.HOUR_OF_DAY, 1);
        DBHelper db = new DBHelper(context);
        // 1800 remaining against a maximum of 120 shows as 30 minutes, which is 25% of 120, so the
        // remaining amount is read as seconds. The expiry is three days and one hour ahead, so the
        // gap stays above three whole days while the test runs.
        db.addActivePackage(new ActivePackage(ActivePackage.NIGHT_VOICE, 1800, 120,
                0, Long.parseLong(GebetaUtils.calendarToString(in3Days, true))));
        // An adapter built for VOICE also lists the NIGHT_VOICE row.
        ActivePackageAdapter adapter = new ActivePackageAdapter(ActivePackage.VOICE, context);
        View row = adapter.getView(0, null, new FrameLayout(context));
        assertEquals("30", ((TextView) row.findViewById(R.id.remaining_amount)).getText().toString());
        assertEquals("/120", ((TextView) row.findViewById(R.id.max_amount)).getText().toString());
        assertEquals("MINUTES", ((TextView) row.findViewById(R.id.package_unit)).getText().toString());
        assertEquals("25%", ((TextView) row.findViewById(R.id.percentage_remaining)).getText().toString());
        assertEquals("EXPIRES IN 3 DAYS", ((TextView) row.findViewById(R.id.expires_in_text)).getText().toString());
    }

    @Test
    public void logRowsByType() {
        LogAdapter adapter = new LogAdapter(context);
        // Arguments are type, amount, price, recipient, peak flag, date and time. The peak value
        // reads differently by type: 1 on a data row is "Not on Package", while 0 on a call row is
        // "Off Peak Hours".
        adapter.addLog(new LogAdapter.GebetaLog(2, 12.5, 4.375, "Internet", 1, 20000305L, "2359"));
        adapter.addLog(new LogAdapter.GebetaLog(1, 42.9, 0.6, "0911", 0, 20000305L, "0930"));
        View data = adapter.getView(0, null, new FrameLayout(context));
        assertEquals(string(R.string.used_data), ((TextView) data.findViewById(R.id.log_list_type)).getText().toString());
        assertEquals("Not on Package", ((TextView) data.findViewById(R.id.log_list_peak)).getText().toString());
        // Data rows show only the date, while call rows add the time, as in "Mar 5 | 09:30 AM"
        // from "0930".
        assertEquals("Mar 5", ((TextView) data.findViewById(R.id.log_list_date)).getText().toString());
        // The data row is recycled for the call, whose "To" caption comes back.
        View call = adapter.getView(1, data, new FrameLayout(context));
        assertEquals(string(R.string.recipient), ((TextView) call.findViewById(R.id.constant_to)).getText().toString());
        // 42.9 seconds are shown truncated to 42.
        assertEquals("42 " + string(R.string.seconds_short), ((TextView) call.findViewById(R.id.log_list_amount)).getText().toString());
        assertEquals("Off Peak Hours", ((TextView) call.findViewById(R.id.log_list_peak)).getText().toString());
        assertEquals("Mar 5 | 09:30 AM", ((TextView) call.findViewById(R.id.log_list_date)).getText().toString());
    }
}
