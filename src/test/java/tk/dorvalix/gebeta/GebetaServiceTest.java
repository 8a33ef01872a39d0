/*
 * Runs GebetaService through a ServiceController, as Android would start it. Each start is checked
 * for how it bills calls, mobile data and sent SMS against the credit or active bundles, expires
 * packages, refreshes the widget and re-arms itself. The NEW_DAY, night-voice and boot broadcasts
 * are tested as well. Every test begins with call-log and SMS permissions, no active network,
 * setup done and 100 of credit, at a weekday noon. at() fakes the phone's clock by shifting the
 * default time zone, which @After restores. start() reuses one service instance, so repeated
 * starts act like successive alarm wakes.
 */
package tk.dorvalix.gebeta;

import android.Manifest;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.CallLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.Arrays;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tk.dorvalix.gebeta.TestSupport.app;
import static tk.dorvalix.gebeta.TestSupport.prefs;

/**
 * The background service as Android starts it, its alarms, and the boot receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class GebetaServiceTest {

    /**
     * An expiry in the twelve-digit year-month-day-hour-minute form that calendarToString
     * produces, far enough ahead that no package using it expires during a test.
     */
    private static final long FAR = 209901010000L;
    /**
     * Bytes in one megabyte (2^20); traffic counters are set in whole multiples of it, so usage
     * comes out in whole MB.
     */
    private static final int MB = 1048576;

    /**
     * Captured at construction, before setUp calls at(), so restoreZone can undo the shift for
     * later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final DBHelper db = new DBHelper(app());
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    /**
     * Null until the first start(); kept so that later starts reach the same service object.
     */
    private ServiceController<GebetaService> service;

    @Before
    public void setUp() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS);
        // With no active network, data billing stays out of the call and SMS tests unless a test
        // sets a network.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        prefs().edit().putBoolean("firstRun", false).putFloat("currentBalance", 100f).apply();
        at(false, 12);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Calendar.getInstance() reads the real clock, so the phone's time is set through the default
     * zone: half past the hour on the next Sunday, or on the next other day whose day of the month
     * is no holiday's in any month.
     */
    private static void at(boolean sunday, int hour) {
        // Example: at 08:00 UTC on a weekday whose date is not listed, with hour 12, day becomes
        // 12:30 UTC that same date and the offset is +4.5 h. The loop only adds whole days, until
        // Sunday-ness matches and, on other days, the date is not in the list.
        long now = System.currentTimeMillis();
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.setTimeInMillis(now);
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, 30);
        while (sunday != (day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                || !sunday && Arrays.asList(1, 2, 5, 7, 11, 12, 14, 16, 19, 26, 28).contains(day.get(Calendar.DATE))) {
            day.add(Calendar.DATE, 1);
        }
        // Calendar.getInstance() in the app then reads the chosen wall time, moving on from it as
        // the real clock runs.
        TimeZone.setDefault(new SimpleTimeZone((int) (day.getTimeInMillis() - now), "phone"));
    }

    private void start() {
        if (service == null) {
            service = Robolectric.buildService(GebetaService.class).create();
        }
        // Flags 0 and startId 1 on every call; idle() then runs whatever the service posted to the
        // main looper.
        service.startCommand(0, 1);
        TestSupport.idle();
    }

    /**
     * Writes a call-log row with an empty cached name and date 0; the tests expect lastCallLogId
     * to count these rows, as 2 after two and 9 after nine.
     */
    private static void call(String number, int type, long seconds) {
        ContentValues row = new ContentValues();
        row.put(CallLog.Calls.NUMBER, number);
        row.put(CallLog.Calls.TYPE, type);
        row.put(CallLog.Calls.DURATION, seconds);
        row.put(CallLog.Calls.CACHED_NAME, "");
        row.put(CallLog.Calls.DATE, 0L);
        app().getContentResolver().insert(CallLog.Calls.CONTENT_URI, row);
    }

    private static float pref(String key) {
        // -1 as default, so a missing key never matches an expected value.
        return prefs().getFloat(key, -1f);
    }

    /** The last gebeta_log row: type, amount, price, peak, to. */
    private String lastLog() {
        // The number column is named too; an empty table yields an empty string.
        Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT type, amount, price, peak, too FROM gebeta_log ORDER BY _id DESC LIMIT 1", null);
        String row = c.moveToFirst() ? c.getInt(0) + " " + c.getFloat(1) + " " + c.getFloat(2) + " " + c.getInt(3) + " " + c.getString(4) : "";
        c.close();
        return row;
    }

    private float remaining(int type) {
        return db.getActivePackages(type).get(0).getRemainingAmount();
    }

    @Test
    public void callsAreBilledAtThePeakOrOffPeakRate() {
        FakeProvider.install(CallLog.AUTHORITY);
        // At 06:30 on a weekday, 60 outgoing seconds are billed at the peak rate of 0.83, taking
        // 100 to 99.17, while the 600-second incoming call costs nothing.
        at(false, 6);
        call("0911", CallLog.Calls.INCOMING_TYPE, 600);
        call("0911", CallLog.Calls.OUTGOING_TYPE, 60);
        start();
        assertEquals(99.17f, pref("currentBalance"), 0.001);
        assertEquals("1 60.0 0.83 1 0911", lastLog());
        assertEquals(2, prefs().getInt("lastCallLogId", 0));

        // Sunday 10:30 and weekday 21:30 are off-peak at 0.35 a minute: 60 s costs 0.35 and 120 s
        // costs 0.70, so 99.17 − 0.35 − 0.70 = 98.12.
        at(true, 10);
        call("0922", CallLog.Calls.OUTGOING_TYPE, 60);
        start();
        assertEquals("1 60.0 0.35 0 0922", lastLog());
        at(false, 21);
        call("0933", CallLog.Calls.OUTGOING_TYPE, 120);
        start();
        assertEquals("1 120.0 0.7 0 0933", lastLog());
        assertEquals(98.12f, pref("currentBalance"), 0.001);

        // Calls of no duration and to the free numbers are passed over.
        for (String number : new String[]{"0944", "994", "909", "905", "903"}) {
            // Five more rows take ids 5 to 9: the zero-length call and the four short numbers
            // change neither balance nor log, yet still move lastCallLogId to 9.
            call(number, CallLog.Calls.OUTGOING_TYPE, number.equals("0944") ? 0 : 60);
            start();
        }
        assertEquals(98.12f, pref("currentBalance"), 0.001);
        assertEquals("1 120.0 0.7 0 0933", lastLog());
        assertEquals(9, prefs().getInt("lastCallLogId", 0));
    }

    @Test
    public void callsComeOffVoiceBundles() {
        FakeProvider.install(CallLog.AUTHORITY);
        // Each bundle holds 600 seconds; the fourth argument is 1 for the nightly bundle and 2 for
        // the monthly one, which matters further down.
        db.addActivePackage(new ActivePackage(ActivePackage.NIGHT_VOICE, 600, 600, 1, FAR));
        db.addActivePackage(new ActivePackage(ActivePackage.MONTHLY_VOICE, 600, 600, 2, FAR));
        prefs().edit().putBoolean("onVoicePackage", true).putFloat("voicePackageAvailable", 600f)
                .putBoolean("onVoiceMonPackage", true).putFloat("voicePackageMonAvailable", 600f)
                .putString("voicePackageMonExpDate", Long.toString(FAR)).apply();

        // Calls at 23:30 and 05:30 draw on the nightly bundle (600 − 200 = 400) and 10:30 on the
        // monthly (600 − 100 = 500); both the preference and the database row must follow.
        for (int hour : new int[]{23, 5, 10}) {
            at(false, hour);
            call("0911", CallLog.Calls.OUTGOING_TYPE, 100);
            start();
        }
        assertEquals(400f, pref("voicePackageAvailable"), 0.001);
        assertEquals(400f, remaining(ActivePackage.NIGHT_VOICE), 0.001);
        assertEquals(500f, pref("voicePackageMonAvailable"), 0.001);
        assertEquals(500f, remaining(ActivePackage.MONTHLY_VOICE), 0.001);

        // A monthly bundle bought before the nightly one goes first at night too.
        db.addActivePackage(new ActivePackage(ActivePackage.MONTHLY_VOICE, 600, 600, 0, FAR));
        // The added monthly bundle has 0 as fourth argument, below the nightly bundle's 1, so this
        // 23:30 call takes 100 from the monthly preference (500 → 400) and leaves the nightly at
        // 400; credit is untouched.
        at(false, 23);
        call("0911", CallLog.Calls.OUTGOING_TYPE, 100);
        start();
        assertEquals(400f, pref("voicePackageAvailable"), 0.001);
        assertEquals(400f, pref("voicePackageMonAvailable"), 0.001);
        assertEquals(100f, pref("currentBalance"), 0);
    }

    @Test
    public void mobileDataComesOffTheBundleOrTheCredit() {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
        // No request to the servers: registration gave up and the codes are fresh.
        prefs().edit().putInt(GebetaUtils.SP_REGISTER_UPDATE_FAILED_COUNT, 6)
                .putString(GebetaUtils.SP_USSD_CODE_LAST_UPDATED, GebetaUtils.calendarToString(Calendar.getInstance(), true))
                .putLong("previousDataCount", MB).apply();
        // The counters total 1 + 2 = 3 MB against a previous 1 MB, so 2 MB are used; at 0.35 per
        // MB that costs 0.70 (100 → 99.3), and 3 MB becomes the new previous count.
        ShadowTrafficStats.setMobileTxBytes(MB);
        ShadowTrafficStats.setMobileRxBytes(2 * MB);
        start();
        assertEquals(99.3f, pref("currentBalance"), 0.001);
        assertEquals(2f, pref("todayDataUsage"), 0.001);
        assertEquals(3L * MB, prefs().getLong("previousDataCount", 0));

        db.addActivePackage(new ActivePackage(ActivePackage.DATA, 10, 10, 1, FAR));
        prefs().edit().putBoolean("onDataPackage", true).putFloat("dataPackageAvailable", 10f)
                .putString("dataExpiresOn", Long.toString(FAR)).apply();
        // The total rises to 1 + 4 = 5 MB, a 2 MB step now taken from the 10 MB bundle, leaving 8
        // with credit unchanged.
        ShadowTrafficStats.setMobileRxBytes(4 * MB);
        start();
        assertEquals(8f, pref("dataPackageAvailable"), 0.001);
        assertEquals(8f, remaining(ActivePackage.DATA), 0.001);
        assertEquals(99.3f, pref("currentBalance"), 0.001);

        // After a boot the counters start from zero, and all they hold is new.
        prefs().edit().putBoolean("justBooted", true).apply();
        // With receive at 0 the total is the 1 MB sent, all of it charged: 8 → 7, and the flag is
        // cleared afterwards.
        ShadowTrafficStats.setMobileRxBytes(0);
        start();
        assertEquals(7f, pref("dataPackageAvailable"), 0.001);
        assertFalse(prefs().getBoolean("justBooted", true));
        // The first count only takes the counters.
        prefs().edit().putBoolean("firstRunDataCount", true).apply();
        // The 5 MB total is stored as the baseline without charge, so the bundle stays at 7.
        ShadowTrafficStats.setMobileTxBytes(5 * MB);
        start();
        assertEquals(7f, pref("dataPackageAvailable"), 0.001);
        assertEquals(5L * MB, prefs().getLong("previousDataCount", 0));
        assertFalse(prefs().getBoolean("firstRunDataCount", true));
    }

    private static void sms(String body) {
        ContentValues row = new ContentValues();
        // Type 2 is the sent type in Android's SMS store; idle() lets the observer that the
        // earlier start() registered react to the insert.
        row.put("type", 2);
        row.put("address", "0911");
        row.put("body", body);
        app().getContentResolver().insert(Uri.parse("content://sms"), row);
        TestSupport.idle();
    }

    @Test
    public void sentSmsComesOffTheBundleOrTheCredit() {
        FakeProvider.install("sms");
        start();
        // 161 characters make two message parts, logged as type 3 with amount 2 and price 0.70
        // (0.35 each), at peak 1 for a weekday noon, taking 100 to 99.3.
        sms(new String(new char[161]).replace('\0', 'a'));
        assertEquals(99.3f, pref("currentBalance"), 0.001);
        assertEquals("3 2.0 0.7 1 0911", lastLog());

        db.addActivePackage(new ActivePackage(ActivePackage.SMS, 10, 10, 1, FAR));
        prefs().edit().putBoolean("onSmsPackage", true).putInt("smsPackageAvailable", 10).apply();
        // With an SMS bundle on, a one-part message takes one from it (10 → 9), is logged at price
        // 0 with peak 0, and leaves the credit alone.
        sms("hi");
        assertEquals(9, prefs().getInt("smsPackageAvailable", 0));
        assertEquals(9f, remaining(ActivePackage.SMS), 0.001);
        assertEquals("3 1.0 0.0 0 0911", lastLog());
        assertEquals(99.3f, pref("currentBalance"), 0.001);
    }

    @Test
    public void eachStartExpiresPackagesRefreshesTheWidgetAndComesAgainIn10Seconds() {
        // Data is past its expiry, SMS and nightly voice have nothing left, and monthly voice has
        // 60 left with a far expiry; only the monthly package should stay on.
        prefs().edit().putBoolean("onDataPackage", true).putFloat("dataPackageAvailable", 50f).putString("dataExpiresOn", "201501010000")
                .putBoolean("onSmsPackage", true).putInt("smsPackageAvailable", 0).putString("smsPackageExpiresOn", Long.toString(FAR))
                .putBoolean("onVoicePackage", true).putFloat("voicePackageAvailable", 0f)
                .putBoolean("onVoiceMonPackage", true).putFloat("voicePackageMonAvailable", 60f)
                .putString("voicePackageMonExpDate", Long.toString(FAR)).apply();
        db.addActivePackage(new ActivePackage(ActivePackage.DATA, 50, 100, 1, 201501010000L));
        db.addActivePackage(new ActivePackage(ActivePackage.MONTHLY_VOICE, 60, 60, 1, FAR));
        start();
        assertFalse(prefs().getBoolean("onDataPackage", true));
        assertFalse(prefs().getBoolean("onSmsPackage", true));
        assertFalse(prefs().getBoolean("onVoicePackage", true));
        assertTrue(prefs().getBoolean("onVoiceMonPackage", false));
        // The expired data row is removed, leaving only the monthly voice row.
        assertEquals(1, db.getActivePackages(ActivePackage.ALL).size());
        assertEquals(1, db.getActivePackages(ActivePackage.MONTHLY_VOICE).size());

        assertTrue(shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(intent -> "tk.dorvalix.gebeta.UPDATE_WIDGET".equals(intent.getAction())));
        // The next wake is an elapsed-realtime alarm 10 000 ms ahead that starts the service
        // again.
        ScheduledAlarm next = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, next.getType());
        assertEquals(SystemClock.elapsedRealtime() + 10000, next.getTriggerAtMs());
        assertEquals(GebetaService.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());

        // The alarm's next start leaves one sent-SMS observer, not two.
        start();
        // The second start, as the alarm would trigger it, must replace the observer on the
        // sent-SMS URI rather than add a second one.
        assertEquals(1, java.util.Collections.frequency(shadowOf(app().getContentResolver())
                .getContentObservers(Uri.parse("content://sms/sent")), service.get().smsSentObserver));
    }

    /** The one alarm armed with a broadcast of this action, checked to ring at tomorrow's given hour. */
    private ScheduledAlarm alarm(String action, int hour) {
        // Fails if the action is armed twice or not at all, or if a match is not a broadcast.
        ScheduledAlarm found = null;
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                assertTrue(shadowOf(alarm.operation).isBroadcast());
                assertNull(found);
                found = alarm;
            }
        }
        assertNotNull(action, found);
        Calendar ring = Calendar.getInstance();
        ring.add(Calendar.DATE, 1);
        ring.set(Calendar.HOUR_OF_DAY, hour);
        ring.set(Calendar.MINUTE, 0);
        // The trigger must fall within a minute of that hour on the next day, in the local time
        // that at() set.
        assertEquals((double) ring.getTimeInMillis(), (double) found.getTriggerAtMs(), 60000d);
        return found;
    }

    @Test
    public void newDayStoresYesterdaysDataAndCalibrates() {
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        start();
        // Yesterday's 4 MB, a pending calibration and a failure count of 3 are set after the first
        // start, so the NEW_DAY broadcast reaches a running service.
        prefs().edit().putFloat("todayDataUsage", 4f).putBoolean("midnightCalibrate", true)
                .putInt(GebetaUtils.SP_REGISTER_UPDATE_FAILED_COUNT, 3).apply();
        app().sendBroadcast(new Intent("tk.dorvalix.gebeta.NEW_DAY"));
        TestSupport.idle();

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        String date = GebetaUtils.calendarToString(yesterday, false);
        // The day's usage is kept under yesterday's date and logged as type 2 at 4 × 0.35 = 1.4,
        // peak 1, to Internet; then today's counter is reset.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT count, date FROM daily_data_usage", null);
        assertTrue(c.moveToFirst());
        assertEquals(4f, c.getFloat(0), 0);
        assertEquals(date, c.getString(1));
        c.close();
        assertEquals("2 4.0 1.4 1 Internet", lastLog());
        assertEquals(0f, pref("todayDataUsage"), 0);
        // With CALL_PHONE granted, calibration dials the USSD code, marks the request, zeroes the
        // failure count, and NEW_DAY is re-armed for midnight.
        assertEquals("*804#", TestSupport.dialled(TestSupport.started()));
        assertTrue(prefs().getBoolean(GebetaUtils.SP_USSD_REQUESTED, false));
        assertEquals(0, prefs().getInt(GebetaUtils.SP_REGISTER_UPDATE_FAILED_COUNT, -1));
        alarm("tk.dorvalix.gebeta.NEW_DAY", 0);
    }

    @Test
    public void disableNightVoiceAlarmIsABroadcastTheServiceHears() {
        start();
        prefs().edit().putBoolean("onVoicePackage", true).apply();
        // The alarm must be a broadcast for 06:00 the next day; firing it delivers that broadcast
        // to the running service.
        GebetaService.setDisableNightVoicePackageAlarm(app());
        alarms.fireAlarm(alarm("tk.dorvalix.gebeta.DISABLE_NVP", 6));
        assertEquals(1, alarms.getScheduledAlarms().size());
        TestSupport.idle();
        // The service turns the nightly voice flag off and arms the same alarm again for the
        // following morning.
        assertFalse(prefs().getBoolean("onVoicePackage", true));
        alarm("tk.dorvalix.gebeta.DISABLE_NVP", 6);
    }

    @Test
    public void bootSetsJustBootedStartsTheServiceAndArmsNewDay() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // BootReceiver must be the first receiver registered for the boot broadcast.
        assertTrue(shadowOf(app()).getReceiversForIntent(boot).get(0) instanceof BootReceiver);
        app().sendBroadcast(boot);
        TestSupport.idle();
        assertTrue(prefs().getBoolean("justBooted", false));
        assertEquals(GebetaService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        alarm("tk.dorvalix.gebeta.NEW_DAY", 0);
    }

    @Test
    public void mainActivityArmsNewDay() {
        // Starting the main screen alone must arm the midnight NEW_DAY alarm.
        TestSupport.startMain();
        alarm("tk.dorvalix.gebeta.NEW_DAY", 0);
    }
}
