/*
 * Shows the app's settings screen and saves each change to the private "gebeta_pref" preferences
 * as soon as the user makes it. onCreate first applies the saved locale, then reads the saved
 * values into the switches, radio buttons and spinners. The listener methods write each change
 * back through one shared editor. Picking a different language or theme saves it and then restarts
 * the screen, so it is built again with the new resources. The nested dialog edits the display
 * name or phone number. It gets its mode and target view through static fields that setNameDialog
 * sets before showing it.
 */
package tk.dorvalix.gebeta;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SettingsActivity extends AppCompatActivity implements SwitchCompat.OnCheckedChangeListener, AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener {

    /**
     * These shared arrays are refilled with localized labels in onCreate and put in a chosen
     * order: index 0 always holds the currently saved choice, because those spinners are given no
     * explicit selection and open on position 0.
     */
    static String[] simTypeArray = {"Pre Paid", "Post Paid"};
    static String[] languageArray = {"Amharic", "English"};
    static String[] themeArray = {"Gebeta Original", "Grace UI"};
    /**
     * Position i in the bill-date spinner stands for day i+1. A saved day of 4 is shown at
     * position 3.
     */
    static final String[] dates = {"1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16","17","18","19","20","21","22","23","24","25","26","27","28","29","30"};

    LinearLayout setNameLayout;
    SwitchCompat lowBalance,missedCallNot,packageAboutToExpireNot,callMeBackNot,midnightCalibrateSwitch;

    RadioGroup timeTypeGroup;
    RadioButton timeType1,timeType2;

    Spinner languageSelector,simTypeSelector,dateSelector,themeSelector;
    TextView displayName,displayPhone;
    SharedPreferences preferences;
    /**
     * The editor is created once in onCreate and used by every listener below, so each change is
     * written with apply() right after its put call.
     */
    SharedPreferences.Editor editor;

    LinearLayout dateSelectorLayout;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its fonts to every view
        // this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The locale must be set before setContentView and the getString calls below, or the
        // layout and the labels would use the old language.
        changeLocale(this);

        setContentView(R.layout.activity_setting);

        preferences = getApplicationContext().getSharedPreferences("gebeta_pref", Context.MODE_PRIVATE);
        editor = preferences.edit();

        dateSelectorLayout = (LinearLayout) findViewById(R.id.settings_date_selector);

        String languageSelected = preferences.getString("lang","en");

        // The saved language goes first. With lang "am" the array becomes [Amharic, English], so
        // the spinner's first selection matches what is already stored.
        if(languageSelected.equals("en")){
            languageArray[0] = getString(R.string.english);
            languageArray[1] = getString(R.string.amharic);
        }
        else{
            languageArray[1] = getString(R.string.english);
            languageArray[0] = getString(R.string.amharic);
        }

        // 1 = post paid, 2 = pre paid
        int simType = preferences.getInt("simType",2);
        // The bill-date row only matters for post paid, so it is shown only when simType is 1. The
        // array order puts the saved type first.
        if(simType == 1){
            dateSelectorLayout.setVisibility(View.VISIBLE);
            simTypeArray[0] = getResources().getString(R.string.postPaid);
            simTypeArray[1] = getResources().getString(R.string.prePaid);

        }
        else{
            dateSelectorLayout.setVisibility(View.GONE);

            simTypeArray[1] = getResources().getString(R.string.postPaid);
            simTypeArray[0] = getResources().getString(R.string.prePaid);
        }

        String theme = preferences.getString("theme","gebeta_orig");
        if(theme.equals("grace_ui")){
            themeArray[0] = getResources().getString(R.string.theme_grace_ui);
            themeArray[1] = getResources().getString(R.string.theme_gebeta_orig);
        }
        else{
            themeArray[1] = getResources().getString(R.string.theme_grace_ui);
            themeArray[0] = getResources().getString(R.string.theme_gebeta_orig);
        }

        boolean lowBalanceValue = preferences.getBoolean("lowBalanceNotification",false);
        boolean packageAboutToExpireValue = preferences.getBoolean("packageExpireNotification",false);
        boolean missedCallValue = preferences.getBoolean("missedCallNotification",false);
        boolean callMeBackValue = preferences.getBoolean("callMeBackNotification",true);
        boolean midnightCalibrateValue = preferences.getBoolean("midnightCalibrate",false);

        // Each switch gets its listener before setChecked, so restoring the stored value also
        // passes through onCheckedChanged and writes the same value back.
        midnightCalibrateSwitch = (SwitchCompat) findViewById(R.id.midnight_calibrate);
        midnightCalibrateSwitch.setOnCheckedChangeListener(this);
        midnightCalibrateSwitch.setChecked(midnightCalibrateValue);

        languageSelector = (Spinner) findViewById(R.id.languageSpinner);
        languageSelector.setOnItemSelectedListener(this);

        simTypeSelector = (Spinner) findViewById(R.id.simTypeSpinner);
        simTypeSelector.setOnItemSelectedListener(this);

        // The date spinner's listener is attached only after its adapter and initial selection are
        // set below.
        dateSelector = (Spinner) findViewById(R.id.setting_date_spinner);

        themeSelector = (Spinner) findViewById(R.id.theme_spinner);
        themeSelector.setOnItemSelectedListener(this);

        lowBalance = (SwitchCompat) findViewById(R.id.low_balance_notification_switch);
        lowBalance.setOnCheckedChangeListener(this);
        lowBalance.setChecked(lowBalanceValue);

        missedCallNot = (SwitchCompat) findViewById(R.id.msnSwitch);
        missedCallNot.setOnCheckedChangeListener(this);
        missedCallNot.setChecked(missedCallValue);

        packageAboutToExpireNot = (SwitchCompat) findViewById(R.id.packageExpireSwitch);
        packageAboutToExpireNot.setOnCheckedChangeListener(this);
        packageAboutToExpireNot.setChecked(packageAboutToExpireValue);

        callMeBackNot = (SwitchCompat) findViewById(R.id.callMeBackSwitch);
        callMeBackNot.setOnCheckedChangeListener(this);
        callMeBackNot.setChecked(callMeBackValue);

        displayName = (TextView) findViewById(R.id.displayNameValue);
        displayPhone = (TextView) findViewById(R.id.displayPhoneNoValue);

        timeTypeGroup = (RadioGroup) findViewById(R.id.time_type_group);
        timeTypeGroup.setOnCheckedChangeListener(this);
        timeType1 = (RadioButton) findViewById(R.id.time_type_1);
        timeType2 = (RadioButton) findViewById(R.id.time_type_2);

        // Any stored value other than 1 checks the second button. Because the group listener is
        // already set, this check also writes the value back.
        int timeTypeValue = preferences.getInt("timeType",1);
        if(timeTypeValue == 1){
            timeType1.setChecked(true);
        }
        else{
            timeType2.setChecked(true);
        }

        ArrayAdapter<String> simTypeAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, simTypeArray);
        simTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        simTypeSelector.setAdapter(simTypeAdapter);

        ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, languageArray);
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        languageSelector.setAdapter(languageAdapter);

        ArrayAdapter<String> themeAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, themeArray);
        themeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        themeSelector.setAdapter(themeAdapter);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, dates);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        dateSelector.setAdapter(adapter);
        // The stored day is turned back into a position. The default of 4 gives position 3, the
        // 4th entry.
        dateSelector.setSelection(preferences.getInt("postPaidBillDate",4) -1 );
        dateSelector.setOnItemSelectedListener(this);


        // These placeholder texts stay on screen until the user saves a name or number through the
        // dialog.
        String savedName = preferences.getString("username","John Smith");
        String savedPhone = preferences.getString("phoneNo","09XX-XX-XXXX");

        displayName.setText(savedName);
        displayPhone.setText(savedPhone);
    }

    /**
     * The static type and target view must be set before show(), because the fragment reads them
     * in onCreateDialog and onClick. Type 1 edits the name and type 2 the phone number. A view
     * with any other id opens nothing.
     */
    public void setNameDialog(View v){
        switch (v.getId()) {
            case R.id.displayNameLayout:
                SetNameAndPhone.type = 1;
                SetNameAndPhone.textView = displayName;
                SetNameAndPhone setNameAndPhone = new SetNameAndPhone();
                setNameAndPhone.show(getSupportFragmentManager(),"123");
                break;
            case R.id.displayPhoneNoLayout:
                SetNameAndPhone.type = 2;
                SetNameAndPhone.textView = displayPhone;
                SetNameAndPhone setNameAndPhone2 = new SetNameAndPhone();
                setNameAndPhone2.show(getSupportFragmentManager(),"123");
                break;
        }
    }

    /**
     * State reaches this dialog through static fields rather than fragment arguments, so it lasts
     * only as long as the class stays loaded.
     */
    public static class SetNameAndPhone extends DialogFragment implements View.OnClickListener{

        /**
         * When type is 0, neither branch in onCreateDialog runs, and the text field keeps the
         * input type and hint given by its layout.
         */
        static int type = 0;
        static TextView textView = null;

        View dialogView;

        Button setButton;
        EditText editText;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            LayoutInflater inflater = getActivity().getLayoutInflater();
            dialogView = inflater.inflate(R.layout.dialog_set_name,null);

            setButton = (Button) dialogView.findViewById(R.id.dialog_set_name_save);
            setButton.setOnClickListener(this);

            editText = (EditText) dialogView.findViewById(R.id.dialog_set_name_textfield);

            if(type == 1){
                editText.setEnabled(true);
                // setInputType on the next line replaces this raw type. The final type is text
                // with the person-name variation and capitalized words.
                editText.setRawInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                editText.setHint("Enter Your Name");
            }
            else if(type == 2){
                editText.setEnabled(true);
                // A phone input type brings up a numeric dial-style keyboard for the number.
                editText.setRawInputType(InputType.TYPE_CLASS_PHONE);
                editText.setHint("Enter Your Phone Number");
            }

            builder.setView(dialogView);

            // Create the AlertDialog object and return it
            return builder.create();
        }


        @Override
        public void onClick(View view) {
            // The fragment opens the same preferences file through its own context instead of the
            // activity's editor, so it only depends on being attached to an activity.
            SharedPreferences sharedPreferences = getContext().getSharedPreferences("gebeta_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            String textSet = editText.getText().toString();
            // After a rotation the static view belongs to the old screen, so take the current one.
            textView = (TextView) getActivity().findViewById(type == 1 ? R.id.displayNameValue : R.id.displayPhoneNoValue);

            // Empty input changes nothing. The dialog still closes, and the saved value and shown
            // text stay as they were.
            if(type == 1 && !textSet.equals("")) {
                textView.setText(textSet);
                editor.putString("username",textSet);
                editor.apply();
            }
            else if(type == 2 && !textSet.equals("")){
                textView.setText(textSet);
                editor.putString("phoneNo",textSet);
                editor.apply();
            }

            SetNameAndPhone.this.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // Back starts MainActivity and finishes this screen. super.onBackPressed is still called
        // after finish.
        Intent intent = new Intent(this,MainActivity.class);
        startActivity(intent);
        finish();

        super.onBackPressed();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

        // Each switch id maps to its own boolean key. Ids not listed here are ignored.
        switch(compoundButton.getId()){
            case R.id.low_balance_notification_switch:
                editor.putBoolean("lowBalanceNotification",b);
                editor.apply();
                break;
            case R.id.packageExpireSwitch:
                editor.putBoolean("packageExpireNotification",b);
                editor.apply();
                break;
            case R.id.msnSwitch:
                editor.putBoolean("missedCallNotification",b);
                editor.apply();
                break;
            case R.id.callMeBackSwitch:
                editor.putBoolean("callMeBackNotification",b);
                editor.apply();
                break;
            case R.id.midnight_calibrate:
                editor.putBoolean("midnightCalibrate",b);
                editor.apply();
                break;

        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Because the label arrays are reordered in onCreate, a position has no fixed meaning. The
        // value is found by comparing the label at position i with the localized string.
        switch(adapterView.getId()){
            case R.id.simTypeSpinner:


                String selectedSimType = simTypeArray[i];

                // Example: with post paid saved, the array is [postPaid, prePaid]. Picking
                // position 1 gives prePaid, so simType becomes 2 and the date row is hidden.
                if(selectedSimType.equals(getString(R.string.postPaid))){
                    editor.putInt("simType",1);
                    dateSelectorLayout.setVisibility(View.VISIBLE);
                }
                else{
                    editor.putInt("simType",2);
                    dateSelectorLayout.setVisibility(View.GONE);
                }

                editor.apply();

                break;
            case R.id.languageSpinner:

                String selectedLanguage = languageArray[i];
                // The screen restarts only when the chosen language differs from the stored one.
                // finish() does not leave this method, so the apply below still saves the new
                // value.
                String previousLanguage = preferences.getString("lang","-");

                if(selectedLanguage.equals(getString(R.string.amharic))){
                    editor.putString("lang","am");

                    if(!previousLanguage.equals("am")){
                        Intent intentRecreate = new Intent(this,SettingsActivity.class);
                        startActivity(intentRecreate);
                        finish();
                    }
                }
                else{
                    editor.putString("lang","en");

                    if(!previousLanguage.equals("en")){
                        Intent intentRecreate = new Intent(this,SettingsActivity.class);
                        startActivity(intentRecreate);
                        finish();
                    }
                }
                editor.apply();
                // This updates the resources at once, so strings loaded from here on already use
                // the chosen language.
                changeLocale(this);
                break;
            case R.id.theme_spinner:
                String selectedTheme = themeArray[i];
                // The screen restarts only when the picked theme differs from the stored one, so
                // that onCreate runs again with the new theme.
                String previousTheme = preferences.getString("theme","grace_ui");

                if(selectedTheme.equals(getResources().getString(R.string.theme_grace_ui))){
                    editor.putString("theme","grace_ui");
                    editor.apply();

                    if(!previousTheme.equals("grace_ui")){
                        Intent intentRecreate = new Intent(this,SettingsActivity.class);
                        startActivity(intentRecreate);
                        finish();
                    }
                }
                else{
                    // In this branch the put is applied only when the theme actually changed.
                    editor.putString("theme", "gebeta_orig");

                    if(!previousTheme.equals("gebeta_orig")){
                        editor.apply();
                        Intent intentRecreate = new Intent(this,SettingsActivity.class);
                        startActivity(intentRecreate);
                        finish();
                    }
                }
                changeLocale(this);

                break;
            case R.id.setting_date_spinner:
                Log.d("Date Changed","Date Changed Spinner" + String.valueOf(i));
                // Turns the 0-based position into a day of the month. Position 0 is stored as day
                // 1.
                editor.putInt("postPaidBillDate",i+1);
                editor.apply();
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Reads "lang" from the preferences and sets the matching locale on the given context's
     * resources: "en" becomes en_US and "am" becomes am_ET. Any other stored value leaves the
     * locale null. It is static so that any context can apply the saved language.
     */
    public static void changeLocale(Context context) {

        String languageSelected = context.getSharedPreferences("gebeta_pref", Context.MODE_PRIVATE).getString("lang","en");

        Locale l = null;

        if(languageSelected.equals("en")){
            l = new Locale("en", "US");
        }
        else if(languageSelected.equals("am")){
            l = new Locale("am", "ET");
        }

        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();

        // Configuration.setLocale exists from API 17. Older versions assign the public locale
        // field instead, then both paths push the change with updateConfiguration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLocale(l);
        } else {
            conf.locale = l;
        }
        res.updateConfiguration(conf, dm);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {

        // The checked radio button id is mapped to 1 or 2 and saved as "timeType". This is the
        // value onCreate reads to restore the choice.
        switch(i){
            case R.id.time_type_1:
                editor.putInt("timeType",1);
                editor.apply();
                break;
            case R.id.time_type_2:
                editor.putInt("timeType",2);
                editor.apply();
                break;
        }

    }

}
