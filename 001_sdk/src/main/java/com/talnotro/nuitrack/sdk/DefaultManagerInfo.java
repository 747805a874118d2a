/*
 * Fallback ManagerInfoBase used when NuitrackManager is given none: its version check always
 * passes, and it reports a fixed list of native library file names.
 */
package com.talnotro.nuitrack.sdk;

import android.content.Context;

class DefaultManagerInfo implements ManagerInfoBase {
	/**
	 * Always passes, so init() then depends only on the ban list.
	 */
	public boolean checkVersion(Context ctx) {
		return true;
	}


	public String[] getLibraryList() {
		// A new array is built on each call, so a caller changing it does not affect later
		// results.
		String[] library_list = {
				"libc++_shared.so",
				"libopencv_java3.so",
				"libmiddleware.so",
				"libnuitrack.so",
				"libusb.so",
				"libOpenNI2.so",
				"libOniFile.so",
				"libPS1080.so",
				"libPSLink.so",
				"liborbbecusb2.so",
				"liborbbec.so",
				"librealsense2.so",
				"libOpenNI.so",
				"libnimCodecs.so",
				"libnimMockNodes.so",
				"libnimRecorder.so",
				"libXnCorePS.so",
				"libXnFormatsPS.so",
				"libXnDDKPS.so",
				"libXnDeviceFilePS.so",
				"libXnDeviceSensorV2PS.so",
				"libnuitrack_ni.so",
				"libomp.so",
				"libOrbbecSDK.so",
		};

		return library_list;
	}
}
