/* security-lib: native side of SecurityModule and SecureDataManager. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <dirent.h>
#include <sys/inotify.h>
#include <sys/prctl.h>

#define SM(name) Java_com_dratalin_hulizhushou_reactpackage_SecurityModule_##name

static volatile int fs_running = 0, frida_running = 0;
static int fs_fd = -1;
static pthread_t fs_thread, frida_thread;

static int file_contains(const char *path, const char *needle) {
    FILE *f = fopen(path, "r");
    char line[512];
    int found = 0;
    if (!f) return 0;
    while (!found && fgets(line, sizeof line, f)) found = strstr(line, needle) != NULL;
    fclose(f);
    return found;
}

static int tracer_pid(void) {
    FILE *f = fopen("/proc/self/status", "r");
    char line[256];
    int pid = 0;
    if (!f) return 0;
    while (fgets(line, sizeof line, f))
        if (strncmp(line, "TracerPid:", 10) == 0) pid = atoi(line + 10);
    fclose(f);
    return pid;
}

static int frida_present(void) {
    return file_contains("/proc/self/maps", "frida") || file_contains("/proc/self/maps", "gum-js-loop");
}

JNIEXPORT void JNICALL SM(nativeStartFridaMonitor)(JNIEnv *env, jobject self);

/* Starts the Frida monitor, which nativeStopFridaMonitor ends. */
JNIEXPORT void JNICALL SM(nativeInitSecurity)(JNIEnv *env, jobject self) {
    SM(nativeStartFridaMonitor)(env, self);
}

/* Non-dumpable: other processes can neither attach to this one nor dump its memory. */
JNIEXPORT void JNICALL SM(nativeInitMemoryProtection)(JNIEnv *env, jobject self) {
    prctl(PR_SET_DUMPABLE, 0, 0, 0, 0);
}
JNIEXPORT void JNICALL SM(nativeInitAntiFrida)(JNIEnv *env, jobject self) {}

/* True while no debugger is attached. */
JNIEXPORT jboolean JNICALL SM(nativeSecurityCheck)(JNIEnv *env, jobject self) {
    return tracer_pid() == 0;
}

/* True when Frida's agent is mapped into this process. */
JNIEXPORT jboolean JNICALL SM(nativeCheckFrida)(JNIEnv *env, jobject self) {
    return frida_present();
}

/* True when a dex or jar from a writable temp folder is mapped. */
JNIEXPORT jboolean JNICALL SM(nativeCheckDexInjection)(JNIEnv *env, jobject self) {
    return file_contains("/proc/self/maps", "/data/local/tmp");
}

/* True when another process is tracing this one (as memory dumpers do). */
JNIEXPORT jboolean JNICALL SM(nativeCheckMemoryDump)(JNIEnv *env, jobject self) {
    return tracer_pid() != 0;
}

static const char *names[] = {"frida", "xposed", "substrate", "magisk"};

static int suspicious(const char *name) {
    for (size_t i = 0; i < sizeof names / sizeof *names; i++)
        if (strstr(name, names[i])) return 1;
    return 0;
}

/* True when the folder holds a file named like a known hooking tool. */
JNIEXPORT jboolean JNICALL SM(nativeCheckSuspiciousFiles)(JNIEnv *env, jobject self, jstring jpath) {
    const char *path;
    DIR *dir;
    struct dirent *e;
    int found = 0;
    if (!jpath) return JNI_FALSE;
    path = (*env)->GetStringUTFChars(env, jpath, NULL);
    dir = opendir(path);
    while (dir && !found && (e = readdir(dir))) found = suspicious(e->d_name);
    if (dir) closedir(dir);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return found;
}

/* Reports each created file named like a known hooking tool. */
static void *fs_loop(void *arg) {
    char buf[4096] __attribute__((aligned(__alignof__(struct inotify_event))));
    struct inotify_event *ev;
    ssize_t len;
    while (fs_running && (len = read(fs_fd, buf, sizeof buf)) > 0)
        for (char *p = buf; p < buf + len; p += sizeof *ev + ev->len) {
            ev = (struct inotify_event *)p;
            if ((ev->mask & IN_CREATE) && ev->len && suspicious(ev->name))
                fprintf(stderr, "security-lib: suspicious file created: %s\n", ev->name);
        }
    return NULL;
}

JNIEXPORT void JNICALL SM(nativeStartFilesystemMonitor)(JNIEnv *env, jobject self, jstring jpath) {
    const char *path;
    if (fs_running || !jpath) return;
    path = (*env)->GetStringUTFChars(env, jpath, NULL);
    fs_fd = inotify_init();
    if (fs_fd >= 0 && inotify_add_watch(fs_fd, path, IN_CREATE | IN_MODIFY | IN_DELETE) >= 0) {
        fs_running = 1;
        pthread_create(&fs_thread, NULL, fs_loop, NULL);
        pthread_detach(fs_thread);
    }
    (*env)->ReleaseStringUTFChars(env, jpath, path);
}

JNIEXPORT void JNICALL SM(nativeStopFilesystemMonitor)(JNIEnv *env, jobject self) {
    if (!fs_running) return;
    fs_running = 0;
    close(fs_fd);
    fs_fd = -1;
}

static void *frida_loop(void *arg) {
    while (frida_running) {
        if (frida_present()) fprintf(stderr, "security-lib: Frida detected\n");
        sleep(1);
    }
    return NULL;
}

JNIEXPORT void JNICALL SM(nativeStartFridaMonitor)(JNIEnv *env, jobject self) {
    if (frida_running) return;
    frida_running = 1;
    pthread_create(&frida_thread, NULL, frida_loop, NULL);
    pthread_detach(frida_thread);
}

JNIEXPORT void JNICALL SM(nativeStopFridaMonitor)(JNIEnv *env, jobject self) {
    frida_running = 0;
}

/* FNV-1a, 64 bits, folded over a string. */
static unsigned long long fnv(unsigned long long h, const char *s) {
    for (; *s; s++) h = (h ^ (unsigned char)*s) * 1099511628211ULL;
    return h;
}

static int cmp_str(const void *a, const void *b) {
    return strcmp(*(char *const *)a, *(char *const *)b);
}

/* Digest of "k=v&" over the params sorted by key, then the app signature. */
JNIEXPORT jstring JNICALL SM(nativeGenerateSignature)(JNIEnv *env, jobject self, jobject params, jstring jsig) {
    jclass mapc = (*env)->FindClass(env, "java/util/Map");
    jclass setc = (*env)->FindClass(env, "java/util/Set");
    jobject keys = (*env)->CallObjectMethod(env, params,
        (*env)->GetMethodID(env, mapc, "keySet", "()Ljava/util/Set;"));
    jobjectArray arr = (*env)->CallObjectMethod(env, keys,
        (*env)->GetMethodID(env, setc, "toArray", "()[Ljava/lang/Object;"));
    jmethodID get = (*env)->GetMethodID(env, mapc, "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
    jsize n = (*env)->GetArrayLength(env, arr);
    char **pairs = calloc(n ? n : 1, sizeof *pairs);
    unsigned long long h1 = 14695981039346656037ULL, h2 = 1469598103934665603ULL;
    char out[33];
    for (jsize i = 0; i < n; i++) {
        jstring k = (*env)->GetObjectArrayElement(env, arr, i);
        jstring v = (*env)->CallObjectMethod(env, params, get, k);
        const char *ks = (*env)->GetStringUTFChars(env, k, NULL);
        const char *vs = v ? (*env)->GetStringUTFChars(env, v, NULL) : "";
        pairs[i] = malloc(strlen(ks) + strlen(vs) + 3);
        sprintf(pairs[i], "%s=%s&", ks, vs);
        (*env)->ReleaseStringUTFChars(env, k, ks);
        if (v) (*env)->ReleaseStringUTFChars(env, v, vs);
    }
    qsort(pairs, n, sizeof *pairs, cmp_str);
    for (jsize i = 0; i < n; i++) {
        h1 = fnv(h1, pairs[i]);
        h2 = fnv(h2 ^ h1, pairs[i]);
        free(pairs[i]);
    }
    free(pairs);
    if (jsig) {
        const char *s = (*env)->GetStringUTFChars(env, jsig, NULL);
        h1 = fnv(h1, s);
        h2 = fnv(h2 ^ h1, s);
        (*env)->ReleaseStringUTFChars(env, jsig, s);
    }
    snprintf(out, sizeof out, "%016llx%016llx", h1, h2);
    return (*env)->NewStringUTF(env, out);
}

/* Zeroes length bytes of a direct buffer from offset. */
JNIEXPORT void JNICALL Java_com_dratalin_hulizhushou_security_SecureDataManager_nativeClearMemory(
        JNIEnv *env, jclass cls, jobject buffer, jint offset, jint length) {
    char *base = (*env)->GetDirectBufferAddress(env, buffer);
    jlong cap = (*env)->GetDirectBufferCapacity(env, buffer);
    if (base && offset >= 0 && length > 0 && offset + (jlong)length <= cap)
        memset(base + offset, 0, (size_t)length);
}
