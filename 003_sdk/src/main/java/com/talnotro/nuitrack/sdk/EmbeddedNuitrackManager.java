/*
 * Serves the Nuitrack manager calls in-process rather than through a bound service. It reports a
 * fixed version string, a path under the app's native library directory, a data directory in app
 * storage, the asset folder name and the library list taken from ManagerInfo. Every getter logs
 * its call and returns null while enabled is false; the constructor sets enabled to true.
 */
package com.talnotro.nuitrack.sdk;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

public class EmbeddedNuitrackManager extends INuitrackManager.Stub {
    private static final String TAG = "_" + EmbeddedNuitrackManager.class.getSimpleName() + "_";
    private Context appContext;
    private ManagerInfo managerInfo;
    private boolean enabled = false;
    private static final String LibraryPath = "";
    /**
     * Serves as both the asset folder name and the last segment of getDataPath, so the extracted
     * asset folder and the data directory share one name.
     */
    private static final String DataPath = "nuitrack";
    private static final String Version = "Version 0.1.0";

    public EmbeddedNuitrackManager(Context context) {
        appContext = context;
        managerInfo = new ManagerInfo();
        enabled = true;
    }

    @Override
    public boolean init() {
        Log.d(TAG, "Init");
        return enabled;
    }

    @Override
    public String getVersion() {
        Log.d(TAG, "getVersion");
        if (!enabled) return null;
        return Version;
    }

    @Override
    public String getLibraryPath() {
        Log.d(TAG, "getLibraryPath");
        if (!enabled) return null;
        return appContext.getApplicationInfo().nativeLibraryDir + LibraryPath;
    }

    @Override
    public String getDataPath() {
        Log.d(TAG, "getDataPath");
        if (!enabled) return null;

        String extDir = "";
        String state = Environment.getExternalStorageState();
        // App-specific external storage is used when it is mounted, and internal app files
        // otherwise; for example, mounted storage gives the external files directory plus
        // "/nuitrack".
        if (Environment.MEDIA_MOUNTED.equals(state))
            extDir = appContext.getExternalFilesDir(null).getAbsolutePath();
        else
            extDir = appContext.getFilesDir().getAbsolutePath();

        return extDir + "/" + DataPath;
    }

    @Override
    public String getAssetsDataPath() {
        Log.d(TAG, "getAssetsDataPath");
        if (!enabled) return null;
        return DataPath;
    }

    @Override
    public String[] getLibraryList() {
        Log.d(TAG, "getLibraryList");
        if (!enabled) return null;
        return managerInfo.getLibraryList();
    }

}
