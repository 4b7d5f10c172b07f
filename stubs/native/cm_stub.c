/*
 * STAND-IN for the engine's native libraries CM_JavaAPI, ClientBasedJavaAPI64 and CMClient64; it
 * is not the engine. Each native method that the library declares hands on to the stand-in
 * engine, the class StandInEngine (stubs/engine), which must be on the class path.
 */
#include <jni.h>
#include <stdarg.h>

#define ENGINE_METHOD(name) Java_com_zenlenor_contentmaster_##name

static jclass engine;

static jmethodID method(JNIEnv *env, const char *name, const char *sig)
{
	if (engine == NULL) {
		jclass c = (*env)->FindClass(env, "StandInEngine");
		if (c == NULL)
			return NULL;
		engine = (*env)->NewGlobalRef(env, c);
	}
	return (*env)->GetStaticMethodID(env, engine, name, sig);
}

static jobject call(JNIEnv *env, const char *name, const char *sig, ...)
{
	jobject result = NULL;
	jmethodID m = method(env, name, sig);
	va_list args;
	if (m == NULL)
		return NULL;
	va_start(args, sig);
	result = (*env)->CallStaticObjectMethodV(env, engine, m, args);
	va_end(args);
	return result;
}

/* ParserEngine */

JNIEXPORT jbyteArray JNICALL ENGINE_METHOD(ParserEngine__1init)(JNIEnv *env, jclass c)
{
	return call(env, "init", "()[B");
}

JNIEXPORT jbyteArray JNICALL ENGINE_METHOD(ParserEngine__1exec)(JNIEnv *env, jclass c, jstring request, jbyteArray input)
{
	return call(env, "execJoined", "(Ljava/lang/String;[B)[B", request, input);
}

JNIEXPORT jbyteArray JNICALL ENGINE_METHOD(ParserEngine__1loadAllServices)(JNIEnv *env, jclass c)
{
	return call(env, "loadAllServices", "()[B");
}

JNIEXPORT jbyteArray JNICALL ENGINE_METHOD(ParserEngine__1locateService)(JNIEnv *env, jclass c, jstring name)
{
	return call(env, "locate", "(Ljava/lang/String;)[B", name);
}

JNIEXPORT jbyteArray JNICALL ENGINE_METHOD(ParserEngine__1getServices)(JNIEnv *env, jclass c)
{
	return call(env, "services", "()[B");
}

JNIEXPORT jbyteArray JNICALL ENGINE_METHOD(ParserEngine__1getEngineVersion)(JNIEnv *env, jclass c)
{
	return call(env, "version", "()[B");
}

JNIEXPORT jbyteArray JNICALL ENGINE_METHOD(ParserEngine__1getEngineSyntaxVersion)(JNIEnv *env, jclass c)
{
	return call(env, "syntaxVersion", "()[B");
}

/* ParserEngineSession: the status, then one output per output asked for */

JNIEXPORT jobjectArray JNICALL ENGINE_METHOD(ParserEngineSession__1exec2)(JNIEnv *env, jclass c, jstring request, jobjectArray inputs, jint outputs)
{
	return call(env, "exec2", "(Ljava/lang/String;[[BI)[[B", request, inputs, outputs);
}

/* StreamerSession */

JNIEXPORT void JNICALL ENGINE_METHOD(StreamerSession__1createStreamer)(JNIEnv *env, jclass c, jstring service,
	jstring location, jstring params, jstring inputs, jobjectArray buffers, jstring outputs, jstring user,
	jstring password, jobject ni)
{
	jbyte id[8];
	jlong ptr = 0;
	int i;
	jclass nic = (*env)->GetObjectClass(env, ni);
	jobjectArray result = call(env, "createStreamer",
		"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;[[B)[[B",
		service, location, user, password, params, inputs, outputs, buffers);
	if (result == NULL)
		return;
	/* the status, then the streamer's id as 8 bytes, low byte first */
	(*env)->GetByteArrayRegion(env, (*env)->GetObjectArrayElement(env, result, 1), 0, 8, id);
	for (i = 0; i < 8; i++)
		ptr |= (jlong)(unsigned char)id[i] << (8 * i);
	(*env)->SetObjectField(env, ni, (*env)->GetFieldID(env, nic, "status", "[B"),
		(*env)->GetObjectArrayElement(env, result, 0));
	(*env)->SetLongField(env, ni, (*env)->GetFieldID(env, nic, "nativeStreamerPtr", "J"), ptr);
}

JNIEXPORT jbyteArray JNICALL ENGINE_METHOD(StreamerSession__1execStreamer)(JNIEnv *env, jclass c, jlong streamer, jbyteArray input)
{
	return call(env, "feed", "(J[B)[B", streamer, input);
}

JNIEXPORT jboolean JNICALL ENGINE_METHOD(StreamerSession__1streamerHasMoreOutputMessages)(JNIEnv *env, jclass c, jlong streamer)
{
	jmethodID m = method(env, "hasMore", "(J)Z");
	return m == NULL ? JNI_FALSE : (*env)->CallStaticBooleanMethod(env, engine, m, streamer);
}

/* The status, the main output, then one output per additional port */
JNIEXPORT jobjectArray JNICALL ENGINE_METHOD(StreamerSession__1getNextOutputMessage)(JNIEnv *env, jclass c, jlong streamer, jint outputs)
{
	return call(env, "next", "(J)[[B", streamer);
}

JNIEXPORT void JNICALL ENGINE_METHOD(StreamerSession__1releaseStreamer)(JNIEnv *env, jclass c, jlong streamer)
{
	call(env, "release", "(J)[B", streamer);
}

/* CTestProxy */

JNIEXPORT jstring JNICALL ENGINE_METHOD(CTestProxy_get_1service_1db_1path)(JNIEnv *env, jclass c)
{
	return call(env, "serviceDbPath", "()Ljava/lang/String;");
}

JNIEXPORT void JNICALL ENGINE_METHOD(CTestProxy_restart)(JNIEnv *env, jclass c)
{
	jmethodID m = method(env, "restart", "()V");
	if (m != NULL)
		(*env)->CallStaticVoidMethod(env, engine, m);
}

JNIEXPORT void JNICALL ENGINE_METHOD(CTestProxy_set_1param)(JNIEnv *env, jclass c, jstring name, jstring value)
{
	jmethodID m = method(env, "setParam", "(Ljava/lang/String;Ljava/lang/String;)V");
	if (m != NULL)
		(*env)->CallStaticVoidMethod(env, engine, m, name, value);
}

JNIEXPORT jstring JNICALL ENGINE_METHOD(CTestProxy_get_1param)(JNIEnv *env, jclass c, jstring name)
{
	return call(env, "getParam", "(Ljava/lang/String;)Ljava/lang/String;", name);
}
