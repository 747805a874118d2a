/*
 * Stand-in for the native body-tracking engine libnuitrack.so, which cannot be had here.
 * It defines the four natives that the Java side declares (both Nuitrack classes share one
 * name) and prints on System.out what each is handed; it tracks nothing.
 */
#include <jni.h>
#include <stdio.h>

static void print(JNIEnv *env, const char *line)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_com_talnotro_nuitrack_sdk_Nuitrack_initAndroidApp(JNIEnv *env, jclass cls, jobject context)
{
    jmethodID getPackageName = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, context), "getPackageName", "()Ljava/lang/String;");
    jstring name = (*env)->CallObjectMethod(env, context, getPackageName);
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    char line[512];
    snprintf(line, sizeof line, "[engine stand-in] initAndroidApp(%s)", chars);
    (*env)->ReleaseStringUTFChars(env, name, chars);
    print(env, line);
}

JNIEXPORT void JNICALL Java_com_talnotro_nuitrack_sdk_Nuitrack_useEmbeddedUtils(JNIEnv *env, jclass cls)
{
    print(env, "[engine stand-in] useEmbeddedUtils()");
}

JNIEXPORT void JNICALL Java_com_talnotro_nuitrack_sdk_USBGateKeeper_accessToUSB(JNIEnv *env, jclass cls, jint fd, jstring usbPath)
{
    const char *path = (*env)->GetStringUTFChars(env, usbPath, NULL);
    char line[512];
    snprintf(line, sizeof line, "[engine stand-in] accessToUSB(%d, \"%s\")", fd, path);
    (*env)->ReleaseStringUTFChars(env, usbPath, path);
    print(env, line);
}

JNIEXPORT void JNICALL Java_com_talnotro_nuitrack_sdk_USBGateKeeper_ready(JNIEnv *env, jclass cls)
{
    print(env, "[engine stand-in] ready()");
}
