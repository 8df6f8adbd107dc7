/* JNI audio decoder for com.evdalin.ffmpegaudio.Decoder over FFmpeg (ch_layout API, FFmpeg 5.1+).
 * Output: interleaved signed 16-bit native-endian PCM at the file's own rate and channel layout. */
#include <jni.h>
#include <limits.h>
#include <string.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswresample/swresample.h>

#define SLOTS 8
#define FRAMES 512	/* sample frames per getBuf call (Audio's NUM_SAMPLES) */

typedef struct {
	AVFormatContext *fmt;
	AVCodecContext *dec;
	SwrContext *swr;
	AVPacket *pkt;
	AVFrame *frm;
	AVStream *st;
	AVChannelLayout lay;	/* output layout: the stream's, at the stream's rate */
	int in_ch, in_fmt, in_rate;	/* what swr is set up to read */
	int ch, rate, state;	/* state: 0 reading, 1 draining decoder, 2 finished */
	uint8_t *buf;	/* converted samples not yet delivered */
	int have, cap;	/* frames in buf, frames buf can hold */
	int64_t total, done, skip_to;	/* length, frames delivered, seek target (-1 none) */
} File;

static File *files[SLOTS];
static int cur = -1;	/* file most recently opened or read, for seekinfile */

static File *get(int h) { return h >= 0 && h < SLOTS ? files[h] : NULL; }

static void release(int h)
{
	File *f = get(h);
	if (!f) return;
	av_frame_free(&f->frm);
	av_packet_free(&f->pkt);
	swr_free(&f->swr);
	avcodec_free_context(&f->dec);
	avformat_close_input(&f->fmt);
	av_channel_layout_uninit(&f->lay);
	av_free(f->buf);
	av_free(f);
	files[h] = NULL;
	if (cur == h) cur = -1;
}

JNIEXPORT jboolean JNICALL Java_com_evdalin_ffmpegaudio_Decoder_openengine(JNIEnv *env, jclass c)
{
	av_log_set_level(AV_LOG_QUIET);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_evdalin_ffmpegaudio_Decoder_closeengine(JNIEnv *env, jclass c)
{
	for (int h = 0; h < SLOTS; h++) release(h);
}

JNIEXPORT void JNICALL Java_com_evdalin_ffmpegaudio_Decoder_closefile(JNIEnv *env, jclass c, jint h)
{
	release(h);
}

/* (Re)configures swr for input frames in this format; the output format stays as opened. */
static int setup(File *f, const AVChannelLayout *in, int fmt, int rate)
{
	AVChannelLayout l = {0};
	if (in->order == AV_CHANNEL_ORDER_UNSPEC) av_channel_layout_default(&l, in->nb_channels);
	else av_channel_layout_copy(&l, in);
	int r = swr_alloc_set_opts2(&f->swr, &f->lay, AV_SAMPLE_FMT_S16, f->rate, &l, fmt, rate, 0, NULL);
	av_channel_layout_uninit(&l);
	f->in_ch = in->nb_channels, f->in_fmt = fmt, f->in_rate = rate;
	return r < 0 || (r = swr_init(f->swr)) < 0 ? (f->in_ch = 0, r) : 0;
}

JNIEXPORT jint JNICALL Java_com_evdalin_ffmpegaudio_Decoder_openfile(JNIEnv *env, jclass c, jstring jpath)
{
	int h, i;
	const AVCodec *codec = NULL;
	for (h = 0; h < SLOTS && files[h]; h++);
	if (!jpath || h == SLOTS) return -1;
	File *f = files[h] = av_mallocz(sizeof(File));
	if (!f) return -1;
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	int err = !path || avformat_open_input(&f->fmt, path, NULL, NULL) < 0;
	if (path) (*env)->ReleaseStringUTFChars(env, jpath, path);
	if (err || avformat_find_stream_info(f->fmt, NULL) < 0
			|| (i = av_find_best_stream(f->fmt, AVMEDIA_TYPE_AUDIO, -1, -1, &codec, 0)) < 0
			|| !(f->dec = avcodec_alloc_context3(codec))
			|| avcodec_parameters_to_context(f->dec, f->fmt->streams[i]->codecpar) < 0
			|| (f->dec->pkt_timebase = f->fmt->streams[i]->time_base, 0)	/* lets skipped samples move pts */
			|| avcodec_open2(f->dec, codec, NULL) < 0) goto fail;
	f->st = f->fmt->streams[i];
	for (int k = 0; k < (int)f->fmt->nb_streams; k++)
		if (k != i) f->fmt->streams[k]->discard = AVDISCARD_ALL;
	f->rate = f->dec->sample_rate;
	f->ch = f->dec->ch_layout.nb_channels;
	if (f->rate <= 0 || f->ch <= 0) goto fail;
	if (f->dec->ch_layout.order == AV_CHANNEL_ORDER_UNSPEC) av_channel_layout_default(&f->lay, f->ch);
	else av_channel_layout_copy(&f->lay, &f->dec->ch_layout);
	if (setup(f, &f->dec->ch_layout, f->dec->sample_fmt, f->rate) < 0
			|| !(f->pkt = av_packet_alloc()) || !(f->frm = av_frame_alloc())) goto fail;
	if (f->st->duration > 0)
		f->total = av_rescale_q(f->st->duration, f->st->time_base, (AVRational){1, f->rate});
	else if (f->fmt->duration > 0)
		f->total = av_rescale(f->fmt->duration, f->rate, AV_TIME_BASE);
	f->skip_to = -1;
	return cur = h;
fail:
	release(h);
	return -1;
}

static void put_le(jbyte *b, int v)
{
	for (int i = 0; i < 4; i++) b[i] = (jbyte)(v >> (8 * i));
}

JNIEXPORT jboolean JNICALL Java_com_evdalin_ffmpegaudio_Decoder_getAttribs(JNIEnv *env, jclass c, jint h, jbyteArray arr)
{
	File *f = get(h);
	if (!f || !arr || (*env)->GetArrayLength(env, arr) < 20) return JNI_FALSE;
	int64_t bytes = f->total * f->ch * 2;
	int v[5] = { bytes > INT_MAX ? INT_MAX : (int)bytes, 16, f->rate, f->ch, (int)(f->total / f->rate) };
	jbyte b[20];
	for (int i = 0; i < 5; i++) put_le(b + 4 * i, v[i]);
	(*env)->SetByteArrayRegion(env, arr, 0, 20, b);
	return JNI_TRUE;
}

/* Converts n input samples (NULL: flush the resampler) onto the end of buf, dropping any that lie
 * before the seek target. */
static int convert(File *f, const uint8_t **in, int n, int64_t pts)
{
	int need = f->have + swr_get_out_samples(f->swr, n) + 64, fsz = f->ch * 2;
	if (need > f->cap) {
		uint8_t *nb = av_realloc(f->buf, (size_t)need * fsz);
		if (!nb) return -1;
		f->buf = nb, f->cap = need;
	}
	uint8_t *out = f->buf + (size_t)f->have * fsz;
	int got = swr_convert(f->swr, &out, f->cap - f->have, in, n);
	if (got <= 0) return got;
	if (f->skip_to >= 0 && in && pts != AV_NOPTS_VALUE) {
		int64_t start = pts - (f->st->start_time == AV_NOPTS_VALUE ? 0 : f->st->start_time);
		int64_t drop = f->skip_to - av_rescale_q(start, f->st->time_base, (AVRational){1, f->rate});
		if (drop >= got) return 0;	/* whole frame is before the target: keep waiting */
		if (drop > 0) memmove(out, out + drop * fsz, (size_t)(got - drop) * fsz), got -= drop;
	}
	f->skip_to = -1;
	f->have += got;
	return got;
}

/* Decodes until more samples are buffered or the file is finished. */
static void decode_more(File *f)
{
	int r = avcodec_receive_frame(f->dec, f->frm);
	if (r == 0) {
		AVFrame *fr = f->frm;	/* a frame whose format changed midway needs swr set up anew */
		if ((fr->ch_layout.nb_channels == f->in_ch && fr->format == f->in_fmt && fr->sample_rate == f->in_rate)
				|| setup(f, &fr->ch_layout, fr->format, fr->sample_rate) == 0)
			convert(f, (const uint8_t **)fr->extended_data, fr->nb_samples, fr->best_effort_timestamp);
		av_frame_unref(fr);
	} else if (r != AVERROR_EOF && f->state == 0) {	/* needs input (or skip a bad frame) */
		if (av_read_frame(f->fmt, f->pkt) < 0) {
			avcodec_send_packet(f->dec, NULL);	/* EOF or read error: drain the decoder */
			f->state = 1;
		} else {
			if (f->pkt->stream_index == f->st->index) avcodec_send_packet(f->dec, f->pkt);
			av_packet_unref(f->pkt);
		}
	} else {	/* decoder drained */
		while (convert(f, NULL, 0, AV_NOPTS_VALUE) > 0);
		f->state = 2;
	}
}

JNIEXPORT jint JNICALL Java_com_evdalin_ffmpegaudio_Decoder_getBuf(JNIEnv *env, jclass c, jint h, jobject jbuf, jintArray jpts)
{
	File *f = get(h);
	uint8_t *dst = jbuf ? (*env)->GetDirectBufferAddress(env, jbuf) : NULL;
	if (!f || !dst) return 0;
	cur = h;
	int fsz = f->ch * 2, n = FRAMES;
	jlong cap = (*env)->GetDirectBufferCapacity(env, jbuf);
	if (cap < (jlong)n * fsz) n = (int)(cap / fsz);	/* more than 6 channels: fewer frames fit */
	while (f->have < n && f->state < 2) decode_more(f);
	int got = f->have < n ? f->have : n;
	if (got > 0) {
		memcpy(dst, f->buf, (size_t)got * fsz);
		memset(dst + (size_t)got * fsz, 0, (size_t)(n - got) * fsz);
		f->have -= got;
		memmove(f->buf, f->buf + (size_t)got * fsz, (size_t)f->have * fsz);
		f->done += got;
	}
	if (jpts && (*env)->GetArrayLength(env, jpts) > 0) {
		jint s = (jint)(f->done / f->rate);
		(*env)->SetIntArrayRegion(env, jpts, 0, 1, &s);
	}
	return got * fsz;
}

JNIEXPORT void JNICALL Java_com_evdalin_ffmpegaudio_Decoder_seekinfile(JNIEnv *env, jclass c, jfloat percent)
{
	File *f = get(cur);
	if (!f) return;
	if (!(percent >= 0)) percent = 0;
	if (percent > 100) percent = 100;
	int64_t target = (int64_t)(percent / 100.0 * f->total + 0.5);
	/* Start 1/4 s early so the decoder settles (mp3 bit reservoir); convert() drops samples before target. */
	int64_t ts = av_rescale_q(FFMAX(target - f->rate / 4, 0), (AVRational){1, f->rate}, f->st->time_base);
	if (f->st->start_time != AV_NOPTS_VALUE) ts += f->st->start_time;
	if (av_seek_frame(f->fmt, f->st->index, ts, AVSEEK_FLAG_BACKWARD) < 0
			&& av_seek_frame(f->fmt, f->st->index, ts, AVSEEK_FLAG_BACKWARD | AVSEEK_FLAG_ANY) < 0)
		return;
	avcodec_flush_buffers(f->dec);
	swr_init(f->swr);	/* reset the converter, which was flushed if the end was reached */
	f->have = 0, f->state = 0;
	f->done = f->skip_to = target;
}
