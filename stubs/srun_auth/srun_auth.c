/*
 * Stand-in for the native srun_auth library behind com.zenletix.auth.SRunAuthIntf, which is not
 * available: only the natives the app calls, written from their callers. Each login, logout and
 * force-logout native sends one HTTP GET to the URL it is handed, with the other arguments as query
 * parameters, and returns the body. Passwords go encoded as the protocol number says (see
 * encode_password); the auth server stand-in in stubs/server decodes them the same way.
 */
#include <jni.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define KEY_117 "srun-117"
#define KEY_120 "srun-120"

typedef struct { char *data; size_t len, cap; } buf_t;

static void buf_add(buf_t *b, const char *s, size_t n) {
    if (b->len + n + 1 > b->cap) {
        b->cap = (b->len + n + 1) * 2;
        b->data = realloc(b->data, b->cap);
    }
    memcpy(b->data + b->len, s, n);
    b->len += n;
    b->data[b->len] = 0;
}

static void buf_str(buf_t *b, const char *s) { buf_add(b, s, strlen(s)); }

/* appends s percent-encoded */
static void buf_enc(buf_t *b, const char *s) {
    static const char *hex = "0123456789ABCDEF";
    for (; *s; s++) {
        unsigned char c = (unsigned char)*s;
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || strchr("-_.~", c)) {
            buf_add(b, (const char *)&c, 1);
        } else {
            char e[3] = {'%', hex[c >> 4], hex[c & 15]};
            buf_add(b, e, 3);
        }
    }
}

static void buf_param(buf_t *b, const char *name, const char *value) {
    buf_str(b, strchr(b->data, '?') ? "&" : "?");
    buf_str(b, name);
    buf_str(b, "=");
    buf_enc(b, value);
}

static void buf_param_int(buf_t *b, const char *name, long value) {
    char tmp[32];
    snprintf(tmp, sizeof tmp, "%ld", value);
    buf_param(b, name, tmp);
}

/* extra params come as "a=1&b=2" or "&a=1" and are appended as they are */
static void buf_extra(buf_t *b, const char *extra) {
    while (*extra == '&') extra++;
    if (*extra) {
        buf_str(b, strchr(b->data, '?') ? "&" : "?");
        buf_str(b, extra);
    }
}

/* hex of s XOR key, the key repeated; reversed first when reverse is set */
static char *xor_hex(const char *s, const char *key, int reverse) {
    size_t n = strlen(s), k = strlen(key);
    char *out = malloc(n * 2 + 1);
    for (size_t i = 0; i < n; i++) {
        unsigned char c = (unsigned char)s[reverse ? n - 1 - i : i] ^ (unsigned char)key[i % k];
        sprintf(out + i * 2, "%02x", c);
    }
    out[n * 2] = 0;
    return out;
}

/* client type 1 (web) sends the password plain; protocol 117 and 120 each have their encoding */
static char *encode_password(const char *password, int clientType, int proto) {
    if (clientType == 1) return strdup(password);
    if (proto == 120) return xor_hex(password, KEY_120, 1);
    return xor_hex(password, KEY_117, 0);
}

typedef struct { int status; char *location; char *type; char *body; } reply_t;

static void reply_free(reply_t *r) { free(r->location); free(r->type); free(r->body); }

static char *header_value(const char *head, const char *name) {
    size_t n = strlen(name);
    for (const char *p = strstr(head, "\r\n"); p; p = strstr(p + 2, "\r\n")) {
        if (strncasecmp(p + 2, name, n) == 0 && p[2 + n] == ':') {
            const char *v = p + 3 + n, *e;
            while (*v == ' ') v++;
            e = strstr(v, "\r\n");
            return strndup(v, e ? (size_t)(e - v) : strlen(v));
        }
    }
    return NULL;
}

/* one HTTP/1.0 GET; through the proxy "http://host:port" when given. status 0: unreachable */
static reply_t http_get(const char *url, const char *proxy) {
    reply_t r = {0, NULL, NULL, NULL};
    if (strncmp(url, "http://", 7) != 0) return r;
    const char *hostStart = url + 7;
    const char *pathStart = strchr(hostStart, '/');
    char *hostport = pathStart ? strndup(hostStart, pathStart - hostStart) : strdup(hostStart);
    const char *path = pathStart ? pathStart : "/";
    char *connectTo = strdup(proxy && *proxy ? proxy + (strncmp(proxy, "http://", 7) == 0 ? 7 : 0) : hostport);
    char *slash = strchr(connectTo, '/');
    if (slash) *slash = 0;
    char *colon = strrchr(connectTo, ':');
    const char *port = "80";
    if (colon) { *colon = 0; port = colon + 1; }

    struct addrinfo hints, *ai = NULL;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_STREAM;
    int fd = -1;
    if (getaddrinfo(connectTo, port, &hints, &ai) == 0) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        struct timeval tv = {10, 0};
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) { close(fd); fd = -1; }
        freeaddrinfo(ai);
    }
    if (fd >= 0) {
        buf_t req = {0};
        buf_str(&req, "GET ");
        buf_str(&req, proxy && *proxy ? url : path);
        buf_str(&req, " HTTP/1.0\r\nHost: ");
        buf_str(&req, hostport);
        buf_str(&req, "\r\nConnection: close\r\n\r\n");
        send(fd, req.data, req.len, 0);
        free(req.data);
        buf_t resp = {0};
        char chunk[4096];
        ssize_t got;
        while ((got = recv(fd, chunk, sizeof chunk, 0)) > 0) buf_add(&resp, chunk, got);
        close(fd);
        char *end = resp.data ? strstr(resp.data, "\r\n\r\n") : NULL;
        if (end && sscanf(resp.data, "HTTP/%*s %d", &r.status) == 1) {
            *end = 0;
            r.location = header_value(resp.data, "Location");
            r.type = header_value(resp.data, "Content-Type");
            r.body = strdup(end + 4);
        } else {
            r.status = 0;
        }
        free(resp.data);
    }
    free(hostport);
    free(connectTo);
    return r;
}

static jstring js(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s ? s : ""); }

/* body of a 2xx answer, "" otherwise */
static jstring get_body(JNIEnv *env, const char *url) {
    reply_t r = http_get(url, NULL);
    jstring out = js(env, r.status >= 200 && r.status < 300 ? r.body : "");
    reply_free(&r);
    return out;
}

/* a Java string's UTF-8 copy, and its release */
#define STR(name, j) const char *name = (j) ? (*env)->GetStringUTFChars(env, j, NULL) : ""
#define REL(name, j) if (j) (*env)->ReleaseStringUTFChars(env, j, name)

JNIEXPORT jstring JNICALL Java_com_zenletix_auth_SRunAuthIntf_HttpGet(JNIEnv *env, jclass c, jstring jurl) {
    STR(url, jurl);
    jstring out = get_body(env, url);
    REL(url, jurl);
    return out;
}

JNIEXPORT jstring JNICALL Java_com_zenletix_auth_SRunAuthIntf_DetectServer(JNIEnv *env, jclass c, jstring jurl) {
    STR(url, jurl);
    reply_t r = http_get(url, getenv("http_proxy"));
    const char *answer = "";
    if (r.status >= 300 && r.status < 400 && r.location) answer = r.location;
    else if (r.status >= 200 && r.status < 300) answer = (r.type && strstr(r.type, "text/html")) ? r.body : "0";
    else if (r.status == 404) answer = "404";
    else if (r.status == 403) answer = "403";
    jstring out = js(env, answer);
    reply_free(&r);
    REL(url, jurl);
    return out;
}

/* gateway login: url, account, password, ip, mac, extra, client type, protocol */
static jstring gw_login(JNIEnv *env, jstring jurl, jstring juser, jstring jpass, jstring jip, jstring jmac,
                        jstring jextra, jint clientType, jint proto) {
    STR(url, jurl); STR(user, juser); STR(pass, jpass); STR(ip, jip); STR(mac, jmac); STR(extra, jextra);
    char *enc = encode_password(pass, clientType, proto);
    buf_t u = {0};
    buf_str(&u, url);
    buf_param(&u, "username", user);
    buf_param(&u, "password", enc);
    buf_param(&u, "ip", ip);
    buf_param(&u, "mac", mac);
    buf_param_int(&u, "type", clientType);
    buf_param_int(&u, "n", proto);
    buf_extra(&u, extra);
    jstring out = get_body(env, u.data);
    free(u.data); free(enc);
    REL(url, jurl); REL(user, juser); REL(pass, jpass); REL(ip, jip); REL(mac, jmac); REL(extra, jextra);
    return out;
}

JNIEXPORT jstring JNICALL Java_com_zenletix_auth_SRunAuthIntf_SRunLogin(JNIEnv *env, jclass c, jstring a, jstring b,
        jstring d, jstring e, jstring f, jstring g, jint t, jint n) {
    return gw_login(env, a, b, d, e, f, g, t, n);
}

JNIEXPORT jstring JNICALL Java_com_zenletix_auth_SRunAuthIntf_SRunLoginV2(JNIEnv *env, jclass c, jstring a, jstring b,
        jstring d, jstring e, jstring f, jstring g, jint t, jint n) {
    return gw_login(env, a, b, d, e, f, g, t, n);
}

/* gateway logout: url, uid, mac, client type, protocol */
JNIEXPORT jstring JNICALL Java_com_zenletix_auth_SRunAuthIntf_SRunLogout(JNIEnv *env, jclass c, jstring jurl,
        jstring juid, jstring jmac, jint clientType, jint proto) {
    STR(url, jurl); STR(uid, juid); STR(mac, jmac);
    buf_t u = {0};
    buf_str(&u, url);
    buf_param(&u, "uid", uid);
    buf_param(&u, "mac", mac);
    buf_param_int(&u, "type", clientType);
    buf_param_int(&u, "n", proto);
    jstring out = get_body(env, u.data);
    free(u.data);
    REL(url, jurl); REL(uid, juid); REL(mac, jmac);
    return out;
}

/* force logout of an account's sessions: url, account, password, protocol */
JNIEXPORT jstring JNICALL Java_com_zenletix_auth_SRunAuthIntf_SRunForceLogout(JNIEnv *env, jclass c, jstring jurl,
        jstring juser, jstring jpass, jint proto) {
    STR(url, jurl); STR(user, juser); STR(pass, jpass);
    char *enc = encode_password(pass, 0, proto);
    buf_t u = {0};
    buf_str(&u, url);
    buf_param(&u, "action", "force_logout");
    buf_param(&u, "username", user);
    buf_param(&u, "password", enc);
    buf_param_int(&u, "n", proto);
    jstring out = get_body(env, u.data);
    free(u.data); free(enc);
    REL(url, jurl); REL(user, juser); REL(pass, jpass);
    return out;
}

/* portal login with the password already encoded */
static jstring portal_login(JNIEnv *env, const char *url, const char *user, const char *encoded, const char *ip,
                            const char *mac, const char *extra, int acid, int drop, int clientType, int proto) {
    buf_t u = {0};
    buf_str(&u, url);
    buf_param(&u, "action", "login");
    buf_param(&u, "username", user);
    buf_param(&u, "password", encoded);
    buf_param(&u, "ip", ip);
    buf_param(&u, "mac", mac);
    buf_param_int(&u, "ac_id", acid);
    buf_param_int(&u, "drop", drop);
    buf_param_int(&u, "type", clientType);
    buf_param_int(&u, "n", proto);
    buf_extra(&u, extra);
    jstring out = get_body(env, u.data);
    free(u.data);
    return out;
}

/* portal login: url, account, password, ip, mac, extra, ac_id, offline others, client type, protocol */
static jstring ipoe_login(JNIEnv *env, jstring jurl, jstring juser, jstring jpass, jstring jip, jstring jmac,
                          jstring jextra, jint acid, jint drop, jint clientType, jint proto) {
    STR(url, jurl); STR(user, juser); STR(pass, jpass); STR(ip, jip); STR(mac, jmac); STR(extra, jextra);
    char *enc = encode_password(pass, clientType, proto);
    jstring out = portal_login(env, url, user, enc, ip, mac, extra, acid, drop, clientType, proto);
    free(enc);
    REL(url, jurl); REL(user, juser); REL(pass, jpass); REL(ip, jip); REL(mac, jmac); REL(extra, jextra);
    return out;
}

JNIEXPORT jstring JNICALL Java_com_zenletix_auth_SRunAuthIntf_SRunIPoELogin(JNIEnv *env, jclass c, jstring a,
        jstring b, jstring d, jstring e, jstring f, jstring g, jint acid, jint drop, jint t, jint n) {
    return ipoe_login(env, a, b, d, e, f, g, acid, drop, t, n);
}

JNIEXPORT jstring JNICALL Java_com_zenletix_auth_SRunAuthIntf_SRunIPoELoginV2(JNIEnv *env, jclass c, jstring a,
        jstring b, jstring d, jstring e, jstring f, jstring g, jint acid, jint drop, jint t, jint n) {
    return ipoe_login(env, a, b, d, e, f, g, acid, drop, t, n);
}

/* lowercase hex MD5, by java.security.MessageDigest */
static char *md5_hex(JNIEnv *env, const char *text) {
    jclass md = (*env)->FindClass(env, "java/security/MessageDigest");
    jmethodID get = (*env)->GetStaticMethodID(env, md, "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;");
    jmethodID digest = (*env)->GetMethodID(env, md, "digest", "([B)[B");
    jobject inst = (*env)->CallStaticObjectMethod(env, md, get, (*env)->NewStringUTF(env, "MD5"));
    jsize n = (jsize)strlen(text);
    jbyteArray in = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, in, 0, n, (const jbyte *)text);
    jbyteArray out = (*env)->CallObjectMethod(env, inst, digest, in);
    jbyte bytes[16];
    (*env)->GetByteArrayRegion(env, out, 0, 16, bytes);
    char *hex = malloc(33);
    for (int i = 0; i < 16; i++) sprintf(hex + i * 2, "%02x", (unsigned char)bytes[i]);
    return hex;
}

/* MD5 CHAP: url, server, account, password, ip, mac, extra, ac_id, offline others, client type,
 * protocol. Asks the url for a challenge, then sends md5(challenge + password). */
JNIEXPORT jstring JNICALL Java_com_zenletix_auth_SRunAuthIntf_SRunIPoELoginMD5Chap(JNIEnv *env, jclass c,
        jstring jurl, jstring jserver, jstring juser, jstring jpass, jstring jip, jstring jmac, jstring jextra,
        jint acid, jint drop, jint clientType, jint proto) {
    STR(url, jurl); STR(user, juser); STR(pass, jpass); STR(ip, jip); STR(mac, jmac); STR(extra, jextra);
    buf_t u = {0};
    buf_str(&u, url);
    buf_param(&u, "action", "get_challenge");
    buf_param(&u, "username", user);
    buf_param(&u, "ip", ip);
    reply_t r = http_get(u.data, NULL);
    free(u.data);
    jstring out;
    if (r.status != 200 || !r.body || !*r.body) {
        out = js(env, "get_challenge_err");
    } else {
        buf_t joined = {0};
        buf_str(&joined, r.body);
        buf_str(&joined, pass);
        char *hash = md5_hex(env, joined.data);
        out = portal_login(env, url, user, hash, ip, mac, extra, acid, drop, clientType, proto);
        free(hash);
        free(joined.data);
    }
    reply_free(&r);
    REL(url, jurl); REL(user, juser); REL(pass, jpass); REL(ip, jip); REL(mac, jmac); REL(extra, jextra);
    return out;
}

/* portal logout: url, account, mac, ip, ac_id, client type, protocol */
JNIEXPORT jstring JNICALL Java_com_zenletix_auth_SRunAuthIntf_SRunIPoELogout(JNIEnv *env, jclass c, jstring jurl,
        jstring juser, jstring jmac, jstring jip, jint acid, jint clientType, jint proto) {
    STR(url, jurl); STR(user, juser); STR(mac, jmac); STR(ip, jip);
    buf_t u = {0};
    buf_str(&u, url);
    buf_param(&u, "action", "logout");
    buf_param(&u, "username", user);
    buf_param(&u, "mac", mac);
    buf_param(&u, "ip", ip);
    buf_param_int(&u, "ac_id", acid);
    buf_param_int(&u, "type", clientType);
    buf_param_int(&u, "n", proto);
    jstring out = get_body(env, u.data);
    free(u.data);
    REL(url, jurl); REL(user, juser); REL(mac, jmac); REL(ip, jip);
    return out;
}

static jbyteArray bytes(JNIEnv *env, const char *data, int n) {
    jbyteArray out = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *)data);
    return out;
}

/* gateway keeplive: the session uid, 8 bytes big-endian */
JNIEXPORT jbyteArray JNICALL Java_com_zenletix_auth_SRunAuthIntf_getStdKeeplivePacket(JNIEnv *env, jclass c, jstring juid) {
    STR(uid, juid);
    unsigned long long v = strtoull(uid, NULL, 10);
    char packet[8];
    for (int i = 7; i >= 0; i--) { packet[i] = (char)(v & 0xff); v >>= 8; }
    REL(uid, juid);
    return bytes(env, packet, 8);
}

/* portal keeplive: account in the first 32 bytes, MAC in the next 24, zero padded */
JNIEXPORT jbyteArray JNICALL Java_com_zenletix_auth_SRunAuthIntf_getKeeplivePacket(JNIEnv *env, jclass c,
        jstring juser, jstring jmac) {
    STR(user, juser); STR(mac, jmac);
    char packet[56];
    memset(packet, 0, sizeof packet);
    strncpy(packet, user, 31);
    strncpy(packet + 32, mac, 23);
    REL(user, juser); REL(mac, jmac);
    return bytes(env, packet, 56);
}

/* dotted IP as the long IPUtil.int2Ip reads: first part in the lowest byte */
JNIEXPORT jlong JNICALL Java_com_zenletix_auth_SRunAuthIntf_getOnlineIP(JNIEnv *env, jclass c, jstring jip) {
    STR(ip, jip);
    unsigned int p[4] = {0, 0, 0, 0};
    sscanf(ip, "%u.%u.%u.%u", &p[0], &p[1], &p[2], &p[3]);
    REL(ip, jip);
    return (jlong)((p[0] & 0xff) | (p[1] & 0xff) << 8 | (p[2] & 0xff) << 16 | (jlong)(p[3] & 0xff) << 24);
}

/* hex of str XOR key: printable and safe in a URL */
JNIEXPORT jstring JNICALL Java_com_zenletix_auth_SRunAuthIntf_SRunEncodeFixedStringKey(JNIEnv *env, jclass c,
        jstring jstr, jstring jkey) {
    STR(str, jstr); STR(key, jkey);
    char *hex = xor_hex(str, *key ? key : " ", 0);
    jstring out = js(env, hex);
    free(hex);
    REL(str, jstr); REL(key, jkey);
    return out;
}
