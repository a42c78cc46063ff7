/*
 * Stand-in for the native P2P library "MonitorAPI" (com.drarovio.MonitorAPI) and for the camera at
 * its far end; the maker's library is not to be had here. It implements every native method of
 * MonitorAPI over plain memory: cameras come from the cameras file (environment variable
 * P2PCAMERA_CAMERAS, else stubs/cameras.txt), a camera keeps its settings in memory, and each
 * heartbeat (notify 256) is its clock. It prints one line to stderr for each call other than
 * post_notify and check_notify. README.md says what it answers.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define EPOCH_2000 946684800L
#define QUEUE_MAX  1024
#define ITEMS_MAX  256
#define VALUE_MAX  256

typedef struct camera {
	char id[64], pass[64];
	int  ap;                                    /* on its own access point */
	unsigned char val[256][VALUE_MAX];          /* settings by command byte */
	int  len[256];
	int  armed, formatting;
	long clock_offset, start;                   /* seconds since 2000 */
	long alarms[64];
	int  alarm_count;
	struct camera *next;
} camera;

typedef struct item { int len; unsigned char b[1280]; } item;
typedef struct { item v[ITEMS_MAX]; int head, count; } items;

typedef struct instance {
	jobject ref;
	pthread_cond_t cond;
	int queue[QUEUE_MAX], qhead, qcount, stopped;
	camera *cam;
	int running, reason, bits, channel, audio_pending;
	items reports, data;
	int  pb_active, pb_rate;
	long pb_pos;                                /* ms since 2000 */
	struct timespec last_tick;
	struct instance *next;
} instance;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static instance *instances;
static camera *cameras;
static int cameras_loaded;

static const unsigned char jpeg[] = {
0xff,0xd8,0xff,0xe0,0x00,0x10,0x4a,0x46,0x49,0x46,0x00,0x01,0x02,0x00,0x00,0x01,
0x00,0x01,0x00,0x00,0xff,0xdb,0x00,0x43,0x00,0x08,0x06,0x06,0x07,0x06,0x05,0x08,
0x07,0x07,0x07,0x09,0x09,0x08,0x0a,0x0c,0x14,0x0d,0x0c,0x0b,0x0b,0x0c,0x19,0x12,
0x13,0x0f,0x14,0x1d,0x1a,0x1f,0x1e,0x1d,0x1a,0x1c,0x1c,0x20,0x24,0x2e,0x27,0x20,
0x22,0x2c,0x23,0x1c,0x1c,0x28,0x37,0x29,0x2c,0x30,0x31,0x34,0x34,0x34,0x1f,0x27,
0x39,0x3d,0x38,0x32,0x3c,0x2e,0x33,0x34,0x32,0xff,0xdb,0x00,0x43,0x01,0x09,0x09,
0x09,0x0c,0x0b,0x0c,0x18,0x0d,0x0d,0x18,0x32,0x21,0x1c,0x21,0x32,0x32,0x32,0x32,
0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,
0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,
0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0xff,0xc0,
0x00,0x11,0x08,0x00,0x09,0x00,0x10,0x03,0x01,0x22,0x00,0x02,0x11,0x01,0x03,0x11,
0x01,0xff,0xc4,0x00,0x1f,0x00,0x00,0x01,0x05,0x01,0x01,0x01,0x01,0x01,0x01,0x00,
0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x01,0x02,0x03,0x04,0x05,0x06,0x07,0x08,0x09,
0x0a,0x0b,0xff,0xc4,0x00,0xb5,0x10,0x00,0x02,0x01,0x03,0x03,0x02,0x04,0x03,0x05,
0x05,0x04,0x04,0x00,0x00,0x01,0x7d,0x01,0x02,0x03,0x00,0x04,0x11,0x05,0x12,0x21,
0x31,0x41,0x06,0x13,0x51,0x61,0x07,0x22,0x71,0x14,0x32,0x81,0x91,0xa1,0x08,0x23,
0x42,0xb1,0xc1,0x15,0x52,0xd1,0xf0,0x24,0x33,0x62,0x72,0x82,0x09,0x0a,0x16,0x17,
0x18,0x19,0x1a,0x25,0x26,0x27,0x28,0x29,0x2a,0x34,0x35,0x36,0x37,0x38,0x39,0x3a,
0x43,0x44,0x45,0x46,0x47,0x48,0x49,0x4a,0x53,0x54,0x55,0x56,0x57,0x58,0x59,0x5a,
0x63,0x64,0x65,0x66,0x67,0x68,0x69,0x6a,0x73,0x74,0x75,0x76,0x77,0x78,0x79,0x7a,
0x83,0x84,0x85,0x86,0x87,0x88,0x89,0x8a,0x92,0x93,0x94,0x95,0x96,0x97,0x98,0x99,
0x9a,0xa2,0xa3,0xa4,0xa5,0xa6,0xa7,0xa8,0xa9,0xaa,0xb2,0xb3,0xb4,0xb5,0xb6,0xb7,
0xb8,0xb9,0xba,0xc2,0xc3,0xc4,0xc5,0xc6,0xc7,0xc8,0xc9,0xca,0xd2,0xd3,0xd4,0xd5,
0xd6,0xd7,0xd8,0xd9,0xda,0xe1,0xe2,0xe3,0xe4,0xe5,0xe6,0xe7,0xe8,0xe9,0xea,0xf1,
0xf2,0xf3,0xf4,0xf5,0xf6,0xf7,0xf8,0xf9,0xfa,0xff,0xc4,0x00,0x1f,0x01,0x00,0x03,
0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x00,0x00,0x00,0x00,0x00,0x00,0x01,
0x02,0x03,0x04,0x05,0x06,0x07,0x08,0x09,0x0a,0x0b,0xff,0xc4,0x00,0xb5,0x11,0x00,
0x02,0x01,0x02,0x04,0x04,0x03,0x04,0x07,0x05,0x04,0x04,0x00,0x01,0x02,0x77,0x00,
0x01,0x02,0x03,0x11,0x04,0x05,0x21,0x31,0x06,0x12,0x41,0x51,0x07,0x61,0x71,0x13,
0x22,0x32,0x81,0x08,0x14,0x42,0x91,0xa1,0xb1,0xc1,0x09,0x23,0x33,0x52,0xf0,0x15,
0x62,0x72,0xd1,0x0a,0x16,0x24,0x34,0xe1,0x25,0xf1,0x17,0x18,0x19,0x1a,0x26,0x27,
0x28,0x29,0x2a,0x35,0x36,0x37,0x38,0x39,0x3a,0x43,0x44,0x45,0x46,0x47,0x48,0x49,
0x4a,0x53,0x54,0x55,0x56,0x57,0x58,0x59,0x5a,0x63,0x64,0x65,0x66,0x67,0x68,0x69,
0x6a,0x73,0x74,0x75,0x76,0x77,0x78,0x79,0x7a,0x82,0x83,0x84,0x85,0x86,0x87,0x88,
0x89,0x8a,0x92,0x93,0x94,0x95,0x96,0x97,0x98,0x99,0x9a,0xa2,0xa3,0xa4,0xa5,0xa6,
0xa7,0xa8,0xa9,0xaa,0xb2,0xb3,0xb4,0xb5,0xb6,0xb7,0xb8,0xb9,0xba,0xc2,0xc3,0xc4,
0xc5,0xc6,0xc7,0xc8,0xc9,0xca,0xd2,0xd3,0xd4,0xd5,0xd6,0xd7,0xd8,0xd9,0xda,0xe2,
0xe3,0xe4,0xe5,0xe6,0xe7,0xe8,0xe9,0xea,0xf2,0xf3,0xf4,0xf5,0xf6,0xf7,0xf8,0xf9,
0xfa,0xff,0xda,0x00,0x0c,0x03,0x01,0x00,0x02,0x11,0x03,0x11,0x00,0x3f,0x00,0xe6,
0x28,0xa2,0x8a,0xfa,0x43,0xc5,0x3f,0xff,0xd9,
};

static long now2000(void) { return (long)time(NULL) - EPOCH_2000; }

static void set_value(camera *c, int cmd, const void *v, int n)
{
	if (n > VALUE_MAX) n = VALUE_MAX;
	memcpy(c->val[cmd], v, n);
	c->len[cmd] = n;
}

static void set_text(camera *c, int cmd, const char *s) { set_value(c, cmd, s, (int)strlen(s)); }

static void load_cameras(void)
{
	const char *path = getenv("P2PCAMERA_CAMERAS");
	char line[512], id[64], pass[64], name[128], ap[8];
	FILE *f;

	cameras_loaded = 1;
	f = fopen(path ? path : "stubs/cameras.txt", "r");
	if (!f) return;
	while (fgets(line, sizeof line, f)) {
		int n = sscanf(line, "%63s %63s %127s %7s", id, pass, name, ap);
		if (n < 3 || id[0] == '#') continue;
		camera *c = calloc(1, sizeof *c);
		unsigned char space[8] = { 0x00, 0x78, 0, 0, 25, 0, 0, 0 };   /* 30720 MB, 25 % used */
		strcpy(c->id, id);
		strcpy(c->pass, pass);
		c->ap = n > 3 && strcmp(ap, "ap") == 0;
		c->start = now2000();
		set_value(c, 16, "\x01\x02", 2);          /* login: online */
		set_text(c, 33, "HomeNet;homepass");
		set_text(c, 50, name);
		set_value(c, 54, "\x32", 1);              /* lamp 50 Hz */
		set_value(c, 81, "\x00", 1);
		set_value(c, 84, "\x00", 1);
		set_value(c, 97, "\x00", 1);              /* 0: record on alarm */
		set_value(c, 99, "\x03", 1);              /* both qualities */
		set_value(c, 110, space, 8);
		set_value(c, 0xF0, "\x01", 1);            /* configurable */
		set_value(c, 0xFB, "\x00\x00", 2);
		c->next = cameras;
		cameras = c;
	}
	fclose(f);
}

/* The state of one MonitorAPI object, made on its first call. Called with the lock held. */
static instance *get(JNIEnv *env, jobject thiz)
{
	instance *i;
	for (i = instances; i; i = i->next)
		if ((*env)->IsSameObject(env, i->ref, thiz)) return i;
	i = calloc(1, sizeof *i);
	i->ref = (*env)->NewGlobalRef(env, thiz);
	pthread_cond_init(&i->cond, NULL);
	i->next = instances;
	instances = i;
	return i;
}

static void post(instance *i, int msg)
{
	if (i->qcount < QUEUE_MAX) {
		i->queue[(i->qhead + i->qcount++) % QUEUE_MAX] = msg;
		pthread_cond_signal(&i->cond);
	}
}

static void push(items *q, const void *b, int len)
{
	if (q->count == ITEMS_MAX) return;
	item *it = &q->v[(q->head + q->count++) % ITEMS_MAX];
	it->len = len > 1280 ? 1280 : len;
	memcpy(it->b, b, it->len);
}

/* Copies the oldest item out; with max 0 only tells its size. */
static int take(items *q, JNIEnv *env, jbyteArray out, int max)
{
	if (q->count == 0) return 0;
	item *it = &q->v[q->head];
	if (max == 0) return it->len;
	int n = it->len < max ? it->len : max;
	(*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *)it->b);
	q->head = (q->head + 1) % ITEMS_MAX;
	q->count--;
	return n;
}

static void answer(instance *i, int cmd, const void *v, int n)
{
	unsigned char b[2 + VALUE_MAX];
	b[0] = 0x80;
	b[1] = (unsigned char)cmd;
	memcpy(b + 2, v, n);
	push(&i->reports, b, n + 2);
}

static void say(instance *i, const char *fmt, long a, long b)
{
	char s[128];
	snprintf(s, sizeof s, fmt, a, b);
	push(&i->data, s, (int)strlen(s));
}

static void end_session(instance *i, int reason)
{
	i->running = 0;
	i->pb_active = 0;
	i->bits = 0;
	i->reason = reason;
	post(i, 18);
}

static void alarm_report(instance *i, int level)
{
	unsigned char b[2] = { 0x81, (unsigned char)level };
	push(&i->reports, b, 2);
}

/* A 0x80 request: two bytes ask for a value, more set it (a single 0 empties a text setting). */
static void settings(instance *i, const unsigned char *b, int len)
{
	camera *c = i->cam;
	int cmd = b[1];
	unsigned char v[8];

	if (len > 2) {
		if (cmd == 0xF0 && b[2] == 0xF0) { end_session(i, 1); return; }     /* reboot */
		if (cmd == 111) { c->formatting = 1; return; }
		if (cmd == 80) {
			c->armed = b[2] != 0;
			if (c->armed && c->alarm_count < 64) c->alarms[c->alarm_count++] = now2000();
			alarm_report(i, c->armed);
			return;
		}
		if (cmd == 53) {
			c->clock_offset = (long)(b[2] | b[3] << 8 | b[4] << 16 | (unsigned)b[5] << 24) - now2000();
			return;
		}
		if (len == 3 && b[2] == 0 && (cmd == 33 || cmd == 50 || cmd == 51 || cmd == 63)) set_value(c, cmd, "", 0);
		else set_value(c, cmd, b + 2, len - 2);
		return;
	}
	switch (cmd) {
	case 46: answer(i, 46, "Cafe;Office;", 12); break;
	case 0xFC: answer(i, 0xFC, "", 0); break;
	case 80: v[0] = (unsigned char)c->armed; answer(i, 80, v, 1); break;
	case 53: {
		unsigned long t = (unsigned long)(now2000() + c->clock_offset);
		v[0] = t & 0xFF; v[1] = t >> 8 & 0xFF; v[2] = t >> 16 & 0xFF; v[3] = t >> 24 & 0xFF;
		answer(i, 53, v, 4);
		break;
	}
	case 109:
		v[0] = 2; v[1] = 0; v[2] = (unsigned char)c->formatting;
		c->formatting = 0;
		answer(i, 109, v, 3);
		break;
	default:
		if (c->len[cmd] || cmd == 51 || cmd == 63 || cmd == 33) answer(i, cmd, c->val[cmd], c->len[cmd]);
	}
}

static int alarm_near(camera *c, long t)
{
	for (int k = 0; k < c->alarm_count; k++)
		if (labs(c->alarms[k] - t) <= 10) return 1;
	return 0;
}

/* Text requests on the data channel, answered as channel data. */
static void playback(instance *i, const char *s)
{
	camera *c = i->cam;
	long from, now = now2000();
	int q;

	if (strcmp(s, "playback version") == 0) say(i, "playback version quality:0,1", 0, 0);
	else if (sscanf(s, "playback start from:%lx quality:%d", &from, &q) == 2) {
		if (from >= c->start - 86400 && from < now) {
			i->pb_active = 1;
			i->pb_rate = 0;
			i->pb_pos = from * 1000;
			say(i, "playback start from:%lx quality:%ld", from, q);
		}
		else say(i, "playback start from:0", 0, 0);
	}
	else if (strncmp(s, "playback speed:", 15) == 0) i->pb_rate = s[15] == '1' ? 8 : 1;
	else if (strcmp(s, "playback pause") == 0) i->pb_rate = 0;
	else if (strcmp(s, "playback alarm") == 0) {
		long pos = i->pb_pos / 1000, next = 0;
		say(i, "playback alarm", 0, 0);
		for (int k = 0; k < c->alarm_count; k++)
			if (c->alarms[k] > pos && (next == 0 || c->alarms[k] < next)) next = c->alarms[k];
		if (next) {
			i->pb_pos = next * 1000;
			i->pb_rate = 1;
			say(i, "playback search time:%lx", next, 0);
		}
		else {
			i->pb_active = 0;
			say(i, "playback stop", 0, 0);
		}
	}
	else if (strcmp(s, "playback stop") == 0) {
		i->pb_active = 0;
		say(i, "playback stop", 0, 0);
	}
}

/* The camera's clock: one step for each heartbeat. */
static void heartbeat(instance *i)
{
	struct timespec t;
	long ms;

	clock_gettime(CLOCK_MONOTONIC, &t);
	ms = (t.tv_sec - i->last_tick.tv_sec) * 1000 + (t.tv_nsec - i->last_tick.tv_nsec) / 1000000;
	i->last_tick = t;
	if (!i->running) return;
	if (i->pb_active && i->pb_rate) {
		long before = i->pb_pos / 1000;
		i->pb_pos += ms * i->pb_rate;
		if (i->pb_pos / 1000 >= now2000()) {
			i->pb_active = 0;
			say(i, "playback stop", 0, 0);
		}
		else if (i->pb_pos / 1000 != before)
			say(i, "playback video time:%lx alarm:%ld", i->pb_pos / 1000, alarm_near(i->cam, i->pb_pos / 1000));
	}
	/* The camera answers before it streams: data answers go ahead of the video report. */
	if (i->data.count) post(i, 36);
	if ((i->bits & 0x04) || i->pb_active) post(i, 33);
	if (i->bits & 0x02) post(i, 1);
	if (i->bits & 0x01) { i->audio_pending = 1; post(i, 34); }
	if (i->reports.count) post(i, 35);
}

#define API(ret, name) JNIEXPORT ret JNICALL Java_com_drarovio_MonitorAPI_##name
#define BEGIN instance *i; pthread_mutex_lock(&lock); i = get(env, thiz)
#define END pthread_mutex_unlock(&lock)

API(void, start)(JNIEnv *env, jobject thiz, jstring config)
{
	BEGIN;
	const char *s = (*env)->GetStringUTFChars(env, config, NULL);
	fprintf(stderr, "MonitorAPI start: %zu bytes of config\n", strlen(s));
	(*env)->ReleaseStringUTFChars(env, config, s);
	if (!cameras_loaded) load_cameras();
	clock_gettime(CLOCK_MONOTONIC, &i->last_tick);
	post(i, 2);
	END;
}

API(void, stop)(JNIEnv *env, jobject thiz)
{
	BEGIN;
	fprintf(stderr, "MonitorAPI stop\n");
	i->stopped = 1;
	i->running = 0;
	pthread_cond_signal(&i->cond);
	END;
}

API(void, post_1notify)(JNIEnv *env, jobject thiz, jint msg)
{
	BEGIN;
	post(i, msg);
	END;
}

API(jint, check_1notify)(JNIEnv *env, jobject thiz)
{
	int msg;
	BEGIN;
	while (!i->stopped && i->qcount == 0) pthread_cond_wait(&i->cond, &lock);
	if (i->stopped) {
		i->stopped = 0;
		i->qcount = 0;
		msg = 0;
	}
	else {
		msg = i->queue[i->qhead];
		i->qhead = (i->qhead + 1) % QUEUE_MAX;
		i->qcount--;
		if (msg == 256) heartbeat(i);
	}
	END;
	return msg;
}

/* An id is letters, digits, '-' and '@'; the part before '@' names the camera. */
API(void, channel_1connect)(JNIEnv *env, jobject thiz, jint ch, jstring account, jstring password, jint level)
{
	BEGIN;
	const char *a = account ? (*env)->GetStringUTFChars(env, account, NULL) : "";
	const char *p = password ? (*env)->GetStringUTFChars(env, password, NULL) : "";
	size_t n = strcspn(a, "@");
	int valid = n > 0;
	camera *c;

	fprintf(stderr, "MonitorAPI channel_connect %d %s level %d\n", ch, a, level);
	for (const char *k = a; *k; k++)
		if (!(*k == '-' || *k == '@' || (*k >= '0' && *k <= '9') || ((*k | 32) >= 'a' && (*k | 32) <= 'z'))) valid = 0;
	for (c = cameras; c; c = c->next)
		if (strlen(c->id) == n && strncmp(c->id, a, n) == 0) break;
	i->cam = c;
	if (!valid) end_session(i, 610);
	else if (!c) end_session(i, 411);
	else if (strcmp(c->pass, p) != 0) end_session(i, 451);
	else {
		i->running = 1;
		i->bits = 0;
		i->channel = level;
		i->reports.count = i->data.count = 0;
		post(i, 17);
	}
	if (account) (*env)->ReleaseStringUTFChars(env, account, a);
	if (password) (*env)->ReleaseStringUTFChars(env, password, p);
	END;
}

API(void, channel_1disconn)(JNIEnv *env, jobject thiz, jint ch)
{
	BEGIN;
	fprintf(stderr, "MonitorAPI channel_disconn %d\n", ch);
	end_session(i, 200);
	END;
}

API(jint, get_1channel_1ip)(JNIEnv *env, jobject thiz, jint ch, jbyteArray ip)
{
	const char *s;
	BEGIN;
	s = i->cam && i->cam->ap ? "192.168.250.1" : "127.0.0.1";
	fprintf(stderr, "MonitorAPI get_channel_ip %d: %s\n", ch, s);
	(*env)->SetByteArrayRegion(env, ip, 0, (jsize)strlen(s), (const jbyte *)s);
	END;
	return (jint)strlen(s);
}

API(void, channel_1send_1data)(JNIEnv *env, jobject thiz, jint ch, jbyteArray buf, jint len)
{
	char s[256] = { 0 };
	BEGIN;
	(*env)->GetByteArrayRegion(env, buf, 0, len < 255 ? len : 255, (jbyte *)s);
	fprintf(stderr, "MonitorAPI channel_send_data %d: %s\n", ch, s);
	if (i->running) playback(i, s);
	END;
}

API(jint, get_1channel_1data)(JNIEnv *env, jobject thiz, jint ch, jbyteArray buf, jint len)
{
	int n;
	BEGIN;
	n = take(&i->data, env, buf, len);
	fprintf(stderr, "MonitorAPI get_channel_data %d %d: %d\n", ch, len, n);
	END;
	return n;
}

API(jint, get_1channel_1report)(JNIEnv *env, jobject thiz, jint ch, jbyteArray report, jint maxlen)
{
	int n;
	BEGIN;
	n = take(&i->reports, env, report, maxlen);
	fprintf(stderr, "MonitorAPI get_channel_report %d: %d bytes\n", ch, n);
	END;
	return n;
}

API(void, channel_1command)(JNIEnv *env, jobject thiz, jint ch, jbyteArray cmd, jint len)
{
	unsigned char b[VALUE_MAX + 2] = { 0 };
	BEGIN;
	if (len > (jint)sizeof b) len = sizeof b;
	(*env)->GetByteArrayRegion(env, cmd, 0, len, (jbyte *)b);
	fprintf(stderr, "MonitorAPI channel_command %d: %d bytes, %02x %02x %02x\n", ch, len, b[0], b[1], b[2]);
	if (i->running && len >= 2) {
		if (b[0] == 15) i->bits = b[1];
		else if (b[0] == 5) i->channel = b[1];
		else if (b[0] == 0x80) settings(i, b, len);
	}
	END;
}

API(void, channel_1send_1audio)(JNIEnv *env, jobject thiz, jint ch, jbyteArray buf, jint len)
{
	fprintf(stderr, "MonitorAPI channel_send_audio %d: %d bytes\n", ch, len);
}

/* The camera's own sound while the speaker is on: one frame of a plain tone a heartbeat. */
API(jint, get_1channel_1audio)(JNIEnv *env, jobject thiz, jint ch, jbyteArray buf, jint len)
{
	short tone[640];
	int n = 0;
	BEGIN;
	if (i->audio_pending && (i->bits & 0x01) && len >= 1280) {
		for (int k = 0; k < 640; k++) tone[k] = (short)((k / 10 % 2) ? 3000 : -3000);
		(*env)->SetByteArrayRegion(env, buf, 0, 1280, (const jbyte *)tone);
		n = 1280;
	}
	i->audio_pending = 0;
	fprintf(stderr, "MonitorAPI get_channel_audio %d: %d bytes\n", ch, n);
	END;
	return n;
}

API(jint, get_1audio_1codec)(JNIEnv *env, jobject thiz, jint ch, jbyteArray codec)
{
	const char *s = "PCM16";
	fprintf(stderr, "MonitorAPI get_audio_codec %d: %s\n", ch, s);
	(*env)->SetByteArrayRegion(env, codec, 0, 5, (const jbyte *)s);
	return 5;
}

API(jint, get_1media_1flags)(JNIEnv *env, jobject thiz, jint ch)
{
	fprintf(stderr, "MonitorAPI get_media_flags %d\n", ch);
	return 0x37;
}

API(jint, get_1stop_1reason)(JNIEnv *env, jobject thiz, jint ch)
{
	int r;
	BEGIN;
	r = i->reason;
	fprintf(stderr, "MonitorAPI get_stop_reason %d: %d\n", ch, r);
	END;
	return r;
}

API(void, make_1snapshot)(JNIEnv *env, jobject thiz, jint ch, jstring filename)
{
	const char *s = (*env)->GetStringUTFChars(env, filename, NULL);
	FILE *f = fopen(s, "wb");
	fprintf(stderr, "MonitorAPI make_snapshot %d %s\n", ch, s);
	if (f) {
		fwrite(jpeg, 1, sizeof jpeg, f);
		fclose(f);
	}
	(*env)->ReleaseStringUTFChars(env, filename, s);
}

API(jint, surface)(JNIEnv *env, jobject thiz, jint ch, jobject surface)
{
	fprintf(stderr, "MonitorAPI surface %d %s\n", ch, surface ? "set" : "none");
	return 0;
}

API(jint, surface_1rotate)(JNIEnv *env, jobject thiz, jint ch, jint angle)
{
	fprintf(stderr, "MonitorAPI surface_rotate %d %d\n", ch, angle);
	return 0;
}

API(jint, get_1video_1size)(JNIEnv *env, jobject thiz, jint ch)
{
	fprintf(stderr, "MonitorAPI get_video_size %d\n", ch);
	return 1280 << 16 | 720;
}

API(jint, get_1lookup_1report)(JNIEnv *env, jobject thiz, jbyteArray report, jint maxlen)
{
	fprintf(stderr, "MonitorAPI get_lookup_report\n");
	return 0;
}

API(void, audio_1agc_1create)(JNIEnv *env, jobject thiz, jint id, jint param)
{
	fprintf(stderr, "MonitorAPI audio_agc_create %d\n", id);
}

API(void, audio_1agc_1process)(JNIEnv *env, jobject thiz, jint id, jbyteArray buf, jint len)
{
	fprintf(stderr, "MonitorAPI audio_agc_process %d %d\n", id, len);
}

API(void, audio_1agc_1destroy)(JNIEnv *env, jobject thiz, jint id)
{
	fprintf(stderr, "MonitorAPI audio_agc_destroy %d\n", id);
}

/* Encoder and decoder pass the 16-bit PCM through. */
static jint pass_through(JNIEnv *env, const char *what, jint id, jbyteArray in, jint len, jbyteArray out)
{
	jbyte b[4096];
	jsize room = (*env)->GetArrayLength(env, out);
	if (len > room) len = room;
	if (len > (jint)sizeof b) len = sizeof b;
	(*env)->GetByteArrayRegion(env, in, 0, len, b);
	(*env)->SetByteArrayRegion(env, out, 0, len, b);
	fprintf(stderr, "MonitorAPI %s %d %d\n", what, id, len);
	return len;
}

API(void, audio_1encode_1create)(JNIEnv *env, jobject thiz, jint id, jbyteArray param)
{
	fprintf(stderr, "MonitorAPI audio_encode_create %d\n", id);
}

API(jint, audio_1encode_1process)(JNIEnv *env, jobject thiz, jint id, jbyteArray in, jint len, jbyteArray out)
{
	return pass_through(env, "audio_encode_process", id, in, len, out);
}

API(void, audio_1encode_1destroy)(JNIEnv *env, jobject thiz, jint id)
{
	fprintf(stderr, "MonitorAPI audio_encode_destroy %d\n", id);
}

API(void, audio_1decode_1create)(JNIEnv *env, jobject thiz, jint id, jbyteArray param)
{
	fprintf(stderr, "MonitorAPI audio_decode_create %d\n", id);
}

API(jint, audio_1decode_1process)(JNIEnv *env, jobject thiz, jint id, jbyteArray in, jint len, jbyteArray out)
{
	return pass_through(env, "audio_decode_process", id, in, len, out);
}

API(void, audio_1decode_1destroy)(JNIEnv *env, jobject thiz, jint id)
{
	fprintf(stderr, "MonitorAPI audio_decode_destroy %d\n", id);
}
