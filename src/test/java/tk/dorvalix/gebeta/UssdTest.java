/*
 * Checks the exact USSD string each USSD method dials, read back from the ACTION_CALL intents
 * Robolectric records as started. Every test gets its instance from ussd(), which leaves the
 * started-activity queue empty. Each started() call then pops the intent of the call just made.
 * Two table-driven tests map bundle ids to menu codes and show that an id outside the table starts
 * no call.
 */
package tk.dorvalix.gebeta;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static tk.dorvalix.gebeta.TestSupport.dialled;
import static tk.dorvalix.gebeta.TestSupport.started;

/**
 * Every dialling method of USSD.
 */
@RunWith(RobolectricTestRunner.class)
public class UssdTest {

    private final Application app = TestSupport.app();

    private USSD ussd() {
        // Started from the application, so it needs FLAG_ACTIVITY_NEW_TASK; RECHARGE adds it.
        USSD ussd = new USSD(app);
        ussd.RECHARGE("1");
        // Drops the warm-up RECHARGE call so that a test's first started() is not that call.
        shadowOf(app).clearNextStartedActivities();
        return ussd;
    }

    @Test
    public void plainCodes() {
        USSD ussd = ussd();
        ussd.CALL_ME_BACK("0911");
        assertEquals("*807*0911#", dialled(started()));
        // The lower-case callMeBack dials the same code as CALL_ME_BACK.
        ussd.callMeBack("0911");
        assertEquals("*807*0911#", dialled(started()));
        ussd.SEND_CREDIT("0911", "10");
        assertEquals("*806*0911*10*1#*1#", dialled(started()));
        // Unlike SEND_CREDIT, sendCredit stops right after the amount, without the trailing
        // *1#*1#.
        ussd.sendCredit("0911", "10");
        assertEquals("*806*0911*10#", dialled(started()));
        ussd.RECHARGE_CREDIT("123");
        assertEquals("*805*123#", dialled(started()));
        ussd.remainingBalance();
        assertEquals("*804#", dialled(started()));
    }

    @Test
    public void buyForSelfById() {
        USSD ussd = ussd();
        // Each row pairs an id with the full code it must dial; some codes go on after a # inside
        // the string, as for ids 10 and 29.
        String[][] table = {
                {"1", "*999*1*1*2*1*1*1#"}, {"4", "*999*1*1*2*2*1*1#"}, {"10", "*999*1*1*2*3#5*1#"},
                {"14", "*999*1*1*3*1*1*1#"}, {"20", "*999*1*1*3*3*2*1#"}, {"21", "*999*1*1*1*1*1*1#"},
                {"25", "*999*1*1*1*4*1*1#"}, {"29", "*999*1*1*1*4#5*1#"}, {"30", "*999*1*1*2*4*1*1#"},
                {"32", "*999*1*1*2*4*3*1#"}};
        for (String[] row : table) {
            ussd.buyForSelf(Integer.parseInt(row[0]));
            // The id doubles as the failure message, so a wrong row names itself.
            assertEquals(row[0], row[1], dialled(started()));
        }
        // 33 starts no call at all, so the queue stays empty and started() gives null.
        ussd.buyForSelf(33);
        assertNull(started());
    }

    @Test
    public void buyGiftById() {
        USSD ussd = ussd();
        String[][] table = {
                {"1", "*999*1*2*2*1*1*N*1#"}, {"13", "*999*1*2*2*3#8*N*1#"}, {"14", "*999*1*2*3*1*1*N*1#"},
                {"21", "*999*1*2*1*1*1*N*1#"}, {"27", "*999*1*2*1*4#3*N*1#"}, {"31", "*999*1*2*2*4*2*N*1#"}};
        for (String[] row : table) {
            // The recipient, here N, goes into the code just before the final *1#.
            ussd.buyGift(Integer.parseInt(row[0]), "N");
            assertEquals(row[0], row[1], dialled(started()));
        }
        // Id 0 starts no call, as 33 does for buyForSelf.
        ussd.buyGift(0, "N");
        assertNull(started());
    }
}
