/*
 * On creation it runs one NuitrackManager init for its own package. If that passes, it copies the
 * asset folder named by getAssetsDataPath into the parent of getDataPath and logs progress and the
 * outcome. Every bind then returns a new manager as the binder.
 */
package com.talnotro.nuitrack.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

/**
 * Serves NuitrackManager to the clients that bind it by the intent action Nuitrack.NuitrackService.
 * Its own engine data must be installed before a client can start, so it installs it when created.
 */
public class NuitrackService extends Service {
    private static final String TAG = "NuitrackService";

    @Override
    public void onCreate() {
        super.onCreate();

        NuitrackManager manager = new NuitrackManager(this, null);
        try {
            // A refused init leaves the getters returning null, so return before building paths
            // from them.
            if (!manager.init()) return;

            String[] assets = { manager.getAssetsDataPath() };
            // Copying into the data path's parent makes the folder land back on the data path:
            // filesDir/nuitrack/.. plus asset nuitrack gives filesDir/nuitrack.
            new AssetExtractor(this).copyAssets(assets, manager.getDataPath() + "/..", new AssetExtractor.AssetInstallCallback() {
                @Override
                public void onProgress(String message, int percent) {
                    Log.d(TAG, "onProgress: " + message + " " + percent + "% ");
                }

                @Override
                public void onSuccess(String message) {
                    Log.d(TAG, "onSuccess: " + message);
                }

                @Override
                public void onFailure(Exception e) {
                    Log.e(TAG, "onFailure: " + e.toString());
                }
            });
        } catch (RemoteException e) {
            Log.e(TAG, "Error on installing the data: " + e.toString());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new manager, separate from the one used in onCreate; the manager itself
        // is the IBinder handed to the client.
        return new NuitrackManager(this, null);
    }
}
