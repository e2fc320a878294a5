/*
 * Stand-in for the post-processing part of the native "rtkeng" library (Rtcm2Rnx, PPK2RTKP): it
 * hands the work on to the rtklib command-line tools found on PATH, convbin (RTCM3 to RINEX) and
 * rnx2rtkp (kinematic solution into a .pos file), and reads the counters back from their output
 * files. Tool messages go to the trace file when one is given.
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <math.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

static const char *EXT[9] = {".obs", ".nav", ".gnav", ".hnav", ".qnav", ".lnav", ".cnav", ".inav",
        ".sbs"};
static const char *OPT[9] = {"-o", "-n", "-g", "-h", "-q", "-l", "-b", "-i", "-s"};

static void throw_state(JNIEnv *env, const char *message) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), message);
}

/* Runs argv[0] from PATH; returns its exit status, or -1 when it could not be started. */
static int run(char *const argv[], const char *log) {
    posix_spawn_file_actions_t fa;
    posix_spawn_file_actions_init(&fa);
    posix_spawn_file_actions_addopen(&fa, 0, "/dev/null", O_RDONLY, 0);
    posix_spawn_file_actions_addopen(&fa, 1, log ? log : "/dev/null",
            O_WRONLY | O_CREAT | O_APPEND, 0644);
    posix_spawn_file_actions_adddup2(&fa, 1, 2);
    pid_t pid;
    int rc = posix_spawnp(&pid, argv[0], &fa, NULL, argv, environ);
    posix_spawn_file_actions_destroy(&fa);
    if (rc != 0) return -1;
    int status;
    while (waitpid(pid, &status, 0) < 0) {
        if (errno != EINTR) return -1;
    }
    return WIFEXITED(status) && WEXITSTATUS(status) != 127 ? WEXITSTATUS(status) : -1;
}

static char *join(const char *a, const char *b) {
    char *s = malloc(strlen(a) + strlen(b) + 1);
    strcpy(s, a);
    return strcat(s, b);
}

static long file_size(const char *path) {
    struct stat st;
    return stat(path, &st) == 0 ? (long) st.st_size : -1;
}

/* convbin input into prefix.obs, prefix.nav, ...; returns the exit status (-1: not started). */
static int convbin(const char *input, const char *prefix, int outputs, const char *log) {
    char *argv[24], *paths[9];
    int n = 0;
    argv[n++] = "convbin";
    argv[n++] = "-r";
    argv[n++] = "rtcm3";
    for (int i = 0; i < outputs; i++) {
        paths[i] = join(prefix, EXT[i]);
        argv[n++] = (char *) OPT[i];
        argv[n++] = paths[i];
    }
    argv[n++] = (char *) input;
    argv[n] = NULL;
    int rc = run(argv, log);
    for (int i = 0; i < outputs; i++) free(paths[i]);
    return rc;
}

JNIEXPORT jobjectArray JNICALL
Java_com_dravenix_rtk_bridge_Rtcm2Rnx_nativeProcess(JNIEnv *env, jobject self, jstring input,
        jstring output, jstring trace) {
    const char *in = (*env)->GetStringUTFChars(env, input, NULL);
    const char *prefix = (*env)->GetStringUTFChars(env, output, NULL);
    const char *log = trace ? (*env)->GetStringUTFChars(env, trace, NULL) : NULL;
    int rc = convbin(in, prefix, 9, log);
    jobjectArray out = NULL;
    if (rc < 0) {
        throw_state(env, "convbin (rtklib) could not be started");
    } else if (rc != 0) {
        throw_state(env, "convbin (rtklib) failed");
    } else {
        out = (*env)->NewObjectArray(env, 9, (*env)->FindClass(env, "java/lang/String"), NULL);
        for (int i = 0; i < 9 && out != NULL; i++) {
            char *path = join(prefix, EXT[i]);
            long size = file_size(path);
            if (size == 0) unlink(path);
            jstring s = (*env)->NewStringUTF(env, size > 0 ? path : "");
            (*env)->SetObjectArrayElement(env, out, i, s);
            (*env)->DeleteLocalRef(env, s);
            free(path);
        }
    }
    (*env)->ReleaseStringUTFChars(env, input, in);
    (*env)->ReleaseStringUTFChars(env, output, prefix);
    if (log) (*env)->ReleaseStringUTFChars(env, trace, log);
    return out;
}

/* ---- PPK2RTKP ---- */

typedef struct {
    long sets, repeated, backwards, duplicates;
    double pos[3];
} obs_count_t;

static double epoch_seconds(int y, int m, int d, int hh, int mm, double ss) {
    /* Days from 1970-01-01 for a proleptic Gregorian date. */
    y -= m <= 2;
    long era = (y >= 0 ? y : y - 399) / 400;
    long yoe = y - era * 400;
    long doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
    long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
    return (double) (era * 146097 + doe - 719468) * 86400.0 + hh * 3600 + mm * 60 + ss;
}

/*
 * Counts the epoch sets of a RINEX 3 observation file (all, repeated, backwards in time) and the
 * satellites listed twice in one set.
 */
static void scan_obs(const char *path, obs_count_t *c) {
    memset(c, 0, sizeof(*c));
    FILE *f = fopen(path, "r");
    if (f == NULL) return;
    char line[1024];
    int header = 1;
    double last = -1e300;
    while (fgets(line, sizeof(line), f)) {
        if (header) {
            if (strstr(line, "APPROX POSITION XYZ")) {
                sscanf(line, "%lf %lf %lf", &c->pos[0], &c->pos[1], &c->pos[2]);
            }
            if (strstr(line, "END OF HEADER")) header = 0;
            continue;
        }
        int y, mo, d, h, mi, flag, nsat;
        double s;
        if (line[0] != '>'
                || sscanf(line + 1, "%d %d %d %d %d %lf %d %d", &y, &mo, &d, &h, &mi, &s, &flag,
                        &nsat) != 8) {
            continue;
        }
        char seen[256][4];
        int nseen = 0;
        for (int i = 0; i < nsat && fgets(line, sizeof(line), f); i++) {
            if (flag > 1) continue;
            int dup = 0;
            for (int k = 0; k < nseen && !dup; k++) dup = strncmp(seen[k], line, 3) == 0;
            if (dup) c->duplicates++;
            else if (nseen < 256) memcpy(seen[nseen++], line, 3);
        }
        if (flag > 1) continue;
        double t = epoch_seconds(y, mo, d, h, mi, s);
        c->sets++;
        if (t == last) c->repeated++;
        else if (t < last) c->backwards++;
        else last = t;
    }
    fclose(f);
}

/* Solutions, fixed (Q=1) and float (Q=2) in a rnx2rtkp .pos file. */
static void scan_pos(const char *path, long *solutions, long *fixed, long *floats) {
    FILE *f = fopen(path, "r");
    if (f == NULL) return;
    char line[1024], date[32], time[32];
    double lat, lon, h;
    int q;
    while (fgets(line, sizeof(line), f)) {
        if (line[0] == '%') continue;
        if (sscanf(line, "%31s %31s %lf %lf %lf %d", date, time, &lat, &lon, &h, &q) != 6) continue;
        (*solutions)++;
        if (q == 1) (*fixed)++;
        if (q == 2) (*floats)++;
    }
    fclose(f);
}

/* WGS84 ECEF to latitude/longitude (degrees) and ellipsoidal height. */
static void ecef_to_llh(const double *r, double *llh) {
    const double a = 6378137.0, f = 1.0 / 298.257223563, e2 = f * (2 - f);
    double p = sqrt(r[0] * r[0] + r[1] * r[1]), lat = atan2(r[2], p * (1 - e2)), n = a;
    for (int i = 0; i < 10; i++) {
        n = a / sqrt(1 - e2 * sin(lat) * sin(lat));
        lat = atan2(r[2] + e2 * n * sin(lat), p);
    }
    llh[0] = lat * 180.0 / M_PI;
    llh[1] = atan2(r[1], r[0]) * 180.0 / M_PI;
    llh[2] = p / cos(lat) - n;
}

static void remove_dir(const char *dir) {
    DIR *d = opendir(dir);
    if (d == NULL) return;
    struct dirent *e;
    while ((e = readdir(d)) != NULL) {
        if (strcmp(e->d_name, ".") == 0 || strcmp(e->d_name, "..") == 0) continue;
        char *slash = join(dir, "/"), *path = join(slash, e->d_name);
        unlink(path);
        free(slash);
        free(path);
    }
    closedir(d);
    rmdir(dir);
}

/*
 * Result slots: 0-1 rover/base observation sets, 4-5 repeated epoch sets, 6-7 backwards epoch
 * sets, 8 duplicate observations, 13 solutions, 14 fixed, 15 float, 16-18 base lat/lon/height as
 * double bits (NaN without a 1005/1006 position). The slots the app does not read stay 0.
 */
JNIEXPORT jlongArray JNICALL
Java_com_dravenix_rtk_bridge_PPK2RTKP_nativeProcess(JNIEnv *env, jobject self, jstring rover,
        jstring base, jstring output, jstring antenna, jstring trace) {
    const char *rov = (*env)->GetStringUTFChars(env, rover, NULL);
    const char *bas = (*env)->GetStringUTFChars(env, base, NULL);
    const char *pos = (*env)->GetStringUTFChars(env, output, NULL);
    const char *log = trace ? (*env)->GetStringUTFChars(env, trace, NULL) : NULL;
    char *work = join(pos, ".XXXXXX");
    char *rprefix = NULL, *bprefix = NULL;
    jlongArray out = NULL;
    if (mkdtemp(work) == NULL) {
        throw_state(env, "Unable to create a PPK work directory");
        goto done;
    }
    rprefix = join(work, "/rover");
    bprefix = join(work, "/base");
    if (convbin(rov, rprefix, 2, log) < 0 || convbin(bas, bprefix, 2, log) < 0) {
        throw_state(env, "convbin (rtklib) could not be started");
        goto done;
    }
    char *robs = join(rprefix, ".obs"), *bobs = join(bprefix, ".obs");
    char *rnav = join(rprefix, ".nav"), *bnav = join(bprefix, ".nav");
    obs_count_t r, b;
    scan_obs(robs, &r);
    scan_obs(bobs, &b);
    double llh[3] = {NAN, NAN, NAN};
    int has_base = b.pos[0] != 0 || b.pos[1] != 0 || b.pos[2] != 0;
    if (has_base) ecef_to_llh(b.pos, llh);

    long solutions = 0, fixed = 0, floats = 0;
    int started = 1;
    if (has_base && r.sets > 0 && b.sets > 0 && (file_size(rnav) > 0 || file_size(bnav) > 0)) {
        char xyz[3][32];
        for (int i = 0; i < 3; i++) snprintf(xyz[i], sizeof(xyz[i]), "%.4f", b.pos[i]);
        char *argv[24];
        int n = 0;
        const char *fixedArgs[] = {"rnx2rtkp", "-p", "2", "-sys", "G,R,E,J,C", "-t", "-u", "-o"};
        for (size_t i = 0; i < sizeof(fixedArgs) / sizeof(*fixedArgs); i++) {
            argv[n++] = (char *) fixedArgs[i];
        }
        argv[n++] = (char *) pos;
        argv[n++] = "-r";
        for (int i = 0; i < 3; i++) argv[n++] = xyz[i];
        argv[n++] = robs;
        argv[n++] = bobs;
        if (file_size(rnav) > 0) argv[n++] = rnav;
        if (file_size(bnav) > 0) argv[n++] = bnav;
        argv[n] = NULL;
        started = run(argv, log) >= 0;
        scan_pos(pos, &solutions, &fixed, &floats);
    }
    free(robs);
    free(bobs);
    free(rnav);
    free(bnav);
    if (!started) {
        throw_state(env, "rnx2rtkp (rtklib) could not be started");
        goto done;
    }

    jlong v[19] = {r.sets, b.sets, 0, 0, r.repeated, b.repeated, r.backwards, b.backwards,
            r.duplicates + b.duplicates, 0, 0, 0, 0, solutions, fixed, floats};
    for (int i = 0; i < 3; i++) memcpy(&v[16 + i], &llh[i], sizeof(double));
    out = (*env)->NewLongArray(env, 19);
    if (out != NULL) (*env)->SetLongArrayRegion(env, out, 0, 19, v);
done:
    remove_dir(work);
    free(work);
    free(rprefix);
    free(bprefix);
    (*env)->ReleaseStringUTFChars(env, rover, rov);
    (*env)->ReleaseStringUTFChars(env, base, bas);
    (*env)->ReleaseStringUTFChars(env, output, pos);
    if (log) (*env)->ReleaseStringUTFChars(env, trace, log);
    return out;
}
