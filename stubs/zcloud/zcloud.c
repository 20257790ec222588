/*
 * zcloud.c - stand-in for the native zcloud library (libzcloud.so).
 *
 * The real library is a closed native cloud client and event bus. The cloud
 * behind it is a server that commands devices, and it is not rebuilt here.
 * This stand-in talks to no server. It only records and logs what it is given,
 * keeps what it is set (the certificate path), and runs a real in-process
 * event bus for com.prinevia.zdeviceevents.ZDeviceEvents.
 *
 * Recording: every Zcloud call writes "zcloud: <name> <args>" to stderr, with
 * byte arrays shown as "<n> bytes". When ZCLOUD_RECORD names a file, the call
 * is also appended to it as one line: "<name> <args>". Byte arrays are written
 * as lowercase hex, null strings as "null", and secrets only as "<n chars>".
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <ctype.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/types.h>

/* ---- small helpers ---------------------------------------------------- */

typedef struct { char *s; size_t n, cap; } buf_t;

static void bput(buf_t *b, const char *t, size_t k)
{
    if (b->n + k + 1 > b->cap) {
        size_t cap = (b->n + k + 1) * 2;
        char *s = realloc(b->s, cap);
        if (!s) return;
        b->s = s;
        b->cap = cap;
    }
    memcpy(b->s + b->n, t, k);
    b->n += k;
    b->s[b->n] = '\0';
}

static void bputs(buf_t *b, const char *t) { bput(b, t, strlen(t)); }

/* Copies a Java string into malloc'd modified UTF-8; NULL for a null string. */
static char *jdup(JNIEnv *env, jstring js)
{
    if (!js) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, js, NULL);
    if (!c) return NULL;
    char *d = strdup(c);
    (*env)->ReleaseStringUTFChars(env, js, c);
    return d;
}

/* Describes and clears a pending Java exception; returns whether there was one. */
static int clear_exc(JNIEnv *env)
{
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    return 1;
}

/* ---- recording -------------------------------------------------------- */

static pthread_mutex_t rec_lock = PTHREAD_MUTEX_INITIALIZER;

/*
 * Records one call. types has one letter per argument: 'i' jint, 'b' jbyteArray,
 * 's' jstring, 'S' secret jstring (only its length is written).
 */
static void rec(JNIEnv *env, const char *name, const char *types, ...)
{
    buf_t file = {0}, err = {0}; /* the record line; the stderr line (bytes as a count) */
    char tmp[48];
    va_list ap;

    bputs(&file, name);
    bputs(&err, name);
    va_start(ap, types);
    for (const char *t = types; *t; t++) {
        char *c = NULL;
        if (*t == 'i') {
            snprintf(tmp, sizeof tmp, "%d", (int)va_arg(ap, jint));
            c = strdup(tmp);
        } else if (*t == 'b') {
            jbyteArray arr = va_arg(ap, jbyteArray);
            if (arr) {
                jsize n = (*env)->GetArrayLength(env, arr);
                jbyte *p = n ? (*env)->GetByteArrayElements(env, arr, NULL) : NULL;
                bputs(&file, " ");
                for (jsize i = 0; p && i < n; i++) {
                    snprintf(tmp, sizeof tmp, "%02x", (unsigned char)p[i]);
                    bput(&file, tmp, 2);
                }
                if (p) (*env)->ReleaseByteArrayElements(env, arr, p, JNI_ABORT);
                snprintf(tmp, sizeof tmp, " %d bytes", (int)n);
                bputs(&err, tmp);
                continue;
            }
        } else if (*t == 'S') {
            jstring js = va_arg(ap, jstring);
            snprintf(tmp, sizeof tmp, "<%d chars>", js ? (int)(*env)->GetStringLength(env, js) : 0);
            c = js ? strdup(tmp) : NULL;
        } else {
            c = jdup(env, va_arg(ap, jstring));
        }
        bputs(&file, " ");
        bputs(&file, c ? c : "null");
        bputs(&err, " ");
        bputs(&err, c ? c : "null");
        free(c);
    }
    va_end(ap);

    pthread_mutex_lock(&rec_lock);
    fprintf(stderr, "zcloud: %s\n", err.s ? err.s : name);
    const char *path = getenv("ZCLOUD_RECORD");
    FILE *f = path && *path ? fopen(path, "a") : NULL;
    if (f) {
        fprintf(f, "%s\n", file.s ? file.s : name);
        fflush(f);
        fclose(f);
    }
    pthread_mutex_unlock(&rec_lock);
    free(file.s);
    free(err.s);
}

/* ---- com.prinevia.zips.Zcloud ----------------------------------------- */

#define ZC(fn) JNICALL Java_com_prinevia_zips_Zcloud_##fn

JNIEXPORT void ZC(setApp)(JNIEnv *env, jclass c, jint app)
{ (void)c; rec(env, "setApp", "i", app); }

JNIEXPORT void ZC(notifyCommand)(JNIEnv *env, jclass c, jbyteArray bytes)
{ (void)c; rec(env, "notifyCommand", "b", bytes); }

JNIEXPORT void ZC(notifyEvent)(JNIEnv *env, jclass c, jbyteArray bytes)
{ (void)c; rec(env, "notifyEvent", "b", bytes); }

JNIEXPORT void ZC(setConnectionState)(JNIEnv *env, jclass c, jint type, jstring ssid, jstring bssid)
{ (void)c; rec(env, "setConnectionState", "iss", type, ssid, bssid); }

JNIEXPORT void ZC(notifyScreenOn)(JNIEnv *env, jclass c)
{ (void)c; rec(env, "notifyScreenOn", ""); }

JNIEXPORT void ZC(updatePhishingDB)(JNIEnv *env, jclass c)
{ (void)c; rec(env, "updatePhishingDB", ""); }

/* Logins answer with no session: an empty string. */
JNIEXPORT jstring ZC(login__Ljava_lang_String_2)(JNIEnv *env, jclass c, jstring group)
{ (void)c; rec(env, "login", "s", group); return (*env)->NewStringUTF(env, ""); }

JNIEXPORT jstring ZC(login__Ljava_lang_String_2Ljava_lang_String_2)(JNIEnv *env, jclass c,
                                                                    jstring user, jstring password)
{ (void)c; rec(env, "login", "sS", user, password); return (*env)->NewStringUTF(env, ""); }

JNIEXPORT jstring ZC(loginWithJWT)(JNIEnv *env, jclass c, jstring jwt)
{ (void)c; rec(env, "loginWithJWT", "S", jwt); return (*env)->NewStringUTF(env, ""); }

/* The certificate path kept by setCert, guarded by rec_lock. */
static char *cert_path;

JNIEXPORT jboolean ZC(setCert)(JNIEnv *env, jclass c, jstring path)
{
    (void)c;
    rec(env, "setCert", "s", path);
    char *p = jdup(env, path);
    FILE *f = p ? fopen(p, "r") : NULL;
    int ok = f != NULL;
    if (ok) fclose(f);
    else { free(p); p = NULL; }
    pthread_mutex_lock(&rec_lock);
    free(cert_path);
    cert_path = p;
    pthread_mutex_unlock(&rec_lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/*
 * Reads the kept cert file now. With pins == 0, appends its complete PEM blocks
 * (each line newline-terminated) to out. With pins != 0, appends each
 * "pin-sha256:" value NUL-terminated. Trailing whitespace/CR is trimmed from
 * every line. Returns the number of values appended.
 */
static size_t scan_cert(int pins, buf_t *out)
{
    static const char pin[] = "pin-sha256:";
    pthread_mutex_lock(&rec_lock);
    char *path = cert_path ? strdup(cert_path) : NULL;
    pthread_mutex_unlock(&rec_lock);
    FILE *f = path ? fopen(path, "r") : NULL;
    free(path);
    if (!f) return 0;

    char *line = NULL;
    size_t cap = 0, start = 0, count = 0;
    int in = 0;
    ssize_t n;
    while ((n = getline(&line, &cap, f)) >= 0) {
        while (n > 0 && isspace((unsigned char)line[n - 1])) line[--n] = '\0';
        if (pins) {
            if (strncmp(line, pin, sizeof pin - 1) == 0) {
                bput(out, line + sizeof pin - 1, strlen(line + sizeof pin - 1) + 1);
                count++;
            }
            continue;
        }
        if (!in && strncmp(line, "-----BEGIN", 10) == 0) { in = 1; start = out->n; }
        if (!in) continue;
        bputs(out, line);
        bputs(out, "\n");
        if (strncmp(line, "-----END", 8) == 0) { in = 0; count++; }
    }
    if (in && out->s) out->s[out->n = start] = '\0'; /* drop an unterminated block */
    free(line);
    fclose(f);
    return count;
}

JNIEXPORT jstring ZC(readCerts)(JNIEnv *env, jclass c)
{
    buf_t out = {0};
    (void)c;
    rec(env, "readCerts", "");
    scan_cert(0, &out);
    jstring r = (*env)->NewStringUTF(env, out.s ? out.s : "");
    free(out.s);
    return r;
}

JNIEXPORT jobjectArray ZC(readPublicKeyHashes)(JNIEnv *env, jclass c)
{
    buf_t out = {0};
    (void)c;
    rec(env, "readPublicKeyHashes", "");
    size_t n = scan_cert(1, &out);
    jclass sc = (*env)->FindClass(env, "java/lang/String");
    jobjectArray arr = sc ? (*env)->NewObjectArray(env, (jsize)n, sc, NULL) : NULL;
    const char *p = out.s;
    for (size_t i = 0; arr && p && p < out.s + out.n && i < n; i++, p += strlen(p) + 1) {
        jstring s = (*env)->NewStringUTF(env, p);
        (*env)->SetObjectArrayElement(env, arr, (jsize)i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    free(out.s);
    return arr;
}

/* ---- com.prinevia.zlog.ZLog ------------------------------------------- */

JNIEXPORT void JNICALL Java_com_prinevia_zlog_ZLog_logFromJava(JNIEnv *env, jclass c, jint level,
                                                             jstring tag, jstring msg)
{
    (void)c;
    char x = (level >= 2 && level <= 5) ? "EWID"[level - 2] : '?';
    char *t = jdup(env, tag), *m = jdup(env, msg);
    fprintf(stderr, "%c/%s: %s\n", x, t ? t : "null", m ? m : "null");
    free(t);
    free(m);
}

/* 5 lets every line through; 0 would mean logging is off. */
JNIEXPORT jint JNICALL Java_com_prinevia_zlog_ZLog_getZLogLevel(JNIEnv *env, jclass c)
{ (void)env; (void)c; return 5; }

/* ---- com.prinevia.zips.ZIAPInterface ---------------------------------- */

/* Built-in config: deliberately empty (no licence key or token is made up). */
static const char *const config_table[][2] = {
    { NULL, NULL } /* end marker */
};

JNIEXPORT jstring JNICALL Java_com_prinevia_zips_ZIAPInterface_getConfigValueFromNative(
    JNIEnv *env, jclass c, jstring key)
{
    (void)c;
    char *k = jdup(env, key);
    const char *val = NULL;
    for (size_t i = 0; k && config_table[i][0]; i++)
        if (strcmp(config_table[i][0], k) == 0) { val = config_table[i][1]; break; }
    free(k);
    return val ? (*env)->NewStringUTF(env, val) : NULL;
}

/* ---- com.prinevia.zdeviceevents.ZDeviceEvents: the event bus ---------- */

typedef struct { jlong id; char *name; jobject ref; } listener_t; /* name NULL = all */

static pthread_mutex_t bus_lock = PTHREAD_MUTEX_INITIALIZER;
#define MAX_LISTENERS 256
static listener_t listeners[MAX_LISTENERS];
static size_t n_listeners;
static jlong next_id = 1;
static jobject owner; /* global ref to the ZDeviceEvents whose submitToJava is called */

#define ZDE(fn) JNICALL Java_com_prinevia_zdeviceevents_ZDeviceEvents_##fn

JNIEXPORT jboolean ZDE(registerJava)(JNIEnv *env, jobject self)
{
    jobject ref = (*env)->NewGlobalRef(env, self);
    pthread_mutex_lock(&bus_lock);
    jobject old = owner;
    owner = ref;
    pthread_mutex_unlock(&bus_lock);
    if (old) (*env)->DeleteGlobalRef(env, old);
    return JNI_TRUE;
}

JNIEXPORT jlong ZDE(registerListenerJava)(JNIEnv *env, jobject self, jstring name, jobject listener)
{
    (void)self;
    listener_t l = { 0, jdup(env, name), (*env)->NewGlobalRef(env, listener) };
    pthread_mutex_lock(&bus_lock);
    if (n_listeners < MAX_LISTENERS) {
        l.id = next_id++;
        listeners[n_listeners++] = l;
    }
    pthread_mutex_unlock(&bus_lock);
    if (!l.id) { /* table full */
        fprintf(stderr, "zcloud: listener table full (%d)\n", MAX_LISTENERS);
        free(l.name);
        if (l.ref) (*env)->DeleteGlobalRef(env, l.ref);
    }
    return l.id;
}

JNIEXPORT jboolean ZDE(deregisterListenerJava)(JNIEnv *env, jobject self, jlong id)
{
    listener_t gone = { 0, NULL, NULL };
    (void)self;
    pthread_mutex_lock(&bus_lock);
    for (size_t i = 0; i < n_listeners && !gone.id; i++) {
        if (listeners[i].id != id) continue;
        gone = listeners[i];
        memmove(&listeners[i], &listeners[i + 1], (--n_listeners - i) * sizeof *listeners);
    }
    pthread_mutex_unlock(&bus_lock);
    free(gone.name);
    if (gone.ref) (*env)->DeleteGlobalRef(env, gone.ref);
    return gone.id ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean ZDE(deregisterJava)(JNIEnv *env, jobject self)
{
    (void)self;
    pthread_mutex_lock(&bus_lock);
    for (size_t i = 0; i < n_listeners; i++) {
        free(listeners[i].name);
        if (listeners[i].ref) (*env)->DeleteGlobalRef(env, listeners[i].ref);
    }
    n_listeners = 0;
    if (owner) (*env)->DeleteGlobalRef(env, owner);
    owner = NULL;
    pthread_mutex_unlock(&bus_lock);
    return JNI_TRUE;
}

/*
 * Delivers an event to every matching listener through owner.submitToJava.
 * Matching listeners are snapshotted under the lock; the Java calls run outside
 * it, so listeners may listen or submit re-entrantly. Each response goes to
 * callback.onResponse when a callback is given.
 */
static jboolean dispatch(JNIEnv *env, jstring jname, jstring data, jobject callback)
{
    if ((*env)->PushLocalFrame(env, MAX_LISTENERS + 8) < 0) return JNI_FALSE;
    char *name = jdup(env, jname);
    jobject snap[MAX_LISTENERS];
    size_t k = 0, delivered = 0;
    pthread_mutex_lock(&bus_lock);
    jobject self = owner ? (*env)->NewLocalRef(env, owner) : NULL;
    for (size_t i = 0; i < n_listeners; i++) {
        const char *ln = listeners[i].name;
        if (!ln || (name && strcmp(ln, name) == 0))
            snap[k++] = (*env)->NewLocalRef(env, listeners[i].ref);
    }
    pthread_mutex_unlock(&bus_lock);
    free(name);

    if (self && k) {
        jmethodID submit = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "submitToJava",
            "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
        clear_exc(env);
        jmethodID on = callback ? (*env)->GetMethodID(env, (*env)->GetObjectClass(env, callback),
                                                      "onResponse", "(Ljava/lang/String;)V") : NULL;
        clear_exc(env);
        for (size_t i = 0; submit && i < k; i++, delivered++) {
            jobject r = (*env)->CallObjectMethod(env, self, submit, snap[i], jname, data);
            if (clear_exc(env)) r = NULL; /* a failing listener must not stop the others */
            if (on) {
                (*env)->CallVoidMethod(env, callback, on, r);
                clear_exc(env);
            }
            if (r) (*env)->DeleteLocalRef(env, r);
        }
    }
    (*env)->PopLocalFrame(env, NULL); /* frees self, the snapshot and class refs */
    return delivered ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean ZDE(submitFromJava)(JNIEnv *env, jobject self, jstring name, jstring data)
{ (void)self; return dispatch(env, name, data, NULL); }

JNIEXPORT jboolean ZDE(submitFromJavaForResponse)(JNIEnv *env, jobject self, jstring name,
                                                  jstring data, jobject callback)
{ (void)self; return dispatch(env, name, data, callback); }
