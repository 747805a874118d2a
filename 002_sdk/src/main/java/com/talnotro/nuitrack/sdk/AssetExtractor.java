/*
 * Copies the app's bundled assets into a directory on disk and reports through an
 * AssetInstallCallback. copyAssets first runs prepareToCopy, which resets the byte counters, adds
 * up the asset sizes and fails if that sum is larger than the free external storage. It then calls
 * copyFile for each top-level entry that isAssetInstalled does not find complete. copyFile walks
 * asset folders depth first and adds every copied byte to the shared counter that drives the
 * progress percentages. Any failure ends in one onFailure call and no onSuccess, while a run
 * without errors sends progress 100 and then onSuccess.
 */
package com.talnotro.nuitrack.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetExtractor {
    private AssetManager _assetManager;

    /**
     * Sum of the sizes found by prepareToCopy and the divisor for the percentage computed in
     * copyFile.
     */
    private long _extractInfo_totalBytes = 0;
    /**
     * Bytes written so far in the current run, reset to zero by prepareToCopy.
     */
    private long _extractInfo_currentBytes = 0;

    public interface AssetInstallCallback
    {
        void onProgress(String message, int percent);
        void onSuccess(String message);
        void onFailure(Exception e);
    }

    public AssetExtractor(Context context) {
        _assetManager = context.getAssets();
    }

    public void copyAllAssets(String outDir, AssetInstallCallback callback )
    {
        String[] files = null;
        try {
            // An empty path lists the root of the assets.
            files = _assetManager.list("");
            callback.onProgress("Get all assets", 0);
        } catch (Exception e) {
            callback.onFailure(e);
            return;
        }

        copyAssets(files, outDir, callback);
    }

    public void copyAssets(String[] files, String outDir, AssetInstallCallback callback) {
        try {
            prepareToCopy(files, callback);
            for (String fileName : files) {
                // An entry already present on disk is skipped whole, but its bytes are still part
                // of the total computed by prepareToCopy.
                if (!isAssetInstalled(fileName, outDir))
                    copyFile(outDir, "", fileName, callback);
            }

            // Only here does progress reach 100, because copyFile caps its own reports at 99.
            callback.onProgress("Installation completed", 100);
        } catch (Exception e) {
            callback.onFailure(e);
            return;
        }

        callback.onSuccess("Extraction done.");
    }

    private boolean isAssetInstalled(String assetFileName, String outDir) throws IOException {
        String installDirExternal = outDir + "/" + assetFileName;
        File fileHandler = new File(installDirExternal);

        // A folder is installed only when each of its files is
        for (String file : this._assetManager.list(assetFileName)) {
            if (!isAssetInstalled(assetFileName + "/" + file, outDir))
                return false;
        }
        return fileHandler.exists();
    }

    private void prepareToCopy(String[] files, AssetInstallCallback callback) throws Exception {
        this._extractInfo_totalBytes = 0;
        this._extractInfo_currentBytes = 0;

        // check available size on device
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Free bytes are the block size times the available blocks, both widened to long before
        // multiplying so large volumes do not overflow int. For example, 4096-byte blocks with
        // 1,000 free give 4,096,000 bytes.
        long availableSize = (long)stat.getBlockSize() *(long)stat.getAvailableBlocks();

        // 1.048576E06 is 1024 × 1024, so the example above prints as 3.91 Mb.
        callback.onProgress(String.format("External storage available size: %.2f Mb", (double)availableSize/1.048576E06), 0);

        callback.onProgress("Calculating Nuitrack size...", 0);
        for (String fileName : files) {
            this._extractInfo_totalBytes += getAssetsSize(this._assetManager, fileName);
        }
        callback.onProgress(String.format("Nuitrack size: %.2f Mb", (double) this._extractInfo_totalBytes / 1.048576E06), 0);

        // Every listed asset counts, including assets already installed, so a repeat install needs
        // as much free space as the first one.
        if(this._extractInfo_totalBytes > availableSize)
        {
            throw new Exception("Install failed: No available storage size " + ((double)(this._extractInfo_totalBytes - availableSize) / 1.048576E06) + " Mb");
        }
    }

    @SuppressLint("UseValueOf")
    private Long getAssetsSize( AssetManager asset, String path )
    {
        // Sums input.available() for each file found under path, recursing into folders. A path
        // with no listed children yields 0.
        Long size = 0l;
        try {
            final String[] files = asset.list(path);
            for( final String file: files )
            {
                String filePath = path + "/" + file;
                try {
                    // open fails on a folder, and that failure is how files and folders are told
                    // apart here.
                    InputStream input = asset.open( filePath );
                    size += input.available();
                    input.close();
                } catch( IOException e ) {
                    // not a regular file, treat it as a directory
                    size += getAssetsSize( asset, filePath );
                }
            }
        } catch( IOException e ) {
            // listing failed; keep the size collected so far
        }

        return size;
    }

    @SuppressLint("UseValueOf")
    private void copyFile(String outDir, String path_prefix, String file, AssetInstallCallback callback) throws IOException, Exception {
        String curDirExternal = outDir + "/" + path_prefix;

        // At top level path_prefix is empty, so the file "data" gives curFilePath "data", and its
        // child "a.bin" then gets "data/a.bin".
        String curFilePath = (path_prefix.isEmpty() ? "" : path_prefix + "/") + file;
        String curFilePathExternal = outDir + "/" + curFilePath;

        // Create directory before recurse
        new File( curDirExternal ).mkdirs();

        final String [] files = this._assetManager.list( curFilePath );
        for( final String fileName: files )
        {
            copyFile(outDir, curFilePath, fileName, callback);
        }

        // Prepare file transfer
        File curFileHandleExternal = new File( curFilePathExternal );

        // Actually do this only for regular files
        if( curFileHandleExternal.isDirectory() )
            return;

        InputStream  in = this._assetManager.open( curFilePath );
        OutputStream out = new FileOutputStream( curFileHandleExternal );

        try {
            // Transfer bytes
            int read = 0;
            byte[] buffer = new byte[16384];
            while( (read = in.read( buffer )) != -1 )
            {
                out.write( buffer, 0, read );

                this._extractInfo_currentBytes += read;

                // For example, 5,000 bytes copied of a 20,000-byte total gives 100*5000/20000 =
                // 25.
                int cur_percents = (int)((double)(100*this._extractInfo_currentBytes) / (double)this._extractInfo_totalBytes);
                // Capped at 99 so that 100 is sent only by copyAssets, after every entry is done.
                callback.onProgress("Installed <" + curFilePath + "> to <" + curFilePathExternal + ">", cur_percents >= 100 ? 99 : cur_percents);
            }
        } finally {
            // Both streams are closed even if a read or write throws. The exception still reaches
            // copyAssets, which reports it through onFailure.
            in.close();

            out.flush();
            out.close();
        }
    }
}
