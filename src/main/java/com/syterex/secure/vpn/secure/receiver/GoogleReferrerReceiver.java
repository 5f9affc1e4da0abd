/*
 * Receives a broadcast carrying a referrer extra. When the parsed referrer has all three keys,
 * utm_source, source and uid, it rebroadcasts the raw string under an action named after
 * SignalReceiver's class. Any parse or send exception is printed and dropped.
 */
package com.syterex.secure.vpn.secure.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.ads.FileUtils;

import java.util.Map;

/**
 * Referrer Receiver
 */
public class GoogleReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            final String referrer = intent.getStringExtra("referrer");
            final Map<String, String> params = FileUtils.parseReferrer(referrer);
            if (params != null
                    && params.containsKey("utm_source")
                    && params.containsKey("source")
                    && params.containsKey("uid")
            ) {
                //Pass the referrer to other receiver
                Intent refIntent = new Intent(SignalReceiver.class.getName());
                refIntent.putExtra("referrer", referrer);
                context.sendBroadcast(refIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
