/*
 * Shared body of the JNI decoders (H264Decoder, VP8Decoder, DeprecatedVP8Decoder) over libavcodec.
 * Each library's .c file sets DECODER_CODEC_ID and includes this header; each library keeps its own
 * decoder state. The newest decoded picture is kept, so every decodeFrame call can write a picture.
 *
 * Planes are written the way the Java decoders size and read them: Y rows start every pitch width
 * bytes, U and V rows every pitch width / 2 bytes; pitch width and pitch height are the width and
 * height rounded up to a power of two. params get {width, height, pitch width, pitch height}, or
 * zeros while no picture has been decoded yet.
 */
#ifndef DECODER_COMMON_H
#define DECODER_COMMON_H

#include <jni.h>
#include <string.h>
#include <libavcodec/avcodec.h>

static AVCodecContext *dec_ctx;
static AVPacket *dec_pkt;
static AVFrame *dec_frame;   /* receives decoded pictures */
static AVFrame *dec_last;    /* newest decoded picture */

static int dec_pitch(int value)
{
	int p = 1;
	while (p < value)
		p <<= 1;
	return p;
}

static void dec_free(void)
{
	avcodec_free_context(&dec_ctx);
	av_packet_free(&dec_pkt);
	av_frame_free(&dec_frame);
	av_frame_free(&dec_last);
}

static void dec_init(void)
{
	const AVCodec *codec = avcodec_find_decoder(DECODER_CODEC_ID);

	dec_free();
	if (codec == NULL)
		return;
	dec_ctx = avcodec_alloc_context3(codec);
	dec_ctx->thread_count = 1;
	dec_ctx->flags |= AV_CODEC_FLAG_LOW_DELAY;
	if (avcodec_open2(dec_ctx, codec, NULL) < 0) {
		avcodec_free_context(&dec_ctx);
		return;
	}
	dec_pkt = av_packet_alloc();
	dec_frame = av_frame_alloc();
	dec_last = av_frame_alloc();
}

/* Gives one coded frame to the decoder and keeps the newest picture it puts out. */
static void dec_supply(JNIEnv *env, jbyteArray data, jint length)
{
	if (dec_ctx == NULL)
		dec_init();
	if (dec_ctx == NULL || length <= 0 || length > (*env)->GetArrayLength(env, data))
		return;
	if (av_new_packet(dec_pkt, length) < 0)
		return;
	(*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *) dec_pkt->data);
	if (avcodec_send_packet(dec_ctx, dec_pkt) >= 0) {
		while (avcodec_receive_frame(dec_ctx, dec_frame) >= 0) {
			av_frame_unref(dec_last);
			av_frame_move_ref(dec_last, dec_frame);
		}
	}
	av_packet_unref(dec_pkt);
}

static void dec_set_params(JNIEnv *env, jintArray params, int width, int height)
{
	jint p[4] = { width, height, 0, 0 };

	if (width > 0 && height > 0) {
		p[2] = dec_pitch(width);
		p[3] = dec_pitch(height);
	}
	(*env)->SetIntArrayRegion(env, params, 0, 4, p);
}

/* Reads the picture size from the stream headers of the frame without decoding it. */
static void dec_dimensions(JNIEnv *env, jbyteArray data, jint length, jintArray params)
{
	AVCodecParserContext *parser;
	uint8_t *buf, *out;
	int out_size, width = 0, height = 0;

	if (dec_ctx == NULL)
		dec_init();
	parser = av_parser_init(DECODER_CODEC_ID);
	if (dec_ctx != NULL && parser != NULL && length > 0 && length <= (*env)->GetArrayLength(env, data)) {
		buf = av_mallocz(length + AV_INPUT_BUFFER_PADDING_SIZE);
		(*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *) buf);
		parser->flags |= PARSER_FLAG_COMPLETE_FRAMES;
		av_parser_parse2(parser, dec_ctx, &out, &out_size, buf, length, AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0);
		width = parser->width;
		height = parser->height;
		av_free(buf);
	}
	av_parser_close(parser);
	dec_set_params(env, params, width, height);
}

static void dec_copy_plane(JNIEnv *env, jbyteArray dst, int pitch, const uint8_t *src, int linesize, int width, int height)
{
	int capacity = (*env)->GetArrayLength(env, dst);
	uint8_t *out;
	int row;

	if (width > pitch)
		width = pitch;
	if (pitch > 0 && height > capacity / pitch)
		height = capacity / pitch;
	out = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
	if (out == NULL)
		return;
	for (row = 0; row < height; row++)
		memcpy(out + (size_t) row * pitch, src + (size_t) row * linesize, width);
	(*env)->ReleasePrimitiveArrayCritical(env, dst, out, 0);
}

/* Decodes the frame, then writes the newest picture (4:2:0) into y, u, v and params. */
static void dec_decode(JNIEnv *env, jbyteArray y, jbyteArray u, jbyteArray v, jbyteArray data, jint length, jintArray params)
{
	int w, h, pitch;

	dec_supply(env, data, length);
	if (dec_last == NULL || dec_last->data[0] == NULL) {
		dec_set_params(env, params, 0, 0);
		return;
	}
	w = dec_last->width;
	h = dec_last->height;
	pitch = dec_pitch(w);
	dec_copy_plane(env, y, pitch, dec_last->data[0], dec_last->linesize[0], w, h);
	dec_copy_plane(env, u, pitch / 2, dec_last->data[1], dec_last->linesize[1], (w + 1) / 2, (h + 1) / 2);
	dec_copy_plane(env, v, pitch / 2, dec_last->data[2], dec_last->linesize[2], (w + 1) / 2, (h + 1) / 2);
	dec_set_params(env, params, w, h);
}

static uint8_t dec_clamp(int value)
{
	return value < 0 ? 0 : value > 255 ? 255 : value;
}

/*
 * Converts the newest decoded picture to RGBA (4 bytes a pixel, rows of width * 4 bytes, BT.601
 * studio range) into out, as far as length bytes go; width[0] gets the picture's width and
 * width[1], when the array has it, its height.
 */
static void dec_convert(JNIEnv *env, jintArray width, jbyteArray out, jint length)
{
	jint dims[2] = { 0, 0 };
	uint8_t *rgba;
	int x, y, w, h, n;

	if (dec_last != NULL && dec_last->data[0] != NULL) {
		dims[0] = w = dec_last->width;
		dims[1] = h = dec_last->height;
		if (length > (*env)->GetArrayLength(env, out))
			length = (*env)->GetArrayLength(env, out);
		if (h > length / 4 / w)
			h = length / 4 / w;
		rgba = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
		if (rgba != NULL) {
			for (y = 0; y < h; y++) {
				for (x = 0; x < w; x++) {
					int c = 298 * (dec_last->data[0][y * dec_last->linesize[0] + x] - 16);
					int d = dec_last->data[1][(y / 2) * dec_last->linesize[1] + x / 2] - 128;
					int e = dec_last->data[2][(y / 2) * dec_last->linesize[2] + x / 2] - 128;
					uint8_t *p = rgba + ((size_t) y * w + x) * 4;
					p[0] = dec_clamp((c + 409 * e + 128) >> 8);
					p[1] = dec_clamp((c - 100 * d - 208 * e + 128) >> 8);
					p[2] = dec_clamp((c + 516 * d + 128) >> 8);
					p[3] = 255;
				}
			}
			(*env)->ReleasePrimitiveArrayCritical(env, out, rgba, 0);
		}
	}
	n = (*env)->GetArrayLength(env, width);
	(*env)->SetIntArrayRegion(env, width, 0, n < 2 ? n : 2, dims);
}

#endif
