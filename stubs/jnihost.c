/* Stand-in for the C++ program that embeds the JVM: it plays the native side of the JNI bridges
 * (NativeResponseHandler, NativeDebugHandler, OutputStreamJniProxy), each pointer being a C FILE *.
 *
 * Usage: jnihost <class path> <url>
 * Fetches <url> with an HttpsTransactionJ11Impl, the body going to stdout and the debug trace to
 * stderr, prints the status and the response message, then writes a line through an
 * OutputStreamJniProxy around stdout.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* The FILE * that the object's long field holds */
static FILE *streamOf(JNIEnv *env, jobject obj, const char *field)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	return (FILE *)(intptr_t)(*env)->GetLongField(env, obj, (*env)->GetFieldID(env, cls, field, "J"));
}

static void writeBytes(JNIEnv *env, FILE *out, jbyteArray bytes, jint offset, jint len)
{
	jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
	fwrite(data + offset, 1, (size_t)len, out);
	(*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
}

static void writeLine(JNIEnv *env, FILE *out, jstring line)
{
	const char *chars = (*env)->GetStringUTFChars(env, line, NULL);
	fprintf(out, "%s\n", chars);
	(*env)->ReleaseStringUTFChars(env, line, chars);
}

/* HttpsTransaction.NativeResponseHandler */
static void JNICALL processResponseFragment(JNIEnv *env, jobject self, jbyteArray fragment, jint len)
{
	writeBytes(env, streamOf(env, self, "nativeObjPtr"), fragment, 0, len);
}

/* HttpsTransaction.NativeDebugHandler */
static void JNICALL debugHeaderLine(JNIEnv *env, jobject self, jstring line)
{
	writeLine(env, streamOf(env, self, "nativeObjPtr"), line);
}

static void JNICALL debugBody(JNIEnv *env, jobject self, jbyteArray fragment, jint len)
{
	FILE *out = streamOf(env, self, "nativeObjPtr");
	writeBytes(env, out, fragment, 0, len);
	fputc('\n', out);
}

/* OutputStreamJniProxy */
static void JNICALL proxyInit(JNIEnv *env, jobject self)
{
}

static void JNICALL proxyWriteByte(JNIEnv *env, jobject self, jint b)
{
	fputc(b, streamOf(env, self, "cptr"));
}

static void JNICALL proxyWriteBytes(JNIEnv *env, jobject self, jbyteArray buffer, jint offset, jint len)
{
	writeBytes(env, streamOf(env, self, "cptr"), buffer, offset, len);
}

/* The streams are the host's own, so closing one flushes it and leaves it open */
static void JNICALL proxyFlush(JNIEnv *env, jobject self)
{
	fflush(streamOf(env, self, "cptr"));
}

static void JNICALL proxyFinalize(JNIEnv *env, jobject self)
{
}

static void registerNatives(JNIEnv *env, const char *className, JNINativeMethod *methods, jint count)
{
	jclass cls = (*env)->FindClass(env, className);
	if (cls == NULL || (*env)->RegisterNatives(env, cls, methods, count) != 0) {
		(*env)->ExceptionDescribe(env);
		fprintf(stderr, "cannot register the natives of %s\n", className);
		exit(2);
	}
}

int main(int argc, char **argv)
{
	if (argc < 3) {
		fprintf(stderr, "usage: %s <class path> <url>\n", argv[0]);
		return 2;
	}

	char *classPath = malloc(strlen(argv[1]) + 32);
	sprintf(classPath, "-Djava.class.path=%s", argv[1]);
	JavaVMOption options[1] = { { classPath, NULL } };
	JavaVMInitArgs vmArgs = { JNI_VERSION_10, 1, options, JNI_FALSE };
	JavaVM *jvm;
	JNIEnv *env;
	if (JNI_CreateJavaVM(&jvm, (void **)&env, &vmArgs) != JNI_OK) {
		fprintf(stderr, "cannot create the JVM\n");
		return 2;
	}

	JNINativeMethod responseMethods[] = {
		{ "nativeProcessResponseFragment", "([BI)V", (void *)processResponseFragment },
	};
	JNINativeMethod debugMethods[] = {
		{ "nativeWriteDebugRequestHeaderLine", "(Ljava/lang/String;)V", (void *)debugHeaderLine },
		{ "nativeWriteDebugResponseHeaderLine", "(Ljava/lang/String;)V", (void *)debugHeaderLine },
		{ "nativeWriteDebugRequestBody", "([BI)V", (void *)debugBody },
		{ "nativeWriteDebugResponseBody", "([BI)V", (void *)debugBody },
	};
	JNINativeMethod proxyMethods[] = {
		{ "init", "()V", (void *)proxyInit },
		{ "write", "(I)V", (void *)proxyWriteByte },
		{ "write", "([BII)V", (void *)proxyWriteBytes },
		{ "flush", "()V", (void *)proxyFlush },
		{ "close", "()V", (void *)proxyFlush },
		{ "finalize", "()V", (void *)proxyFinalize },
	};
	registerNatives(env, "com/weltedex/net/HttpsTransaction$NativeResponseHandler", responseMethods, 1);
	registerNatives(env, "com/weltedex/net/HttpsTransaction$NativeDebugHandler", debugMethods, 4);
	registerNatives(env, "com/weltedex/OutputStreamJniProxy", proxyMethods, 6);

	/* The HTTP transaction, with the native handlers on stdout and stderr */
	jclass implClass = (*env)->FindClass(env, "com/weltedex/net/HttpsTransactionJ11Impl");
	jobject transaction = (*env)->NewObject(env, implClass, (*env)->GetMethodID(env, implClass, "<init>", "()V"));
	(*env)->CallVoidMethod(env, transaction, (*env)->GetMethodID(env, implClass, "setUrl", "(Ljava/lang/String;)V"),
			(*env)->NewStringUTF(env, argv[2]));
	(*env)->CallVoidMethod(env, transaction, (*env)->GetMethodID(env, implClass, "installNativeResponseHandler", "(J)V"),
			(jlong)(intptr_t)stdout);
	(*env)->CallVoidMethod(env, transaction, (*env)->GetMethodID(env, implClass, "installNativeDebugHandler", "(J)V"),
			(jlong)(intptr_t)stderr);
	jint status = (*env)->CallIntMethod(env, transaction, (*env)->GetMethodID(env, implClass, "doHttp", "([B)I"), NULL);
	jstring message = (*env)->CallObjectMethod(env, transaction,
			(*env)->GetMethodID(env, implClass, "getResponseMessage", "()Ljava/lang/String;"));
	const char *messageChars = (*env)->GetStringUTFChars(env, message, NULL);
	printf("\nstatus: %d\nmessage: %s\n", (int)status, messageChars);
	(*env)->ReleaseStringUTFChars(env, message, messageChars);

	/* A line through the Java OutputStream API of an OutputStreamJniProxy around stdout */
	jclass proxyClass = (*env)->FindClass(env, "com/weltedex/OutputStreamJniProxy");
	jobject proxy = (*env)->NewObject(env, proxyClass, (*env)->GetMethodID(env, proxyClass, "<init>", "(J)V"),
			(jlong)(intptr_t)stdout);
	const char *line = "written through OutputStreamJniProxy\n";
	jbyteArray bytes = (*env)->NewByteArray(env, (jsize)strlen(line));
	(*env)->SetByteArrayRegion(env, bytes, 0, (jsize)strlen(line), (const jbyte *)line);
	(*env)->CallVoidMethod(env, proxy, (*env)->GetMethodID(env, proxyClass, "write", "([B)V"), bytes);
	(*env)->CallVoidMethod(env, proxy, (*env)->GetMethodID(env, proxyClass, "close", "()V"));
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		return 1;
	}

	(*jvm)->DestroyJavaVM(jvm);
	return 0;
}
