// Small stand-in for the SmsRadar library (com.tuenti.smsradar) SmsListener, written for this project.
package com.tuenti.smsradar;

public interface SmsListener {
    void onSmsSent(Sms sms);

    void onSmsReceived(Sms sms);
}
