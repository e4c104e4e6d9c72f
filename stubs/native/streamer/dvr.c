/*
 * Stand-in for the DVR part of the native "streamer" library: the JNI functions of
 * com.jalsaria.utils.DVRStreamer, com.jalsaria.utils.DVRDecodeThread and
 * com.jalsaria.view.ChannelView. Everything else in this file is static, since other .c files
 * in this folder are linked into the same libstreamer.so.
 *
 * initStreamHandler / onGetStream / destroyStreamHandler keep each site's stream bytes (the HTTP
 * body as DVRStreamer reads it, headers already taken off by HttpURLConnection) in a growable
 * buffer under a mutex and condition variable. DVRDecodeThread.startDecode takes whole frames out
 * of that buffer on its own (Java) thread and hands each to Java through the streamer's callbacks:
 * initJPEGSizeByChannel (takes the view's lock and returns the buffer to fill), the JPEG is copied
 * in, setTimeTextByChannel (ms), then drawImageByChannel (releases the lock) -- all on this
 * thread. A header with JPEG length 0 (the end of the recordings while playing back) calls
 * onGetEndFrame instead. startDecode returns once the handler is destroyed or stopDecode is called.
 * startNATConnect answers false, so the viewer takes its HTTP path; the NAT, audio-channel and
 * playback calls only keep their values.
 *
 * Stream framing (the same text is at the top of com/jalsaria/stubs/dvr/StandInDvr.java): the
 * body of /video.vdo is a sequence of frames, each a 16-byte header followed by one JPEG:
 *   bytes 0-3   ASCII "JFRM"
 *   byte  4     channel index (0-based)
 *   bytes 5-7   zero
 *   bytes 8-11  frame time, seconds since the epoch, uint32 big-endian
 *   bytes 12-15 JPEG length, uint32 big-endian
 * A header with JPEG length 0 marks the end of the recordings in playback; no JPEG follows it.
 * Bytes before a "JFRM" mark are skipped.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define FRAME_HEADER 16
#define MAX_JPEG (16UL * 1024 * 1024)

typedef struct stream_handler {
	int site;
	int total_ch;
	int num_ipc;
	jobject streamer;            /* global ref to the DVRStreamer that owns this handler */
	unsigned char *buf;
	size_t len, cap;
	int destroyed;               /* destroyStreamHandler was called */
	int stopped;                 /* stopDecode was called */
	int refs;                    /* the handler list + a running startDecode */
	int audio_ch;
	int in_pb;
	char *nat_host, *nat_stream, *relay_session, *relay_origin;
	pthread_mutex_t mu;
	pthread_cond_t cv;
	struct stream_handler *next;
} stream_handler;

static pthread_mutex_t list_mu = PTHREAD_MUTEX_INITIALIZER;
static stream_handler *handlers = NULL;

/* Finds the handler of this site owned by this streamer. Caller holds list_mu. */
static stream_handler *find_locked(JNIEnv *env, int site, jobject streamer)
{
	stream_handler *h;
	for (h = handlers; h != NULL; h = h->next)
		if (h->site == site && (*env)->IsSameObject(env, h->streamer, streamer))
			return h;
	return NULL;
}

/* Finds the handler and takes a reference on it; give it back with release(). */
static stream_handler *acquire(JNIEnv *env, int site, jobject streamer)
{
	stream_handler *h;
	pthread_mutex_lock(&list_mu);
	h = find_locked(env, site, streamer);
	if (h != NULL)
		h->refs++;
	pthread_mutex_unlock(&list_mu);
	return h;
}

/* Drops one reference; the last one frees the handler. */
static void release(JNIEnv *env, stream_handler *h)
{
	int left;
	pthread_mutex_lock(&list_mu);
	left = --h->refs;
	pthread_mutex_unlock(&list_mu);
	if (left > 0)
		return;
	(*env)->DeleteGlobalRef(env, h->streamer);
	pthread_mutex_destroy(&h->mu);
	pthread_cond_destroy(&h->cv);
	free(h->buf);
	free(h->nat_host);
	free(h->nat_stream);
	free(h->relay_session);
	free(h->relay_origin);
	free(h);
}

static char *copy_jstring(JNIEnv *env, jstring s)
{
	const char *c;
	char *r;
	if (s == NULL)
		return NULL;
	c = (*env)->GetStringUTFChars(env, s, NULL);
	if (c == NULL)
		return NULL;
	r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

static unsigned long be32(const unsigned char *p)
{
	return ((unsigned long)p[0] << 24) | ((unsigned long)p[1] << 16) | ((unsigned long)p[2] << 8) | p[3];
}

/* Drops bytes before the first "JFRM" mark (keeps a possible partial mark at the end). */
static void resync(stream_handler *h)
{
	size_t i;
	for (i = 0; i + 4 <= h->len; i++)
		if (memcmp(h->buf + i, "JFRM", 4) == 0)
			break;
	if (i + 4 > h->len)
		i = h->len > 3 ? h->len - 3 : 0;
	if (i > 0) {
		memmove(h->buf, h->buf + i, h->len - i);
		h->len -= i;
	}
}

/* ------------------------------------------------------------------ DVRStreamer */

JNIEXPORT void JNICALL Java_com_jalsaria_utils_DVRStreamer_initStreamHandler(JNIEnv *env, jobject thiz,
		jint site, jint totalCH, jint numIPC)
{
	stream_handler *h = calloc(1, sizeof(stream_handler));
	if (h == NULL)
		return;
	h->site = site;
	h->total_ch = totalCH;
	h->num_ipc = numIPC;
	h->streamer = (*env)->NewGlobalRef(env, thiz);
	h->refs = 1;
	pthread_mutex_init(&h->mu, NULL);
	pthread_cond_init(&h->cv, NULL);
	pthread_mutex_lock(&list_mu);
	h->next = handlers;
	handlers = h;
	pthread_mutex_unlock(&list_mu);
}

JNIEXPORT void JNICALL Java_com_jalsaria_utils_DVRStreamer_destroyStreamHandler(JNIEnv *env, jobject thiz, jint site)
{
	stream_handler *h, **pp;
	pthread_mutex_lock(&list_mu);
	for (pp = &handlers; *pp != NULL; pp = &(*pp)->next)
		if ((*pp)->site == site && (*env)->IsSameObject(env, (*pp)->streamer, thiz))
			break;
	h = *pp;
	if (h != NULL)
		*pp = h->next;
	pthread_mutex_unlock(&list_mu);
	if (h == NULL)
		return;
	pthread_mutex_lock(&h->mu);
	h->destroyed = 1;
	pthread_cond_broadcast(&h->cv);
	pthread_mutex_unlock(&h->mu);
	release(env, h);
}

JNIEXPORT void JNICALL Java_com_jalsaria_utils_DVRStreamer_onGetStream(JNIEnv *env, jobject thiz,
		jint len, jbyteArray data, jint site)
{
	stream_handler *h;
	if (len <= 0)
		return;
	h = acquire(env, site, thiz);
	if (h == NULL)
		return;
	pthread_mutex_lock(&h->mu);
	if (!h->stopped && h->len + (size_t)len > h->cap) {
		size_t cap = h->cap ? h->cap : 64 * 1024;
		unsigned char *nb;
		while (cap < h->len + (size_t)len)
			cap *= 2;
		nb = realloc(h->buf, cap);
		if (nb != NULL) {
			h->buf = nb;
			h->cap = cap;
		}
	}
	if (!h->stopped && h->len + (size_t)len <= h->cap) {
		(*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)(h->buf + h->len));
		h->len += len;
		pthread_cond_broadcast(&h->cv);
	}
	pthread_mutex_unlock(&h->mu);
	release(env, h);
}

JNIEXPORT void JNICALL Java_com_jalsaria_utils_DVRStreamer_initNATConnect(JNIEnv *env, jobject thiz,
		jint site, jstring hostIP, jstring streamName)
{
	stream_handler *h = acquire(env, site, thiz);
	if (h == NULL)
		return;
	pthread_mutex_lock(&h->mu);
	free(h->nat_host);
	free(h->nat_stream);
	h->nat_host = copy_jstring(env, hostIP);
	h->nat_stream = copy_jstring(env, streamName);
	pthread_mutex_unlock(&h->mu);
	release(env, h);
}

JNIEXPORT jboolean JNICALL Java_com_jalsaria_utils_DVRStreamer_startNATConnect(JNIEnv *env, jobject thiz, jint site)
{
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_jalsaria_utils_DVRStreamer_addSessionInfo(JNIEnv *env, jobject thiz,
		jint site, jstring key, jstring value)
{
	stream_handler *h = acquire(env, site, thiz);
	char *k, **slot = NULL;
	if (h == NULL)
		return;
	k = copy_jstring(env, key);
	pthread_mutex_lock(&h->mu);
	if (k != NULL && strcmp(k, "RELAY_SESSION") == 0)
		slot = &h->relay_session;
	else if (k != NULL && strcmp(k, "RELAY_ORIGIN") == 0)
		slot = &h->relay_origin;
	if (slot != NULL) {
		free(*slot);
		*slot = copy_jstring(env, value);
	}
	pthread_mutex_unlock(&h->mu);
	free(k);
	release(env, h);
}

JNIEXPORT void JNICALL Java_com_jalsaria_utils_DVRStreamer_startNATService(JNIEnv *env, jclass clazz)
{
}

JNIEXPORT void JNICALL Java_com_jalsaria_utils_DVRStreamer_setAudioCH(JNIEnv *env, jobject thiz, jint site, jint ch)
{
	stream_handler *h = acquire(env, site, thiz);
	if (h == NULL)
		return;
	pthread_mutex_lock(&h->mu);
	h->audio_ch = ch;
	pthread_mutex_unlock(&h->mu);
	release(env, h);
}

JNIEXPORT void JNICALL Java_com_jalsaria_utils_DVRStreamer_setInPB(JNIEnv *env, jobject thiz, jint site, jboolean inPB)
{
	stream_handler *h = acquire(env, site, thiz);
	if (h == NULL)
		return;
	pthread_mutex_lock(&h->mu);
	h->in_pb = inPB ? 1 : 0;
	pthread_mutex_unlock(&h->mu);
	release(env, h);
}

/* ------------------------------------------------------------------ DVRDecodeThread */

JNIEXPORT void JNICALL Java_com_jalsaria_utils_DVRDecodeThread_stopDecode(JNIEnv *env, jobject thiz, jint site)
{
	stream_handler *h;
	pthread_mutex_lock(&list_mu);
	for (h = handlers; h != NULL; h = h->next) {
		if (h->site != site)
			continue;
		pthread_mutex_lock(&h->mu);
		h->stopped = 1;
		pthread_cond_broadcast(&h->cv);
		pthread_mutex_unlock(&h->mu);
	}
	pthread_mutex_unlock(&list_mu);
}

/* The DVRStreamer callbacks, looked up per decode run (each class loader has its own class). */
typedef struct {
	jmethodID init_jpeg, set_time, draw, end;
} callbacks;

/* Hands one frame to Java on this thread; the lock taken by initJPEGSizeByChannel is released
   by drawImageByChannel, so that call is made whatever happens in between. */
static void deliver(JNIEnv *env, jobject streamer, const callbacks *m, int ch, unsigned long secs,
		const unsigned char *jpeg, jint size)
{
	jbyteArray arr;
	arr = (jbyteArray)(*env)->CallObjectMethod(env, streamer, m->init_jpeg, ch, size, JNI_FALSE);
	if ((*env)->ExceptionCheck(env)) {          /* no lock was taken */
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
		return;
	}
	if (arr != NULL && (*env)->GetArrayLength(env, arr) >= size)
		(*env)->SetByteArrayRegion(env, arr, 0, size, (const jbyte *)jpeg);
	(*env)->CallVoidMethod(env, streamer, m->set_time, ch, (jlong)secs * 1000);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	(*env)->CallVoidMethod(env, streamer, m->draw, ch);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	if (arr != NULL)
		(*env)->DeleteLocalRef(env, arr);
}

JNIEXPORT void JNICALL Java_com_jalsaria_utils_DVRDecodeThread_startDecode(JNIEnv *env, jobject thiz,
		jint site, jobject streamer)
{
	stream_handler *h;
	unsigned char *frame = NULL;
	size_t frame_cap = 0;
	callbacks m;
	jclass cls;

	if (streamer == NULL)
		return;
	cls = (*env)->GetObjectClass(env, streamer);
	m.init_jpeg = (*env)->GetMethodID(env, cls, "initJPEGSizeByChannel", "(IIZ)[B");
	m.set_time = (*env)->GetMethodID(env, cls, "setTimeTextByChannel", "(IJ)V");
	m.draw = (*env)->GetMethodID(env, cls, "drawImageByChannel", "(I)V");
	m.end = (*env)->GetMethodID(env, cls, "onGetEndFrame", "()V");
	(*env)->DeleteLocalRef(env, cls);
	if (m.init_jpeg == NULL || m.set_time == NULL || m.draw == NULL || m.end == NULL)
		return;                 /* NoSuchMethodError stays pending for the Java caller */
	h = acquire(env, site, streamer);
	if (h == NULL)
		return;

	for (;;) {
		int ch;
		unsigned long secs, size;
		pthread_mutex_lock(&h->mu);
		for (;;) {
			if (h->destroyed || h->stopped)
				break;
			resync(h);
			if (h->len >= FRAME_HEADER && be32(h->buf + 12) > MAX_JPEG) {
				h->buf[0] = 0;          /* not a frame header: look for the next mark */
				continue;
			}
			if (h->len >= FRAME_HEADER && memcmp(h->buf, "JFRM", 4) == 0
					&& h->len >= FRAME_HEADER + be32(h->buf + 12))
				break;
			pthread_cond_wait(&h->cv, &h->mu);
		}
		if (h->destroyed || h->stopped) {
			pthread_mutex_unlock(&h->mu);
			break;
		}
		ch = h->buf[4];
		secs = be32(h->buf + 8);
		size = be32(h->buf + 12);
		if (size > frame_cap) {
			unsigned char *nf = realloc(frame, size);
			if (nf != NULL) {
				frame = nf;
				frame_cap = size;
			}
		}
		if (size <= frame_cap)
			memcpy(frame, h->buf + FRAME_HEADER, size);
		memmove(h->buf, h->buf + FRAME_HEADER + size, h->len - FRAME_HEADER - size);
		h->len -= FRAME_HEADER + size;
		pthread_mutex_unlock(&h->mu);

		/* frames for channels the viewer has no view for are dropped */
		if (size > 0 && size <= frame_cap && ch < h->total_ch)
			deliver(env, streamer, &m, ch, secs, frame, (jint)size);
		else if (size == 0) {
			(*env)->CallVoidMethod(env, streamer, m.end);
			if ((*env)->ExceptionCheck(env)) {
				(*env)->ExceptionDescribe(env);
				(*env)->ExceptionClear(env);
			}
		}
	}
	free(frame);
	release(env, h);
}

/* ------------------------------------------------------------------ ChannelView */

JNIEXPORT void JNICALL Java_com_jalsaria_view_ChannelView_InitDecoder(JNIEnv *env, jclass clazz, jstring cpuType)
{
}

JNIEXPORT jint JNICALL Java_com_jalsaria_view_ChannelView_UninitDecoder(JNIEnv *env, jclass clazz)
{
	return 0;
}
