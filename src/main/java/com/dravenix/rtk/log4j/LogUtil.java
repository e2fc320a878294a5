package com.dravenix.rtk.log4j;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.varia.NullAppender;

import java.io.File;
import java.io.IOException;

/**
 * log4j 1.2 set-up. AppLogger already writes to Logcat, so log4j only feeds the optional rolling
 * file &lt;root&gt;/log/app.log. Each call replaces the root logger's earlier appenders.
 */
public final class LogUtil {
    private static final String PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS} %-5p [%t] %c - %m%n";

    private LogUtil() {
    }

    public static void configLog(String rootPath, boolean enableFile) throws IOException {
        Logger root = Logger.getRootLogger();
        root.removeAllAppenders();
        if (!enableFile || rootPath == null) {
            // Keeps log4j from warning that the root logger has no appender.
            root.addAppender(new NullAppender());
            return;
        }
        // The appender creates the log directory.
        RollingFileAppender file = new RollingFileAppender(new PatternLayout(PATTERN),
                new File(new File(rootPath, "log"), "app.log").getAbsolutePath(), true);
        file.setMaxFileSize("5MB");
        file.setMaxBackupIndex(3);
        root.addAppender(file);
    }
}
