/* JNI decoder behind com.norteza.vp8.VP8Utils (see decoder_common.h). */
#define DECODER_CODEC_ID AV_CODEC_ID_VP8
#include "decoder_common.h"

JNIEXPORT void JNICALL Java_com_norteza_vp8_VP8Utils_initCodec(JNIEnv *env, jclass cls)
{
	dec_init();
}

JNIEXPORT void JNICALL Java_com_norteza_vp8_VP8Utils_calculateDimensions(JNIEnv *env, jclass cls, jbyteArray data, jint length, jintArray params)
{
	dec_dimensions(env, data, length, params);
}

JNIEXPORT void JNICALL Java_com_norteza_vp8_VP8Utils_decodeFrame(JNIEnv *env, jclass cls, jbyteArray y, jbyteArray u, jbyteArray v, jbyteArray data, jint length, jintArray params)
{
	dec_decode(env, y, u, v, data, length, params);
}

JNIEXPORT void JNICALL Java_com_norteza_vp8_VP8Utils_supplyFrame(JNIEnv *env, jclass cls, jbyteArray data, jint length)
{
	dec_supply(env, data, length);
}

JNIEXPORT void JNICALL Java_com_norteza_vp8_VP8Utils_convertArrays(JNIEnv *env, jclass cls, jintArray width, jbyteArray out, jint length)
{
	dec_convert(env, width, out, length);
}
