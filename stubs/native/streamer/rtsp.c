/*
 * Stand-in for the native RTSP client behind com.jalsaria.utils.ipcam.RTSPClient (JNI, part of
 * libstreamer.so). It speaks the stand-in camera's stream protocol, not RTSP:
 *
 *   The client connects to the host and port of the stream URI (rtsp://host[:port]/path, port 554 if
 *   none) and sends one request line: "PLAY <uri> <user>\r\n".
 *   The camera then sends frames, each a 16-byte header followed by a JPEG:
 *     bytes 0-3   ASCII "JFRM"
 *     byte  4     channel index (0)
 *     bytes 5-7   zero
 *     bytes 8-11  frame time in seconds since the epoch, uint32 big-endian
 *     bytes 12-15 JPEG length, uint32 big-endian
 *
 * stream() runs on the caller's thread (RTSPClient.run) and hands each JPEG to the ChannelView:
 * initJPEGWithInterlace(size, false) -> copy into the returned byte[] -> setTimeText(ms) -> drawImage(),
 * all on that thread (initJPEGWithInterlace takes a lock that drawImage releases). It returns after
 * stopStream(site), when the camera closes the connection, or when it cannot connect.
 * Full screen, audio and stream type are only kept per site; twowayAudio does nothing.
 * Only the JNI entry points are exported; everything else is static.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <netdb.h>
#include <sys/socket.h>
#include <sys/types.h>

#define RTSP_MAX_SITES 16
#define RTSP_MAX_FRAME (16 * 1024 * 1024)

struct rtsp_site {
	char uri[1024];
	char user[256];
	char password[256];
	int codec;
	int stream_type;
	int full_screen;
	int audio;
	int stop;
	int connected;
	int fd;
};

static struct rtsp_site rtsp_sites[RTSP_MAX_SITES];
static pthread_mutex_t rtsp_lock = PTHREAD_MUTEX_INITIALIZER;

static struct rtsp_site *rtsp_get(jint site)
{
	if (site < 0 || site >= RTSP_MAX_SITES)
		return NULL;
	return &rtsp_sites[site];
}

static void rtsp_copy(JNIEnv *env, jstring s, char *dst, size_t size)
{
	dst[0] = '\0';
	if (s == NULL)
		return;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	if (c == NULL)
		return;
	snprintf(dst, size, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

static void rtsp_init(JNIEnv *env, jint site, const char *uri, jstring user, jstring password, int codec)
{
	struct rtsp_site *s = rtsp_get(site);
	if (s == NULL)
		return;
	pthread_mutex_lock(&rtsp_lock);
	snprintf(s->uri, sizeof(s->uri), "%s", uri);
	rtsp_copy(env, user, s->user, sizeof(s->user));
	rtsp_copy(env, password, s->password, sizeof(s->password));
	s->codec = codec;
	s->stop = 0;
	pthread_mutex_unlock(&rtsp_lock);
}

JNIEXPORT void JNICALL Java_com_jalsaria_utils_ipcam_RTSPClient_initClient(JNIEnv *env, jobject thiz,
		jstring host, jstring user, jstring password, jint rtspPort, jint site)
{
	char h[512], uri[1024];
	rtsp_copy(env, host, h, sizeof(h));
	snprintf(uri, sizeof(uri), "rtsp://%s:%d/", h, (int) rtspPort);
	rtsp_init(env, site, uri, user, password, 0);
}

JNIEXPORT void JNICALL Java_com_jalsaria_utils_ipcam_RTSPClient_initClientWithOnvif(JNIEnv *env, jobject thiz,
		jstring streamUri, jstring user, jstring password, jint codecType, jint site)
{
	char uri[1024];
	rtsp_copy(env, streamUri, uri, sizeof(uri));
	rtsp_init(env, site, uri, user, password, codecType);
}

/* Splits rtsp://host[:port]/path into host and port. */
static int rtsp_parse(const char *uri, char *host, size_t size, char *port, size_t psize)
{
	const char *p = strstr(uri, "://");
	p = p ? p + 3 : uri;
	size_t n = strcspn(p, "/");
	const char *colon = memchr(p, ':', n);
	size_t hn = colon ? (size_t) (colon - p) : n;
	if (hn == 0 || hn >= size)
		return -1;
	memcpy(host, p, hn);
	host[hn] = '\0';
	if (colon) {
		size_t pn = n - hn - 1;
		if (pn == 0 || pn >= psize)
			return -1;
		memcpy(port, colon + 1, pn);
		port[pn] = '\0';
	} else {
		snprintf(port, psize, "554");
	}
	return 0;
}

static int rtsp_connect(const char *host, const char *port)
{
	struct addrinfo hints, *res, *ai;
	int fd = -1;
	memset(&hints, 0, sizeof(hints));
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(host, port, &hints, &res) != 0)
		return -1;
	for (ai = res; ai != NULL; ai = ai->ai_next) {
		fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
		if (fd < 0)
			continue;
		if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0)
			break;
		close(fd);
		fd = -1;
	}
	freeaddrinfo(res);
	return fd;
}

static int rtsp_read_full(int fd, unsigned char *buf, size_t len)
{
	size_t got = 0;
	while (got < len) {
		ssize_t r = recv(fd, buf + got, len - got, 0);
		if (r <= 0)
			return -1;
		got += (size_t) r;
	}
	return 0;
}

static unsigned int rtsp_be32(const unsigned char *b)
{
	return ((unsigned int) b[0] << 24) | ((unsigned int) b[1] << 16) | ((unsigned int) b[2] << 8) | b[3];
}

JNIEXPORT void JNICALL Java_com_jalsaria_utils_ipcam_RTSPClient_stream(JNIEnv *env, jobject thiz,
		jobject chView, jobject audioPlayer, jint site)
{
	struct rtsp_site *s = rtsp_get(site);
	char uri[1024], user[256], host[512], port[16], line[1400];
	unsigned char header[16];
	unsigned char *frame = NULL;
	size_t frame_size = 0;
	int fd;

	if (s == NULL || chView == NULL)
		return;
	jclass cls = (*env)->GetObjectClass(env, chView);
	jmethodID initJpeg = (*env)->GetMethodID(env, cls, "initJPEGWithInterlace", "(IZ)[B");
	jmethodID setTime = (*env)->GetMethodID(env, cls, "setTimeText", "(J)V");
	jmethodID draw = (*env)->GetMethodID(env, cls, "drawImage", "()V");
	if (initJpeg == NULL || setTime == NULL || draw == NULL)
		return;

	pthread_mutex_lock(&rtsp_lock);
	snprintf(uri, sizeof(uri), "%s", s->uri);
	snprintf(user, sizeof(user), "%s", s->user);
	pthread_mutex_unlock(&rtsp_lock);

	if (rtsp_parse(uri, host, sizeof(host), port, sizeof(port)) != 0)
		return;
	fd = rtsp_connect(host, port);
	if (fd < 0)
		return;

	pthread_mutex_lock(&rtsp_lock);
	if (s->stop) {
		pthread_mutex_unlock(&rtsp_lock);
		close(fd);
		return;
	}
	s->fd = fd;
	s->connected = 1;
	pthread_mutex_unlock(&rtsp_lock);

	snprintf(line, sizeof(line), "PLAY %s %s\r\n", uri, user);
	if (send(fd, line, strlen(line), MSG_NOSIGNAL) == (ssize_t) strlen(line)) {
		for (;;) {
			if (rtsp_read_full(fd, header, sizeof(header)) != 0 || memcmp(header, "JFRM", 4) != 0)
				break;
			unsigned int seconds = rtsp_be32(header + 8);
			unsigned int len = rtsp_be32(header + 12);
			if (len == 0 || len > RTSP_MAX_FRAME)
				break;
			if (len > frame_size) {
				unsigned char *bigger = realloc(frame, len);
				if (bigger == NULL)
					break;
				frame = bigger;
				frame_size = len;
			}
			if (rtsp_read_full(fd, frame, len) != 0)
				break;

			jbyteArray buf = (jbyteArray) (*env)->CallObjectMethod(env, chView, initJpeg, (jint) len, JNI_FALSE);
			if ((*env)->ExceptionCheck(env) || buf == NULL)
				break;
			if ((*env)->GetArrayLength(env, buf) >= (jsize) len)
				(*env)->SetByteArrayRegion(env, buf, 0, (jsize) len, (const jbyte *) frame);
			(*env)->DeleteLocalRef(env, buf);
			(*env)->CallVoidMethod(env, chView, setTime, (jlong) seconds * 1000);
			if ((*env)->ExceptionCheck(env))
				break;
			(*env)->CallVoidMethod(env, chView, draw);
			if ((*env)->ExceptionCheck(env))
				break;
		}
	}

	pthread_mutex_lock(&rtsp_lock);
	s->connected = 0;
	pthread_mutex_unlock(&rtsp_lock);
	close(fd);
	free(frame);
}

JNIEXPORT void JNICALL Java_com_jalsaria_utils_ipcam_RTSPClient_stopStream(JNIEnv *env, jobject thiz, jint site)
{
	struct rtsp_site *s = rtsp_get(site);
	if (s == NULL)
		return;
	pthread_mutex_lock(&rtsp_lock);
	s->stop = 1;
	if (s->connected)
		shutdown(s->fd, SHUT_RDWR);
	pthread_mutex_unlock(&rtsp_lock);
}

JNIEXPORT void JNICALL Java_com_jalsaria_utils_ipcam_RTSPClient_setFullScreen(JNIEnv *env, jobject thiz,
		jint site, jboolean isFullScreen)
{
	struct rtsp_site *s = rtsp_get(site);
	if (s == NULL)
		return;
	pthread_mutex_lock(&rtsp_lock);
	s->full_screen = isFullScreen ? 1 : 0;
	pthread_mutex_unlock(&rtsp_lock);
}

JNIEXPORT void JNICALL Java_com_jalsaria_utils_ipcam_RTSPClient_setSpecificStreamType(JNIEnv *env, jobject thiz,
		jint site, jint streamType)
{
	struct rtsp_site *s = rtsp_get(site);
	if (s == NULL)
		return;
	pthread_mutex_lock(&rtsp_lock);
	s->stream_type = streamType;
	pthread_mutex_unlock(&rtsp_lock);
}

JNIEXPORT jint JNICALL Java_com_jalsaria_utils_ipcam_RTSPClient_getCurrentStreamType(JNIEnv *env, jobject thiz,
		jint site)
{
	struct rtsp_site *s = rtsp_get(site);
	int type = 0;
	if (s == NULL)
		return 0;
	pthread_mutex_lock(&rtsp_lock);
	type = s->stream_type;
	pthread_mutex_unlock(&rtsp_lock);
	return type;
}

JNIEXPORT void JNICALL Java_com_jalsaria_utils_ipcam_RTSPClient_twowayAudio(JNIEnv *env, jobject thiz,
		jbyteArray buffer, jint length)
{
}

JNIEXPORT void JNICALL Java_com_jalsaria_utils_ipcam_RTSPClient_enableAudio(JNIEnv *env, jobject thiz,
		jboolean enable, jint site)
{
	struct rtsp_site *s = rtsp_get(site);
	if (s == NULL)
		return;
	pthread_mutex_lock(&rtsp_lock);
	s->audio = enable ? 1 : 0;
	pthread_mutex_unlock(&rtsp_lock);
}
