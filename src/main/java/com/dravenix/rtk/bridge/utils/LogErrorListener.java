/*
 * Callback for LogManager I/O failures, given the exception and step name.
 */
package com.dravenix.rtk.bridge.utils;

import java.io.IOException;

public interface LogErrorListener {
    void onError(IOException exception, String errorContext);
}
