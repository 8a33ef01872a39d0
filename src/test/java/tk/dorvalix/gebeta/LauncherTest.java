/*
 * Drives MainActivity the way a tap on the launcher icon does, and checks where a new user and a
 * returning user end up. A new user sees MainActivity finish at once and hand off to
 * FirstRunActivity, whose first step is the language fragment; that screen is then measured, drawn
 * and written to a PNG. A returning user, marked by the "firstRun" preference set to false, gets
 * the two-page pager, the started GebetaService, a what's-new dialog shown once, and menu items
 * that open settings and the about page. Both tests idle the main looper before looking up
 * fragments.
 */
package tk.dorvalix.gebeta;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher. Also the README's start command: it launches MainActivity as Android does
 * and saves the screen a new user sees to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {

    /**
     * Builds the intent a launcher tap sends: ACTION_MAIN with CATEGORY_LAUNCHER, with an explicit
     * class name that pins the target to MainActivity in the app's package.
     */
    static Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName("tk.dorvalix.gebeta", MainActivity.class.getName());
        return intent;
    }

    @Test
    public void newUserIsHandedToTheWizard() throws Exception {
        Application app = TestSupport.app();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        // No preference is seeded here, so MainActivity finishes during setup instead of showing
        // its own screen, and the next started activity is the one it handed off to.
        assertTrue(main.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(FirstRunActivity.class.getName(), next.getComponent().getClassName());

        FirstRunActivity wizard = Robolectric.buildActivity(FirstRunActivity.class, next).setup().get();
        // Fragment transactions committed during setup are run by idling the main looper, so the
        // step can then be found by its container id.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment step = wizard.getSupportFragmentManager().findFragmentById(R.id.activity_first_run);
        assertTrue(step instanceof FirstRunLanguage);

        // The decor view is measured with EXACTLY specs at the display's width and height and laid
        // out to that box, so the drawn bitmap has the screen's size.
        View decor = wizard.getWindow().getDecorView();
        int width = decor.getResources().getDisplayMetrics().widthPixels;
        int height = decor.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        // ARGB_8888, together with the class's NATIVE graphics mode, lets draw render real pixels.
        // PNG is lossless, so the quality argument of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Only a non-empty file is required; the picture's contents are not compared.
        assertTrue(file.length() > 0);
    }

    @Test
    public void returningUserGetsPagerServiceAndMenu() {
        Application app = TestSupport.app();
        // Setting "firstRun" to false makes MainActivity treat this launch as a returning user and
        // stay open.
        TestSupport.prefs().edit().putBoolean("firstRun", false).apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        MainActivity main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        // viewPager is a static field of MainActivity, so it holds the pager of whichever instance
        // last set it. Page 0 holds AllActions, and page 1 holds HomeFragment with the
        // R.string.status title.
        assertEquals(2, MainActivity.viewPager.getAdapter().getCount());
        assertTrue(((MainActivity.MainPagerAdapter) MainActivity.viewPager.getAdapter()).getItem(0) instanceof AllActions);
        assertTrue(((MainActivity.MainPagerAdapter) MainActivity.viewPager.getAdapter()).getItem(1) instanceof HomeFragment);
        assertEquals(main.getString(R.string.status), MainActivity.viewPager.getAdapter().getPageTitle(1));
        // The first service start recorded on the application is the GebetaService launch.
        assertEquals(GebetaService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // What's new is shown once for this version, and not on the next start.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("whats_new"));
        // After showing what's new, the app stores 28 under SP_LAST_VERSION. The second launch
        // reads that stored value and adds no "whats_new" fragment.
        assertEquals(28, TestSupport.prefs().getInt(GebetaUtils.SP_LAST_VERSION, 0));
        MainActivity again = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, again.getSupportFragmentManager().findFragmentByTag("whats_new"));

        // Menu clicks are faked with RoboMenuItem, which carries only an id. About opens
        // FragmentHolder with whichFragment 2; the -1 default makes a missing extra fail the
        // check.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        Intent about = shadowOf(main).getNextStartedActivity();
        assertEquals(FragmentHolder.class.getName(), about.getComponent().getClassName());
        assertEquals(2, about.getIntExtra("whichFragment", -1));
    }
}
