/*
 * STAND-IN for FroyoCamera's native image engine, which is not part of this app: it takes the
 * preview frames and keeps what it was told (open, camera dimensions, frames, the last frame's
 * mirroring and rotation), which the host can read back through FroyoEngine.
 */
#include <jni.h>

static int opened = 0;
static int width = 0, height = 0;
static int frames = 0;
static int lastMirror = 0, lastRotation = 0;
static long lastSum = 0;

JNIEXPORT void JNICALL Java_com_talnelix_FroyoCamera_nativeOpen(JNIEnv *env, jobject self)
{
	opened = 1;
}

JNIEXPORT void JNICALL Java_com_talnelix_FroyoCamera_nativeClose(JNIEnv *env, jobject self)
{
	opened = 0;
}

JNIEXPORT void JNICALL Java_com_talnelix_FroyoCamera_setCameraDimensions(JNIEnv *env, jobject self, jint w, jint h)
{
	width = w;
	height = h;
}

/* One NV21 frame: its luma plane is summed, so the host can tell frames reached the engine */
JNIEXPORT void JNICALL Java_com_talnelix_FroyoCamera_processData(JNIEnv *env, jobject self, jbyteArray data, jboolean mirror, jint rotation)
{
	jsize length = (*env)->GetArrayLength(env, data);
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	long sum = 0;
	jsize luma = width * height < length ? width * height : length;
	for (jsize i = 0; i < luma; i++)
	{
		sum += (unsigned char) bytes[i];
	}
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	frames++;
	lastMirror = mirror;
	lastRotation = rotation;
	lastSum = sum;
}

/* What the engine holds: {open, width, height, frames, mirror, rotation, luma sum} */
JNIEXPORT jlongArray JNICALL Java_com_talnelix_FroyoEngine_state(JNIEnv *env, jclass type)
{
	jlong state[7] = {opened, width, height, frames, lastMirror, lastRotation, lastSum};
	jlongArray result = (*env)->NewLongArray(env, 7);
	(*env)->SetLongArrayRegion(env, result, 0, 7, state);
	return result;
}
