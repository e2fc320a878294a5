/*
 * Turns a DeviceEndpoint into an open LinkTransport by checking its concrete class in turn: BLE,
 * TCP, internal GNSS, then USB, with any other type rejected. Only the USB path uses the USB
 * manager, baud rate, NMEA logging, auto-reconnect flag and initial config; TCP takes its
 * reconnect setting from the endpoint itself. For USB it finds a serial driver, opens the device
 * and port, and hands both to the transport, closing them again if any step fails.
 */
package com.dravenix.rtk.bridge;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.dravenix.rtk.bridge.transport.BleSerialTransport;
import com.dravenix.rtk.bridge.transport.InternalGnssTransport;
import com.dravenix.rtk.bridge.transport.LinkTransport;
import com.dravenix.rtk.bridge.transport.TcpClientTransport;
import com.dravenix.rtk.bridge.transport.UsbSerialTransport;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

public final class DeviceTransportFactory
{
    private DeviceTransportFactory()
    {
    }

    public static LinkTransport create(Context context, DeviceEndpoint endpoint,
            UsbManager usbManager, int baudRate, boolean logNmea, boolean autoReconnect)
            throws Exception
    {
        // Uses UsbDeviceInitialConfig.defaults() as the USB initial configuration.
        return create(context, endpoint, usbManager, baudRate, logNmea, autoReconnect,
                UsbDeviceInitialConfig.defaults());
    }

    public static LinkTransport create(Context context, DeviceEndpoint endpoint,
            UsbManager usbManager, int baudRate, boolean logNmea, boolean autoReconnect,
            UsbDeviceInitialConfig usbInitialConfig) throws Exception
    {
        if (endpoint instanceof BleDeviceEndpoint)
        {
            BleDeviceEndpoint bleEndpoint = (BleDeviceEndpoint) endpoint;
            return new BleSerialTransport(context,
                    bleEndpoint.getBluetoothDevice(), bleEndpoint.getConfig());
        }
        if (endpoint instanceof TcpDeviceEndpoint)
        {
            TcpDeviceEndpoint tcpEndpoint = (TcpDeviceEndpoint) endpoint;
            return new TcpClientTransport(tcpEndpoint.getHost(), tcpEndpoint.getPort(),
                    tcpEndpoint.isAutoReconnect());
        }
        if (endpoint instanceof InternalGnssEndpoint)
        {
            return new InternalGnssTransport();
        }
        if (endpoint instanceof UsbDeviceEndpoint)
        {
            // Only USB endpoints need the manager; a null manager is accepted for the other types.
            if (usbManager == null)
            {
                throw new IllegalStateException("USB manager unavailable");
            }
            return createUsb(context, usbManager, (UsbDeviceEndpoint) endpoint, baudRate,
                    logNmea, autoReconnect, usbInitialConfig);
        }
        throw new IllegalArgumentException("Unsupported endpoint type: "
                + endpoint.getClass().getName());
    }

    private static UsbSerialTransport createUsb(Context context, UsbManager usbManager,
            UsbDeviceEndpoint endpoint, int baudRate, boolean logNmea,
            boolean autoReconnect, UsbDeviceInitialConfig usbInitialConfig) throws Exception
    {
        // Driver lookup falls back from the endpoint's own driver to the default prober and then
        // to CustomProber, and the first non-null result wins.
        UsbSerialDriver driver = endpoint.getDriver();
        if (driver == null)
        {
            driver = UsbSerialProber.getDefaultProber().probeDevice(endpoint.getUsbDevice());
        }
        if (driver == null)
        {
            driver = CustomProber.getCustomProber().probeDevice(endpoint.getUsbDevice());
        }
        // The port index must exist on the driver: a driver with one port accepts only port 0, so
        // port 1 is rejected here.
        if (driver == null || driver.getPorts().size() <= endpoint.getPort())
        {
            throw new IllegalArgumentException("USB serial driver or port unavailable");
        }

        UsbSerialPort serialPort = driver.getPorts().get(endpoint.getPort());
        // From here on, the open connection must be closed on every failure path, which the catch
        // below does.
        UsbDeviceConnection connection = usbManager.openDevice(endpoint.getUsbDevice());
        if (connection == null)
        {
            throw new IllegalStateException("Failed to open USB device");
        }

        try
        {
            serialPort.open(connection);
            // Framing is fixed at 8 data bits, 1 stop bit and no parity; only the baud rate
            // varies.
            serialPort.setParameters(baudRate, UsbSerialPort.DATABITS_8,
                    UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            // On success the transport takes over the connection and port, and receives the
            // application context instead of the caller's.
            return new UsbSerialTransport(context.getApplicationContext(), connection,
                    serialPort, logNmea, autoReconnect, usbInitialConfig);
        }
        catch (Exception error)
        {
            try
            {
                // A failure while closing the port is swallowed so that the original error is the
                // one rethrown.
                serialPort.close();
            }
            catch (Exception ignored)
            {
            }
            connection.close();
            throw error;
        }
    }
}
