/*
 * A fragment for the main action screen. It toggles two input panels: one serves recharge and
 * call-me-back, and the other serves send-credit. The positive buttons pass the typed values to a
 * USSD helper, and the static whichButton records which action the panels are set up for. It also
 * opens the package lists, builds a two-column grid of quick-buy package buttons from DBHelper,
 * and shows warning cards when runtime permissions or the USSDReader accessibility service are
 * off. A balance-refresh broadcast, registered only between onResume and onPause, moves the
 * activity's pager to page 1.
 */
package tk.dorvalix.gebeta;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.Space;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

public class AllActions extends Fragment implements View.OnClickListener {

    private static final String TAG = "AllActionsFragment";
    /**
     * phoneInput serves both recharge (PIN) and call-me-back (number); phoneInput2 and amountInput
     * belong to the send-credit panel.
     */
    EditText phoneInput, phoneInput2, amountInput;
    Button recharge, sendCredit, callMeBack, checkBalance, dataPackage, smsPackage, voicePackage,
            qbButton1, qbButton2, qbButton3, qbButton4, allPackages, positiveButton, positiveButton2,
            contactPicker2;

    /**
     * allInputs is the recharge/call-me-back panel and allInputsSendRecharge the send-credit
     * panel; the click handlers keep at most one of them visible.
     */
    LinearLayout allInputs, quickBuyLayout, allInputsSendRecharge;
    CardView accessibliityDisabledCard, missingPermissionCard;
    /**
     * Static, so it is shared by every instance and survives view recreation: 0 means no action
     * selected, 1 recharge, 2 call-me-back, 4 send credit; the positive buttons read it to decide
     * what to submit.
     */
    static int whichButton = 0;
    ImageButton ocrRechargeLaunch;
    AppCompatImageButton contactPicker;

    /**
     * When true, the next onResume rebuilds the quick-buy buttons and then clears the flag.
     */
    static boolean quickPackageAdded = false;

    /**
     * Reacts only to the balance-refreshed action by smoothly switching MainActivity's pager to
     * index 1.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("tk.dorvalix.gebeta.REMAINING_BALANCE_REFRESHED")) {
                MainActivity.viewPager.setCurrentItem(1, true);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_all_actions, container, false);
        phoneInput = (EditText) view.findViewById(R.id.allActionEt);
        phoneInput2 = (EditText) view.findViewById(R.id.allActionEt2);
        amountInput = (EditText) view.findViewById(R.id.allActionEt3);
        recharge = (Button) view.findViewById(R.id.rechargeBalance);
        recharge.setOnClickListener(this);
        sendCredit = (Button) view.findViewById(R.id.sendCredit);

        sendCredit.setOnClickListener(this);
        callMeBack = (Button) view.findViewById(R.id.callMeBack);
        callMeBack.setOnClickListener(this);
        checkBalance = (Button) view.findViewById(R.id.remainingBalance);
        checkBalance.setOnClickListener(this);
        allInputs = (LinearLayout) view.findViewById(R.id.allActionInput);
        allInputsSendRecharge = (LinearLayout) view.findViewById(R.id.allActionInputSendRecharge);
        contactPicker = (AppCompatImageButton) view.findViewById(R.id.allActionContactPicker);
        contactPicker.setOnClickListener(this);
        contactPicker2 = (Button) view.findViewById(R.id.allActionContactPicker2);
        contactPicker2.setOnClickListener(this);
        positiveButton = (Button) view.findViewById(R.id.allActionPositiveButton);
        positiveButton.setOnClickListener(this);
        positiveButton2 = (Button) view.findViewById(R.id.allActionPositiveButton2);
        positiveButton2.setOnClickListener(this);
        allPackages = (Button) view.findViewById(R.id.allActionAllPackage);
        allPackages.setOnClickListener(this);
        dataPackage = (Button) view.findViewById(R.id.allActionData);
        dataPackage.setOnClickListener(this);
        smsPackage = (Button) view.findViewById(R.id.allActionSms);
        smsPackage.setOnClickListener(this);
        voicePackage = (Button) view.findViewById(R.id.allActionMin);
        voicePackage.setOnClickListener(this);
        ImageButton addQuickBuyPackage = (ImageButton) view.findViewById(R.id.add_quick_buy_btn);
        addQuickBuyPackage.setOnClickListener(this);

        Button fixPermission = (Button) view.findViewById(R.id.fix_missing_permission);
        fixPermission.setOnClickListener(this);
        Button fixAccessibility = (Button) view.findViewById(R.id.fix_accessibility);
        fixAccessibility.setOnClickListener(this);
        accessibliityDisabledCard = (CardView) view.findViewById(R.id.accessibility_disabled_error);
        missingPermissionCard = (CardView) view.findViewById(R.id.missing_permission_error);

        ocrRechargeLaunch = (ImageButton) view.findViewById(R.id.ocr_recharge);
        ocrRechargeLaunch.setOnClickListener(this);

        // checkSelfPermission only exists from API 23, so the permission check is skipped on older
        // devices, where permissions are granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            checkForMissingPermissions();
        // Both checks read the warning cards looked up above, so they must run after those
        // findViewById calls.
        checkAccessibility();

        // The layout must be bound before setQuickBuyButtons, which clears it and adds rows to it.
        quickBuyLayout = (LinearLayout) view.findViewById(R.id.quick_buy_layout);
        setQuickBuyButtons();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag lets the grid be rebuilt only when the quick-buy list changed, not on every
        // resume.
        if (quickPackageAdded) {
            setQuickBuyButtons();
            quickPackageAdded = false;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tk.dorvalix.gebeta.REMAINING_BALANCE_REFRESHED");
        // Registration here is paired with unregisterReceiver in onPause, so the receiver is live
        // only while the fragment is resumed; unregistering a receiver that was never registered
        // throws IllegalArgumentException.
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

        // Both checks are repeated on resume so the warning cards reflect changes made in system
        // settings or permission dialogs while the user was away.
        checkAccessibility();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            checkForMissingPermissions();

    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        // A fresh USSD helper and both intents are built on every click, even for buttons that use
        // neither.
        USSD ussd = new USSD(getContext());
        Intent intent = new Intent(getContext(), FragmentHolder.class);
        Intent packagesIntent = new Intent(getContext(), PackagesActivity.class);
        switch (v.getId()) {
            case R.id.allActionContactPicker:
            case R.id.allActionContactPicker2:
                // Request code 2 is the one onActivityResult routes to contactPicked.
                Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                startActivityForResult(contactPickerIntent, 2);

                break;
            case R.id.allActionAllPackage:
                // Each package button opens PackagesActivity with a "type" extra that selects
                // which GebetaPackage category to list.
                packagesIntent.putExtra("type", GebetaPackage.TYPE_ALL);
                startActivity(packagesIntent);
                break;
            case R.id.allActionData:
                packagesIntent.putExtra("type", GebetaPackage.TYPE_DATA);
                startActivity(packagesIntent);
                break;
            case R.id.allActionSms:
                packagesIntent.putExtra("type", GebetaPackage.TYPE_SMS);
                startActivity(packagesIntent);
                break;
            case R.id.allActionMin:
                packagesIntent.putExtra("type", GebetaPackage.TYPE_VOICE);
                startActivity(packagesIntent);
                break;
            case R.id.add_quick_buy_btn:
                packagesIntent.putExtra("type", GebetaPackage.TYPE_ALL);
                startActivity(packagesIntent);
                // The add button opens the same full list; the toast tells the user to long-press
                // a package there to add it.
                String toastMessage = "Long Click(Tap and Hold) on The Package You Want To Add";
                Toast.makeText(getContext(), toastMessage, Toast.LENGTH_LONG).show();
                break;
            case R.id.allActionPositiveButton:
                try {
                    // The break statements inside this if/else leave the switch at once, so the
                    // clearing of phoneInput and the whichButton reset below run only when
                    // whichButton is neither 1 nor 2.
                    if (whichButton == 1) {
                        String pin = phoneInput.getText().toString();
                        ussd.RECHARGE(pin);
                        allInputs.setVisibility(View.GONE);
                        break;
                    } else if (whichButton == 2) {
                        String phoneNum = phoneInput.getText().toString();
                        ussd.callMeBack(phoneNum);
                        allInputs.setVisibility(View.GONE);
                        break;
                    }
                } catch (SecurityException e) {
                    // A SecurityException from the USSD call leads to a permission request; code
                    // 2332 gets no special handling in onRequestPermissionsResult.
                    requestPermissions(FirstRunPermission.PERM_READ_CALL, 2332);
                    break;
                }
                phoneInput.setText("");
                whichButton = 0;
                break;
            case R.id.allActionPositiveButton2:
                try {
                    // Only the send-credit state (4) submits; in any other state the button does
                    // nothing.
                    if (whichButton == 4) {
                        String phoneNum = phoneInput2.getText().toString();
                        String amount = amountInput.getText().toString();
                        ussd.sendCredit(phoneNum, amount);
                        whichButton = 0;
                        allInputsSendRecharge.setVisibility(View.GONE);
                    }
                } catch (SecurityException e) {
                    requestPermissions(FirstRunPermission.PERM_READ_CALL, 2333);
                }
                break;
            case R.id.rechargeBalance:
                // Pressing Recharge again while the panel is already open in recharge mode closes
                // it; otherwise the shared panel is reconfigured for recharge.
                if (allInputs.getVisibility() == View.VISIBLE && whichButton == 1) {
                    allInputs.setVisibility(View.GONE);
                } else {
                    allInputsSendRecharge.setVisibility(View.GONE);
                    phoneInput.setText("");
                    allInputs.setVisibility(View.VISIBLE);
                    // In recharge mode the contact picker is hidden and the camera button is
                    // shown; call-me-back does the reverse.
                    contactPicker.setVisibility(View.GONE);
                    ocrRechargeLaunch.setVisibility(View.VISIBLE);
                    positiveButton.setText(R.string.recharge);
                    whichButton = 1;


                    SharedPreferences preferences = getContext().getSharedPreferences("gebeta_pref", Context.MODE_PRIVATE);
                    // The camera hint is shown at most six times: the counter in "gebeta_pref"
                    // goes 0 to 6. For example, at 5 the toast shows and the counter becomes 6,
                    // after which the check fails and no toast appears.
                    if (preferences.getInt("ocr_recharge_notif_counter", 0) < 6) {
                        Toast.makeText(getContext(), "EASILY RECHARGE YOUR BALANCE USING YOUR CAMERA BY TAPPING THE CAMERA ICON", Toast.LENGTH_LONG).show();
                        //increment the counter
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("ocr_recharge_notif_counter",
                                preferences.getInt("ocr_recharge_notif_counter", 0) + 1);
                        editor.apply();
                    }
                }
                break;
            case R.id.sendCredit:
                // Unlike the other two toggles, this one does not check whichButton, and closing
                // the panel leaves whichButton at 4.
                if (allInputsSendRecharge.getVisibility() == View.VISIBLE) {
                    allInputsSendRecharge.setVisibility(View.GONE);
                } else {
                    phoneInput2.setText("");
                    allInputs.setVisibility(View.GONE);
                    allInputsSendRecharge.setVisibility(View.VISIBLE);
                    whichButton = 4;
                }


                break;
            case R.id.callMeBack:
                if (allInputs.getVisibility() == View.VISIBLE && whichButton == 2) {
                    allInputs.setVisibility(View.GONE);
                } else {
                    allInputsSendRecharge.setVisibility(View.GONE);
                    phoneInput.setText("");
                    allInputs.setVisibility(View.VISIBLE);
                    contactPicker.setVisibility(View.VISIBLE);
                    ocrRechargeLaunch.setVisibility(View.GONE);
                    positiveButton.setText(R.string.send);
                    whichButton = 2;
                }
                break;

            case R.id.remainingBalance:
                // Both input panels are closed before the balance request so no half-filled form
                // stays on screen.
                allInputsSendRecharge.setVisibility(View.GONE);
                allInputs.setVisibility(View.GONE);
                try {
                    ussd.remainingBalance();
                } catch (SecurityException e) {
                    requestPermissions(FirstRunPermission.PERM_READ_CALL, 2331);
                }
                // The "ussdRequested" flag is written after the try block, so it is set even when
                // the request failed with a SecurityException.
                SharedPreferences sharedPreferences = getContext().getSharedPreferences("gebeta_pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("ussdRequested", true);
                editor.apply();

                break;


            case R.id.ocr_recharge:
                intent = new Intent(getContext(), OcrCaptureActivity.class);
                startActivity(intent);
                break;

            case R.id.fix_accessibility:
                //display alert dialog
                AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                // The dialog's single positive button opens the system accessibility settings,
                // where the user has to enable the service.
                final String ALERT_TITLE = "ENABLE ACCESSIBILITY SERVICE";
                final String ALERT_MSG = "\nYou need to enable our accessibility service for us to get your remaining balance from ethio telecom. Follow the following simple steps.\n" +
                        "\n\t1. Click ACCESSIBILITY SETTING below\n" +
                        " \t2. Select and turn on \"Gebeta USSD Response Listener\"\n";
                final String ALERT_BUTTON_TEXT = "ACCESSIBILITY SETTING";

                alertDialog.setTitle(ALERT_TITLE);
                alertDialog.setMessage(ALERT_MSG);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, ALERT_BUTTON_TEXT, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                    }
                });
                alertDialog.show();
                break;

            case R.id.fix_missing_permission:
                // Code 4444 is the only request code whose successful result hides the
                // missing-permission card.
                requestPermissions(FirstRunPermission.PERM_READ_CALL, 4444);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The card is hidden only if every returned result is PERMISSION_GRANTED; one denial keeps
        // the flag false.
        boolean permissionGranted = true;
        for (int grantedPermission :
                grantResults) {
            if (grantedPermission != PackageManager.PERMISSION_GRANTED)
                permissionGranted = false;
        }
        if (permissionGranted && requestCode == 4444)
            missingPermissionCard.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // Any result that is not RESULT_OK is logged as a failed pick, whatever the request code.
        if (resultCode == Activity.RESULT_OK) {

            switch (reqCode) {
                // Code 2 matches the contact-picker request started in onClick.
                case 2:
                    contactPicked(data);
                    break;
            }

        } else {
            Log.e(TAG, "Failed to pick contact");
        }
    }

    private void contactPicked(Intent data) {
        try {
            Uri uri;
            Cursor c;
            int phoneIndex, nameIndex;
            String num;

            uri = data.getData();
            // The picked URI points to a single phone row, so only the first cursor row is read.
            c = getActivity().getContentResolver().query(uri, null, null, null, null);
            c.moveToFirst();

            phoneIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            nameIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

            num = c.getString(phoneIndex);

            c.getString(nameIndex);
            c.close();

            // Numbers are normalised to a local form by replacing "+251" with "0" and then
            // removing dashes and spaces; for example "+251 91-123 4567" becomes "091-123 4567"
            // and then "0911234567".
            if (num.contains("+251")) {
                Log.d("Dialog", "got  +251");
                num = num.replace("+251", "0");
                Log.d("Dialo", num);
            }

            if (num.contains("-")) {
                Log.d("GebetaContactPicker", "Contains -");
                num = num.replace("-", "");
                Log.d("GebetaContactPicker", num);
            }

            if (num.contains(" ")) {
                Log.d("GebetaContactPicker", "Contains spaces");
                num = num.replace(" ", "");
                Log.d("GebetaContactPicker", num);
            }

            // The number goes into both phone fields, so it is ready for whichever panel is open.
            phoneInput.setText(num);
            phoneInput2.setText(num);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void setQuickBuyButtons() {
        // Clearing first lets this method be called again, as the long-click handler does, without
        // duplicating rows.
        quickBuyLayout.removeAllViews();

        DBHelper dbHelper = new DBHelper(getContext());
        // The helper is closed straight after reading, so the package list must be fully loaded by
        // getQuickBuyPackages.
        final ArrayList<GebetaPackage> gebetaPackages = dbHelper.getQuickBuyPackages();
        dbHelper.close();
        Space space = new Space(getContext());
        space.setLayoutParams(new LinearLayout.LayoutParams(5, 1));

        // MATCH_PARENT with weight 1 makes two buttons share a row equally, while a lone button
        // fills the row.
        LinearLayout.LayoutParams buttonParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, convertToPixels(65));
        buttonParam.weight = 1;
        buttonParam.setMargins(0, 0, 0, 0);
        buttonParam.gravity = Gravity.CENTER_VERTICAL;

        // A null list shows the help text; a non-null empty list skips the loop and leaves the
        // layout empty.
        if (gebetaPackages == null) {
            //if there is no packages on quick buy, display helpful message
            TextView emptyQuickPackage = new TextView(getContext());
            emptyQuickPackage.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            emptyQuickPackage.setText(getResources().getString(R.string.how_to_add_qb));
            emptyQuickPackage.setPadding(
                    convertToPixels(20), convertToPixels(20), convertToPixels(20), convertToPixels(20));
            emptyQuickPackage.setGravity(Gravity.CENTER);
            quickBuyLayout.addView(emptyQuickPackage);
        } else {

            LinearLayout newLayout = new LinearLayout(getContext());
            int addedCounter = 0;
            for (final GebetaPackage gebetaPackage :
                    gebetaPackages) {
                addedCounter++;

                final Button newButton = new Button(getContext());
                newButton.setLayoutParams(buttonParam);
                newButton.setMinHeight(convertToPixels(65));

                Drawable icon, buttonBg;
                // The package type selects the icon and background colour; any type other than
                // data, SMS or voice gets the gift-card icon and lime background.
                switch (gebetaPackage.getType()) {
                    case GebetaPackage.TYPE_DATA:
                        icon = getResources().getDrawable(R.drawable.ic_language_white_24dp);
                        buttonBg = getResources().getDrawable(R.drawable.blue_button);
                        break;
                    case GebetaPackage.TYPE_SMS:
                        icon = getResources().getDrawable(R.drawable.ic_chat_black_24dp);
                        buttonBg = getResources().getDrawable(R.drawable.green_button);
                        break;
                    case GebetaPackage.TYPE_VOICE:
                        icon = getResources().getDrawable(R.drawable.ic_call_black_24dp);
                        buttonBg = getResources().getDrawable(R.drawable.red_button);
                        break;
                    default:
                        //means all packages
                        icon = getResources().getDrawable(R.drawable.ic_card_giftcard_white_24dp);
                        buttonBg = getResources().getDrawable(R.drawable.lime_button);
                }

                String[] resultText = packageToText(gebetaPackage, getContext());

                // The button label is arranged as amount, duration, then price, using the indices
                // documented on packageToText.
                newButton.setText(resultText[0] + "\n" + resultText[2] + "\n" + resultText[1]);
                newButton.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                newButton.setPadding(convertToPixels(20), 0, 0, 0);
                newButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                newButton.setBackgroundDrawable(buttonBg);
                newButton.setTextColor(getResources().getColor(R.color.all_actions_button_set3));

                // Tapping a button opens BuyDialog for the package captured by this iteration.
                newButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BuyDialog dialog = new BuyDialog();
                        dialog.setPackage(gebetaPackage);
                        dialog.show(getFragmentManager(), "123");
                    }
                });

                // A long press deletes the package from the quick-buy table and rebuilds the whole
                // grid, which also removes this button.
                newButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        DBHelper db = new DBHelper(getContext());
                        db.removeQuickBuyPackage(gebetaPackage.getId());
                        db.close();

                        setQuickBuyButtons();

                        Toast.makeText(getContext(), "Package removed from quick buy!", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });

                // Odd-numbered buttons (1st, 3rd, ...) start a new horizontal row followed by a
                // spacer, and even-numbered ones join the current row after that spacer. For three
                // packages the rows are [b1, space, b2] and [b3, space].
                if (addedCounter % 2 == 0) {
                    newLayout.addView(newButton);
                } else {
                    // Each new row is added to quickBuyLayout before its first button, so rows
                    // appear in list order.
                    newLayout = new LinearLayout(getContext());
                    newLayout.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    newLayout.setOrientation(LinearLayout.HORIZONTAL);
                    newLayout.setPadding(convertToPixels(10), 0, convertToPixels(10),
                            convertToPixels(5));

                    quickBuyLayout.addView(newLayout);

                    newLayout.addView(newButton);

                    space = new Space(getContext());
                    space.setLayoutParams(new LinearLayout.LayoutParams(
                            convertToPixels(5), convertToPixels(1)));
                    newLayout.addView(space);
                }

            }

            // With an odd count, the last row holds one button and a trailing spacer; shrinking
            // that spacer to 0x0 lets the button take the full width.
            if (addedCounter % 2 != 0) {
                space.setLayoutParams(
                        new LinearLayout.LayoutParams(0, 0));
            }

        }
    }

    int convertToPixels(int dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 65 dp at density 1.5 gives
        // 97.5 + 0.5 = 98 px, and at density 2.0 gives 130.5, truncated to 130.
        return (int) (dp * density + 0.5f);
    }

    /*
        packageToText is a static method that takes a GebetaPackage as input
        and performs a series of operations depending on the type and provides
        appropriate strings
        Return values
            [0] the data on the package ex: 120mb, 20mins, 40sms
            [1] the price ex: 10Br
            [2] the duration ex: For 24 hours, For 1 week, nightly
            [3] unused, always empty
     */
    static String[] packageToText(GebetaPackage gebetaPackage, Context context) {
        // All four slots start as empty strings, so callers can concatenate them even when no
        // branch below fills a slot.
        String[] result = {"", "", "", ""};

        Resources resources = context.getResources();

        String br = resources.getString(R.string.br);
        String sms = resources.getString(R.string.sms);
        String For = resources.getString(R.string.For);
        String hrs = resources.getString(R.string.hrs);
        String week = resources.getString(R.string.week);
        String month = resources.getString(R.string.month);
        String mb = resources.getString(R.string.mb);
        String gb = resources.getString(R.string.gb);
        String minute = resources.getString(R.string.minutes);
        String nightlyText = resources.getString(R.string.nightly);

        // "%1.2f" always prints two decimals in the device locale, so a price of 10 becomes
        // "10.00" followed by the br string; the decimal separator depends on that locale.
        result[1] = String.format(Locale.getDefault(), "%1.2f", gebetaPackage.getPrice()) + " " + br;
        // Only durations 1, 2, 7, 30 and 0 are recognised; any other value leaves the duration
        // text empty.
        if (gebetaPackage.getDuration() == 1) {
            result[2] = For + " 24 " + hrs;
        } else if (gebetaPackage.getDuration() == 2) {
            result[2] = For + " 2 " + resources.getString(R.string.days);
        } else if (gebetaPackage.getDuration() == 7) {
            result[2] = For + " 1 " + week;
        } else if (gebetaPackage.getDuration() == 30) {
            result[2] = For + " 1 " + month;
        } else if (gebetaPackage.getDuration() == 0) {
            result[2] = nightlyText;
        }

        switch (gebetaPackage.getType()) {
            case GebetaPackage.TYPE_DATA:
                // Amounts up to and including 500 are shown as-is with the mb string; anything
                // above 500 is divided by 1000 and shown with the gb string.
                if (gebetaPackage.getAmount() > 500) {
                    result[0] = gebetaPackage.getAmount() / 1000 + " " + gb;
                } else {
                    result[0] = gebetaPackage.getAmount() + " " + mb;
                }
                // For data, duration 0 is shown as a 6-hour window instead of the nightly text set
                // above.
                if (gebetaPackage.getDuration() == 0) {
                    result[2] = For + " 6 " + hrs;
                }
                break;
            case GebetaPackage.TYPE_SMS:
                result[0] = gebetaPackage.getAmount() + " " + sms;
                break;
            case GebetaPackage.TYPE_VOICE:
                result[0] = gebetaPackage.getAmount() + " " + minute;
                // For voice, duration 0 is shown as a 7-hour window; SMS packages keep the nightly
                // text.
                if (gebetaPackage.getDuration() == 0) {
                    result[2] = For + " 7 " + hrs;
                }
                break;
            // Unknown types leave the amount text empty, while price and duration are still
            // filled.
            default:

        }
        return result;
    }

    /**
     * Only reached on API 23 and above, as both callers check. The method only ever shows the
     * card; hiding it is left to onRequestPermissionsResult.
     */
    @TargetApi(Build.VERSION_CODES.M)
    void checkForMissingPermissions() {
        int permissionReadSms = getContext().checkSelfPermission(Manifest.permission.READ_SMS);
        int permissionCall = getContext().checkSelfPermission(Manifest.permission.CALL_PHONE);
        int permissionContacts = getContext().checkSelfPermission(Manifest.permission.READ_CONTACTS);

        // The card appears if any one of SMS reading, phone calling or contact reading is missing.
        if (permissionReadSms != PackageManager.PERMISSION_GRANTED
                || permissionCall != PackageManager.PERMISSION_GRANTED
                || permissionContacts != PackageManager.PERMISSION_GRANTED)
            missingPermissionCard.setVisibility(View.VISIBLE);
    }

    void checkAccessibility() {
        // The card is shown when the USSDReader service is not enabled and hidden once it is.
        if (!isAccessibilitySettingsOn(getContext().getApplicationContext()))
            accessibliityDisabledCard.setVisibility(View.VISIBLE);
        else {
            if (accessibliityDisabledCard.getVisibility() == View.VISIBLE)
                accessibliityDisabledCard.setVisibility(View.GONE);
        }
    }

    static boolean isAccessibilitySettingsOn(Context mContext) {
        int accessibilityEnabled = 0;
        // The expected entry is "<package name>/" plus the canonical name of USSDReader, the form
        // used in the system's enabled-services list.
        final String service = mContext.getPackageName() + "/" + USSDReader.class.getCanonicalName();

        try {
            // If the setting is missing, the exception is logged and accessibilityEnabled stays 0,
            // so the method returns false.
            accessibilityEnabled = Settings.Secure.getInt(
                    mContext.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
            Log.v(TAG, "accessibilityEnabled = " + accessibilityEnabled);
        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, "Error finding setting, default accessibility to not found: "
                    + e.getMessage());
        }
        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

        // The global accessibility switch must equal 1 before the list of enabled services is
        // searched.
        if (accessibilityEnabled == 1) {
            Log.v(TAG, "***ACCESSIBILITY IS ENABLED*** -----------------");
            String settingValue = Settings.Secure.getString(
                    mContext.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                // The enabled-services setting is a colon-separated list, so each entry is
                // compared on its own, ignoring case; the first match returns true.
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    String accessibilityService = mStringColonSplitter.next();

                    Log.v(TAG, "-------------- > accessibilityService :: " + accessibilityService + " " + service);
                    if (accessibilityService.equalsIgnoreCase(service)) {
                        Log.v(TAG, "We've found the correct setting - accessibility is switched on!");
                        return true;
                    }
                }
            }
        } else {
            Log.v(TAG, "***ACCESSIBILITY IS DISABLED***");
        }

        // Reached when accessibility is off, the list is null, or no entry matches this app's
        // service.
        return false;
    }


}
