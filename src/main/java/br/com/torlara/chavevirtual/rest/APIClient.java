/*
 * Holds one OkHttp client, configured once in the constructor with a header interceptor, a logging
 * interceptor and timeouts. It builds a Retrofit service on demand that shares that client. The
 * base URL is read from the SERVER_URL preference on each getAPIService call, so App.prefs must
 * already be set by then.
 */
package br.com.torlara.chavevirtual.rest;

import android.content.Context;

import br.com.torlara.chavevirtual.App;
import br.com.torlara.chavevirtual.BuildConfig;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.logging.HttpLoggingInterceptor;

import java.util.concurrent.TimeUnit;

import retrofit.GsonConverterFactory;
import retrofit.Retrofit;
import retrofit.RxJavaCallAdapterFactory;

import timber.log.Timber;

public class APIClient {

    protected final Context context;

    protected APIService apiService;

    protected OkHttpClient okHttpClient;

    /**
     * Forces Content-Type: application/json on every outgoing request and keeps its method and
     * body unchanged; header() replaces any existing value rather than adding a second one.
     */
    protected final Interceptor apiInterceptor = chain -> {
        Request request = chain.request();
        Request.Builder builder = request.newBuilder().header(API.HEADER_CONTENT_TYPE, API.HEADER_CONTENT_TYPE_VALUE)
                .method(request.method(), request.body());
        request = builder.build();
        return chain.proceed(request);
    };

    protected final HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor(message -> Timber.d(message));

    public APIClient(Context context) {
        this.context = context;
        // Request URLs carry the virtual key, so traffic is only logged in debug builds
        httpLoggingInterceptor.setLevel(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        okHttpClient = new OkHttpClient();
        okHttpClient.networkInterceptors().add(apiInterceptor);
        // Added after apiInterceptor, so the request it logs already carries the forced header.
        okHttpClient.networkInterceptors().add(httpLoggingInterceptor);
        okHttpClient.setConnectTimeout(10, TimeUnit.SECONDS);
        okHttpClient.setWriteTimeout(10, TimeUnit.SECONDS);
        okHttpClient.setReadTimeout(30, TimeUnit.SECONDS);
    }

    public APIService getAPIService() {
        final Gson gson = new GsonBuilder().serializeNulls().create();
        final String url = App.prefs.getString("SERVER_URL","").isEmpty() ? API.MOBILE_SEVENTH_API : String.format("%s%s", App.prefs.getString("SERVER_URL",""), API.PATH_API);
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .baseUrl(url)
                .client(okHttpClient)
                .build();
        apiService = retrofit.create(APIService.class);
        return apiService;
    }

}
