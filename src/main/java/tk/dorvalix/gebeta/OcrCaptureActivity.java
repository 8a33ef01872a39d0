/*
 * Starts the camera text recognizer once camera permission is held, asking for it first if needed
 * and closing if it is refused. Each recognised text is scanned for a card number. The first hit
 * stops the recognizer, dials the recharge through USSD and finishes the activity. The recognizer
 * is also stopped in onDestroy.
 */
package tk.dorvalix.gebeta;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ocr.CameraTextRecognizer;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Recharge by camera: reads the recharge card's number from the camera's recognised text, dials
 * it with USSD.RECHARGE and finishes.
 */
public class OcrCaptureActivity extends AppCompatActivity implements CameraTextRecognizer.Listener {

    private static final String TAG = "OcrCaptureActivity";
    private static final int REQUEST_CAMERA = 1;
    /**
     * Recharge card numbers are long; shorter digit runs (prices, serial parts) are not taken.
     */
    static final int MIN_CARD_DIGITS = 12;
    /**
     * Matches at least two digits with only digits or spaces between them, so digit groups
     * separated by spaces join into one run.
     */
    private static final Pattern DIGITS_AND_SPACES = Pattern.compile("\\d[\\d ]*\\d");

    private final CameraTextRecognizer recognizer = new CameraTextRecognizer();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr_capture);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            recognizer.start(this);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        // An empty result array, as when the request is cancelled, counts as a refusal and closes
        // the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            recognizer.start(this);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        recognizer.stop();
        super.onDestroy();
    }

    @Override
    public void onTextRecognized(String text) {
        String cardNumber = cardNumber(text);
        if (cardNumber == null) {
            return;
        }
        recognizer.stop();
        // Only a SecurityException from the dial is caught; it is logged and the screen still
        // finishes.
        try {
            new USSD(this).RECHARGE(cardNumber);
        } catch (SecurityException e) {
            Log.e(TAG, "CALL_PHONE permission is missing");
        }
        finish();
    }

    /**
     * The longest run of digits in the text, spaces removed, or null when none is long enough.
     */
    static String cardNumber(String text) {
        // Example: in "No 1234 5678 9012 3456 price 100", the match "1234 5678 9012 3456" becomes
        // 16 digits and is kept. "100" has fewer than 12 digits and is skipped. Among equally long
        // runs the first one stays, since only a strictly longer run replaces it.
        String longest = null;
        Matcher matcher = DIGITS_AND_SPACES.matcher(text);
        while (matcher.find()) {
            String digits = matcher.group().replace(" ", "");
            if (digits.length() >= MIN_CARD_DIGITS && (longest == null || digits.length() > longest.length())) {
                longest = digits;
            }
        }
        return longest;
    }
}
