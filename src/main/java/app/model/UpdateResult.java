package app.model;

import com.google.gson.Gson;

/**
 * The newest version the server offers. toString gives the JSON that JsonParser reads back.
 */
public class UpdateResult {
    public int versionCode;
    public String versionName;
    public String url;
    public String desc;

    @Override
    public String toString() {
        // Gson leaves null fields out of this JSON.
        return new Gson().toJson(this);
    }
}
