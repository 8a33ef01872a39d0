/*
 * Stand-in, written for this project, for the phone's camera and its text recognition engine (a
 * device and an engine that can't be had here). It recognises nothing by itself: the text in front
 * of the lens is set with setTextInView, and while started each frame hands that text to the
 * listener on the main thread, as a recogniser would.
 */
package ocr;

import android.os.Handler;
import android.os.Looper;

public class CameraTextRecognizer {

    public interface Listener {
        void onTextRecognized(String text);
    }

    private static final long FRAME_MILLIS = 500;
    private static String textInView;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (listener != null && textInView != null) {
                listener.onTextRecognized(textInView);
            }
            if (listener != null) {
                handler.postDelayed(this, FRAME_MILLIS);
            }
        }
    };

    /** What the camera sees from now on; null for nothing readable. */
    public static void setTextInView(String text) {
        textInView = text;
    }

    public void start(Listener listener) {
        this.listener = listener;
        handler.post(frame);
    }

    public void stop() {
        listener = null;
        handler.removeCallbacks(frame);
    }
}
