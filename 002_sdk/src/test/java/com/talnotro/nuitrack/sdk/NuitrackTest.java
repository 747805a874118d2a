/*
 * Covers each backend Nuitrack.init can choose and the error code of each failure. It looks only
 * at the callback's entries and the NUITRACK log tag. init passes the backend and then idles the
 * main looper, so a callback posted there has run. Tests that remove the service, ban the caller
 * or empty the disk change the shadows before the call. This module's manifest registers the
 * service, so uninstallService removes it to force the no-service cases.
 */
package com.talnotro.nuitrack.sdk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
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
        public void onInitFailure(int error_code) {
            calls.add("failure " + error_code);
        }
    };

    /**
     * Returns the live list, so the comparison also sees callbacks delivered during the idle.
     */
    private List<String> init(Nuitrack.BackendType backend) {
        Nuitrack.init(app, backend, callback);
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    private void uninstallService() {
        shadowOf(app.getPackageManager()).removeService(new ComponentName(app, NuitrackService.class));
    }

    /**
     * Matches the log line Nuitrack writes on success, which names the backend that was used.
     */
    private boolean startedOn(String backend) {
        return ShadowLog.getLogsForTag("NUITRACK").stream()
                .anyMatch(item -> item.msg.equals("Successful initialization. Backend: " + backend));
    }

    @Test
    public void serviceBackendStartsThroughBoundService() {
        Host.bindService(app);
        assertEquals(asList("success"), init(Nuitrack.BackendType.SERVICE));
    }

    @Test
    public void serviceBackendFailsWithoutService() {
        uninstallService();
        // Nothing to bind gives code 1.
        assertEquals(asList("failure 1"), init(Nuitrack.BackendType.SERVICE));
    }

    @Test
    public void serviceRefusesBannedPackage() {
        Host.bindService(app);
        // Set after binding and before init, so the service sees a caller named Test and refuses
        // it with code 4.
        shadowOf(app.getPackageManager()).setNameForUid(Process.myUid(), "Test");
        assertEquals(asList("failure 4"), init(Nuitrack.BackendType.SERVICE));
    }

    @Test
    public void serviceWithoutItsDataRefusesToStart() {
        // The zeros come before bindService because the service installs its data in onCreate,
        // which runs inside bindService. With no space, init then reports code 2.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 0, 0, 0);
        Host.bindService(app);
        assertEquals(asList("failure 2"), init(Nuitrack.BackendType.SERVICE));
    }

    @Test
    public void embeddedBackendInstallsDataAndStarts() {
        assertEquals(asList("success"), init(Nuitrack.BackendType.EMBEDDED));
        // The embedded start extracts the assets into the files directory itself.
        assertTrue(new File(app.getFilesDir(), "nuitrack/placeholder.txt").isFile());
    }

    @Test
    public void embeddedBackendStopsWhenItsDataCannotBeInstalled() {
        // An earlier, interrupted install left the folder behind.
        new File(app.getFilesDir(), "nuitrack").mkdirs();
        // No free space after the folder exists: the leftover folder must not count as installed
        // data, so init reports code 2.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 0, 0, 0);
        assertEquals(asList("failure 2"), init(Nuitrack.BackendType.EMBEDDED));
    }

    @Test
    public void autoFallsBackToEmbeddedWithoutService() {
        uninstallService();
        // No idle here: with no service, the callback arrives during init itself.
        Nuitrack.init(app, callback);
        assertEquals(asList("success"), calls);
        assertTrue(startedOn("EMBEDDED"));
    }

    @Test
    public void autoUsesServiceWhenInstalled() {
        Host.bindService(app);
        Nuitrack.init(app, callback);
        // The service path needs the main looper idled before its callback arrives.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("success"), calls);
        assertTrue(startedOn("SERVICE"));
    }
}
