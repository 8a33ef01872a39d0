/*
 * Checks GebetaWidget and WhatsNewFragment under Robolectric. The widget tests create a widget
 * through ShadowAppWidgetManager, refresh it by broadcast and read the inflated views back to
 * compare the values drawn from SharedPreferences, the clock and the click intents. buildUpdate's
 * bitmap is inspected pixel by pixel, which relies on the NATIVE graphics mode set on the class.
 * The what's-new test hosts the sheet in FragmentHolder and checks the asset page its WebView
 * loads for each language.
 */
package tk.dorvalix.gebeta;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home-screen widget and the what's-new sheet.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetAndWhatsNewTest {

    /**
     * widget is the view ShadowAppWidgetManager inflated from the widget's current remote views.
     */
    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void widgetShowsStoredValuesAndLaunchesTheApp() {
        TestSupport.prefs().edit().putFloat("currentBalance", 42.7f).putFloat("creditMax", 100f)
                .putBoolean("onDataPackage", true).putFloat("dataPackageAvailable", 250.5f).putFloat("dataPackageMax", 500f)
                .putBoolean("onSmsPackage", false).putInt("smsPackageAvailable", 20)
                .putBoolean("onVoicePackage", true).putFloat("voicePackageAvailable", 180f)
                .putBoolean("onVoiceMonPackage", true).putFloat("voicePackageMonAvailable", 60f).apply();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(TestSupport.app()));
        // Binds a GebetaWidget instance to the gebeta_widget layout; the returned id addresses the
        // later updates and view lookups.
        int id = widgets.createWidget(GebetaWidget.class, R.layout.gebeta_widget);

        // The app's own update action; idling afterwards lets the widget's work finish before the
        // views are read.
        TestSupport.app().sendBroadcast(new Intent("tk.dorvalix.gebeta.UPDATE_WIDGET"));
        TestSupport.idle();
        View widget = widgets.getViewFor(id);
        // 42.7 shows as 42, and below 250.5 shows as 250: the fraction is dropped, not rounded.
        assertEquals("42", text(widget, R.id.widget_credit_value_text));
        assertEquals("250", text(widget, R.id.widget_data_value_text));
        // The SMS cell reads 0 although 20 is stored, because onSmsPackage is false.
        assertEquals("0", text(widget, R.id.widget_sms_value_text));
        // With both voice flags on, the stored 180 and 60 give "4"; only that output is pinned
        // here.
        assertEquals("4", text(widget, R.id.widget_voice_value_text));
        // Accepts H:MM or HH:MM; the time itself is not compared with any clock.
        assertTrue(text(widget, R.id.widget_time).matches("\\d{1,2}:\\d\\d"));

        widget.findViewById(R.id.widget_launch_app).performClick();
        assertEquals(MainActivity.class.getName(), TestSupport.started().getComponent().getClassName());
        widget.findViewById(R.id.widget_refresh_balance).performClick();
        // The refresh button dials the same *804# as USSD.remainingBalance.
        assertEquals("*804#", TestSupport.dialled(TestSupport.started()));
    }

    @Test
    public void systemUpdateRedrawsAndKeepsTheClock() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(TestSupport.app()));
        int id = widgets.createWidget(GebetaWidget.class, R.layout.gebeta_widget);
        // A host that builds the widget anew from its last views still shows the clock.
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
        assertTrue(text(widgets.getViewFor(id), R.id.widget_time).matches("\\d{1,2}:\\d\\d"));

        TestSupport.prefs().edit().putFloat("currentBalance", 7f).apply();
        // The standard system update carrying this widget's id; the new balance of 7 shows, so
        // this path reads the preferences as well.
        TestSupport.app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        TestSupport.idle();
        assertEquals("7", text(widgets.getViewFor(id), R.id.widget_credit_value_text));
        // An intent with no action: the test only requires that onReceive does not throw.
        new GebetaWidget().onReceive(TestSupport.app(), new Intent());
    }

    @Test
    public void buildUpdateDrawsTextWithTheAssetFont() {
        Bitmap bitmap = GebetaWidget.buildUpdate("12", TestSupport.app());
        assertEquals(160, bitmap.getWidth());
        int drawn = 0;
        // Scans columns 80 to 159 and rows 0 to 83, so the bitmap must be at least 84 pixels high
        // or getPixel throws; more than 50 pixels with any alpha means glyphs were really drawn.
        for (int x = 80; x < 160; x++) {
            for (int y = 0; y < 84; y++) {
                if (Color.alpha(bitmap.getPixel(x, y)) > 0) {
                    drawn++;
                }
            }
        }
        assertTrue(drawn > 50);
    }

    private static String whatsNewUrl(String lang) {
        // Written before the host and sheet are built, so anything that reads the language while
        // they are created sees this value.
        TestSupport.prefs().edit().putString("lang", lang).apply();
        AppCompatActivity host = Robolectric.buildActivity(FragmentHolder.class,
                new Intent().putExtra("whichFragment", 2)).setup().get();
        WhatsNewFragment sheet = WhatsNewFragment.getInstance();
        sheet.show(host.getSupportFragmentManager(), "whats_new");
        // Idling commits the show transaction and builds the dialog, so its WebView exists when it
        // is looked up.
        TestSupport.idle();
        WebView web = (WebView) sheet.getDialog().findViewById(R.id.about_web_view);
        // The shadow reports the URL last passed to the WebView; no page is rendered.
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void whatsNewFollowsTheLanguage() throws Exception {
        assertEquals("file:///android_asset/whatsnew.html", whatsNewUrl("en"));
        assertEquals("file:///android_asset/whatsnew_amh.html", whatsNewUrl("am"));
        // read() returns the first byte, or -1 at end of stream, so a result above 0 shows that
        // whatsnew_amh.html exists and is not empty.
        assertTrue(TestSupport.app().getAssets().open("whatsnew_amh.html").read() > 0);
    }
}
