package tk.dorvalix.gebeta;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowToast;

/**
 * Shared test helpers: the application, its preferences and the last dialled USSD code.
 */
final class TestSupport {

    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences(GebetaUtils.SP_NAME, Context.MODE_PRIVATE);
    }

    /** The decoded tel: code of a started ACTION_CALL intent. */
    static String dialled(android.content.Intent intent) {
        return Uri.decode(intent.getData().getSchemeSpecificPart());
    }

    /** MainActivity as a returning user starts it, laid out and resumed. */
    static MainActivity startMain() {
        prefs().edit().putBoolean("firstRun", false).putInt(GebetaUtils.SP_LAST_VERSION, 28).apply();
        MainActivity main = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    static <T extends android.support.v4.app.Fragment> T page(MainActivity main, Class<T> type) {
        for (android.support.v4.app.Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static void idle() {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The most recent started activity's intent, or null. */
    static android.content.Intent started() {
        return org.robolectric.Shadows.shadowOf(app()).getNextStartedActivity();
    }

    /** Installs a contacts provider holding one phone row, Abebe's, and returns its uri. */
    static Uri contact(String number) {
        FakeProvider.install(android.provider.ContactsContract.AUTHORITY);
        android.content.ContentValues contact = new android.content.ContentValues();
        contact.put(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        contact.put(android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, "Abebe");
        return app().getContentResolver().insert(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contact);
    }

    /** Presses the view at (x, y) in its own coordinates past the long-press time, then releases. */
    static void longPress(android.view.View view, float x, float y) {
        long down = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(
                java.time.Duration.ofMillis(android.view.ViewConfiguration.getLongPressTimeout() + 500));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
