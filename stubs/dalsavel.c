/* Stand-in for the native game engine, which these machines lack: it prints each call it gets. */
#include <jni.h>
#include <stdio.h>

static int frames;

JNIEXPORT void JNICALL Java_com_dalsavel_android_DalsavelActivity_native_1gl_1resize(JNIEnv *env, jobject activity, jint w, jint h) {
    fprintf(stderr, "engine: resize %d x %d\n", w, h);
}

JNIEXPORT void JNICALL Java_com_dalsavel_android_DalsavelActivity_native_1gl_1render(JNIEnv *env, jobject activity) {
    fprintf(stderr, "engine: frame %d\n", ++frames);
}

JNIEXPORT void JNICALL Java_com_dalsavel_android_DalsavelActivity_native_1update_1touch(JNIEnv *env, jobject activity, jint id, jint action, jint x, jint y) {
    fprintf(stderr, "engine: touch id %d action %d at %d, %d\n", id, action, x, y);
}
