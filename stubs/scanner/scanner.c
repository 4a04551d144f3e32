/*
 * Stand-in for the TWAIN scanner driver DLL that ep.clients.Scanner downloads from dllurl and loads
 * (the natives of ep.clients.ScannerInterface); the scanner is a device and is not rebuilt.
 * The scanner's glass is the folder named by the system property scanner.glass: a scan copies its
 * JPG files, in name order, to <java.io.tmpdir>eRadScanTest_<n>.JPG, as the real driver leaves its
 * pages. Without a glass folder the driver reports itself invalid (no scanner).
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <string.h>
#include <strings.h>
#include <stdlib.h>

static int s_pages = 0;
static int s_interfaceShown = 0;

static int property(JNIEnv *env, const char *name, char *out, size_t size)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, name));
    if (value == NULL)
        return 0;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(out, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return 1;
}

static int isPage(const struct dirent *entry)
{
    const char *dot = strrchr(entry->d_name, '.');
    return dot != NULL && (strcasecmp(dot, ".jpg") == 0 || strcasecmp(dot, ".jpeg") == 0);
}

static int copyFile(const char *from, const char *to)
{
    FILE *in = fopen(from, "rb");
    if (in == NULL)
        return 0;
    FILE *out = fopen(to, "wb");
    if (out == NULL) {
        fclose(in);
        return 0;
    }
    char buffer[8192];
    size_t n;
    while ((n = fread(buffer, 1, sizeof buffer, in)) > 0)
        fwrite(buffer, 1, n, out);
    fclose(in);
    fclose(out);
    return 1;
}

JNIEXPORT jint JNICALL Java_ep_clients_ScannerInterface_globalInit(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_ep_clients_ScannerInterface_globalRelease(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT jlong JNICALL Java_ep_clients_ScannerInterface_isDriverValid(JNIEnv *env, jclass cls)
{
    char glass[4096];
    if (!property(env, "scanner.glass", glass, sizeof glass))
        return 0;
    DIR *dir = opendir(glass);
    if (dir == NULL)
        return 0;
    closedir(dir);
    return 1;
}

JNIEXPORT jint JNICALL Java_ep_clients_ScannerInterface_scanStart(JNIEnv *env, jclass cls)
{
    char glass[4096], tempdir[4096], from[8192], to[8192];
    struct dirent **entries;
    s_pages = 0;
    if (!property(env, "scanner.glass", glass, sizeof glass) || !property(env, "java.io.tmpdir", tempdir, sizeof tempdir))
        return 1;
    int count = scandir(glass, &entries, isPage, alphasort);
    for (int i = 0; i < count; i++) {
        snprintf(from, sizeof from, "%s/%s", glass, entries[i]->d_name);
        snprintf(to, sizeof to, "%seRadScanTest_%d.JPG", tempdir, s_pages);
        if (copyFile(from, to))
            s_pages++;
        free(entries[i]);
    }
    if (count >= 0)
        free(entries);
    printf("scanner driver: scanned %d page(s) from %s\n", s_pages, glass);
    fflush(stdout);
    return 0;
}

JNIEXPORT jint JNICALL Java_ep_clients_ScannerInterface_defaultsDlg(JNIEnv *env, jclass cls)
{
    printf("scanner driver: defaults dialog\n");
    fflush(stdout);
    return 0;
}

JNIEXPORT jint JNICALL Java_ep_clients_ScannerInterface_sourceDlg(JNIEnv *env, jclass cls)
{
    printf("scanner driver: source dialog\n");
    fflush(stdout);
    return 0;
}

JNIEXPORT jint JNICALL Java_ep_clients_ScannerInterface_getNumOfPages(JNIEnv *env, jclass cls)
{
    return s_pages;
}

JNIEXPORT jint JNICALL Java_ep_clients_ScannerInterface_getStatus(JNIEnv *env, jclass cls)
{
    /* the stand-in scans at once: the driver is idle again */
    return 0;
}

JNIEXPORT jint JNICALL Java_ep_clients_ScannerInterface_iSInterfaceShown(JNIEnv *env, jclass cls)
{
    return s_interfaceShown;
}

JNIEXPORT void JNICALL Java_ep_clients_ScannerInterface_showInterface(JNIEnv *env, jclass cls)
{
    s_interfaceShown = 1;
}

JNIEXPORT void JNICALL Java_ep_clients_ScannerInterface_hideInterface(JNIEnv *env, jclass cls)
{
    s_interfaceShown = 0;
}

JNIEXPORT void JNICALL Java_ep_clients_ScannerInterface_setExportFileType(JNIEnv *env, jclass cls, jstring type, jint option)
{
}
