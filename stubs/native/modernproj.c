/*
 * Stand-in for the native "proj" library behind org.rennetor.ModernProj: a JNI shim that hands
 * every call on to the system PROJ library (Debian's libproj, proj.h API).
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <proj.h>

static const char *type_name(PJ_TYPE type) {
    switch (type) {
    case PJ_TYPE_GEODETIC_CRS: return "GEODETIC_CRS";
    case PJ_TYPE_GEOCENTRIC_CRS: return "GEOCENTRIC_CRS";
    case PJ_TYPE_GEOGRAPHIC_2D_CRS: return "GEOGRAPHIC_2D_CRS";
    case PJ_TYPE_GEOGRAPHIC_3D_CRS: return "GEOGRAPHIC_3D_CRS";
    case PJ_TYPE_VERTICAL_CRS: return "VERTICAL_CRS";
    case PJ_TYPE_PROJECTED_CRS: return "PROJECTED_CRS";
    case PJ_TYPE_COMPOUND_CRS: return "COMPOUND_CRS";
    case PJ_TYPE_TEMPORAL_CRS: return "TEMPORAL_CRS";
    case PJ_TYPE_ENGINEERING_CRS: return "ENGINEERING_CRS";
    case PJ_TYPE_BOUND_CRS: return "BOUND_CRS";
    default: return "OTHER_CRS";
    }
}

/* A context whose error messages are not printed (a failed lookup is an ordinary result). */
static PJ_CONTEXT *context(void) {
    PJ_CONTEXT *ctx = proj_context_create();
    proj_log_level(ctx, PJ_LOG_NONE);
    return ctx;
}

static jstring str(JNIEnv *env, const char *s) {
    return (*env)->NewStringUTF(env, s ? s : "");
}

/* name, type, WKT1, WKT2, PROJ string; null when the spec is not a CRS. */
JNIEXPORT jobjectArray JNICALL
Java_org_rennetor_ModernProj_describeNative(JNIEnv *env, jclass cls, jstring spec) {
    if (spec == NULL) return NULL;
    const char *s = (*env)->GetStringUTFChars(env, spec, NULL);
    PJ_CONTEXT *ctx = context();
    PJ *crs = proj_create(ctx, s);
    (*env)->ReleaseStringUTFChars(env, spec, s);
    jobjectArray out = NULL;
    if (crs != NULL && proj_is_crs(crs)) {
        out = (*env)->NewObjectArray(env, 5, (*env)->FindClass(env, "java/lang/String"), NULL);
        /* Each proj_as_* result is copied at once: the next call on crs may overwrite it. */
        for (int i = 0; out != NULL && i < 5; i++) {
            const char *part = i == 0 ? proj_get_name(crs)
                    : i == 1 ? type_name(proj_get_type(crs))
                    : i == 2 ? proj_as_wkt(ctx, crs, PJ_WKT1_GDAL, NULL)
                    : i == 3 ? proj_as_wkt(ctx, crs, PJ_WKT2_2019, NULL)
                    : proj_as_proj_string(ctx, crs, PJ_PROJ_5, NULL);
            jstring v = str(env, part);
            (*env)->SetObjectArrayElement(env, out, i, v);
            (*env)->DeleteLocalRef(env, v);
        }
    }
    if (crs != NULL) proj_destroy(crs);
    proj_context_destroy(ctx);
    return out;
}

/*
 * Transforms count points in place; point i is xyz[offset + i*stride] (x = longitude or easting,
 * y = latitude or northing, z when stride >= 3). Nothing is written unless every point succeeds.
 */
JNIEXPORT jboolean JNICALL
Java_org_rennetor_ModernProj_transformNative(JNIEnv *env, jclass cls, jstring source, jstring target,
        jdoubleArray xyz, jint offset, jint count, jint stride) {
    if (source == NULL || target == NULL || xyz == NULL || offset < 0 || count < 0 || stride < 2) {
        return JNI_FALSE;
    }
    jsize len = (*env)->GetArrayLength(env, xyz);
    if (count == 0) return JNI_TRUE;
    if ((jlong) offset + (jlong) (count - 1) * stride + 2 > len) return JNI_FALSE;

    const char *src = (*env)->GetStringUTFChars(env, source, NULL);
    const char *dst = (*env)->GetStringUTFChars(env, target, NULL);
    PJ_CONTEXT *ctx = context();
    PJ *raw = proj_create_crs_to_crs(ctx, src, dst, NULL);
    (*env)->ReleaseStringUTFChars(env, source, src);
    (*env)->ReleaseStringUTFChars(env, target, dst);
    PJ *op = raw != NULL ? proj_normalize_for_visualization(ctx, raw) : NULL;
    jboolean ok = JNI_FALSE;
    if (op != NULL) {
        double *v = malloc(sizeof(double) * (size_t) len);
        (*env)->GetDoubleArrayRegion(env, xyz, 0, len, v);
        ok = JNI_TRUE;
        for (jint i = 0; i < count && ok; i++) {
            double *p = v + offset + (jlong) i * stride;
            PJ_COORD c = proj_coord(p[0], p[1], stride >= 3 ? p[2] : 0.0, HUGE_VAL);
            PJ_COORD r = proj_trans(op, PJ_FWD, c);
            if (!isfinite(r.xyzt.x) || !isfinite(r.xyzt.y)) {
                ok = JNI_FALSE;
                break;
            }
            p[0] = r.xyzt.x;
            p[1] = r.xyzt.y;
            if (stride >= 3) p[2] = r.xyzt.z;
        }
        if (ok) (*env)->SetDoubleArrayRegion(env, xyz, 0, len, v);
        free(v);
        proj_destroy(op);
    }
    if (raw != NULL) proj_destroy(raw);
    proj_context_destroy(ctx);
    return ok;
}

/*
 * Applies the geoid grid file named by targetSpec: forward adds the grid undulation N (orthometric
 * to ellipsoidal), otherwise it is subtracted (ellipsoidal to orthometric). NaN when unavailable.
 */
JNIEXPORT jdouble JNICALL
Java_org_rennetor_ModernProj_verticalGridShiftNative(JNIEnv *env, jclass cls, jstring targetSpec,
        jdouble lon, jdouble lat, jdouble height, jboolean forward) {
    if (targetSpec == NULL) return NAN;
    const char *grid = (*env)->GetStringUTFChars(env, targetSpec, NULL);
    char *def = malloc(strlen(grid) + 64);
    sprintf(def, "+proj=vgridshift +grids=%s +multiplier=1", grid);
    (*env)->ReleaseStringUTFChars(env, targetSpec, grid);
    PJ_CONTEXT *ctx = context();
    PJ *op = proj_create(ctx, def);
    free(def);
    double result = NAN;
    if (op != NULL) {
        PJ_DIRECTION dir = forward ? PJ_FWD : PJ_INV;
        int radians = proj_angular_input(op, dir);
        PJ_COORD c = proj_coord(radians ? proj_torad(lon) : lon, radians ? proj_torad(lat) : lat,
                height, HUGE_VAL);
        PJ_COORD r = proj_trans(op, dir, c);
        if (proj_errno(op) == 0 && isfinite(r.xyzt.z)) result = r.xyzt.z;
        proj_destroy(op);
    }
    proj_context_destroy(ctx);
    return result;
}
