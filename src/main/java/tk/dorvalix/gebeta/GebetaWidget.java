/*
 * Drives a home-screen widget that shows remaining credit, data, SMS and voice minutes, plus the
 * current time and date, all read from the gebeta_pref shared preferences. updateWidget builds the
 * full view set, with the values, clock, date and two tap actions, and pushes it to every placed
 * widget of this provider. The system's update broadcast reaches updateAppWidget once per id
 * through onUpdate. onEnabled and the custom UPDATE_WIDGET broadcast call updateWidget directly.
 * For simType 1 the credit figure is a sum of costs from DBHelper since the bill day; otherwise it
 * is the stored balance.
 */
package tk.dorvalix.gebeta;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Locale;

/**
 * Implementation of App Widget functionality.
 */
public class GebetaWidget extends AppWidgetProvider {
    /**
     * Builds the views for one widget id from the stored values. It calls updateWidget first,
     * which pushes the full view set to every widget of this provider, and only then merges this
     * id's views into it, so the clock and date stay.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        // Reads the same gebeta_pref file and keys as updateWidget, so both paths agree on
        // defaults. A missing key yields the default given here; for example simType falls back to
        // 2, which takes the stored-balance branch below.
        SharedPreferences preferences = context.getSharedPreferences("gebeta_pref", Context.MODE_PRIVATE);
        // The value is stored as a float and the cast truncates toward zero, so 12.9 shows as 12.
        int amount_data_left = (int) preferences.getFloat("dataPackageAvailable", 0);
        int amount_minute_left = (int) preferences.getFloat("voicePackageAvailable", 0);
        amount_minute_left *= 60;
        int simType = preferences.getInt("simType", 2);
        int amount_money_left;
        // simType 1 takes the credit figure from summed costs since this month's bill day instead
        // of a stored balance.
        if (simType == 1) {
            int postBillDate = preferences.getInt("postPaidBillDate", 1);
            Calendar startCal = Calendar.getInstance();
            // Only the day of month changes; the month, year and time of day stay at now. Calendar
            // is lenient by default, so a bill day of 31 in a 30-day month rolls to the 1st of the
            // next month. A bill day later than today gives a start date in the future.
            startCal.set(Calendar.DATE, postBillDate);
            DBHelper dbHelper = new DBHelper(context.getApplicationContext());
            // The returned costs are added up and the total is truncated to whole units; for
            // example 12.4 and 7.9 give 20.3, then 20.
            float[] costs = dbHelper.getCosts(startCal);
            float sum = 0;
            for (float cost : costs) {
                sum += cost;
            }
            amount_money_left = (int) sum;
        } else
            amount_money_left = (int) preferences.getFloat("currentBalance", 0);
        int amount_sms_left = preferences.getInt("smsPackageAvailable", 0);
        boolean onVoicePackage = preferences.getBoolean("onVoicePackage", false);
        boolean onVoiceMonPackage = preferences.getBoolean("onVoiceMonPackage", false);
        float amount_minute_left_f = 0.0f;
        int amount_minute_left_i = 0;
        // The voice figure adds up to two stored amounts, depending on which package flags are
        // set. With neither flag set it stays 0.
        if (onVoiceMonPackage || onVoicePackage) {
            if (onVoiceMonPackage && onVoicePackage) {
                amount_minute_left_f = preferences.getFloat("voicePackageAvailable", 0.0f);
                amount_minute_left_f += preferences.getFloat("voicePackageMonAvailable", 0.0f);
            } else if (onVoicePackage)
                amount_minute_left_f = preferences.getFloat("voicePackageAvailable", 0.0f);
            else if (onVoiceMonPackage)
                amount_minute_left_f = preferences.getFloat("voicePackageMonAvailable", 0.0f);

            // The total is divided by 60 and truncated. For example, 150 plus 90 gives 240, then
            // 4.0, then 4; 150 alone gives 2.5, shown as 2.
            amount_minute_left_f /= 60f;
            amount_minute_left_i = (int) amount_minute_left_f;
        }

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.gebeta_widget);
        // These four texts reach this id after updateWidget has run, so for this widget they
        // replace what updateWidget wrote into the same four fields.
        views.setTextViewText(R.id.widget_credit_value_text, Integer.toString(amount_money_left));
        views.setTextViewText(R.id.widget_data_value_text, Integer.toString(amount_data_left));
        views.setTextViewText(R.id.widget_sms_value_text, Integer.toString(amount_sms_left));
        views.setTextViewText(R.id.widget_voice_value_text, Integer.toString(amount_minute_left_i));

        Intent appLaunchIntent = new Intent(context, MainActivity.class);

        // Request code 0 is shared with the call intent below, but the two intents differ in
        // component and action, so the system keeps them as separate pending intents.
        PendingIntent appLaunchPendingIntent = PendingIntent.getActivity(context, 0, appLaunchIntent, 0);
        views.setOnClickPendingIntent(R.id.widget_launch_app, appLaunchPendingIntent);

        // The # is percent-encoded because in a tel: URI it would otherwise start a fragment.
        // ACTION_CALL places the call directly instead of opening the dialer, and it needs the
        // CALL_PHONE permission.
        Intent ussdIntent = new Intent(Intent.ACTION_CALL,
                Uri.parse("tel:*804" + Uri.encode("#")));
        PendingIntent ussdPendingIntent = PendingIntent.getActivity(context, 0, ussdIntent, 0);
        views.setOnClickPendingIntent(R.id.widget_refresh_balance, ussdPendingIntent);

        Log.d("Widget", "Widget Updated");
        updateWidget(context);

        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String action = intent.getAction();

        // super hands the system's widget actions to onUpdate and onEnabled; the custom
        // UPDATE_WIDGET action refreshes here.
        if ("tk.dorvalix.gebeta.UPDATE_WIDGET".equals(action))
            updateWidget(context);
    }

    /***
     * Updates the widget contents
     *
     * @param context contexts used to get data files and drawables
     */
    private static void updateWidget(Context context) {

        SharedPreferences preferences = context.getSharedPreferences("gebeta_pref", Context.MODE_PRIVATE);
        int dataPackageAvailable = (int) preferences.getFloat("dataPackageAvailable", 0);
        float dataPackageMax = preferences.getFloat("dataPackageMax", 0);
        int voicePackageAvailable = (int) preferences.getFloat("voicePackageAvailable", 0);
        float voiceMonPackageMax = preferences.getFloat("voicePackageMonMax", 50) * 60;
        int package_voice_hours = voicePackageAvailable * 60;
        int amount_sms_left = preferences.getInt("smsPackageAvailable", 0);
        int smsPackageMax = preferences.getInt("smsPackageMax", 0);

        // Data and SMS show 0 unless their package flag is set, and a negative stored amount also
        // shows as 0.
        if (!preferences.getBoolean("onDataPackage", false) || dataPackageAvailable < 0)
            dataPackageAvailable = 0;

        if (!preferences.getBoolean("onSmsPackage", false) || amount_sms_left < 0)
            amount_sms_left = 0;

        boolean onPackageVoice = preferences.getBoolean("onVoicePackage", false);
        boolean onPackageVoiceMon = preferences.getBoolean("onVoiceMonPackage", false);
        float package_voice_minutes_f = 0.0f;
        int package_voice_minutes_i = 0;
        // Uses the same combination and division by 60 as updateAppWidget. The untruncated float
        // is kept for the minutes percentage below.
        if (onPackageVoiceMon || onPackageVoice) {
            if (onPackageVoiceMon && onPackageVoice) {
                package_voice_minutes_f = preferences.getFloat("voicePackageAvailable", 0.0f);
                package_voice_minutes_f += preferences.getFloat("voicePackageMonAvailable", 0.0f);
            } else if (onPackageVoice)
                package_voice_minutes_f = preferences.getFloat("voicePackageAvailable", 0.0f);
            else if (onPackageVoiceMon)
                package_voice_minutes_f = preferences.getFloat("voicePackageMonAvailable", 0.0f);

            package_voice_minutes_f /= 60f;
            package_voice_minutes_i = (int) package_voice_minutes_f;
        }

        int simType = preferences.getInt("simType", 2);
        int amount_money_left;
        float balance_percent;
        if (simType == 1) {
            int billDate = preferences.getInt("postPaidBillDate", 1);
            Calendar startCal = Calendar.getInstance();
            startCal.set(Calendar.DATE, billDate);
            DBHelper dbHelper = new DBHelper(context.getApplicationContext());
            float[] costs = dbHelper.getCosts(startCal);
            float sum = 0;
            for (float cost : costs) {
                sum += cost;
            }
            amount_money_left = (int) sum;
        } else {
            amount_money_left = (int) preferences.getFloat("currentBalance", 0);
            float balance = preferences.getFloat("creditMax", 0);
            // For a stored balance, the share of creditMax is taken in float; for example 30 of
            // 120 gives 25.
            balance_percent = (float) amount_money_left / balance * 100;
        }

        // This clamp applies after both branches, so a negative sum of costs and a negative
        // balance both show as 0.
        if (amount_money_left < 0)
            amount_money_left = 0;

        //Get time details for this currently
        Calendar c = Calendar.getInstance();
        String minute = String.format(Locale.getDefault(), "%02d", c.get(Calendar.MINUTE));
        // Calendar.HOUR runs 0 to 11, so midnight and noon come out as 0 and are shown as 12. At
        // 13:07, HOUR is 1, the minute is padded to "07" and am_pm is PM.
        String hour = String.valueOf(c.get(Calendar.HOUR));
        if (hour.equals("0")) hour = "12";
        String am_pm;
        if (c.get(Calendar.AM_PM) == Calendar.AM)
            am_pm = "AM";
        else
            am_pm = "PM";
        String time = hour + ":" + minute;

        // Month and weekday names are in English whatever the device locale, while the minute
        // above is formatted with the default locale's digits.
        String month = c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);
        String date = String.valueOf(c.get(Calendar.DATE));
        String day = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH);
        String year = String.valueOf(c.get(Calendar.YEAR));

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.gebeta_widget);
        views.setTextViewText(R.id.widget_credit_value_text, Integer.toString(amount_money_left));
        views.setTextViewText(R.id.widget_data_value_text, Integer.toString(dataPackageAvailable));
        views.setTextViewText(R.id.widget_sms_value_text, Integer.toString(amount_sms_left));
        views.setTextViewText(R.id.widget_voice_value_text, Integer.toString(package_voice_minutes_i));
        views.setTextViewText(R.id.widget_time, time);
        views.setTextViewText(R.id.widget_time_am_pm, am_pm);
        views.setTextViewText(R.id.widget_time_day, day);
        views.setTextViewText(R.id.widget_time_date, date);
        views.setTextViewText(R.id.widget_time_month, month);

        // For example, 300 left of a 1000 maximum gives 30.
        float data_percent = (float) dataPackageAvailable / dataPackageMax * 100;
        float sms_percent = (float) amount_sms_left / smsPackageMax * 100;
        // With the default voicePackageMonMax of 50, voiceMonPackageMax is 3000, and dividing it
        // back by 60 gives 50. So 25 minutes left comes to 50 percent.
        float minutes_percent = package_voice_minutes_f / (voiceMonPackageMax / 60f) * 100;

        views.setTextViewText(R.id.widget_time_year, year);

        Intent appLaunchIntent = new Intent(context, MainActivity.class);
        PendingIntent appLaunchPendingIntent = PendingIntent.getActivity(context, 0, appLaunchIntent, 0);
        views.setOnClickPendingIntent(R.id.widget_launch_app, appLaunchPendingIntent);

        Log.d("Widget", "Widget Updated");

        Intent ussdIntent = new Intent(Intent.ACTION_CALL,
                Uri.parse("tel:*804" + Uri.encode("#")));
        PendingIntent ussdPendingIntent = PendingIntent.getActivity(context, 0, ussdIntent, 0);
        views.setOnClickPendingIntent(R.id.widget_refresh_balance, ussdPendingIntent);

        // getAppWidgetIds returns the id of every placed widget of this provider, so one
        // updateAppWidget call refreshes all of them. With none placed, the array is empty.
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, GebetaWidget.class);
        manager.updateAppWidget(manager.getAppWidgetIds(componentName), views);
    }

    /**
     * Draws the given text in white onto a small bitmap using the amh.ttf asset font.
     *
     * @param text The text to draw.
     * @return A bitmap to set into the image resource.
     */

    public static Bitmap buildUpdate(String text, Context context) {
        // ARGB_4444 keeps an alpha channel, so the untouched background stays transparent and only
        // the white glyphs show.
        Bitmap myBitmap = Bitmap.createBitmap(160, 84, Bitmap.Config.ARGB_4444);
        Canvas myCanvas = new Canvas(myBitmap);
        Paint paint = new Paint();
        // The typeface is created from the app's assets anew on every call.
        Typeface tf = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "amh.ttf");
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setTypeface(tf);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextSize(65);
        // The baseline starts at x 80, y 60 with the default left alignment. The text therefore
        // begins at the horizontal middle of the 160-pixel-wide bitmap, with 24 pixels left below
        // the baseline.
        myCanvas.drawText(text, 80, 60, paint);
        return myBitmap;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            // Each call also runs updateWidget. With three widgets placed, the full refresh of all
            // widgets runs three times, each followed by a partial update of one id.
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Refresh contents when the first widget is created
        updateWidget(context);

    }

    /**
     * The provider keeps no fields of its own, so nothing is released when the last widget is
     * removed.
     */
    @Override
    public void onDisabled(Context context) {
    }
}
