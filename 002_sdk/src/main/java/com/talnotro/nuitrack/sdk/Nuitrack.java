/*
 * Starts the tracking engine either through a bound service or embedded in the app, and reports
 * the outcome through a NuitrackCallback. init stores the context and callback in static fields,
 * then runs initService or initEmbedded; for AUTO it tries the service first and falls back to the
 * embedded backend. Both paths meet in prepareNuitrack, which checks the manager and its data
 * folder, loads the native libraries and calls initAndroidApp before onInitSuccess. On the service
 * path that work finishes later in onServiceConnected, so a true result from initService only
 * means that binding started. The INIT_ constants are the codes passed to onInitFailure.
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

	private static final String TAG = "NUITRACK";
	public static final String NuitrackService = "com.talnotro.nuitrack.sdk.NuitrackService";

	public static final int INIT_NUITRACK_SERVICE_OK 				= 0;
	public static final int INIT_NUITRACK_SERVICE_NOT_INSTALLED 	= 1;
	public static final int INIT_NUITRACK_RESOURCES_NOT_INSTALLED 	= 2;
	public static final int INIT_NUITRACK_SERVICE_ERROR 			= 3;
	public static final int INIT_NUITRACK_SERVICE_BAN				= 4;

	/**
	 * Shared with the service connection callback, which runs after init has returned. Each call
	 * to init replaces these fields.
	 */
	private static Context mContext = null;
	private static NuitrackCallback mNuitrackCallback = null;
	/**
	 * Set either from the bound service or to a local NuitrackManager, and cleared by
	 * onServiceDisconnected.
	 */
	private static INuitrackManager nuitrackManager = null;

	public interface NuitrackCallback {

		void onInitSuccess(Context context);
		void onInitFailure(int error_code);
	}

	public static enum BackendType{
		AUTO,
		SERVICE,
		EMBEDDED
	}

	/**
	 * Starts as the requested type. After an AUTO init it holds the backend that was tried last.
	 */
	private static BackendType currentBackendType = BackendType.AUTO;

	public static void init(Context context)
	{
		init(context, BackendType.AUTO, null);
	}

	public static void init(Context context, NuitrackCallback nuitrackCallback)
	{
		init(context, BackendType.AUTO, nuitrackCallback);
	}

	public static void init(Context context, BackendType backendType, NuitrackCallback nuitrackCallback)
	{
		mContext = context;
		mNuitrackCallback = nuitrackCallback;
		currentBackendType = backendType;

		Log.d(TAG, "Initializing requested backend: " + backendType.name());

		boolean successfulInit = false;
		if(backendType == BackendType.SERVICE)
		{
			successfulInit = initService();
		}else if(backendType == BackendType.EMBEDDED)
		{
			successfulInit = initEmbedded();
		}else
		{
			successfulInit = initService();
			if (!successfulInit) {
				successfulInit = initEmbedded();
				// Recorded even when the embedded attempt has also failed.
				currentBackendType = BackendType.EMBEDDED;
			}else{
				// Set as soon as binding starts, before the service has connected.
				currentBackendType = BackendType.SERVICE;
			}
		}

		if(successfulInit)
		{
			Log.d(TAG, "Successful initialization. Backend: " + currentBackendType.name());
		}else
		{
			Log.d(TAG, "Initialization failed");
		}
	}

	private static boolean initService()
	{
		// The intent carries only an action, so the package of the resolved service is set on it
		// below before binding.
		Intent serviceIntent = new Intent(NuitrackService);
		ResolveInfo info = mContext.getPackageManager().resolveService(serviceIntent, 0);
		if (info != null) {
			serviceIntent.setPackage(info.serviceInfo.packageName);
		} else {
			// AUTO goes on to the embedded backend, which reports for itself.
			if (mNuitrackCallback != null && currentBackendType == BackendType.SERVICE) mNuitrackCallback.onInitFailure(INIT_NUITRACK_SERVICE_NOT_INSTALLED);
			return false;
		}

		// BIND_AUTO_CREATE starts the service if it is not running, and the result arrives later
		// in mConnection.
		boolean bindService = mContext.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
		if(!bindService)
		{
			if (mNuitrackCallback != null && currentBackendType == BackendType.SERVICE) mNuitrackCallback.onInitFailure(INIT_NUITRACK_SERVICE_NOT_INSTALLED);
			return false;
		}

		return true;
	}

	private static ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			nuitrackManager = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// asInterface turns the binder into a proxy for the AIDL interface.
			nuitrackManager = INuitrackManager.Stub.asInterface(service);
			prepareNuitrack();
			// The service is unbound right after preparation, while the proxy obtained above stays
			// in the static field.
			mContext.unbindService(mConnection);
		}
	};

	private static boolean initEmbedded()
	{
		// The embedded backend uses a manager in this process, so its calls run synchronously.
		nuitrackManager = new NuitrackManager(mContext, null);

		try {
			// A RemoteException here is reported as a service error, but setup still goes on to
			// asset extraction.
			nuitrackManager.init();
		} catch (RemoteException e) {
			if (mNuitrackCallback != null) mNuitrackCallback.onInitFailure(INIT_NUITRACK_SERVICE_ERROR);
		}

		try
		{
			// Assets go into the parent folder of the data path, and the single entry copied is
			// the asset path that the manager names.
			String outputDir = nuitrackManager.getDataPath() + "/..";
			String [] assets = { nuitrackManager.getAssetsDataPath() };

			AssetExtractor assetExtractor = new AssetExtractor(mContext);
			// A one-element array lets the anonymous callback record a failure, since captured
			// locals must be effectively final.
			final boolean[] installed = { true };
			AssetExtractor.AssetInstallCallback extractorCallback = new AssetExtractor.AssetInstallCallback() {
				String TAG = "AssetInstallCallback";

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
					installed[0] = false;
					Log.d(TAG, "onFailure: " + e.toString());
					e.printStackTrace();

					if (mNuitrackCallback != null) mNuitrackCallback.onInitFailure(INIT_NUITRACK_RESOURCES_NOT_INSTALLED);
				}
			};

			// copyAssets runs synchronously and reports errors only through the callback, so the
			// flag is checked right after it returns.
			assetExtractor.copyAssets(assets, outputDir, extractorCallback);
			if (!installed[0]) return false;
		} catch (Exception e) {
			// Reached by exceptions from the manager calls above, such as a RemoteException from
			// getDataPath.
			Log.d(TAG, "Error on extracting assets: " + e.toString());
			e.printStackTrace();

			if (mNuitrackCallback != null) mNuitrackCallback.onInitFailure(INIT_NUITRACK_RESOURCES_NOT_INSTALLED);
			return false;
		}

		prepareNuitrack();

		useEmbeddedUtils();

		return true;
	}

	private static void prepareNuitrack() {

		try{
			// A false result is reported as INIT_NUITRACK_SERVICE_BAN. On the embedded path, init
			// was already called once in initEmbedded.
			if(!nuitrackManager.init())
			{
				if (mNuitrackCallback != null) mNuitrackCallback.onInitFailure(INIT_NUITRACK_SERVICE_BAN);
				return;
			}

			String dataPath = nuitrackManager.getDataPath();

			File data = new File(dataPath);
			// The data path must be an existing directory before any library is loaded.
			if ( !data.isDirectory() ) {
				if (mNuitrackCallback != null) mNuitrackCallback.onInitFailure(INIT_NUITRACK_RESOURCES_NOT_INSTALLED);
				return;
			}

			String libraryPath = nuitrackManager.getLibraryPath();
			String[] libraryList = nuitrackManager.getLibraryList();

			// A library that fails to load is only logged; the loop goes on and success is still
			// reported afterwards.
			for (String library : libraryList) {
				try {
					System.load(libraryPath + "/" + library);
				} catch (Exception  e) {
					e.printStackTrace();
				} catch (UnsatisfiedLinkError e) {
					e.printStackTrace();
				}
			}

			// The native methods of this class need the libraries above to be loaded first.
			initAndroidApp(mContext);

			Log.d(TAG,"[init] onInitSuccess");
			if (mNuitrackCallback != null) mNuitrackCallback.onInitSuccess(mContext);
		} catch (RemoteException e) {
			if (mNuitrackCallback != null) mNuitrackCallback.onInitFailure(INIT_NUITRACK_SERVICE_ERROR);
		}
	}

	/**
	 * Called only on the embedded path, after prepareNuitrack.
	 */
	private static native void useEmbeddedUtils();

	private static native void initAndroidApp(Context context);

}
