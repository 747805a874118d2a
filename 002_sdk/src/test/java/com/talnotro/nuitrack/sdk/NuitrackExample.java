/*
 * Runs the usual app sequence once. Host prepares the device, Nuitrack.init reports through a
 * callback, and on success a USBGateKeeper asks for every attached device. The main looper is
 * idled after init so that the callback has run before gateKeeper is read. A failed init leaves
 * gateKeeper null, and the run ends early.
 */
package com.talnotro.nuitrack.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * The library as an app hosts it, with Robolectric standing for Android; started by
 * `mvn -q test -Pexample`, outside the default test run. Host does Android's part: NuitrackService
 * registered and bound, the engine stand-in as the native libraries, one USB sensor and the user's
 * grant. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class NuitrackExample {
    /**
     * Set only in onInitSuccess, so null afterwards means init failed or the callback never ran.
     */
    private USBGateKeeper gateKeeper;

    @Test
    public void run() throws Exception {
        // Android sends System.err to logcat: the stack traces of the engine libraries that the
        // stand-in lacks go to this file instead.
        System.setErr(new PrintStream(new FileOutputStream("target/logcat.txt"), true));
        Application app = Host.device();
        Host.bindService(app);
        UsbDevice sensor = Host.attach(app, "/dev/bus/usb/001/002", 0x2bc5, 0x0401);

        Nuitrack.init(app, new Nuitrack.NuitrackCallback() {
            @Override
            public void onInitSuccess(Context context) {
                System.out.println("onInitSuccess");
                gateKeeper = new USBGateKeeper(context);
                System.out.println("requestAllPermissions: " + gateKeeper.requestAllPermissions());
            }

            @Override
            public void onInitFailure(int error_code) {
                System.out.println("onInitFailure: " + error_code);
            }
        });
        // No backend is given and the service is bound, so the callback comes through the main
        // looper and needs this idle.
        shadowOf(Looper.getMainLooper()).idle();

        if (gateKeeper == null) return;
        System.out.println("The user allows " + sensor.getDeviceName());
        // Delivers the grant that requestAllPermissions left pending.
        Host.answer(app, sensor, true);
        // Unregisters the receiver the gatekeeper registered.
        gateKeeper.close();
    }
}
