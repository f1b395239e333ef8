/*
 * Stand-in for the maker's native library libJposCHJNI (com.rallelia.PortObj's
 * native GetVersion, Encrypt and Decrypt). The real library can't be had.
 * Encrypt hands the data back unchanged and Decrypt answers an empty array,
 * so PortObj.checkPavo, the genuine-device check, can never pass with it.
 * Built by the Maven build into target/native.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_rallelia_PortObj_GetVersion(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, "JposCHJNI stand-in 1.0 (no genuine-device check)");
}

JNIEXPORT jbyteArray JNICALL Java_com_rallelia_PortObj_Encrypt(JNIEnv *env, jobject self,
                                                              jint algoID, jbyteArray data)
{
    return data;
}

JNIEXPORT jbyteArray JNICALL Java_com_rallelia_PortObj_Decrypt(JNIEnv *env, jobject self,
                                                              jint algoID, jbyteArray data)
{
    return (*env)->NewByteArray(env, 0);
}
