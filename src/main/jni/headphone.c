/*
 * headphone.c - native side of com.evdalin.HeadphoneEngine.
 *
 * Places each input channel as a virtual speaker around a spherical head (Woodworth ITD,
 * Brown & Duda head shadow, a rear low-pass for elevation) and mixes to stereo, then applies an
 * 18-band peaking EQ (RBJ cookbook). Blocks are 512 frames of 16-bit audio at 44.1 kHz.
 * One global engine; every entry point takes the same lock, so the audio thread and the UI
 * thread may call in concurrently.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define FS	44100.0
#define NFRAMES	512
#define MAXCH	8
#define NBANDS	18
#define EQ_Q	2.0
#define RING	64		/* delay line length: power of two above the largest ITD (~29 samples) */
#define HEAD_A	0.0875		/* head radius, m */
#define SOUND_C	343.0		/* speed of sound, m/s */
#define PI	3.14159265358979323846
#define DEG	(PI / 180.0)
#define C707	0.7071067811865476

/* Per-speaker parameters, ramped across a block when they change:
 * elevation low-pass, left-ear shadow, right-ear shadow (b0, b1, a1 each), left and right delay. */
enum { P_ELEV = 0, P_LEFT = 3, P_RIGHT = 6, P_DL = 9, P_DR = 10, NP = 11 };

typedef struct { double b0, b1, b2, a1, a2; } Biquad;

typedef struct {
	int n;				/* input channels; 0 = no track */
	int snap;			/* jump straight to the targets on the next block (new track) */
	int taz, tel, caz[MAXCH], cel[MAXCH];
	double cur[MAXCH][NP], tgt[MAXCH][NP];
	double x1[MAXCH][3], y1[MAXCH][3];	/* one-pole states: elevation, left, right */
	double ring[MAXCH][RING];
	unsigned w;			/* ring write index, shared by all speakers */
	Biquad eq[NBANDS];
	double eqs[2][NBANDS][4];	/* x1, x2, y1, y2 per output channel and band */
} Engine;

static Engine *E;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static const double bands[NBANDS] = { 55, 77, 110, 156, 220, 311, 440, 622, 880, 1200, 1800,
	2500, 3500, 5000, 7000, 10000, 14000, 20000 };

/* eq: gains in dB, one byte per band; missing bands and null are flat. Filter states are kept. */
static void set_eq(JNIEnv *env, jbyteArray arr)
{
	jbyte g[NBANDS] = { 0 };
	if (arr) {
		jsize len = (*env)->GetArrayLength(env, arr);
		(*env)->GetByteArrayRegion(env, arr, 0, len < NBANDS ? len : NBANDS, g);
	}
	for (int k = 0; k < NBANDS; k++) {
		Biquad *q = &E->eq[k];
		/* 0 dB gives b == a (unity) in the same form, so gain changes need no state fix-up */
		double db = g[k] < -24 ? -24 : g[k] > 24 ? 24 : g[k];
		double A = pow(10, db / 40), w0 = 2 * PI * bands[k] / FS, al = sin(w0) / (2 * EQ_Q);
		double a0 = 1 + al / A;
		q->b0 = (1 + al * A) / a0;
		q->b1 = q->a1 = -2 * cos(w0) / a0;
		q->b2 = (1 - al * A) / a0;
		q->a2 = (1 - al / A) / a0;
	}
}

/* Brown & Duda head shadow, bilinear: H(s) = (1 + a*s/2w0) / (1 + s/2w0), w0 = c/a.
 * te = angle in degrees between the source and the ear's axis. */
static void shadow(double *c, double te)
{
	double al = 1.05 + 0.95 * cos(te * 1.2 * DEG), T = FS * HEAD_A / SOUND_C;
	c[0] = (1 + al * T) / (1 + T);
	c[1] = (1 - al * T) / (1 + T);
	c[2] = (1 - T) / (1 + T);
}

/* Compute speaker s's target parameters from track position plus channel offset. */
static void place(int s)
{
	double az = fmod((double)E->taz + E->caz[s], 360), el = (double)E->tel + E->cel[s];
	if (az >= 180) az -= 360;
	else if (az < -180) az += 360;
	if (az > 90 || az < -90) {	/* past the ear: mirror the lateral angle, go round the back */
		az = (az > 0 ? 180 : -180) - az;
		el = 180 - el;
	}
	el = fmod(el, 360);
	if (el < -90) el += 360;
	else if (el >= 270) el -= 360;
	el = el < -45 ? -45 : el > 231 ? 231 : el;

	double *t = E->tgt[s], e = el * DEG;
	/* Rear dulling: r runs 0 ahead to 1 behind (cutoff 20 kHz to 3 kHz); the small sine term
	 * makes below slightly duller than above, so every elevation sounds a little different. */
	double r = (1 - cos(e)) / 2 - 0.1 * sin(e) * (1 + cos(e)) / 2;
	double K = tan(PI * 20000 * pow(0.15, r) / FS);
	t[P_ELEV] = t[P_ELEV + 1] = K / (1 + K);
	t[P_ELEV + 2] = (K - 1) / (K + 1);
	shadow(t + P_LEFT, 90 + az);
	shadow(t + P_RIGHT, 90 - az);
	/* Woodworth ITD, in samples, on the far ear */
	double th = fabs(az) * DEG, itd = HEAD_A / SOUND_C * (th + sin(th)) * FS;
	t[P_DL] = az > 0 ? itd : 0;
	t[P_DR] = az < 0 ? itd : 0;
}

static double onepole(const double *c, double x, double *x1, double *y1)
{
	double y = c[0] * x + c[1] * *x1 - c[2] * *y1;
	*x1 = x;
	*y1 = y;
	return y;
}

/* Read ring d samples back from w, linear interpolation. */
static double tap(const double *ring, unsigned w, double d)
{
	int i = (int)d;
	double f = d - i;
	return (1 - f) * ring[(w - i) & (RING - 1)] + f * ring[(w - i - 1) & (RING - 1)];
}

static double eqrun(int ch, double x)
{
	for (int k = 0; k < NBANDS; k++) {
		const Biquad *q = &E->eq[k];
		double *s = E->eqs[ch][k];
		/* paired terms: a unity band (b1 == a1, b2 == a2, equal histories) is exact */
		double y = q->b0 * x + (q->b1 * s[0] - q->a1 * s[2]) + (q->b2 * s[1] - q->a2 * s[3]);
		s[1] = s[0]; s[0] = x; s[3] = s[2]; s[2] = y;
		x = y;
	}
	return x;
}

static int16_t clip(double v)
{
	v = floor(v + 0.5);
	return v > 32767 ? 32767 : v < -32768 ? -32768 : (int16_t)v;
}

static void run(const int16_t *src, int16_t *dst, int e3d, int eq)
{
	int n = E->n;
	double g = 1 / sqrt(n), step[MAXCH][NP];
	if (e3d) {
		if (E->snap) memcpy(E->cur, E->tgt, sizeof E->cur);
		E->snap = 0;
		for (int s = 0; s < n; s++)
			for (int k = 0; k < NP; k++) step[s][k] = (E->tgt[s][k] - E->cur[s][k]) / NFRAMES;
	}
	for (int i = 0; i < NFRAMES; i++) {
		const int16_t *x = src + i * n;
		double L = 0, R = 0;
		if (e3d) {
			unsigned w = ++E->w;
			for (int s = 0; s < n; s++) {
				double *c = E->cur[s], *x1 = E->x1[s], *y1 = E->y1[s];
				for (int k = 0; k < NP; k++) c[k] += step[s][k];
				E->ring[s][w & (RING - 1)] = onepole(c + P_ELEV, x[s], x1, y1);
				L += g * onepole(c + P_LEFT, tap(E->ring[s], w, c[P_DL]), x1 + 1, y1 + 1);
				R += g * onepole(c + P_RIGHT, tap(E->ring[s], w, c[P_DR]), x1 + 2, y1 + 2);
			}
		} else if (n == 1) {
			L = R = x[0];
		} else if (n == 6) {	/* FL FR FC LFE SL SR */
			double c = C707 * (x[2] + x[3]);
			L = x[0] + c + C707 * x[4];
			R = x[1] + c + C707 * x[5];
		} else {
			L = x[0];
			R = x[1];
		}
		if (eq) {
			L = eqrun(0, L);
			R = eqrun(1, R);
		}
		dst[2 * i] = clip(L);
		dst[2 * i + 1] = clip(R);
	}
	if (e3d) memcpy(E->cur, E->tgt, sizeof E->cur);	/* land exactly on the targets */
}

JNIEXPORT jboolean JNICALL Java_com_evdalin_HeadphoneEngine_createEngine(JNIEnv *env, jclass cls,
	jboolean useNeon, jbyteArray eq)
{
	pthread_mutex_lock(&lock);
	free(E);
	E = calloc(1, sizeof *E);
	if (E) set_eq(env, eq);
	pthread_mutex_unlock(&lock);
	return E ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_evdalin_HeadphoneEngine_destroyEngine(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	free(E);
	E = NULL;
	pthread_mutex_unlock(&lock);
}

/* Declared void in HeadphoneEngine.java. */
JNIEXPORT void JNICALL Java_com_evdalin_HeadphoneEngine_newTrack(JNIEnv *env, jclass cls,
	jint numChannels, jint azimuth, jint elevation)
{
	pthread_mutex_lock(&lock);
	if (E) {
		Biquad eq[NBANDS];
		memcpy(eq, E->eq, sizeof eq);
		memset(E, 0, sizeof *E);
		memcpy(E->eq, eq, sizeof eq);
		E->n = numChannels >= 1 && numChannels <= MAXCH ? numChannels : 0;
		E->taz = azimuth;
		E->tel = elevation;
		E->snap = 1;
		for (int s = 0; s < MAXCH; s++) place(s);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_evdalin_HeadphoneEngine_updateTrack(JNIEnv *env, jclass cls,
	jint azimuth, jint elevation)
{
	pthread_mutex_lock(&lock);
	jboolean ok = E != NULL;
	if (ok) {
		E->taz = azimuth;
		E->tel = elevation;
		for (int s = 0; s < MAXCH; s++) place(s);
	}
	pthread_mutex_unlock(&lock);
	return ok;
}

JNIEXPORT jboolean JNICALL Java_com_evdalin_HeadphoneEngine_updateChannel(JNIEnv *env, jclass cls,
	jint channel, jint azimuth, jint elevation)
{
	pthread_mutex_lock(&lock);
	jboolean ok = E && channel >= 0 && channel < MAXCH;
	if (ok) {
		E->caz[channel] = azimuth;
		E->cel[channel] = elevation;
		place(channel);
	}
	pthread_mutex_unlock(&lock);
	return ok;
}

JNIEXPORT jboolean JNICALL Java_com_evdalin_HeadphoneEngine_updateEq(JNIEnv *env, jclass cls,
	jbyteArray eq)
{
	pthread_mutex_lock(&lock);
	jboolean ok = E != NULL;
	if (ok) set_eq(env, eq);
	pthread_mutex_unlock(&lock);
	return ok;
}

/* Fails (writing silence when it can) without an engine or track, or with a buffer that is not
 * direct or too small for the block. */
JNIEXPORT jboolean JNICALL Java_com_evdalin_HeadphoneEngine_processEngine(JNIEnv *env, jclass cls,
	jobject in, jobject out, jboolean enable3D, jboolean enableEq)
{
	int16_t *src = in ? (*env)->GetDirectBufferAddress(env, in) : NULL;
	int16_t *dst = out ? (*env)->GetDirectBufferAddress(env, out) : NULL;
	jboolean ok = JNI_FALSE;
	if (!dst || (*env)->GetDirectBufferCapacity(env, out) < NFRAMES * 4) return JNI_FALSE;
	pthread_mutex_lock(&lock);
	if (E && E->n && src && (*env)->GetDirectBufferCapacity(env, in) >= (jlong)NFRAMES * 2 * E->n) {
		run(src, dst, enable3D, enableEq);
		ok = JNI_TRUE;
	} else {
		memset(dst, 0, NFRAMES * 4);
	}
	pthread_mutex_unlock(&lock);
	return ok;
}
