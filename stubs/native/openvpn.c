// Stand-in for the native VPN engine (libopenvpn): reads the client config and plays the engine's side of the management protocol; it relays no traffic.
#include <jni.h>
#include <limits.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <sys/socket.h>
#include <sys/un.h>

enum { EV_EOF = 1, EV_SIGINT, EV_SIGUSR1, EV_HOLD, EV_NEEDOK };

struct config {
    char mgmt[512], proto[16], remote[256], port[16], local[64], mask[64], mtu[16], topology[16], domain[256];
    char dns[4][64];
    char routes[32][3][64];
    int ndns, nroutes;
};

static jobject listener;
static volatile int mgmt_fd = -1, stopping;
static char rbuf[4096];
static size_t rlen;

static void say(const char *fmt, ...) {
    char out[1024];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(out, sizeof(out) - 1, fmt, ap);
    va_end(ap);
    if (n > (int) sizeof(out) - 2) n = sizeof(out) - 2;
    out[n++] = '\n';
    send(mgmt_fd, out, n, MSG_NOSIGNAL);
}

static void state(const char *name, const char *rest) {
    say(">STATE:%ld,%s,%s", (long) time(NULL), name, rest);
}

/* Reads one command line (without its line end); -1 on end of stream. */
static int read_line(char *line, size_t size) {
    for (;;) {
        char *nl = memchr(rbuf, '\n', rlen);
        if (nl) {
            size_t n = nl - rbuf;
            size_t copy = n < size - 1 ? n : size - 1;
            memcpy(line, rbuf, copy);
            line[copy] = 0;
            if (copy && line[copy - 1] == '\r') line[copy - 1] = 0;
            rlen -= n + 1;
            memmove(rbuf, nl + 1, rlen);
            return 0;
        }
        if (rlen == sizeof(rbuf)) rlen = 0;
        ssize_t got = recv(mgmt_fd, rbuf + rlen, sizeof(rbuf) - rlen, 0);
        if (got <= 0) return -1;
        rlen += got;
    }
}

/* Answers plain commands and returns at the first one that drives the session. */
static int next_event(char *line, size_t size) {
    for (;;) {
        if (stopping || read_line(line, size) < 0) return EV_EOF;
        if (!strcmp(line, "signal SIGINT") || !strcmp(line, "signal SIGTERM")) return EV_SIGINT;
        if (!strcmp(line, "signal SIGUSR1")) return EV_SIGUSR1;
        if (!strcmp(line, "hold release")) {
            say("SUCCESS: hold release succeeded");
            return EV_HOLD;
        }
        if (!strncmp(line, "needok ", 7)) {
            say("SUCCESS: needok command succeeded");
            return EV_NEEDOK;
        }
        say("SUCCESS: %s", line);
    }
}

/* Sends one NEED-OK request and waits for its needok reply word; returns 0 or the event that ended the wait. */
static int need(const char *name, const char *value, char *reply) {
    char line[512], want[64];
    say(">NEED-OK:Need '%s' approval:%s", name, value);
    snprintf(want, sizeof(want), "needok '%s' ", name);
    for (;;) {
        int ev = next_event(line, sizeof(line));
        if (ev == EV_NEEDOK && !strncmp(line, want, strlen(want))) {
            snprintf(reply, 64, "%s", line + strlen(want));
            return 0;
        }
        if (ev != EV_NEEDOK && ev != EV_HOLD) return ev;
    }
}

/* The remote side of the tunnel: the peer of a net30/p2p ifconfig, else the first other host of the local subnet. */
static int route_gateway(const struct config *c, char *out) {
    struct in_addr local, mask, gw;
    if (!strcmp(c->topology, "net30") || !strcmp(c->topology, "p2p")) {
        snprintf(out, 64, "%s", c->mask);
        return c->mask[0] != 0;
    }
    if (inet_pton(AF_INET, c->local, &local) != 1 || inet_pton(AF_INET, c->mask, &mask) != 1) return 0;
    uint32_t net = ntohl(local.s_addr & mask.s_addr);
    gw.s_addr = htonl(net + 1 == ntohl(local.s_addr) ? net + 2 : net + 1);
    inet_ntop(AF_INET, &gw, out, 64);
    return 1;
}

/* The steps after a hold release up to CONNECTED; returns 0 when connected, else the event that ended it. */
static int connect_sequence(const struct config *c) {
    char reply[64], value[256], gw[64];
    int ev, i;
    state("RESOLVE", ",,,,,");
    if (!strncmp(c->proto, "tcp", 3)) state("TCP_CONNECT", ",,,,,");
    state("WAIT", ",,,,,");
    state("AUTH", ",,,,,");
    state("GET_CONFIG", ",,,,,");
    snprintf(value, sizeof(value), ",%s,,,,", c->local);
    state("ASSIGN_IP", value);
    for (i = 0; i < c->ndns; i++)
        if ((ev = need("DNSSERVER", c->dns[i], reply))) return ev;
    if (c->domain[0] && (ev = need("DNSDOMAIN", c->domain, reply))) return ev;
    if (c->local[0] && c->mask[0]) {
        snprintf(value, sizeof(value), "%s %s %s %s", c->local, c->mask, c->mtu, c->topology);
        if ((ev = need("IFCONFIG", value, reply))) return ev;
    }
    state("ADD_ROUTES", ",,,,,");
    for (i = 0; i < c->nroutes; i++) {
        if (c->routes[i][2][0]) snprintf(gw, sizeof(gw), "%s", c->routes[i][2]);
        else if (!route_gateway(c, gw)) continue;
        snprintf(value, sizeof(value), "%s %s %s", c->routes[i][0], c->routes[i][1], gw);
        if ((ev = need("ROUTE", value, reply))) return ev;
    }
    if ((ev = need("PERSIST_TUN_ACTION", "tun", reply))) return ev;
    if (strcmp(reply, "NOACTION")) {
        if ((ev = need("OPENTUN", "tun", reply))) return ev;
        if (strcmp(reply, "ok")) return EV_SIGINT;
    }
    snprintf(value, sizeof(value), "SUCCESS,%s,%s,%s,,", c->local, c->remote, c->port);
    state("CONNECTED", value);
    return 0;
}

static void read_config(FILE *f, struct config *c) {
    char line[1024], key[32], a[256], b[256], d[256];
    memset(c, 0, sizeof(*c));
    strcpy(c->port, "1194");
    strcpy(c->mtu, "1500");
    strcpy(c->topology, "subnet");
    while (fgets(line, sizeof(line), f)) {
        int off = 0, n;
        if (sscanf(line, "%31s %n", key, &off) < 1) continue;
        const char *rest = line + off;
        if (!strcmp(key, "management")) sscanf(rest, "%511s", c->mgmt);
        else if (!strcmp(key, "proto")) sscanf(rest, "%15s", c->proto);
        else if (!strcmp(key, "remote") && !c->remote[0]) sscanf(rest, "%255s %15s", c->remote, c->port);
        else if (!strcmp(key, "ifconfig")) sscanf(rest, "%63s %63s", c->local, c->mask);
        else if (!strcmp(key, "tun-mtu")) sscanf(rest, "%15s", c->mtu);
        else if (!strcmp(key, "topology")) sscanf(rest, "%15s", c->topology);
        else if (!strcmp(key, "dhcp-option") && sscanf(rest, "%255s %255s", a, b) == 2) {
            if (!strcmp(a, "DOMAIN")) snprintf(c->domain, sizeof(c->domain), "%s", b);
            else if (!strcmp(a, "DNS") && c->ndns < 4) snprintf(c->dns[c->ndns++], 64, "%s", b);
        } else if (!strcmp(key, "route") && c->nroutes < 32 && (n = sscanf(rest, "%255s %255s %255s", a, b, d)) >= 1) {
            snprintf(c->routes[c->nroutes][0], 64, "%s", a);
            snprintf(c->routes[c->nroutes][1], 64, "%s", n >= 2 ? b : "255.255.255.255");
            snprintf(c->routes[c->nroutes][2], 64, "%s", n >= 3 && d[0] >= '0' && d[0] <= '9' ? d : "");
            c->nroutes++;
        }
    }
}

static int connect_management(const char *path) {
    struct sockaddr_un addr = {.sun_family = AF_UNIX};
    char real[PATH_MAX];
    for (int tries = 0; tries < 50 && !stopping; tries++) {
        /* The path may be a link to a socket whose own path fits in sun_path. */
        snprintf(addr.sun_path, sizeof(addr.sun_path), "%s", realpath(path, real) ? real : path);
        int fd = socket(AF_UNIX, SOCK_STREAM, 0);
        if (connect(fd, (struct sockaddr *) &addr, sizeof(addr)) == 0) return fd;
        close(fd);
        usleep(100000);
    }
    return -1;
}

static int run(const struct config *c) {
    char line[512];
    int ev;
    if ((mgmt_fd = connect_management(c->mgmt)) < 0) return 1;
    rlen = 0;
    say(">INFO:OpenVPN Management Interface Version 1 -- type 'help' for more info");
    say(">HOLD:Waiting for hold release:0");
    for (;;) {
        while ((ev = next_event(line, sizeof(line))) != EV_HOLD)
            if (ev == EV_EOF || ev == EV_SIGINT) goto exit;
        ev = connect_sequence(c);
        while (ev == 0) {
            ev = next_event(line, sizeof(line));
            if (ev == EV_HOLD || ev == EV_NEEDOK) ev = 0;
        }
        if (ev != EV_SIGUSR1) break;
        state("RECONNECTING", "SIGUSR1,,,,,");
        say(">HOLD:Waiting for hold release:0");
    }
exit:
    state("EXITING", "exit-with-notification,,,,,");
    int fd = mgmt_fd;
    mgmt_fd = -1;
    close(fd);
    return 0;
}

JNIEXPORT jint JNICALL Java_huu_phong_streamvpn_vpn_Utils_start(JNIEnv *env, jclass cls, jstring path) {
    static struct config c;
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(name, "r");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (!f) return 1;
    read_config(f, &c);
    fclose(f);
    stopping = 0;
    return run(&c);
}

JNIEXPORT void JNICALL Java_huu_phong_streamvpn_vpn_Utils_stop(JNIEnv *env, jclass cls) {
    stopping = 1;
    if (mgmt_fd >= 0) shutdown(mgmt_fd, SHUT_RD);
}

JNIEXPORT void JNICALL Java_huu_phong_streamvpn_vpn_Utils_unregister(JNIEnv *env, jclass cls) {
    if (listener) (*env)->DeleteGlobalRef(env, listener);
    listener = NULL;
}

JNIEXPORT void JNICALL Java_huu_phong_streamvpn_vpn_Utils_register(JNIEnv *env, jclass cls, jobject l) {
    Java_huu_phong_streamvpn_vpn_Utils_unregister(env, cls);
    listener = (*env)->NewGlobalRef(env, l);
}

JNIEXPORT void JNICALL Java_huu_phong_streamvpn_vpn_Utils_release(JNIEnv *env, jclass cls) {
    Java_huu_phong_streamvpn_vpn_Utils_unregister(env, cls);
}
