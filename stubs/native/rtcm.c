/*
 * Stand-in for the stream parsers of the native "rtkeng" library (RtcmNativeParser and
 * DgsNativeParser): frames RTCM3 (0xD3, 10-bit length, CRC-24Q) and DGS/ALS (0xF1 0xD9, 16-bit
 * length, two checksum bytes) from a byte stream, buffering frames split across chunks and
 * dropping frames whose check fails. Each RTCM3 frame is reported with its header fields; a DGS
 * frame gets an empty text, so the app names it by its own table.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef struct {
    int dgs;        /* 0: RTCM3, 1: DGS */
    size_t cap, n;
    uint8_t buf[];
} framer_t;

typedef struct {
    int type, length, station;
    uint8_t *bytes;
    char text[64];
} frame_t;

static uint32_t crc24q(const uint8_t *b, size_t n) {
    uint32_t crc = 0;
    for (size_t i = 0; i < n; i++) {
        crc ^= (uint32_t) b[i] << 16;
        for (int k = 0; k < 8; k++) {
            crc <<= 1;
            if (crc & 0x1000000) crc ^= 0x1864CFB;
        }
    }
    return crc & 0xFFFFFF;
}

/* Frame length at b[0], 0 when more bytes are needed, -1 when b[0] starts no valid frame. */
static long check_rtcm(const uint8_t *b, size_t n) {
    if (b[0] != 0xD3) return -1;
    if (n < 3) return 0;
    if (b[1] & 0xFC) return -1;
    size_t total = ((size_t) (b[1] & 3) << 8 | b[2]) + 6;
    if (n < total) return 0;
    uint32_t crc = (uint32_t) b[total - 3] << 16 | (uint32_t) b[total - 2] << 8 | b[total - 1];
    return crc24q(b, total - 3) == crc ? (long) total : -1;
}

static long check_dgs(const uint8_t *b, size_t n) {
    if (b[0] != 0xF1) return -1;
    if (n < 2) return 0;
    if (b[1] != 0xD9) return -1;
    if (n < 6) return 0;
    size_t total = ((size_t) b[4] | (size_t) b[5] << 8) + 8;
    if (n < total) return 0;
    uint8_t a = 0, c = 0;
    for (size_t i = 2; i < total - 2; i++) {
        a += b[i];
        c += a;
    }
    return a == b[total - 2] && c == b[total - 1] ? (long) total : -1;
}

static void describe(const framer_t *f, const uint8_t *b, long total, frame_t *out) {
    memset(out, 0, sizeof(*out));
    out->length = (int) total;
    out->bytes = malloc((size_t) total);
    memcpy(out->bytes, b, (size_t) total);
    if (f->dgs) return;
    if (total >= 8) out->type = b[3] << 4 | b[4] >> 4;
    /* Ephemeris messages carry a satellite number where others carry the station id. */
    int eph = out->type == 1019 || out->type == 1020 || (out->type >= 1041 && out->type <= 1046);
    if (total >= 9 && !eph) out->station = (b[4] & 0x0F) << 8 | b[5];
    if (out->type > 0) {
        snprintf(out->text, sizeof(out->text), "RTCM%d(%3d B) sta %d", out->type, out->length,
                out->station);
    }
}

/* Feeds bytes and returns the frames completed, in order, through *frames. */
static size_t feed(framer_t *f, const uint8_t *data, size_t len, frame_t **frames) {
    size_t count = 0, room = 0;
    *frames = NULL;
    uint8_t sync = f->dgs ? 0xF1 : 0xD3;
    while (len > 0) {
        size_t k = len < f->cap - f->n ? len : f->cap - f->n;
        memcpy(f->buf + f->n, data, k);
        f->n += k;
        data += k;
        len -= k;
        while (f->n > 0) {
            long r = f->dgs ? check_dgs(f->buf, f->n) : check_rtcm(f->buf, f->n);
            if (r == 0) break;
            size_t drop;
            if (r < 0) {
                /* Resynchronise on the next sync byte. */
                for (drop = 1; drop < f->n && f->buf[drop] != sync; drop++) {}
            } else {
                if (count == room) {
                    room = room ? room * 2 : 8;
                    *frames = realloc(*frames, room * sizeof(frame_t));
                }
                describe(f, f->buf, r, &(*frames)[count++]);
                drop = (size_t) r;
            }
            memmove(f->buf, f->buf + drop, f->n - drop);
            f->n -= drop;
        }
    }
    return count;
}

static jlong create(int dgs) {
    size_t cap = dgs ? 65535 + 8 : 1023 + 6;
    framer_t *f = calloc(1, sizeof(framer_t) + cap);
    if (f == NULL) return 0;
    f->dgs = dgs;
    f->cap = cap;
    return (jlong) (intptr_t) f;
}

static jobjectArray consume(JNIEnv *env, const char *summaryClass, jlong handle, jbyteArray data,
        jint offset, jint length) {
    framer_t *f = (framer_t *) (intptr_t) handle;
    jclass cls = (*env)->FindClass(env, summaryClass);
    if (f == NULL || cls == NULL || data == NULL || offset < 0 || length < 0
            || offset + length > (*env)->GetArrayLength(env, data)) {
        return NULL;
    }
    /* DgsNativeParser's Summary holds only the text. */
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>",
            f->dgs ? "(Ljava/lang/String;)V" : "(IIIIJLjava/lang/String;[B)V");
    if (ctor == NULL) return NULL;
    uint8_t *bytes = malloc(length > 0 ? (size_t) length : 1);
    (*env)->GetByteArrayRegion(env, data, offset, length, (jbyte *) bytes);
    frame_t *frames;
    size_t count = feed(f, bytes, (size_t) length, &frames);
    free(bytes);

    struct timespec now;
    clock_gettime(CLOCK_REALTIME, &now);
    jlong millis = (jlong) now.tv_sec * 1000 + now.tv_nsec / 1000000;
    jobjectArray out = (*env)->NewObjectArray(env, (jsize) count, cls, NULL);
    for (size_t i = 0; i < count; i++) {
        frame_t *m = &frames[i];
        if (out != NULL && !(*env)->ExceptionCheck(env)) {
            jbyteArray frame = (*env)->NewByteArray(env, m->length);
            (*env)->SetByteArrayRegion(env, frame, 0, m->length, (const jbyte *) m->bytes);
            jstring text = (*env)->NewStringUTF(env, m->text);
            jobject s = f->dgs ? (*env)->NewObject(env, cls, ctor, text)
                    : (*env)->NewObject(env, cls, ctor, 1, m->type, m->length, m->station, millis,
                            text, frame);
            (*env)->SetObjectArrayElement(env, out, (jsize) i, s);
            (*env)->DeleteLocalRef(env, s);
            (*env)->DeleteLocalRef(env, text);
            (*env)->DeleteLocalRef(env, frame);
        }
        free(m->bytes);
    }
    free(frames);
    return out;
}

/* One whole frame on its own: nothing buffered before it or left after it. */
static jobject parse_frame(JNIEnv *env, const char *summaryClass, jlong handle, jbyteArray frame) {
    framer_t *f = (framer_t *) (intptr_t) handle;
    if (frame == NULL || f == NULL) return NULL;
    f->n = 0;
    jobjectArray all = consume(env, summaryClass, handle, frame, 0,
            (*env)->GetArrayLength(env, frame));
    jsize n = all != NULL ? (*env)->GetArrayLength(env, all) : 0;
    f->n = 0;
    return n > 0 ? (*env)->GetObjectArrayElement(env, all, n - 1) : NULL;
}

#define RTCM_SUMMARY "com/dravenix/rtk/bridge/RtcmNativeParser$Summary"
#define DGS_SUMMARY "com/dravenix/rtk/bridge/DgsNativeParser$Summary"

JNIEXPORT jlong JNICALL
Java_com_dravenix_rtk_bridge_RtcmNativeParser_nativeCreate(JNIEnv *env, jclass cls) {
    return create(0);
}

JNIEXPORT void JNICALL
Java_com_dravenix_rtk_bridge_RtcmNativeParser_nativeDestroy(JNIEnv *env, jclass cls, jlong h) {
    free((void *) (intptr_t) h);
}

JNIEXPORT jobjectArray JNICALL
Java_com_dravenix_rtk_bridge_RtcmNativeParser_nativeConsume(JNIEnv *env, jclass cls, jlong h,
        jbyteArray data, jint offset, jint length) {
    return consume(env, RTCM_SUMMARY, h, data, offset, length);
}

JNIEXPORT jlong JNICALL
Java_com_dravenix_rtk_bridge_DgsNativeParser_nativeCreate(JNIEnv *env, jclass cls) {
    return create(1);
}

JNIEXPORT void JNICALL
Java_com_dravenix_rtk_bridge_DgsNativeParser_nativeDestroy(JNIEnv *env, jclass cls, jlong h) {
    free((void *) (intptr_t) h);
}

JNIEXPORT jobject JNICALL
Java_com_dravenix_rtk_bridge_DgsNativeParser_nativeParseFrame(JNIEnv *env, jclass cls, jlong h,
        jbyteArray frame) {
    return parse_frame(env, DGS_SUMMARY, h, frame);
}
