// Stands in for the native client library "gdx": hands each StreamVPNAPI call to the stand-in API server over HTTP.
#include <jni.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static jstring fail(JNIEnv *env, const char *message) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
    return NULL;
}

/* host:port from the system property streamvpn.api, else the environment variable STREAMVPN_API. */
static int server_address(JNIEnv *env, char *buf, size_t size) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, "streamvpn.api"));
    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        snprintf(buf, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
        return 0;
    }
    const char *env_value = getenv("STREAMVPN_API");
    if (env_value == NULL)
        return -1;
    snprintf(buf, size, "%s", env_value);
    return 0;
}

static int connect_to(const char *address) {
    char host[256];
    snprintf(host, sizeof host, "%s", address);
    char *colon = strrchr(host, ':');
    if (colon == NULL)
        return -1;
    *colon = '\0';
    struct addrinfo hints = {0}, *list, *ai;
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, colon + 1, &hints, &list) != 0)
        return -1;
    int fd = -1;
    for (ai = list; ai != NULL; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0)
            continue;
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0)
            break;
        close(fd);
        fd = -1;
    }
    freeaddrinfo(list);
    return fd;
}

static int write_all(int fd, const char *data, size_t length) {
    while (length > 0) {
        ssize_t n = write(fd, data, length);
        if (n <= 0)
            return -1;
        data += n;
        length -= n;
    }
    return 0;
}

/* POST /api/<method> with body; answers the body as a String, null when empty. */
static jstring call(JNIEnv *env, const char *method, const char *body) {
    char address[256], header[512];
    if (server_address(env, address, sizeof address) != 0)
        return fail(env, "streamvpn.api is not set");
    int fd = connect_to(address);
    if (fd < 0)
        return fail(env, "cannot connect to the API server");
    size_t length = strlen(body);
    int n = snprintf(header, sizeof header,
                     "POST /api/%s HTTP/1.0\r\nHost: %s\r\nContent-Type: text/plain; charset=utf-8\r\n"
                     "Content-Length: %zu\r\nConnection: close\r\n\r\n", method, address, length);
    if (write_all(fd, header, n) != 0 || write_all(fd, body, length) != 0) {
        close(fd);
        return fail(env, "cannot send to the API server");
    }

    size_t size = 4096, used = 0;
    char *response = malloc(size);
    ssize_t got;
    while ((got = read(fd, response + used, size - used - 1)) > 0) {
        used += got;
        if (size - used < 1024)
            response = realloc(response, size *= 2);
    }
    close(fd);
    response[used] = '\0';

    int status = 0;
    char *start = strstr(response, "\r\n\r\n");
    if (got < 0 || start == NULL || sscanf(response, "HTTP/%*s %d", &status) != 1 || status != 200) {
        char message[64];
        snprintf(message, sizeof message, "API server answered status %d", status);
        free(response);
        return fail(env, message);
    }
    start += 4;
    jsize body_length = (jsize) (response + used - start);
    jstring result = NULL;
    if (body_length > 0) {
        jbyteArray bytes = (*env)->NewByteArray(env, body_length);
        (*env)->SetByteArrayRegion(env, bytes, 0, body_length, (const jbyte *) start);
        jclass string = (*env)->FindClass(env, "java/lang/String");
        jmethodID init = (*env)->GetMethodID(env, string, "<init>", "([BLjava/lang/String;)V");
        result = (*env)->NewObject(env, string, init, bytes, (*env)->NewStringUTF(env, "UTF-8"));
    }
    free(response);
    return result;
}

/* Calls with one text argument send it as the body. */
static jstring call_text(JNIEnv *env, const char *method, jstring data) {
    if (data == NULL)
        return call(env, method, "");
    const char *chars = (*env)->GetStringUTFChars(env, data, NULL);
    jstring result = call(env, method, chars);
    (*env)->ReleaseStringUTFChars(env, data, chars);
    return result;
}

/* The licence (signature) check: the stand-in refuses every signature and contacts nothing. */
JNIEXPORT jboolean JNICALL Java_huu_phong_streamvpn_api_StreamVPNAPI_activateApplication(JNIEnv *env, jobject self, jobject signature) {
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_huu_phong_streamvpn_api_StreamVPNAPI_getFastServer(JNIEnv *env, jobject self) {
    return call(env, "getFastServer", "");
}

JNIEXPORT jstring JNICALL Java_huu_phong_streamvpn_api_StreamVPNAPI_getServer(JNIEnv *env, jobject self, jlong id) {
    char body[32];
    snprintf(body, sizeof body, "%lld", (long long) id);
    return call(env, "getServer", body);
}

JNIEXPORT jstring JNICALL Java_huu_phong_streamvpn_api_StreamVPNAPI_getServers(JNIEnv *env, jobject self, jstring data) {
    return call_text(env, "getServers", data);
}

JNIEXPORT jstring JNICALL Java_huu_phong_streamvpn_api_StreamVPNAPI_getSetting(JNIEnv *env, jobject self) {
    return call(env, "getSetting", "");
}

JNIEXPORT jstring JNICALL Java_huu_phong_streamvpn_api_StreamVPNAPI_createAccount(JNIEnv *env, jobject self, jstring data) {
    return call_text(env, "createAccount", data);
}

/* Two arguments go one per line: the account id, then the device. */
JNIEXPORT jstring JNICALL Java_huu_phong_streamvpn_api_StreamVPNAPI_getAccount(JNIEnv *env, jobject self, jlong id, jstring device) {
    const char *chars = device == NULL ? "" : (*env)->GetStringUTFChars(env, device, NULL);
    size_t size = strlen(chars) + 32;
    char *body = malloc(size);
    snprintf(body, size, "%lld\n%s", (long long) id, chars);
    if (device != NULL)
        (*env)->ReleaseStringUTFChars(env, device, chars);
    jstring result = call(env, "getAccount", body);
    free(body);
    return result;
}

JNIEXPORT jstring JNICALL Java_huu_phong_streamvpn_api_StreamVPNAPI_createOrder(JNIEnv *env, jobject self, jstring data) {
    return call_text(env, "createOrder", data);
}

JNIEXPORT jstring JNICALL Java_huu_phong_streamvpn_api_StreamVPNAPI_acknowledge(JNIEnv *env, jobject self, jstring data) {
    return call_text(env, "acknowledge", data);
}

JNIEXPORT jstring JNICALL Java_huu_phong_streamvpn_api_StreamVPNAPI_getBytes(JNIEnv *env, jobject self, jlong id, jlong offset) {
    char body[64];
    snprintf(body, sizeof body, "%lld\n%lld", (long long) id, (long long) offset);
    return call(env, "getBytes", body);
}
