/*
 * Checks OcrCaptureActivity, which reads recharge card text from the camera and dials the card
 * number it finds. CameraTextRecognizer is fed fixed text through a static setter, so the @After
 * hook clears it after each test. The permission test walks through a refused camera request, and
 * cardNumber is tested directly on plain strings.
 */
package tk.dorvalix.gebeta;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ocr.CameraTextRecognizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The actions page's camera recharge: the card number read from the camera is dialled.
 */
@RunWith(RobolectricTestRunner.class)
public class OcrCaptureTest {

    @After
    public void clearView() {
        // The text is static, so it would otherwise carry over into the next test.
        CameraTextRecognizer.setTextInView(null);
    }

    @Test
    public void rechargesTheCardNumberInView() {
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE);
        // The PIN's spaced digit groups join into the 14-digit 12345678901234, which is dialled
        // inside *805*...#. The shorter runs 25 and 0042 are passed over.
        CameraTextRecognizer.setTextInView("25 BIRR\nPIN 1234 5678 9012 34\nSERIAL 0042");
        OcrCaptureActivity activity = Robolectric.buildActivity(OcrCaptureActivity.class).setup().get();
        TestSupport.idle();
        assertEquals("*805*12345678901234#", TestSupport.dialled(TestSupport.started()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void asksForTheCameraAndLeavesWhenRefused() {
        shadowOf(TestSupport.app()).denyPermissions(Manifest.permission.CAMERA);
        OcrCaptureActivity activity = Robolectric.buildActivity(OcrCaptureActivity.class).setup().get();
        // Without the camera permission, the activity asks for it and stays open until the answer
        // arrives.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(activity.isFinishing());
        // An answer with request code 1 that denies the camera finishes the activity.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cardNumberIsTheLongestLongDigitRun() {
        // Digit groups split only by spaces merge into one 12-digit run, while the lone 5 stays
        // apart. When every run is as short as 25 or 0042, null is returned.
        assertEquals("123456789012", OcrCaptureActivity.cardNumber("no 5 and 123 4567 89012 here"));
        assertNull(OcrCaptureActivity.cardNumber("25 BIRR 0042"));
    }
}
