/*
 * Host activity that shows one fragment chosen by the "whichFragment" intent extra: 1 gives
 * ExpenseLogFragment, 2 gives AboutFragment, and anything else, including a missing extra read as
 * -1, gives PackageFragment. PackageFragment receives the "packageType" extra as its "type"
 * argument.
 */
package tk.dorvalix.gebeta;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class FragmentHolder extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_holder);

        Intent intent = getIntent();
        int packageType = intent.getIntExtra("packageType", -1);
        int whichFragment = intent.getIntExtra("whichFragment",-1);

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.activity_fragment_holder);

        // After a configuration change the fragment manager restores the earlier fragment, so a
        // new one is added only on first creation, which avoids a duplicate.
        if (fragment == null) {
            if(whichFragment == 1){
                fragment = new ExpenseLogFragment();
                fragmentManager.beginTransaction().add(R.id.activity_fragment_holder, fragment).commit();
            }else if (whichFragment == 2){
                fragment = new AboutFragment();
                fragmentManager.beginTransaction().replace(R.id.activity_fragment_holder, fragment).commit();
            } else {
                fragment = new PackageFragment();

                Bundle b = new Bundle();
                b.putInt ("type", packageType);



                fragment.setArguments(b);
                fragmentManager.beginTransaction().add(R.id.activity_fragment_holder, fragment).commit();}
        }

    }
}
