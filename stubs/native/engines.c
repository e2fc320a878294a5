/*
 * Stand-in for the real-time parts of the native "rtkeng" library: NewRtkServer accepts
 * init/start/stop and traces nothing (no positioning engine runs here); RawTagRecorder's tag clock
 * reads the system clock.
 */
#include <jni.h>
#include <string.h>
#include <time.h>

/* GPS time runs ahead of UTC by the leap seconds since 1980 (18 s since 2017). */
#define GPST_LEAP_SECONDS 18

static jlong tick_millis(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (jlong) t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

/* ---- NewRtkServer ---- */

JNIEXPORT void JNICALL
Java_com_dravenix_rtk_bridge_NewRtkServer_traceOpen(JNIEnv *env, jobject self, jstring path) {}

JNIEXPORT void JNICALL
Java_com_dravenix_rtk_bridge_NewRtkServer_traceClose(JNIEnv *env, jobject self) {}

JNIEXPORT void JNICALL
Java_com_dravenix_rtk_bridge_NewRtkServer_traceLevel(JNIEnv *env, jobject self, jint level) {}

JNIEXPORT jint JNICALL
Java_com_dravenix_rtk_bridge_NewRtkServer_nativeInit(JNIEnv *env, jobject self) {
    return 1;
}

JNIEXPORT void JNICALL
Java_com_dravenix_rtk_bridge_NewRtkServer_nativeSetPrcOpt(JNIEnv *env, jobject self, jobject opt) {}

JNIEXPORT jint JNICALL
Java_com_dravenix_rtk_bridge_NewRtkServer_nativeStart(JNIEnv *env, jobject self, jstring ant,
        jintArray rcvOption, jobjectArray paths) {
    return 1;
}

JNIEXPORT void JNICALL
Java_com_dravenix_rtk_bridge_NewRtkServer_nativeStop(JNIEnv *env, jobject self) {}

/* ---- RawTagRecorder ---- */

JNIEXPORT jlong JNICALL
Java_com_dravenix_rtk_bridge_utils_RawTagRecorder_nativeReadTickMillis(JNIEnv *env, jclass cls) {
    return tick_millis();
}

/* GPS time as whole seconds since 1970 (as RTKLIB keeps it), the fraction as double bits, tick. */
JNIEXPORT jlongArray JNICALL
Java_com_dravenix_rtk_bridge_utils_RawTagRecorder_nativeReadTagClock(JNIEnv *env, jclass cls) {
    struct timespec now;
    clock_gettime(CLOCK_REALTIME, &now);
    double fraction = now.tv_nsec / 1e9;
    jlong clock[3] = {(jlong) now.tv_sec + GPST_LEAP_SECONDS, 0, tick_millis()};
    memcpy(&clock[1], &fraction, sizeof(double));
    jlongArray out = (*env)->NewLongArray(env, 3);
    if (out != NULL) (*env)->SetLongArrayRegion(env, out, 0, 3, clock);
    return out;
}
