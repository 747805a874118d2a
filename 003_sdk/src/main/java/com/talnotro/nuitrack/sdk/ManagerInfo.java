/*
 * Supplies the fixed list of native library file names that the manager hands to Nuitrack for
 * loading, and accepts any context in its version check.
 */
package com.talnotro.nuitrack.sdk;

import android.content.Context;

class ManagerInfo implements ManagerInfoBase {
    /**
     * Nuitrack.prepareNuitrack loads these names one by one in array order from the library path,
     * so the order here is the load order. A name that fails to load is logged and skipped.
     */
    private final static String[] LibraryList = new String[] {
            "libc++_shared.so",
            "libopencv_java3.so",
            "libmiddleware.so",
            "libnuitrack.so",
            "libusb.so",

            // OpenNI2
            "libOpenNI2.so",
            "libOniFile.so",
            "libPS1080.so",
            "libPSLink.so",

            // Orbbec
            "liborbbecusb2.so",
            "liborbbec.so",

            // RealSense
            "librealsense2.so",

            // OpenNI
            "libOpenNI.so",
            "libnimCodecs.so",
            "libnimMockNodes.so",
            "libnimRecorder.so",
            "libXnCorePS.so",
            "libXnFormatsPS.so",
            "libXnDDKPS.so",
            "libXnDeviceFilePS.so",
            "libXnDeviceSensorV2PS.so",

            // Nuitrack OpenNI2 Wrapper
            "libnuitrack_ni.so"
    };

    private final static String[] LibraryListTVico = new String[] {
            "libopencv_java3.so",
            "libmiddleware.so",
            "libnuitrack.so"
    };

    @Override
    public boolean checkVersion(Context context) {
        // Always true, whatever context is passed.
        return true;
    }

    @Override
    public String[] getLibraryList() {
        return LibraryList;
    }

}
