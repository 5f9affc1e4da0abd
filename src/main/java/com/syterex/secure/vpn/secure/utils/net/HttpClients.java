/*
 * Sends HTTP GET or POST requests and returns the response body as a UTF-8 string, through one
 * lazily created shared instance. get and postJson both go through request, which opens the
 * connection via openConnection with the caller's map as headers. request moves any query string
 * out of the url into headers and runs either the query or the body through the native encode
 * before sending. The value encode returns is sent as a header and, when nonzero, passed with the
 * response bytes to the native decode before they become a string. The native library is loaded
 * when the class initializes, before either native method can run.
 */
package com.syterex.secure.vpn.secure.utils.net;

import android.accounts.AuthenticatorException;
import android.util.Base64;

import app.ads.error.ApiException;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

public class HttpClients {

    /**
     * Created on the first getInstance call and shared by every caller after that.
     */
    public static HttpClients mInstance;

    /**
     * Used as both the connect and the read timeout of each connection opened after it is set;
     * 12000 ms is 12 seconds.
     */
    public int timeoutMillis = 12000;

    /**
     * The second null check inside the class lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static HttpClients getInstance() {
        if (mInstance == null) {
            synchronized (HttpClients.class) {
                if (mInstance == null) {
                    mInstance = new HttpClients();
                }
            }
        }
        return mInstance;
    }

    /**
     * With no body, request leaves the method at its default and sends only the url's query
     * string, moved into headers.
     */
    public String get(String url, Map<String, String> params) throws Exception {
        return request(url, params, null, null);
    }

    /**
     * A null json is sent as an empty object "{}". Null is returned only if UTF-8 encoding throws.
     */
    public String postJson(String url, Map<String, String> params, JSONObject json) throws Exception {
        if (json == null) {
            json = new JSONObject();
        }
        try {
            return request(url, params, json.toString().getBytes("UTF-8"), "application/json; charset=utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each entry in params becomes a request header. A null map adds no headers. A url that can't
     * be opened is the caller's error.
     */
    public final HttpURLConnection openConnection(String url, Map<String, String> params) throws IOException {
        URLConnection urlConnection = null;
        try {
            urlConnection = (new URL(url)).openConnection();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        // Only HTTPS connections get the verifier; plain HTTP has no hostname check.
        if (urlConnection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) urlConnection).setHostnameVerifier(new HttpClients.NonNullHostnameVerifier());
        }
        // The cast assumes an http or https url; a url of another scheme throws ClassCastException
        // here.
        final HttpURLConnection huc = (HttpURLConnection) urlConnection;

        huc.setReadTimeout(timeoutMillis);
        huc.setConnectTimeout(timeoutMillis);
        if (params != null) {
            for (String key : params.keySet()) {
                huc.setRequestProperty(key, params.get(key));
            }
        }
        return huc;
    }

    /**
     * Adds a null-hostname check in front of the platform's default hostname verification and
     * otherwise gives the same answer.
     */
    public static class NonNullHostnameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return hostname != null
                    && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

    // Reads the whole stream, growing the buffer by up to 1024 bytes at a time. A failed read is
    // the caller's error.
    public final byte[] readStream(InputStream is) throws IOException {
        byte[] buffer = new byte[0];
        int offset = 0;

        while (offset < Integer.MAX_VALUE) {
            int length;
            if (offset >= buffer.length) {
                // Each growth adds the current length plus 1024, so sizes go 0, 1024, 3072, 7168
                // and the buffer about doubles; the min keeps offset + length within
                // Integer.MAX_VALUE.
                length = Math.min(Integer.MAX_VALUE - offset, buffer.length + 1024);
                if (buffer.length < offset + length) {
                    buffer = Arrays.copyOf(buffer, offset + length);
                }
            } else {
                // After a short read the buffer still has room, so the next read fills only the
                // remainder.
                length = buffer.length - offset;
            }

            int read = 0;

            try {
                read = is.read(buffer, offset, length);
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
            // At end of stream the array is trimmed to the bytes actually read, so an empty stream
            // gives a zero-length array.
            if (read < 0) {
                if (buffer.length != offset) {
                    buffer = Arrays.copyOf(buffer, offset);
                }
                break;
            }

            offset += read;
        }
        return buffer;
    }

    /**
     * Implemented in the native library; request sends its result as s-req-time and treats a zero
     * result as a reason to skip decode.
     */
    public final native long encode(byte[] params);

    /**
     * Given the response bytes and the value encode returned; it returns nothing, so request uses
     * the same array afterwards as the decoded data.
     */
    public final native void decode(byte[] params, long pts);

    public final String request(String url, Map<String, String> params, byte[] body, String contentType) throws Exception {
        DataOutputStream writer = null;
        try {
            long pts = 0L;
            // Splits at the first '?' only: "h/p?a=1?b" gives url "h/p" and query "a=1?b". With no
            // '?', urlParams stays null.
            String[] urlSplits = url.split("\\?", 2);
            byte[] urlParams = null;
            if (urlSplits.length == 2) {
                url = urlSplits[0];
                urlParams = urlSplits[1].getBytes();
            }
            HttpURLConnection huc = openConnection(url, params);
            if (body == null) {
                // The query string is sent in headers instead of the url.
                if (urlParams != null) {
                    pts = encode(urlParams);
                    // NO_WRAP keeps the Base64 text on one line, as a header value must be.
                    huc.setRequestProperty("s-req-param", Base64.encodeToString(urlParams, Base64.NO_WRAP));
                    huc.setRequestProperty("s-req-time", String.valueOf(pts));
                    huc.setRequestProperty("s-auth-method", String.valueOf(0xffff));
                }
            } else {
                // With a body, only the body goes through encode; urlParams is not sent.
                pts = encode(body);
                huc.setRequestProperty("s-req-time", String.valueOf(pts));
                huc.setRequestProperty("s-auth-method", String.valueOf(0xffff));

                // These must be set before getOutputStream, which starts the request;
                // HttpURLConnection rejects such changes after that.
                huc.setDoOutput(true);
                huc.setDoInput(true);
                huc.setUseCaches(false);
                huc.setRequestMethod("POST");
                // A null contentType falls back to form encoding; postJson always passes its JSON
                // type.
                huc.setRequestProperty(
                        "Content-Type",
                        contentType == null ? "application/x-www-form-urlencoded" : contentType);
                writer = new DataOutputStream(huc.getOutputStream());
                writer.write(body);
                writer.flush();
                // The body is sent in full: closed here, so no answer, 400 and 401 included,
                // leaves it open.
                writer.close();
            }
            // 400 and 401 throw their own exception types; every failure reaches the caller with
            // the code as its message.
            int code = huc.getResponseCode();
            if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new ApiException(code + "");
            } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new AuthenticatorException(code + "");
            } else if (code != HttpURLConnection.HTTP_OK) {
                IOException error = new IOException(code + "");
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                throw error;
            }
            InputStream is = new BufferedInputStream(huc
                    .getInputStream());

            long pts2 = 0;

            // Only gzip is unwrapped; any other Content-Encoding is read as raw bytes.
            if ("gzip".equalsIgnoreCase(huc.getContentEncoding())) {
                is = new GZIPInputStream(is);
            }
            byte[] bytes = readStream(is);
            // Zero means encode never ran, as for a GET without a query, or returned 0; the bytes
            // are then used as received.
            if (pts != 0) {
                pts2 = pts;
                decode(bytes, pts2);
            }
            String result = new String(bytes, "UTF-8");
            try {
                is.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            return result;
        } catch (IOException e) {
            // On failure the writer is closed and the error goes on to the caller.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            throw e;
        } catch (Exception e) {
            // Failures that are not IOException, such as the AuthenticatorException for 401, are
            // logged with the url and rethrown unchanged.
            new IOException("Request url:" + url + " Exception:\r\n" + e.getLocalizedMessage()).printStackTrace();
            throw e;
        } catch (Throwable e) {
            e.printStackTrace();
            return url;
        }
    }

    static {
        // Runs at class initialization, so a missing library makes the first use of HttpClients
        // fail rather than a later native call.
        System.loadLibrary("channel");
    }

}
