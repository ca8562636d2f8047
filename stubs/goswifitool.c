/*
 * Stand-in for the Wi-Fi camera and its native client library libgoswifitool, which cannot be had
 * here. It implements only the natives that PlayerActivity calls and never opens a network
 * connection: the camera address it is given is only kept.
 *
 * Each view index 0-3 has a stream: nativeStart2 starts a thread that makes RGB565 frames (colour
 * bars, low byte first) at the resolution and frame rate last set, with 16-bit PCM audio (a tone),
 * and hands them to the activity through setVoutSize, GL10displayCallback, initAout and playAudio.
 * While recording, each frame is appended to the file given to localsavestart2.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define STREAMS 4
#define AUDIO_RATE 8000

struct stream {
	pthread_mutex_t lock;
	pthread_t thread;
	int started;            /* a thread exists and must be joined */
	volatile int running;
	jobject activity;
	char addr[64];
	int width, height, frmrate, bitrate;
	int zoom, infrared, brightness, contrast, saturation, flipmirror;
	FILE *rec;
};

static JavaVM *vm;
static struct stream streams[STREAMS];
static jmethodID setVoutSize, displayCallback, initAout, playAudio, closeAout;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved)
{
	vm = jvm;
	for (int i = 0; i < STREAMS; i++)
		pthread_mutex_init(&streams[i].lock, NULL);
	return JNI_VERSION_1_6;
}

static struct stream *get(jint idx)
{
	return (idx >= 0 && idx < STREAMS) ? &streams[idx] : NULL;
}

static void clear_exception(JNIEnv *env)
{
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

/* eight vertical colour bars that move one bar width a second */
static void make_frame(unsigned char *frame, int w, int h, int shift)
{
	static const unsigned short bars[8] = {
		0xFFFF, 0xFFE0, 0x07FF, 0x07E0, 0xF81F, 0xF800, 0x001F, 0x0000
	};
	int bar = w / 8 > 0 ? w / 8 : 1;
	for (int x = 0; x < w; x++) {
		unsigned short c = bars[((x + shift) / bar) % 8];
		frame[2 * x] = c & 0xFF;
		frame[2 * x + 1] = c >> 8;
	}
	for (int y = 1; y < h; y++)
		memcpy(frame + 2 * w * y, frame, 2 * w);
}

static void *run(void *arg)
{
	struct stream *s = arg;
	jint idx = (jint) (s - streams);
	JNIEnv *env;
	int w = 0, h = 0, n = 0;
	unsigned char *frame = NULL;

	if ((*vm)->AttachCurrentThread(vm, (void **) &env, NULL) != JNI_OK)
		return NULL;
	pthread_mutex_lock(&s->lock);
	int rate = s->frmrate > 0 ? s->frmrate : 1;
	pthread_mutex_unlock(&s->lock);
	(*env)->CallVoidMethod(env, s->activity, initAout, AUDIO_RATE, 1, AUDIO_RATE / rate, idx);
	clear_exception(env);

	while (s->running) {
		pthread_mutex_lock(&s->lock);
		int nw = s->width, nh = s->height;
		rate = s->frmrate > 0 ? s->frmrate : 1;
		pthread_mutex_unlock(&s->lock);
		if (nw != w || nh != h || frame == NULL) {
			w = nw;
			h = nh;
			free(frame);
			frame = malloc((size_t) w * h * 2);
			(*env)->CallVoidMethod(env, s->activity, setVoutSize, w, h, idx);
			clear_exception(env);
		}
		make_frame(frame, w, h, n * (w / 8) / rate);
		jbyteArray jframe = (*env)->NewByteArray(env, w * h * 2);
		(*env)->SetByteArrayRegion(env, jframe, 0, w * h * 2, (jbyte *) frame);
		(*env)->CallVoidMethod(env, s->activity, displayCallback, jframe, idx);
		clear_exception(env);
		(*env)->DeleteLocalRef(env, jframe);

		pthread_mutex_lock(&s->lock);
		if (s->rec != NULL) {
			fwrite(frame, 2, (size_t) w * h, s->rec);
			fflush(s->rec);
		}
		pthread_mutex_unlock(&s->lock);

		/* a 400 Hz square wave, a frame's time of it */
		int samples = AUDIO_RATE / rate;
		jshort pcm[AUDIO_RATE];
		for (int i = 0; i < samples; i++)
			pcm[i] = ((n * samples + i) / 10) % 2 ? 2000 : -2000;
		jbyteArray jpcm = (*env)->NewByteArray(env, samples * 2);
		(*env)->SetByteArrayRegion(env, jpcm, 0, samples * 2, (jbyte *) pcm);
		(*env)->CallVoidMethod(env, s->activity, playAudio, jpcm, samples * 2, samples, idx);
		clear_exception(env);
		(*env)->DeleteLocalRef(env, jpcm);

		n++;
		struct timespec pause = { 0, 1000000000L / rate };
		nanosleep(&pause, NULL);
	}
	free(frame);
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

/* stops and joins the stream's thread; true if there was one */
static int stop(JNIEnv *env, struct stream *s)
{
	if (!s->started)
		return 0;
	s->running = 0;
	pthread_join(s->thread, NULL);
	s->started = 0;
	(*env)->DeleteGlobalRef(env, s->activity);
	s->activity = NULL;
	return 1;
}

JNIEXPORT void JNICALL Java_zaldefen_wifitool_PlayerActivity_nativeInit2(JNIEnv *env, jobject thiz, jint idx)
{
	struct stream *s = get(idx);
	if (s == NULL)
		return;
	pthread_mutex_lock(&s->lock);
	s->width = 640;
	s->height = 240;
	s->frmrate = 10;
	s->bitrate = 512;
	s->zoom = s->infrared = s->brightness = s->contrast = s->saturation = s->flipmirror = 0;
	pthread_mutex_unlock(&s->lock);
}

JNIEXPORT void JNICALL Java_zaldefen_wifitool_PlayerActivity_nativeStart2(JNIEnv *env, jobject thiz, jstring ipaddr, jint idx)
{
	struct stream *s = get(idx);
	if (s == NULL)
		return;
	stop(env, s);
	const char *addr = (*env)->GetStringUTFChars(env, ipaddr, NULL);
	snprintf(s->addr, sizeof(s->addr), "%s", addr);
	(*env)->ReleaseStringUTFChars(env, ipaddr, addr);

	jclass cls = (*env)->GetObjectClass(env, thiz);
	setVoutSize = (*env)->GetMethodID(env, cls, "setVoutSize", "(III)V");
	displayCallback = (*env)->GetMethodID(env, cls, "GL10displayCallback", "([BI)V");
	initAout = (*env)->GetMethodID(env, cls, "initAout", "(IIII)V");
	playAudio = (*env)->GetMethodID(env, cls, "playAudio", "([BIII)V");
	closeAout = (*env)->GetMethodID(env, cls, "closeAout", "(I)V");
	(*env)->DeleteLocalRef(env, cls);

	s->activity = (*env)->NewGlobalRef(env, thiz);
	s->running = 1;
	s->started = 1;
	pthread_create(&s->thread, NULL, run, s);
}

JNIEXPORT void JNICALL Java_zaldefen_wifitool_PlayerActivity_nativeExit2(JNIEnv *env, jobject thiz, jint idx)
{
	struct stream *s = get(idx);
	if (s != NULL && stop(env, s)) {
		(*env)->CallVoidMethod(env, thiz, closeAout, idx);
	}
}

JNIEXPORT jint JNICALL Java_zaldefen_wifitool_PlayerActivity_nativelinklost2(JNIEnv *env, jobject thiz, jint idx)
{
	struct stream *s = get(idx);
	return (s != NULL && s->running) ? 0 : 1;
}

JNIEXPORT void JNICALL Java_zaldefen_wifitool_PlayerActivity_nativeUDC2(JNIEnv *env, jobject thiz, jbyteArray data, jint length, jint idx)
{
	char buf[256];
	int n = length < (int) sizeof(buf) ? length : (int) sizeof(buf);
	(*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *) buf);
	fprintf(stderr, "camera: %d bytes: %.*s\n", length, n, buf);
}

JNIEXPORT void JNICALL Java_zaldefen_wifitool_PlayerActivity_localsavestart2(JNIEnv *env, jobject thiz, jstring filepath, jint idx)
{
	struct stream *s = get(idx);
	if (s == NULL)
		return;
	const char *path = (*env)->GetStringUTFChars(env, filepath, NULL);
	pthread_mutex_lock(&s->lock);
	if (s->rec != NULL)
		fclose(s->rec);
	s->rec = fopen(path, "ab");
	pthread_mutex_unlock(&s->lock);
	(*env)->ReleaseStringUTFChars(env, filepath, path);
}

JNIEXPORT void JNICALL Java_zaldefen_wifitool_PlayerActivity_localsavestop2(JNIEnv *env, jobject thiz, jint idx)
{
	struct stream *s = get(idx);
	if (s == NULL)
		return;
	pthread_mutex_lock(&s->lock);
	if (s->rec != NULL)
		fclose(s->rec);
	s->rec = NULL;
	pthread_mutex_unlock(&s->lock);
}

/* the settings: each keeps its value for the stream */
#define SETTER(name, field) \
	JNIEXPORT void JNICALL Java_zaldefen_wifitool_PlayerActivity_##name(JNIEnv *env, jobject thiz, jint value, jint idx) \
	{ \
		struct stream *s = get(idx); \
		if (s == NULL) \
			return; \
		pthread_mutex_lock(&s->lock); \
		s->field = value; \
		pthread_mutex_unlock(&s->lock); \
	}

SETTER(nativeSetFrmrate2, frmrate)
SETTER(nativeSetBitrate2, bitrate)
SETTER(nativeSetZoom2, zoom)
SETTER(nativeSetInfrared2, infrared)
SETTER(nativeSetBrightness2, brightness)
SETTER(nativeSetContrast2, contrast)
SETTER(nativeSetSaturation2, saturation)
SETTER(nativeSetFlipmirror2, flipmirror)

JNIEXPORT void JNICALL Java_zaldefen_wifitool_PlayerActivity_nativeSetRes2(JNIEnv *env, jobject thiz, jint width, jint height, jint idx)
{
	struct stream *s = get(idx);
	if (s == NULL)
		return;
	pthread_mutex_lock(&s->lock);
	s->width = width;
	s->height = height;
	pthread_mutex_unlock(&s->lock);
}
