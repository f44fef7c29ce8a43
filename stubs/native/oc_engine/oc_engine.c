/*
 * Stand-in for liboc_engine, the native filtering engine behind
 * com.pelvitec.asimov.ocengine.OCEngine, which can't be had. It implements only the natives that
 * Java calls. startOCEngine calls back OCEngine.nativeEngineStartComplete() from a thread of its
 * own. State lives in files under the home folder that set_oc_home gives:
 *   ads_blocked_app.cfg    apps whose ads are blocked, one package a line (written here; on the
 *                          first start, when it is missing, the installed preferred apps)
 *   ssl_intercept_app.cfg  apps whose HTTPS traffic is filtered, one package a line (written here)
 *   ssl_bypass_domain.cfg  "domain,flag" lines, flag 1 = listed, 0 = removed (installed, then
 *                          rewritten here; a bare domain counts as flag 1)
 *   crcs/oc_engine.log     what the report and logging natives are given (appended here), in
 *                          the folder of the report records that feedback attaches
 *   oc_engine.pid          written by savePid, removed by removePid
 * and read from the files the installer puts there, one package a line, blank and '#' lines
 * skipped, with an optional number after a comma:
 *   ads_predefined_forbid_app.cfg   "package[,reason]", reason 0 general (default), 1 financial,
 *                                   2 medical
 *   ads_predefined_prefer_app.cfg   "package"
 *   ssl_ap_recommend_app.cfg        "package[,features]", the getAppFeatureSupported mask: 0x1 clear
 *                                   cache, 0x2 HTTPS filtering (default 0x2)
 *   ssl_exception_app.cfg           "package": apps that HTTPS filtering must leave alone
 * Every other value it is given is ignored.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define JF(type, name) JNIEXPORT type JNICALL Java_com_pelvitec_asimov_ocengine_OCEngine_##name

#define BLOCKED "ads_blocked_app.cfg"
#define INTERCEPT "ssl_intercept_app.cfg"
#define DOMAINS "ssl_bypass_domain.cfg"
#define FORBID "ads_predefined_forbid_app.cfg"
#define PREFER "ads_predefined_prefer_app.cfg"
#define RECOMMEND "ssl_ap_recommend_app.cfg"
#define EXCEPTION "ssl_exception_app.cfg"

#define CLEAR_CACHE_FEATURE 0x1
#define SSL_INTERCEPT_FEATURE 0x2

typedef struct { char name[256]; int num; } entry;
typedef struct { entry *v; int n; } list;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char home[2048];
static JavaVM *vm;
static jclass engine_class;

/* Values the engine is told and logs at its start. */
static int restart_reason, normal_stop;
static int cpu_enabled = 1, cpu_interval = 60; /* seconds between checkCPUUsage calls */
static long long cpu_ticks = -1, cpu_wall;

/* uid -> package of the installed apps */
static list packages;

static long long now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (long long) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

static void path(char *out, const char *file) {
    snprintf(out, 4096, "%s/%s", home, file);
}

static void log_line(const char *fmt, ...) {
    char p[4096];
    va_list ap;
    path(p, "crcs/oc_engine.log");
    FILE *f = fopen(p, "a");
    if (!f) return;
    fprintf(f, "%lld ", now_ms());
    va_start(ap, fmt);
    vfprintf(f, fmt, ap);
    va_end(ap);
    fputc('\n', f);
    fclose(f);
}

static void str(JNIEnv *env, jstring s, char *out, size_t size) {
    out[0] = 0;
    if (!s) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static int find(const list *l, const char *name) {
    for (int i = 0; i < l->n; i++)
        if (!strcmp(l->v[i].name, name)) return i;
    return -1;
}

static void add(list *l, const char *name, int num) {
    int i = find(l, name);
    if (i < 0) {
        l->v = realloc(l->v, (l->n + 1) * sizeof(entry));
        i = l->n++;
        snprintf(l->v[i].name, sizeof(l->v[i].name), "%s", name);
    }
    l->v[i].num = num;
}

static void drop(list *l, const char *name) {
    int i = find(l, name);
    if (i >= 0) l->v[i] = l->v[--l->n];
}

static void clear(list *l) {
    free(l->v);
    l->v = NULL;
    l->n = 0;
}

/* Reads "name[,num]" lines; num is def when absent. */
static list read_list(const char *file, int def) {
    list l = {NULL, 0};
    char p[4096], line[1024];
    path(p, file);
    FILE *f = fopen(p, "r");
    if (!f) return l;
    while (fgets(line, sizeof line, f)) {
        char *s = line, *e, *comma;
        while (*s == ' ' || *s == '\t') s++;
        if (*s == '#') continue;
        int num = def;
        if ((comma = strchr(s, ','))) {
            num = atoi(comma + 1);
            *comma = 0;
        }
        for (e = s + strlen(s); e > s && strchr(" \t\r\n", e[-1]); e--) *(e - 1) = 0;
        if (*s) add(&l, s, num);
    }
    fclose(f);
    return l;
}

static void write_list(const char *file, const list *l, int with_num) {
    char p[4096], tmp[4200];
    path(p, file);
    snprintf(tmp, sizeof tmp, "%s.tmp", p);
    FILE *f = fopen(tmp, "w");
    if (!f) return;
    for (int i = 0; i < l->n; i++) {
        if (with_num) fprintf(f, "%s,%d\n", l->v[i].name, l->v[i].num);
        else fprintf(f, "%s\n", l->v[i].name);
    }
    fclose(f);
    rename(tmp, p);
}

static jobjectArray to_array(JNIEnv *env, const list *l) {
    jobjectArray a = (*env)->NewObjectArray(env, l->n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < l->n; i++) {
        jstring s = (*env)->NewStringUTF(env, l->v[i].name);
        (*env)->SetObjectArrayElement(env, a, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    return a;
}

static jobjectArray file_array(JNIEnv *env, const char *file) {
    pthread_mutex_lock(&lock);
    list l = read_list(file, 0);
    pthread_mutex_unlock(&lock);
    jobjectArray a = to_array(env, &l);
    clear(&l);
    return a;
}

/* Adds or removes one package in a set file; returns 1 if it is now in the set, else 0. */
static jint set_member(JNIEnv *env, const char *file, jstring pkg, jboolean in) {
    char name[256];
    str(env, pkg, name, sizeof name);
    pthread_mutex_lock(&lock);
    list l = read_list(file, 0);
    if (in && name[0]) add(&l, name, 0);
    else drop(&l, name);
    write_list(file, &l, 0);
    clear(&l);
    pthread_mutex_unlock(&lock);
    return in ? 1 : 0;
}

/* Replaces a set file with the given names. */
static void reset_set(JNIEnv *env, const char *file, jobjectArray names) {
    list l = {NULL, 0};
    char name[256];
    jsize n = names ? (*env)->GetArrayLength(env, names) : 0;
    for (jsize i = 0; i < n; i++) {
        jobject s = (*env)->GetObjectArrayElement(env, names, i);
        str(env, s, name, sizeof name);
        if (name[0]) add(&l, name, 0);
        (*env)->DeleteLocalRef(env, s);
    }
    pthread_mutex_lock(&lock);
    write_list(file, &l, 0);
    pthread_mutex_unlock(&lock);
    clear(&l);
}

/* Feature mask of one package, from the recommended and exception lists. */
static int features(const list *rec, const list *exc, const char *name) {
    int i = find(rec, name), mask = i < 0 ? 0 : rec->v[i].num;
    if (find(exc, name) >= 0) mask &= ~SSL_INTERCEPT_FEATURE;
    return mask;
}

static void *start_complete(void *arg) {
    JNIEnv *env;
    if ((*vm)->AttachCurrentThread(vm, (void **) &env, NULL) != JNI_OK) return NULL;
    jmethodID m = (*env)->GetStaticMethodID(env, engine_class, "nativeEngineStartComplete", "()V");
    if (m) (*env)->CallStaticVoidMethod(env, engine_class, m);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* ---- engine life ---- */

JF(void, set_1oc_1home)(JNIEnv *env, jclass c, jstring h) {
    char p[4096];
    pthread_mutex_lock(&lock);
    str(env, h, home, sizeof home);
    clear(&packages);
    path(p, "crcs");
    mkdir(p, 0700); /* the log's folder, made once a start when missing */
    pthread_mutex_unlock(&lock);
}

JF(void, initNativeConfig)(JNIEnv *env, jclass c, jint level, jint proxyLevel) {}

JF(jboolean, startOCEngine)(JNIEnv *env, jclass c, jstring devid, jlong pId, jstring encoding,
        jstring appToken, jstring model, jlong firstInstallTime) {
    char id[256], m[256];
    pthread_t t;
    str(env, devid, id, sizeof id);
    str(env, model, m, sizeof m);
    log_line("start device=%s model=%s restart_reason=%d normal_stop=%d", id, m, restart_reason, normal_stop);
    (*env)->GetJavaVM(env, &vm);
    if (!engine_class) engine_class = (*env)->NewGlobalRef(env, c);
    if (pthread_create(&t, NULL, start_complete, NULL) != 0) return JNI_FALSE;
    pthread_detach(t);
    return JNI_TRUE;
}

JF(void, onInit)(JNIEnv *env, jclass c) {}

JF(void, terminateOCEngine)(JNIEnv *env, jclass c) { log_line("terminate"); }

JF(void, clientUpgraded)(JNIEnv *env, jclass c) { log_line("client upgraded"); }

JF(void, SetOCEngineLatestRestartReason)(JNIEnv *env, jclass c, jint reason) { restart_reason = reason; }

JF(void, SetOCEngineNormalStop)(JNIEnv *env, jclass c, jboolean natured) { normal_stop = natured; }

JF(void, savePid)(JNIEnv *env, jclass c) {
    char p[4096];
    path(p, "oc_engine.pid");
    FILE *f = fopen(p, "w");
    if (!f) return;
    fprintf(f, "%d\n", (int) getpid());
    fclose(f);
}

JF(void, removePid)(JNIEnv *env, jclass c) {
    char p[4096];
    path(p, "oc_engine.pid");
    unlink(p);
}

JF(void, installCACert)(JNIEnv *env, jclass c, jboolean isSystemApp, jstring caPath) {}

JF(void, setOCRootCAStatus)(JNIEnv *env, jclass c, jboolean trusted) {}

JF(void, changeADBlockMode)(JNIEnv *env, jclass c, jint mode) {}

JF(void, updateDebugDataSettings)(JNIEnv *env, jclass c, jint module, jint interval, jint flags) {}

JF(jstring, get_1system_1prop)(JNIEnv *env, jclass c, jstring name) {
    jclass sp = (*env)->FindClass(env, "android/os/SystemProperties");
    jmethodID get = sp ? (*env)->GetStaticMethodID(env, sp, "get", "(Ljava/lang/String;)Ljava/lang/String;") : NULL;
    if (!get) {
        (*env)->ExceptionClear(env);
        return (*env)->NewStringUTF(env, "");
    }
    return (*env)->CallStaticObjectMethod(env, sp, get, name);
}

/* ---- packages ---- */

JF(jint, initPackageManager)(JNIEnv *env, jclass c, jobjectArray names, jobjectArray pkgs, jintArray uids,
        jintArray sharedUIds, jlongArray lastUpdated, jintArray versionCodes, jobjectArray versionNames,
        jbooleanArray trust) {
    jsize n = (*env)->GetArrayLength(env, pkgs);
    jint *u = (*env)->GetIntArrayElements(env, uids, NULL);
    char name[256];
    pthread_mutex_lock(&lock);
    clear(&packages);
    for (jsize i = 0; i < n; i++) {
        jobject s = (*env)->GetObjectArrayElement(env, pkgs, i);
        str(env, s, name, sizeof name);
        add(&packages, name, u[i]);
        (*env)->DeleteLocalRef(env, s);
    }
    /* first start: the installed preferred apps are blocked until the user says otherwise */
    char p[4096];
    path(p, BLOCKED);
    if (access(p, F_OK) != 0) {
        list prefer = read_list(PREFER, 0), blocked = {NULL, 0};
        for (int i = 0; i < prefer.n; i++)
            if (find(&packages, prefer.v[i].name) >= 0) add(&blocked, prefer.v[i].name, 0);
        write_list(BLOCKED, &blocked, 0);
        clear(&prefer);
        clear(&blocked);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseIntArrayElements(env, uids, u, JNI_ABORT);
    return 0;
}

/* action is the ordinal of com.pelvitec.crcs.Action: 1 ADDED, 2 REMOVED, 3 REPLACED */
JF(void, updatePackageManager)(JNIEnv *env, jclass c, jstring pkg, jstring label, jint uid, jint shared,
        jlong lastUpdate, jint versionCode, jstring versionName, jboolean trust, jint action) {
    char name[256];
    str(env, pkg, name, sizeof name);
    pthread_mutex_lock(&lock);
    if (action == 2) drop(&packages, name);
    else add(&packages, name, uid);
    pthread_mutex_unlock(&lock);
}

/* ---- ad blocking ---- */

JF(jobjectArray, getAdBlockedApps)(JNIEnv *env, jclass c) { return file_array(env, BLOCKED); }

JF(jint, setAppAdBlocked)(JNIEnv *env, jclass c, jstring pkg, jboolean blocked) {
    return set_member(env, BLOCKED, pkg, blocked);
}

JF(void, resetAdBlockApps)(JNIEnv *env, jclass c, jobjectArray names) { reset_set(env, BLOCKED, names); }

JF(jobjectArray, getAdBlockForbiddenApps)(JNIEnv *env, jclass c) { return file_array(env, FORBID); }

JF(jobjectArray, getAdBlockPreferredApps)(JNIEnv *env, jclass c) { return file_array(env, PREFER); }

/* 0 general, 1 financial, 2 medical; -1 when the app is not forbidden */
JF(jint, getAdBlockForbiddenReason)(JNIEnv *env, jclass c, jstring pkg) {
    char name[256];
    str(env, pkg, name, sizeof name);
    pthread_mutex_lock(&lock);
    list l = read_list(FORBID, 0);
    int i = find(&l, name), reason = i < 0 ? -1 : l.v[i].num;
    clear(&l);
    pthread_mutex_unlock(&lock);
    return reason;
}

/* ---- HTTPS filtering ---- */

JF(jint, setSslInterceptApp)(JNIEnv *env, jclass c, jstring pkg, jboolean enable) {
    return set_member(env, INTERCEPT, pkg, enable);
}

JF(void, resetSslInterceptApps)(JNIEnv *env, jclass c, jobjectArray names) { reset_set(env, INTERCEPT, names); }

JF(jobjectArray, getSslInterceptApps)(JNIEnv *env, jclass c) { return file_array(env, INTERCEPT); }

JF(jint, getAppFeatureSupported)(JNIEnv *env, jclass c, jstring pkg) {
    char name[256];
    str(env, pkg, name, sizeof name);
    pthread_mutex_lock(&lock);
    list rec = read_list(RECOMMEND, SSL_INTERCEPT_FEATURE), exc = read_list(EXCEPTION, 0);
    int mask = features(&rec, &exc, name);
    clear(&rec);
    clear(&exc);
    pthread_mutex_unlock(&lock);
    return mask;
}

/* True while an installed, ad-blocked app that wants HTTPS filtering doesn't have it. */
JF(jboolean, isAdvancedProtectionRequired)(JNIEnv *env, jclass c) {
    jboolean required = JNI_FALSE;
    pthread_mutex_lock(&lock);
    list blocked = read_list(BLOCKED, 0), intercepted = read_list(INTERCEPT, 0);
    list rec = read_list(RECOMMEND, SSL_INTERCEPT_FEATURE), exc = read_list(EXCEPTION, 0);
    for (int i = 0; i < blocked.n && !required; i++) {
        const char *name = blocked.v[i].name;
        required = find(&packages, name) >= 0 && find(&intercepted, name) < 0
                && (features(&rec, &exc, name) & SSL_INTERCEPT_FEATURE);
    }
    clear(&blocked);
    clear(&intercepted);
    clear(&rec);
    clear(&exc);
    pthread_mutex_unlock(&lock);
    return required;
}

JF(void, setDomainSSLInfo)(JNIEnv *env, jclass c, jstring domain, jint flag) {
    char name[256];
    str(env, domain, name, sizeof name);
    pthread_mutex_lock(&lock);
    list l = read_list(DOMAINS, 1);
    add(&l, name, flag);
    write_list(DOMAINS, &l, 1);
    clear(&l);
    pthread_mutex_unlock(&lock);
}

JF(jobjectArray, getDomainSSLInfo)(JNIEnv *env, jclass c) {
    jclass info = (*env)->FindClass(env, "com/pelvitec/asimov/ocengine/common/DomainSSLInfo");
    if (!info) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, info, "<init>", "(Ljava/lang/String;I)V");
    pthread_mutex_lock(&lock);
    list l = read_list(DOMAINS, 1);
    pthread_mutex_unlock(&lock);
    jobjectArray a = (*env)->NewObjectArray(env, l.n, info, NULL);
    for (int i = 0; i < l.n; i++) {
        jstring s = (*env)->NewStringUTF(env, l.v[i].name);
        jobject o = (*env)->NewObject(env, info, ctor, s, l.v[i].num);
        (*env)->SetObjectArrayElement(env, a, i, o);
        (*env)->DeleteLocalRef(env, s);
        (*env)->DeleteLocalRef(env, o);
    }
    clear(&l);
    return a;
}

/* ---- filter lists ---- */

JF(void, notifyEasylistUpdate)(JNIEnv *env, jclass c, jint listType) { log_line("easylist updated type=%d", listType); }

JF(void, notifyAdditionalEasylistUpdate)(JNIEnv *env, jclass c) { log_line("additional easylist updated"); }

/* ---- reports and logs ---- */

JF(void, reportZ7ServiceLog)(JNIEnv *env, jclass c, jlong millis, jbyte prio, jbyte svcid, jstring tag, jstring msg) {
    char t[256], m[8192];
    str(env, tag, t, sizeof t);
    str(env, msg, m, sizeof m);
    log_line("service time=%lld type=%d action=%d %s: %s", (long long) millis, prio, svcid, t, m);
}

JF(void, reportZ7SystemLog)(JNIEnv *env, jclass c, jbyte prio, jstring tag, jstring msg, jstring thr) {
    char t[8192], m[256], e[1024];
    str(env, tag, t, sizeof t);
    str(env, msg, m, sizeof m);
    str(env, thr, e, sizeof e);
    log_line("system type=%d %s: %s %s", prio, t, m, e);
}

JF(void, reportAppUninstallPredicting)(JNIEnv *env, jclass c, jstring type) {
    char t[256];
    str(env, type, t, sizeof t);
    log_line("uninstall predicting %s", t);
}

JF(void, forceUploadCrcs)(JNIEnv *env, jclass c) { log_line("crcs upload requested"); }

JF(void, triggerUploadLogcat)(JNIEnv *env, jclass c) { log_line("logcat upload requested"); }

/* ---- device state ---- */

JF(jint, screenStateChanged)(JNIEnv *env, jclass c, jboolean on) { return 0; }

JF(jint, batteryStateChanged)(JNIEnv *env, jclass c, jint level, jboolean isCharging) { return 0; }

JF(jint, onDataConnectionStateChanged)(JNIEnv *env, jclass c, jlong jiffi, jlong traffic, jint dataState, jint gsm) { return 0; }

JF(jint, onServiceStateChanged)(JNIEnv *env, jclass c, jlong jiffi, jlong traffic, jint gsm) { return 0; }

JF(jint, onDataActivityStateChanged)(JNIEnv *env, jclass c, jlong jiffi, jlong traffic, jint state) { return 0; }

JF(void, activeNetworkChanged)(JNIEnv *env, jclass c, jstring ssid, jstring mac, jstring name, jstring agent,
        jstring tp, jint nai, jint dbm, jboolean connected) {}

JF(void, connectionStateChanged)(JNIEnv *env, jclass c, jint type, jint state, jboolean paused, jint notice,
        jboolean failover, jboolean available) {}

JF(void, connectionStateWifi)(JNIEnv *env, jclass c, jstring mac, jstring name, jstring ip) {}

JF(void, connectionStateMobile)(JNIEnv *env, jclass c, jobjectArray extras, jint state, jint subtype, jint type,
        jint restricted) {}

JF(void, connectionStateWimax)(JNIEnv *env, jclass c, jstring info) {}

/* ---- timers and CPU ---- */

JF(void, onWakeUp)(JNIEnv *env, jclass c) {}

JF(void, executeWakelockTask)(JNIEnv *env, jclass c, jint type, jstring tag) {
    char t[256];
    str(env, tag, t, sizeof t);
    log_line("wakelock task type=%d tag=%s", type, t);
}

JF(jint, getCPUUsageInterval)(JNIEnv *env, jclass c) { return cpu_interval; }

JF(jboolean, isCPUUsageEnabled)(JNIEnv *env, jclass c) { return cpu_enabled; }

/* Logs the process's CPU use since the previous check, from /proc/self/stat. */
JF(void, checkCPUUsage)(JNIEnv *env, jclass c) {
    char buf[1024], *p;
    unsigned long utime, stime;
    FILE *f = fopen("/proc/self/stat", "r");
    if (!f) return;
    size_t n = fread(buf, 1, sizeof buf - 1, f);
    fclose(f);
    buf[n] = 0;
    /* fields after the command name: state is the 3rd, utime and stime the 14th and 15th */
    if (!(p = strrchr(buf, ')')) || sscanf(p + 2, "%*c %*d %*d %*d %*d %*d %*u %*u %*u %*u %*u %lu %lu",
            &utime, &stime) != 2) return;
    long long ticks = utime + stime, wall = now_ms();
    if (cpu_ticks >= 0 && wall > cpu_wall)
        log_line("cpu usage=%lld%%", (ticks - cpu_ticks) * 1000 * 100 / sysconf(_SC_CLK_TCK) / (wall - cpu_wall));
    cpu_ticks = ticks;
    cpu_wall = wall;
}
