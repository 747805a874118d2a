/*
 * Starts Nuitrack for an app and reports the outcome through a NuitrackCallback. init stores the
 * context and callback in static fields and then takes one of two paths. The embedded path builds
 * an EmbeddedNuitrackManager, extracts the bundled assets and prepares in-process; the service
 * path binds to an installed service whose binder proxy becomes the manager. Both paths end in
 * prepareNuitrack, which checks the manager's init flag and data directory, loads the listed
 * native libraries and calls the native initAndroidApp before reporting success. All state is
 * static, so a second init call replaces the context, callback and manager of the first.
 */
package com.talnotro.nuitrack.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;

public class Nuitrack {
    public static final int INIT_NUITRACK_SERVICE_OK = 0;
    public static final int INIT_NUITRACK_SERVICE_NOT_INSTALLED = 1;
    public static final int INIT_NUITRACK_RESOURCES_NOT_INSTALLED = 2;
    public static final int INIT_NUITRACK_SERVICE_ERROR = 3;
    public static final int INIT_NUITRACK_SERVICE_BAN = 4;

    public static final String NuitrackService = "com.talnotro.nuitrack.sdk.NuitrackService";

    private static final String TAG = "NUITRACK";
    private static Context mContext = null;
    private static NuitrackCallback mNuitrackCallback = null;
    /**
     * Set by the embedded path or by onServiceConnected and cleared on disconnect; prepareNuitrack
     * reads it.
     */
    private static INuitrackManager nuitrackManager = null;
    private static boolean embeddedNuitrack;

    public interface NuitrackCallback {
        void onInitSuccess(Context context);
        void onInitFailure(int code);
    }

    public static void init(Context context, boolean embedded, NuitrackCallback nuitrackCallback) {
        mContext = context;
        mNuitrackCallback = nuitrackCallback;
        embeddedNuitrack = embedded;
        if (embeddedNuitrack) {
            useNuitrackEmbedded();
        } else {
            useNuitrackService();
        }
    }

    private static void useNuitrackEmbedded() {
        nuitrackManager = new EmbeddedNuitrackManager(mContext);
        // Stops here when extraction failed; the callback has already received
        // INIT_NUITRACK_RESOURCES_NOT_INSTALLED.
        if (!extractNuitrackAssets()) return;

        prepareNuitrack();
        // Called only on the embedded path, after prepareNuitrack has returned.
        useEmbeddedUtils();
    }

    private static boolean extractNuitrackAssets() {
        try {
            // Parent of the data directory. The asset copied is named by getAssetsDataPath, which
            // in the embedded manager matches the data directory's last segment: for example,
            // ".../files/nuitrack/.." with the asset "nuitrack".
            String outputDir = nuitrackManager.getDataPath() + "/..";
            String[] assets = new String[] {
                nuitrackManager.getAssetsDataPath()
            };
            AssetExtractor assetExtractor = new AssetExtractor(mContext);
            // A one-element array lets the anonymous callback clear the flag. It is read right
            // after copyAssets returns, so only failures reported before then change the result.
            final boolean[] installed = { true };
            AssetExtractor.AssetInstallCallback extractorCallback = new AssetExtractor.AssetInstallCallback() {
                String TAG = "AssetInstallCallback";
                @Override
                public void onProgress(String name, int percent) {
                    Log.d(TAG, "onProgress: " + name + " " + percent + "% ");
                }

                @Override
                public void onSuccess(String message) {
                    Log.d(TAG, "onSuccess: " + message);
                }

                @Override
                public void onFailure(Exception ex) {
                    installed[0] = false;
                    Log.d(TAG, "onFailure: " + ex.toString());
                    ex.printStackTrace();
                    if ( mNuitrackCallback != null )
                        mNuitrackCallback.onInitFailure(INIT_NUITRACK_RESOURCES_NOT_INSTALLED);
                }
            };
            assetExtractor.copyAssets(assets, outputDir, extractorCallback);
            return installed[0];
        } catch (Exception ex) {
            Log.d(TAG, "Error on extracting assets: " + ex.toString());
            ex.printStackTrace();
            // Exceptions from the path lookups or extraction end with the same failure code as a
            // callback failure.
            if ( mNuitrackCallback != null )
                mNuitrackCallback.onInitFailure(INIT_NUITRACK_RESOURCES_NOT_INSTALLED);
            return false;
        }
    }

    private static void useNuitrackService() {
        Intent nuitrackIntent = new Intent(NuitrackService);
        // Looks up a service for the action string; null means no installed package handles it.
        ResolveInfo resolveInfo = mContext.getPackageManager().resolveService(nuitrackIntent, 0);
        if (resolveInfo == null) {
            if ( mNuitrackCallback != null )
                mNuitrackCallback.onInitFailure(INIT_NUITRACK_SERVICE_NOT_INSTALLED);
            return;
        }
        // Android rejects implicit service intents in bindService, so the resolved package is set
        // first.
        nuitrackIntent.setPackage(resolveInfo.serviceInfo.packageName);
        // A false return is reported with the same not-installed code as a failed lookup.
        if ( !mContext.bindService(nuitrackIntent, mConnection, Context.BIND_AUTO_CREATE) ) {
            if ( mNuitrackCallback != null )
                mNuitrackCallback.onInitFailure(INIT_NUITRACK_SERVICE_NOT_INSTALLED);
            return;
        }
    }

    private static ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            nuitrackManager = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            nuitrackManager = INuitrackManager.Stub.asInterface(service);
            // All manager calls happen inside prepareNuitrack, so the connection is dropped as
            // soon as it returns.
            prepareNuitrack();

            mContext.unbindService(mConnection);
        }
    };

    private static void prepareNuitrack() {
        try {
            if (!nuitrackManager.init()) {
                // This app has been banned
                if ( mNuitrackCallback != null )
                    mNuitrackCallback.onInitFailure(INIT_NUITRACK_SERVICE_BAN);
                return;
            }

            String dataPath = nuitrackManager.getDataPath();
            File dataDirectory = new File(dataPath);
            // A plain file at that path fails this check too, because a directory is required.
            if ( !dataDirectory.isDirectory()) {
                // Nuitrack resources haven't been installed
                if ( mNuitrackCallback != null )
                    mNuitrackCallback.onInitFailure(INIT_NUITRACK_RESOURCES_NOT_INSTALLED);
                return;
            }

            String libraryPath = nuitrackManager.getLibraryPath();
            String[] libraryList = nuitrackManager.getLibraryList();

            // Each library is loaded on its own and failures are only logged, so one missing
            // library neither stops the others nor prevents the success callback.
            for (String library : libraryList) {
                try {
                    System.load(libraryPath + "/" + library);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } catch (UnsatisfiedLinkError ex) {
                    ex.printStackTrace();
                }
            }

            // As a native method, it resolves only once a loaded library provides it, which is why
            // it comes after the loop.
            initAndroidApp(mContext);

            if ( mNuitrackCallback != null )
                mNuitrackCallback.onInitSuccess(mContext);
        } catch (RemoteException e) {
            if ( mNuitrackCallback != null )
                mNuitrackCallback.onInitFailure(INIT_NUITRACK_SERVICE_ERROR);
        }
    }

    private static native void initAndroidApp(Context cntx);
    private static native void useEmbeddedUtils();
}
