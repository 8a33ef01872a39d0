/*
 * Shared constants and static helpers: preference keys and the preferences file name, broadcast
 * actions, a package update URL, and helpers for dates stored as yyyyMMdd or yyyyMMddHHmm strings.
 * Other helpers turn phone numbers into contact names and times into display text.
 * calendarToString and stringToCalendar use the same digit layout, and remainingTime and parseDate
 * both parse their input through stringToCalendar.
 */
package tk.dorvalix.gebeta;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.Calendar;
import java.util.Locale;

public class GebetaUtils {
    public static final int MAX_RETRY_REGISTER_UPDATE = 5;
    public static final String SP_USSD_REQUESTED = "ussdRequested";
    public static final String SP_REGISTER_UPDATE_FAILED_COUNT = "register_update_failed_count";
    public static final String SP_USSD_CODE_LAST_UPDATED = "ussd_code_last_updated";
    public static final String SP_NAME = "gebeta_pref";
    public static final String SP_LAST_VERSION = "last_version";
    static final String SP_OCR_RECHARGE_NOTIFICATION_COUNTER = "ocr_recharge_notif_counter";
    public static final String PACKAGE_UPDATE_REQUEST_BROADCAST = "tk.dorvalix.gebeta.PACKAGE_UPDATE_REQUEST";
    public static final String PACKAGES_UPDATED_BROADCAST = "tk.dorvalix.gebeta.PACKAGES_UPDATED";
    public static final String PACKAGES_UPDATE_FAILED_BROADCAST = "tk.dorvalix.gebeta.PACKAGES_UPDATE_FAILED";
    public static final String URL_UPDATE_PACKAGES = "http://packages-server.example/Gebeta/api/getPackages.php";

    public GebetaUtils() {
    }

    /**
     * Unit codes returned in the second slot of remainingTime's result.
     */
    public static final int MINUTE = 1011;
    public static final int HOUR = 2011;
    public static final int DAY = 3011;

    /**
     *
     * @param expiresOn
     * return remaining time and its unit (MINUTE, HOUR or DAY)
     */


    public static int[] remainingTime(String expiresOn) {
        // Slot 0 holds the count and slot 1 the unit code.
        int[] time = new int[2];
        Calendar now = Calendar.getInstance();

        // Parsed with minutes. Fields the string lacks, such as seconds, keep the values of the
        // current time from Calendar.getInstance.
        Calendar dateExpire = stringToCalendar(expiresOn, true);

        long millieNow = now.getTimeInMillis();
        long millieExpire = dateExpire.getTimeInMillis();
        long millieDiffrence = millieExpire - millieNow;

//         Get difference in minute
        if (millieDiffrence < 3600000) {
            time[0] = (int) (millieDiffrence / 60000);
            time[1] = MINUTE;
        }
//         Get difference in hour

        else if (millieDiffrence < 86400000) {
            time[0] = (int) (millieDiffrence / 3600000);
            time[1] = HOUR;
        }
//         Get difference in day
        else {
            time[0] = (int) (millieDiffrence / 86400000);
            time[1] = DAY;
        }

        return time;
    }

    /**
     * @param calendar
     * @return calendarToString
     * convert date to String
     */
    public static String calendarToString(Calendar calendar, boolean hasTime) {
        String date;
        // Year, then month and day zero-padded to two digits; Locale.ENGLISH keeps the digits
        // ASCII whatever the device locale. A four-digit year gives eight characters, or twelve
        // when hasTime adds the 24-hour hour and minute.
        date = Integer.toString(calendar.get(Calendar.YEAR)); // Year
        date += String.format(Locale.ENGLISH, "%02d", (calendar.get(Calendar.MONTH) + 1)); // Month Need to add 1 because it starts with zero
        date += String.format(Locale.ENGLISH, "%02d", calendar.get(Calendar.DATE)); // DATE

        if (hasTime) {
            date += String.format(Locale.ENGLISH, "%02d", calendar.get(Calendar.HOUR_OF_DAY));
            date += String.format(Locale.ENGLISH, "%02d", calendar.get(Calendar.MINUTE));
        }
        return date;
    }

    /**
     * @param date
     * @return stringToCalendar
     * Convert String to Calendar Object
     */

    public static Calendar stringToCalendar(String date, boolean hasTime) {
        Calendar calendar;
        try {
            calendar = Calendar.getInstance();
            // Fixed positions: 0-4 year, 4-6 month, 6-8 day, 8-10 hour, 10-12 minute. A short or
            // non-numeric string throws and is caught below.
            int year = Integer.parseInt(date.substring(0, 4));
            int month = Integer.parseInt(date.substring(4, 6)) - 1; // Because it range from 0 - 11
            int day = Integer.parseInt(date.substring(6, 8));
            if (hasTime) {
                int hour = Integer.parseInt(date.substring(8, 10));
                int minute = Integer.parseInt(date.substring(10, 12));
                calendar.set(year, month, day, hour, minute);
            } else {
                calendar.set(year, month, day);
            }
        } catch (Exception exception) {
            Log.e("String To Calendar", "Error Parsing date " + date + " " + exception.getMessage());
            // Retry without the time part; if the date itself is unreadable, fall back to now
            calendar = hasTime ? stringToCalendar(date, false) : Calendar.getInstance();
        }

        return calendar;
    }

    /**
     * @return name if phone number is found in contact or phone number if it does not exists
     */
    public static String numberToName(String number, Context mContext) {
        Cursor phones = null;
        String name = number;
        try {
            // Reads every phone row with all columns and scans them in order. The first contact
            // whose number matches after formatPhoneNumber wins, so a number saved under two
            // contacts yields whichever the provider returns first.
            phones = mContext.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    null,
                    null,
                    null);

            if (phones != null) {
                int nameIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int numberIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                while (phones.moveToNext()) {
                    String contactName = phones.getString(nameIndex);
                    String phoneNumber = phones.getString(numberIndex);


                    // Both sides are cut to their last nine digits, so "+251911234567" and
                    // "0911234567" both become "911234567" and compare equal.
                    if (formatPhoneNumber(phoneNumber).compareTo(formatPhoneNumber(number)) == 0) {
                        name = contactName;
                        break;
                    }

                }
                phones.close();




            }
        } catch (SecurityException e) {
            // Thrown when the contacts permission is missing; the number itself is returned as the
            // name.
            name = number;

            return name;
        } finally {
            if (phones != null) {
                phones.close();
            }
        }



        return name;
    }

    /**
     * Strips separators and keeps the last nine characters of a phone number
     */


    public static String formatPhoneNumber(String phone) {
        // Numbers under ten characters are returned untouched. Example: "+251 91-123-4567" loses
        // its dashes, spaces and plus to become "251911234567", then keeps "911234567".
        if(phone.length() >= 10) {
            String tempString = phone.replace("[*]", "");
            tempString = tempString.replace("-", "");
            tempString = tempString.replace(" ", "");
            tempString = tempString.replace("+", "");

            try {
                phone = tempString.substring(tempString.length() - 9, tempString.length());
            } catch (Exception exception) {
                // Too short after stripping, keep the number as it was
            }
        }
        return phone;
    }

    public static String parseDate(String date, Context context) {
        Calendar dateCalendar = stringToCalendar(date, true);
        String parsedDate;

//        Get Instance of right now
        Calendar now = Calendar.getInstance();
        // Only the date parts are compared, so any time today matches.
        if (calendarToString(now, false).equals(calendarToString(dateCalendar, false))) {
            parsedDate = context.getResources().getString(R.string.today);
        } else {

//            Get instance of yesterday
            now.add(Calendar.DATE, -1);
            if (calendarToString(now, false).equals(calendarToString(dateCalendar, false))) {
                parsedDate = context.getResources().getString(R.string.yesterday);
            } else {
//                Get name of month
                parsedDate = dateCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);
//                Get day of month
                parsedDate += " ";
                parsedDate += String.valueOf(dateCalendar.get(Calendar.DATE));
            }
        }


        return parsedDate;
    }

    public static String parseTime(String time) {
        try {
            // A three-digit time lacks its leading zero, so "930" becomes "0930" and prints "09:30
            // AM", while "1545" prints "3:45 PM". Any parse or substring failure returns the
            // input, padded if it was shorter than four characters.
            if (time.length() < 4) {
                time = "0" + time;
            }
            String hour = time.substring(0, 2);
            String minute = time.substring(2, 4);
            String meridies = "AM";
            if (hour.equals("00")) {
                hour = "12";
            } else if (Integer.parseInt(hour) > 12) {
                hour = String.valueOf(Integer.parseInt(hour) - 12);
                meridies = "PM";
            }
            return hour + ":" + minute + " " + meridies;
        } catch (Exception exption) {
            Log.e("Parse time", time + "+" + exption.getMessage());
            return time;
        }
    }
}
