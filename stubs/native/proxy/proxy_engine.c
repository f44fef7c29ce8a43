/*
 * Stand-in for the native proxy engine libproxy (the natives of com.pelvitec.proxy.ProxyEngine),
 * which can't be had. It moves no packets: it keeps the tun fd it was handed in memory, the
 * blocked UIDs and the pid in files under the home folder given to set_oc_home, and drives the same Java callbacks as the engine, on the calling thread, before
 * each call returns: init reports STOPPED; start opens the tun through openVPNTunForNative and
 * reports RUNNING or FAILED; stop closes it and reports STOPPED; rework swaps the tun.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define PE_STATE_STOPPED 2
#define PE_STATE_STARTING 3
#define PE_STATE_RUNNING 4
#define PE_STATE_STOPPING 5
#define PE_STATE_FAILED 6
#define PE_STATE_REWORKING 7
#define PE_ERR_NONE 0
#define PE_ERR_OPEN_TUN 3

static char home[4096];
static int mem_tun = -1;

/* 0 when no home folder is set yet */
static int path(char *buf, size_t size, const char *name)
{
	snprintf(buf, size, "%s/%s", home, name);
	return home[0] != 0;
}

/* blocked UIDs, one a line, in proxy_pktblock.uids */
static void write_uids(JNIEnv *env, jintArray uids)
{
	char p[4200];
	FILE *f;
	jsize n = uids == NULL ? 0 : (*env)->GetArrayLength(env, uids);
	jint *v = n > 0 ? (*env)->GetIntArrayElements(env, uids, NULL) : NULL;
	if (path(p, sizeof p, "proxy_pktblock.uids") && (f = fopen(p, "w")) != NULL) {
		for (jsize i = 0; i < n; i++)
			fprintf(f, "%d\n", (int) v[i]);
		fclose(f);
	}
	if (v != NULL)
		(*env)->ReleaseIntArrayElements(env, uids, v, JNI_ABORT);
}

/* Keeps the tun fd and reports the state through ProxyEngine.statusNotifyForNative. */
static int notify(JNIEnv *env, jclass cls, int state, int tun, int err)
{
	jmethodID m = (*env)->GetStaticMethodID(env, cls, "statusNotifyForNative", "(II)V");
	mem_tun = tun;
	if (m == NULL)
		return -1;
	(*env)->CallStaticVoidMethod(env, cls, m, state, err);
	return (*env)->ExceptionCheck(env) ? -1 : 0;
}

static int open_tun(JNIEnv *env, jclass cls)
{
	jmethodID m = (*env)->GetStaticMethodID(env, cls, "openVPNTunForNative", "()I");
	jint fd;
	if (m == NULL)
		return -1;
	fd = (*env)->CallStaticIntMethod(env, cls, m);
	return (*env)->ExceptionCheck(env) ? -1 : fd;
}

static int close_tun(JNIEnv *env, jclass cls, int fd)
{
	jmethodID m = (*env)->GetStaticMethodID(env, cls, "closeVPNTunForNative", "(I)V");
	if (m == NULL)
		return -1;
	(*env)->CallStaticVoidMethod(env, cls, m, fd);
	return (*env)->ExceptionCheck(env) ? -1 : 0;
}

/* Reads the latest blocked UIDs from Java and keeps them. */
static int load_uids(JNIEnv *env, jclass cls)
{
	jmethodID m = (*env)->GetStaticMethodID(env, cls, "getLatestPktBlockAppsForNative", "()[I");
	jintArray uids;
	if (m == NULL)
		return -1;
	uids = (jintArray) (*env)->CallStaticObjectMethod(env, cls, m);
	if ((*env)->ExceptionCheck(env))
		return -1;
	write_uids(env, uids);
	return 0;
}

JNIEXPORT void JNICALL Java_com_pelvitec_proxy_ProxyEngine_set_1oc_1home(JNIEnv *env, jclass cls, jstring ochome)
{
	const char *s;
	if (ochome == NULL)
		return;
	s = (*env)->GetStringUTFChars(env, ochome, NULL);
	snprintf(home, sizeof home, "%s", s);
	(*env)->ReleaseStringUTFChars(env, ochome, s);
}

JNIEXPORT void JNICALL Java_com_pelvitec_proxy_ProxyEngine_init(JNIEnv *env, jclass cls, jint level)
{
	notify(env, cls, PE_STATE_STOPPED, -1, PE_ERR_NONE);
}

JNIEXPORT void JNICALL Java_com_pelvitec_proxy_ProxyEngine_start(JNIEnv *env, jclass cls)
{
	int fd;
	if (notify(env, cls, PE_STATE_STARTING, mem_tun, PE_ERR_NONE) != 0)
		return;
	fd = open_tun(env, cls);
	if ((*env)->ExceptionCheck(env))
		return;
	if (fd < 0) {
		notify(env, cls, PE_STATE_FAILED, -1, PE_ERR_OPEN_TUN);
		return;
	}
	if (load_uids(env, cls) != 0)
		return;
	notify(env, cls, PE_STATE_RUNNING, fd, PE_ERR_NONE);
}

JNIEXPORT void JNICALL Java_com_pelvitec_proxy_ProxyEngine_stop(JNIEnv *env, jclass cls)
{
	int tun = mem_tun;
	if (notify(env, cls, PE_STATE_STOPPING, tun, PE_ERR_NONE) != 0)
		return;
	if (tun >= 0 && close_tun(env, cls, tun) != 0)
		return;
	notify(env, cls, PE_STATE_STOPPED, -1, PE_ERR_NONE);
}

JNIEXPORT void JNICALL Java_com_pelvitec_proxy_ProxyEngine_rework(JNIEnv *env, jclass cls)
{
	int tun = mem_tun, fd;
	if (notify(env, cls, PE_STATE_REWORKING, tun, PE_ERR_NONE) != 0)
		return;
	fd = open_tun(env, cls);
	if ((*env)->ExceptionCheck(env))
		return;
	if (tun >= 0 && close_tun(env, cls, tun) != 0)
		return;
	if (fd < 0)
		notify(env, cls, PE_STATE_FAILED, -1, PE_ERR_OPEN_TUN);
	else
		notify(env, cls, PE_STATE_RUNNING, fd, PE_ERR_NONE);
}

JNIEXPORT jint JNICALL Java_com_pelvitec_proxy_ProxyEngine_reset_1pktblock_1apps(JNIEnv *env, jclass cls, jintArray uids)
{
	write_uids(env, uids);
	return 0;
}

/* IPv6 is handled when the device has a global IPv6 address (scope 00 in /proc/net/if_inet6). */
JNIEXPORT jboolean JNICALL Java_com_pelvitec_proxy_ProxyEngine_has_1ipv6(JNIEnv *env, jclass cls)
{
	char addr[64], name[64];
	unsigned idx, plen, scope, flags;
	jboolean found = JNI_FALSE;
	FILE *f = fopen("/proc/net/if_inet6", "r");
	if (f == NULL)
		return JNI_FALSE;
	while (fscanf(f, "%63s %x %x %x %x %63s", addr, &idx, &plen, &scope, &flags, name) == 6)
		if (scope == 0 && strcmp(name, "lo") != 0)
			found = JNI_TRUE;
	fclose(f);
	return found;
}

/* The device's property, read through android.os.SystemProperties. */
JNIEXPORT jstring JNICALL Java_com_pelvitec_proxy_ProxyEngine_get_1system_1prop(JNIEnv *env, jclass cls, jstring name)
{
	jclass sp = (*env)->FindClass(env, "android/os/SystemProperties");
	jmethodID get;
	if (sp == NULL)
		return NULL;
	get = (*env)->GetStaticMethodID(env, sp, "get", "(Ljava/lang/String;)Ljava/lang/String;");
	if (get == NULL)
		return NULL;
	return (jstring) (*env)->CallStaticObjectMethod(env, sp, get, name);
}

/* save_pid writes this process's id to proxy.pid; remove_pid deletes it, whichever type tells why
 * (5 the service is destroyed, 9 the engine service restarts it). */
JNIEXPORT jint JNICALL Java_com_pelvitec_proxy_ProxyEngine_save_1pid(JNIEnv *env, jclass cls)
{
	char p[4200];
	FILE *f;
	if (!path(p, sizeof p, "proxy.pid") || (f = fopen(p, "w")) == NULL)
		return -1;
	fprintf(f, "%d\n", (int) getpid());
	fclose(f);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_pelvitec_proxy_ProxyEngine_remove_1pid(JNIEnv *env, jclass cls, jint type)
{
	char p[4200];
	return path(p, sizeof p, "proxy.pid") && unlink(p) == 0 ? 0 : -1;
}
