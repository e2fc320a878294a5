/*
 * Registers a named test location provider with LocationManager when constructed, then forwards
 * positions to it, either from bare coordinates or from a caller's Location filled in with
 * defaults. Construction rethrows the SecurityException or runtime error raised when registration
 * is refused, for example when the app is not selected as the mock location app. One lock
 * serializes registration, pushes and shutdown. isRunning gates the Location overload, and sendOK
 * records whether the latest push reached the provider. shutdown removes the provider and resets
 * the running flag and the timestamp history.
 */
package com.dravenix.rtk.bridge.core;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.provider.ProviderProperties;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.dravenix.rtk.bridge.utils.AppLogger;

import java.util.Collections;
import java.util.Locale;

/**
 * 模拟定位数据提供器 - 用于将SDK解算的位置数据发送到系统模拟定位服务
 * 该类封装了系统模拟定位服务的使用逻辑
 */
public class MockLocationProvider {
    private static final String KEY_EXTRA_SATELLITES = "satellites";
    private static final String TAG = "MockLocationProvider";
    private static final boolean outdebug = false;

    private final LocationManager locationManager;
    /**
     * Volatile because isRunning() and pushLocation(Location) read it outside the lock.
     */
    private volatile boolean isRunning;
    /**
     * Cleared at the start of each push and set only after setTestProviderLocation returns, so a
     * failed or in-progress push reads as false.
     */
    private volatile boolean sendOK = false;

    private final Object lock = new Object();

    /**
     * Zero means no paced update has happened yet; updateLocationTimestamps sets these and
     * shutdown resets them, both under the lock.
     */
    private long lastUpdateUtcTime = 0L;
    private long lastElapsedRealtimeNanos = 0L;

    String providerName;
    Context ctx;

    public MockLocationProvider(String providerName, Context ctx) {
        this.isRunning = false;
        this.providerName = providerName;
        // The application context is kept for later service lookups instead of the given context.
        this.ctx = ctx.getApplicationContext();
        this.locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        this.initialize();
    }


    /**
     * 初始化模拟位置提供程序
     */
    private void initialize() throws SecurityException {
        synchronized (lock) {
            if (isRunning) {
                return;
            }
            try {
                // Clean up existing provider
                shutdown();

                // Create and configure test provider
                setupTestProvider();

                // Set only after the provider is added and enabled; if setup throws, the flag
                // stays false.
                isRunning = true;


            } catch (SecurityException e) {
                // Both catch blocks log and rethrow the same exception unchanged.
                AppLogger.e(TAG, "Failed to initialize mock provider", e);
                throw e;
            } catch (RuntimeException e) {
                AppLogger.e(TAG, "Failed to initialize mock provider", e);
                throw e;
            }
        }
    }

    /**
     * 设置测试位置提供程序
     */
    private void setupTestProvider() {
        // Remove any existing test provider
        try {
            // Removing first clears any provider left under this name; the exception raised when
            // none exists is ignored.
            locationManager.removeTestProvider(this.providerName);
        } catch (Exception e) {
            // Ignore - provider may not exist
        }

        // Add test provider with properties
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // API 31+ : Use new ProviderProperties
            locationManager.addTestProvider(
                this.providerName,
                buildProviderProperties(),
                Collections.emptySet()
            );
        } else {
            // API 30 and below : Use legacy parameters
            locationManager.addTestProvider(
                this.providerName,
                true, // requiresNetwork
                true, // requiresSatellite
                false, // requiresCell
                false, // hasMonetaryCost
                true, // supportsAltitude
                true, // supportsSpeed
                true, // supportsBearing
                Criteria.POWER_LOW,
                Criteria.ACCURACY_FINE
            );
        }

        // Enable test provider
        locationManager.setTestProviderEnabled(this.providerName, true);
    }

    /**
     * 构建提供程序属性
     * @return ProviderProperties配置好的对象
     */
    private android.location.provider.ProviderProperties buildProviderProperties() {
        // Used only from the API 31+ branch of setupTestProvider, so both SDK_INT >= 30 tests pick
        // medium power use and fine accuracy.
        return new android.location.provider.ProviderProperties.Builder()
                .setHasNetworkRequirement(true)
                .setHasSatelliteRequirement(true)
                .setHasCellRequirement(false)
                .setHasMonetaryCost(false)
                .setHasAltitudeSupport(true)
                .setHasSpeedSupport(true)
                .setHasBearingSupport(true)
                .setPowerUsage(android.os.Build.VERSION.SDK_INT >= 30
                    ? android.location.provider.ProviderProperties.POWER_USAGE_MEDIUM
                    : android.location.provider.ProviderProperties.POWER_USAGE_LOW )
                .setAccuracy(Build.VERSION.SDK_INT >= 30
                    ? android.location.provider.ProviderProperties.ACCURACY_FINE
                    : android.location.provider.ProviderProperties.ACCURACY_COARSE)
                .build();
    }

    /**
     * 检查提供者是否正在运行
     */
    public boolean isRunning() {
        return isRunning;
    }

    /**
     * 推送GPS位置数据到系统模拟定位服务
     * @param latitude 纬度
     * @param longitude 经度
     */
    public void pushLocation(double latitude, double longitude) {
        // This overload does not check isRunning; if the test provider is not registered, the set
        // call throws, the error is logged, and sendOK stays false.
        sendOK=false;
        LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

        // 创建位置对象
        Location mockLocation = new Location(this.providerName);
        mockLocation.setLatitude(latitude);
        mockLocation.setLongitude(longitude);
        // Altitude, speed, bearing, accuracy and the satellite extra are fixed values; only
        // latitude, longitude and the two clock readings vary between calls.
        mockLocation.setAltitude(13);
        // 设置当前时间
        mockLocation.setTime(System.currentTimeMillis());
        // 设置浮点数属性
        mockLocation.setSpeed((float)0.01);
        mockLocation.setBearing((float)1.0);
        mockLocation.setAccuracy((float)3.0);

        float VerticalAccuracy = 0.1F;              // 垂直精度（米）
        float BearingAccuracyDegrees = 0.1F;        // 方向精度（度）
        float SpeedAccuracyMetersPerSecond = 0.01F; // 速度精度（米/秒）

        Bundle bundle = new Bundle();
        bundle.putInt(KEY_EXTRA_SATELLITES, 18);
        mockLocation.setExtras(bundle);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mockLocation.setBearingAccuracyDegrees(BearingAccuracyDegrees);
            mockLocation.setVerticalAccuracyMeters(VerticalAccuracy);
            mockLocation.setSpeedAccuracyMetersPerSecond(SpeedAccuracyMetersPerSecond);
        }

        // Both the wall time and the elapsed-realtime stamp are set, because the system rejects a
        // test location without them as incomplete.
        mockLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());

        // Only the provider call is under the lock; building the Location uses no shared state.
        synchronized (lock) {
            try {
                locationManager.setTestProviderLocation(this.providerName, mockLocation);
                AppLogger.d(TAG, "setGPSLocation, mockLocation: " + mockLocation.toString());
                sendOK = true;
            } catch (Exception e) {
                AppLogger.d(TAG, "setGPSLocation error, exception: " + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Updates the mock location timestamps with proper elapsed realtime tracking
     * @param mockLocation The location to update
     */
    private void updateLocationTimestamps(Location mockLocation) {
        synchronized (lock) {
            // Wall time is truncated to a whole second (12345 ms becomes 12000). After the first
            // call it is replaced by the previous value plus exactly 1000 ms, whatever the real
            // time.
            long currentUtcTime = System.currentTimeMillis() / 1000 * 1000;
            long currentElapsedRealtime = SystemClock.elapsedRealtimeNanos();

            if (lastUpdateUtcTime > 0) {
                // 强制时间差为1秒
                currentUtcTime = lastUpdateUtcTime + 1000;
            }
            mockLocation.setTime(currentUtcTime);

            // Elapsed time advances by at most one second: with last 5.0e9 ns and now 5.4e9 ns,
            // expected is 6.0e9 and the smaller 5.4e9 is used, so it never runs ahead of the real
            // clock.
            if (lastUpdateUtcTime > 0 && lastElapsedRealtimeNanos > 0) {
                long targetElapsedRealtimeDelta = 1000000000;
                long expectedElapsedRealtime = lastElapsedRealtimeNanos + targetElapsedRealtimeDelta;
                long usedElapsedRealtime = Math.min(expectedElapsedRealtime, currentElapsedRealtime);

                mockLocation.setElapsedRealtimeNanos(usedElapsedRealtime);

                AppLogger.d(TAG, String.format(Locale.US,
                        "Time update: UTC diff=1000ms, elapsed diff=%dns, expected=%d, actual=%d",
                        targetElapsedRealtimeDelta, expectedElapsedRealtime, usedElapsedRealtime));
            } else {
                // Initial setup
                mockLocation.setElapsedRealtimeNanos(currentElapsedRealtime);
                AppLogger.d(TAG, "First time update: UTC=" + currentUtcTime + ", elapsed=" + currentElapsedRealtime);
            }

            // Update timing history
            lastUpdateUtcTime = currentUtcTime;
            // The stored value is remembered so the next call builds on it; shutdown sets both
            // back to zero, which restarts pacing from real time.
            lastElapsedRealtimeNanos = mockLocation.getElapsedRealtimeNanos();
        }
    }

    /**
     * 推送基本位置数据到系统模拟定位服务（便捷方法）
     * @param location 基本位置对象
     */
    public void pushLocation(Location location) {
        // Skipped silently before setup or after shutdown, leaving sendOK at its previous value.
        if (!isRunning) {
            return;
        }

        // 复制位置数据并应用默认值
        Location mockLocation = new Location(location);
        // Defaults and the provider name are applied to a copy rather than to the caller's object.
        mockLocation.setProvider(this.providerName);

        synchronized (lock) {
            try {
                sendOK = false;
                // 使用默认值填充未设置的属性
                Bundle extras = mockLocation.getExtras();
                if (extras == null) {
                    extras = new Bundle();
                    mockLocation.setExtras(extras);
                }
                int defaultSatellites = 18;
                // A caller-supplied satellite count is kept; only a missing key gets the default
                // 18.
                if (!extras.containsKey(KEY_EXTRA_SATELLITES)) {
                    extras.putInt(KEY_EXTRA_SATELLITES, defaultSatellites);
                }

                // Zero is treated as unset for accuracy, time and elapsed-realtime, so a real zero
                // is replaced too; accuracy 0 becomes 3 m, while 1.5 stays.
                if (mockLocation.getAccuracy() == 0.0f) {
                    mockLocation.setAccuracy((float)3.0);
                }

                if (mockLocation.getTime() == 0) {
                    mockLocation.setTime(System.currentTimeMillis());
                }

                // 设置elapsedRealtimeNanos
                if (mockLocation.getElapsedRealtimeNanos() == 0) {
                    long currentElapsedRealtime = SystemClock.elapsedRealtimeNanos();
                    mockLocation.setElapsedRealtimeNanos(currentElapsedRealtime);
                }
                
                // 为Android O+设置其他可选字段
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // These getters return 0 when the value was never set, which is the case the
                    // defaults target.
                    if (mockLocation.getBearingAccuracyDegrees() == 0.0f) {
                        mockLocation.setBearingAccuracyDegrees(0.1F);
                    }
                    if (mockLocation.getVerticalAccuracyMeters() == 0.0f) {
                        mockLocation.setVerticalAccuracyMeters(0.1F);
                    }
                    if (mockLocation.getSpeedAccuracyMetersPerSecond() == 0.0f) {
                        mockLocation.setSpeedAccuracyMetersPerSecond(0.01F);
                    }
                }

                // 推送位置
                locationManager.setTestProviderLocation(this.providerName, mockLocation);
                sendOK = true;
            } catch (Exception e) {
                // Any failure, including a rejected or incomplete location, is logged and leaves
                // sendOK false.
                AppLogger.d(TAG, "Failed to update basic location", e);
                sendOK = false;
            }
        }
    }

    /**
     * 关闭并清理模拟定位提供程序
     */
    public void shutdown() {

        synchronized (lock) {
            // Returns at once when not running, so repeated calls do nothing.
            if (!isRunning) {
                return;
            }
            try {
                // The finally block clears the running flag and timing history even if removal
                // throws, so the object ends up stopped either way.
                locationManager.removeTestProvider(this.providerName);
            } catch (Exception e) {
                AppLogger.d(TAG, "Error shutting down mock provider", e);
            } finally {
                isRunning = false;
                lastUpdateUtcTime = 0;
                lastElapsedRealtimeNanos = 0;
            }
        }
    }

    public boolean isSendOK(){
        // Reflects only the latest push attempt and is cleared when that push starts, so polling
        // during a push can read false.
        return sendOK;
    }
}
