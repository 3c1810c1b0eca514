/*
 * Sets up process-wide services at startup: MultiDex is installed first, then onCreate stores the
 * static instance, makes Conscrypt the preferred security provider, and initializes the API
 * client, database, source manager and local proxy in that order.
 */
package com.cybetix.immovie.legacy;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.cybetix.immovie.legacy.core.LocalProxyServer;
import com.cybetix.immovie.legacy.db.DbHelper;
import com.cybetix.immovie.legacy.net.ApiClient;
import com.cybetix.immovie.legacy.source.SourceManager;

import java.security.Security;

import org.conscrypt.Conscrypt;

public class App extends Application {

    private static final String TAG = "App";
    private static App sInstance;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This runs in attachBaseContext, before onCreate, so classes in secondary dex files can
        // load.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line runs.
        sInstance = this;
        initSecurity();
        ApiClient.init(this);
        DbHelper.init(this);
        SourceManager.getInstance().init(this);
        
        // Start the local proxy server
        LocalProxyServer.getInstance().start();
    }

    private void initSecurity() {
        try {
            // Position 1 puts Conscrypt ahead of every other provider. A failure is only logged,
            // so startup continues with the default providers.
            Security.insertProviderAt(Conscrypt.newProvider(), 1);
            Log.i(TAG, "Conscrypt security provider inserted successfully.");
        } catch (Throwable e) {
            Log.e(TAG, "Failed to insert Conscrypt security provider", e);
        }
    }

    public static App getInstance() { return sInstance; }
}
