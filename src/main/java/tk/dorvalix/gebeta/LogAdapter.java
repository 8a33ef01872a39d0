/*
 * Feeds a list view with usage log entries, one row per GebetaLog kept in an in-memory list that
 * grows through addLog. getView fills a row in two passes. It first formats default texts for
 * recipient, amount, date, price and peak from the entry. A switch on the log type, using
 * DBHelper's constants, then picks the caption and icon and replaces the texts that type shows
 * differently. The formatted strings live in adapter fields that each getView call rewrites, and
 * the nested GetNameTask can also write the recipient field from a background name lookup.
 */
package tk.dorvalix.gebeta;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class LogAdapter extends BaseAdapter {

    /**
     * Package-private; in this class it only grows through addLog. An entry's index also serves as
     * its item id.
     */
    ArrayList<GebetaLog> logs = new ArrayList<GebetaLog>();
    Context context;
    /**
     * Scratch strings shared across getView calls. Each call rewrites them before setting them on
     * the row, and GetNameTask can write logToText from its callback.
     */
    String logTypeText, logToText, logAmountText, logDateText, logPriceText, logPeakText;

    public LogAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return logs.size();
    }

    @Override
    public Object getItem(int position) {
        // A position outside 0 to getCount() - 1 throws IndexOutOfBoundsException, as ArrayList
        // does.
        return logs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position. Since addLog only appends, an entry keeps both its position and
        // its id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row arrives as convertView and is reused; only a new row is inflated.
        // attachToRoot is false because the list view attaches the row itself.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.log_listitem, parent, false);
        }

        TextView log_list_type = (TextView) view.findViewById(R.id.log_list_type);
        TextView log_list_to = (TextView) view.findViewById(R.id.log_list_to);
        TextView log_list_amount = (TextView) view.findViewById(R.id.log_list_amount);
        TextView log_list_date = (TextView) view.findViewById(R.id.log_list_date);
        TextView log_list_price = (TextView) view.findViewById(R.id.log_list_price);
        TextView log_list_peak = (TextView) view.findViewById(R.id.log_list_peak);
        // The caption shown in front of the recipient; types whose recipient slot holds a size
        // blank it.
        TextView to_const = (TextView) view.findViewById(R.id.constant_to);

        GebetaLog gebetaLog = logs.get(position);
        Resources res = context.getResources();

        // Defaults for every field are computed first. The switch below replaces only the fields
        // its log type shows differently, and the default case keeps all of them.
        logToText = GebetaUtils.numberToName(gebetaLog.getLogTo(), context);
        logAmountText = String.valueOf(gebetaLog.getLogAmount());
        // The date number and the time string are joined with no separator and passed to
        // parseDate. The time alone then goes through parseTime, giving "date | time".
        logDateText = String.valueOf(gebetaLog.getLogDate()) + gebetaLog.getLogTime();
        logDateText = GebetaUtils.parseDate(logDateText, context) + " | " + GebetaUtils.parseTime(gebetaLog.getLogTime());
        // Formats to two decimals in the default locale, so 1.5 becomes 1.50 followed by the
        // currency string. Some locales print a comma instead of the point.
        logPriceText = String.format(Locale.getDefault(), "%1.2f", gebetaLog.getLogPrice()) + " " + res.getString(R.string.br);
        // The default peak text is the raw number; each handled type below replaces it.
        logPeakText = String.valueOf(gebetaLog.getLogPeak());
        // A recycled row may carry a blanked caption, so the layout's caption is set back first.
        to_const.setText(R.string.recipient);

        switch (gebetaLog.getLogType()) {
            case DBHelper.LOG_TYPE_OUTGOING_CALL:
                logTypeText = res.getString(R.string.outgoing_call);
                // From Lollipop on, the themed getDrawable overload is used and the icon goes on
                // the start side, so it follows right-to-left layouts. Older devices use the older
                // overload and the left side.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    log_list_type.setCompoundDrawablesRelativeWithIntrinsicBounds(res.getDrawable(R.drawable.ic_call_made_grey, context.getTheme()), null, null, null);
                } else
                    log_list_type.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.ic_call_made_grey), null, null, null);
                // The amount is truncated to whole seconds, so 42.7 shows as 42.
                logAmountText = String.valueOf((int) gebetaLog.getLogAmount()) + " " + res.getString(R.string.seconds_short);
                // For calls, logPeak is a peak flag: 0 means off peak and any other value means on
                // peak.
                if (gebetaLog.getLogPeak() == 0)
                    logPeakText = "Off Peak Hours";
                else
                    logPeakText = "On Peak Hours";
                break;
            case DBHelper.LOG_TYPE_DATA:
                logTypeText = res.getString(R.string.used_data);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    log_list_type.setCompoundDrawablesRelativeWithIntrinsicBounds(res.getDrawable(R.drawable.ic_call_made_grey, context.getTheme()), null, null, null);
                } else
                    log_list_type.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.ic_call_made_grey), null, null, null);
                // For data, the amount slot shows the rate text and the megabytes move to the
                // recipient slot with two decimals, so 3.456 becomes 3.46.
                logAmountText = res.getString(R.string.data_rate_text);
                logToText = String.format(Locale.getDefault(), "%1.2f", gebetaLog.getLogAmount()) + " " + res.getString(R.string.mb);
                // Here and for sent SMS, logPeak is a package flag: exactly 1 means not on package
                // and any other value means on package.
                if (gebetaLog.getLogPeak() == 1)
                    logPeakText = "Not on Package";
                else
                    logPeakText = "On Internet Package";
                to_const.setText(" ");
                logDateText = String.valueOf(gebetaLog.getLogDate()) + gebetaLog.getLogTime();
                // Data rows show only the parsed date, without the time part.
                logDateText = GebetaUtils.parseDate(logDateText, context);
                break;
            case DBHelper.LOG_TYPE_SMS_SENT:
                logTypeText = res.getString(R.string.sms_sent);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    log_list_type.setCompoundDrawablesRelativeWithIntrinsicBounds(res.getDrawable(R.drawable.ic_chat_grey, context.getTheme()), null, null, null);
                } else
                    log_list_type.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.ic_chat_grey), null, null, null);
                if (gebetaLog.getLogPeak() == 1)
                    logPeakText = "Not On Package";
                else
                    logPeakText = "On Package";
                logAmountText = String.valueOf((int) gebetaLog.getLogAmount()) + " " + res.getString(R.string.sms);
                break;
            case DBHelper.LOG_TYPE_DATA_PACKAGE_SENT:
                logTypeText = res.getString(R.string.data_package_sent);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    log_list_type.setCompoundDrawablesRelativeWithIntrinsicBounds(res.getDrawable(R.drawable.ic_card_giftcard_grey, context.getTheme()), null, null, null);
                } else
                    log_list_type.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.ic_card_giftcard_grey), null, null, null);
                logPeakText = "Sample Studio";
                // Sent packages keep the default recipient and show the size truncated, so 2.9
                // shows as 2.
                logAmountText = String.valueOf((int) gebetaLog.getLogAmount()) + " " + res.getString(R.string.mb);
                break;
            case DBHelper.LOG_TYPE_SMS_PACKAGE_SENT:
                logTypeText = res.getString(R.string.sms_package_sent);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    log_list_type.setCompoundDrawablesRelativeWithIntrinsicBounds(res.getDrawable(R.drawable.ic_card_giftcard_grey, context.getTheme()), null, null, null);
                } else
                    log_list_type.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.ic_card_giftcard_grey), null, null, null);
                logPeakText = "";
                logAmountText = String.valueOf((int) gebetaLog.getLogAmount()) + " " + res.getString(R.string.sms);
                break;
            case DBHelper.LOG_TYPE_NIGHT_VOICE_PACKAGE_SENT:
                logTypeText = res.getString(R.string.nv_package_sent);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    log_list_type.setCompoundDrawablesRelativeWithIntrinsicBounds(res.getDrawable(R.drawable.ic_card_giftcard_grey, context.getTheme()), null, null, null);
                } else
                    log_list_type.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.ic_card_giftcard_grey), null, null, null);
                logPeakText = "";
                // Night voice packages count in minutes, again truncated to a whole number.
                logAmountText = String.valueOf((int) gebetaLog.getLogAmount()) + " " + res.getString(R.string.minutes);
                break;
            case DBHelper.LOG_TYPE_DATA_PACKAGE_BOUGHT:
                logTypeText = res.getString(R.string.data_package_bought);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    log_list_type.setCompoundDrawablesRelativeWithIntrinsicBounds(res.getDrawable(R.drawable.ic_card_giftcard_grey, context.getTheme()), null, null, null);
                } else
                    log_list_type.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.ic_card_giftcard_grey), null, null, null);
                logPeakText = "Sample Studio";
                // Bought packages show their size in the recipient slot under a blank caption and
                // leave the amount slot empty. The size is truncated to a whole number.
                logAmountText = "";
                logToText = String.valueOf((int) gebetaLog.getLogAmount()) + " " + res.getString(R.string.mb);
                to_const.setText(" ");
                break;
            case DBHelper.LOG_TYPE_SMS_PACKAGE_BOUGHT:
                logTypeText = res.getString(R.string.sms_package_bought);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    log_list_type.setCompoundDrawablesRelativeWithIntrinsicBounds(res.getDrawable(R.drawable.ic_card_giftcard_grey, context.getTheme()), null, null, null);
                } else
                    log_list_type.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.ic_card_giftcard_grey), null, null, null);
                logPeakText = "Sample Studio";
                logAmountText = "";
                logToText = String.valueOf((int) gebetaLog.getLogAmount()) + " " + res.getString(R.string.sms);
                to_const.setText(" ");
                break;
            case DBHelper.LOG_TYPE_NIGHT_VOICE_PACKAGE_BOUGHT:
                logTypeText = res.getString(R.string.nv_package_bought);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    log_list_type.setCompoundDrawablesRelativeWithIntrinsicBounds(res.getDrawable(R.drawable.ic_card_giftcard_grey, context.getTheme()), null, null, null);
                } else
                    log_list_type.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.ic_card_giftcard_grey), null, null, null);
                logPeakText = "Sample Studio";
                logAmountText = "";
                logToText = String.valueOf((int) gebetaLog.getLogAmount()) + " " + res.getString(R.string.minutes);
                to_const.setText(" ");
                break;
            case DBHelper.LOG_TYPE_CREDIT_TRASNFERRED:
                logTypeText = res.getString(R.string.you_transferred);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    log_list_type.setCompoundDrawablesRelativeWithIntrinsicBounds(res.getDrawable(R.drawable.ic_phonelink_ring_gray, context.getTheme()), null, null, null);
                } else
                    log_list_type.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.ic_phonelink_ring_gray), null, null, null);
                logPeakText = "";
                // The price is formatted the same way as the default above. The transferred amount
                // is money here, so it also gets two decimals and the currency string.
                logPriceText = String.format(Locale.getDefault(), "%1.2f", gebetaLog.getLogPrice()) + " " + res.getString(R.string.br);
                logAmountText = String.format(Locale.getDefault(), "%1.2f", gebetaLog.getLogAmount()) + " " + res.getString(R.string.br);
                break;
            default:
                // An unknown type gets an empty caption but keeps every default text computed
                // above.
                logTypeText = "";
                break;
        }

        // All six texts and the caption are set on every call, so no text from a recycled row's
        // previous entry survives.
        log_list_type.setText(logTypeText);
        log_list_to.setText(logToText);
        log_list_amount.setText(logAmountText);
        log_list_date.setText(logDateText);
        log_list_price.setText(logPriceText);
        log_list_peak.setText(logPeakText);

        return view;
    }

    public void addLog(GebetaLog gebetaLog) {
        // notifyDataSetChanged makes the attached list ask again for the count and rows, so the
        // new entry appears. As with any adapter change, call it on the main thread.
        logs.add(gebetaLog);
        notifyDataSetChanged();
    }

    /**
     * Looks up the name for a log's number off the main thread and hands it back to the adapter's
     * shared recipient field.
     */
    private class GetNameTask extends AsyncTask<Void, Void, String> {
        String phoneNumber, name;
        GebetaLog gebetaLog;
        Context context;

        public GetNameTask(String phoneNumber, GebetaLog gebetaLog, Context context) {
            this.phoneNumber = phoneNumber;
            this.gebetaLog = gebetaLog;
            this.context = context;
        }

        @Override
        protected String doInBackground(Void... arg0) {
            // Runs on a background thread; the number looked up is the stored log's recipient,
            // resolved with the application context.
            name = GebetaUtils.numberToName(gebetaLog.getLogTo(), context.getApplicationContext());
            return name;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread, the same thread as getView, which rewrites this shared
            // field on its next call.
            LogAdapter.this.logToText = result;
        }

        /**
         * Returns null until doInBackground has stored its result.
         */
        public String getName() {
            return name;
        }
    }

    /**
     * Holds one log entry; its fields are set only in the constructor and read through getters. As
     * getView shows, the meaning of logPeak depends on logType: a peak flag for calls and a
     * package flag for data and sent SMS.
     */
    public static class GebetaLog {
        private int logType;
        private double logAmount, logPrice;
        private String logTo, logTime;
        private long logDate;
        private int logPeak;


        /**
         * The argument order differs from the field order: logTo comes before logPeak, and logDate
         * before logTime, so callers must follow this signature.
         */
        public GebetaLog(int logType, double logAmount, double logPrice, String logTo, int logPeak, long logDate, String logTime) {
            this.logType = logType;
            this.logAmount = logAmount;
            this.logPrice = logPrice;
            this.logTo = logTo;
            this.logPeak = logPeak;
            this.logDate = logDate;
            this.logTime = logTime;
        }

        public int getLogType() {
            return logType;
        }

        public double getLogAmount() {
            return logAmount;
        }

        public double getLogPrice() {
            return logPrice;
        }

        public int getLogPeak() {
            return logPeak;
        }

        public String getLogTo() {
            return logTo;
        }

        public long getLogDate() {
            return logDate;
        }

        public String getLogTime() {
            return logTime;
        }
    }
}
