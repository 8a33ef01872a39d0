package tk.dorvalix.gebeta;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

/**
 * Accessibility service that reads dialogs shown by the phone app. When a dialog carries a balance
 * reply, it stores the balance in "gebeta_pref" and broadcasts the refresh.
 */
public class USSDReader extends AccessibilityService {
    
    // Log TAG
    final static String TAG = "USSDReaderService";
    
    // Broadcast action
    final static String USER_ACTION = "tk.dorvalix.gebeta.USER_ACTION";
    // Broadcast action
    final static String REMAINING_BALANCE_REFRESHED = "tk.dorvalix.gebeta.REMAINING_BALANCE_REFRESHED";
    
    private boolean appRequestedUssd;
    
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        
        Log.d(TAG, "On Accessibility Event Called");
        
        try {
            
            // Only the first text item is read. An event with no text throws
            // IndexOutOfBoundsException, and text that is not a String throws ClassCastException.
            // Both are caught and the event is skipped.
            String read = (String)event.getText().get(0);
            Log.d(TAG, read);
            
            parseMessage(read);
            
        }catch (ClassCastException ex){
            ex.printStackTrace();
        } catch (IndexOutOfBoundsException ie){
            ie.printStackTrace();
        }
        
    }
    
    @Override
    public void onInterrupt() {
        
    }
    
    // what we do when service first gets connected
    @Override
    public void onServiceConnected() {
        Log.d(TAG, "Accessibility Feature Enabled");
        // Set the type of events that this service wants to listen for.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        
        // Only window-state changes from com.android.phone arrive, and events of one type come at
        // most once per 100 ms.
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.notificationTimeout = 100;
        
        info.packageNames = new String[]
            {"com.android.phone"};
        
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_VISUAL;
        
        this.setServiceInfo(info);
    }
    
    //parse the read string
    private void parseMessage(String msg){
        
        SharedPreferences sp = getApplicationContext().getSharedPreferences("gebeta_pref", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The flag is read afresh for every message, so a request set after the last event is
        // still seen.
        appRequestedUssd = sp.getBoolean("ussdRequested", false);
        
        try {
            msg=msg.toLowerCase();
            
            // Lowercasing makes the match ignore case. All three phrases must appear, or the
            // message is ignored.
            if (msg.contains("balance is") && msg.contains("ethio telecom") && msg.contains("expire on")){
                
                //close the ussd prompt
                if (appRequestedUssd) {
                    // The dialog is closed only when the app itself asked for the USSD; a code the
                    // user dialed stays on screen. The flag is cleared and applied before parsing,
                    // so a later parse failure still clears it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        performGlobalAction(GLOBAL_ACTION_BACK);
                    }
                    editor.putBoolean("ussdRequested", false);
                    editor.apply();
                }
                
                
                // The balance is the text between the first "is " and "birr". For "balance is
                // 12.50 birr" it gives "12.50 ", which becomes "12.50" once spaces are removed
                // below.
                String balance = msg.substring(msg.indexOf("is ")+3, msg.indexOf("birr"));
                // The expiry is the text between "expire on " and ". ethio".
                String expiresOn = msg.substring(msg.indexOf("expire on")+10, msg.indexOf(". ethio"));
                
                Log.d(TAG, "Remaining balance - " + balance);
                Log.d(TAG, "Expires On - " + expiresOn);
                
                //remove any whitespaces
                balance = balance.replaceAll(" ", "");
                
                //now we have a balance -> compare it with the maximum and pick the largest; also make the current usable balance
                float balFloat = Float.parseFloat(balance);
                // creditMax only ever grows, starting from 0, while currentBalance always takes
                // the latest value.
                float previousMax = sp.getFloat("creditMax", 0);
                if (previousMax<balFloat){
                    editor.putFloat("creditMax", balFloat); //update the balance max if there is one largest
                }
                editor.putFloat("currentBalance", balFloat); //save the current (usable) balance
                editor.putString("expiresOnCredit", expiresOn); //save the expires on date/time
                editor.apply(); //save all info
                
                
                //broadcast the new actions
                Intent i = new Intent(USER_ACTION);
                // USER_ACTION is sent first, then the same Intent is given the
                // REMAINING_BALANCE_REFRESHED action and sent again.
                getApplicationContext().sendBroadcast(i);
                i.setAction(REMAINING_BALANCE_REFRESHED);
                getApplicationContext().sendBroadcast(i);
                
            }
        } catch (Exception e){
            // Missing markers or a non-numeric balance end up here. No pref other than
            // ussdRequested is changed in that case.
            e.printStackTrace();
        }
    }

}
