/*
 * Stand-in for the native container engine libjalmeto_disk: not the real engine, and no encryption.
 * The build (src/build/android.sh) compiles it with gcc against the JDK's JNI headers.
 *
 * Its container is a POSIX ustar tar archive whose first member is a regular file ".password"
 * that holds the password. Member names are relative ("docs/", "docs/a.txt", "a.txt"); a
 * directory is a member whose name ends in '/', or is implied by a deeper member's name.
 * Make one with: tar --format=ustar -cf box.tar .password docs a.txt
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define BLOCK 512
#define PASSWORD_MEMBER ".password"

static char *g_container = NULL; /* path of the open container, NULL when none is open */
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

struct member {
    char name[257];
    long size;
    long offset; /* where the member's data starts */
    char type;
};

/* Calls the static JNI.<method>(String) with "<fmt with arg>" */
static void call_java(JNIEnv *env, const char *method, const char *fmt, const char *arg)
{
    char msg[1024];
    jclass cls = (*env)->FindClass(env, "com/jalmeto/browser/JNI");
    jmethodID mid = cls ? (*env)->GetStaticMethodID(env, cls, method, "(Ljava/lang/String;)V") : NULL;
    if (mid != NULL) {
        snprintf(msg, sizeof msg, fmt, arg);
        (*env)->CallStaticVoidMethod(env, cls, mid, (*env)->NewStringUTF(env, msg));
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    }
}

/* Reads the header at the file's position and moves past the member's data: 1 for a member,
   0 at the end of the archive or when the block is no ustar header */
static int read_member(FILE *f, struct member *m)
{
    unsigned char h[BLOCK];
    char size[13];
    long pos = ftell(f);
    if (fread(h, 1, BLOCK, f) != BLOCK || h[0] == 0 || memcmp(h + 257, "ustar", 5) != 0) {
        return 0;
    }
    if (h[345] != 0) {
        snprintf(m->name, sizeof m->name, "%.155s/%.100s", (char *) h + 345, (char *) h);
    } else {
        snprintf(m->name, sizeof m->name, "%.100s", (char *) h);
    }
    memcpy(size, h + 124, 12);
    size[12] = 0;
    m->size = strtol(size, NULL, 8);
    m->type = (char) h[156];
    m->offset = pos + BLOCK;
    fseek(f, m->offset + (m->size + BLOCK - 1) / BLOCK * BLOCK, SEEK_SET);
    return 1;
}

static int is_regular(const struct member *m)
{
    return m->type == '0' || m->type == 0;
}

/* Copies n bytes from one stream to another; 0 on a short read or write */
static int copy(FILE *from, FILE *to, long n)
{
    char buf[8192];
    while (n > 0) {
        size_t len = n < (long) sizeof buf ? (size_t) n : sizeof buf;
        if (fread(buf, 1, len, from) != len || fwrite(buf, 1, len, to) != len) {
            return 0;
        }
        n -= (long) len;
    }
    return 1;
}

JNIEXPORT jstring JNICALL Java_com_jalmeto_browser_JNI_openVolume(JNIEnv *env, jclass cls, jstring jpath, jstring jpass)
{
    jstring res = NULL;
    struct member m;
    const char *path, *pass;
    FILE *f;
    if (jpath == NULL || jpass == NULL) {
        return NULL;
    }
    pthread_mutex_lock(&g_lock);
    free(g_container);
    g_container = NULL;
    path = (*env)->GetStringUTFChars(env, jpath, NULL);
    pass = (*env)->GetStringUTFChars(env, jpass, NULL);
    f = fopen(path, "rb");
    if (f == NULL) {
        call_java(env, "jniLog", "openVolume: can't read %s", path);
    } else if (!read_member(f, &m) || strcmp(m.name, PASSWORD_MEMBER) != 0 || !is_regular(&m)) {
        call_java(env, "jniLog", "openVolume: %s is not a container", path);
        call_java(env, "jniDialogMessage", "%s is not a container", path);
    } else {
        long len = (long) strlen(pass);
        char *stored = malloc(len + 1);
        fseek(f, m.offset, SEEK_SET);
        if (m.size == len && fread(stored, 1, len, f) == (size_t) len && memcmp(stored, pass, len) == 0) {
            g_container = strdup(path);
            res = (*env)->NewStringUTF(env, path);
            call_java(env, "jniLog", "openVolume: opened %s", path);
        } else {
            call_java(env, "jniLog", "openVolume: wrong password for %s", path);
        }
        free(stored);
    }
    if (f != NULL) {
        fclose(f);
    }
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    (*env)->ReleaseStringUTFChars(env, jpass, pass);
    pthread_mutex_unlock(&g_lock);
    return res;
}

JNIEXPORT jobjectArray JNICALL Java_com_jalmeto_browser_JNI_browsePath(JNIEnv *env, jclass cls, jstring jpath)
{
    jobjectArray res = NULL;
    struct member m;
    char dir[257];
    char **names = NULL;
    int count = 0, i;
    size_t len;
    const char *path, *p;
    FILE *f;
    pthread_mutex_lock(&g_lock);
    f = (g_container != NULL && jpath != NULL) ? fopen(g_container, "rb") : NULL;
    if (f == NULL) {
        pthread_mutex_unlock(&g_lock);
        return NULL;
    }
    /* "/" gives "", "/docs" and "/docs/" give "docs/" */
    path = (*env)->GetStringUTFChars(env, jpath, NULL);
    for (p = path; *p == '/'; p++) {
    }
    snprintf(dir, sizeof dir - 1, "%s", p);
    len = strlen(dir);
    if (len > 0 && dir[len - 1] != '/') {
        strcpy(dir + len++, "/");
    }
    while (read_member(f, &m)) {
        const char *rest = m.name + len, *slash;
        char *child;
        if (strcmp(m.name, PASSWORD_MEMBER) == 0 || strncmp(m.name, dir, len) != 0 || *rest == 0) {
            continue;
        }
        slash = strchr(rest, '/');
        child = strndup(rest, slash ? (size_t) (slash - rest + 1) : strlen(rest));
        for (i = 0; i < count && strcmp(names[i], child) != 0; i++) {
        }
        if (i < count) {
            free(child);
            continue;
        }
        names = realloc(names, (count + 1) * sizeof *names);
        names[count++] = child;
    }
    fclose(f);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (count > 0) {
        res = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    }
    for (i = 0; i < count; i++) {
        (*env)->SetObjectArrayElement(env, res, i, (*env)->NewStringUTF(env, names[i]));
        free(names[i]);
    }
    free(names);
    pthread_mutex_unlock(&g_lock);
    return res;
}

JNIEXPORT void JNICALL Java_com_jalmeto_browser_JNI_closeVolume(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&g_lock);
    free(g_container);
    g_container = NULL;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jstring JNICALL Java_com_jalmeto_browser_JNI_exportFile(JNIEnv *env, jclass cls, jstring jsrc, jstring jdest)
{
    jstring res = NULL;
    struct member m;
    long offset = -1, size = 0;
    const char *src, *dest, *name;
    FILE *f, *out;
    pthread_mutex_lock(&g_lock);
    f = (g_container != NULL && jsrc != NULL && jdest != NULL) ? fopen(g_container, "rb") : NULL;
    if (f == NULL) {
        pthread_mutex_unlock(&g_lock);
        return NULL;
    }
    src = (*env)->GetStringUTFChars(env, jsrc, NULL);
    dest = (*env)->GetStringUTFChars(env, jdest, NULL);
    for (name = src; *name == '/'; name++) {
    }
    /* the last member of that name wins */
    while (read_member(f, &m)) {
        if (is_regular(&m) && strcmp(m.name, name) == 0 && strcmp(name, PASSWORD_MEMBER) != 0) {
            offset = m.offset;
            size = m.size;
        }
    }
    out = offset >= 0 ? fopen(dest, "wb") : NULL;
    if (out != NULL) {
        int ok;
        fseek(f, offset, SEEK_SET);
        ok = copy(f, out, size);
        if (fclose(out) == 0 && ok) {
            res = jdest;
            call_java(env, "jniLog", "exportFile: wrote %s", dest);
        }
    } else {
        call_java(env, "jniLog", "exportFile: can't export %s", src);
    }
    fclose(f);
    (*env)->ReleaseStringUTFChars(env, jsrc, src);
    (*env)->ReleaseStringUTFChars(env, jdest, dest);
    pthread_mutex_unlock(&g_lock);
    return res;
}

JNIEXPORT jstring JNICALL Java_com_jalmeto_browser_JNI_importFile(JNIEnv *env, jclass cls, jstring jsrc, jstring jdest)
{
    jstring res = NULL;
    struct member m;
    unsigned char h[BLOCK], zeros[3 * BLOCK];
    unsigned int sum = 0;
    long end, size;
    size_t pad;
    int i, ok;
    const char *src, *dest, *name;
    FILE *in, *f;
    if (jsrc == NULL || jdest == NULL) {
        return NULL;
    }
    pthread_mutex_lock(&g_lock);
    src = (*env)->GetStringUTFChars(env, jsrc, NULL);
    dest = (*env)->GetStringUTFChars(env, jdest, NULL);
    for (name = dest; *name == '/'; name++) {
    }
    in = fopen(src, "rb");
    f = (g_container != NULL && in != NULL && *name != 0 && strlen(name) < 100) ? fopen(g_container, "r+b") : NULL;
    if (f != NULL) {
        do {
            end = ftell(f);
        } while (read_member(f, &m));
        fseek(in, 0, SEEK_END);
        size = ftell(in);
        fseek(in, 0, SEEK_SET);
        memset(h, 0, sizeof h);
        memset(zeros, 0, sizeof zeros);
        strcpy((char *) h, name);
        strcpy((char *) h + 100, "0000644");
        strcpy((char *) h + 108, "0000000");
        strcpy((char *) h + 116, "0000000");
        sprintf((char *) h + 124, "%011lo", (unsigned long) size);
        sprintf((char *) h + 136, "%011lo", (unsigned long) time(NULL));
        memset(h + 148, ' ', 8);
        h[156] = '0';
        memcpy(h + 257, "ustar", 6);
        memcpy(h + 263, "00", 2);
        for (i = 0; i < BLOCK; i++) {
            sum += h[i];
        }
        sprintf((char *) h + 148, "%06o", sum);
        h[155] = ' ';
        /* header, data, padding to the block, then the two zero blocks that end the archive */
        pad = (size_t) ((BLOCK - size % BLOCK) % BLOCK + 2 * BLOCK);
        fseek(f, end, SEEK_SET);
        ok = fwrite(h, 1, BLOCK, f) == BLOCK && copy(in, f, size) && fwrite(zeros, 1, pad, f) == pad;
        if (fclose(f) == 0 && ok) {
            res = jdest;
        }
    }
    call_java(env, "jniLog", res ? "importFile: added %s" : "importFile: can't add %s", dest);
    if (in != NULL) {
        fclose(in);
    }
    (*env)->ReleaseStringUTFChars(env, jsrc, src);
    (*env)->ReleaseStringUTFChars(env, jdest, dest);
    pthread_mutex_unlock(&g_lock);
    return res;
}
