// Stand-in for Firebase Remote Config: fetch() really downloads the values over HTTP from the
// local stub server (GET http://127.0.0.1:18080/remote-config/, a JSON object of string
// values), activate() makes the fetched values the active ones, getString() reads them.
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    private static FirebaseRemoteConfig instance;

    private final Object lock = new Object();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    private Map<String, String> fetched;
    private Map<String, String> active = Collections.emptyMap();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** Stores the settings; the interval is kept but fetch() always goes to the server. */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        synchronized (lock) {
            this.settings = settings;
        }
        Task<Void> task = new Task<>();
        task.setResult(null);
        return task;
    }

    public Task<Void> fetch() {
        final Task<Void> task = new Task<>();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> values = download();
                    synchronized (lock) {
                        fetched = values;
                    }
                    task.setResult(null);
                } catch (Exception e) {
                    Log.w(TAG, "fetch failed", e);
                    // The task fails with the plain exception from download(), not one of the real
                    // SDK's Remote Config exception types.
                    task.setException(e);
                }
            }
        }, "remote-config-fetch");
        thread.setDaemon(true);
        thread.start();
        return task;
    }

    /** Makes the last fetched values active; the result is true when the active values changed. */
    public Task<Boolean> activate() {
        boolean changed = false;
        synchronized (lock) {
            if (fetched != null && !fetched.equals(active)) {
                active = fetched;
                changed = true;
            }
        }
        Task<Boolean> task = new Task<>();
        task.setResult(changed);
        return task;
    }

    public String getString(String key) {
        synchronized (lock) {
            String value = active.get(key);
            return value != null ? value : "";
        }
    }

    private static Map<String, String> download() throws IOException {
        URL url = new URL("http://127.0.0.1:18080/remote-config/");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("GET");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Remote config fetch answered HTTP " + code);
            }
            String body;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                body = new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
            try {
                JSONObject json = new JSONObject(body);
                Map<String, String> values = new HashMap<>();
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    values.put(key, String.valueOf(json.get(key)));
                }
                return Collections.unmodifiableMap(values);
            } catch (Exception e) {
                throw new IOException("Remote config answer is not a JSON object", e);
            }
        } finally {
            connection.disconnect();
        }
    }
}
