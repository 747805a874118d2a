/*
 * Binder service that gives clients the paths and library names needed to load the native runtime.
 * A client must call init() first. It looks up the calling package by uid and records the attempt
 * in Statistics. It sets enabled only if the package passes the ban list and then the version
 * check. Every other getter returns null while enabled is false. Each init() call overwrites the
 * single enabled flag, which later getter calls read.
 */
package com.talnotro.nuitrack.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Binder;
import android.os.Environment;
import android.os.RemoteException;
import android.util.Log;

public class NuitrackManager extends INuitrackManager.Stub{
    private static final String TAG = "_NuitrackManager_";
    private static final String LibraryPath = "";
    private static final String Version = "Version 0.1.0";

    public static final String DataPath = "nuitrack";

    private Context appContext;
    private ManagerInfoBase managerInfo = null;
    private boolean enabled = false;

    public NuitrackManager(Context ctx, ManagerInfoBase managerInfo) {
        super();
        appContext = ctx;
        // A null argument falls back to DefaultManagerInfo, so managerInfo is set after
        // construction either way.
        if (managerInfo == null)
            this.managerInfo = new DefaultManagerInfo();
        else
            this.managerInfo = managerInfo;
    }

    private boolean check(){
        if (managerInfo == null) {
            Log.e(TAG, "ManagerInfo == null");
            return true;
        }
        Log.d(TAG, "Check Updates");
        return managerInfo.checkVersion(appContext);
    }

    @SuppressLint("DefaultLocale")
    public boolean init() throws RemoteException {
        // Uses the binder caller's uid, so this is the client's package name, not this service's.
        String package_name = appContext.getPackageManager().getNameForUid(Binder.getCallingUid());
        enabled = BanList.check(package_name);
        Statistics stat = new Statistics(appContext);
        stat.add(package_name, enabled);

        // The version check runs only for packages the ban list allowed.
        if (enabled)
            enabled = check();
        return enabled;
    }

    public String getVersion() throws RemoteException {
        if (!enabled) return null;

        return Version;
    }

    public String getLibraryPath() throws RemoteException {
        if (!enabled) return null;

        return appContext.getApplicationInfo().nativeLibraryDir  + LibraryPath;
    }

    public String getDataPath() throws RemoteException {
        if (!enabled) return null;

        String ext = "";
        String state = Environment.getExternalStorageState();
        // Uses the external files directory when storage is mounted, otherwise internal storage,
        // and appends "/nuitrack" to either.
        if (Environment.MEDIA_MOUNTED.equals(state))
            ext = appContext.getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
        else
            ext = appContext.getApplicationContext().getFilesDir().getAbsolutePath();
        return ext + "/" + DataPath;
    }

    public String getAssetsDataPath() throws RemoteException{
        if (!enabled) return null;

        // Returns only the bare folder name, not a full path as getDataPath() does.
        return DataPath;
    }

    public String[] getLibraryList() throws RemoteException {
        if (!enabled) return null;

        if (managerInfo == null) {
            Log.e(TAG, "managerInfo == null");
            return null;
        }
        return managerInfo.getLibraryList();
    }
}
