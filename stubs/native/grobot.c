/*
 * Stand-in for the game's native library "grobot": the natives that the Java side calls. Each
 * call is printed to stderr and kept as the system property "grobot.lastCall", as the game
 * would see it. The game records speech itself and supports voice.
 */
#include <jni.h>
#include <stdio.h>

static void record(JNIEnv *env, const char *name, int num, jstring text) {
    const char *s = text ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
    char line[4096];
    snprintf(line, sizeof line, "%s(%d, %s)", name, num, s ? s : "");
    if (s) {
        (*env)->ReleaseStringUTFChars(env, text, s);
    }
    fprintf(stderr, "[grobot] %s\n", line);
    fflush(stderr);
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID set = (*env)->GetStaticMethodID(env, sys, "setProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    (*env)->CallStaticObjectMethod(env, sys, set, (*env)->NewStringUTF(env, "grobot.lastCall"),
            (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_com_tencent_grobot_jni_JNIManager_globalCallback(JNIEnv *env, jclass c, jint type, jstring json) {
    record(env, "globalCallback", type, json);
}

JNIEXPORT void JNICALL Java_com_tencent_grobot_jni_JNIManager_nbCommonCallback(JNIEnv *env, jclass c, jstring fn, jstring arg) {
    const char *f = (*env)->GetStringUTFChars(env, fn, NULL);
    fprintf(stderr, "[grobot] nbCommonCallback %s\n", f);
    (*env)->ReleaseStringUTFChars(env, fn, f);
    record(env, "nbCommonCallback", 0, arg);
}

JNIEXPORT void JNICALL Java_com_tencent_grobot_jni_JNIManager_startRecord(JNIEnv *env, jclass c) {
    record(env, "startRecord", 0, NULL);
}

JNIEXPORT void JNICALL Java_com_tencent_grobot_jni_JNIManager_stopRecord(JNIEnv *env, jclass c, jint time) {
    record(env, "stopRecord", time, NULL);
}

JNIEXPORT jboolean JNICALL Java_com_tencent_grobot_jni_JNIManager_isSupportGVoice(JNIEnv *env, jclass c) {
    record(env, "isSupportGVoice", 1, NULL);
    return JNI_TRUE;
}
