/*
 * Cancels the app's status notification when the system revokes VPN permission, then passes the
 * revoke to the base service.
 */
package com.syterex.secure.vpn.secure.service;

import com.signallab.lib.SignalService;

import app.stats.NotificationHelper;

public class SecureService extends SignalService {
    @Override
    public void onRevoke() {
        if (NotificationHelper.getInstance() != null) {
            NotificationHelper.getInstance().cancelNotification(null);
        }
        super.onRevoke();
    }
}
