/*
 * Turns app actions into USSD dial strings and hands each one to the phone dialer as an
 * ACTION_CALL intent. Every public method writes a "tel:" URI into one shared Intent and then
 * starts it through the stored Context, so calls on one instance reuse the same Intent object. The
 * numbered package methods come in pairs: one form for the caller's own line and a "g" form that
 * also takes a CallNumber. buyForSelf and buyGift map one shared 1 to 32 ID onto those pairs, so
 * the same ID picks the same package in either form.
 */
package tk.dorvalix.gebeta;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Keeps no state beyond the Context and the Intent, so one instance can serve any number of calls
 * in any order; each call overwrites the Intent's data before starting it.
 */
public class USSD{
    
    /**
     * Used only to start the call activity; every method depends on it, so the Context passed to
     * the constructor has to be able to start activities for as long as this object is used.
     */
    Context mContext;
    
    /**
     * Created once and reused by every method, so anything added to it, such as the NEW_TASK flag
     * from RECHARGE or remainingBalance, stays on it for all later calls on this instance.
     */
    Intent intent;
    
    //initialize constructor
    public USSD(Context c){
        mContext = c;
        // Built once with ACTION_CALL, which places the call directly instead of only filling in
        // the dialer; Android allows this only when the app holds the CALL_PHONE permission at run
        // time.
        intent = new Intent(Intent.ACTION_CALL);
    }
    
    //call me back
    public final void CALL_ME_BACK(String CallNumber){
        // The "#" is passed through Uri.encode so it becomes "%23"; a raw "#" would be parsed as
        // the start of a URI fragment and cut off the code. For number N this gives
        // "tel:*807*N%23". A null CallNumber is concatenated as the text "null".
        intent.setData(Uri.parse("tel:" + "*807*" + CallNumber + Uri.encode("#")));
        // startActivity returns as soon as the request is handed off; the USSD reply is not read
        // here and nothing is returned to the caller.
        mContext.startActivity(intent);
    }
    
    //send credit
    public final void SEND_CREDIT(String CallNumber, String AmountOfBirr){
        // For number N and amount 10 this builds "tel:*806*N*10*1%23*1%23", both "#" encoded so
        // neither starts a fragment. A "*" inside either argument adds a menu field and shifts the
        // rest.
        intent.setData(Uri.parse("tel:" + "*806*" + CallNumber + "*" + AmountOfBirr + "*1" + Uri.encode("#") + "*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //recharge credit
    public void RECHARGE_CREDIT(String CardNumber){
        // For card number C this builds "tel:*805*C%23". Any "*" or "#" inside C is not encoded
        // and would change the fields that are sent.
        intent.setData(Uri.parse("tel:" + "*805*" + CardNumber + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 111 voice
    public void VOICE_111(){
        // Own-line package codes share one shape: "*999*1*1*" followed by three menu digits and
        // then "*1#". This one sends "*999*1*1*1*1*1*1#".
        intent.setData(Uri.parse("tel:" + "*999*1*1*1*1*1*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 111 voice to someone else
    public void gVOICE_111(String CallNumber){
        // Gift codes use the same prefix but with "2" in place of the second "1", and the number
        // sits after the three menu digits: for N this is "*999*1*2*1*1*1*N*1#". CallNumber is
        // inserted unchanged, so it must contain only the digits to be dialled.
        intent.setData(Uri.parse("tel:" + "*999*1*2*1*1*1*" + CallNumber + "*1" + Uri.encode("#")));
        mContext.startActivity(intent);
        
    }
    
    //send 112 voice
    public void VOICE_112(){
        // Differs from VOICE_111 only in the last menu digit, 2 instead of 1; the pairs that
        // follow vary the fourth to sixth fields in the same way.
        intent.setData(Uri.parse("tel:" + "*999*1*1*1*1*2*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 112 voice to someone else
    public void gVOICE_112(String CallNumber){
        intent.setData(Uri.parse("tel:" + "*999*1*2*1*1*2*" + CallNumber + "*1" + Uri.encode("#")));
        mContext.startActivity(intent);
        
    }
    
    //send 113 voice
    public void VOICE_113(){
        intent.setData(Uri.parse("tel:" + "*999*1*1*1*1*3*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 113 voice to someone else
    public void gVOICE_113(String CallNumber){
        intent.setData(Uri.parse("tel:" + "*999*1*2*1*1*3*" + CallNumber + "*1" + Uri.encode("#")));
        mContext.startActivity(intent);
        
    }
    
    //send 114 voice
    public void VOICE_114(){
        intent.setData(Uri.parse("tel:" + "*999*1*1*1*1*4*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 114 voice to someone else
    public void gVOICE_114(String CallNumber){
        intent.setData(Uri.parse("tel:" + "*999*1*2*1*1*4*" + CallNumber + "*1" + Uri.encode("#")));
        mContext.startActivity(intent);
        
    }
    
    //send 121 voice
    public void VOICE_121(){
        // The fourth field moves from 1 to 4 here, so the digits in the method name do not map
        // directly onto the digits that are dialled; check the literal string, not the name, when
        // matching a menu entry.
        intent.setData(Uri.parse("tel:" + "*999*1*1*1*4*1*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 121 voice to someone else
    public void gVOICE_121(String CallNumber){
        intent.setData(Uri.parse("tel:" + "*999*1*2*1*4*1*" + CallNumber + "*1" + Uri.encode("#")));
        mContext.startActivity(intent);
        
    }
    
    //send 122 voice
    public void VOICE_122(){
        intent.setData(Uri.parse("tel:" + "*999*1*1*1*4*2*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 122 voice to someone else
    public void gVOICE_122(String CallNumber){
        intent.setData(Uri.parse("tel:" + "*999*1*2*1*4*2*" + CallNumber + "*1" + Uri.encode("#")));
        mContext.startActivity(intent);
        
    }
    
    //send 123 voice
    public void VOICE_123(){
        intent.setData(Uri.parse("tel:" + "*999*1*1*1*4"+ Uri.encode("#")+ "3*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 123 voice to someone else
    public void gVOICE_123(String CallNumber){
        intent.setData(Uri.parse("tel:" + "*999*1*2*1*4"+ Uri.encode("#")+ "3*" + CallNumber + "*1" + Uri.encode("#")));
        mContext.startActivity(intent);
        
    }
    
    //send 124 voice
    public void VOICE_124(){
        intent.setData(Uri.parse("tel:" + "*999*1*1*1*4"+ Uri.encode("#")+ "4*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 124 voice to someone else
    public void gVOICE_124(String CallNumber){
        intent.setData(Uri.parse("tel:" + "*999*1*2*1*4"+ Uri.encode("#")+ "4*" + CallNumber + "*1" + Uri.encode("#")));
        mContext.startActivity(intent);
        
    }
    
    //send 125 voice
    public void VOICE_125(){
        intent.setData(Uri.parse("tel:" + "*999*1*1*1*4"+ Uri.encode("#")+ "5*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 125 voice to someone else
    public void gVOICE_125(String CallNumber){
        intent.setData(Uri.parse("tel:" + "*999*1*2*1*4"+ Uri.encode("#")+ "5*" + CallNumber + "*1" + Uri.encode("#")));
        mContext.startActivity(intent);
        
    }
    
    //send 211 data
    public void DATA_211(){
        // Data packages put 2 in the first menu field: this dials "*999*1*1*2*1*1*1#". buyForSelf
        // reaches it with ID 1.
        intent.setData(Uri.parse("tel:" + "*999*1*1*2*1*1*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 211 data to someone else
    public void gDATA_211(String CallNumber){
        // For N this dials "*999*1*2*2*1*1*N*1#". buyGift reaches it with ID 1.
        intent.setData(Uri.parse("tel:" + "*999*1*2*2*1*1*" + CallNumber + "*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 212 data
    public void DATA_212(){
        intent.setData(Uri.parse("tel:" + "*999*1*1*2*1*2*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 212 data to someone else
    public void gDATA_212(String CallNumber){
        intent.setData(Uri.parse("tel:" + "*999*1*2*2*1*2*" + CallNumber + "*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 213 data
    public void DATA_213(){
        intent.setData(Uri.parse("tel:" + "*999*1*1*2*1*3*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 213 data to someone else
    public void gDATA_213(String CallNumber){
        intent.setData(Uri.parse("tel:" + "*999*1*2*2*1*3*" + CallNumber + "*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 221 data
    public void DATA_221(){
        intent.setData(Uri.parse("tel:" + "*999*1*1*2*2*1*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 221 data to someone else
    public void gDATA_221(String CallNumber){
        intent.setData(Uri.parse("tel:" + "*999*1*2*2*2*1*" + CallNumber + "*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 222 data
    public void DATA_222(){
        intent.setData(Uri.parse("tel:" + "*999*1*1*2*2*2*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 222 data to someone else
    public void gDATA_222(String CallNumber){
        intent.setData(Uri.parse("tel:" + "*999*1*2*2*2*2*" + CallNumber + "*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 231 data
    public void DATA_231(){
        intent.setData(Uri.parse("tel:" + "*999*1*1*2*3*1*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 231 data to someone else
    public void gDATA_231(String CallNumber){
        intent.setData(Uri.parse("tel:" + "*999*1*2*2*3*1*" + CallNumber  + "*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 232 data
    public void DATA_232(){
        intent.setData(Uri.parse("tel:" + "*999*1*1*2*3*2*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 232 data to someone else
    public void gDATA_232(String CallNumber){
        intent.setData(Uri.parse("tel:" + "*999*1*2*2*3*2*" + CallNumber + "*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 233 data
    public void DATA_233(){
        intent.setData(Uri.parse("tel:" + "*999*1*1*2*3*3*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 233 data to someone else
    public void gDATA_233(String CallNumber){
        intent.setData(Uri.parse("tel:" + "*999*1*2*2*3*3*" + CallNumber + "*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 234 data
    public void DATA_234(){
        intent.setData(Uri.parse("tel:" + "*999*1*1*2*3*4*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 234 data to someone else
    public void gDATA_234(String CallNumber){
        intent.setData(Uri.parse("tel:" + "*999*1*2*2*3*4*" + CallNumber + "*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 235 data
    public void DATA_235(){
        intent.setData(Uri.parse("tel:" + "*999*1*1*2*3"+ Uri.encode("#")+ "5*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 235 data to someone else
    public void gDATA_235(String CallNumber){
        intent.setData(Uri.parse("tel:" + "*999*1*2*2*3"+ Uri.encode("#")+ "5*" + CallNumber + "*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 236 data
    public void DATA_236(){
        intent.setData(Uri.parse("tel:" + "*999*1*1*2*3"+ Uri.encode("#")+ "6*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 236 data to someone else
    public void gDATA_236(String CallNumber){
        intent.setData(Uri.parse("tel:" + "*999*1*2*2*3"+ Uri.encode("#")+ "6*" + CallNumber + "*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 237 data
    public void DATA_237(){
        intent.setData(Uri.parse("tel:" + "*999*1*1*2*3"+ Uri.encode("#")+ "7*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 237 data to someone else
    public void gDATA_237(String CallNumber){
        intent.setData(Uri.parse("tel:" + "*999*1*2*2*3"+ Uri.encode("#")+ "7*" + CallNumber + "*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 238 data
    public void DATA_238(){
        intent.setData(Uri.parse("tel:" + "*999*1*1*2*3"+ Uri.encode("#")+ "8*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 238 data to someone else
    public void gDATA_238(String CallNumber){
        intent.setData(Uri.parse("tel:" + "*999*1*2*2*3"+ Uri.encode("#")+ "8*" + CallNumber + "*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 241 data
    public void DATA_241(){
        // This group is the last in both dispatch switches, IDs 30 to 32, placed after the voice
        // IDs rather than next to the other data packages.
        intent.setData(Uri.parse("tel:" + "*999*1*1*2*4*1*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 241 data to someone else
    public void gDATA_241(String CallNumber){
        intent.setData(Uri.parse("tel:" + "*999*1*2*2*4*1*" + CallNumber + "*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 242 data
    public void DATA_242(){
        intent.setData(Uri.parse("tel:" + "*999*1*1*2*4*2*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 242 data to someone else
    public void gDATA_242(String CallNumber){
        intent.setData(Uri.parse("tel:" + "*999*1*2*2*4*2*" + CallNumber + "*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 243 data
    public void DATA_243(){
        intent.setData(Uri.parse("tel:" + "*999*1*1*2*4*3*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 243 data to someone else
    public void gDATA_243(String CallNumber){
        intent.setData(Uri.parse("tel:" + "*999*1*2*2*4*3*" + CallNumber + "*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 311 SMS
    public void SMS_311(){
        // SMS packages put 3 in the first menu field: this dials "*999*1*1*3*1*1*1#". buyForSelf
        // reaches it with ID 14.
        intent.setData(Uri.parse("tel:" + "*999*1*1*3*1*1*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 311 SMS to someone else
    public void gSMS_311(String CallNumber){
        // For N this dials "*999*1*2*3*1*1*N*1#". buyGift reaches it with ID 14.
        intent.setData(Uri.parse("tel:" + "*999*1*2*3*1*1*" + CallNumber + "*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 312 SMS
    public void SMS_312(){
        intent.setData(Uri.parse("tel:" + "*999*1*1*3*1*2*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 312 SMS to someone else
    public void gSMS_312(String CallNumber){
        intent.setData(Uri.parse("tel:" + "*999*1*2*3*1*2*" + CallNumber + "*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 313 SMS
    public void SMS_313(){
        intent.setData(Uri.parse("tel:" + "*999*1*1*3*1*3*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 313 SMS to someone else
    public void gSMS_313(String CallNumber){
        intent.setData(Uri.parse("tel:" + "*999*1*2*3*1*3*" + CallNumber + "*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 321 SMS
    public void SMS_321(){
        intent.setData(Uri.parse("tel:" + "*999*1*1*3*2*1*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 321 SMS to someone else
    public void gSMS_321(String CallNumber){
        intent.setData(Uri.parse("tel:" + "*999*1*2*3*2*1*" + CallNumber + "*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 322 SMS
    public void SMS_322(){
        intent.setData(Uri.parse("tel:" + "*999*1*1*3*2*2*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 322 SMS to someone else
    public void gSMS_322(String CallNumber){
        intent.setData(Uri.parse("tel:" + "*999*1*2*3*2*2*" + CallNumber + "*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 331 SMS
    public void SMS_331(){
        intent.setData(Uri.parse("tel:" + "*999*1*1*3*3*1*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 331 SMS to someone else
    public void gSMS_331(String CallNumber){
        intent.setData(Uri.parse("tel:" + "*999*1*2*3*3*1*" + CallNumber + "*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 332 SMS
    public void SMS_332(){
        intent.setData(Uri.parse("tel:" + "*999*1*1*3*3*2*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //send 332 SMS to someone else
    public void gSMS_332(String CallNumber){
        intent.setData(Uri.parse("tel:" + "*999*1*2*3*3*2*" + CallNumber + "*1" + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //recharge balance to self
    public void RECHARGE(String CardNumber){
        // Builds the same "*805*C#" URI as RECHARGE_CREDIT; the two differ only in the flag added
        // next.
        intent.setData(Uri.parse("tel:" + "*805*" + CardNumber + Uri.encode("#")));
        // NEW_TASK lets the call start from a Context that is not an Activity. addFlags combines
        // flags with the ones already set, and the Intent is shared, so after this runs the flag
        // also applies to every later call made through this instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
    
    
    //call me back
    public void callMeBack(String CallNumber){
        // Produces the same "tel:*807*N%23" URI as CALL_ME_BACK, so both methods dial the same
        // code.
        intent.setData(Uri.parse("tel:" + "*807*" + CallNumber + Uri.encode("#")));
        mContext.startActivity(intent);
    }
    
    //remaining balance
    public void remainingBalance(){
        // Takes no argument and dials "*804#", the only code here without a "*" field after the
        // service number.
        intent.setData(Uri.parse("tel:" + "*804" + Uri.encode("#")));
        // Like RECHARGE, this adds NEW_TASK to the shared Intent, and the flag stays set for every
        // later method on this object.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
    
    //send credit
    public void sendCredit(String CallNumber, String AmountOfBirr){
        // Unlike SEND_CREDIT, this stops after the amount: *806*N*A#, with no "*1#*1#" tail.
        intent.setData(Uri.parse("tel:" + "*806*" + CallNumber + "*" + AmountOfBirr + Uri.encode("#")));
        // For number N and amount A this dials "*806*N*A#". A null or empty amount is not checked
        // and gives "*806*N*null#" or "*806*N*#".
        mContext.startActivity(intent);
    }
    
    /**
     * Maps a package ID onto an own-line method: 1 to 13 select data 211 to 238, 14 to 20 select
     * SMS, 21 to 29 select voice, and 30 to 32 select data 241 to 243.
     */
    public void buyForSelf(int ID){
        // There is no default case, so an ID outside 1 to 32, such as 0 or 33, dials nothing and
        // returns without an error.
        switch(ID){
            case 1:
                DATA_211();
                break;
            case 2:
                DATA_212();
                break;
            case 3:
                DATA_213();
                break;
            case 4:
                DATA_221();
                break;
            case 5:
                DATA_222();
                break;
            case 6:
                DATA_231();
                break;
            case 7:
                DATA_232();
                break;
            case 8:
                DATA_233();
                break;
            case 9:
                DATA_234();
                break;
            case 10:
                DATA_235();
                break;
            case 11:
                DATA_236();
                break;
            case 12:
                DATA_237();
                break;
            case 13:
                DATA_238();
                break;
            // IDs 14 to 20 move from data to SMS; the order follows the list of SMS methods above.
            case 14:
                SMS_311();
                break;
            case 15:
                SMS_312();
                break;
            case 16:
                SMS_313();
                break;
            case 17:
                SMS_321();
                break;
            case 18:
                SMS_322();
                break;
            case 19:
                SMS_331();
                break;
            case 20:
                SMS_332();
                break;
            // IDs 21 to 29 cover the nine voice packages, from VOICE_111 to VOICE_125.
            case 21:
                VOICE_111();
                break;
            case 22:
                VOICE_112();
                break;
            case 23:
                VOICE_113();
                break;
            case 24:
                VOICE_114();
                break;
            case 25:
                VOICE_121();
                break;
            case 26:
                VOICE_122();
                break;
            case 27:
                VOICE_123();
                break;
            case 28:
                VOICE_124();
                break;
            case 29:
                VOICE_125();
                break;
            // IDs 30 to 32 return to data, so a caller that builds IDs from a list must keep this
            // order for the IDs to line up.
            case 30:
                DATA_241();
                break;
            case 31:
                DATA_242();
                break;
            case 32:
                DATA_243();
                break;
        }
    }
    
    /**
     * Uses the same ID table as buyForSelf but calls the "g" methods, passing CallNumber through
     * unchanged; callers can therefore switch between self and gift forms without changing the ID.
     */
    public void buyGift(int ID, String CallNumber){
        // As in buyForSelf, an unknown ID matches no case and nothing is dialled, even when
        // CallNumber is valid.
        switch(ID){
            case 1:
                gDATA_211(CallNumber);
                break;
            case 2:
                gDATA_212(CallNumber);
                break;
            case 3:
                gDATA_213(CallNumber);
                break;
            case 4:
                gDATA_221(CallNumber);
                break;
            case 5:
                gDATA_222(CallNumber);
                break;
            case 6:
                gDATA_231(CallNumber);
                break;
            case 7:
                gDATA_232(CallNumber);
                break;
            case 8:
                gDATA_233(CallNumber);
                break;
            case 9:
                gDATA_234(CallNumber);
                break;
            case 10:
                gDATA_235(CallNumber);
                break;
            case 11:
                gDATA_236(CallNumber);
                break;
            case 12:
                gDATA_237(CallNumber);
                break;
            case 13:
                gDATA_238(CallNumber);
                break;
            // Example: buyGift(14, N) calls gSMS_311, which dials "tel:*999*1*2*3*1*1*N*1%23".
            case 14:
                gSMS_311(CallNumber);
                break;
            case 15:
                gSMS_312(CallNumber);
                break;
            case 16:
                gSMS_313(CallNumber);
                break;
            case 17:
                gSMS_321(CallNumber);
                break;
            case 18:
                gSMS_322(CallNumber);
                break;
            case 19:
                gSMS_331(CallNumber);
                break;
            case 20:
                gSMS_332(CallNumber);
                break;
            case 21:
                gVOICE_111(CallNumber);
                break;
            case 22:
                gVOICE_112(CallNumber);
                break;
            case 23:
                gVOICE_113(CallNumber);
                break;
            case 24:
                gVOICE_114(CallNumber);
                break;
            case 25:
                gVOICE_121(CallNumber);
                break;
            case 26:
                gVOICE_122(CallNumber);
                break;
            case 27:
                gVOICE_123(CallNumber);
                break;
            case 28:
                gVOICE_124(CallNumber);
                break;
            case 29:
                gVOICE_125(CallNumber);
                break;
            case 30:
                gDATA_241(CallNumber);
                break;
            case 31:
                gDATA_242(CallNumber);
                break;
            case 32:
                gDATA_243(CallNumber);
                break;
        }
    }
    
}
