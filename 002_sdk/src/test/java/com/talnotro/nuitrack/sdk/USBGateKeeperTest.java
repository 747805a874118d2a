package com.talnotro.nuitrack.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class USBGateKeeperTest {
    private final Application app = Host.device();
    private final UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    private USBGateKeeper gateKeeper;

    /** What the engine stand-in prints on System.out. */
    @Rule
    public final ExternalResource engine = new ExternalResource() {
        private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        private PrintStream out;

        @Override
        protected void before() {
            out = System.out;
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

    private UsbDevice attach(String name, int vendorId, int productId) {
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", name);
        ReflectionHelpers.setField(device, "mVendorId", vendorId);
        ReflectionHelpers.setField(device, "mProductId", productId);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    private void answer(UsbDevice device, boolean granted) {
        app.sendBroadcast(new Intent(USBGateKeeper.ACTION_USB_PERMISSION)
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    }

    private boolean engineGot(String call) {
        return engine.toString().contains("[engine stand-in] " + call);
    }

    @Test
    public void requestAllPermissionsHandsEachGrantedDeviceInTurn() {
        UsbDevice first = attach("/dev/bus/usb/001/002", 0x2bc5, 0x0401);
        UsbDevice second = attach("/dev/bus/usb/001/003", 0x8086, 0x0b07);

        assertTrue(gateKeeper.requestAllPermissions());
        answer(first, true);
        assertTrue(engineGot("accessToUSB(0, \"/dev/bus/usb/001/002\")"));
        assertFalse(engineGot("ready()"));
        answer(second, true);
        assertTrue(engineGot("accessToUSB(0, \"/dev/bus/usb/001/003\")"));
        assertTrue(engineGot("ready()"));
    }

    @Test
    public void requestAllPermissionsWithNoDeviceIsReadyAtOnce() {
        assertFalse(gateKeeper.requestAllPermissions());
        assertTrue(engineGot("ready()"));
    }

    @Test
    public void requestPermissionFindsOnlyAttachedDevices() {
        attach("/dev/bus/usb/001/002", 0x2bc5, 0x0401);

        assertTrue(gateKeeper.requestPermission(0x2bc5, 0x0401));
        assertFalse(gateKeeper.requestPermission(0x2bc5, 0x0402));
        assertTrue(gateKeeper.requestPermissionUsbPath("/dev/bus/usb/001/002"));
        assertFalse(gateKeeper.requestPermissionUsbPath("/dev/bus/usb/001/004"));
    }

    @Test
    public void refusedDeviceHandsNothingAndIsReady() {
        UsbDevice device = attach("/dev/bus/usb/001/002", 0x2bc5, 0x0401);

        gateKeeper.requestPermission(0x2bc5, 0x0401);
        answer(device, false);

        assertTrue(engineGot("accessToUSB(-1, \"\")"));
        assertTrue(engineGot("ready()"));
    }

    @Test
    public void closeLetsGoOfTheReceiverOnce() {
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        gateKeeper.close();
        assertEquals(receivers - 1, shadowOf(app).getRegisteredReceivers().size());
        gateKeeper.close();
    }
}
