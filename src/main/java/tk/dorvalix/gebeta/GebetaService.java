/*
 * Runs as a sticky background service that estimates the user's remaining airtime credit and
 * bundle balances by charging outgoing calls, sent SMS and mobile data against values kept in the
 * "gebeta_pref" shared preferences, and writes each charge to the local database. Each start
 * recomputes the date and time strings, expires or disables packages, charges new data and call
 * usage, refreshes the widget, and then sets an alarm that starts the service again ten seconds
 * later. A receiver registered in onCreate handles minute ticks and the midnight and morning
 * alarms, and an SMS listener charges each sent message as it happens. Device registration and the
 * package list fetch go through one Volley queue and are retried through a failure counter and a
 * twelve-hour timestamp kept in the same preferences.
 */
package tk.dorvalix.gebeta;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.tuenti.smsradar.Sms;
import com.tuenti.smsradar.SmsListener;
import com.tuenti.smsradar.SmsRadar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * This Service Runs in the background and reschedules itself with an alarm.
 * Looks into CallLog, Sms Sent, Current Data Used and Register Device
*/

public class GebetaService extends Service {

    /**
     * Log tag shared by every method and callback in the service, including the static alarm
     * helpers.
     */
    private static final String TAG = "GebetaService";

    /**
     * Re-read at the start of each onStartCommand, but first set in onCreate, so the receiver and
     * the SMS listener can use it before any start command arrives.
     */
    SharedPreferences preferences;
    /**
     * Created once in onCreate and shared by every method and callback; each write path calls
     * apply itself, so the edits are saved asynchronously.
     */
    SharedPreferences.Editor editor;
    /**
     * Stays null when creating the queue runs out of memory; registerDevice,
     * updateRegisteredDevice and updateUssdCode each return early in that case.
     */
    RequestQueue requestQueue;

    /**
     * Set on each start: date as yyyyMMdd digits and time as HHmm digits, both taken from the
     * possibly shifted clock. The call and SMS log rows store these values, so an SMS logged
     * between starts carries the time of the last start.
     */
    String date, time;
    /**
     * Hour of day from the same possibly shifted clock; updateVoice uses it to choose between the
     * night package and the peak or off-peak tariff.
     */
    int hour;

    /**
     * Static so that the static alarm setters, which only receive a Context, can apply the same
     * six-hour shift that onStartCommand applied; it stays at its default 0 until the first start
     * command runs.
     */
    static int currentTimeType;

    /**
     * Registered on the sent-SMS content URI; its onChange only logs, while the actual SMS
     * charging is done by the SmsRadar listener.
     */
    SmsSentObserver smsSentObserver = new SmsSentObserver(new Handler());

    /**
     * Entered on the first start and again each time the ten-second alarm fires. The order
     * matters: checkPackages runs before the usage updates so that expired packages are not
     * charged, and runs again afterwards so that packages the updates drove to zero or below are
     * switched off.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "Service Started");

        //Get Shared Preferences and Get some flags and necessary variables
        preferences = getApplicationContext().getSharedPreferences("gebeta_pref", MODE_PRIVATE);
        
        // When the stored timeType is 2, every time-based value in this run is computed six hours
        // ahead; any other value keeps the device clock.
        int timeType = preferences.getInt("timeType", 1);
        Calendar rightNow = Calendar.getInstance();
        if (timeType == 2) {
            rightNow.add(Calendar.HOUR_OF_DAY, 6);
            currentTimeType = 2;
        }
        else {
            currentTimeType = 1;
        }

        // Month is zero-based in Calendar, hence the +1; for example, month index 2 and day 5
        // produce the digits "0305" after the year, which Long.parseLong later turns into the log
        // date.
        date = Integer.toString(rightNow.get(Calendar.YEAR));

        date += String.format(Locale.ENGLISH, "%02d", rightNow.get(Calendar.MONTH) + 1);

        date += String.format(Locale.ENGLISH,"%02d", rightNow.get(Calendar.DAY_OF_MONTH));


        // Hour and minute are each padded to two digits, so 9:07 becomes "0907".
        time = String.format(Locale.ENGLISH,"%02d", rightNow.get(Calendar.HOUR_OF_DAY));
        hour = rightNow.get(Calendar.HOUR_OF_DAY);
        time += String.format(Locale.ENGLISH,"%02d", rightNow.get(Calendar.MINUTE));

        // Every alarm start comes here again: drop the earlier registration so one stays.
        getContentResolver().unregisterContentObserver(smsSentObserver);
        // The observer is removed before it is added again, so repeated starts leave a single
        // registration instead of stacking one per alarm.
        getContentResolver().registerContentObserver(Uri.parse("content://sms/sent"), true, smsSentObserver);

        // Clears package flags whose balance is exhausted or whose expiry time has passed, before
        // usage is charged.
        checkPackages();
        //Update data and voice

        updateData();
        // Charges outgoing calls logged since the last call log id seen; it may return early when
        // the call log cannot be read, but the remaining steps below still run.
        updateVoice();

        // Runs a second time so that a package balance pushed to zero or below by this run's
        // charges is switched off right away.
        checkPackages();

        // Refreshes the package list from the server only when connected and only if twelve hours
        // have passed since the last successful refresh.
        checkUssdCodeUpdate();

        //Update Widget
        Intent intentBroadcast = new Intent("tk.dorvalix.gebeta.UPDATE_WIDGET");
        // Tells the widget to redraw with the balances just written.
        getApplicationContext().sendBroadcast(intentBroadcast);


       // Chains the next run; without this alarm the service would not run again until the system
       // restarts it through START_STICKY or something else starts it.
       setNextServiceAlarm();

        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent, which this method does not read.
        return Service.START_STICKY;
    }

    /**
     * Runs once per service instance, before the first onStartCommand, and sets up the
     * preferences, editor and queue that the other methods expect to be non-null.
     */
    @Override
    public void onCreate() {
        preferences = getApplicationContext().getSharedPreferences("gebeta_pref", MODE_PRIVATE);
        editor = preferences.edit();
        try {
            // Volley creates its cache and worker threads here; an OutOfMemoryError is caught so
            // the service still tracks usage locally without network features.
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        catch (OutOfMemoryError e) {
            // A null queue is the signal that every network method checks before sending.
            requestQueue = null;
            e.printStackTrace();
        }

        // First registration; onStartCommand removes it and registers it again on every start.
        getContentResolver().registerContentObserver(Uri.parse("content://sms/sent"), true, smsSentObserver);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        intentFilter.addAction("tk.dorvalix.gebeta.DISABLE_NVP");
        intentFilter.addAction("tk.dorvalix.gebeta.NEW_DAY");
        intentFilter.addAction("tk.dorvalix.gebeta.PACKAGE_UPDATE_REQUEST");
        // ACTION_TIME_TICK is delivered once a minute and can only be received by a receiver
        // registered in code, which is why this receiver is registered dynamically; the three
        // custom actions arrive from the alarms set below.
        registerReceiver(refreshReceiver, intentFilter);

        // Returns without listening on API 23 and above when READ_SMS has not been granted, so
        // sent SMS are then not charged.
        initializeSmsRadarService();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Undoes the receiver, the observer and the SMS listener from onCreate; the ten-second alarm
     * is not cancelled here.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "Service stopped");
        unregisterReceiver(refreshReceiver);
        getContentResolver().unregisterContentObserver(smsSentObserver);
        stopSmsRadarService();
    }



    //A Broadcast Receiver which is geared towards intents fired from gebeta alarm
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        // Every action, including the minute tick, first triggers a widget refresh; the branches
        // below handle only the three custom actions, so a time tick does nothing else.
        @Override
        public void onReceive(Context context, Intent intent) {
            //This is here so that the Widget is always updated on every minute!!
            Intent intentBroadcast = new Intent("tk.dorvalix.gebeta.UPDATE_WIDGET");
            getApplicationContext().sendBroadcast(intentBroadcast);

            // At the morning alarm the night voice package is switched off and the same alarm is
            // set again for the next morning.
            if (intent.getAction().equals("tk.dorvalix.gebeta.DISABLE_NVP")) {
                editor.putBoolean("onVoicePackage", false);
                editor.apply();

                // Re-arming here is what keeps the disable alarm recurring, because each alarm is
                // set once with AlarmManager.set and not as a repeating alarm.
                setDisableNightVoicePackageAlarm(getApplicationContext());
            } else if (intent.getAction().equals("tk.dorvalix.gebeta.NEW_DAY")) {

                Log.e(TAG, "Dynamic New Day");

                // Re-armed first, so the next midnight alarm exists even if the database work
                // below throws.
                setNewDayAlarm(context);


                // Holds the megabytes charged to credit since the last midnight; updateData adds
                // to it only when no data package is active.
                float dataUsage = preferences.getFloat("todayDataUsage", 0);
                Calendar calendar = Calendar.getInstance();
                // The total belongs to the day that just ended, so the stored date is moved back
                // one day before it is formatted.
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                String date = GebetaUtils.calendarToString(calendar, false);
                DBHelper dbHelper = new DBHelper(getApplicationContext());
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put("count", dataUsage);
                values.put("date", date);

                // A row is written even when usage is zero, giving the daily table one entry per
                // processed midnight.
                db.insert("daily_data_usage", "count", values);

                // Only a non-zero total becomes a gebeta_log entry, dated yesterday at 2359 so it
                // sorts as the last item of that day.
                if (dataUsage != 0) {
                    values = new ContentValues();
                    values.put("type", DBHelper.LOG_TYPE_DATA);
                    values.put("amount", dataUsage);
                    // Same rate per megabyte as updateData; for example, 20 MB is logged at 20 ×
                    // 0.35 = 7.0.
                    double dataPrice = dataUsage * 0.35d;
                    values.put("price", dataPrice);
                    values.put("too", "Internet");
                    values.put("peak", 1);
                    values.put("date", Long.parseLong(date));
                    // The date column is stored as a number, so the yyyyMMdd string is parsed to a
                    // long.
                    values.put("time", "2359");

                    db.insert("gebeta_log", "type", values);
                }

                db.close();
                dbHelper.close();

                // Resets the running total so the next day starts from zero.
                editor.putFloat("todayDataUsage", 0);
                editor.apply();

                // When midnight calibration is enabled, the ussdRequested flag is stored before
                // the balance request is dialled; the USSD call may throw SecurityException
                // without the CALL_PHONE permission, which is only logged.
                if (preferences.getBoolean("midnightCalibrate", false)) {
                    try {
                        editor.putBoolean("ussdRequested", true);
                        editor.apply();

                        USSD ussd = new USSD(getApplicationContext());
                        ussd.remainingBalance();

                        Log.d(TAG, "Midnight USSD Request made");
                    }
                    catch (SecurityException s) {
                        Log.e(TAG, "CALL_PHONE permission is missing");
                    }
                }

                // Clearing the failure counter once a day re-enables registerDevice and
                // updateRegisteredDevice after they stopped because of too many failures.
                editor.putInt("register_update_failed_count", 0);
                editor.apply();

            } else if (intent.getAction().equals("tk.dorvalix.gebeta.PACKAGE_UPDATE_REQUEST")) {
                // A request for a package update skips the twelve-hour and connectivity checks in
                // checkUssdCodeUpdate and fetches the list straight away.
                updateUssdCode();
            }

        }
    };

    /**
     * Charges the mobile data used since the previous run. The byte counters come from
     * TrafficStats, the difference is kept between runs in "previousDataCount", and the megabytes
     * are taken either from the active data package or from credit at 0.35 per MB.
     */
    public void updateData() {
        double dataRate = 0.35d;
        float dataUsed = 0;
        float dataAvail, updatedDataAvail;
        double creditAvail, dataCost;

        boolean isConnected = false;
        boolean isConnectedSuccess = false;
        boolean isOnWiFi = false;
        boolean isData = false;

        long previousDataCount;
        long dataCount = 0;

        // The four flags follow the active network: isConnected also accepts a connecting network,
        // isConnectedSuccess requires a completed connection, and the type decides between Wi-Fi
        // and mobile.
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        //Registration Detection
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnectedOrConnecting())
            isConnected = true;

        if (info != null && info.isConnected())
            isConnectedSuccess = true;

        // With no active network the type defaults to 0, which is the value of TYPE_MOBILE, but
        // isConnected and isConnectedSuccess stay false, so no branch below is entered.
        if ((info != null ? info.getType() : 0) == ConnectivityManager.TYPE_WIFI)
            isOnWiFi = true;

        if ((info != null ? info.getType() : 0) == ConnectivityManager.TYPE_MOBILE)
            isData = true;


        //Detect on Wifi or Data, Fire Volley and Register Device
        if (isConnectedSuccess && (isData || isOnWiFi))
            registerDevice();


        // Usage is charged only while connected on mobile; runs on Wi-Fi or offline leave
        // "previousDataCount" unchanged, so the next mobile run charges all mobile bytes counted
        // since that stored value.
        if (isConnected && isData) {

            // After a boot the counters restart from zero, so everything they report is treated as
            // new usage. Multiplying by 0.000000953674316 (about 1/1048576) turns bytes into
            // megabytes, so 5,242,880 bytes become 5.0 MB.
            if (preferences.getBoolean("justBooted", false)) {
                editor.putBoolean("justBooted", false);
                dataUsed = TrafficStats.getMobileTxBytes();
                dataUsed = dataUsed + TrafficStats.getMobileRxBytes();
                dataCount = (long) dataUsed;
                dataUsed = (float) (dataUsed * 0.000000953674316);
            }
            else if (preferences.getBoolean("firstRunDataCount", false)){
                dataCount = TrafficStats.getMobileTxBytes() + TrafficStats.getMobileRxBytes();
                editor.putBoolean("firstRunDataCount", false);
            }
            else {
                // The normal case charges the difference since the last stored total; for example,
                // a previous count of 10,485,760 and a current count of 12,582,912 give 2,097,152
                // bytes, which is 2.0 MB.
                previousDataCount = preferences.getLong("previousDataCount", 0);
                dataUsed = TrafficStats.getMobileTxBytes();
                dataUsed = dataUsed + TrafficStats.getMobileRxBytes();
                dataCount = (long) dataUsed;
                dataUsed = (float) ((dataUsed - previousDataCount) * 0.000000953674316);
            }

            //Update the previousDataCount
            editor.putLong("previousDataCount", dataCount);


            // The new byte total is stored whichever way the megabytes are charged below, and both
            // branches apply it.
            if (preferences.getBoolean("onDataPackage", false)) {
                dataAvail = preferences.getFloat("dataPackageAvailable", 0);
                // The package balance may go negative; checkPackages switches the package off once
                // it is at or below zero.
                updatedDataAvail = dataAvail - dataUsed;
                editor.putFloat("dataPackageAvailable", updatedDataAvail);
                editor.apply();

                //Deduct usage from packages db
                DBHelper dbHelper = new DBHelper(getApplicationContext());
                // The database copy of the active package is reduced by the same amount, so the
                // preference and the package table stay in step.
                dbHelper.deductUsedAmountFromActivePackage(ActivePackage.DATA, dataUsed);

                dbHelper.close();
            }
            else {
                // Without a data package, usage costs 0.35 per MB from credit; for example, 2.0 MB
                // deduct 0.70.
                dataCost = dataUsed * dataRate;
                creditAvail = preferences.getFloat("currentBalance", 0);
                updatedDataAvail = (float) (creditAvail - dataCost);
                editor.putFloat("currentBalance", updatedDataAvail);

                // The running daily total counts only credit-charged megabytes; the NEW_DAY
                // handler stores and resets it at midnight.
                updatedDataAvail = preferences.getFloat("todayDataUsage", 0);
                updatedDataAvail += dataUsed;
                editor.putFloat("todayDataUsage", updatedDataAvail);
                editor.apply();

                Log.d(TAG, "Used Data - " + Float.toString(dataUsed));
                Log.d(TAG, "Data Cost - " + Double.toString(dataCost));
            }

        }


    }

    /**
     * Charges outgoing calls added to the call log since the last processed id. The durations of
     * all new rows are summed and charged once, against the night package, the monthly package or
     * credit, and only credit-charged calls are written to gebeta_log.
     */
    public void updateVoice() {
        // Tariffs are per second, derived from per-minute rates: 0.83/60 ≈ 0.01383 at peak and
        // 0.35/60 ≈ 0.00583 off peak.
        double callTariffPeak = 0.83d / 60d;
        double callTariffOffPeak = 0.35d / 60d;
        double callRate;
        long callDuration = 0;

        String phoneNumber = "";

        float voiceAvailable;
        double creditAvailable;
        float voiceLeft;
        double callCost;
        double creditLeft;
        int lastId = 0;
        int callType;
        int callTimePeak;

        // No preference named "firstRun" is written in this service, so while it stays at its
        // default true, calls are never read or charged here.
        if (preferences.getBoolean("firstRun", true))
            Log.d(TAG, "First time gebeta service running");
        else {
            // Only rows with an id above this value are read, so each call is charged once; the id
            // is advanced below only when at least one row is found.
            lastId = preferences.getInt("lastCallLogId", 0);

            String[] mProjection =
                    {
                            CallLog.Calls.DURATION,
                            CallLog.Calls._ID,
                            CallLog.Calls.TYPE,
                            CallLog.Calls.NUMBER,
                            CallLog.Calls.CACHED_NAME,
                            CallLog.Calls.DATE
                    };

            // Both values are bound as arguments instead of being concatenated into the clause;
            // only outgoing calls match.
            String mSelectionClause = CallLog.Calls._ID + " > ? AND " + CallLog.Calls.TYPE + " = ?";

            String[] mSelectionArgs = { Integer.toString(lastId), Integer.toString(CallLog.Calls.OUTGOING_TYPE)};


            // Below API 16 the check is skipped; from API 16 on, a missing READ_CALL_LOG
            // permission ends the method before the query.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG)
                    != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Log.e(TAG, "Didn't get permission to read call log");
                return;
            }
            // No sort order is given, so the last row read decides both lastId and phoneNumber
            // below.
            Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    mProjection,
                    mSelectionClause, mSelectionArgs, null);

            if (cursor == null)
                Log.d(TAG, "No Call Log Found");
            else if (cursor.getCount() > 0) {
                Log.d(TAG, "Call log found");

                // Column indexes follow the projection order: 0 is duration, 1 is id and 3 is
                // number.
                while (cursor.moveToNext()) {
                    phoneNumber = cursor.getString(3);
                    lastId = cursor.getInt(1);
                    callDuration += cursor.getLong(0);
                    Log.d(TAG, "Call Duration - " + Long.toString(cursor.getLong(0)));
                }

                // The id is saved before any early return below, so skipped calls are not examined
                // again on the next run.
                editor.putInt("lastCallLogId", lastId);
                editor.apply();
                cursor.close();

                //Check for failures
                if (callDuration < 1) {
                    // A total of zero seconds means the calls did not connect, and nothing is
                    // charged.
                    return;
                }
                else if (phoneNumber.equals("994")
                        || phoneNumber.equals("909")
                        || phoneNumber.equals("905")
                        || phoneNumber.equals("903")) {
                    // Calls whose last number is one of these four short numbers are not charged;
                    // only the number of the last row read is compared.
                    return;
                }


                // The night voice package applies only between 23:00 and 05:59 by the possibly
                // shifted hour.
                if (preferences.getBoolean("onVoicePackage", false)
                        && (hour >= 23 || hour < 6)) {

                    // When a monthly package is also active and DBHelper reports that it comes
                    // first, the whole duration goes to the monthly package instead and the method
                    // returns.
                    if (preferences.getBoolean("onVoiceMonPackage", false) && new DBHelper(getApplicationContext()).monthlyPrecedesNightly()) {
                        deductMonthlyVoice(callDuration);
                        return;
                    }



                    voiceAvailable = preferences.getFloat("voicePackageAvailable", 0);
                    Log.d(TAG, "Gebeta Package Available Minutes - " + Float.toString(voiceAvailable * 60f));
                    // The balance is reduced by the summed seconds; for example, 300 available
                    // minus 90 seconds leaves 210.
                    voiceLeft = voiceAvailable - callDuration ;
                    editor.putFloat("voicePackageAvailable", voiceLeft);
                    editor.apply();

                    //Deduct usage from packages db
                    DBHelper dbHelper = new DBHelper(getApplicationContext());
                    dbHelper.deductUsedAmountFromActivePackage(ActivePackage.NIGHT_VOICE, callDuration);

                    dbHelper.close();

                } else if (preferences.getBoolean("onVoiceMonPackage", false)) {

                    deductMonthlyVoice(callDuration);

                } else {
                    Calendar calendar = Calendar.getInstance();

                    // Peak needs all three conditions: hour 6 to 20, not a Sunday, and not a date
                    // in isHoliday; for example, a 120-second weekday call at 10:00 costs 120 ×
                    // 0.83/60 = 1.66. The weekday comes from the unshifted clock, while hour comes
                    // from the possibly shifted clock.
                    if (hour >= 6 && hour < 21 && calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY && !isHoliday()) {
                        callType = DBHelper.LOG_TYPE_OUTGOING_CALL;
                        callTimePeak = DBHelper.LOG_ON_PEAK;
                        // Off-peak covers late hours, Sundays and holidays; the same 120 seconds
                        // cost 120 × 0.35/60 = 0.70.
                        callRate = callTariffPeak;
                        callCost = callDuration * callRate;

                        Log.d(TAG, "Call calculated by On Peak Rate, 0.83 BR/Sec");
                        Log.d(TAG, "Call Cost: " + Double.toString(callCost));
                    } else {
                        Log.d(TAG, "Hour calculated on - " + String.valueOf(hour));
                        callType = DBHelper.LOG_TYPE_OUTGOING_CALL;
                        callTimePeak = DBHelper.LOG_OFF_PEAK;
                        callRate = callTariffOffPeak;
                        callCost = callDuration * callRate;

                        Log.d(TAG, "Call calculated by Off Peak Rate, 0.35 BR/Sec");
                        Log.d(TAG, "Call Cost: " + Double.toString(callCost));
                    }

                    // Credit may go below zero; nothing here stops that.
                    creditAvailable = preferences.getFloat("currentBalance", 0);
                    creditLeft = creditAvailable - callCost;
                    editor.putFloat("currentBalance", (float) creditLeft);
                    editor.apply();

                    // Only credit-charged calls are logged, with the number, the duration in
                    // seconds and the cost; package-charged calls create no log entry here.
                    DBHelper dbHelper = new DBHelper(getApplicationContext());
                    SQLiteDatabase db = dbHelper.getWritableDatabase();

                    ContentValues values = new ContentValues();
                    values.put("type", callType);
                    values.put("amount", callDuration);
                    values.put("price", callCost);
                    values.put("too", phoneNumber);
                    values.put("peak", callTimePeak);
                    // The date and time come from the last onStartCommand, not from the time of
                    // the call itself.
                    values.put("date", Long.parseLong(date));
                    values.put("time", time);

                    db.insert("gebeta_log", "type", values);
                    db.close();
                    dbHelper.close();
                }

            } else {
                Log.d(TAG, "No Call Log Found");
                cursor.close();
            }

        }

    }

    /**
     * Takes seconds as a float and subtracts them from the monthly voice balance, in both the
     * preference and the package table.
     */
    private void deductMonthlyVoice(float callDuration) {
        float voiceMonAvailable;
        float voiceMonLeft;
        voiceMonAvailable= preferences.getFloat("voicePackageMonAvailable", 0);
        Log.d(TAG, "Monthly Voice Package Available Minutes - " + Float.toString(voiceMonAvailable * 60f));
        // The result may be negative; checkPackages switches the monthly package off once it is at
        // or below zero.
        voiceMonLeft = voiceMonAvailable - callDuration;
        editor.putFloat("voicePackageMonAvailable", voiceMonLeft);
        editor.apply();

        //Deduct usage from packages db
        DBHelper dbHelper = new DBHelper(getApplicationContext());
        dbHelper.deductUsedAmountFromActivePackage(ActivePackage.MONTHLY_VOICE, callDuration);

        dbHelper.close();
    }

    /**
     * Switches off each package flag whose balance is at or below zero or whose expiry time has
     * passed. Expiry values are digit strings from calendarToString(..., true) and are compared as
     * numbers, so later times compare as larger; a missing expiry falls back to a fixed digit
     * string.
     */
    public void checkPackages() {
        boolean onDatPackage;
        boolean onSmsPackage;
        boolean onVoPackage;
        boolean onVoMonPackage;

        onDatPackage = preferences.getBoolean("onDataPackage", false);
        onSmsPackage = preferences.getBoolean("onSmsPackage", false);
        onVoPackage = preferences.getBoolean("onVoicePackage", false);
        onVoMonPackage = preferences.getBoolean("onVoiceMonPackage", false);


        String dataExpiryTime;
        String smsExpiryTime;
        String voiceMonthlyExpiryTime;

        DBHelper dbHelper = new DBHelper(getApplicationContext());

        Calendar calendar = Calendar.getInstance();
        // The package table is expired first, using the current time in the same numeric format.
        dbHelper.expireActivePackage(Long.valueOf(GebetaUtils.calendarToString(calendar, true)));

        //Get Expire Times
        if (onDatPackage){
            // Zero or a negative balance switches the flag off even when the expiry time has not
            // yet been reached.
            if (preferences.getFloat("dataPackageAvailable", 0) <= 0) {
                editor.putBoolean("onDataPackage", false);
                editor.apply();
            }

            dataExpiryTime = preferences.getString("dataExpiresOn", "201510101010");

            Log.d(TAG, "Data package expires on - " + preferences.getString("dataExpiresOn", "-"));

            calendar = Calendar.getInstance();
            String todayTime = GebetaUtils.calendarToString(calendar, true);

            // The comparison is strictly greater-than, so a package is still active at the exact
            // expiry time.
            if (Double.parseDouble(todayTime) > Double.parseDouble(dataExpiryTime)) {

                Log.d(TAG, "Data package Expired");
                editor.putBoolean("onDataPackage", false);
                editor.apply();
            }

        }

        if (onSmsPackage) {
            // SMS balances are whole message units, so an int preference is used here instead of a
            // float.
            if (preferences.getInt("smsPackageAvailable", 0) <= 0) {
                editor.putBoolean("onSmsPackage", false);
                editor.apply();
            }

            Log.d(TAG, "SMS package expires on" + preferences.getString("smsPackageExpiresOn", "-"));

            calendar = Calendar.getInstance();
            String todayTime = GebetaUtils.calendarToString(calendar, true);
            smsExpiryTime = preferences.getString("smsPackageExpiresOn", "201510101010");

            if (Double.parseDouble(todayTime) > Double.parseDouble(smsExpiryTime)) {

                Log.d(TAG, "SMS Package Expired");
                editor.putBoolean("onSmsPackage", false);
                editor.apply();
            }

        }

        // The night voice package has no expiry check here; it is switched off for an exhausted
        // balance or by the morning DISABLE_NVP alarm.
        if (onVoPackage && preferences.getFloat("voicePackageAvailable", 0) <= 0) {
            editor.putBoolean("onVoicePackage", false);
            editor.apply();
        }


        // The monthly voice package is checked like the data package, by balance and by expiry
        // time.
        if (onVoMonPackage) {
            if (preferences.getFloat("voicePackageMonAvailable", 0) <= 0) {
                editor.putBoolean("onVoiceMonPackage", false);
                editor.apply();
            }

            voiceMonthlyExpiryTime = preferences.getString("voicePackageMonExpDate", "201510101010");

            Log.d(TAG, "Monthly voice package expires on - " + voiceMonthlyExpiryTime);

            calendar = Calendar.getInstance();
            String todayTime = GebetaUtils.calendarToString(calendar, true);
            if (Double.parseDouble(todayTime) > Double.parseDouble(voiceMonthlyExpiryTime)) {

                Log.d(TAG, "SMS Package Expired");
                editor.putBoolean("onVoiceMonPackage", false);
                editor.apply();
            }

        }

    }

    /**
     * Starts the SmsRadar listener, which calls onSmsSent for each outgoing message; each message
     * is charged against the SMS package or credit and logged.
     */
    private void initializeSmsRadarService() {

        // On API 23 and above, a missing READ_SMS permission means the listener is never started;
        // on older versions, install-time permissions are assumed.
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_SMS)
                != PackageManager.PERMISSION_GRANTED)
            return;


        // The listener runs independently of the alarm cycle, so it reads the preferences and the
        // date and time fields as they were left by the latest start.
        SmsRadar.initializeSmsRadarService(this, new SmsListener() {
            @Override
            public void onSmsSent(Sms sms) {
                int peak = 0;
                double smsPrice;
                float smsBalance;
                int smsPackageBalance;
                double smsUnit;
                String too;

                try {
                    Log.d(TAG, "SMS Sent - " + sms.getMsg());

                    // Messages are charged in 160-character units, rounded up; for example, 161
                    // characters give ceil(1.006) = 2 units, and an empty message gives 0.
                    smsUnit = Math.ceil(sms.getMsg().length() / 160d);
                    too = sms.getAddress();
                } catch (SecurityException ignored) {
                    return;
                }

                DBHelper dbHelper = new DBHelper(getApplicationContext());
                ContentValues values = new ContentValues();


                // With an SMS package, units are subtracted from the int balance and the package
                // row, and the log entry has price 0 and peak 0.
                if (preferences.getBoolean("onSmsPackage", false)) {
                    smsPackageBalance = preferences.getInt("smsPackageAvailable", 0);
                    // smsUnit is a double, so the compound subtraction narrows the result back to
                    // int; whole units keep the value exact.
                    smsPackageBalance -= smsUnit;
                    dbHelper.deductUsedAmountFromActivePackage(ActivePackage.SMS, (int) smsUnit);
                    editor.putInt("smsPackageAvailable", smsPackageBalance);
                    editor.apply();
                    smsPrice = 0;
                    values.put("price", (int) smsPrice);
                    values.put("peak", peak);
                } else {
                    peak = 1;
                    // Without a package, each unit costs 0.35 from credit; for example, 2 units
                    // deduct 0.70, and the entry is logged with peak 1.
                    smsPrice = 0.35d * smsUnit;
                    float previousBalance = preferences.getFloat("currentBalance", 0);
                    smsBalance = previousBalance - (float) smsPrice;
                    editor.putFloat("currentBalance", smsBalance);
                    editor.apply();
                    values.put("price", smsPrice);
                    values.put("peak", peak);
                }

                SQLiteDatabase db = dbHelper.getWritableDatabase();

                values.put("type", DBHelper.LOG_TYPE_SMS_SENT);
                values.put("amount", smsUnit);
                values.put("too", too);
                // Uses the date and time set by the latest onStartCommand, as the call log rows
                // do.
                values.put("date", Long.parseLong(date));
                values.put("time", time);
                db.insert("gebeta_log", "type", values);

                db.close();
                dbHelper.close();
            }

            @Override
            public void onSmsReceived(Sms sms) {
            }
        });
    }


    /**
     * Any exception from stopping the listener is ignored, so onDestroy still completes.
     */
    private void stopSmsRadarService()
    {
        try {
            SmsRadar.stopSmsRadarService(this);
        }
        catch (Exception ignored){

        }
    }

    /**
     * Reports whether today, by the unshifted device clock, matches an entry in the fixed list of
     * month-day strings. The month is written without padding and the day is padded to two digits;
     * for example, month 11 and day 5 give "1105".
     */
    public boolean isHoliday() {
        Calendar rightNow = Calendar.getInstance();
        String[] holidays = { "107", "119", "302", "414", "416", "501", "505", "528", "626", "902", "911", "1212" };
        String today = "";

        boolean holiday = false;

        // Months 10 to 12 are written out explicitly; the result is the same digits that
        // String.valueOf would give.
        if ((rightNow.get(Calendar.MONTH) + 1) >= 10) {
            if ((rightNow.get(Calendar.MONTH) + 1) == 11)
                today = "11";
            else if ((rightNow.get(Calendar.MONTH) + 1) == 12)
                today = "12";
            else
                today = "10";
        } else {
            today = String.valueOf((rightNow.get(Calendar.MONTH) + 1));

        }

        // Days below 10 get a leading zero, so day 7 of month 4 becomes "407".
        if ((rightNow.get(Calendar.DAY_OF_MONTH)) < 10) {

            today += "0";
            today += String.valueOf((rightNow.get(Calendar.DAY_OF_MONTH)));

        } else
            today += String.valueOf((rightNow.get(Calendar.DAY_OF_MONTH)));

        // Stops at the first match; an empty or unmatched string returns false.
        for (String holidayDate : holidays) {
            if (today.equals(holidayDate)) {
                holiday = true;
                Log.d(TAG, "Happy Holidays");
                break;
            }
        }

        return holiday;

    }
    /**
     * Sets a one-shot wake-up alarm for the next midnight that broadcasts NEW_DAY; the receiver
     * sets it again each time it fires.
     */
    public static void setNewDayAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager)
                (context.getApplicationContext().getSystemService(Context.ALARM_SERVICE));

        Intent setAlarmIntent = new Intent("tk.dorvalix.gebeta.NEW_DAY");
        setAlarmIntent.setAction("tk.dorvalix.gebeta.NEW_DAY");

        // Request code 0 and an intent with the same action give the same PendingIntent, so
        // setting the alarm again replaces the earlier one instead of adding another.
        PendingIntent pendingIntent
                = PendingIntent.getBroadcast(
                context.getApplicationContext(), 0, setAlarmIntent, 0);

        Calendar calendar = Calendar.getInstance();

        // The six-hour shift is applied before a day is added and the time is set to 00:00, so the
        // shift can move the result a further day ahead when the current time is 18:00 or later.
        if (currentTimeType == 2)
            calendar.add(Calendar.HOUR_OF_DAY, 6);

        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);

        // RTC_WAKEUP fires at a wall-clock time and wakes the device; seconds and milliseconds are
        // left as they were, so it fires within the first minute after midnight.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

        Log.d(TAG, "Alarm set, NEW_DAY");
    }

    /**
     * Sets a one-shot wake-up alarm for 06:00 tomorrow that broadcasts DISABLE_NVP, ending the
     * night voice window used in updateVoice.
     */
    public static void setDisableNightVoicePackageAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager)
                (context.getApplicationContext().getSystemService(Context.ALARM_SERVICE));

        Intent setAlarmIntent = new Intent("tk.dorvalix.gebeta.DISABLE_NVP");
        setAlarmIntent.setAction("tk.dorvalix.gebeta.DISABLE_NVP");

        PendingIntent pendingIntent
                = PendingIntent.getBroadcast(
                context.getApplicationContext(), 0, setAlarmIntent, 0);


        // A day is added first and the shift second; setting the hour to 6 afterwards means the
        // shift only matters when it carries the time into another day.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        if (currentTimeType == 2)
            calendar.add(Calendar.HOUR_OF_DAY, 6);
        // Setting the hour to 6 matches the end of the night window (hour < 6) checked in
        // updateVoice.
        calendar.set(Calendar.HOUR_OF_DAY, 6);
        calendar.set(Calendar.MINUTE, 0);

        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

        Log.d(TAG, "Alarm set, DISABLE_NVP");
    }

    /**
     * Content observer whose onChange only logs the change; charging sent messages is left to the
     * SmsRadar listener.
     */
    class SmsSentObserver extends ContentObserver {
        public SmsSentObserver(Handler handler) {
            super(handler);
        }

        /**
         * Any exception is caught and its message logged; Log.e may throw if that message is null.
         */
        @Override
        public void onChange(boolean selfChange) {
            try {
                Log.d(TAG, "SMS Sent Observer detected a sent sms");
                super.onChange(selfChange);
            }
            catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Schedules the next service start ten seconds ahead, which gives the service its update
     * cycle.
     */
    public void setNextServiceAlarm(){
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent startService = new Intent(this, GebetaService.class);
        // The fixed request code 15 makes each call reuse the same PendingIntent, so only one
        // pending restart exists at a time.
        PendingIntent pendingIntent = PendingIntent.getService(this, 15, startService, 0);

        final int TEN_SEC = 1000 * 10;
        // Elapsed-realtime timing keeps the interval steady when the wall clock changes.
        long timeToRefresh = SystemClock.elapsedRealtime() + TEN_SEC;

            // ELAPSED_REALTIME without WAKEUP does not wake a sleeping device; the restart is
            // delivered when the device next wakes.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, timeToRefresh, pendingIntent);
}

    //Device Registration via volley
    public void registerDevice() {
        // Stops trying once the failure counter exceeds GebetaUtils.MAX_RETRY_REGISTER_UPDATE; the
        // NEW_DAY handler resets the counter each midnight.
        if (preferences.getInt("register_update_failed_count", 0) > GebetaUtils.MAX_RETRY_REGISTER_UPDATE || requestQueue == null)
            return;

        boolean hasRegistered = preferences.getBoolean("has_registered", false);
        // The default 13 is below 28, so a device marked registered but with no stored version is
        // sent an update.
        int registeredVersion = preferences.getInt("registered_version",  13);

        if (!hasRegistered) {
            Log.d(TAG, "Registering Device");
            // Collected into final locals because the anonymous request reads them later, on
            // Volley's thread, inside getParams.
            final String deviceVendor = (Build.MANUFACTURER).toUpperCase();
            final String deviceModel = Build.MODEL;
            final String androidVersion = Build.VERSION.RELEASE;
            final String appVersion = String.valueOf(28);
            final String deviceId =
                    Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            final String deviceName = deviceVendor + " " + deviceModel;
            final String apiLevel = String.valueOf(Build.VERSION.SDK_INT);

            // POSTs the device fields as form parameters; the body is built by getParams when
            // Volley sends the request.
            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    "http://device-registry.example/ManageApps/add_device.php",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG, "Response String: " + response);
                            // Only the exact strings "success" and "failed" are recognised;
                            // "failed" leads to an update request, and any other body counts as a
                            // failure.
                            if (response.equals("success")) {
                                editor.putBoolean("has_registered", true);
                                editor.putInt("registered_version", 28);
                                editor.apply();
                            }
                            else if (response.equals("failed")) {
                                // The update call passes through the same failure-count and queue
                                // checks before it sends anything.
                                updateRegisteredDevice();
                            }
                            else
                            {
                                // Failed attempts only increase the counter; retries happen on
                                // later service runs, as long as the limit has not been passed.
                                int currentVolleyFailCount = preferences.getInt("register_update_failed_count", 0);
                                editor.putInt("register_update_failed_count", ++currentVolleyFailCount);
                                editor.apply();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network and HTTP errors increase the same counter as unexpected
                            // responses.
                            Log.e(TAG, "Volley Error " + error.getMessage());
                            int currentVolleyFailCount = preferences.getInt("register_update_failed_count", 0);
                            editor.putInt("register_update_failed_count", ++currentVolleyFailCount);
                            editor.apply();
                        }
                    }
            ) {
                // Volley sends this map as URL-encoded form fields in the POST body.
                @Override
                protected Map<String, String> getParams()
                        throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("device_id", deviceId);
                    params.put("device_vendor", deviceVendor);
                    params.put("device_name", deviceName);
                    params.put("device_model", deviceModel);
                    params.put("android_version", androidVersion);
                    params.put("app_version", appVersion);
                    params.put("api_level", apiLevel);

                    return params;
                }
            };


            // Nothing is retried in this method; a new request is built on a later run while
            // has_registered is still false.
            requestQueue.add(stringRequest);
        }
        else if (28 > registeredVersion) {
            // A registered device whose stored version is below 28 is sent an update with the
            // current version fields.
            updateRegisteredDevice();
        }
    }

    /**
     * Sends the Android version, app version and API level for the existing device id; only the
     * response "updated" marks the device as registered at version 28.
     */
    public void updateRegisteredDevice() {
        // The same guards as registerDevice, so an update triggered from a "failed" response is
        // also limited by the counter.
        if ((requestQueue == null) || (preferences.getInt("register_update_failed_count", 0) > GebetaUtils.MAX_RETRY_REGISTER_UPDATE))
            return;

        Log.d(TAG, "Updating Registered Device");

        final String androidVersion = Build.VERSION.RELEASE;
        final String appVersion = String.valueOf(28);
        final String deviceId =
                Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        final String apiLevel = String.valueOf(Build.VERSION.SDK_INT);

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "http://device-registry.example/ManageApps/update_device.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "Response String: " + response);
                        // Any other response body, or an error, increases the shared failure
                        // counter.
                        if (response.equals("updated")) {
                            editor.putBoolean("has_registered", true);
                            editor.putInt("registered_version", 28);
                            editor.apply();
                        }
                        else {
                            int currentVolleyFailCount = preferences.getInt("register_update_failed_count", 0);
                            editor.putInt("register_update_failed_count", ++currentVolleyFailCount);
                            editor.apply();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Volley Error " + error.getMessage());
                        int currentVolleyFailCount = preferences.getInt("register_update_failed_count", 0);
                        editor.putInt("register_update_failed_count", ++currentVolleyFailCount);
                        editor.apply();
                    }

                }
        ) {
            @Override
            protected Map<String, String> getParams()
                    throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("device_id", deviceId);
                params.put("android_version", androidVersion);
                params.put("app_version", appVersion);
                params.put("api_level", apiLevel);

                return params;
            }
        };

        // The request runs asynchronously; the preference changes happen later in the callbacks,
        // not before this method returns.
        requestQueue.add(stringRequest);
    }

    //package update checkers
    void checkUssdCodeUpdate() {
        boolean isConnected = false;
        boolean isConnectedSuccess = false;
        boolean isOnWiFi = false;
        boolean isData = false;

        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnectedOrConnecting())
            isConnected = true;

        if (info != null && info.isConnected())
            isConnectedSuccess = true;

        if ((info != null ? info.getType() : 0) == ConnectivityManager.TYPE_WIFI)
            isOnWiFi = true;

        if ((info != null ? info.getType() : 0) == ConnectivityManager.TYPE_MOBILE)
            isData = true;

        // Uses the same connectivity rules as updateData; without a completed Wi-Fi or mobile
        // connection no refresh is tried.
        if(!(isConnectedSuccess && (isData || isOnWiFi)))
            return;

        // The stored time is parsed in the same digit format calendarToString writes; the fallback
        // lies in the past, so the first check always requests the list.
        long lastUpdatedTimeStampMilis = GebetaUtils.stringToCalendar(preferences.getString("ussd_code_last_updated", "201610101010"), true).getTimeInMillis();
        long nowTimeStampMilis = Calendar.getInstance().getTimeInMillis();

        // For example, a refresh 13 hours ago gives a difference of 46,800,000 ms, above
        // 43,200,000, so the list is fetched again.
        long diff = nowTimeStampMilis - lastUpdatedTimeStampMilis;

        //12 Hours
        if (diff > 1000l * 60l * 60l * 12l)
            updateUssdCode();

    }

    /**
     * Fetches the package list as a JSON array, replaces the local packages with it, stores the
     * refresh time and broadcasts the result. An empty array, a parse error or a network error
     * leaves the stored time unchanged, so the next check tries again.
     */
    void updateUssdCode() {
    if (requestQueue == null)
        return;

    String url ="https://packages-host.example/Gebeta/api/getPackages.php";

    JsonArrayRequest jsObjRequest = new JsonArrayRequest
            (url, new Response.Listener<JSONArray>() {

                @Override
                public void onResponse(JSONArray response) {
                    Log.d(TAG, response.toString());
                    try {
                        // An empty array is treated as no data: the packages are kept and no
                        // broadcast is sent.
                        if (response.length() < 1) {
                            Log.d(TAG, "Request returned empty JSON Array");
                            return;
                        }

                        ArrayList<GebetaPackage> gebetaPackages = new ArrayList<>();
                        // Each element must contain all seven fields; a missing field or wrong
                        // type throws JSONException, and the whole list is then discarded.
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject obj = (JSONObject) response.get(i);
                            gebetaPackages.add(new GebetaPackage(
                                    obj.getInt("id"),
                                    obj.getInt("duration"),
                                    obj.getInt("type"),
                                    obj.getInt("amount"),
                                    (float) (obj.getDouble("price")),
                                    obj.getString("self_code"),
                                    obj.getString("gift_code")
                            ));
                        }

                        DBHelper dbHelper = new DBHelper(getApplicationContext());
                        // Only a fully parsed list reaches the database.
                        dbHelper.updatePackages(gebetaPackages);
                        dbHelper.close();

                        // The time is stored only after the database update, so a failed update is
                        // retried by the next twelve-hour check.
                        editor.putString("ussd_code_last_updated", GebetaUtils.calendarToString(Calendar.getInstance(), true));
                        editor.apply();

                        // Lets listeners reload the package list after it has been replaced.
                        sendBroadcast(new Intent("tk.dorvalix.gebeta.PACKAGES_UPDATED"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The message is only logged; every error type leads to the same failure
                    // broadcast.
                    String errorMessage = "Unknown Error!";
                    if (error instanceof NoConnectionError) {
                        errorMessage = "No Connection";
                    } else if (error instanceof TimeoutError) {
                        errorMessage = "Server took too long to respond";
                    } else if (error instanceof ServerError) {
                        errorMessage = "The was a problem with the server";
                    } else if (error instanceof NetworkError) {
                        errorMessage = "Unknown error with the network";
                    } else if (error instanceof ParseError) {
                        //NOP
                    }

                    // Sent for every error, so a listener waiting on the refresh always gets a
                    // result.
                    sendBroadcast(new Intent("tk.dorvalix.gebeta.PACKAGES_UPDATE_FAILED"));
                    Log.e(TAG, "VolleyError in refresh  packages: " + errorMessage);
                }
            });

        //10 second timeout, no retries
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                10 * 1000,
                0,
                1f));

            //We always get a new one.
            jsObjRequest.setShouldCache(false);

            // Caching is turned off so each request fetches a fresh list from the server, and a
            // single ten-second attempt is made without retries.
            requestQueue.add(jsObjRequest);
    }
}
