/*
 * Shows the packages of one category, chosen by the "type" intent extra with a default of 1, as
 * tabs split by duration. onCreate asks DBHelper for the packages already grouped, makes one
 * PackageFragment per group, names each tab from the group's duration and hands both lists to
 * PackagePagerAdapter for the ViewPager and TabLayout. It also shows a warning when the stored
 * last-update stamp is more than a week old. The refresh menu item broadcasts an update request,
 * and the receiver registered between onResume and onPause reports failure or, on success,
 * restarts the activity so the new data is loaded.
 */
package tk.dorvalix.gebeta;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PackagesActivity extends AppCompatActivity {
    /**
     * Only receives while registered in onResume; on success it restarts the activity because the
     * fragments hold the package lists read in onCreate.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("tk.dorvalix.gebeta.PACKAGES_UPDATE_FAILED")) {
                Toast.makeText(getApplicationContext(), "Updating packages failed due to network error.",
                        Toast.LENGTH_SHORT).show();
            } else if (intent.getAction().equals("tk.dorvalix.gebeta.PACKAGES_UPDATED")) {
                Toast.makeText(getApplicationContext(), "Packages Updated", Toast.LENGTH_SHORT).show();
                restartActivity();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_packages);

        // check if last packages are updated
        SharedPreferences preferences = getSharedPreferences("gebeta_pref",
                MODE_PRIVATE);
        Calendar lastUpdated, now;

        // Parsed with GebetaUtils.stringToCalendar; when the key was never written, the default
        // string given here is parsed instead.
        lastUpdated = GebetaUtils.stringToCalendar(preferences.getString("ussd_code_last_updated",
                "000000000000"), true);
        now = Calendar.getInstance();

        // 1000 * 60 * 60 * 24 * 7 = 604,800,000, which fits in an int, so the product does not
        // overflow before being widened to long.
        long millisecondsInAWeek = 1000 * 60 * 60 * 24 * 7;
        // Only strictly more than one week since the stamp makes the warning visible.
        if (now.getTimeInMillis() - lastUpdated.getTimeInMillis() > millisecondsInAWeek) {
            // packages are out of date. show a message regarding it
            findViewById(R.id.out_of_date_warning_tv).setVisibility(View.VISIBLE);
        }

        // get string resources
        String nightlyText = getResources().getString(R.string.nightly);
        String dailyText = getResources().getString(R.string.daily);
        String weeklyText = getResources().getString(R.string.weekly);
        String monthlyText = getResources().getString(R.string.monthly);
        String weekendText = getResources().getString(R.string.weekend);

        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        List<Fragment> packageFragmentList = new ArrayList<>();

        // initialize dbhelper
        final DBHelper dbHelper = new DBHelper(this);

        ArrayList<ArrayList<GebetaPackage>> gebetaPackagesHolder;
        try {
            // The same "type" extra is forwarded by restartActivity, so a restart reloads the same
            // category.
            gebetaPackagesHolder = dbHelper.getSplitedPacakges(getIntent().getIntExtra("type", 1));
        } catch (IllegalStateException e) {
            Toast.makeText(getApplicationContext(), "Something went wrong. Try refreshing the packages.",
                    Toast.LENGTH_SHORT).show();
            gebetaPackagesHolder = new ArrayList<>();
        }
        dbHelper.close();

        // holds tab titles
        ArrayList<String> tabTitles = new ArrayList<>();

        // iterate through packages and add them to fragments
        for (ArrayList<GebetaPackage> gebetaPackages : gebetaPackagesHolder) {
            // durations: 0 = nightly, 1 = day, 2 = weekend, 7 = week, 30 = month
            switch (gebetaPackages.get(0).getDuration()) {
                // The title comes from the first package alone; an empty group would make get(0)
                // throw, so each group must hold at least one package.
                case 0:
                    tabTitles.add(nightlyText);
                    break;
                case 1:
                    tabTitles.add(dailyText);
                    break;
                case 2:
                    tabTitles.add(weekendText);
                    break;
                case 7:
                    tabTitles.add(weeklyText);
                    break;
                case 30:
                    tabTitles.add(monthlyText);
                    break;
                // Any other duration is labelled as daily, so every group still adds exactly one
                // title and tabTitles stays aligned with packageFragmentList.
                default:
                    tabTitles.add(dailyText);
                    break;
            }
            // Going through getPackageFragment also puts the list in the fragment's arguments, so
            // the tab keeps its packages if the fragment is recreated.
            PackageFragment packageFragment = PackageFragment.getPackageFragment(gebetaPackages);
            packageFragmentList.add(packageFragment);
        }

        // initialize PackagePagerAdapter with fragments
        PackagePagerAdapter packagePagerAdapter = new PackagePagerAdapter(getSupportFragmentManager(),
                this, packageFragmentList, tabTitles);
        ViewPager viewPager = (ViewPager) findViewById(R.id.packages_pager);
        // The adapter's fragment and title lists must be the same length, because getPageTitle and
        // getTabView index tabTitles by page position.
        viewPager.setAdapter(packagePagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // setupWithViewPager builds the tabs from the adapter's page titles, so the custom views
        // below can only be set after this call.
        tabLayout.setupWithViewPager(viewPager);

        // assign each tab a view
        for (int i = 0; i < tabLayout.getTabCount(); ++i) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                // Each tab gets a custom_tab view showing the same title text as its page title.
                tab.setCustomView(packagePagerAdapter.getTabView(i));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.package_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionPerformed = false;

        if (item.getItemId() == R.id.action_refresh) {
            // Only sends the request; the result arrives later as a PACKAGES_UPDATED or
            // PACKAGES_UPDATE_FAILED broadcast, handled only while the activity is resumed.
            Intent refreshPackages = new Intent("tk.dorvalix.gebeta.PACKAGE_UPDATE_REQUEST");
            sendBroadcast(refreshPackages);

            Toast.makeText(this, "Updating Packages...", Toast.LENGTH_SHORT).show();

            actionPerformed = true;
        } else {
            // let super handle other events
            actionPerformed = super.onOptionsItemSelected(item);
        }

        return actionPerformed;
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, so each resume registers the receiver once and
        // each pause removes it.
        unregisterReceiver(broadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // register broadcast receiver to listen for updated packages
        IntentFilter broadcastFilter = new IntentFilter();
        broadcastFilter.addAction("tk.dorvalix.gebeta.PACKAGES_UPDATED");
        broadcastFilter.addAction("tk.dorvalix.gebeta.PACKAGES_UPDATE_FAILED");
        registerReceiver(broadcastReceiver, broadcastFilter);

        super.onResume();
    }

    /**
     * adapter class for providing ViewPager with fragments and titles
     */
    class PackagePagerAdapter extends FragmentPagerAdapter {
        Context context;
        List<Fragment> fragmentList;
        ArrayList<String> tabTitles;

        Resources resources = getResources();
        String homeTitle = resources.getString(R.string.home);
        String statusTitle = resources.getString(R.string.status);

        public PackagePagerAdapter(FragmentManager fragmentManager, Context context,
                                   List<Fragment> fragmentList, ArrayList<String> tabTitles) {
            super(fragmentManager);
            this.context = context;
            this.fragmentList = fragmentList;
            this.tabTitles = tabTitles;
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }

        public View getTabView(int position) {
            // Inflated with a null parent, so no root is attached here; TabLayout adds the view to
            // the tab through setCustomView.
            View tab = LayoutInflater.from(PackagesActivity.this).inflate(R.layout.custom_tab, null);
            TextView title = (TextView)tab.findViewById(R.id.custom_text);
            title.setText(tabTitles.get(position));
            return tab;
        }
    }

    /**
     * Used for restarting activity when packages are updated
     */
    private void restartActivity() {
        Intent intent = new Intent(PackagesActivity.this, PackagesActivity.class);
        // The category extra is copied with the same default of 1 as onCreate, so the restarted
        // screen shows the same category; finish then removes the old instance so Back does not
        // return to the stale list.
        intent.putExtra("type", getIntent().getIntExtra("type", 1));
        startActivity(intent);
        finish();
    }
}
