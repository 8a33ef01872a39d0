/*
 * Shows the first setup step, where the user picks English or Amharic. A pick is saved as "lang"
 * in the shared preferences, switches the app resources to that locale, then relaunches
 * FirstRunActivity so its screens inflate in the new language. The static langSelected flag tells
 * the relaunched fragment to re-check the saved language, and keeps that re-check from starting
 * another relaunch. Next stays disabled until a language is checked, then moves to
 * FirstRunLetsMeet on the back stack.
 */
package tk.dorvalix.gebeta;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Locale;

public class FirstRunLanguage extends Fragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Static so it survives the activity relaunch within the same process: it is true from the
     * moment a pick starts a relaunch until the new view has restored the radio check.
     */
    static boolean langSelected = false;
    Button nextButton;
    RadioGroup rgFirstRunLang;
    RadioButton rbFirstRunAm, rbFirstRunEn;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    Locale locale = null;
    public FirstRunLanguage() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_first_run_language, container, false);
        nextButton = (Button)view.findViewById(R.id.btnFirstRunNext1);
        nextButton.setOnClickListener(this);
        // Disabled until onCheckedChanged sees a pick, so the flow can't continue without a
        // language.
        nextButton.setEnabled(false);


        rgFirstRunLang = (RadioGroup) view.findViewById(R.id.rgFirstRunLang);
        // The listener is set before the restore below, so the setChecked calls there also reach
        // onCheckedChanged, which enables Next; langSelected being true there keeps them from
        // relaunching.
        rgFirstRunLang.setOnCheckedChangeListener(this);
        rbFirstRunEn = (RadioButton) view.findViewById(R.id.rbFirstRunEn);
        rbFirstRunAm = (RadioButton) view.findViewById(R.id.rbFirstRunAm);

//        Get last selected language
        preferences = getContext().getSharedPreferences(GebetaUtils.SP_NAME, Context.MODE_PRIVATE);

        // Runs only after a relaunch started by this screen. The saved value, defaulting to "en",
        // picks the button, and the flag is then cleared so the next real pick relaunches again.
        if (langSelected) {
            if (preferences.getString("lang", "en").equals("am")) {
                rbFirstRunAm.setChecked(true);
            } else {
                rbFirstRunEn.setChecked(true);
            }
            langSelected = false;
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        FragmentManager fragmentManager = getFragmentManager();

//        Launch next fragment
        // Added to the back stack so Back returns to the language screen.
        fragmentManager.beginTransaction().replace(R.id.activity_first_run, new FirstRunLetsMeet()).addToBackStack(null).commit();
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        preferences = getContext().getSharedPreferences(GebetaUtils.SP_NAME, Context.MODE_PRIVATE);
        // Read before the new choice is written below, so this holds the language stored before
        // this pick.
        String lang = preferences.getString("lang", "en");

        editor = preferences.edit();
        Intent intent;
        // Both cases differ only in the stored code; ids other than the two buttons are ignored.
        switch (id) {
            case R.id.rbFirstRunAm:
                editor.putString("lang", "am");
                editor.apply();
                nextButton.setEnabled(true);
                // Resources must switch before the relaunch so the new activity inflates its
                // strings in the chosen language. Views already on screen keep their text. Only a
                // pick on the resumed screen relaunches; a check restored with the view state,
                // as on Back from the next step, takes the other branch.
                SettingsActivity.changeLocale(getContext());
                if (!langSelected && isResumed()) {
                    langSelected = true;
                    intent = new Intent(getContext(), FirstRunActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                } else {
                    if (lang.equals("am")) {
                        rbFirstRunAm.setChecked(true);
                    } else {
                        rbFirstRunEn.setChecked(true);

                    }
                }
                break;
            case R.id.rbFirstRunEn:
                editor.putString("lang", "en");
                editor.apply();
                nextButton.setEnabled(true);
                SettingsActivity.changeLocale(getContext());
                if (!langSelected && isResumed()) {
                    langSelected = true;
                    intent = new Intent(getContext(), FirstRunActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                } else {
                    if (lang.equals("am")) {
                        rbFirstRunAm.setChecked(true);
                    } else {
                        rbFirstRunEn.setChecked(true);
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Maps the stored code to a Locale: "en" gives en_US and "am" gives am_ET, while any other
     * value leaves it null. The locale is set through setLocale on API 17 and later, or through
     * the public field before that, and updateConfiguration applies it to this context's
     * resources.
     */
    public static void changeLocale(Context context) {
        String lang = context.getSharedPreferences(GebetaUtils.SP_NAME, Context.MODE_PRIVATE).getString("lang", "en");
        Locale locale = null;
        if (lang.equals("en")) {
            locale = new Locale("en", "US");
        } else if (lang.equals("am")) {
            locale = new Locale("am", "ET");
        }
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLocale(locale);
        } else {
            conf.locale = locale;
        }
        res.updateConfiguration(conf, dm);
    }
}
