/*
 * Entry screen. While the firstRun preference is missing or true, it forwards to FirstRunActivity
 * and closes itself. Otherwise it applies the locale, builds a two-page pager with tabs, starts
 * GebetaService and arms the new-day alarm. It shows the what's-new dialog when the stored version
 * code differs from the installed one. The options menu opens settings or the about page. The
 * pager lives in a static field, so it refers to the pager of the most recently created activity.
 */
package tk.dorvalix.gebeta;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Launcher. Hands a new user to the setup wizard; afterwards shows the actions page (0) and the
 * status page (1) and starts the background service.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Static so that AllActions can move it to the status page when a balance reply arrives.
     */
    static ViewPager viewPager;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences preferences = getSharedPreferences(GebetaUtils.SP_NAME, MODE_PRIVATE);
        // Defaults to true, so a fresh install with no stored value goes to the wizard. Returning
        // before setContentView leaves viewPager unassigned by this activity.
        if (preferences.getBoolean("firstRun", true)) {
            startActivity(new Intent(this, FirstRunActivity.class));
            finish();
            return;
        }

        // The locale is applied before inflating so the layout picks up the chosen language's
        // strings.
        SettingsActivity.changeLocale(this);
        setContentView(R.layout.activity_main);

        viewPager = (ViewPager) findViewById(R.id.main_pager);
        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
        ((TabLayout) findViewById(R.id.main_tabs)).setupWithViewPager(viewPager);

        // Both run on every creation of this screen, the same pair BootReceiver triggers after a
        // reboot.
        startService(new Intent(this, GebetaService.class));
        GebetaService.setNewDayAlarm(this);

        // What's new is shown once for each app version.
        try {
            int version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            if (preferences.getInt(GebetaUtils.SP_LAST_VERSION, 0) != version) {
                // The new version is stored before the dialog is shown. The dialog therefore
                // appears once per version, even if it is dismissed or the activity is recreated.
                preferences.edit().putInt(GebetaUtils.SP_LAST_VERSION, version).apply();
                WhatsNewFragment.getInstance().show(getSupportFragmentManager(), "whats_new");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("MainActivity", "Own package not found", e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_about) {
            Intent intent = new Intent(this, FragmentHolder.class);
            // FragmentHolder chooses its fragment from this extra; 2 is the value this menu uses
            // for the about page.
            intent.putExtra("whichFragment", 2);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    class MainPagerAdapter extends FragmentPagerAdapter {

        MainPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 yields the status page; getCount limits positions to 0 and
            // 1.
            return position == 0 ? new AllActions() : new HomeFragment();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.home : R.string.status);
        }
    }
}
