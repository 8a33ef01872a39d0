/*
 * Checks the GebetaUtils string helpers directly: the twelve- and eight-digit date forms and
 * parsing them back, remaining time as a count and a unit, display text for dates and times, and
 * how phone numbers are normalised and matched to contact names.
 */
package tk.dorvalix.gebeta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

/**
 * GebetaUtils' dates, times, phone numbers and contact names.
 */
@RunWith(RobolectricTestRunner.class)
public class GebetaUtilsTest {

    @Test
    public void datesRoundTripAndFallBack() {
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.MARCH, 5, 9, 7);
        // With time the form is year, month, day, hour and minute; without time it is just the
        // first eight digits.
        assertEquals("202603050907", GebetaUtils.calendarToString(c, true));
        assertEquals("20260305", GebetaUtils.calendarToString(c, false));
        // Round-trips the twelve-digit form; an eight-digit string parsed with the time flag still
        // keeps its date, and unparsable text gives today's date.
        Calendar parsed = GebetaUtils.stringToCalendar("202603050907", true);
        assertEquals("202603050907", GebetaUtils.calendarToString(parsed, true));
        // A date without its time keeps the date; junk falls back to now.
        assertEquals("20260305", GebetaUtils.calendarToString(GebetaUtils.stringToCalendar("20260305", true), false));
        assertEquals(GebetaUtils.calendarToString(Calendar.getInstance(), false),
                GebetaUtils.calendarToString(GebetaUtils.stringToCalendar("junk", true), false));
    }

    @Test
    public void remainingTimeUnits() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, 30);
        // The extra half minute keeps the minute-precision string at least 30 minutes ahead when
        // remainingTime compares it with now.
        c.add(Calendar.SECOND, 30);
        assertEquals(GebetaUtils.MINUTE, GebetaUtils.remainingTime(GebetaUtils.calendarToString(c, true))[1]);
        // At 5 h 30 min the unit moves to HOUR with count 5; three more days give DAY and 3, with
        // the smaller parts dropped.
        c.add(Calendar.HOUR_OF_DAY, 5);
        int[] hours = GebetaUtils.remainingTime(GebetaUtils.calendarToString(c, true));
        assertEquals(GebetaUtils.HOUR, hours[1]);
        assertEquals(5, hours[0]);
        c.add(Calendar.DATE, 3);
        int[] days = GebetaUtils.remainingTime(GebetaUtils.calendarToString(c, true));
        assertEquals(GebetaUtils.DAY, days[1]);
        assertEquals(3, days[0]);
    }

    @Test
    public void parseDateAndTime() {
        Calendar c = Calendar.getInstance();
        assertEquals(TestSupport.app().getString(R.string.today),
                GebetaUtils.parseDate(GebetaUtils.calendarToString(c, true), TestSupport.app()));
        c.add(Calendar.DATE, -1);
        assertEquals(TestSupport.app().getString(R.string.yesterday),
                GebetaUtils.parseDate(GebetaUtils.calendarToString(c, true), TestSupport.app()));
        // Dates that are neither today nor yesterday show as an abbreviated month and day.
        assertEquals("Mar 5", GebetaUtils.parseDate("200003051200", TestSupport.app()));

        // Expected renderings: a three-digit time is padded to a two-digit hour, an afternoon hour
        // has no leading zero, midnight shows as 12, and non-digits only gain a leading zero.
        assertEquals("09:30 AM", GebetaUtils.parseTime("930"));
        assertEquals("2:05 PM", GebetaUtils.parseTime("1405"));
        assertEquals("12:00 AM", GebetaUtils.parseTime("0000"));
        assertEquals("0ab", GebetaUtils.parseTime("ab"));
    }

    @Test
    public void phoneNumbersAndContactNames() {
        // The country code, separators and leading zero are stripped, leaving the nine-digit local
        // number; short service numbers stay as given.
        assertEquals("911223344", GebetaUtils.formatPhoneNumber("+251 911-22-33-44"));
        assertEquals("911223344", GebetaUtils.formatPhoneNumber("0911223344"));
        assertEquals("994", GebetaUtils.formatPhoneNumber("994"));

        // Without a contacts provider the number stays.
        assertEquals("0911223344", GebetaUtils.numberToName("0911223344", TestSupport.app()));
        // The contact is stored in international form, yet the local form finds it; a number with
        // no contact comes back unchanged.
        TestSupport.contact("+251911223344");
        assertEquals("Abebe", GebetaUtils.numberToName("0911223344", TestSupport.app()));
        assertEquals("0922000000", GebetaUtils.numberToName("0922000000", TestSupport.app()));
    }
}
