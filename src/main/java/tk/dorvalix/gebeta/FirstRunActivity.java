/*
 * Hosts the first-run wizard. It applies the saved locale before inflating its layout and, on a
 * fresh start only, adds the language step to the container.
 */
package tk.dorvalix.gebeta;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Holds the setup wizard's steps in R.id.activity_first_run, starting with the language choice.
 */
public class FirstRunActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsActivity.changeLocale(this);
        setContentView(R.layout.activity_first_run);

        // On recreation the fragment manager restores the current step, so adding it again would
        // stack a duplicate language step.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.activity_first_run, new FirstRunLanguage()).commit();
        }
    }
}
