/*
 * Obtains USB permissions for devices and passes the file descriptor of each opened device to
 * native code. The constructor starts a HandlerThread and registers the object as a receiver on
 * it, so permission replies are handled off the main thread. A request method asks UsbManager for
 * permission, and the reply broadcast reaches onReceive, which opens the device and calls
 * accessToUSB. In requestAllPermissions mode, onReceive asks for the next device in turn, and
 * ready() is called once the chain or a single request ends. close releases every connection and
 * stops the thread.
 */
package com.talnotro.nuitrack.sdk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class USBGateKeeper extends BroadcastReceiver {

    private UsbDeviceConnection mConnection = null;
    // The engine keeps using each device it was handed, so earlier connections stay open until close()
    private ArrayList<UsbDeviceConnection> mEarlierConnections = new ArrayList<>();
    private Handler mHandler = null;
    private HandlerThread mHandlerThread = null;
    private Context mContext = null;
    private UsbManager mUsbManager = null;
    private PendingIntent mPermissionIntent = null;
    /**
     * Walks the device map captured by requestAllPermissions and moves one step per reply in
     * onReceive.
     */
    private Iterator<UsbDevice> mIterator;
    /**
     * True only while a requestAllPermissions chain runs; the single-device requests clear it.
     */
    private boolean mAllPermissionsFlag = false;

    public static final String TAG = USBGateKeeper.class.getName();
    public static final String ACTION_USB_PERMISSION = "com.talnotro.nuitrack.sdk.USB_PERMISSION_REQUEST";

    public USBGateKeeper(Context context) {
        mContext = context;

        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

        mHandlerThread = new HandlerThread("UsbReceiver");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        Intent intent = new Intent(ACTION_USB_PERMISSION);
        // Permission replies come back as broadcasts of this action, which the filter below
        // matches.
        mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction("USB_CONTROL_PERMISSION");

        // Passing mHandler makes onReceive run on the UsbReceiver thread rather than the main
        // thread.
        mContext.registerReceiver(this, filter, null, mHandler);
    }

    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if (ACTION_USB_PERMISSION.equals(action) || "USB_CONTROL_PERMISSION".equals(action)) {
            // Uses the same monitor as close, so closing cannot interleave with handling a reply.
            synchronized (this) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                boolean extraPermissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);

                // A refusal, a missing device or a failed open all reach accessToUSB as -1 with an
                // empty name.
                if (device != null && extraPermissionGranted) {
                    // The previous connection is kept open rather than closed before it is
                    // replaced.
                    if (mConnection != null) mEarlierConnections.add(mConnection);
                    mConnection = mUsbManager.openDevice(device);
                    if (mConnection != null) {
                        accessToUSB(mConnection.getFileDescriptor(), device.getDeviceName());
                        // Clears any pending messages and callbacks on the receiver thread's
                        // handler.
                        mHandler.removeCallbacksAndMessages(null);
                    } else {
                        accessToUSB(-1, "");
                    }
                } else {
                    accessToUSB(-1, "");
                }

                // Requests go one at a time: the next device is asked for only after the current
                // reply arrives, and ready() follows the last reply.
                if (mAllPermissionsFlag && mIterator.hasNext()) {
                    UsbDevice dev = mIterator.next();
                    mUsbManager.requestPermission(dev, mPermissionIntent);
                } else {
                    ready();
                }
            }
        }
    }

    public synchronized void close() {
        // A null thread marks an instance that is already closed, so a second close does nothing.
        if (mHandlerThread == null) {
            return;
        }

        for (UsbDeviceConnection connection : mEarlierConnections) {
            connection.close();
        }
        mEarlierConnections.clear();

        if (mConnection != null) {
            mConnection.close();
            mConnection = null;
        }

        if (mContext != null) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // which is only logged here.
                mContext.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            // quitSafely lets already queued messages run before the looper stops, and join waits
            // for the thread to end.
            mHandlerThread.quitSafely();
            try {
                mHandlerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            mHandlerThread = null;
        }
    }

    public boolean requestPermissionUsbPath(String usbPath) {
        // After this request's reply, onReceive calls ready() instead of continuing a chain.
        mAllPermissionsFlag = false;
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            if (usbPath.equals(device.getDeviceName())) {
                // Only the first matching device is asked. True means a request was sent, not that
                // permission was granted.
                mUsbManager.requestPermission(device, mPermissionIntent);
                return true;
            }
        }
        return false;
    }

    public boolean requestPermission(int vid, int pid) {
        mAllPermissionsFlag = false;
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            // Matches both vendor and product id. With several identical devices, only the first
            // one in the map is requested.
            if (device.getVendorId() == vid && device.getProductId() == pid) {
                mUsbManager.requestPermission(device, mPermissionIntent);
                return true;
            }
        }
        return false;
    }

    public boolean requestAllPermissions() {
        mAllPermissionsFlag = true;
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        // HashMap iteration order decides which device is asked first.
        mIterator = deviceList.values().iterator();
        if (mIterator.hasNext()) {
            UsbDevice dev = mIterator.next();
            mUsbManager.requestPermission(dev, mPermissionIntent);
        } else {
            // With no devices, ready() is called at once and false is returned.
            ready();
        }
        return !deviceList.isEmpty();
    }

    private static native void accessToUSB(int fd, String usbPath);

    private static native void ready();
}
