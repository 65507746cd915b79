/*
 * Stand-in for the VPN core, the native packet engine behind ru.dratalia.vpn.core.tunnel.VpnCoreBridge.
 * It keeps the tun descriptor and the server it was given and reports success; it moves no packets.
 */
#include <jni.h>
#include <stdio.h>

static int tun_fd = -1;

JNIEXPORT jint JNICALL Java_ru_dratalia_vpn_core_tunnel_VpnCoreBridge_nativeStart(JNIEnv *env, jobject self, jint fd, jstring host, jint port) {
    const char *h = (*env)->GetStringUTFChars(env, host, NULL);
    tun_fd = fd;
    fprintf(stderr, "vpncore stand-in: tun fd %d -> %s:%d\n", fd, h, port);
    (*env)->ReleaseStringUTFChars(env, host, h);
    return fd < 0 ? -1 : 0;
}

JNIEXPORT void JNICALL Java_ru_dratalia_vpn_core_tunnel_VpnCoreBridge_nativeStop(JNIEnv *env, jobject self) {
    fprintf(stderr, "vpncore stand-in: stopped (tun fd %d)\n", tun_fd);
    tun_fd = -1;
}
