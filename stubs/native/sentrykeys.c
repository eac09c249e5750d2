/*
 * Stand-in for libsentrykeys, the app's native library that holds the Hermes JWT key (built by
 * tools/prepare-android.sh into ${build.dir}/native/libsentrykeys.so). It holds no key:
 * getHermerJwtKey() returns the key handed to it at run time in the Java system property
 * "sentrykeys.hermesJwtKey", else "".
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_talrador_mobilesecurity_dms_AuthInterceptor_getHermerJwtKey(JNIEnv *env, jobject self) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
                                                      "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
                                                    (*env)->NewStringUTF(env, "sentrykeys.hermesJwtKey"),
                                                    (*env)->NewStringUTF(env, ""));
}
