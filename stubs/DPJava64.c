/*
 * Stand-in for the native library DPJava64 (DPJava on a 32-bit JVM) and the USB dongle behind
 * it, which can't be had here. It is not the real library: no dongle is ever found and it grants
 * no licence, ever. No setting or input makes a check pass.
 *
 * Result codes (stub_codes.h, shared with the DCJava64 stand-in):
 *   0 success, 1 no dongle attached, 2 bad DRIS, 3 refused (no licence is granted here),
 *   4 file error (extended error = errno)
 */
#include <jni.h>
#include <string.h>
#include "stub_codes.h"

#define DRIS_SIZE_32	560
#define DRIS_SIZE_64	564
#define RET_CODE_OFFSET	336
#define EXT_ERR_OFFSET	340

static jint get4(const jbyte *p)
{
	const unsigned char *u = (const unsigned char *)p;
	return (jint)(u[0] | u[1] << 8 | u[2] << 16 | (unsigned)u[3] << 24);
}

static void set4(jbyte *p, jint value)
{
	p[0] = (jbyte)(value & 0xff);
	p[1] = (jbyte)((value >> 8) & 0xff);
	p[2] = (jbyte)((value >> 16) & 0xff);
	p[3] = (jbyte)((value >> 24) & 0xff);
}

/* DinkeyPro.DDProtCheckJava(byte[] dris, byte[] data); data may be null. */
JNIEXPORT jint JNICALL Java_uk_dorratra_dinkeydongle_DinkeyPro_DDProtCheckJava(
		JNIEnv *env, jobject self, jbyteArray dris, jbyteArray data)
{
	jsize len = (*env)->GetArrayLength(env, dris);
	jbyte *c;
	jint offset;

	if(len != DRIS_SIZE_32 && len != DRIS_SIZE_64)
	{
		return STUB_BAD_DRIS;
	}
	c = (*env)->GetByteArrayElements(env, dris, NULL);
	if(memcmp(c, "DRIS", 4) != 0 || get4(c + 4) != len)
	{
		(*env)->ReleaseByteArrayElements(env, dris, c, JNI_ABORT);
		return STUB_BAD_DRIS;
	}
	offset = len - DRIS_SIZE_32;
	set4(c + RET_CODE_OFFSET + offset, STUB_REFUSED);
	set4(c + EXT_ERR_OFFSET + offset, 0);
	(*env)->ReleaseByteArrayElements(env, dris, c, 0);
	return STUB_REFUSED;
}

/* DinkeyPro.DDGetNetUserList(DinkeyPro dongle, String str, int flags) */
JNIEXPORT jint JNICALL Java_uk_dorratra_dinkeydongle_DinkeyPro_DDGetNetUserList(
		JNIEnv *env, jobject self, jobject dongle, jstring name, jint max_list)
{
	jclass cls = (*env)->GetObjectClass(env, dongle);

	(*env)->SetIntField(env, dongle, (*env)->GetFieldID(env, cls, "num_net_users", "I"), 0);
	(*env)->SetIntField(env, dongle, (*env)->GetFieldID(env, cls, "extended_error", "I"), 0);
	return STUB_REFUSED;
}
