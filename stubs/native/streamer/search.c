/*
 * Stand-in for the LAN device search part of the native "streamer" library: the JNI functions of
 * com.jalsaria.utils.DeviceSearchThread (startSearch, stopSearch, setSetting). Everything else in
 * this file is static, since other .c files in this folder are linked into the same libstreamer.so.
 *
 * Where the datagrams go: the address and UDP port named by the system property
 * "streamer.search.host" / "streamer.search.port" (or, when a property is unset, the environment
 * variable STREAMER_SEARCH_HOST / STREAMER_SEARCH_PORT); default 127.0.0.1 and port 20034. The
 * socket is bound to that address when it is a loopback one (127.x.x.x), so nothing leaves the
 * machine; a broadcast address may be named instead (SO_BROADCAST is set).
 *
 * Datagrams (one text line each, fields separated by commas, no commas inside fields). The set
 * command is the one NetworkSettingActivity builds; the search request and reply take the same
 * form with their own codes:
 *   search request  "JalsaRia,01"
 *   reply           "JalsaRia,02,<model>,<proj>,<name>,<ip>,<port>,<netmask>,<gateway>,<dns>,<mac>,<dev>,<note>"
 *                   (13 fields, in the order DeviceSearchThread reads them)
 *   set             "JalsaRia,03,<model>,<proj>,<name>,<ip>,<port>,<netmask>,<gateway>,<dns>,<mac>,<dev>,dhcp|static"
 *
 * startSearch (on the DeviceSearchThread itself) sends one search request, then hands every reply
 * line (trailing CR/LF cut) to this.onGetDeviceResponse(String) until SEARCH_MS have passed since
 * the request or stopSearch is called on the same object; then it returns. setSetting sends the set
 * command once and returns; nothing is read back.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <poll.h>
#include <time.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

#define SEARCH_DEFAULT_HOST "127.0.0.1"
#define SEARCH_DEFAULT_PORT 20034
#define SEARCH_MS 2000

/* One running search, so stopSearch can reach the search of its own object. */
struct search_run {
	jobject thread;              /* global ref to the DeviceSearchThread */
	int stop;
	struct search_run *next;
};

static pthread_mutex_t search_lock = PTHREAD_MUTEX_INITIALIZER;
static struct search_run *search_runs = NULL;

/* The system property, else the environment variable; a malloc'd copy or NULL. */
static char *search_setting(JNIEnv *env, const char *property, const char *variable)
{
	char *ret = NULL;
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring key = (*env)->NewStringUTF(env, property);
	jstring value = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, key);
	if (value != NULL) {
		const char *s = (*env)->GetStringUTFChars(env, value, NULL);
		ret = strdup(s);
		(*env)->ReleaseStringUTFChars(env, value, s);
		(*env)->DeleteLocalRef(env, value);
	} else if (getenv(variable) != NULL) {
		ret = strdup(getenv(variable));
	}
	(*env)->DeleteLocalRef(env, key);
	(*env)->DeleteLocalRef(env, sys);
	return ret;
}

/* Opens the socket and fills in the destination from the settings; -1 if the address is bad. */
static int search_open(JNIEnv *env, struct sockaddr_in *dst)
{
	char *host = search_setting(env, "streamer.search.host", "STREAMER_SEARCH_HOST");
	char *port = search_setting(env, "streamer.search.port", "STREAMER_SEARCH_PORT");
	struct sockaddr_in local;
	int fd, on = 1, ok;

	memset(dst, 0, sizeof(*dst));
	dst->sin_family = AF_INET;
	dst->sin_port = htons((unsigned short) (port != NULL ? atoi(port) : SEARCH_DEFAULT_PORT));
	ok = inet_pton(AF_INET, host != NULL ? host : SEARCH_DEFAULT_HOST, &dst->sin_addr) == 1;
	free(host);
	free(port);
	if (!ok)
		return -1;
	fd = socket(AF_INET, SOCK_DGRAM, 0);
	if (fd < 0)
		return -1;
	setsockopt(fd, SOL_SOCKET, SO_BROADCAST, &on, sizeof(on));
	memset(&local, 0, sizeof(local));
	local.sin_family = AF_INET;
	local.sin_addr.s_addr = (ntohl(dst->sin_addr.s_addr) >> 24) == 127 ? dst->sin_addr.s_addr : htonl(INADDR_ANY);
	if (bind(fd, (struct sockaddr *) &local, sizeof(local)) != 0) {
		close(fd);
		return -1;
	}
	return fd;
}

static long search_now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000L + ts.tv_nsec / 1000000L;
}

static int search_stopped(struct search_run *run)
{
	int stop;
	pthread_mutex_lock(&search_lock);
	stop = run->stop;
	pthread_mutex_unlock(&search_lock);
	return stop;
}

/* Hands one reply line to Java; a Java exception (e.g. a reply with too few fields) is printed and cleared. */
static void search_deliver(JNIEnv *env, jobject thiz, jmethodID cb, char *line)
{
	jstring s;
	char *p;
	for (p = line; *p != '\0'; p++)
		if ((unsigned char) *p >= 0x80)
			*p = '?';            /* NewStringUTF needs valid modified UTF-8 */
	s = (*env)->NewStringUTF(env, line);
	(*env)->CallVoidMethod(env, thiz, cb, s);
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionDescribe(env);
	(*env)->DeleteLocalRef(env, s);
}

JNIEXPORT void JNICALL Java_com_jalsaria_utils_DeviceSearchThread_startSearch(JNIEnv *env, jobject thiz)
{
	static const char request[] = "JalsaRia,01";
	struct search_run run, **pp;
	struct sockaddr_in dst;
	char buf[2048];
	long end;
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID cb = (*env)->GetMethodID(env, cls, "onGetDeviceResponse", "(Ljava/lang/String;)V");
	int fd = search_open(env, &dst);

	if (fd < 0 || cb == NULL) {
		if (fd >= 0)
			close(fd);
		return;
	}
	run.thread = (*env)->NewGlobalRef(env, thiz);
	run.stop = 0;
	pthread_mutex_lock(&search_lock);
	run.next = search_runs;
	search_runs = &run;
	pthread_mutex_unlock(&search_lock);

	sendto(fd, request, strlen(request), 0, (struct sockaddr *) &dst, sizeof(dst));
	end = search_now_ms() + SEARCH_MS;
	while (!search_stopped(&run)) {
		long left = end - search_now_ms();
		struct pollfd pfd;
		ssize_t n;
		if (left <= 0)
			break;
		pfd.fd = fd;
		pfd.events = POLLIN;
		if (poll(&pfd, 1, left < 100 ? (int) left : 100) <= 0)
			continue;
		n = recv(fd, buf, sizeof(buf) - 1, 0);
		if (n <= 0)
			continue;
		buf[n] = '\0';
		while (n > 0 && (buf[n - 1] == '\n' || buf[n - 1] == '\r'))
			buf[--n] = '\0';
		if (strncmp(buf, "JalsaRia,02,", 12) == 0)
			search_deliver(env, thiz, cb, buf);
	}
	close(fd);

	pthread_mutex_lock(&search_lock);
	for (pp = &search_runs; *pp != NULL; pp = &(*pp)->next)
		if (*pp == &run) {
			*pp = run.next;
			break;
		}
	pthread_mutex_unlock(&search_lock);
	(*env)->DeleteGlobalRef(env, run.thread);
}

JNIEXPORT void JNICALL Java_com_jalsaria_utils_DeviceSearchThread_stopSearch(JNIEnv *env, jobject thiz)
{
	struct search_run *run;
	pthread_mutex_lock(&search_lock);
	for (run = search_runs; run != NULL; run = run->next)
		if ((*env)->IsSameObject(env, run->thread, thiz))
			run->stop = 1;
	pthread_mutex_unlock(&search_lock);
}

JNIEXPORT void JNICALL Java_com_jalsaria_utils_DeviceSearchThread_setSetting(JNIEnv *env, jobject thiz, jstring params)
{
	struct sockaddr_in dst;
	const char *s;
	int fd;
	if (params == NULL)
		return;
	fd = search_open(env, &dst);
	if (fd < 0)
		return;
	s = (*env)->GetStringUTFChars(env, params, NULL);
	sendto(fd, s, strlen(s), 0, (struct sockaddr *) &dst, sizeof(dst));
	(*env)->ReleaseStringUTFChars(env, params, s);
	close(fd);
}
