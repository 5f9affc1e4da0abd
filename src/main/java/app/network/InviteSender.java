/*
 * Posts an invite record with the inviter id, action and source to the invite endpoint on a
 * background thread. If the response is non-empty JSON, the file at the referrer path is deleted.
 * A static running flag allows one send at a time.
 */
package app.network;

import android.content.Context;
import android.text.TextUtils;

import com.syterex.secure.vpn.secure.utils.net.HttpClients;

import app.ads.NetUtils;
import app.cache.ServerPool;
import app.model.InviteResult;
import app.stats.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管理邀请码的发送
 */

public class InviteSender extends Thread {

    public Context context;
    public long inviterId;
    public String action;
    public String source;

    public InviteSender(Context context, long inviterId, String action, String source) {
        this.context = context;
        this.inviterId = inviterId;
        this.action = action;
        this.source = source;
    }

    @Override
    public void run() {
        try {
            JSONObject submitJson = new JSONObject();
            submitJson.put("inviter", inviterId);
            submitJson.put("action", action);
            submitJson.put("source", source);

            InviteResult result = null;
            String response = HttpClients.getInstance().postJson(
                    ServerPool.buildUrl(ServerPool.ApiEndpoint.Invite),
                    AppUtils.buildAuthHeaders(context),
                    submitJson);
            if (!TextUtils.isEmpty(response)) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // optInt yields 0 when invite_id is absent, and that still counts as a result.
                    // Only an empty or non-JSON response keeps the referrer file.
                    int inviteId = jsonObject.optInt("invite_id");

                    result = new InviteResult();
                    result.inviteId = inviteId;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (result != null) {
                final String filePath = AppUtils.getFilePath(context, "referrer");
                NetUtils.deleteRecursively(filePath);
            }
        } catch (Exception e) {
            // Network and JSON errors are logged and keep the referrer file; running is cleared
            // either way.
            e.printStackTrace();
        }
        running = false;
    }

    public static volatile boolean running = false;

    @Override
    public synchronized void start() {
        // Calls made while a send is running return without starting the thread.
        if (running) {
            return;
        }
        running = true;
        super.start();
    }
}
