/*
 * Stand-in for the native library "channel" that HttpClients loads (System.loadLibrary("channel")).
 * The real transform of request and response bodies is not known here, so this plain form keeps the
 * bytes as they are: encode returns the request time (a non-zero value in milliseconds), which
 * HttpClients sends as s-req-time and hands back to decode; decode leaves the bytes unchanged.
 */
#include <jni.h>
#include <sys/time.h>

JNIEXPORT jlong JNICALL
Java_com_syterex_secure_vpn_secure_utils_net_HttpClients_encode(JNIEnv *env, jobject self, jbyteArray params) {
    struct timeval now;
    gettimeofday(&now, NULL);
    return (jlong) now.tv_sec * 1000 + now.tv_usec / 1000;
}

JNIEXPORT void JNICALL
Java_com_syterex_secure_vpn_secure_utils_net_HttpClients_decode(JNIEnv *env, jobject self, jbyteArray params, jlong pts) {
}
