/*
 * Stand-in for the usb-serial-for-android library (com.hoho.android.usbserial), which no package
 * registry serves: only what this app calls, written for it over Android's USB host API.
 */
package com.hoho.android.usbserial.driver;

import java.io.InterruptedIOException;

/** A write that timed out; bytesTransferred tells how many bytes went out before. */
public class SerialTimeoutException extends InterruptedIOException {
    public SerialTimeoutException(String message, int bytesTransferred) {
        super(message);
        this.bytesTransferred = bytesTransferred;
    }
}
