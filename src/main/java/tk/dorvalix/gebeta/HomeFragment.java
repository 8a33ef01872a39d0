/*
 * Drives the home screen's four usage cards (credit, data, SMS and voice), each with a PieGraph
 * ring, value text and, for the three packages, a list of active packages. onCreateView binds the
 * views and wires the clicks, then refreshStats redraws every card from the shared "gebeta_pref"
 * preferences, plus DBHelper cost totals for post-paid credit. onResume redraws again and
 * registers a receiver, so a USER_ACTION broadcast triggers the same redraw until onPause. Buttons
 * open PackagesActivity or FragmentHolder, or start a USSD balance query that asks for CALL_PHONE
 * when it throws SecurityException. A long press on the credit card opens SetBalanceDialog, which
 * writes the balance back and broadcasts so the card redraws; the refresh methods use fields
 * assigned in onCreateView, so they must run after it.
 */
package tk.dorvalix.gebeta;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.TrafficStats;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.echo.holographlibrary.PieGraph;
import com.echo.holographlibrary.PieSlice;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The fragment is its own click and long-click listener: onClick switches on the clicked view's
 * id, and only the credit card is given the long-click handler.
 */
public class HomeFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Colors are parsed once when the class loads; the eight-digit strings carry an alpha byte
     * first. DISABLED_COLOR marks the unused part of a ring, or a ring with nothing to show.
     */
    public static int DISABLED_COLOR = Color.parseColor("#DDBDC3C7");
    public static int ENABLED_COLOR = Color.parseColor("#99cc00");

    /**
     * One color per post-paid cost category; CALL_COLOR and SMS_COLOR also tint the voice and SMS
     * rings.
     */
    public static int CREDIT_COLOR = Color.parseColor("#FFFFEA00");
    public static int DATA_COLOR = Color.parseColor("#aeea00");
    public static int CALL_COLOR = Color.parseColor("#ef6c00");
    public static int SMS_COLOR = Color.parseColor("#26a69a");
    public static int PACKAGE_SENT_COLOR = Color.parseColor("#dd2c00");
    public static int PACKAGE_BOUGHT_COLOR = Color.parseColor("#d500f9");
    public static int MONEY_TRANSFERRED_COLOR = Color.parseColor("#43a047");

    private final static String TAG = "HomeFragment";
    /**
     * Every refresh method clears its graph with removeSlices before adding slices, so repeated
     * refreshes never stack old slices under new ones.
     */
    private PieGraph creditGraph, dataGraph, smsGraph, voiceGraph;
    /**
     * Written only in the pre-paid branch of refreshStatsCredit, after a negative stored balance
     * has been clamped to zero.
     */
    double creditAvailable;
    double creditRechargedAmount;
    TextView tvAvailableCredit, tvRechargedOn, tvExpiresOn, tvRechargedAmount,
            tvAvailableSms, tvMainActivitySmsBoughtAmount, tvBoughtOnSms, tvExpiresOnSms,
            tvAvailableVoice, tvBoughtOnVoice, tvExpiresOnVoice, tvBoughtAmountVoice,
            tvExpiresOnData, tvBoughtOnData, tvBoughtAmountData, availableData;

    LinearLayout layoutDataBuyRefresh, layoutSmsBuyRefresh, layoutVoiceBuyRefresh, colorLabel;
    Button btnBuyData, btnBuyVoice, btnBuySms, btnRefreshData, btnRefreshSms, btnRefreshVoice,
            dataPackagesHideViewDetails,
            smsPackagesHideViewDetails,
            voicePackagesHideViewDetails;


    ListView activeDataPackageList, activeSmsPackageList, activeVoicePackageList;

    SharedPreferences preferences;
    CardView creditInfo;
    /**
     * The register and unregister calls in onResume and onPause must stay paired, since
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("Gebeta Broadcast", "Received Broadcast");
            refreshStats();
        }
    };

    /**
     * Requested whenever a USSD balance query throws SecurityException; a grant is handled in
     * onRequestPermissionsResult.
     */
    private static final String[] CALL_PHONE_PERMISSION = new String[]{
            Manifest.permission.CALL_PHONE};

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // "gebeta_pref" is the one store every card reads; onCreateView and refreshStatsCredit
        // reopen the same file.
        preferences = getContext().getSharedPreferences("gebeta_pref", Context.MODE_PRIVATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws before registering, so the cards show stored values even when no broadcast
        // arrives; the lifecycle runs onCreateView before onResume, so the views exist here.
        refreshStats();
        IntentFilter intentFilter = new IntentFilter("tk.dorvalix.gebeta.USER_ACTION");
        // Other parts of the app broadcast this action to make the fragment call refreshStats;
        // onPause unregisters it.
        getActivity().registerReceiver(refreshReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        preferences = getContext().getSharedPreferences("gebeta_pref", Context.MODE_PRIVATE);
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        // refresh stats for credit
        tvAvailableCredit = (TextView) view.findViewById(R.id.tvAvailableCredit);
        tvRechargedAmount = (TextView) view.findViewById(R.id.tvMainActivityCreditRechargedAmount);
        tvRechargedOn = (TextView) view.findViewById(R.id.tvMainActivityCreditRechargedOn);
        tvExpiresOn = (TextView) view.findViewById(R.id.tvMainActivityCreditExpire);

        // The credit card takes both a tap, which opens FragmentHolder, and a long press, which
        // opens the balance dialog or shows the post-paid notice.
        creditInfo = (CardView) view.findViewById(R.id.credit_info_card);
        creditInfo.setOnClickListener(this);
        creditInfo.setOnLongClickListener(this);
        // The color legend is shown only to post-paid users, whose credit ring is split into cost
        // categories.
        colorLabel = (LinearLayout) view.findViewById(R.id.layoutColorLabel);

        // refresh stats for data

        availableData = (TextView) view.findViewById(R.id.tvAvailableData);
        tvExpiresOnData = (TextView) view.findViewById(R.id.tvMainActivityDataExpire);
        tvBoughtOnData = (TextView) view.findViewById(R.id.tvMainActivityDataRechargedOn);
        tvBoughtAmountData = (TextView) view.findViewById(R.id.tvMainActivityDataBoughtAmount);
        // The buy/refresh row is shown only when no data package is active; refreshStatsData
        // switches it.
        layoutDataBuyRefresh = (LinearLayout) view.findViewById(R.id.layoutDataBuyRefresh);

        btnBuyData = (Button) view.findViewById(R.id.btnBuyDataPackage);
        btnBuyData.setOnClickListener(this);
        btnRefreshData = (Button) view.findViewById(R.id.btnRefreshDataPackage);
        btnRefreshData.setOnClickListener(this);
        dataPackagesHideViewDetails = (Button) view.findViewById(R.id.data_packages_view_hide_details);
        dataPackagesHideViewDetails.setOnClickListener(this);
        activeDataPackageList = (ListView) view.findViewById(R.id.active_data_packages_list);
        // Asks the parent not to intercept this gesture so the list can scroll inside an outer
        // scrolling container; returning false leaves the event to the list's own handling.
        activeDataPackageList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        // Filled now and again by refreshStats; it needs only the list view assigned above.
        refreshActiveDataPackageList();


        // refresh stats for sms

        tvAvailableSms = (TextView) view.findViewById(R.id.tvAvailableSms);
        tvMainActivitySmsBoughtAmount = (TextView) view.findViewById(R.id.tvMainActivitySmsBoughtAmount);
        tvExpiresOnSms = (TextView) view.findViewById(R.id.tvMainActivitySmsExpire);
        tvBoughtOnSms = (TextView) view.findViewById(R.id.tvMainActivitySmsRechargedOn);
        layoutSmsBuyRefresh = (LinearLayout) view.findViewById(R.id.layoutSmsBuyRefresh);

        btnBuySms = (Button) view.findViewById(R.id.btnBuySmsPackage);
        btnBuySms.setOnClickListener(this);
        btnRefreshSms = (Button) view.findViewById(R.id.btnRefreshSmsPackage);
        btnRefreshSms.setOnClickListener(this);
        smsPackagesHideViewDetails = (Button) view.findViewById(R.id.sms_packages_view_hide_details);
        smsPackagesHideViewDetails.setOnClickListener(this);
        activeSmsPackageList = (ListView) view.findViewById(R.id.active_sms_packages_list);
        // Same nested-scroll handling as the data list.
        activeSmsPackageList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        refreshActiveSmsPackageList();

        //refresh stats for voice

        tvAvailableVoice = (TextView) view.findViewById(R.id.tvAvailableMin);
        tvExpiresOnVoice = (TextView) view.findViewById(R.id.tvMainActivityMinExpire);
        tvBoughtOnVoice = (TextView) view.findViewById(R.id.tvMainActivityMinRechargedOn);
        tvBoughtAmountVoice = (TextView) view.findViewById(R.id.tvMainActivityMinBoughtAmount);
        layoutVoiceBuyRefresh = (LinearLayout) view.findViewById(R.id.layoutVoiceBuyRefresh);

        btnBuyVoice = (Button) view.findViewById(R.id.btnBuyVoicePackage);
        btnBuyVoice.setOnClickListener(this);
        btnRefreshVoice = (Button) view.findViewById(R.id.btnRefreshVoicePackage);
        btnRefreshVoice.setOnClickListener(this);
        voicePackagesHideViewDetails = (Button) view.findViewById(R.id.voice_packages_view_hide_details);
        voicePackagesHideViewDetails.setOnClickListener(this);
        activeVoicePackageList = (ListView) view.findViewById(R.id.active_voice_packages_list);
        // Same nested-scroll handling as the data list.
        activeVoicePackageList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        refreshActiveVoicePackageList();


        creditGraph = (PieGraph) view.findViewById(R.id.creditGraph);
        dataGraph = (PieGraph) view.findViewById(R.id.dataGraph);
        smsGraph = (PieGraph) view.findViewById(R.id.smsGraph);
        voiceGraph = (PieGraph) view.findViewById(R.id.minGraph);

        // All four rings use the same inner-circle setting of the graph library.
        creditGraph.setInnerCircleRatio(200);
        dataGraph.setInnerCircleRatio(200);
        smsGraph.setInnerCircleRatio(200);
        voiceGraph.setInnerCircleRatio(200);

        // Each slice object here is added to two graphs. None of them survives the refreshStats
        // call below, because every refresh method clears its graph first.
        PieSlice slice = new PieSlice();
        slice.setColor(ENABLED_COLOR);
        slice.setValue(25.3f);

        creditGraph.addSlice(slice);
        smsGraph.addSlice(slice);

        PieSlice slice1 = new PieSlice();
        slice1.setColor(Color.parseColor("#CD757575"));
        slice1.setValue(74.7f);
        creditGraph.addSlice(slice1);
        smsGraph.addSlice(slice1);


        slice = new PieSlice();
        slice.setColor(ENABLED_COLOR);
        slice.setValue(50);
        dataGraph.addSlice(slice);
        voiceGraph.addSlice(slice);

        slice1 = new PieSlice();
        slice1.setColor(Color.parseColor("#CD757575"));
        slice1.setValue(50);
        dataGraph.addSlice(slice1);
        voiceGraph.addSlice(slice1);

        double dataU = TrafficStats.getMobileTxBytes() * 1e-6;
        DecimalFormat df = new DecimalFormat("#.##");
        String dataUText = df.format(dataU);
        availableData.setText(dataUText + "\n" + getResources().getString(R.string.mb));

        // Needs every view and graph assigned above, and overwrites the text and slices set
        // earlier in this method.
        refreshStats();


        return view;
    }

    /**
     * Redraws the four cards, then rebuilds the three package lists. refreshStatsCredit runs first
     * and reopens preferences, which the other methods read through the field.
     */
    public void refreshStats() {
        refreshStatsCredit();
        refreshStatsData();
        refreshStatsSms();
        refreshStatsVoice();
        refreshActiveDataPackageList();
        refreshActiveSmsPackageList();
        refreshActiveVoicePackageList();
    }

    /**
     * simType 1 selects the post-paid view, which shows spending since the monthly bill day split
     * by category. Any other value, including the default 2 when none is stored, shows the
     * pre-paid balance ring.
     */
    public void refreshStatsCredit() {
        PieSlice currentSlice = new PieSlice();
        PieSlice originalSlice = new PieSlice();
        DecimalFormat df = new DecimalFormat("#.##");

        preferences = getContext().getSharedPreferences("gebeta_pref", Context.MODE_PRIVATE);

        int simType = preferences.getInt("simType", 2);
        if (simType == 1) {
            // startDate is a day of the month, default 1. Calendar is lenient by default, so a day
            // past the month's end rolls into the next month: 31 set in April becomes May 1.
            final int startDate = preferences.getInt("postPaidBillDate", 1);
            Calendar c = Calendar.getInstance();
            c.set(Calendar.DATE, startDate);

            DBHelper db = new DBHelper(getContext().getApplicationContext());
            // cost is read by index 0 to 5 as call, internet, SMS, bought packages, sent packages
            // and transferred money, in the same order as the slices below.
            float[] cost = db.getCosts(c);
            creditGraph.removeSlices();
            colorLabel.setVisibility(View.VISIBLE);

            PieSlice callSlice = new PieSlice();
            callSlice.setValue(cost[0]);
            callSlice.setColor(CALL_COLOR);
            callSlice.setTitle("Call");
            creditGraph.addSlice(callSlice);

            PieSlice internetSlice = new PieSlice();
            // Today's data usage, scaled by 0.35, is added to the internet slice and to the total:
            // a stored 10 adds 3.5.
            float data = preferences.getFloat("todayDataUsage", 0);
            data = (float) (data * 0.35);
            internetSlice.setValue(cost[1] + data);
            internetSlice.setColor(DATA_COLOR);
            internetSlice.setTitle("Internet");
            creditGraph.addSlice(internetSlice);

            // Only the call and internet slices carry titles; the remaining slices are told apart
            // by color alone.
            PieSlice smsSlice = new PieSlice();
            smsSlice.setValue(cost[2]);
            smsSlice.setColor(SMS_COLOR);
            creditGraph.addSlice(smsSlice);

            PieSlice boughtPackageSlice = new PieSlice();
            boughtPackageSlice.setColor(PACKAGE_BOUGHT_COLOR);
            boughtPackageSlice.setValue(cost[3]);
            creditGraph.addSlice(boughtPackageSlice);

            PieSlice sentPackageSlice = new PieSlice();
            sentPackageSlice.setValue(cost[4]);
            sentPackageSlice.setColor(PACKAGE_SENT_COLOR);
            creditGraph.addSlice(sentPackageSlice);

            PieSlice transferredCreditSlice = new PieSlice();
            transferredCreditSlice.setValue(cost[5]);
            transferredCreditSlice.setColor(MONEY_TRANSFERRED_COLOR);
            creditGraph.addSlice(transferredCreditSlice);

            // check if the total spent is zero
            // so if not meaningful stats then put disabled slice with  1 value

            float spent = 0;

            // Totals the six cost entries plus the scaled data. Costs 4, 2, 1, 0, 0, 3 with data
            // 3.5 give 13.5, which is shown as "13.50".
            for (int i = 0; i < 6; i++) {
                spent += cost[i];
            }
            spent += data;

            // With every category slice at zero, this disabled slice of value 1 is the only
            // nonzero slice in the ring.
            if (spent == 0) {
                currentSlice = new PieSlice();
                currentSlice.setColor(DISABLED_COLOR);
                currentSlice.setValue(1);
                creditGraph.addSlice(currentSlice);
            }


            // curC is taken after c, so when the bill day equals today c is not after curC and the
            // label stays in the current month.
            Calendar curC = Calendar.getInstance();
            // Locale.ENGLISH always gives a dot as decimal separator; the pre-paid branch formats
            // with the device locale instead.
            String balance = String.format(Locale.ENGLISH, "%01.2f", spent) + "\n" + getResources().getString(R.string.br);
            tvAvailableCredit.setText(balance);

            // getCosts already moved a bill day later than today back a month; the label's start
            // is never in the future.
            if (c.after(curC)) {
                c.add(Calendar.MONTH, -1);
            }

            // Builds "from <month> <day> to <month> <day>" with month names in the device locale.
            // A bill day of 25 viewed on March 10 reads from February 25 to March 10.
            String d = getResources().getString(R.string.from) + " " +
                    c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
            d += " " + String.valueOf(c.get(Calendar.DATE));
            d += " " + getResources().getString(R.string.to) + " ";
            d += curC.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
            d += " " + String.valueOf(curC.get(Calendar.DATE));

            tvExpiresOn.setText(d);

            // In post-paid mode these two rows show fixed notes instead of recharge details.
            tvRechargedOn.setText(R.string.post_paid_note_1);
            tvRechargedAmount.setText(R.string.post_paid_note_2);

        } else {
            // Pre-paid: the legend is hidden and every value comes from preferences, with 0 or "-"
            // when a key is missing.
            colorLabel.setVisibility(View.GONE);
            creditAvailable = preferences.getFloat("currentBalance", 0);
            if (creditAvailable < 0) {
                creditAvailable = 0;
            }

            creditRechargedAmount = preferences.getFloat("lastRechargedAmount", 0);

            // The device locale may give a comma. A stored 120.5 shows as 120.50, and a recharge
            // of 50.0 shows as 50 because "#.##" drops trailing zeros.
            String balance = String.format(Locale.getDefault(), "%1.2f", creditAvailable) + "\n" + getResources().getString(R.string.birr);
            String rechargedAmount = getResources().getString(R.string.recharged_amount) + ": " + df.format(creditRechargedAmount) + " " + getResources().getString(R.string.birr);
            String rechargedOn = getResources().getString(R.string.recharged_on) + ": " + preferences.getString("rechargedOnCredit", "-");
            String expiresOn = getResources().getString(R.string.expires_on) + ": " + preferences.getString("expiresOnCredit", "-");
            tvRechargedOn.setText(rechargedOn);
            tvExpiresOn.setText(expiresOn);
            tvAvailableCredit.setText(balance);
            tvRechargedAmount.setText(rechargedAmount);

            // refresh credit stats

            // remove previous slices from graph
            creditGraph.removeSlices();

            currentSlice.setColor(CREDIT_COLOR);
            currentSlice.setValue((float) creditAvailable);
            originalSlice.setColor(DISABLED_COLOR);
            // The grey remainder is creditMax, default 500, minus the balance: creditMax 500 and
            // balance 120.5 give slices 120.5 and 379.5. SetBalanceDialog raises creditMax on each
            // save.
            originalSlice.setValue(preferences.getFloat("creditMax", 500) - (float) creditAvailable);


            creditGraph.addSlice(currentSlice);
            creditGraph.addSlice(originalSlice);

        }
    }

    /**
     * Shows the active data package or, when onDataPackage is false, a prompt with buy and refresh
     * buttons. Each branch sets the visibility and color of the same views, because it has to undo
     * what the other branch left on the reused views.
     */
    public void refreshStatsData() {
        // check if we have data packages
        // if not just state that
        PieSlice currentSlice = new PieSlice();
        PieSlice originalSlice = new PieSlice();


        boolean isOnData = preferences.getBoolean("onDataPackage", false);
        if (isOnData) {
            layoutDataBuyRefresh.setVisibility(View.GONE);
            // Restores the normal text color, copied from a sibling view, undoing the orange set
            // by the no-package branch.
            tvExpiresOnData.setTextColor(tvBoughtAmountData.getTextColors());
            tvBoughtOnData.setVisibility(View.VISIBLE);
            tvBoughtAmountData.setVisibility(View.VISIBLE);
            // Max defaults to 100 and is shown truncated to whole MB, so 100.9 shows as 100 MB; a
            // negative available amount is clamped to 0.
            float dataPackageMax = preferences.getFloat("dataPackageMax", 100);
            String dataPackageMaxText = String.valueOf((int) dataPackageMax) + " " + getResources().getString(R.string.mb);
            float dataPackageAvailable = preferences.getFloat("dataPackageAvailable", 0);
            if (dataPackageAvailable < 0) {
                dataPackageAvailable = 0;
            }
            String dataExpires = preferences.getString("dataExpiresOn", "-");
            if (!dataExpires.equals("-")) {
                // remainingTime yields a count at index 0 and a unit at index 1. A unit that
                // matches none of the three cases leaves the stored string shown as it is, and the
                // "-" default skips the call.
                int[] exD = GebetaUtils.remainingTime(dataExpires);
                switch (exD[1]) {
                    case GebetaUtils.MINUTE:
                        dataExpires = exD[0] + " Minutes";
                        break;

                    case GebetaUtils.HOUR:
                        dataExpires = exD[0] + " Hours";
                        break;

                    case GebetaUtils.DAY:
                        dataExpires = exD[0] + " Days";
                        break;
                }
            }

            String dataBought = preferences.getString("dataBoughtOn", "-");

            if (!dataBought.equals("-")) {
                // Only a stored date is reformatted; "-" is shown literally.
                dataBought = GebetaUtils.parseDate(dataBought, getContext());
            }

            String dataPackageAvailableText = String.format(Locale.getDefault(), "%01.2f", dataPackageAvailable) + "\n" + getResources().getString(R.string.mb);
            String dataExpiresOn = getResources().getString(R.string.expires_in) + ": " + dataExpires;
            String dataBoughtOn = getResources().getString(R.string.bought_on) + ": " + dataBought;
            String dataBoughtPackageAmount = getResources().getString(R.string.package_) + ": " + dataPackageMaxText;

            tvExpiresOnData.setText(dataExpiresOn);
            tvBoughtOnData.setText(dataBoughtOn);
            tvBoughtAmountData.setText(dataBoughtPackageAmount);
            availableData.setText(dataPackageAvailableText);

            // refresh chart for data
            currentSlice.setColor(ENABLED_COLOR);
            // Available 37.456 of 100 shows "37.46" and draws slices of 37.456 and 62.544.
            currentSlice.setValue(dataPackageAvailable);
            originalSlice.setColor(DISABLED_COLOR);
            originalSlice.setValue(dataPackageMax - dataPackageAvailable);
            dataGraph.removeSlices();

            dataGraph.addSlice(currentSlice);
            dataGraph.addSlice(originalSlice);

            // The view/hide toggle is enabled only while there is a package to list.
            dataPackagesHideViewDetails.setEnabled(true);
        } else {
            availableData.setText("--");
            tvExpiresOnData.setText(getResources().getString(R.string.view_sms_packages));
            tvBoughtOnData.setText(getResources().getString(R.string.if_you_are_sure_you_are_using_a_data_package));
            tvExpiresOnData.setTextColor(Color.parseColor("#e67e22"));
            tvBoughtOnData.setTextColor(Color.parseColor("#34495e"));
            // The bought rows are hidden, so of the texts set above only the expiry row's prompt
            // and its orange color are seen.
            tvBoughtOnData.setVisibility(View.GONE);
            tvBoughtAmountData.setVisibility(View.GONE);

            layoutDataBuyRefresh.setVisibility(View.VISIBLE);

            dataGraph.removeSlices();
            currentSlice.setColor(DISABLED_COLOR);
            // A single disabled slice of value 1 fills the ring as the empty state.
            currentSlice.setValue(1);
            dataGraph.addSlice(currentSlice);
            dataPackagesHideViewDetails.setEnabled(false);
        }
    }

    /**
     * Same pattern as refreshStatsData, with whole-number counts: max defaults to 25 and available
     * is clamped at 0. 7 of 25 shows "7" and draws slices of 7 and 18.
     */
    public void refreshStatsSms() {
        PieSlice currentSlice = new PieSlice();
        PieSlice originalSlice = new PieSlice();
        boolean isOnSms = preferences.getBoolean("onSmsPackage", false);

        if (isOnSms) {
            layoutSmsBuyRefresh.setVisibility(View.GONE);
            tvExpiresOnSms.setTextColor(tvMainActivitySmsBoughtAmount.getTextColors());
            tvMainActivitySmsBoughtAmount.setVisibility(View.VISIBLE);
            tvBoughtOnSms.setVisibility(View.VISIBLE);
            int smsPackageMax = preferences.getInt("smsPackageMax", 25);
            int smsPackageAvailable = preferences.getInt("smsPackageAvailable", 0);
            if (smsPackageAvailable < 0) {
                smsPackageAvailable = 0;
            }
            String smsExpiresOnText = preferences.getString("smsPackageExpiresOn", "-");
            if (!smsExpiresOnText.equals("-")) {
                int[] exD = GebetaUtils.remainingTime(smsExpiresOnText);
                switch (exD[1]) {
                    case GebetaUtils.MINUTE:
                        smsExpiresOnText = exD[0] + " Minutes";
                        break;

                    case GebetaUtils.HOUR:
                        smsExpiresOnText = exD[0] + " Hours";
                        break;

                    case GebetaUtils.DAY:
                        smsExpiresOnText = exD[0] + " Days";
                        break;
                }
            }

            String smsBoughtOnText = preferences.getString("smsPackageBoughtOn", "-");
            if (!smsBoughtOnText.equals("-")) {
                smsBoughtOnText = GebetaUtils.parseDate(smsBoughtOnText, getContext());
            }

            String smsPackageAvailable_S = Integer.toString(smsPackageAvailable);
            String smsPackageMax_S = getResources().getString(R.string.package_) + ": " + Integer.toString(smsPackageMax) + " " + getResources().getString(R.string.sms);
            String smsExpiresOn = getResources().getString(R.string.expires_in) + ": " + smsExpiresOnText;
            String smsBoughtOn = getResources().getString(R.string.bought_on) + ": " + smsBoughtOnText;

            tvAvailableSms.setText(smsPackageAvailable_S);
            tvMainActivitySmsBoughtAmount.setText(smsPackageMax_S);
            tvBoughtOnSms.setText(smsBoughtOn);
            tvExpiresOnSms.setText(smsExpiresOn);


            // refresh chart sms
            currentSlice.setColor(SMS_COLOR);
            currentSlice.setValue(smsPackageAvailable);
            originalSlice.setColor(DISABLED_COLOR);
            originalSlice.setValue(smsPackageMax - smsPackageAvailable);

            smsGraph.removeSlices();
            smsGraph.addSlice(currentSlice);
            smsGraph.addSlice(originalSlice);

            smsPackagesHideViewDetails.setEnabled(true);
        } else {
            tvAvailableSms.setText("--");
            tvExpiresOnSms.setText(getResources().getString(R.string.view_sms_packages));
            tvExpiresOnSms.setTextColor(Color.parseColor("#e67e22"));

            tvMainActivitySmsBoughtAmount.setVisibility(View.GONE);
            tvBoughtOnSms.setVisibility(View.GONE);

            layoutSmsBuyRefresh.setVisibility(View.VISIBLE);
            smsGraph.removeSlices();
            currentSlice.setColor(DISABLED_COLOR);
            currentSlice.setValue(1);
            smsGraph.addSlice(currentSlice);
            smsPackagesHideViewDetails.setEnabled(false);
        }
    }

    /**
     * Covers a daily package (onVoicePackage), a monthly one (onVoiceMonPackage), or both. With
     * both, the amounts are summed and the dates come from the monthly package.
     */
    public void refreshStatsVoice() {
        PieSlice currentSlice = new PieSlice();
        PieSlice originalSlice = new PieSlice();

        boolean isOnVoice = preferences.getBoolean("onVoicePackage", false);
        boolean isOnMonVoice = preferences.getBoolean("onVoiceMonPackage", false);

        if (isOnVoice || isOnMonVoice) {// refresh chart voice
            layoutVoiceBuyRefresh.setVisibility(View.GONE);
            tvExpiresOnVoice.setTextColor(tvBoughtAmountVoice.getTextColors());
            tvBoughtAmountVoice.setVisibility(View.VISIBLE);
            tvBoughtOnVoice.setVisibility(View.VISIBLE);

            float voicePackageAvailable;
            float voicePackageMax;
            String boughtOn, expiresOn;
            if (isOnMonVoice && isOnVoice) {
                voicePackageMax = preferences.getFloat("voicePackageMax", 0);
                voicePackageAvailable = preferences.getFloat("voicePackageAvailable", 0);
                voicePackageMax += preferences.getFloat("voicePackageMonMax", 0);
                voicePackageAvailable += preferences.getFloat("voicePackageMonAvailable", 0);
                boughtOn = preferences.getString("voicePackageMonDate", "-");
                if (!boughtOn.equals("-")) {
                    boughtOn = GebetaUtils.parseDate(boughtOn, getContext());
                }

                expiresOn = preferences.getString("voicePackageMonExpDate", "-");
                if (!expiresOn.equals("-")) {
                    int[] exD = GebetaUtils.remainingTime(expiresOn);
                    switch (exD[1]) {
                        case GebetaUtils.MINUTE:
                            expiresOn = exD[0] + " Minutes";
                            break;

                        case GebetaUtils.HOUR:
                            expiresOn = exD[0] + " Hours";
                            break;

                        case GebetaUtils.DAY:
                            expiresOn = exD[0] + " Days";
                            break;
                    }
                }


            } else if (isOnVoice) {
                voicePackageMax = preferences.getFloat("voicePackageMax", 0);
                voicePackageAvailable = preferences.getFloat("voicePackageAvailable", 0);
                boughtOn = preferences.getString("voicePackageDate", "-");
                if (!boughtOn.equals("-")) {
                    boughtOn = GebetaUtils.parseDate(boughtOn, getContext());
                }
                // The daily-only case reads no expiry key; its expiry text is fixed.
                expiresOn = "Tomorrow";
            } else {
                voicePackageMax = preferences.getFloat("voicePackageMonMax", 0);
                voicePackageAvailable = preferences.getFloat("voicePackageMonAvailable", 0);

                boughtOn = preferences.getString("voicePackageMonDate", "-");
                if (!boughtOn.equals("-")) {
                    boughtOn = GebetaUtils.parseDate(boughtOn, getContext());
                }

                expiresOn = preferences.getString("voicePackageMonExpDate", "-");
                if (!expiresOn.equals("-")) {
                    int[] exD = GebetaUtils.remainingTime(expiresOn);
                    switch (exD[1]) {
                        case GebetaUtils.MINUTE:
                            expiresOn = exD[0] + " Minutes";
                            break;

                        case GebetaUtils.HOUR:
                            expiresOn = exD[0] + " Hours";
                            break;

                        case GebetaUtils.DAY:
                            expiresOn = exD[0] + " Days";
                            break;
                    }
                }
            }


            // The cast binds before the division, so the whole-number part is split into value/60
            // and value%60: 1830.7 becomes 1830 and shows "30:30".
            String voicePackageAvailableText = String.format(Locale.ENGLISH, "%02d:%02d", (int) voicePackageAvailable / 60, (int) voicePackageAvailable % 60);
            String voicePackageMaxText = getResources().getString(R.string.package_) + ": " + Integer.toString((int) voicePackageMax) + " " + getResources().getString(R.string.minutes);
            String voiceBoughtOn = getResources().getString(R.string.bought_on) + ": " + boughtOn;
            String voiceExpiresOn = getResources().getString(R.string.expires_in) + ": " + expiresOn;

            tvAvailableVoice.setText(voicePackageAvailableText);
            tvExpiresOnVoice.setText(voiceExpiresOn);
            tvBoughtAmountVoice.setText(voicePackageMaxText);
            tvBoughtOnVoice.setText(voiceBoughtOn);

            // Available is divided by 60 before being charted against voicePackageMax, which the
            // label shows as minutes: available 1800 with max 60 gives slices of 30 and 30.
            voicePackageAvailable /= 60;
            currentSlice.setColor(CALL_COLOR);
            currentSlice.setValue(voicePackageAvailable);
            originalSlice.setColor(DISABLED_COLOR);
            originalSlice.setValue(voicePackageMax - voicePackageAvailable);

            voiceGraph.removeSlices();
            voiceGraph.addSlice(currentSlice);
            voiceGraph.addSlice(originalSlice);

            voicePackagesHideViewDetails.setEnabled(true);
        } else {
            tvAvailableVoice.setText("--");
            // Same empty state as the data and SMS cards: prompt text, hidden bought rows,
            // buy/refresh row shown and toggle disabled.
            tvExpiresOnVoice.setText(getResources().getString(R.string.view_sms_packages));
            tvExpiresOnVoice.setTextColor(Color.parseColor("#e67e22"));

            tvBoughtAmountVoice.setVisibility(View.GONE);
            tvBoughtOnVoice.setVisibility(View.GONE);

            layoutVoiceBuyRefresh.setVisibility(View.VISIBLE);
            voiceGraph.removeSlices();
            currentSlice.setColor(DISABLED_COLOR);
            currentSlice.setValue(1);
            voiceGraph.addSlice(currentSlice);

            voicePackagesHideViewDetails.setEnabled(false);
        }
    }

    /**
     * Each call builds a new DATA adapter and replaces the old one. With fewer than two rows the
     * list is resized to wrap its content; otherwise it keeps its current layout params.
     */
    public void refreshActiveDataPackageList() {
        ActivePackageAdapter dataAdapter = new ActivePackageAdapter(ActivePackage.DATA, getContext());
        activeDataPackageList.setAdapter(dataAdapter);
        if (dataAdapter.getCount() < 2)
            activeDataPackageList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Same as the data list, for SMS packages.
     */
    public void refreshActiveSmsPackageList() {
        ActivePackageAdapter smsAdapter = new ActivePackageAdapter(ActivePackage.SMS, getContext());
        activeSmsPackageList.setAdapter(smsAdapter);
        if (smsAdapter.getCount() < 2)
            activeSmsPackageList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Same as the data list, for voice packages.
     */
    public void refreshActiveVoicePackageList() {
        ActivePackageAdapter voiceAdapter = new ActivePackageAdapter(ActivePackage.VOICE, getContext());
        activeVoicePackageList.setAdapter(voiceAdapter);
        if (voiceAdapter.getCount() < 2)
            activeVoicePackageList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; while paused, broadcasts do not refresh the
        // cards.
        getActivity().unregisterReceiver(refreshReceiver);
    }

    /**
     * Both intents are built on every click, though at most one is started; a view whose id is not
     * in the switch does nothing.
     */
    public void onClick(View v) {
        Intent intent = new Intent(getContext(), FragmentHolder.class);
        Intent startPackageActivity = new Intent(getContext(), PackagesActivity.class);
        switch (v.getId()) {
            case R.id.credit_info_card:
                intent.putExtra("whichFragment", 1);
                startActivity(intent);
                break;

            case R.id.btnBuySmsPackage:
                // Each buy button passes its GebetaPackage type to PackagesActivity.
                startPackageActivity.putExtra("type", GebetaPackage.TYPE_SMS);
                startActivity(startPackageActivity);
                break;

            // All three refresh buttons run the same USSD balance query. If it throws
            // SecurityException, CALL_PHONE is requested, and onRequestPermissionsResult retries
            // the query after a grant.
            case R.id.btnRefreshSmsPackage:
            case R.id.btnRefreshDataPackage:
            case R.id.btnRefreshVoicePackage:
                try {
                    USSD ussd = new USSD(getContext());
                    ussd.remainingBalance();
                } catch (SecurityException e) {
                    requestPermissions(CALL_PHONE_PERMISSION, 2223);
                }

                break;
            case R.id.btnBuyDataPackage:
                startPackageActivity.putExtra("type", GebetaPackage.TYPE_DATA);
                startActivity(startPackageActivity);
                break;

            case R.id.btnBuyVoicePackage:
                startPackageActivity.putExtra("type", GebetaPackage.TYPE_VOICE);
                startActivity(startPackageActivity);
                break;

            // The refresh methods disable these toggle buttons when no package is active, so these
            // cases run only while a package is shown.
            case R.id.data_packages_view_hide_details:
                toggleActivePackageListVisibility(activeDataPackageList, dataPackagesHideViewDetails);
                break;

            case R.id.sms_packages_view_hide_details:
                toggleActivePackageListVisibility(activeSmsPackageList, smsPackagesHideViewDetails);
                break;

            case R.id.voice_packages_view_hide_details:
                toggleActivePackageListVisibility(activeVoicePackageList, voicePackagesHideViewDetails);
                break;

        }
    }

    public boolean onLongClick(View v) {
        // The same default as refreshStatsCredit: with no stored simType the card is pre-paid and
        // the balance dialog is offered.
        int simType = preferences.getInt("simType", 2);
        if (simType == 1) {
            // Post-paid users get a notice only; no dialog opens.
            Toast.makeText(getContext(), "You must be a pre paid user to align remaining credit", Toast.LENGTH_SHORT).show();
        } else {
            SetBalanceDialog dialog = new SetBalanceDialog();
            dialog.show(getFragmentManager(), "123");
        }

        // Runs right after show(), before anything is saved, so it reflects the balance stored
        // before this dialog; saving the dialog refreshes again.
        refreshStats();
        // Consumed, so releasing the press does not also tap the card and open the expense log.
        return true;
    }

    /**
     * A static nested class, so the framework can re-create the DialogFragment from its class
     * after a configuration change. It holds no reference to the enclosing fragment and reaches
     * the card only through preferences and a broadcast.
     */
    public static class SetBalanceDialog extends DialogFragment implements View.OnClickListener {

        View dialogView;
        EditText editText;
        Button setButton;

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The inflated layout supplies one text field and a save button; the builder gets no
            // positive button, so saving happens in onClick.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_set_name, null);
            setButton = (Button) dialogView.findViewById(R.id.dialog_set_name_save);
            setButton.setOnClickListener(this);


            editText = (EditText) dialogView.findViewById(R.id.dialog_set_name_textfield);
            editText.setEnabled(true);
            // setRawInputType changes only the keyboard shown, not which characters are accepted,
            // so onClick has to cope with any text.
            editText.setRawInputType(InputType.TYPE_CLASS_PHONE);
            editText.setHint("Example: 56.44");

            // Starts the balance USSD query as the dialog is built. A SecurityException requests
            // CALL_PHONE from this dialog, so the result goes to the dialog, not to HomeFragment's
            // handler.
            try {
                USSD ussd = new USSD(getContext());
                ussd.remainingBalance();
            } catch (SecurityException e) {
                requestPermissions(CALL_PHONE_PERMISSION, 2332);
            }

            builder.setView(dialogView);
            builder.setTitle("Enter Your Remaining Balance");

            return builder.create();
        }

        @Override
        public void onClick(View v) {
            // Parses the entry as a float. On success currentBalance is replaced and creditMax
            // grows by the same amount: creditMax 500 and an entry of 56.44 store 56.44 and
            // 556.44. When no creditMax is stored the default here is 0, so the first save makes
            // the ring full.
            SharedPreferences preferences = getContext().getSharedPreferences("gebeta_pref", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = preferences.edit();

            String setBalance = editText.getText().toString();
            try {
                float balance = Float.parseFloat(setBalance);


                editor.putFloat("currentBalance", balance);
                editor.putFloat("creditMax", preferences.getFloat("creditMax", 0) + balance);
            } catch (Exception e) {
                Toast.makeText(getContext(), "Wrong Input", Toast.LENGTH_SHORT).show();
            }
            editor.apply();
            // The status page redraws the card with the saved balance.
            getContext().sendBroadcast(new Intent(USSDReader.USER_ACTION));
            this.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            try {
                USSD ussd = new USSD(getContext());
                ussd.remainingBalance();
            } catch (SecurityException e) {
                requestPermissions(CALL_PHONE_PERMISSION, 2223);
            }
        }
    }

    /**
     * Only GONE counts as hidden: a VISIBLE or INVISIBLE list is set to GONE, and the button text
     * always names the next action.
     */
    public void toggleActivePackageListVisibility(View v, Button b) {
        String hideDetailText = getContext().getResources().getString(R.string.hide_details);
        String viewDetailText = getContext().getResources().getString(R.string.view_details);

        if (v.getVisibility() == View.GONE) {
            v.setVisibility(View.VISIBLE);
            b.setText(hideDetailText);
        } else {
            v.setVisibility(View.GONE);
            b.setText(viewDetailText);
        }
    }
}
