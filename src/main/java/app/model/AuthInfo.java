package app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ids a registration gives. toString gives the JSON that AppUtils.parseAuthInfo reads back.
 */
public class AuthInfo {
    public long authId;
    public long authToken;

    @Override
    public String toString() {
        try {
            return new JSONObject().put("auth_id", authId).put("auth_token", authToken).toString();
        } catch (JSONException e) {
            // Returns empty text instead of throwing when the JSON can't be built.
            return "";
        }
    }
}
