/*
 * Checks USBGateKeeper against the engine that an embedded Nuitrack.init loads, reading what the
 * engine prints on System.out. Each test attaches sensors through Host, makes requests, then
 * answers them with Host.answer. The engine must get accessToUSB for each answered device in turn,
 * and ready() only after the last answer. tearDown closes the gatekeeper, which unregisters its
 * receiver.
 */
package com.talnotro.nuitrack.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.UsbDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class USBGateKeeperTest {
    private final Application app = Host.device();
    private USBGateKeeper gateKeeper;

    /** What the engine stand-in prints on System.out. */
    @Rule
    public final ExternalResource engine = new ExternalResource() {
        private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        private PrintStream out;

        @Override
        protected void before() {
            out = System.out;
            // Autoflush makes each println show up in printed at once.
            System.setOut(new PrintStream(printed, true));
        }

        @Override
        protected void after() {
            System.setOut(out);
        }

        @Override
        public String toString() {
            return printed.toString();
        }
    };

    @Before
    public void setUp() {
        // As in an app, Nuitrack loads the engine before the USB sensors are handed to it.
        Nuitrack.init(app, Nuitrack.BackendType.EMBEDDED, null);
        gateKeeper = new USBGateKeeper(app);
    }

    @After
    public void tearDown() {
        gateKeeper.close();
    }

    private boolean engineGot(String call) {
        // A substring match over all output so far, so order is checked only by asserting that a
        // line is absent before the later answer.
        return engine.toString().contains("[engine stand-in] " + call);
    }

    @Test
    public void requestAllPermissionsHandsEachGrantedDeviceInTurn() {
        UsbDevice first = Host.attach(app, "/dev/bus/usb/001/002", 0x2bc5, 0x0401);
        UsbDevice second = Host.attach(app, "/dev/bus/usb/001/003", 0x8086, 0x0b07);

        // True because at least one attached device was found to ask about.
        assertTrue(gateKeeper.requestAllPermissions());
        Host.answer(app, first, true);
        assertTrue(engineGot("accessToUSB(0, \"/dev/bus/usb/001/002\")"));
        // The second device is still unanswered, so ready() must not have come yet.
        assertFalse(engineGot("ready()"));
        Host.answer(app, second, true);
        assertTrue(engineGot("accessToUSB(0, \"/dev/bus/usb/001/003\")"));
        assertTrue(engineGot("ready()"));
    }

    @Test
    public void requestAllPermissionsWithNoDeviceIsReadyAtOnce() {
        // With no devices it returns false, and the engine is told ready() at once without any
        // answer.
        assertFalse(gateKeeper.requestAllPermissions());
        assertTrue(engineGot("ready()"));
    }

    @Test
    public void requestPermissionFindsOnlyAttachedDevices() {
        Host.attach(app, "/dev/bus/usb/001/002", 0x2bc5, 0x0401);

        // Vendor and product ID must both match, so a product ID one higher finds nothing.
        assertTrue(gateKeeper.requestPermission(0x2bc5, 0x0401));
        assertFalse(gateKeeper.requestPermission(0x2bc5, 0x0402));
        // The path lookup uses the device name given to attach.
        assertTrue(gateKeeper.requestPermissionUsbPath("/dev/bus/usb/001/002"));
        assertFalse(gateKeeper.requestPermissionUsbPath("/dev/bus/usb/001/004"));
    }

    @Test
    public void refusedDeviceHandsNothingAndIsReady() {
        UsbDevice device = Host.attach(app, "/dev/bus/usb/001/002", 0x2bc5, 0x0401);

        gateKeeper.requestPermission(0x2bc5, 0x0401);
        Host.answer(app, device, false);

        // A refused answer still reaches the engine, with -1 where a granted device has 0.
        assertTrue(engineGot("accessToUSB(-1, \"\")"));
        assertTrue(engineGot("ready()"));
    }

    @Test
    public void closeLetsGoOfTheReceiverOnce() {
        // Counts registrations before close, so the drop of one is the receiver the constructor
        // registered.
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        gateKeeper.close();
        assertEquals(receivers - 1, shadowOf(app).getRegisteredReceivers().size());
        // A second close must not throw; tearDown then closes it a third time.
        gateKeeper.close();
    }
}
