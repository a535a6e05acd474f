/*
 * Stand-in for the native (.NET) runtime that hosts the JVM, which can't be had here. It is not
 * part of the library. When loaded it registers the natives of com.zendazo.peer.Value, as the real
 * runtime does, and hands Java code the addresses of two callback functions of its own in the
 * system properties nativehost.sum and nativehost.collector:
 *   - sum adds pNative and the i of each Value it gets (a Value[] or a single Value), puts the
 *     sum into retexc as an INT and returns how many values it added;
 *   - collector, for the heap monitor, counts its calls in the property nativehost.collected.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>

typedef jint (*cb_func)(JNIEnv *env, jobject peer, jlong pNative, jobject retexc, jobject args);

static void set_property(JNIEnv *env, const char *name, long long value) {
    char text[24];
    snprintf(text, sizeof text, "%lld", value);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID set = (*env)->GetStaticMethodID(env, system, "setProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    (*env)->CallStaticObjectMethod(env, system, set,
            (*env)->NewStringUTF(env, name), (*env)->NewStringUTF(env, text));
}

/* callback1 and callback1_object_arg: the function at pCbFunc gets pNative. */
static jint JNICALL callback1(JNIEnv *env, jclass cls, jobject peer, jlong pNative, jlong pCbFunc,
                              jobject retexc, jobject args) {
    return ((cb_func)(intptr_t)pCbFunc)(env, peer, pNative, retexc, args);
}

/* callback2 and callback2_object_arg: the function at pCbFunc gets pNative 0. */
static jint JNICALL callback2(JNIEnv *env, jclass cls, jobject peer, jlong pCbFunc,
                              jobject retexc, jobject args) {
    return ((cb_func)(intptr_t)pCbFunc)(env, peer, 0, retexc, args);
}

static jint JNICALL trace(JNIEnv *env, jclass cls, jint mask, jint level, jstring message) {
    const char *text = (*env)->GetStringUTFChars(env, message, NULL);
    int written = fprintf(stderr, "trace mask=%d level=%d: %s\n", mask, level, text);
    (*env)->ReleaseStringUTFChars(env, message, text);
    return written;
}

static jint sum(JNIEnv *env, jobject peer, jlong pNative, jobject retexc, jobject args) {
    jclass value = (*env)->GetObjectClass(env, retexc);
    jfieldID i = (*env)->GetFieldID(env, value, "i", "I");
    jlong total = pNative;
    jint count = 1;
    if ((*env)->IsInstanceOf(env, args, value)) {
        total += (*env)->GetIntField(env, args, i);
    } else {
        count = (*env)->GetArrayLength(env, args);
        for (jint k = 0; k < count; k++) {
            jobject element = (*env)->GetObjectArrayElement(env, args, k);
            total += (*env)->GetIntField(env, element, i);
            (*env)->DeleteLocalRef(env, element);
        }
    }
    jint type = (*env)->GetStaticIntField(env, value, (*env)->GetStaticFieldID(env, value, "INT", "I"));
    (*env)->SetIntField(env, retexc, (*env)->GetFieldID(env, value, "type", "I"), type);
    (*env)->SetIntField(env, retexc, i, (jint)total);
    return count;
}

static long long collected = 0;

static jint collector(JNIEnv *env, jobject peer, jlong pNative, jobject retexc, jobject args) {
    set_property(env, "nativehost.collected", ++collected);
    return 0;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_8) != JNI_OK) return JNI_ERR;
    jclass value = (*env)->FindClass(env, "com/zendazo/peer/Value");
    if (value == NULL) return JNI_ERR;
    JNINativeMethod natives[] = {
        {"trace", "(IILjava/lang/String;)I", (void *)trace},
        {"callback1", "(Ljava/lang/Object;JJLcom/zendazo/peer/Value;[Lcom/zendazo/peer/Value;)I",
         (void *)callback1},
        {"callback1_object_arg", "(Ljava/lang/Object;JJLcom/zendazo/peer/Value;Ljava/lang/Object;)I",
         (void *)callback1},
        {"callback2", "(Ljava/lang/Object;JLcom/zendazo/peer/Value;[Lcom/zendazo/peer/Value;)I",
         (void *)callback2},
        {"callback2_object_arg", "(Ljava/lang/Object;JLcom/zendazo/peer/Value;Ljava/lang/Object;)I",
         (void *)callback2},
    };
    if ((*env)->RegisterNatives(env, value, natives, 5) != 0) return JNI_ERR;
    set_property(env, "nativehost.sum", (intptr_t)sum);
    set_property(env, "nativehost.collector", (intptr_t)collector);
    return JNI_VERSION_1_8;
}
