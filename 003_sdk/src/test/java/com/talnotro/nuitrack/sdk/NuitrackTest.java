/*
 * Checks Nuitrack.init with a boolean backend choice, in a module whose manifest lacks
 * NuitrackService: true starts embedded, false goes through the service. The service case
 * registers the component and its intent filter in the package manager before Host.bindService,
 * then idles the main looper for the callback. The embedded cases read the callback list right
 * after init, with no idle.
 */
package com.talnotro.nuitrack.sdk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NuitrackTest {
    private final Application app = Host.device();
    private final List<String> calls = new ArrayList<>();
    private final Nuitrack.NuitrackCallback callback = new Nuitrack.NuitrackCallback() {
        @Override
        public void onInitSuccess(Context context) {
            calls.add("success");
        }

        @Override
        public void onInitFailure(int code) {
            calls.add("failure " + code);
        }
    };

    @Test
    public void embeddedStartsThroughEmbeddedNuitrackManager() {
        // The embedded start installs the assets itself, so placeholder.txt exists afterwards and
        // the callback has already run.
        Nuitrack.init(app, true, callback);

        assertEquals(asList("success"), calls);
        assertTrue(new File(app.getFilesDir(), "nuitrack/placeholder.txt").isFile());
    }

    @Test
    public void embeddedStopsWhenItsDataCannotBeInstalled() {
        // An earlier, interrupted install left the folder behind.
        new File(app.getFilesDir(), "nuitrack").mkdirs();
        // No space after the leftover folder exists: init must attempt the install again and
        // report code 2.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 0, 0, 0);

        Nuitrack.init(app, true, callback);

        assertEquals(asList("failure 2"), calls);
    }

    @Test
    public void serviceStartsThroughNuitrackService() {
        // 002_sdk's manifest registers the service; this app's doesn't.
        ComponentName service = new ComponentName(app, NuitrackService.class);
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        // Both the component and an intent filter for the Nuitrack.NuitrackService action are
        // registered, so an intent with that action resolves to this component.
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service, new IntentFilter(Nuitrack.NuitrackService));
        Host.bindService(app);

        Nuitrack.init(app, false, callback);
        // The service path delivers its callback through the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(asList("success"), calls);
    }
}
