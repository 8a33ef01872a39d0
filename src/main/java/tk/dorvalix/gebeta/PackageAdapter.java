/*
 * Feeds a list of GebetaPackage objects into a ListView, one row per package. getView reuses or
 * inflates a package_listitem row, asks the static packageToText for four display strings (title,
 * price, duration, description) and picks an icon from the package type. packageToText takes a
 * Context rather than using the adapter's state, so it can build the same texts without a row. The
 * list comes only from setPackages, which stores the caller's reference rather than a copy.
 */
package tk.dorvalix.gebeta;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Locale;

public class PackageAdapter extends BaseAdapter {
    /**
     * variable containing lists
     */
    ArrayList<GebetaPackage> packages = new ArrayList<>();
    /**
     * variable containing context
     */
    Context mContext;

    /**
     * constructor
     *
     * @param context
     */
    public PackageAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return packages.size();
    }

    @Override
    public GebetaPackage getItem(int position) {
        return packages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so an id only identifies a package while the list
        // stays unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // inflate package_listitem.xml layout
        if (convertView == null) {
            // A recycled row is reused as it is; only when the ListView has none to offer is a new
            // one inflated, with attachToRoot false because the ListView attaches rows itself.
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.package_listitem, parent, false);
        }
        // instantiate views
        LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.package_listitem_container);
        TextView title = (TextView) convertView.findViewById(R.id.package_listitem_title);
        TextView duration = (TextView) convertView.findViewById(R.id.package_listitem_duration);
        TextView saveUpTo = (TextView) convertView.findViewById(R.id.package_listitem_saveUpTo);
        TextView price = (TextView) convertView.findViewById(R.id.package_listitem_price);
        CircleImageView circleImageView = (CircleImageView) convertView.findViewById(R.id.package_listitem_image);

        // set texts on views
        GebetaPackage gebetaPackage = packages.get(position);
        // Slots of the returned array are 0 title, 1 price, 2 duration and 3 description, which is
        // why the indices below are not in view order.
        String[] packageTextDetail = packageToText(gebetaPackage, mContext);
        title.setText(packageTextDetail[0]);
        duration.setText(packageTextDetail[2]);
        saveUpTo.setText(packageTextDetail[3]);
        price.setText(packageTextDetail[1]);

        // set image on circleImageView (1 = data, 2 = sms, 3 = voice)
        switch (gebetaPackage.getType()) {
            case GebetaPackage.TYPE_DATA:
                circleImageView.setImageResource(R.drawable.ic_import_export);
                break;
            case GebetaPackage.TYPE_SMS:
                circleImageView.setImageResource(R.drawable.ic_chat_black_24dp);
                break;
            case GebetaPackage.TYPE_VOICE:
                circleImageView.setImageResource(R.drawable.ic_call_black_24dp);
                break;
        }

        return convertView;
    }

    /**
     * converts package to human readable text
     *
     * @param gebetaPackage
     * @param context
     * @return
     */
    static String[] packageToText(GebetaPackage gebetaPackage, Context context) {
        // Every slot starts as an empty string, so a duration or type that matches no case still
        // yields setText-ready values instead of nulls.
        String[] result = new String[]{"", "", "", ""};
        Resources res = context.getResources();

        String br = res.getString(R.string.br);
        String sms = res.getString(R.string.sms);
        String For = res.getString(R.string.For);
        String hrs = res.getString(R.string.hrs);
        String daysText = res.getString(R.string.days);
        String week = res.getString(R.string.week);
        String month = res.getString(R.string.month);
        String mb = res.getString(R.string.mb);
        String gb = res.getString(R.string.gb);
        String minute = res.getString(R.string.minutes);
        String voiceDisclaimer = res.getString(R.string.voiceDisclaimer);
        String voiceMonthDesc = res.getString(R.string.voiceMonthDesc);
        String voiceMonthDesc2 = res.getString(R.string.voiceMonthDesc2);
        String weekendPackageDescText = res.getString(R.string.weekend_package_description);
        String nightlyText = res.getString(R.string.nightly);
        String nightlyDataDescription = res.getString(R.string.data_nightly_description);

        // The price always gets two decimals in the device locale, e.g. a price of 5 becomes
        // "5.00" followed by a space and the br string; some locales use a comma as separator.
        result[1] = (String.format(Locale.getDefault(), "%1.2f", gebetaPackage.getPrice())) +
                " " + br;

        // Durations are counted in days, with 0 marking a nightly package; any value outside these
        // five leaves slot 2 empty.
        final int DAY = 1, WEEKEND = 2, WEEK = 7, MONTH = 30;
        switch (gebetaPackage.getDuration()) {
            case DAY:
                result[2] = For + " 24 " + hrs;
                break;
            case WEEKEND:
                result[2] = For + " 2 " + daysText;
                break;
            case WEEK:
                result[2] = For + " 1 " + week;
                break;
            case MONTH:
                result[2] = For + " 1 " + month;
                break;
            // The nightly case also fills the description here; the type switch below runs
            // afterwards and may overwrite both slots.
            case 0:
                result[2] = nightlyText;
                result[3] = nightlyDataDescription;
                break;
            default:
                break;
        }

        switch (gebetaPackage.getType()) {
            case GebetaPackage.TYPE_DATA:
                // Amounts above 500 are divided by 1000 and labelled with the gb string, while 500
                // and below keep their value with the mb string.
                if (gebetaPackage.getAmount() > 500) {
                    result[0] = (gebetaPackage.getAmount() / 1000) + " " + gb;
                } else {
                    result[0] = gebetaPackage.getAmount() + " " + mb;
                }
                // Weekend data packages get their own description; for a nightly data package the
                // description written by the duration switch is kept.
                if (gebetaPackage.getDuration() == WEEKEND) {
                    result[3] = weekendPackageDescText;
                }
                break;
            case GebetaPackage.TYPE_SMS:
                result[0] = gebetaPackage.getAmount() + " " + sms;
                break;
            case GebetaPackage.TYPE_VOICE:
                result[0] = gebetaPackage.getAmount() + " " + minute;

                // Nightly voice package
                if (gebetaPackage.getDuration() == 0) {
                    result[3] = voiceDisclaimer;
                    result[2] = For + " " + 7 + " " + hrs;
                } else {

                    // day and month voice packages
                    if (gebetaPackage.getAmount() < 250) {
                        result[3] = voiceMonthDesc;
                    } else {
                        result[3] = voiceMonthDesc2;
                    }
                }
                break;
        }
        return result;
    }

    /**
     * changes GebetaPackages
     *
     * @param packages
     */
    public void setPackages(ArrayList<GebetaPackage> packages) {
        // Stores the caller's list itself, not a copy, so later changes to it are read by getCount
        // and getView on their next call.
        this.packages = packages;
    }
}
