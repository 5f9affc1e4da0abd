/*
 * Builds the Retrofit client for the app list API, with a Gson converter and an OkHttp interceptor
 * that buffers each response body in full before Retrofit reads it. Every getClient call creates a
 * new OkHttpClient and Retrofit.
 */
package com.syterex.secure.vpn.secure.MoreApp;

import com.google.gson.Gson;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import java.io.IOException;
import java.nio.charset.Charset;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    /**
     * Retrofit requires the base URL to end with a slash; the relative path in Api is resolved
     * against it.
     */
    public static String AppListUrl = "https://203.0.113.10/";

    public static Retrofit getClient() {



        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        Interceptor interceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                Response response = chain.proceed(request);
                // The returned string is discarded; only the buffering matters here.
                getResponseString(response);
                return response;
            }
        };


        httpClient.addInterceptor(interceptor);


        OkHttpClient client = httpClient.build();


        Gson gson = new Gson();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppListUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
                .build();
        return retrofit;


    }

    public static String getResponseString(Response response) {
        ResponseBody responseBody = response.body();
        BufferedSource source = responseBody.source();
        try {
            // Asking for Long.MAX_VALUE bytes loads the whole body into the source buffer; a read
            // failure is only printed.
            source.request(Long.MAX_VALUE);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Buffer buffer = source.buffer();
        Charset charset = Charset.forName("UTF-8");
        MediaType contentType = responseBody.contentType();
        if (contentType != null) {
            charset = contentType.charset(Charset.forName("UTF-8"));
        }
        String responseString = " ";
        if (charset != null) {
            // Reading a clone leaves the original buffer untouched, so the Gson converter can
            // still read the body; charset(default) falls back to UTF-8 when the content type
            // names none.
            return buffer.clone().readString(charset);
        }
        return responseString;
    }

}
