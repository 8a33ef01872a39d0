/*
 * Exercises PackagesActivity, which shows the packages of the type given in its "type" extra as
 * tabs of PackageFragment lists, and the BuyDialog opened from a row. The shop works through
 * broadcasts: refresh sends an update request, a failure broadcast shows a toast, and a success
 * broadcast finishes the shop and starts it again with the same type. A long press offers quick
 * buy, which stores the package through DBHelper and sets AllActions.quickPackageAdded. The dialog
 * tests check the dialled self code and gift code, where "{num}" in the gift code is replaced by
 * the chosen number.
 */
package tk.dorvalix.gebeta;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tk.dorvalix.gebeta.TestSupport.started;

/**
 * The package shop, its lists and the buy dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class PackagesTest {

    /**
     * Starts the shop for one package type and idles the looper, so the pager's fragments have
     * views before any list is read.
     */
    private static PackagesActivity shop(int type) {
        ActivityController<PackagesActivity> controller = Robolectric.buildActivity(PackagesActivity.class,
                new Intent(TestSupport.app(), PackagesActivity.class).putExtra("type", type)).setup();
        TestSupport.idle();
        return controller.get();
    }

    /**
     * Asks the pager's adapter for the fragment at the current page.
     */
    private static PackageFragment currentList(PackagesActivity shop) {
        ViewPager pager = (ViewPager) shop.findViewById(R.id.packages_pager);
        return (PackageFragment) ((PackagesActivity.PackagePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    @Test
    public void shopHasATabPerDurationAndRefreshes() {
        PackagesActivity shop = shop(1);
        TabLayout tabs = (TabLayout) shop.findViewById(R.id.tab_layout);
        // Data packages: nightly, daily, weekly and monthly.
        assertEquals(4, tabs.getTabCount());
        // No SP_USSD_CODE_LAST_UPDATED is stored here, so the out-of-date warning shows; the first
        // tab lists three packages.
        assertEquals(View.VISIBLE, shop.findViewById(R.id.out_of_date_warning_tv).getVisibility());
        assertEquals(3, ((ListView) currentList(shop).getView().findViewById(R.id.list)).getAdapter().getCount());

        // Refresh only broadcasts PACKAGE_UPDATE_REQUEST_BROADCAST; the outcome arrives later as
        // one of the two broadcasts below.
        shop.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        assertEquals(GebetaUtils.PACKAGE_UPDATE_REQUEST_BROADCAST,
                shadowOf(TestSupport.app()).getBroadcastIntents().get(0).getAction());

        TestSupport.app().sendBroadcast(new Intent(GebetaUtils.PACKAGES_UPDATE_FAILED_BROADCAST));
        TestSupport.idle();
        assertEquals("Updating packages failed due to network error.", TestSupport.lastToast());
        assertFalse(shop.isFinishing());

        // On success the shop finishes and starts a new instance with type 1 again, and that
        // instance reads the lists afresh.
        TestSupport.app().sendBroadcast(new Intent(GebetaUtils.PACKAGES_UPDATED_BROADCAST));
        TestSupport.idle();
        assertTrue(shop.isFinishing());
        Intent restart = started();
        assertEquals(PackagesActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(1, restart.getIntExtra("type", -1));
    }

    @Test
    public void rotatedShopKeepsEachTabsPackages() {
        ActivityController<PackagesActivity> controller = Robolectric.buildActivity(PackagesActivity.class,
                new Intent(TestSupport.app(), PackagesActivity.class).putExtra("type", 1)).setup();
        // recreate stands for a rotation. FragmentPagerAdapter tags its fragments
        // "android:switcher:<pager id>:<position>", and the restored first tab must still show
        // three rows.
        controller.recreate();
        TestSupport.idle();
        PackageFragment first = (PackageFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.packages_pager + ":0");
        assertEquals(3, ((ListView) first.getView().findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void recentlyUpdatedShopHasNoWarning() {
        // A timestamp of now, in calendarToString's format, counts as recent and hides the warning
        // for type 2.
        TestSupport.prefs().edit().putString(GebetaUtils.SP_USSD_CODE_LAST_UPDATED,
                GebetaUtils.calendarToString(java.util.Calendar.getInstance(), true)).apply();
        assertEquals(View.GONE, shop(2).findViewById(R.id.out_of_date_warning_tv).getVisibility());
    }

    @Test
    public void tapOpensBuyDialogAndLongPressAddsToQuickBuy() {
        PackagesActivity shop = shop(2);
        PackageFragment list = currentList(shop);
        ListView listView = (ListView) list.getView().findViewById(R.id.list);

        // A long press and its release: the quick-buy prompt, and no buy dialog.
        View row = listView.getChildAt(0);
        // The press lands at the centre of the first row. A long press must not also count as a
        // tap, so no dialog with tag "123" may appear.
        TestSupport.longPress(listView, row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
        assertNull(shop.getSupportFragmentManager().findFragmentByTag("123"));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the prompt stores the row's package as the first quick-buy entry and sets the
        // static AllActions.quickPackageAdded flag.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("Package Added", TestSupport.lastToast());
        assertTrue(AllActions.quickPackageAdded);
        ArrayList<GebetaPackage> quick = new DBHelper(TestSupport.app()).getQuickBuyPackages();
        assertEquals(list.packageAdapter.getItem(0).getId(), quick.get(0).getId());

        // A plain item click shows BuyDialog under the tag "123".
        listView.performItemClick(listView.getChildAt(0), 0, 0);
        TestSupport.idle();
        assertTrue(shop.getSupportFragmentManager().findFragmentByTag("123") instanceof BuyDialog);
    }

    /**
     * Shows a BuyDialog for the given package over a type 1 shop, then idles so the dialog's views
     * exist before the tests touch its fields.
     */
    private static BuyDialog buyDialog(GebetaPackage p) {
        PackagesActivity shop = shop(1);
        BuyDialog dialog = new BuyDialog();
        dialog.setPackage(p);
        dialog.show(shop.getSupportFragmentManager(), "buy");
        TestSupport.idle();
        return dialog;
    }

    @Test
    public void buyForSelfAndAsGift() {
        shadowOf(TestSupport.app()).grantPermissions(FirstRunPermission.PERM_READ_CALL);
        // The last two strings are the self code and the gift code, and "{num}" marks where the
        // gift number goes. The 25 shows up in the title as the MB amount.
        BuyDialog dialog = buyDialog(new GebetaPackage(1, 1, 1, 25, 5f, "*999*1*1*2*1*1*1#", "*999*1*2*2*1*1*{num}*1#"));
        assertEquals("25 " + dialog.getString(R.string.mb), dialog.title.getText().toString());

        dialog.buy.performClick();
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The # is percent-encoded as %23 in the tel: URI. The later checks use
        // TestSupport.dialled, which returns the code with its # again.
        assertEquals("tel:*999*1*1*2*1*1*1%23", call.getDataString());

        dialog.isGift.setChecked(true);
        // Ticking gift enables the number field and shows the contact picker. The entered number
        // then takes the place of {num} in the gift code.
        assertTrue(dialog.phoneNo.isEnabled());
        assertEquals(View.VISIBLE, dialog.contactSelector.getVisibility());
        dialog.phoneNo.setText("0911223344");
        dialog.buy.performClick();
        assertEquals("*999*1*2*2*1*1*0911223344*1#", TestSupport.dialled(started()));

        // Donate fills the field with the text DEVELOPER, while the dialled gift code carries
        // 0900000000 where {num} goes.
        dialog.donate.performClick();
        assertEquals("DEVELOPER", dialog.phoneNo.getText().toString());
        dialog.buy.performClick();
        assertEquals("*999*1*2*2*1*1*0900000000*1#", TestSupport.dialled(started()));

        // Unticking gift clears the number and hides the picker again.
        dialog.isGift.setChecked(false);
        assertEquals("", dialog.phoneNo.getText().toString());
        assertEquals(View.GONE, dialog.contactSelector.getVisibility());

        dialog.cancel.performClick();
        TestSupport.idle();
        // Cancel removes the dialog once the looper has run.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void giftContactPickerNormalisesTheNumber() {
        // The contact's number carries the +251 prefix, spaces, brackets and a dash. The dialog
        // must turn it into the ten-digit local form that starts with 0.
        Uri picked = TestSupport.contact("+251 (91) 123-4567");

        BuyDialog dialog = buyDialog(new GebetaPackage(14, 1, 2, 10, 2f, "s#", "g{num}#"));
        dialog.isGift.setChecked(true);
        dialog.selectContact.performClick();
        // The picker is started for a result; feeding back RESULT_OK with the contact's URI runs
        // the dialog's result handling.
        Intent pick = shadowOf(dialog.getActivity()).getNextStartedActivityForResult().intent;
        shadowOf(dialog.getActivity()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("0911234567", dialog.phoneNo.getText().toString());
    }

    @Test
    public void packagesNeverRefreshedCannotBeBought() {
        // A package read straight from the database has never been refreshed. Buying it for
        // oneself only shows a toast, and a gift attempt starts nothing.
        BuyDialog dialog = buyDialog(new DBHelper(TestSupport.app()).getPackages(1).get(0));
        dialog.buy.performClick();
        assertEquals("Packages need to be refreshed first. Tap the refresh icon on the top left corner.", TestSupport.lastToast());
        dialog.isGift.setChecked(true);
        dialog.buy.performClick();
        assertNull(started());
    }
}
