/*
 * Drives the actions page inside a started MainActivity under Robolectric. It covers the USSD
 * string each button dials and contact picking into both number inputs. It also covers the
 * package-shop, camera and quick-buy buttons, and the cards for missing permissions and a disabled
 * accessibility service. Dialled and started intents are read back through TestSupport helpers;
 * state is checked in the app's preferences and DBHelper database.
 */
package tk.dorvalix.gebeta;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tk.dorvalix.gebeta.TestSupport.dialled;
import static tk.dorvalix.gebeta.TestSupport.started;

/**
 * The actions page.
 */
@RunWith(RobolectricTestRunner.class)
public class AllActionsTest {

    @Test
    public void dialsRechargeCallMeBackSendCreditAndBalance() {
        // The four call permissions are granted up front so the page holds them when it dials.
        shadowOf(TestSupport.app()).grantPermissions(FirstRunPermission.PERM_READ_CALL);
        AllActions actions = TestSupport.page(TestSupport.startMain(), AllActions.class);

        // Recharge reveals the single-number input. Confirming dials *805*<number># and hides the
        // inputs again.
        actions.recharge.performClick();
        assertEquals(View.VISIBLE, actions.allInputs.getVisibility());
        actions.phoneInput.setText("12345678901234");
        actions.positiveButton.performClick();
        assertEquals("*805*12345678901234#", dialled(started()));
        assertEquals(View.GONE, actions.allInputs.getVisibility());

        actions.callMeBack.performClick();
        actions.phoneInput.setText("0911223344");
        actions.positiveButton.performClick();
        assertEquals("*807*0911223344#", dialled(started()));

        // Send credit uses the second input group and dials *806*<number>*<amount>#.
        actions.sendCredit.performClick();
        assertEquals(View.VISIBLE, actions.allInputsSendRecharge.getVisibility());
        actions.phoneInput2.setText("0911223344");
        actions.amountInput.setText("10");
        actions.positiveButton2.performClick();
        assertEquals("*806*0911223344*10#", dialled(started()));

        // Balance dials with no input and records in preferences that a USSD reply was requested.
        actions.checkBalance.performClick();
        assertEquals("*804#", dialled(started()));
        assertTrue(TestSupport.prefs().getBoolean(GebetaUtils.SP_USSD_REQUESTED, false));
    }

    @Test
    public void contactPickerNormalisesTheNumber() {
        // The +251 prefix and the separators are expected to turn into the local form 0911234567
        // in both inputs.
        Uri picked = TestSupport.contact("+251 91-123 4567");

        MainActivity main = TestSupport.startMain();
        AllActions actions = TestSupport.page(main, AllActions.class);
        actions.contactPicker2.performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Feeding the picked contact back as the activity result completes the pick without a real
        // contacts app.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("0911234567", actions.phoneInput.getText().toString());
        assertEquals("0911234567", actions.phoneInput2.getText().toString());
    }

    @Test
    public void packageListsCameraAndQuickBuy() {
        MainActivity main = TestSupport.startMain();
        AllActions actions = TestSupport.page(main, AllActions.class);

        actions.dataPackage.performClick();
        Intent shop = started();
        assertEquals(PackagesActivity.class.getName(), shop.getComponent().getClassName());
        // The shop is opened with the package type in the "type" extra: 1 for data, 3 for voice.
        assertEquals(1, shop.getIntExtra("type", -1));
        actions.voicePackage.performClick();
        assertEquals(3, started().getIntExtra("type", -1));
        actions.getView().findViewById(R.id.ocr_recharge).performClick();
        assertEquals(OcrCaptureActivity.class.getName(), started().getComponent().getClassName());

        // Empty quick buy shows the hint.
        assertEquals(actions.getString(R.string.how_to_add_qb),
                ((TextView) actions.quickBuyLayout.getChildAt(0)).getText().toString());

        // Packages added elsewhere show as buttons on resume: tap buys, long press removes.
        DBHelper db = new DBHelper(TestSupport.app());
        db.addQuickBuyPackage(1);
        db.addQuickBuyPackage(14);
        db.addQuickBuyPackage(21);
        // The static flag tells onResume to rebuild the quick-buy buttons from the database.
        AllActions.quickPackageAdded = true;
        actions.onResume();
        // Three stored packages give two children of the layout, the first of which is a
        // LinearLayout row of buttons.
        assertEquals(2, actions.quickBuyLayout.getChildCount());
        Button first = (Button) ((LinearLayout) actions.quickBuyLayout.getChildAt(0)).getChildAt(0);
        assertTrue(first.getText().toString().startsWith("25 "));
        first.performClick();
        TestSupport.idle();
        // Tapping a quick-buy button shows a fragment tagged "123" once the main looper has run.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("123"));
        first.performLongClick();
        assertEquals("Package removed from quick buy!", TestSupport.lastToast());
        // The long press removed one of the three stored entries.
        assertEquals(2, db.getQuickBuyPackages().size());
    }

    @Test
    public void permissionAndAccessibilityCards() {
        shadowOf(TestSupport.app()).denyPermissions(Manifest.permission.READ_SMS);
        MainActivity main = TestSupport.startMain();
        AllActions actions = TestSupport.page(main, AllActions.class);
        assertEquals(View.VISIBLE, actions.missingPermissionCard.getVisibility());
        assertEquals(View.VISIBLE, actions.accessibliityDisabledCard.getVisibility());

        actions.getView().findViewById(R.id.fix_missing_permission).performClick();
        // The fix button requests all four permissions in PERM_READ_CALL, not only the denied one.
        assertEquals(4, shadowOf(main).getLastRequestedPermission().requestedPermissions.length);
        // Request code 4444 with every permission granted hides the card.
        actions.onRequestPermissionsResult(4444, FirstRunPermission.PERM_READ_CALL, new int[]{
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(View.GONE, actions.missingPermissionCard.getVisibility());

        Settings.Secure.putInt(main.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        // The enabled-services value holds colon-separated entries. Having the app's own
        // USSDReader among them is enough to hide the card on resume.
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "other/x.Y:tk.dorvalix.gebeta/tk.dorvalix.gebeta.USSDReader");
        actions.onResume();
        assertEquals(View.GONE, actions.accessibliityDisabledCard.getVisibility());
    }
}
