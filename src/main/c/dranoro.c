/*
 * libdranoro: native helpers of lt.dranoro.Native.
 * pbkdf2 derives a key with PBKDF2-HMAC-SHA1 (OpenSSL's libcrypto); applyBlur box-blurs a bitmap,
 * reading and writing its pixels through the Bitmap's own Java methods.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>

JNIEXPORT jbyteArray JNICALL Java_lt_dranoro_Native_pbkdf2(JNIEnv *env, jclass cls, jstring s, jstring salt,
		jint count, jint keyLength) {
	const char *pass = (*env)->GetStringUTFChars(env, s, NULL);
	const char *saltChars = (*env)->GetStringUTFChars(env, salt, NULL);
	unsigned char *key = malloc(keyLength > 0 ? keyLength : 1);
	jbyteArray result = NULL;

	if (PKCS5_PBKDF2_HMAC_SHA1(pass, strlen(pass), (const unsigned char *) saltChars, strlen(saltChars), count,
			keyLength, key) == 1) {
		result = (*env)->NewByteArray(env, keyLength);
		(*env)->SetByteArrayRegion(env, result, 0, keyLength, (const jbyte *) key);
	}
	free(key);
	(*env)->ReleaseStringUTFChars(env, s, pass);
	(*env)->ReleaseStringUTFChars(env, salt, saltChars);
	return result;
}

static jint clamp(jint value, jint max) {
	return value < 0 ? 0 : (value > max ? max : value);
}

/* One pass of a box blur of each ARGB channel along rows (dx = 1) or columns (dx = 0), edges clamped. */
static void blurPass(const jint *src, jint *dst, jint width, jint height, jint radius, int dx) {
	jint x, y, k, c;
	for (y = 0; y < height; y++) {
		for (x = 0; x < width; x++) {
			jlong sum[4] = { 0, 0, 0, 0 };
			for (k = -radius; k <= radius; k++) {
				jint p = dx ? src[y * width + clamp(x + k, width - 1)] : src[clamp(y + k, height - 1) * width + x];
				for (c = 0; c < 4; c++) {
					sum[c] += ((uint32_t) p >> (c * 8)) & 0xff;
				}
			}
			uint32_t out = 0;
			for (c = 0; c < 4; c++) {
				out |= (uint32_t) (sum[c] / (2 * radius + 1)) << (c * 8);
			}
			dst[y * width + x] = (jint) out;
		}
	}
}

JNIEXPORT void JNICALL Java_lt_dranoro_Native_applyBlur(JNIEnv *env, jclass cls, jobject src, jobject dst,
		jint radius) {
	jclass bitmapClass = (*env)->GetObjectClass(env, src);
	jint width = (*env)->CallIntMethod(env, src, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
	jint height = (*env)->CallIntMethod(env, src, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
	jint size = width * height;
	jintArray pixels = (*env)->NewIntArray(env, size);
	jint *a = malloc(sizeof(jint) * (size > 0 ? size : 1));
	jint *b = malloc(sizeof(jint) * (size > 0 ? size : 1));

	(*env)->CallVoidMethod(env, src, (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V"), pixels, 0,
			width, 0, 0, width, height);
	(*env)->GetIntArrayRegion(env, pixels, 0, size, a);
	if (radius < 0) {
		radius = 0;
	}
	blurPass(a, b, width, height, radius, 1);
	blurPass(b, a, width, height, radius, 0);
	(*env)->SetIntArrayRegion(env, pixels, 0, size, a);
	(*env)->CallVoidMethod(env, dst, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, dst), "setPixels",
			"([IIIIIII)V"), pixels, 0, width, 0, 0, width, height);
	free(a);
	free(b);
}
