// Small stand-in for the SmsRadar library (com.tuenti.smsradar) Sms, written for this project.
package com.tuenti.smsradar;

/** One SMS seen by SmsRadar: the other party's address and the message text. */
public class Sms {
    private final String address;
    private final String msg;

    public Sms(String address, String msg) {
        this.address = address;
        this.msg = msg;
    }

    public String getAddress() {
        return address;
    }

    public String getMsg() {
        return msg;
    }
}
