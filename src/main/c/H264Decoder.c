/* JNI decoder behind com.norteza.h264.H264Utils (see decoder_common.h). */
#define DECODER_CODEC_ID AV_CODEC_ID_H264
#include "decoder_common.h"

JNIEXPORT void JNICALL Java_com_norteza_h264_H264Utils_initCodec(JNIEnv *env, jclass cls)
{
	dec_init();
}

JNIEXPORT void JNICALL Java_com_norteza_h264_H264Utils_calculateDimensions(JNIEnv *env, jclass cls, jbyteArray data, jint length, jintArray params)
{
	dec_dimensions(env, data, length, params);
}

JNIEXPORT void JNICALL Java_com_norteza_h264_H264Utils_decodeFrame(JNIEnv *env, jclass cls, jbyteArray y, jbyteArray u, jbyteArray v, jbyteArray data, jint length, jintArray params)
{
	dec_decode(env, y, u, v, data, length, params);
}

JNIEXPORT void JNICALL Java_com_norteza_h264_H264Utils_supplyFrame(JNIEnv *env, jclass cls, jbyteArray data, jint length)
{
	dec_supply(env, data, length);
}
