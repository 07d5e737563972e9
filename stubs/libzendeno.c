/*
 * STAND-IN for the agent's native engine library (libzendeno). It is not the engine: it does no
 * bytecode instrumentation, no sampling and speaks no GUI protocol. It implements the natives of
 * the agent's Java side that its jobs reach, so that the Java side can run:
 * - every native call is kept in memory, in order, as one line: the native's name and its
 *   arguments (objects as their text);
 * - saveSnapshot0 writes those lines to the given file, then asks the Java collector for its
 *   payload records (through Agent.writeData) and writes one line per record;
 * - hasConfig/getConfig come from ZENDENO_CONFIG (config file) and ZENDENO_SESSION (session id),
 *   isOffline/getPort from ZENDENO_OFFLINE and ZENDENO_PORT;
 * - enterCommunication keeps the collector of mode 0 and, when a config is present, calls
 *   Agent.updateConfig() once, as the engine does when a session config arrives; then it returns.
 * It also exports an empty Agent_OnLoad, so that it can be loaded with -agentpath.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char **lines;
static int lineCount, lineCapacity;
static pthread_mutex_t linesLock = PTHREAD_MUTEX_INITIALIZER;
static jobject communication[4];
static jlong annotationHandles;

/* The text of an object: arrays through Arrays.deepToString, anything else through String.valueOf. */
static void appendText(JNIEnv *env, char *line, size_t size, jobject object) {
    jclass arrayClass = (*env)->FindClass(env, "[Ljava/lang/Object;");
    jstring text;
    if (object != NULL && (*env)->IsInstanceOf(env, object, arrayClass)) {
        jclass arrays = (*env)->FindClass(env, "java/util/Arrays");
        text = (*env)->CallStaticObjectMethod(env, arrays,
            (*env)->GetStaticMethodID(env, arrays, "deepToString", "([Ljava/lang/Object;)Ljava/lang/String;"), object);
    } else {
        jclass string = (*env)->FindClass(env, "java/lang/String");
        text = (*env)->CallStaticObjectMethod(env, string,
            (*env)->GetStaticMethodID(env, string, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;"), object);
    }
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    snprintf(line + strlen(line), size - strlen(line), " %s", chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
}

/* Keeps one line: the name, then one argument per letter of types (i int, z boolean, j long, l object). */
static void record(JNIEnv *env, const char *name, const char *types, ...) {
    char line[4096];
    va_list args;
    snprintf(line, sizeof line, "%s", name);
    va_start(args, types);
    for (; *types; types++) {
        size_t used = strlen(line);
        switch (*types) {
        case 'i': snprintf(line + used, sizeof line - used, " %d", va_arg(args, int)); break;
        case 'z': snprintf(line + used, sizeof line - used, " %s", va_arg(args, int) ? "true" : "false"); break;
        case 'j': snprintf(line + used, sizeof line - used, " %lld", (long long) va_arg(args, jlong)); break;
        default: appendText(env, line, sizeof line, va_arg(args, jobject));
        }
    }
    va_end(args);
    pthread_mutex_lock(&linesLock);
    if (lineCount == lineCapacity) {
        lineCapacity = lineCapacity ? 2 * lineCapacity : 256;
        lines = realloc(lines, lineCapacity * sizeof *lines);
    }
    lines[lineCount++] = strdup(line);
    pthread_mutex_unlock(&linesLock);
}

static int sessionId(void) {
    const char *config = getenv("ZENDENO_CONFIG"), *session = getenv("ZENDENO_SESSION");
    return config && *config && session ? atoi(session) : 0;
}

#define AGENT(name) JNIEXPORT void JNICALL Java_com_zendeno_agent_Agent_##name
#define CALLEE(name) JNIEXPORT void JNICALL Java_com_zendeno_agent_InstrumentationCallee_##name
#define LOCKS(name) JNIEXPORT void JNICALL Java_com_zendeno_agent_LockManager_##name
#define CONTROLLER(name) JNIEXPORT void JNICALL Java_com_zendeno_agent_Controller_##name

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) {
    return JNI_OK;
}

/* The collector hands each payload record over: short type, UTF description, int count, long time. */
AGENT(writeData)(JNIEnv *env, jclass cls, jlong address, jbyteArray buffer, jint length, jint dataNr) {
    unsigned char *b = malloc(length);
    (*env)->GetByteArrayRegion(env, buffer, 0, length, (jbyte *) b);
    int descriptionLength = b[2] << 8 | b[3];
    unsigned char *n = b + 4 + descriptionLength;
    long long time = 0;
    for (int i = 4; i < 12; i++) time = time << 8 | n[i];
    fprintf((FILE *) (intptr_t) address, "payload type=%d description=%.*s count=%d time=%lld\n",
        (short) (b[0] << 8 | b[1]), descriptionLength, b + 4, n[0] << 24 | n[1] << 16 | n[2] << 8 | n[3], time);
    free(b);
}

AGENT(enterCommunication)(JNIEnv *env, jclass agent, jobject collector, jint mode) {
    record(env, "enterCommunication", "i", mode);
    communication[mode & 3] = (*env)->NewGlobalRef(env, collector);
    if (mode == 0 && sessionId() != 0)
        (*env)->CallStaticVoidMethod(env, agent, (*env)->GetStaticMethodID(env, agent, "updateConfig", "()V"));
}

AGENT(agentMainThreadStarted)(JNIEnv *env, jclass cls) { record(env, "agentMainThreadStarted", ""); }

JNIEXPORT jstring JNICALL Java_com_zendeno_agent_Agent_registerAnnotationMethods(JNIEnv *env, jclass cls,
        jobjectArray methods, jint id, jint type, jstring description) {
    record(env, "registerAnnotationMethods", "liil", methods, id, type, description);
    return NULL;
}

AGENT(registerComponentType)(JNIEnv *env, jclass cls, jstring name, jint type) { record(env, "registerComponentType", "li", name, type); }
AGENT(registerDisplayName)(JNIEnv *env, jclass cls, jstring name, jstring display, jint id) { record(env, "registerDisplayName", "lli", name, display, id); }
AGENT(addBookmark)(JNIEnv *env, jclass cls, jstring text) { record(env, "addBookmark", "l", text); }
AGENT(setThreadName)(JNIEnv *env, jclass cls, jobject thread, jstring name) { record(env, "setThreadName", "ll", thread, name); }
AGENT(setOverrideThreadStatus)(JNIEnv *env, jclass cls, jint status) { record(env, "setOverrideThreadStatus", "i", status); }
AGENT(resetOverrideThreadStatus)(JNIEnv *env, jclass cls) { record(env, "resetOverrideThreadStatus", ""); }
AGENT(enterExceptionalMethod)(JNIEnv *env, jclass cls) { record(env, "enterExceptionalMethod", ""); }
AGENT(exitExceptionalMethod)(JNIEnv *env, jclass cls) { record(env, "exitExceptionalMethod", ""); }

JNIEXPORT jboolean JNICALL Java_com_zendeno_agent_Agent_hasConfig(JNIEnv *env, jclass cls) {
    record(env, "hasConfig", "");
    return sessionId() != 0;
}

/* payload[0] gets the path of the config file as bytes; 0 means no config yet. The agent polls
 * until there is one, so only the answers with a config are kept. */
JNIEXPORT jint JNICALL Java_com_zendeno_agent_Agent_getConfig(JNIEnv *env, jclass cls, jobjectArray payload) {
    int id = sessionId();
    if (id != 0) {
        record(env, "getConfig", "");
        const char *config = getenv("ZENDENO_CONFIG");
        jbyteArray path = (*env)->NewByteArray(env, strlen(config));
        (*env)->SetByteArrayRegion(env, path, 0, strlen(config), (const jbyte *) config);
        (*env)->SetObjectArrayElement(env, payload, 0, path);
    }
    return id;
}

JNIEXPORT jboolean JNICALL Java_com_zendeno_agent_Agent_isOffline(JNIEnv *env, jclass cls) {
    record(env, "isOffline", "");
    const char *offline = getenv("ZENDENO_OFFLINE");
    return offline && strcmp(offline, "true") == 0;
}

JNIEXPORT jint JNICALL Java_com_zendeno_agent_Agent_getPort(JNIEnv *env, jclass cls) {
    record(env, "getPort", "");
    const char *port = getenv("ZENDENO_PORT");
    return port ? atoi(port) : 0;
}

CALLEE(registerAllocation0)(JNIEnv *env, jclass cls, jobject object, jclass type) { record(env, "registerAllocation", "l", type); }
CALLEE(enterMethod)(JNIEnv *env, jclass cls, jint id, jshort info, jboolean constructor) { record(env, "enterMethod", "iiz", id, info, constructor); }
CALLEE(exitMethod)(JNIEnv *env, jclass cls, jint id) { record(env, "exitMethod", "i", id); }
CALLEE(enterFilteredMethod)(JNIEnv *env, jclass cls, jint id, jshort status) { record(env, "enterFilteredMethod", "ii", id, status); }
CALLEE(exitFilteredMethod)(JNIEnv *env, jclass cls, jint id) { record(env, "exitFilteredMethod", "i", id); }
CALLEE(netIOMethod)(JNIEnv *env, jclass cls, jint id) { record(env, "netIOMethod", "i", id); }
CALLEE(lineNumberHint)(JNIEnv *env, jclass cls, jshort line) { record(env, "lineNumberHint", "i", line); }
CALLEE(exceptionHandlerMethod)(JNIEnv *env, jclass cls, jint id) { record(env, "exceptionHandlerMethod", "i", id); }

LOCKS(registerContendedEnter)(JNIEnv *env, jclass cls, jobject blocker, jobject blockee, jobject lock) { record(env, "registerContendedEnter", "lll", blocker, blockee, lock); }
LOCKS(registerContendedEntered)(JNIEnv *env, jclass cls, jobject blocker, jobject lock) { record(env, "registerContendedEntered", "ll", blocker, lock); }
LOCKS(registerWait)(JNIEnv *env, jclass cls, jobject waiter, jobject lock) { record(env, "registerWait", "ll", waiter, lock); }
LOCKS(registerWaited)(JNIEnv *env, jclass cls, jobject waiter, jobject lock) { record(env, "registerWaited", "ll", waiter, lock); }
LOCKS(handleSleep)(JNIEnv *env, jclass cls, jobject sleeper, jboolean sleeps) { record(env, "handleSleep", "lz", sleeper, sleeps); }

/* Annotation handles are a counter. */
JNIEXPORT jlong JNICALL Java_com_zendeno_agent_AnnotationHandler_enterAnnotationMethod(JNIEnv *env, jclass cls, jstring description) {
    record(env, "enterAnnotationMethod", "l", description);
    return __sync_add_and_fetch(&annotationHandles, 1);
}

JNIEXPORT void JNICALL Java_com_zendeno_agent_AnnotationHandler_exitAnnotationMethod(JNIEnv *env, jclass cls, jlong handle) {
    record(env, "exitAnnotationMethod", "j", handle);
}

/* One VM telemetry sample: heap used, heap committed, threads, loaded classes. */
JNIEXPORT void JNICALL Java_com_zendeno_agent_Sampler_addTelemetrySample(JNIEnv *env, jclass cls, jlong used, jlong committed, jint threads, jint classes) {
    record(env, "telemetry", "jjii", used, committed, threads, classes);
}

CONTROLLER(startCallTracer0)(JNIEnv *env, jclass cls, jint interval, jboolean jdk, jboolean constructors) { record(env, "startCallTracer", "izz", interval, jdk, constructors); }
CONTROLLER(stopCallTracer0)(JNIEnv *env, jclass cls) { record(env, "stopCallTracer", ""); }
CONTROLLER(startMethodStatsRecording0)(JNIEnv *env, jclass cls) { record(env, "startMethodStatsRecording", ""); }
CONTROLLER(stopMethodStatsRecording0)(JNIEnv *env, jclass cls) { record(env, "stopMethodStatsRecording", ""); }
CONTROLLER(startMonitorRecording0)(JNIEnv *env, jclass cls, jint phy, jint mon) { record(env, "startMonitorRecording", "ii", phy, mon); }
CONTROLLER(stopMonitorRecording0)(JNIEnv *env, jclass cls) { record(env, "stopMonitorRecording", ""); }
CONTROLLER(addBookmark0)(JNIEnv *env, jclass cls, jstring text, jint rgb, jboolean global) { record(env, "addBookmark", "liz", text, rgb, global); }
CONTROLLER(triggerThreadDump0)(JNIEnv *env, jclass cls) { record(env, "triggerThreadDump", ""); }
CONTROLLER(triggerHeapDump0)(JNIEnv *env, jclass cls, jboolean gc, jboolean allocs, jboolean refs, jboolean wait) { record(env, "triggerHeapDump", "zzzz", gc, allocs, refs, wait); }
CONTROLLER(startThreadProfiling0)(JNIEnv *env, jclass cls) { record(env, "startThreadProfiling", ""); }
CONTROLLER(stopThreadProfiling0)(JNIEnv *env, jclass cls) { record(env, "stopThreadProfiling", ""); }

CONTROLLER(saveSnapshot0)(JNIEnv *env, jclass cls, jstring path) {
    record(env, "saveSnapshot", "l", path);
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(name, "w");
    if (file == NULL) perror(name);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (file == NULL) return;
    pthread_mutex_lock(&linesLock);
    for (int i = 0; i < lineCount; i++) fprintf(file, "%s\n", lines[i]);
    pthread_mutex_unlock(&linesLock);
    jobject collector = communication[0];
    if (collector != NULL)
        (*env)->CallVoidMethod(env, collector,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, collector), "write", "(J)V"), (jlong) (intptr_t) file);
    fclose(file);
}
