/* Stands in for the native library libnavigate (the JNI side of com.obtebex.naviginesdk.NativeUtils). */
/*
 * Every native forwards its arguments to the static method of the same name and descriptor in
 * stubs.libnavigate.LibNavigate, found through the class loader of NativeUtils. No state here.
 */
#include <jni.h>
#include "com_obtebex_naviginesdk_NativeUtils.h"

#define S "Ljava/lang/String;"

/* The forwarding target; NULL (with a Java exception pending) if it is missing. */
static jmethodID lookup(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
    *cls = (*env)->FindClass(env, "stubs/libnavigate/LibNavigate");
    if (*cls == NULL)
        return NULL;
    return (*env)->GetStaticMethodID(env, *cls, name, sig);
}

JNIEXPORT void JNICALL Java_com_obtebex_naviginesdk_NativeUtils_jniInitialize(JNIEnv *env, jclass self,
    jstring homeDir, jstring userHash, jstring serverUrl, jstring deviceId, jstring deviceModel, jstring buildVersion,
    jstring buildDate, jint logLevel)
{
    jclass cls;
    jmethodID m = lookup(env, &cls, "jniInitialize", "(" S S S S S S S "I)V");
    jvalue a[8] = { { .l = homeDir }, { .l = userHash }, { .l = serverUrl }, { .l = deviceId }, { .l = deviceModel },
                    { .l = buildVersion }, { .l = buildDate }, { .i = logLevel } };
    if (m != NULL)
        (*env)->CallStaticVoidMethodA(env, cls, m, a);
}

JNIEXPORT jint JNICALL Java_com_obtebex_naviginesdk_NativeUtils_jniLoadArchive(JNIEnv *env, jclass self,
    jstring path, jstring deviceId, jstring deviceModel)
{
    jclass cls;
    jmethodID m = lookup(env, &cls, "jniLoadArchive", "(" S S S ")I");
    jvalue a[3] = { { .l = path }, { .l = deviceId }, { .l = deviceModel } };
    return m == NULL ? 0 : (*env)->CallStaticIntMethodA(env, cls, m, a);
}

JNIEXPORT jstring JNICALL Java_com_obtebex_naviginesdk_NativeUtils_jniNavigate(JNIEnv *env, jclass self,
    jstring cmd)
{
    jclass cls;
    jmethodID m = lookup(env, &cls, "jniNavigate", "(" S ")" S);
    jvalue a[1] = { { .l = cmd } };
    return m == NULL ? NULL : (jstring)(*env)->CallStaticObjectMethodA(env, cls, m, a);
}

JNIEXPORT jstring JNICALL Java_com_obtebex_naviginesdk_NativeUtils_jniMakeRoute(JNIEnv *env, jclass self,
    jint fromSubLocation, jfloat fromX, jfloat fromY, jint toSubLocation, jfloat toX, jfloat toY, jstring graphTag)
{
    jclass cls;
    jmethodID m = lookup(env, &cls, "jniMakeRoute", "(IFFIFF" S ")" S);
    jvalue a[7] = { { .i = fromSubLocation }, { .f = fromX }, { .f = fromY }, { .i = toSubLocation }, { .f = toX },
                    { .f = toY }, { .l = graphTag } };
    return m == NULL ? NULL : (jstring)(*env)->CallStaticObjectMethodA(env, cls, m, a);
}

JNIEXPORT void JNICALL Java_com_obtebex_naviginesdk_NativeUtils_jniAddTarget(JNIEnv *env, jclass self,
    jint subLocation, jfloat x, jfloat y)
{
    jclass cls;
    jmethodID m = lookup(env, &cls, "jniAddTarget", "(IFF)V");
    jvalue a[3] = { { .i = subLocation }, { .f = x }, { .f = y } };
    if (m != NULL)
        (*env)->CallStaticVoidMethodA(env, cls, m, a);
}

JNIEXPORT void JNICALL Java_com_obtebex_naviginesdk_NativeUtils_jniNavigateEnablePdr(JNIEnv *env, jclass self,
    jint subLocation, jfloat x, jfloat y)
{
    jclass cls;
    jmethodID m = lookup(env, &cls, "jniNavigateEnablePdr", "(IFF)V");
    jvalue a[3] = { { .i = subLocation }, { .f = x }, { .f = y } };
    if (m != NULL)
        (*env)->CallStaticVoidMethodA(env, cls, m, a);
}

JNIEXPORT void JNICALL Java_com_obtebex_naviginesdk_NativeUtils_jniNavigateDisablePdr(JNIEnv *env, jclass self)
{
    jclass cls;
    jmethodID m = lookup(env, &cls, "jniNavigateDisablePdr", "()V");
    if (m != NULL)
        (*env)->CallStaticVoidMethodA(env, cls, m, NULL);
}

JNIEXPORT void JNICALL Java_com_obtebex_naviginesdk_NativeUtils_jniCancelTargets(JNIEnv *env, jclass self)
{
    jclass cls;
    jmethodID m = lookup(env, &cls, "jniCancelTargets", "()V");
    if (m != NULL)
        (*env)->CallStaticVoidMethodA(env, cls, m, NULL);
}

JNIEXPORT void JNICALL Java_com_obtebex_naviginesdk_NativeUtils_jniSetGraphTag(JNIEnv *env, jclass self,
    jstring tag)
{
    jclass cls;
    jmethodID m = lookup(env, &cls, "jniSetGraphTag", "(" S ")V");
    jvalue a[1] = { { .l = tag } };
    if (m != NULL)
        (*env)->CallStaticVoidMethodA(env, cls, m, a);
}

JNIEXPORT jstring JNICALL Java_com_obtebex_naviginesdk_NativeUtils_jniGetGraphTag(JNIEnv *env, jclass self)
{
    jclass cls;
    jmethodID m = lookup(env, &cls, "jniGetGraphTag", "()" S);
    return m == NULL ? NULL : (jstring)(*env)->CallStaticObjectMethodA(env, cls, m, NULL);
}

JNIEXPORT jstring JNICALL Java_com_obtebex_naviginesdk_NativeUtils_jniGetGraphDescription(JNIEnv *env, jclass self,
    jstring tag)
{
    jclass cls;
    jmethodID m = lookup(env, &cls, "jniGetGraphDescription", "(" S ")" S);
    jvalue a[1] = { { .l = tag } };
    return m == NULL ? NULL : (jstring)(*env)->CallStaticObjectMethodA(env, cls, m, a);
}

JNIEXPORT jobjectArray JNICALL Java_com_obtebex_naviginesdk_NativeUtils_jniGetGraphTags(JNIEnv *env, jclass self)
{
    jclass cls;
    jmethodID m = lookup(env, &cls, "jniGetGraphTags", "()[" S);
    return m == NULL ? NULL : (jobjectArray)(*env)->CallStaticObjectMethodA(env, cls, m, NULL);
}

JNIEXPORT jint JNICALL Java_com_obtebex_naviginesdk_NativeUtils_jniStartUrlLoader(JNIEnv *env, jclass self,
    jstring url, jstring path)
{
    jclass cls;
    jmethodID m = lookup(env, &cls, "jniStartUrlLoader", "(" S S ")I");
    jvalue a[2] = { { .l = url }, { .l = path } };
    return m == NULL ? 0 : (*env)->CallStaticIntMethodA(env, cls, m, a);
}

JNIEXPORT void JNICALL Java_com_obtebex_naviginesdk_NativeUtils_jniStopLoader(JNIEnv *env, jclass self, jint id)
{
    jclass cls;
    jmethodID m = lookup(env, &cls, "jniStopLoader", "(I)V");
    jvalue a[1] = { { .i = id } };
    if (m != NULL)
        (*env)->CallStaticVoidMethodA(env, cls, m, a);
}

JNIEXPORT jint JNICALL Java_com_obtebex_naviginesdk_NativeUtils_jniCheckLoader(JNIEnv *env, jclass self, jint id)
{
    jclass cls;
    jmethodID m = lookup(env, &cls, "jniCheckLoader", "(I)I");
    jvalue a[1] = { { .i = id } };
    return m == NULL ? 0 : (*env)->CallStaticIntMethodA(env, cls, m, a);
}

JNIEXPORT jstring JNICALL Java_com_obtebex_naviginesdk_NativeUtils_jniGetLoaderFile(JNIEnv *env, jclass self,
    jint id)
{
    jclass cls;
    jmethodID m = lookup(env, &cls, "jniGetLoaderFile", "(I)" S);
    jvalue a[1] = { { .i = id } };
    return m == NULL ? NULL : (jstring)(*env)->CallStaticObjectMethodA(env, cls, m, a);
}

JNIEXPORT jint JNICALL Java_com_obtebex_naviginesdk_NativeUtils_jniGetLoaderTime(JNIEnv *env, jclass self, jint id)
{
    jclass cls;
    jmethodID m = lookup(env, &cls, "jniGetLoaderTime", "(I)I");
    jvalue a[1] = { { .i = id } };
    return m == NULL ? 0 : (*env)->CallStaticIntMethodA(env, cls, m, a);
}

JNIEXPORT jint JNICALL Java_com_obtebex_naviginesdk_NativeUtils_jniGetLoaderStateTime(JNIEnv *env, jclass self,
    jint id)
{
    jclass cls;
    jmethodID m = lookup(env, &cls, "jniGetLoaderStateTime", "(I)I");
    jvalue a[1] = { { .i = id } };
    return m == NULL ? 0 : (*env)->CallStaticIntMethodA(env, cls, m, a);
}

JNIEXPORT jbyteArray JNICALL Java_com_obtebex_naviginesdk_NativeUtils_jniZipReadFile(JNIEnv *env, jclass self,
    jstring zipPath, jstring fileName)
{
    jclass cls;
    jmethodID m = lookup(env, &cls, "jniZipReadFile", "(" S S ")[B");
    jvalue a[2] = { { .l = zipPath }, { .l = fileName } };
    return m == NULL ? NULL : (jbyteArray)(*env)->CallStaticObjectMethodA(env, cls, m, a);
}

JNIEXPORT jint JNICALL Java_com_obtebex_naviginesdk_NativeUtils_jniZipWriteFile(JNIEnv *env, jclass self,
    jstring zipPath, jstring fileName, jbyteArray data)
{
    jclass cls;
    jmethodID m = lookup(env, &cls, "jniZipWriteFile", "(" S S "[B)I");
    jvalue a[3] = { { .l = zipPath }, { .l = fileName }, { .l = data } };
    return m == NULL ? 0 : (*env)->CallStaticIntMethodA(env, cls, m, a);
}

JNIEXPORT jint JNICALL Java_com_obtebex_naviginesdk_NativeUtils_jniStartUrlPoster(JNIEnv *env, jclass self,
    jstring url, jstring request, jstring path)
{
    jclass cls;
    jmethodID m = lookup(env, &cls, "jniStartUrlPoster", "(" S S S ")I");
    jvalue a[3] = { { .l = url }, { .l = request }, { .l = path } };
    return m == NULL ? 0 : (*env)->CallStaticIntMethodA(env, cls, m, a);
}

JNIEXPORT jint JNICALL Java_com_obtebex_naviginesdk_NativeUtils_jniStartLocationLoader(JNIEnv *env, jclass self,
    jstring url, jstring hash, jstring location, jstring path, jboolean forced)
{
    jclass cls;
    jmethodID m = lookup(env, &cls, "jniStartLocationLoader", "(" S S S S "Z)I");
    jvalue a[5] = { { .l = url }, { .l = hash }, { .l = location }, { .l = path }, { .z = forced } };
    return m == NULL ? 0 : (*env)->CallStaticIntMethodA(env, cls, m, a);
}

JNIEXPORT jint JNICALL Java_com_obtebex_naviginesdk_NativeUtils_jniStartLocationUploader(JNIEnv *env, jclass self,
    jstring url, jstring hash, jstring location, jstring path, jboolean forced)
{
    jclass cls;
    jmethodID m = lookup(env, &cls, "jniStartLocationUploader", "(" S S S S "Z)I");
    jvalue a[5] = { { .l = url }, { .l = hash }, { .l = location }, { .l = path }, { .z = forced } };
    return m == NULL ? 0 : (*env)->CallStaticIntMethodA(env, cls, m, a);
}

JNIEXPORT jbyteArray JNICALL Java_com_obtebex_naviginesdk_NativeUtils_jniGetLoaderResponse(JNIEnv *env, jclass self,
    jint id)
{
    jclass cls;
    jmethodID m = lookup(env, &cls, "jniGetLoaderResponse", "(I)[B");
    jvalue a[1] = { { .i = id } };
    return m == NULL ? NULL : (jbyteArray)(*env)->CallStaticObjectMethodA(env, cls, m, a);
}

JNIEXPORT jdoubleArray JNICALL Java_com_obtebex_naviginesdk_NativeUtils_jniGpsCoordinates(JNIEnv *env, jclass self,
    jfloat x, jfloat y, jfloat azimuth, jdouble latitude, jdouble longitude)
{
    jclass cls;
    jmethodID m = lookup(env, &cls, "jniGpsCoordinates", "(FFFDD)[D");
    jvalue a[5] = { { .f = x }, { .f = y }, { .f = azimuth }, { .d = latitude }, { .d = longitude } };
    return m == NULL ? NULL : (jdoubleArray)(*env)->CallStaticObjectMethodA(env, cls, m, a);
}

JNIEXPORT void JNICALL Java_com_obtebex_naviginesdk_NativeUtils_jniPostMessage(JNIEnv *env, jclass self,
    jstring message)
{
    jclass cls;
    jmethodID m = lookup(env, &cls, "jniPostMessage", "(" S ")V");
    jvalue a[1] = { { .l = message } };
    if (m != NULL)
        (*env)->CallStaticVoidMethodA(env, cls, m, a);
}

JNIEXPORT jintArray JNICALL Java_com_obtebex_naviginesdk_NativeUtils_jniGetCurrentTimeMillis(JNIEnv *env, jclass self)
{
    jclass cls;
    jmethodID m = lookup(env, &cls, "jniGetCurrentTimeMillis", "()[I");
    return m == NULL ? NULL : (jintArray)(*env)->CallStaticObjectMethodA(env, cls, m, NULL);
}
