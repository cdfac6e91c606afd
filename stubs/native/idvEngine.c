/*
 * Stand-in for libidvEngine, the native document engine, which can't be had here. It implements
 * IdentityDoc's natives: init succeeds when the copied model file is in the given dir, config keeps
 * the delegate, and each frame is reported as a document filling the whole frame (handleUpdate,
 * then handleFinish with the frame); release drops the delegate.
 */
#include <jni.h>
#include <stdio.h>
#include <unistd.h>

#define DOC "com/alrodor/identity/base/algorithm/doc/"

static jobject delegate;

JNIEXPORT jboolean JNICALL Java_com_alrodor_identity_service_ocr_IdentityDoc_init(JNIEnv *env, jclass cls,
        jobject context, jstring path, jobject initInfo) {
    const char *dir = (*env)->GetStringUTFChars(env, path, NULL);
    char model[4096];
    snprintf(model, sizeof model, "%s/CardDetection.mnn", dir);
    (*env)->ReleaseStringUTFChars(env, path, dir);
    return access(model, R_OK) == 0;
}

JNIEXPORT jboolean JNICALL Java_com_alrodor_identity_service_ocr_IdentityDoc_config(JNIEnv *env, jclass cls,
        jobject docDelegate, jobject config) {
    if (delegate) {
        (*env)->DeleteGlobalRef(env, delegate);
    }
    delegate = (*env)->NewGlobalRef(env, docDelegate);
    return JNI_TRUE;
}

static jobject newObject(JNIEnv *env, const char *name) {
    jclass cls = (*env)->FindClass(env, name);
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
}

static void setField(JNIEnv *env, jobject obj, const char *name, const char *type, jobject value) {
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, type), value);
}

JNIEXPORT jboolean JNICALL Java_com_alrodor_identity_service_ocr_IdentityDoc_processImage(JNIEnv *env, jclass cls,
        jobject frame) {
    if (!delegate) {
        return JNI_FALSE;
    }
    jclass frameClass = (*env)->GetObjectClass(env, frame);
    jfloat w = (*env)->GetIntField(env, frame, (*env)->GetFieldID(env, frameClass, "width", "I"));
    jfloat h = (*env)->GetIntField(env, frame, (*env)->GetFieldID(env, frameClass, "height", "I"));
    jfloat corners[] = {0, 0, w, 0, w, h, 0, h};
    jfloatArray points = (*env)->NewFloatArray(env, 8);
    (*env)->SetFloatArrayRegion(env, points, 0, 8, corners);
    jobject attr = newObject(env, DOC "Attr");
    setField(env, attr, "points", "[F", points);
    jobject info = newObject(env, DOC "Info");
    setField(env, info, "frame", "L" DOC "Frame;", frame);
    setField(env, info, "attr", "L" DOC "Attr;", attr);
    jclass delegateClass = (*env)->GetObjectClass(env, delegate);
    (*env)->CallVoidMethod(env, delegate, (*env)->GetMethodID(env, delegateClass, "handleUpdate",
            "(L" DOC "State;L" DOC "Attr;)V"), newObject(env, DOC "State"), attr);
    (*env)->CallVoidMethod(env, delegate, (*env)->GetMethodID(env, delegateClass, "handleFinish",
            "(IL" DOC "Info;)V"), 0, info);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_alrodor_identity_service_ocr_IdentityDoc_reset(JNIEnv *env, jclass cls) {
    /* the stand-in keeps no state between frames */
}

JNIEXPORT void JNICALL Java_com_alrodor_identity_service_ocr_IdentityDoc_release(JNIEnv *env, jclass cls) {
    if (delegate) {
        (*env)->DeleteGlobalRef(env, delegate);
        delegate = NULL;
    }
}
