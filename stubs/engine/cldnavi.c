/*
 * Stand-in for the native navigation engine (libcldnavi), which can't be had: it implements every
 * native method the Java code declares, prints one line per call that carries data through
 * Java's System.out ("engine: ..."), and answers plainly. It draws no map and plans no route.
 * Its one state is browse mode: entered when a touch-move on the map reaches it, left at each
 * MSG_ID_INIT_NAVI (every start).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MSG_ID_INIT_NAVI 0
#define MSG_ID_EXIT_NAVI 4
#define MSG_ID_TOUCH_EVENT 5
#define CTL_TOUCH_MOVE 3
#define EXIT_THREAD_LOOP 2
/* NaviAudio.setVolume: type 4 sets the system stream volume */
#define VOLUME_TYPE_SYSTEM_STREAM 4

/* set on the engine thread, read on the UI thread */
static volatile jboolean browseMode = JNI_FALSE;

static void say(JNIEnv *env, const char *fmt, ...)
{
	va_list args;
	va_start(args, fmt);
	int len = vsnprintf(NULL, 0, fmt, args);
	va_end(args);
	char *line = malloc(len + 1);
	va_start(args, fmt);
	vsnprintf(line, len + 1, fmt, args);
	va_end(args);

	jclass systemClass = (*env)->FindClass(env, "java/lang/System");
	jfieldID outField = (*env)->GetStaticFieldID(env, systemClass, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, systemClass, outField);
	jclass streamClass = (*env)->GetObjectClass(env, out);
	jmethodID println = (*env)->GetMethodID(env, streamClass, "println", "(Ljava/lang/String;)V");
	jstring text = (*env)->NewStringUTF(env, line);
	(*env)->CallVoidMethod(env, out, println, text);
	(*env)->DeleteLocalRef(env, text);
	(*env)->DeleteLocalRef(env, streamClass);
	(*env)->DeleteLocalRef(env, out);
	(*env)->DeleteLocalRef(env, systemClass);
	free(line);
}

/* MainActivity */

/* Prints the message type and its extra as little-endian 32-bit words; a touch-move (word 1 of
 * a touch event, and every touch is on the map here) enters browse mode, INIT leaves it. */
JNIEXPORT jint JNICALL Java_cld_navi_MainActivity_mainThreadEventHandler(JNIEnv *env, jobject self,
		jint mesType, jint mesCode, jint resTime, jbyteArray extra)
{
	jsize len = extra ? (*env)->GetArrayLength(env, extra) : 0;
	char *line = malloc(64 + 12 * (len / 4 + 1));
	int pos = sprintf(line, "message %d, %d bytes:", mesType, len);
	if (len > 0) {
		jbyte *bytes = (*env)->GetByteArrayElements(env, extra, NULL);
		for (jsize i = 0; i + 4 <= len; i += 4) {
			unsigned int word = (unsigned char) bytes[i] | (unsigned char) bytes[i + 1] << 8
					| (unsigned char) bytes[i + 2] << 16 | (unsigned int) (unsigned char) bytes[i + 3] << 24;
			pos += sprintf(line + pos, " %d", (int) word);
			if (mesType == MSG_ID_TOUCH_EVENT && i == 4 && word == CTL_TOUCH_MOVE)
				browseMode = JNI_TRUE;
		}
		(*env)->ReleaseByteArrayElements(env, extra, bytes, JNI_ABORT);
	}
	if (mesType == MSG_ID_INIT_NAVI)
		browseMode = JNI_FALSE;
	say(env, "engine: %s", line);
	free(line);
	return mesType == MSG_ID_EXIT_NAVI ? EXIT_THREAD_LOOP : 0;
}

JNIEXPORT jstring JNICALL Java_cld_navi_MainActivity_msgHandlerForJsonNative(JNIEnv *env, jobject self,
		jstring msg)
{
	const char *text = (*env)->GetStringUTFChars(env, msg, NULL);
	say(env, "engine: json %s", text);
	(*env)->ReleaseStringUTFChars(env, msg, text);
	return (*env)->NewStringUTF(env, "{\"ret\":0}");
}

JNIEXPORT jint JNICALL Java_cld_navi_MainActivity_messageDialogCallback(JNIEnv *env, jobject self,
		jint buttonId)
{
	say(env, "engine: dialog button %d", buttonId);
	return 0;
}

JNIEXPORT jstring JNICALL Java_cld_navi_MainActivity_getNaviVersion(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "engine-stand-in-1.0");
}

JNIEXPORT jboolean JNICALL Java_cld_navi_MainActivity_isBrowseMode(JNIEnv *env, jobject self)
{
	return browseMode;
}

JNIEXPORT jboolean JNICALL Java_cld_navi_MainActivity_isMapMoving(JNIEnv *env, jobject self)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_cld_navi_MainActivity_isVolumeSliderVisible(JNIEnv *env, jobject self)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_cld_navi_MainActivity_isTouchOnMapView(JNIEnv *env, jobject self,
		jint x, jint y)
{
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_cld_navi_MainActivity_msgFilter(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_cld_navi_MainActivity_onReceiveCallOKHOrder(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_cld_navi_MainActivity_InitFieldAndMethod(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_cld_navi_MainActivity_CldTaskState(JNIEnv *env, jobject self)
{
	return 0;
}

/* NaviLocation */

JNIEXPORT jint JNICALL Java_cld_navi_NaviLocation_CldSetCurPosByLBS(JNIEnv *env, jobject self,
		jdouble lon, jdouble lat, jdouble alt)
{
	say(env, "engine: lbs position %.6f %.6f %.1f", lon, lat, alt);
	return 0;
}

JNIEXPORT jint JNICALL Java_cld_navi_NaviLocation_init3DASysEnv(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_cld_navi_NaviLocation_InitFieldAndMethod(JNIEnv *env, jobject self)
{
	return 0;
}

/* NaviAudio */

JNIEXPORT jint JNICALL Java_cld_navi_NaviAudio_GetVolumeType(JNIEnv *env, jobject self)
{
	return VOLUME_TYPE_SYSTEM_STREAM;
}

JNIEXPORT jint JNICALL Java_cld_navi_NaviAudio_InitFieldAndMethod(JNIEnv *env, jobject self)
{
	return 0;
}

/* NaviUpgrade: the progress dialog shows the run info's message. */

JNIEXPORT jint JNICALL Java_cld_navi_upgrade_NaviUpgrade_getRunInfo(JNIEnv *env, jobject self,
		jobject runInfo)
{
	jclass runInfoClass = (*env)->GetObjectClass(env, runInfo);
	jfieldID message = (*env)->GetFieldID(env, runInfoClass, "m_message", "Ljava/lang/String;");
	jstring text = (*env)->NewStringUTF(env, "no info");
	(*env)->SetObjectField(env, runInfo, message, text);
	return 0;
}

JNIEXPORT jint JNICALL Java_cld_navi_upgrade_NaviUpgrade_initFieldAndMethod(JNIEnv *env, jobject self)
{
	return 0;
}

/* The rest only bind the engine to the Java side: nothing to do here. */

JNIEXPORT jint JNICALL Java_cld_navi_MainView_InitFieldAndMethod(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_cld_navi_HandwriteView_InitFieldAndMethod(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_cld_navi_NaviPhone_InitFieldAndMethod(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_cld_navi_CldGuidanceInfoMsg_InitFieldAndMethod(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_cld_navi_NaviUtils_InitFieldAndMethod(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_cld_navi_NaviDebug_InitStaticFieldAndMethod(JNIEnv *env, jclass cls)
{
	return 0;
}
