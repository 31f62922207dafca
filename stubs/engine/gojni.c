/*
 * Stands in for the native engine: gomobile's libgojni.so with the rumicore binding
 * (com.bratevel.rumicore.Rumicore). No engine is built here. start takes the config JSON and the tun
 * descriptor and, while it runs, the app's HTTPS traffic takes another path, as a tunnel would: the
 * JVM's https.proxyHost/https.proxyPort (the run's setting that reaches the stand-in hosts) are
 * pointed at a relay on 127.0.0.2 that forwards to the run's proxy from the source address
 * 127.0.0.2, so the stand-in trace endpoint sees another address than before the tunnel. The
 * relayed bytes are what trafficTotals reports ("<up>,<down>"), and the config of the run is left in
 * <asset dir>/running-config.json. stop ends the relay and restores the settings. Built by the build
 * with gcc (pom.xml) into libgojni.so, which go.Seq loads.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

#define RELAY_ADDR "127.0.0.2"
#define MAX_CONN 256

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int running;
static int listener = -1;
static pthread_t acceptor;
static struct sockaddr_in upstream;
static long long up_bytes, down_bytes;
static char asset_dir[4096];
static jstring saved_host, saved_port; /* the run's proxy settings, put back by stop */
static int conns[MAX_CONN];

static void track(int fd, int on) {
    for (int i = 0; i < MAX_CONN; i++) {
        if (on ? conns[i] == 0 : conns[i] == fd + 1) {
            conns[i] = on ? fd + 1 : 0;
            return;
        }
    }
}

static int write_all(int fd, const char *buf, ssize_t n) {
    while (n > 0) {
        ssize_t w = write(fd, buf, n);
        if (w < 0 && errno == EINTR) continue;
        if (w <= 0) return -1;
        buf += w;
        n -= w;
    }
    return 0;
}

struct pair { int client, server; };

/* Copies both ways until either side closes; client to server counts as up. */
static void *pump(void *arg) {
    struct pair p = *(struct pair *) arg;
    free(arg);
    struct pollfd fds[2] = {{p.client, POLLIN, 0}, {p.server, POLLIN, 0}};
    char buf[16384];
    for (int done = 0; !done;) {
        if (poll(fds, 2, -1) < 0) {
            if (errno == EINTR) continue;
            break;
        }
        for (int i = 0; i < 2 && !done; i++) {
            if (!(fds[i].revents & (POLLIN | POLLHUP | POLLERR))) continue;
            ssize_t n = read(fds[i].fd, buf, sizeof buf);
            if (n <= 0 || write_all(fds[1 - i].fd, buf, n) < 0) {
                done = 1;
                break;
            }
            pthread_mutex_lock(&lock);
            if (i == 0) up_bytes += n; else down_bytes += n;
            pthread_mutex_unlock(&lock);
        }
    }
    pthread_mutex_lock(&lock);
    track(p.client, 0);
    track(p.server, 0);
    close(p.client);
    close(p.server);
    pthread_mutex_unlock(&lock);
    return NULL;
}

static void *accept_loop(void *arg) {
    int l = (int) (intptr_t) arg;
    for (;;) {
        int c = accept(l, NULL, NULL);
        if (c < 0) {
            if (errno == EINTR) continue;
            break;
        }
        int s = socket(AF_INET, SOCK_STREAM, 0);
        struct sockaddr_in src;
        memset(&src, 0, sizeof src);
        src.sin_family = AF_INET;
        inet_pton(AF_INET, RELAY_ADDR, &src.sin_addr);
        if (s < 0 || bind(s, (struct sockaddr *) &src, sizeof src) < 0 ||
            connect(s, (struct sockaddr *) &upstream, sizeof upstream) < 0) {
            close(c);
            if (s >= 0) close(s);
            continue;
        }
        struct pair *p = malloc(sizeof *p);
        p->client = c;
        p->server = s;
        pthread_mutex_lock(&lock);
        track(c, 1);
        track(s, 1);
        pthread_mutex_unlock(&lock);
        pthread_t t;
        if (pthread_create(&t, NULL, pump, p) == 0) pthread_detach(t);
    }
    return NULL;
}

static void fail(JNIEnv *env, const char *msg) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), msg);
}

static jstring property(JNIEnv *env, const char *name, const char *value) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jstring key = (*env)->NewStringUTF(env, name);
    if (value == NULL) {
        jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
        return (jstring) (*env)->CallStaticObjectMethod(env, system, get, key);
    }
    jmethodID set = (*env)->GetStaticMethodID(env, system, "setProperty",
                                              "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, set, key, (*env)->NewStringUTF(env, value));
}

static void restore(JNIEnv *env, const char *name, jstring value) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jstring key = (*env)->NewStringUTF(env, name);
    if (value == NULL) {
        jmethodID clear = (*env)->GetStaticMethodID(env, system, "clearProperty", "(Ljava/lang/String;)Ljava/lang/String;");
        (*env)->CallStaticObjectMethod(env, system, clear, key);
    } else {
        jmethodID set = (*env)->GetStaticMethodID(env, system, "setProperty",
                                                  "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
        (*env)->CallStaticObjectMethod(env, system, set, key, value);
        (*env)->DeleteGlobalRef(env, value);
    }
}

/* Called with lock held. */
static void stop_locked(JNIEnv *env) {
    if (!running) return;
    running = 0;
    if (listener >= 0) {
        restore(env, "https.proxyHost", saved_host);
        restore(env, "https.proxyPort", saved_port);
        saved_host = saved_port = NULL;
        shutdown(listener, SHUT_RDWR);
        close(listener);
        listener = -1;
        for (int i = 0; i < MAX_CONN; i++) if (conns[i]) shutdown(conns[i] - 1, SHUT_RDWR);
        pthread_mutex_unlock(&lock);
        pthread_join(acceptor, NULL);
        pthread_mutex_lock(&lock);
    }
}

/* Opens the relay towards the run's proxy host:port; 0 when the run sets no proxy. */
static int open_relay(JNIEnv *env) {
    jstring host = property(env, "https.proxyHost", NULL);
    jstring port = property(env, "https.proxyPort", NULL);
    if (host == NULL) return 0;
    const char *h = (*env)->GetStringUTFChars(env, host, NULL);
    const char *p = port ? (*env)->GetStringUTFChars(env, port, NULL) : "443";
    struct addrinfo hints, *res = NULL;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_STREAM;
    int rc = getaddrinfo(h, p, &hints, &res);
    if (rc == 0) memcpy(&upstream, res->ai_addr, sizeof upstream);
    if (res) freeaddrinfo(res);
    (*env)->ReleaseStringUTFChars(env, host, h);
    if (port) (*env)->ReleaseStringUTFChars(env, port, p);
    if (rc != 0) return -1;

    int l = socket(AF_INET, SOCK_STREAM, 0);
    struct sockaddr_in addr;
    socklen_t len = sizeof addr;
    memset(&addr, 0, sizeof addr);
    addr.sin_family = AF_INET;
    inet_pton(AF_INET, RELAY_ADDR, &addr.sin_addr);
    if (l < 0 || bind(l, (struct sockaddr *) &addr, sizeof addr) < 0 || listen(l, 64) < 0 ||
        getsockname(l, (struct sockaddr *) &addr, &len) < 0) {
        if (l >= 0) close(l);
        return -1;
    }
    char relay_port[16];
    snprintf(relay_port, sizeof relay_port, "%d", ntohs(addr.sin_port));
    listener = l;
    saved_host = (jstring) (*env)->NewGlobalRef(env, host);
    saved_port = port ? (jstring) (*env)->NewGlobalRef(env, port) : NULL;
    property(env, "https.proxyHost", RELAY_ADDR);
    property(env, "https.proxyPort", relay_port);
    pthread_create(&acceptor, NULL, accept_loop, (void *) (intptr_t) l);
    return 0;
}

static int geo_missing(const char *conf, const char *kind, const char *file) {
    char path[4200];
    if (strstr(conf, kind) == NULL) return 0;
    snprintf(path, sizeof path, "%s/%s", asset_dir, file);
    return access(path, R_OK) != 0;
}

/* Leaves the config of the current run in the asset directory, where a run or test can read it. */
static void write_config(const char *conf) {
    char path[4200];
    if (asset_dir[0] == 0) return;
    snprintf(path, sizeof path, "%s/%s", asset_dir, "running-config.json");
    FILE *f = fopen(path, "w");
    if (f) {
        fputs(conf, f);
        fclose(f);
    }
}

JNIEXPORT void JNICALL Java_com_bratevel_rumicore_Rumicore__1init(JNIEnv *env, jclass cls) {
}

JNIEXPORT jstring JNICALL Java_com_bratevel_rumicore_Rumicore_version(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "stand-in 1.0");
}

JNIEXPORT void JNICALL Java_com_bratevel_rumicore_Rumicore_setAssetDir(JNIEnv *env, jclass cls, jstring dir) {
    const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
    pthread_mutex_lock(&lock);
    snprintf(asset_dir, sizeof asset_dir, "%s", d);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, dir, d);
}

JNIEXPORT void JNICALL Java_com_bratevel_rumicore_Rumicore_start(JNIEnv *env, jclass cls, jstring conf, jlong tunFd,
                                                                jobject protector) {
    if (conf == NULL) {
        fail(env, "no config");
        return;
    }
    const char *c = (*env)->GetStringUTFChars(env, conf, NULL);
    const char *error = NULL;
    pthread_mutex_lock(&lock);
    stop_locked(env);
    if (c[0] != '{' || strstr(c, "\"outbounds\"") == NULL || strstr(c, "\"inbounds\"") == NULL) {
        error = "invalid config";
    } else if (fcntl((int) tunFd, F_GETFD) < 0) {
        error = "bad tun descriptor";
    } else if (geo_missing(c, "geoip:", "geoip.dat") || geo_missing(c, "geosite:", "geosite.dat")) {
        error = "geo data not found in the asset directory";
    } else if (open_relay(env) < 0) {
        error = "cannot open the relay";
    } else {
        up_bytes = down_bytes = 0;
        running = 1;
        write_config(c);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, conf, c);
    if (error) fail(env, error);
}

JNIEXPORT void JNICALL Java_com_bratevel_rumicore_Rumicore_stop(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    stop_locked(env);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_bratevel_rumicore_Rumicore_isRunning(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jboolean r = running ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&lock);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_bratevel_rumicore_Rumicore_trafficTotals(JNIEnv *env, jclass cls) {
    char out[64];
    pthread_mutex_lock(&lock);
    snprintf(out, sizeof out, "%lld,%lld", up_bytes, down_bytes);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, out);
}
