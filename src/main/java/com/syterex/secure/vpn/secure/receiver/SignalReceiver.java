/*
 * Stores incoming referrer strings in a file named "referrer". trackReferrer is a separate static
 * entry point: it parses a referrer and, when auth info exists, starts an InviteSender with the
 * uid, utm_source and source values.
 */
package com.syterex.secure.vpn.secure.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.stats.AppInfoHelper;
import app.stats.AppUtils;
import app.network.InviteSender;
import app.ads.FileUtils;

import java.util.Map;

/**
 * Referrer Receiver
 */
public class SignalReceiver extends BroadcastReceiver {

    public static void trackReferrer(Context context, String referrer) {
        final Map<String, String> params = FileUtils.parseReferrer(referrer);
        // Nothing is sent until the user has auth info, so calling this earlier has no effect.
        if (params != null && AppInfoHelper.getAuthInfo(context) != null) {
            try {
                // Long.parseLong throws for a missing or non-numeric uid. The catch below turns
                // that into a printed stack trace, and no sender is started.
                InviteSender inviteSender = new InviteSender(
                        context,
                        Long.parseLong(params.get("uid")),
                        params.get("utm_source"),
                        params.get("source"));
                inviteSender.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            final String referrer = intent.getStringExtra("referrer");
            // The referrer is written to the file as-is, so each broadcast overwrites the previous
            // value.
            FileUtils.writeFile(AppUtils.getFilePath(context, "referrer"), referrer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
