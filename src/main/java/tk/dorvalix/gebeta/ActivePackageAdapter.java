/*
 * Adapts a list of ActivePackage rows, loaded from DBHelper once in the constructor, into list
 * views. Each row shows the remaining and maximum amount, a unit label chosen from the package
 * type, a remaining-time label built from GebetaUtils.remainingTime, and a progress bar filled
 * with the remaining percentage.
 */
package tk.dorvalix.gebeta;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class ActivePackageAdapter extends BaseAdapter {

    Context context;
    ArrayList<ActivePackage> activePackages;

    /**
     * The list is read only here, so later database changes show only in a newly built adapter.
     */
    public ActivePackageAdapter(int activePackageType, Context context) {
        this.context = context;
        DBHelper dbHelper = new DBHelper(context);
        activePackages = dbHelper.getActivePackages(activePackageType);
    }

    @Override
    public int getCount() {
        // A null list from getActivePackages is treated as empty, so the list shows no rows
        // instead of throwing.
        return activePackages == null ? 0 : activePackages.size();
    }

    @Override
    public ActivePackage getItem(int position) {
        return activePackages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids are stable only while the loaded list is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; only a missing one is inflated, without attaching it to
        // the parent.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.multi_package_list_item, parent, false);
        }

        TextView remainingAmountTextView = (TextView) convertView.findViewById(R.id.remaining_amount);
        TextView maxAmountTextView = (TextView) convertView.findViewById(R.id.max_amount);
        TextView packageUnitTextView = (TextView) convertView.findViewById(R.id.package_unit);
        TextView expirationDateTextView = (TextView) convertView.findViewById(R.id.expires_in_text);
        TextView remainingPercentageTextView = (TextView) convertView.findViewById(R.id.percentage_remaining);
        ProgressBar packageProgressBar = (ProgressBar) convertView.findViewById(R.id.package_progress_bar);

        ActivePackage ap = activePackages.get(position);

        float remainingToDisplay = ap.getRemainingAmount();
        float maxToDisplay = ap.getMaxAmount();
        long expiryDate = ap.getExpiresOn();
        // [0] is the amount of time left, [1] the unit code it is expressed in
        int[] remainingTime = GebetaUtils.remainingTime(String.valueOf(expiryDate));
        int remainingUnit = remainingTime[1];

        String expirationDateText = "EXPIRES IN "
                + remainingTime[0] + " ";
        // A unit code other than these three leaves the label ending in the number and a trailing
        // space.
        switch (remainingUnit) {
            case GebetaUtils.MINUTE:
                expirationDateText += "MINUTES";
                break;
            case GebetaUtils.HOUR:
                expirationDateText += "HOURS";
                break;
            case GebetaUtils.DAY:
                expirationDateText += "DAYS";
                break;
            default:
                break;
        }

        String packageUnitText = "";
        // VOICE, ALL and unknown codes get no unit label and keep their raw remaining amount.
        switch (ap.getPackageType()) {
            case ActivePackage.NIGHT_VOICE:
            case ActivePackage.MONTHLY_VOICE:
                packageUnitText += "MINUTES";
                // Only the remaining amount is divided by 60; the maximum is shown unchanged, e.g.
                // remaining 1800 becomes 30.
                remainingToDisplay /= 60.0f;
                break;
            case ActivePackage.DATA:
                packageUnitText += "MBs";
                break;
            case ActivePackage.SMS:
                packageUnitText += "SMSs";
                break;
            default:
                break;
        }

        // Example: remaining 30 with max 60 gives 50.0, shown as 50%. A zero max yields Infinity
        // or NaN, which the int cast turns into Integer.MAX_VALUE or 0.
        float percentageToSet = remainingToDisplay * 100.0f / maxToDisplay;
        String remainingPercentageText = (int) percentageToSet + "%";

        // Casting truncates toward zero, so 29.9 is shown as 29.
        remainingAmountTextView.setText(String.valueOf((int) remainingToDisplay));
        maxAmountTextView.setText("/" + String.valueOf((int) maxToDisplay));
        packageUnitTextView.setText(packageUnitText);
        expirationDateTextView.setText(expirationDateText);
        remainingPercentageTextView.setText(remainingPercentageText);
        // A max of 100 lets the truncated percentage be used directly as the progress value.
        packageProgressBar.setMax(100);
        packageProgressBar.setProgress((int) percentageToSet);

        return convertView;
    }
}
