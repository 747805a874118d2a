/*
 * Checks NuitrackManager directly, without binding. init judges the calling package, which
 * Robolectric's package manager reports for this process's uid, and the getters return data only
 * after an init has passed. initAs renames that package between calls, so each init sees a new
 * caller. The stat file in the files directory gains one line per distinct package.
 */
package com.talnotro.nuitrack.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Process;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NuitrackManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built with a null second argument, as NuitrackService builds it. Within a test, every init
     * goes to this one instance, so a later call decides what the getters return.
     */
    private final NuitrackManager manager = new NuitrackManager(app, null);

    private boolean initAs(String packageName) throws RemoteException {
        // Renames the package that owns this process's uid, so the next init sees that name as its
        // caller.
        shadowOf(app.getPackageManager()).setNameForUid(Process.myUid(), packageName);
        return manager.init();
    }

    @Test
    public void answersOnceInitPasses() throws Exception {
        assertTrue(manager.init());

        assertEquals("Version 0.1.0", manager.getVersion());
        assertEquals(new File(app.getFilesDir(), "nuitrack").getPath(), manager.getDataPath());
        assertEquals("nuitrack", manager.getAssetsDataPath());
        assertEquals(24, manager.getLibraryList().length);
        assertEquals("libnuitrack.so", manager.getLibraryList()[3]);
    }

    @Test
    public void refusesBannedPackageInAnyCase() throws Exception {
        // This first init passes, so the nulls below show that a refused init clears what a
        // passing one set; "TeSt" shows that the banned check ignores case.
        assertTrue(manager.init());
        assertFalse(initAs("TeSt"));

        assertNull(manager.getVersion());
        assertNull(manager.getLibraryPath());
        assertNull(manager.getDataPath());
        assertNull(manager.getAssetsDataPath());
        assertNull(manager.getLibraryList());
    }

    @Test
    public void statCountsCallsPerPackageAndBannedOnesApart() throws Exception {
        manager.init();
        manager.init();
        initAs("Test");
        initAs("shared.uid:1000");
        initAs("Shared.Uid:1000");

        // Lines follow first appearance, with the count after the last colon. Two plain inits give
        // ":2". "Test" is filed as test.banned:1. The two names that differ only by case merge
        // into shared.uid:1000:2.
        assertArrayEquals(new String[] { app.getPackageName() + ":2", "test.banned:1", "shared.uid:1000:2" },
                Files.readAllLines(new File(app.getFilesDir(), "stat").toPath()).toArray());
    }
}
