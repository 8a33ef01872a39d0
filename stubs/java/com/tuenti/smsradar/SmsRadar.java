// Small stand-in for the SmsRadar library (com.tuenti.smsradar) SmsRadar, written for this project.
package com.tuenti.smsradar;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Watches content://sms and reports each new sent (type 2) or inbox (type 1) message to a listener.
 * One radar per process.
 */
public final class SmsRadar {
    private static final Uri SMS_URI = Uri.parse("content://sms");
    private static final int TYPE_INBOX = 1;
    private static final int TYPE_SENT = 2;

    private static SmsListener listener;
    private static ContentObserver observer;
    private static long lastId;

    private SmsRadar() {
    }

    public static synchronized void initializeSmsRadarService(Context context, SmsListener smsListener) {
        final ContentResolver resolver = context.getContentResolver();
        stopSmsRadarService(context);
        listener = smsListener;
        lastId = highestId(resolver);
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                checkNewSms(resolver);
            }
        };
        resolver.registerContentObserver(SMS_URI, true, observer);
    }

    /**
     * Only unregisters the observer and drops the listener, unlike SmsRadar, which stops its
     * service here.
     */
    public static synchronized void stopSmsRadarService(Context context) {
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
        listener = null;
    }

    private static long highestId(ContentResolver resolver) {
        long max = 0;
        Cursor cursor = query(resolver, new String[]{"_id"}, null, null, "_id DESC");
        if (cursor == null) {
            return max;
        }
        try {
            int idColumn = cursor.getColumnIndexOrThrow("_id");
            while (cursor.moveToNext()) {
                max = Math.max(max, cursor.getLong(idColumn));
            }
        } finally {
            cursor.close();
        }
        return max;
    }

    private static synchronized void checkNewSms(ContentResolver resolver) {
        if (listener == null) {
            return;
        }
        Cursor cursor = query(resolver, new String[]{"_id", "type", "address", "body"},
                "_id > ?", new String[]{Long.toString(lastId)}, "_id ASC");
        if (cursor == null) {
            return;
        }
        long seen = lastId;
        try {
            int idColumn = cursor.getColumnIndexOrThrow("_id");
            int typeColumn = cursor.getColumnIndexOrThrow("type");
            int addressColumn = cursor.getColumnIndexOrThrow("address");
            int bodyColumn = cursor.getColumnIndexOrThrow("body");
            while (cursor.moveToNext() && listener != null) {
                long id = cursor.getLong(idColumn);
                if (id <= seen) {
                    continue;
                }
                lastId = Math.max(lastId, id);
                String body = cursor.getString(bodyColumn);
                Sms sms = new Sms(cursor.getString(addressColumn), body != null ? body : "");
                int type = cursor.getInt(typeColumn);
                if (type == TYPE_SENT) {
                    listener.onSmsSent(sms);
                } else if (type == TYPE_INBOX) {
                    listener.onSmsReceived(sms);
                }
            }
        } finally {
            cursor.close();
        }
    }

    private static Cursor query(ContentResolver resolver, String[] projection, String selection,
                                String[] args, String order) {
        try {
            return resolver.query(SMS_URI, projection, selection, args, order);
        } catch (SecurityException e) {
            // no READ_SMS permission; a missing provider gives a null cursor instead
            return null;
        }
    }
}
