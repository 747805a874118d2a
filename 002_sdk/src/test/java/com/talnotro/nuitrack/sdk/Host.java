package com.talnotro.nuitrack.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/** Does the part that Android and the installer do for the app under Robolectric, and no more. */
public final class Host {
    private Host() {
    }

    /** The app, its native libraries installed from the engine stand-in, with free space on the device. */
    public static Application device() {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = new File("target/stubs").getAbsolutePath();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        return app;
    }

    /** Binding NuitrackService hands the client what the service's onBind gives. */
    public static void bindService(Application app) {
        Intent intent = new Intent(Nuitrack.NuitrackService).setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, NuitrackService.class), Robolectric.setupService(NuitrackService.class).onBind(intent));
    }
}
