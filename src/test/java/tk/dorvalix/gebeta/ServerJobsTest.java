/*
 * Runs GebetaService's network jobs against local stub servers: PackagesServer on port 443,
 * serving a JSON file, and DeviceRegistryServer on port 80. Each test seeds the shared preferences
 * that decide which jobs run, starts the service with startCommand, and polls with waitFor,
 * because results come back through the main looper after background work. The package tests check
 * the refreshed codes, the SP_USSD_CODE_LAST_UPDATED timestamp and the 12-hour rule for fetching
 * on start. The registration tests check has_registered, registered_version and the
 * register_update_failed_count limit. The @After hook stops whichever servers a test started.
 */
package tk.dorvalix.gebeta;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import stubserver.DeviceRegistryServer;
import stubserver.PackagesServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tk.dorvalix.gebeta.TestSupport.app;
import static tk.dorvalix.gebeta.TestSupport.prefs;

/**
 * The service's server work: the package update and the device registration, against the
 * replacement servers of stubs/servers, reached through the app's own host names (pom.xml points
 * them here).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ServerJobsTest {

    /**
     * The package list the stub server answers with in the tests that expect success.
     */
    private static final Path PACKAGES = Paths.get("stubs/servers/packages.json");
    /**
     * Must match the toast the app shows when an update fails; polling compares the last toast
     * with it.
     */
    private static final String FAILED = "Updating packages failed due to network error.";

    private PackagesServer packagesServer;
    private DeviceRegistryServer registry;

    @After
    public void stopServers() {
        // Each field stays null unless the test started that server, hence the null checks.
        if (packagesServer != null) packagesServer.stop();
        if (registry != null) registry.stop();
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    private static boolean waitFor(BooleanSupplier condition, int millis) throws InterruptedException {
        // The deadline is in nanoseconds: millis * 1_000_000L, where the long literal keeps the
        // product from overflowing int; 10000 ms gives 10^10 ns. Each pass idles the main looper
        // so posted results and broadcasts are delivered, then sleeps 20 ms so background work can
        // move on.
        for (long end = System.nanoTime() + millis * 1_000_000L; !condition.getAsBoolean() && System.nanoTime() < end; ) {
            TestSupport.idle();
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so one met on the last pass still
        // counts. With () -> false the call is just a timed wait.
        return condition.getAsBoolean();
    }

    /**
     * Gives now minus the given number of hours as a calendarToString string. The tests compare
     * these strings with compareTo, taking string order as time order.
     */
    private static String hoursAgo(int hours) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, -hours);
        return GebetaUtils.calendarToString(calendar, true);
    }

    /** The package shop of data bundles, with the service running; only package requests go out. */
    private static PackagesActivity runningShop(String lastUpdated) {
        // A failure count of 6 is past the registration limit (see the last test), so only package
        // requests go out. The given timestamp decides whether the start also fetches packages.
        prefs().edit().putString(GebetaUtils.SP_USSD_CODE_LAST_UPDATED, lastUpdated)
                .putInt("register_update_failed_count", 6).apply();
        // startCommand(0, 1) delivers the first start, with start id 1, which runs the service's
        // start-up jobs.
        Robolectric.buildService(GebetaService.class).create().startCommand(0, 1);
        return Robolectric.buildActivity(PackagesActivity.class,
                new Intent(app(), PackagesActivity.class).putExtra("type", 1)).setup().get();
    }

    @Test
    public void refreshLoadsTheServersPackagesAndBuysWithTheirCodes() throws Exception {
        packagesServer = new PackagesServer(443, PACKAGES);
        // Package 5 is pinned before the refresh so the test can check that quick-buy ids survive
        // it.
        new DBHelper(app()).addQuickBuyPackage(5);
        PackagesActivity shop = runningShop(hoursAgo(1));

        shop.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        // Success shows as the shop finishing to restart itself.
        assertTrue(waitFor(shop::isFinishing, 10000));
        // The stored time cannot be later than a fresh "now" string, so this holds only if it
        // equals one. That means it was written during the refresh, to the format's precision.
        assertTrue(hoursAgo(0).compareTo(prefs().getString(GebetaUtils.SP_USSD_CODE_LAST_UPDATED, "")) <= 0);
        // Ids are kept, so the quick-buy pin still points at package 5, now with its codes.
        assertEquals("*999*1*1*2*2*2*1#", new DBHelper(app()).getQuickBuyPackages().get(0).getSelfCode());

        Intent restart = TestSupport.started();
        assertEquals(PackagesActivity.class.getName(), restart.getComponent().getClassName());
        // The new shop is built from the intent the old one started, so it reads the refreshed
        // table.
        PackagesActivity again = Robolectric.buildActivity(PackagesActivity.class, restart).setup().get();
        TestSupport.idle();
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        ListView list = (ListView) again.findViewById(R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        TestSupport.idle();
        BuyDialog dialog = (BuyDialog) again.getSupportFragmentManager().findFragmentByTag("123");
        dialog.buy.performClick();
        // The first row now dials the server's self code, and its gift code carries the entered
        // number.
        assertEquals("*999*1*1*2*4*1*1#", TestSupport.dialled(TestSupport.started()));
        dialog.isGift.setChecked(true);
        dialog.phoneNo.setText("0911223344");
        dialog.buy.performClick();
        assertEquals("*999*1*2*2*4*1*0911223344*1#", TestSupport.dialled(TestSupport.started()));
    }

    @Test
    public void refreshWithTheServerDownOrAnsweringGarbageFailsAndKeepsTheTable() throws Exception {
        // No server is started yet, so the first refresh fails to connect.
        String lastUpdated = hoursAgo(1);
        PackagesActivity shop = runningShop(lastUpdated);
        shop.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        assertTrue(waitFor(() -> FAILED.equals(TestSupport.lastToast()), 10000));

        Path garbage = Files.createTempFile("packages", ".json");
        // An HTML page instead of JSON: the second refresh must fail just as it does with no
        // server.
        Files.write(garbage, "<html>Service unavailable</html>".getBytes());
        packagesServer = new PackagesServer(443, garbage);
        shop.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        assertTrue(waitFor(() -> FAILED.equals(TestSupport.lastToast()), 10000));

        // Both failures leave the timestamp as it was, and the first package still has no self
        // code.
        assertEquals(lastUpdated, prefs().getString(GebetaUtils.SP_USSD_CODE_LAST_UPDATED, ""));
        assertNull(new DBHelper(app()).getPackages(1).get(0).getSelfCode());
    }

    @Test
    public void startFetchesPackagesOnlyWhenTheLastUpdateIsOver12HoursOld() throws Exception {
        packagesServer = new PackagesServer(443, PACKAGES);
        String recent = hoursAgo(11);
        runningShop(recent);
        // The one-second wait gives any unwanted fetch time to land. At 11 hours old, the
        // timestamp must stay untouched.
        waitFor(() -> false, 1000);
        assertEquals(recent, prefs().getString(GebetaUtils.SP_USSD_CODE_LAST_UPDATED, ""));

        // 13 hours is past the 12-hour limit, so this start fetches; success shows as the first
        // package getting a self code.
        runningShop(hoursAgo(13));
        assertTrue(waitFor(() -> new DBHelper(app()).getPackages(1).get(0).getSelfCode() != null, 10000));
        assertTrue(hoursAgo(0).compareTo(prefs().getString(GebetaUtils.SP_USSD_CODE_LAST_UPDATED, "")) <= 0);
    }

    private static ServiceController<GebetaService> startedService() {
        // ANDROID_ID is set to a fixed value, so every start in a test presents the same device. A
        // fresh timestamp keeps the package fetch from running.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        prefs().edit().putString(GebetaUtils.SP_USSD_CODE_LAST_UPDATED, hoursAgo(0)).apply();
        return Robolectric.buildService(GebetaService.class).create().startCommand(0, 1);
    }

    @Test
    public void startRegistersANewDeviceAndUpdatesAKnownOne() throws Exception {
        registry = new DeviceRegistryServer(80);
        ServiceController<GebetaService> service = startedService();
        assertTrue(waitFor(() -> prefs().getBoolean("has_registered", false), 10000));
        // Registration sets has_registered and records 28 as registered_version.
        assertEquals(28, prefs().getInt("registered_version", 0));

        // Data cleared: the registry knows the device, so adding fails and it is updated instead.
        prefs().edit().putBoolean("has_registered", false).putInt("registered_version", 13).apply();
        // Start id 2 runs the start-up jobs again on the same service, and the stub still holds
        // the device from the first start.
        service.startCommand(0, 2);
        assertTrue(waitFor(() -> prefs().getInt("registered_version", 0) == 28, 10000));
        assertTrue(prefs().getBoolean("has_registered", false));
        // A successful update leaves the failure counter at 0.
        assertEquals(0, prefs().getInt("register_update_failed_count", 0));
    }

    @Test
    public void registrationFailuresAreCountedAndStopPastFive() throws Exception {
        // No registry server is started, so each attempt fails; starting from 5, one failure
        // brings the count to 6.
        prefs().edit().putInt("register_update_failed_count", 5).apply();
        ServiceController<GebetaService> service = startedService();
        assertTrue(waitFor(() -> prefs().getInt("register_update_failed_count", 0) == 6, 10000));

        // At 6 the next start makes no attempt: after a one-second wait the count is still 6, and
        // the device is not registered.
        service.startCommand(0, 2);
        waitFor(() -> false, 1000);
        assertEquals(6, prefs().getInt("register_update_failed_count", 0));
        assertFalse(prefs().getBoolean("has_registered", false));
    }
}
