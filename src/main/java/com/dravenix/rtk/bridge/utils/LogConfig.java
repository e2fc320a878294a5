/*
 * Holds the settings LogManager uses to open its file: buffer size, the date pattern and time zone
 * for the file name, the file prefix and extension, plus size and backup limits. The no-argument
 * constructor supplies every default.
 */
package com.dravenix.rtk.bridge.utils;

public class LogConfig {
    private int bufferSize;
    private String dateFormat;
    private String filePrefix;
    private String fileExtension = ".log";
    private String timeZone;
    private long maxFileSize;
    private int maxBackupFiles;

    public LogConfig() {
        this.bufferSize = 8192;
        this.dateFormat = "yyyyMMdd";
        this.filePrefix = "RTKBridge_";
        this.timeZone = "UTC";
        // 100 * 1024 * 1024 = 104857600 bytes; the int product fits and is widened to long.
        this.maxFileSize = 100 * 1024 * 1024;  // 100MB
        this.maxBackupFiles = 5;
    }

    /**
     * The extension is not a parameter here, so it keeps its initial value ".log".
     */
    public LogConfig(int bufferSize, String dateFormat, String filePrefix,
                     String timeZone, long maxFileSize, int maxBackupFiles) {
        this.bufferSize = bufferSize;
        this.dateFormat = dateFormat;
        this.filePrefix = filePrefix;
        this.timeZone = timeZone;
        this.maxFileSize = maxFileSize;
        this.maxBackupFiles = maxBackupFiles;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getFilePrefix() {
        return filePrefix;
    }

    public void setFilePrefix(String filePrefix) {
        this.filePrefix = filePrefix;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        // A null extension is stored as empty, so the file name gets no suffix rather than the
        // text "null".
        this.fileExtension = fileExtension != null ? fileExtension : "";
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public long getMaxFileSize() {
        return maxFileSize;
    }

    public void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public int getMaxBackupFiles() {
        return maxBackupFiles;
    }

    public void setMaxBackupFiles(int maxBackupFiles) {
        this.maxBackupFiles = maxBackupFiles;
    }
}
