/*
 * Prepares the Robolectric app in the order the tests call it: device first, for the native
 * library path and disk space, then bindService, attach and answer. bindService and answer work
 * through Robolectric shadows, so a bind request and the permission broadcast reach the code as
 * they would on a device.
 */
package com.talnotro.nuitrack.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Does the part that Android and the installer do for the app under Robolectric, and no more. */
public final class Host {
    private Host() {
    }

    /** The app, its native libraries installed from the engine stand-in, with free space on the device. */
    public static Application device() {
        Application app = RuntimeEnvironment.getApplication();
        // Points nativeLibraryDir at target/stubs, made absolute from the working directory the
        // build runs in.
        app.getApplicationInfo().nativeLibraryDir = new File("target/stubs").getAbsolutePath();
        // Registers 1000 for every block count. Tests that need a full disk register zeros after
        // calling device.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        return app;
    }

    /** Binding NuitrackService hands the client what the service's onBind gives. */
    public static void bindService(Application app) {
        // The action together with this package is the intent a client's bind must match for the
        // shadow to answer it.
        Intent intent = new Intent(Nuitrack.NuitrackService).setPackage(app.getPackageName());
        // setupService runs the service's onCreate, so its data install happens here, before any
        // client binds. Disk state must therefore be set before this call.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, NuitrackService.class), Robolectric.setupService(NuitrackService.class).onBind(intent));
    }

    /** Plugs a USB sensor into the device. */
    public static UsbDevice attach(Application app, String name, int vendorId, int productId) {
        // UsbDevice has no public constructor, so Robolectric makes the instance and its private
        // fields are set by reflection; getDeviceName reads mName.
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", name);
        ReflectionHelpers.setField(device, "mVendorId", vendorId);
        ReflectionHelpers.setField(device, "mProductId", productId);
        // The second argument is the shadow's permission flag for this device.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** The user's answer to a USB permission request. */
    public static void answer(Application app, UsbDevice device, boolean granted) {
        // Carries the same extras that UsbManager puts in a permission result.
        app.sendBroadcast(new Intent(USBGateKeeper.ACTION_USB_PERMISSION)
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // Runs every pending message on all loopers, so the receiver has handled the answer by the
        // time this returns.
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    }
}
