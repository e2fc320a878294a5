/*
 * Opens one USB serial port on an Android USB host and reports every step through the callback.
 * connect() reloads the saved device id, port index and baud rate from default preferences, picks
 * a matching attached device, and asks the system for permission when it lacks it. Otherwise it
 * opens the port straight away at the saved rate with 8 data bits, 1 stop bit and no parity.
 * Permission replies and attach/detach broadcasts arrive on receivers registered in the
 * constructor. A grant re-enters the private connect, while a detach of the open device tears the
 * port down. release() unregisters both receivers and closes the port.
 */
package com.dravenix.rtk.bridge;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dravenix.rtk.bridge.utils.AppLogger;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.util.Locale;
import java.util.Map;

public class USBDeviceManager {
    private static final String TAG = "USBDeviceManager";
    /**
     * Milliseconds a permission request may stay unanswered before permissionTimeout reports
     * failure through the callback.
     */
    private static final int USB_PERMISSION_TIMEOUT = 5000; // 5 seconds
    
    private final Context context;
    private final USBDeviceCallback callback;
    private final Handler mainHandler;
    
    private final UsbManager usbManager;
    private final SharedPreferences prefs;
    
    /**
     * Saved USB device id to open; -1 means none is chosen, and findDevice then takes the first
     * attached device and saves its id.
     */
    private int deviceId = -1;
    /**
     * Index into the driver's port list; connect fails with "Not enough ports on device" unless it
     * is below the port count.
     */
    private int portNum = 0;
    private int baudRate = UsbDeviceBaudRateStore.DEFAULT_SYSTEM_BAUD_RATE;
    private boolean isConnected = false;
    /**
     * Port last selected by connect; only disconnect sets it back to null.
     */
    private UsbSerialPort usbSerialPort;
    /**
     * Posted by requestUsbPermission and removed when the permission broadcast arrives, so a reply
     * within 5 s cancels the timeout report.
     */
    private final Runnable permissionTimeout;
    private final BroadcastReceiver usbPermissionReceiver;
    private final BroadcastReceiver usbDetachReceiver;

    public interface USBDeviceCallback {
        void onStatus(String status);
        void onDeviceConnected(UsbSerialPort port);
        void onDeviceDisconnected();
        void onConnectionFailed(String reason);
        void onDeviceDetached();
    }

    public USBDeviceManager(Context context, USBDeviceCallback callback) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("Callback cannot be null");
        }
        // The application context is kept so the receivers registered below, and unregistered in
        // release(), are tied to the application rather than to the caller's component.
        this.context = context.getApplicationContext();
        this.callback = callback;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.permissionTimeout = () -> {
            callback.onStatus("USB permission request timeout");
            callback.onConnectionFailed("USB permission request timeout");
        };
        this.usbPermissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both receivers get the same filter, so each one checks the action first and
                // ignores the actions it does not handle.
                if ("com.dravenix.rtk.bridge.GRANT_USB".equals(intent.getAction())) {
                    // Cancel the timeout handler
                    mainHandler.removeCallbacks(permissionTimeout);
                    
                    synchronized (this) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                        
                        AppLogger.d(TAG, "USB permission response - granted: " + granted + ", device: " + device);
                        
                        // A grant goes straight to the private connect with the device from the
                        // broadcast, rather than searching again by saved id.
                        if (granted && device != null) {
                            callback.onStatus("USB permission granted");
                            connect(device, true);
                        } else {
                            callback.onStatus("USB permission denied");
                            callback.onConnectionFailed("USB permission denied");
                        }
                    }
                }
            }
        };
        this.usbDetachReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    UsbDevice detached = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A detach is ignored only when a port is open and the detached device id
                    // differs from that port's device; with no open port or no device extra it
                    // still disconnects and reports the detach.
                    if (usbSerialPort != null && detached != null
                            && usbSerialPort.getDriver().getDevice().getDeviceId() != detached.getDeviceId()) {
                        return;
                    }
                    AppLogger.d(TAG, "USB device detached");
                    // disconnect() fires onDeviceDisconnected before onDeviceDetached is sent, so
                    // callers see both events in that order.
                    disconnect();
                    callback.onDeviceDetached();
                } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    AppLogger.d(TAG, "USB device attached");
                    callback.onStatus("USB device attached");
                }
            }
        };

        // Register receivers
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dravenix.rtk.bridge.GRANT_USB");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        this.context.registerReceiver(usbPermissionReceiver, filter);
        this.context.registerReceiver(usbDetachReceiver, filter);

        // Load initial settings
        updateParameters();
    }

    /**
     * Re-reads the three saved connection settings; connect() calls it every time, so preference
     * edits apply on the next connect without rebuilding the manager.
     */
    public void updateParameters() {
        deviceId = prefs.getInt("selected_device_id", -1);
        portNum = prefs.getInt("selected_port", 0);
        baudRate = prefs.getInt("baud_rate", UsbDeviceBaudRateStore.DEFAULT_SYSTEM_BAUD_RATE);
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Checks host support, reloads settings and logs attached devices. It then either requests
     * permission, which finishes later in usbPermissionReceiver, or opens the device immediately.
     */
    public void connect() {
        if (!checkUsbHostAvailable()) {
            return;
        }

        updateParameters();
        logUsbDevices();

        // Passing false keeps the saved device id when that device is attached; findDevice falls
        // back to the first device only otherwise.
        UsbDevice device = findDevice(false);
        if (device == null) {
            callback.onStatus("Device not found");
            return;
        }

        if (!usbManager.hasPermission(device)) {
            requestUsbPermission(device);
            return;
        }

        connect(device, true);
    }

    /**
     * Probes a driver, selects port portNum, opens the USB connection and configures the line;
     * each failure is reported through onConnectionFailed and leaves isConnected false.
     */
    private void connect(UsbDevice device, boolean withIoManager) {
        if (device == null) {
            callback.onConnectionFailed("Device not found");
            return;
        }

        AppLogger.d(TAG, String.format("Connecting to device - ID: %d, VID: 0x%04X, PID: 0x%04X",
            device.getDeviceId(), device.getVendorId(), device.getProductId()));

        prefs.getBoolean("serial_dtr", false);
        prefs.getBoolean("serial_rts", false);

        UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(device);
        if (driver == null) {
            callback.onConnectionFailed("No driver for device");
            return;
        }

        // Example: a single-port adapter has one port, so portNum 1 gives 1 <= 1 and fails, while
        // portNum 0 passes.
        if (driver.getPorts().size() <= portNum) {
            callback.onConnectionFailed("Not enough ports on device");
            return;
        }

        usbSerialPort = driver.getPorts().get(portNum);
        UsbDeviceConnection connection = usbManager.openDevice(device);
        
        // openDevice returns null on failure; permission is checked again to tell a missing grant
        // apart from any other open error.
        if (connection == null) {
            if (!usbManager.hasPermission(device)) {
                callback.onConnectionFailed("Permission denied");
            } else {
                callback.onConnectionFailed("Failed to open device");
            }
            return;
        }

        try {
            usbSerialPort.open(connection);
            // baudRate comes from the "baud_rate" preference and defaults to 230400 when unset.
            usbSerialPort.setParameters(baudRate, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);

            // Set only after open and setParameters both succeed; the open port is then handed to
            // the callback.
            isConnected = true;
            callback.onDeviceConnected(usbSerialPort);
        } catch (Exception e) {
            AppLogger.e(TAG, "Connection failed: " + e.getMessage(), e);
            callback.onConnectionFailed(e.getMessage());
            // Closes the half-opened port; any error from close is discarded so the original
            // failure is the one reported.
            try {
                usbSerialPort.close();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Works with no port open: the flag is cleared and onDeviceDisconnected is still sent.
     */
    public void disconnect() {
        isConnected = false;
        if (usbSerialPort != null) {
            try {
                usbSerialPort.close();
            } catch (Exception ignored) {}
            usbSerialPort = null;
        }
        callback.onDeviceDisconnected();
    }

    private boolean checkUsbHostAvailable() {
        if (usbManager == null) {
            callback.onStatus("Device does not support USB host mode");
            return false;
        }
        return true;
    }

    private void requestUsbPermission(UsbDevice device) {
        try {
            callback.onStatus("Requesting USB permission...");
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_MUTABLE : 0;
            Intent intent = new Intent("com.dravenix.rtk.bridge.GRANT_USB");
            // Make intent explicit
            intent.setPackage(context.getPackageName());
            
            // Explicit broadcast for this app's package; the system later delivers it to
            // usbPermissionReceiver with the device and grant extras.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, intent, flags);
            // Set timeout handler
            mainHandler.postDelayed(permissionTimeout, USB_PERMISSION_TIMEOUT);
            
            // Request permission
            usbManager.requestPermission(device, permissionIntent);
        } catch (Exception e) {
            AppLogger.e(TAG, "Error requesting USB permission: " + e.getMessage());
            callback.onStatus("USB permission request failed: " + e.getMessage());
            callback.onConnectionFailed("Failed to request USB permission");
        }
    }

    private void logUsbDevices() {
        StringBuilder msg = new StringBuilder("Available USB devices:\n");
        // Lists each attached device as a decimal id plus hex vendor and product ids, e.g. "ID: 5,
        // VID: 1A2B, PID: 0C3D"; the same text is also sent as a status message.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            msg.append(String.format(Locale.US, "ID: %d, VID: %04X, PID: %04X\n",
                    device.getDeviceId(), device.getVendorId(), device.getProductId()));
        }
        AppLogger.d(TAG, msg.toString());
        callback.onStatus(msg.toString());
    }

    /**
     * Returns null when nothing is attached. With autoSelect set or no saved id, it takes the
     * first device in the map and saves its id. Otherwise it looks for the saved id and, if that
     * device is gone, recurses once with autoSelect true, which replaces the saved id.
     */
    private UsbDevice findDevice(boolean autoSelect) {
        Map<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList.isEmpty()) {
            return null;
        }

        if (autoSelect || deviceId == -1) {
            UsbDevice device = deviceList.values().iterator().next();
            if (device != null) {
                deviceId = device.getDeviceId();
                saveDeviceId(deviceId);
            }
            return device;
        }

        for (UsbDevice device : deviceList.values()) {
            if (device.getDeviceId() == deviceId) {
                return device;
            }
        }

        return findDevice(true);
    }

    /**
     * apply() writes in the background; the new id is already held in deviceId.
     */
    private void saveDeviceId(int id) {
        prefs.edit().putInt("selected_device_id", id).apply();
    }

    /**
     * Unregister errors, such as from a second release, are swallowed so disconnect() still runs
     * and still reports onDeviceDisconnected.
     */
    public void release() {
        try {
            context.unregisterReceiver(usbPermissionReceiver);
            context.unregisterReceiver(usbDetachReceiver);
        } catch (Exception ignored) {}
        disconnect();
    }

    /**
     * Null until connect selects a port, and null again after disconnect.
     */
    public UsbSerialPort getUsbSerialPort() {
        return usbSerialPort;
    }
}
