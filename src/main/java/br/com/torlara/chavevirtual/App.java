/*
 * On process start, loads the default shared preferences into the static prefs field and starts
 * Firebase Analytics. It then builds the single APIClient, installs the TimberManager log tree and
 * initialises the two date-time libraries. Other code reaches the network through the static
 * getAPIService, which needs onCreate to have run first.
 */
package br.com.torlara.chavevirtual;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import br.com.torlara.chavevirtual.manager.TimberManager;
import br.com.torlara.chavevirtual.rest.APIClient;
import br.com.torlara.chavevirtual.rest.APIService;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jakewharton.threetenabp.AndroidThreeTen;

import net.danlew.android.joda.JodaTimeAndroid;

import timber.log.Timber;

public class App extends MultiDexApplication {

    private static App instance;
    private static APIClient apiClient;
    private static FirebaseAnalytics mFirebaseAnalytics;
    public static SharedPreferences prefs;

    @Override
    public void onCreate() {
        super.onCreate();

        Context context = getApplicationContext();

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        apiClient = new APIClient(context);

        if (instance == null) {
            instance = this;
        }

        Timber.plant(new TimberManager());

        initLibs();
    }

    private void initLibs() {
        AndroidThreeTen.init(this);
        JodaTimeAndroid.init(this);
    }

    /**
     * Delegates to apiClient, which builds a fresh service on every call, so callers pick up a
     * changed SERVER_URL preference without a restart.
     */
    public static APIService getAPIService() {
        return apiClient.getAPIService();
    }

}
