// Stand-in for the VPN engine's helper library (libutil): closes descriptors, lists this machine's local IPv4 networks and names its CPU.
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <net/if.h>
#include <net/route.h>
#include <sys/utsname.h>

JNIEXPORT jint JNICALL Java_huu_phong_streamvpn_vpn_Utils_closeStream(JNIEnv *env, jclass cls, jint fd) {
    return close(fd);
}

JNIEXPORT jstring JNICALL Java_huu_phong_streamvpn_vpn_Utils_getCpu(JNIEnv *env, jclass cls) {
    struct utsname u;
    uname(&u);
    return (*env)->NewStringUTF(env, u.machine);
}

/* Interface, network and mask of each directly attached IPv4 route in /proc/net/route, as flat triples. */
JNIEXPORT jobjectArray JNICALL Java_huu_phong_streamvpn_vpn_Utils_getRoutes(JNIEnv *env, jclass cls) {
    char line[256], triples[64 * 3][INET_ADDRSTRLEN + IFNAMSIZ];
    int count = 0;
    FILE *f = fopen("/proc/net/route", "r");
    if (f) {
        fgets(line, sizeof(line), f);
        while (count < 64 * 3 && fgets(line, sizeof(line), f)) {
            char iface[IFNAMSIZ];
            unsigned int dest, gateway, flags, mask;
            if (sscanf(line, "%15s %x %x %x %*s %*s %*s %x", iface, &dest, &gateway, &flags, &mask) != 5)
                continue;
            if (flags & RTF_GATEWAY) continue;
            struct in_addr net = {dest}, netmask = {mask};
            snprintf(triples[count++], IFNAMSIZ, "%s", iface);
            inet_ntop(AF_INET, &net, triples[count++], INET_ADDRSTRLEN);
            inet_ntop(AF_INET, &netmask, triples[count++], INET_ADDRSTRLEN);
        }
        fclose(f);
    }
    jobjectArray result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < count; i++)
        (*env)->SetObjectArrayElement(env, result, i, (*env)->NewStringUTF(env, triples[i]));
    return result;
}
