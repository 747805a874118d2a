/*
 * Runs AssetExtractor on the app's packaged assets, using the free space Host.device registers,
 * and records every percent and the outcome through one callback. Both copy methods write into the
 * files directory, and tests check for exactly one outcome and for nuitrack/placeholder.txt. An
 * existing file is left alone, and a bare folder is filled in. With zero free space the copy fails
 * before the folder is made.
 */
package com.talnotro.nuitrack.sdk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AssetExtractorTest {
    private final Application app = Host.device();
    private final String outDir = app.getFilesDir().getPath();
    private final File placeholder = new File(outDir, "nuitrack/placeholder.txt");
    private final List<Integer> percents = new ArrayList<>();
    private final List<String> results = new ArrayList<>();
    /**
     * Keeps progress percents in order and each outcome as one entry, so a test can assert that
     * exactly one outcome was reported.
     */
    private final AssetExtractor.AssetInstallCallback callback = new AssetExtractor.AssetInstallCallback() {
        @Override
        public void onProgress(String message, int percent) {
            percents.add(percent);
        }

        @Override
        public void onSuccess(String message) {
            results.add("success");
        }

        @Override
        public void onFailure(Exception e) {
            results.add("failure");
        }
    };

    @Test
    public void copyAllAssetsCopiesEveryAssetWithProgress() throws Exception {
        // Robolectric lists the root's nested paths where Android lists its folders, which the copy
        // makes; make them here.
        for (String asset : app.getAssets().list("")) new File(outDir, asset).getParentFile().mkdirs();

        new AssetExtractor(app).copyAllAssets(outDir, callback);

        assertEquals(asList("success"), results);
        // Progress must pass through 99 and end on 100.
        assertTrue(percents.contains(99));
        assertEquals(100, (int) percents.get(percents.size() - 1));
        // The copy must match the source asset under ../stubs/assets, read relative to the working
        // directory.
        assertEquals(Files.readAllLines(new File("../stubs/assets/nuitrack/placeholder.txt").toPath()),
                Files.readAllLines(placeholder.toPath()));
    }

    @Test
    public void installedAssetIsNotCopiedAgain() throws Exception {
        placeholder.getParentFile().mkdirs();
        // This content differs from the asset, so finding it unchanged proves the file was
        // skipped.
        Files.write(placeholder.toPath(), "installed before".getBytes());

        new AssetExtractor(app).copyAssets(new String[] { "nuitrack" }, outDir, callback);

        assertEquals(asList("success"), results);
        assertEquals(asList("installed before"), Files.readAllLines(placeholder.toPath()));
    }

    @Test
    public void folderLeftByAnInterruptedCopyIsCompleted() {
        // Only the folder exists, with no file inside, and the copy must not treat it as a
        // finished install.
        placeholder.getParentFile().mkdirs();

        new AssetExtractor(app).copyAssets(new String[] { "nuitrack" }, outDir, callback);

        assertEquals(asList("success"), results);
        assertTrue(placeholder.isFile());
    }

    @Test
    public void tooLittleFreeSpaceFailsAndCopiesNothing() {
        // Zero blocks replace the 1000 that Host.device registered, for this test only.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 0, 0, 0);

        new AssetExtractor(app).copyAssets(new String[] { "nuitrack" }, outDir, callback);

        assertEquals(asList("failure"), results);
        // The failure must come before the nuitrack folder is created.
        assertFalse(new File(outDir, "nuitrack").exists());
    }
}
