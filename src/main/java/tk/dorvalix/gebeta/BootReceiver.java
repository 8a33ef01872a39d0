package tk.dorvalix.gebeta;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Runs when the phone has booted. The mobile byte counters start again from zero, so the service
 * is told to count them from scratch; alarms do not outlive a reboot, so NEW_DAY is armed again.
 */
public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Boot completed");

        context.getSharedPreferences(GebetaUtils.SP_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("justBooted", true).apply();

        context.startService(new Intent(context, GebetaService.class));
        GebetaService.setNewDayAlarm(context);
    }
}
